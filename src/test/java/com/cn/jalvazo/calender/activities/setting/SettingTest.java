/*
 * Robolectric tests of the settings tab (4) and the service tab (3) inside the main window:
 * password change, profile editing, switching user, Weibo binding and the support screen. open
 * starts the main window as a given user, opens tab 4 and taps a settings entry to get the screen
 * it starts. Effects on the server are checked by signing in directly through serverLogin and
 * reading its JSON status and data.
 */
package com.cn.jalvazo.calender.activities.setting;

import static com.cn.jalvazo.calender.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.cn.jalvazo.calender.AppTestSupport;
import com.cn.jalvazo.calender.MainActivity;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.activities.login.Login;
import com.cn.jalvazo.calender.activities.login.ResetPWD;
import com.cn.jalvazo.calender.activities.service.Service;
import com.cn.jalvazo.calender.publicview.oauthsina.AccessTokenKeeper;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings (tab 4): password, personal info, switch user, Weibo binding; service (tab 3). */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
  /**
   * Order: old password, new password, repeated new password.
   */
  static final int[] PWDS = {R.id.oldpassword_edit, R.id.newpassword_edit, R.id.confimpassword_edit};

  /**
   * Starts the main window as user, opens tab 4, taps id and returns the started screen as type.
   */
  private static <T extends Activity> T open(String[] user, int id, Class<T> type) throws Exception {
    return AppTestSupport.open(openTab(startMain(user), 4), id, type);
  }

  /**
   * The server's JSON reply; status 1 means the credentials were accepted and 0 that they were
   * refused, as the password test shows.
   */
  private static JSONObject serverLogin(String name, String password) throws Exception {
    return new JSONObject(AppTestSupport.post("http://calendar.example/calendar/index.php/app/login", "username", name,
        "password", password));
  }

  /**
   * values needs at least five entries, in the row order email, name, phone, company and
   * department.
   */
  private static void fillProfile(UpdateUserInfo screen, String... values) {
    ListView rows = screen.findViewById(R.id.user_info);
    for (int i = 0; i < 5; i++) {
      ((EditText) rows.getAdapter().getView(i, null, rows).findViewById(R.id.edit)).setText(values[i]);
    }
  }

  @Test
  public void changedPasswordReplacesTheOldOne() throws Exception {
    String[] user = AppTestSupport.newUser();
    ResetPWD reset = open(user, R.id.setting_password, ResetPWD.class);
    // PASSWORD is the password that newUser accounts get, so it is the correct old password.
    fill(reset, PWDS, PASSWORD, "newpw1", "newpw1");
    assertEquals("密码修改成功", toastAfterClick(reset, R.id.reset_btn));
    waitFor(reset::isFinishing);
    // After a change the user is sent back to Login.
    assertEquals(Login.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
    // The old password is now refused (0) and the new one accepted (1).
    assertEquals(0, serverLogin(user[0], PASSWORD).getInt("status"));
    assertEquals(1, serverLogin(user[0], "newpw1").getInt("status"));
  }

  @Test
  public void changePasswordFormChecks() throws Exception {
    ResetPWD reset = open(newUser(), R.id.setting_password, ResetPWD.class);
    String[][] cases = {
      {"", "n", "n", "旧密码不能为空,请检查..."},
      {"wrong", "n", "n", "旧密码不正确"}, // checked on the device against the remembered password
      {PASSWORD, "", "n", "新密码不能为空,请检查..."},
      {PASSWORD, "n", "", "重复新密码不能为空,请检查..."},
      {PASSWORD, "n", "m", "新密码和重复新密码不一致,请检查..."},
    };
    assertRefused(reset, PWDS, R.id.reset_btn, cases);
  }

  @Test
  public void profileCompletedFromThePromptComesBackWithTheNextLogin() throws Exception {
    String[] user = AppTestSupport.newUser();
    AppTestSupport.remember(user);
    RuntimeEnvironment.getApplication().getSharedPreferences("user_Preferences", 0)
        .edit().putString("mobile_phone", "").commit(); // a new account's profile is empty
    // The remembered user lets Login start the main window; opening tab 4 then shows the prompt
    // for the empty profile.
    SettingRewrite settings = openTab(next(Robolectric.buildActivity(Login.class).setup().get(), MainActivity.class), 4);
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("您尚未完善你的资料，是否现在需要完善！", shadowOf(prompt).getMessage().toString());
    clickButton(prompt, AlertDialog.BUTTON_POSITIVE);
    // The profile screen is started asynchronously after the positive button.
    waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

    UpdateUserInfo edit = next(settings, UpdateUserInfo.class);
    // Row 0 keeps the login address; the other four rows get the new details.
    fillProfile(edit, user[0], "张三", "13912345678", "示例公司", "市场部");
    assertEquals("修改成功", toastAfterClick(edit, R.id.save_back));
    waitFor(edit::isFinishing);
    // The saved profile comes back in the data of a fresh server login.
    JSONObject data = serverLogin(user[0], PASSWORD).getJSONObject("data");
    assertEquals("张三 13912345678 示例公司 市场部", data.getString("nickname") + " " + data.getString("mobile_phone")
        + " " + data.getString("company") + " " + data.getString("dept"));
  }

  @Test
  public void editProfileFormChecks() throws Exception {
    String[] user = AppTestSupport.newUser();
    UpdateUserInfo edit = open(user, R.id.setting_persioner, UpdateUserInfo.class);
    String[] labels = {"登录邮箱", "姓名", "手机号码", "公司名称", "所属部门"};
    // Each case names a row and the bad value for it. An empty value expects the row's label plus
    // 不能为空, any other the label plus 格式不正确; for example {"2", "123"} expects 手机号码格式不正确.
    String[][] cases = {{"0", ""}, {"0", "abc"}, {"1", ""}, {"2", ""}, {"2", "123"}, {"3", ""}, {"4", ""}};
    for (String[] c : cases) {
      // Valid values are rebuilt for each case so that only one row is wrong.
      String[] values = {user[0], "李四", "13912345678", "公司", "部门"};
      int row = Integer.parseInt(c[0]);
      values[row] = c[1];
      fillProfile(edit, values);
      assertEquals(labels[row] + (c[1].isEmpty() ? "不能为空" : "格式不正确"), toastAfterClick(edit, R.id.save_back));
      // A refused form keeps the screen open.
      assertFalse(edit.isFinishing());
    }
  }

  @Test
  public void switchUserForgetsTheStoredUser() throws Exception {
    String[] user = AppTestSupport.newUser();
    Login login = open(user, R.id.setting_changeuer, Login.class);
    assertNull(shadowOf(login).peekNextStartedActivity()); // the form, not the main window
    // The name field holds the switched-out user's address.
    assertEquals(user[0], ((EditText) login.findViewById(R.id.username_edit)).getText().toString());
  }

  @Test
  public void bindAndUnbindBothWeiboAccounts() throws Exception {
    MainActivity main = startMain(newUser());
    SettingRewrite settings = openTab(main, 4);
    TextView sina = settings.findViewById(R.id.setting_sina), tencent = settings.findViewById(R.id.setting_tencent);
    assertEquals("绑定成功", toastAfterClick(settings, R.id.setting_sina)); // the Sina sign-in grants a token at once
    tencent.performClick(); // no Tencent Weibo client: the Authorize page, for a result
    // The request is recorded on main, the host window.
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    Authorize page = Robolectric.buildActivity(Authorize.class, request.intent).setup().get();
    // As a device does: the result goes to the ActivityGroup under the child's id (receiveResult drops the id).
    ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", from(String.class, "Module4"),
        from(int.class, request.requestCode), from(int.class, shadowOf(page).getResultCode()),
        from(Intent.class, null), from(ComponentCaller.class, null), from(String.class, ""));
    // Both labels change to unbind once the tokens are held.
    assertEquals("解绑新浪微博 解绑腾讯微博", sina.getText() + " " + tencent.getText());
    assertTrue(AccessTokenKeeper.readAccessToken(settings).isSessionValid());

    // Clicking again unbinds each account.
    sina.performClick();
    tencent.performClick();
    assertEquals("绑定新浪微博 绑定腾讯微博", sina.getText() + " " + tencent.getText());
    // The Sina token reads back as an empty string and the Tencent one as null.
    assertEquals("", AccessTokenKeeper.readAccessToken(settings).getToken());
    assertNull(Util.getSharePersistent(settings, "ACCESS_TOKEN"));
  }

  @Test
  public void supportRequestShowsTheTipsAndTheHotlineCalls() throws Exception {
    // Tab 3 is the service screen.
    Service service = openTab(startMain(newUser()), 3);
    service.findViewById(R.id.mycustomer_btn).performClick();
    String tips = service.getString(R.string.customer_service_tips);
    // The tips dialog appears asynchronously; String.valueOf turns its message into a String for
    // the equals.
    waitFor(() -> tips.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

    service.findViewById(R.id.customerline_btn).performClick();
    Intent call = shadowOf(service).getNextStartedActivity();
    // The hotline is dialled directly with ACTION_CALL and a tel: Uri.
    assertEquals(Intent.ACTION_CALL + " tel:4000000000", call.getAction() + " " + call.getDataString());
  }
}
