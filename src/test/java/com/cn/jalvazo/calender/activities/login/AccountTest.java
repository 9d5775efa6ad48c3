/*
 * Robolectric tests for registering, password recovery and the Weibo buttons on Login, each
 * starting from a newly built Login. Forms are filled through AppTestSupport.fill in the id order
 * of REGISTE or EMAIL. assertRefused runs tables of inputs, each with the toast it must produce.
 * On success, each sub-screen is waited on until it finishes before Login is used again.
 */
package com.cn.jalvazo.calender.activities.login;

import static com.cn.jalvazo.calender.AppTestSupport.*;
import static org.junit.Assert.*;

import com.cn.jalvazo.calender.AppTestSupport;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.publicview.oauthsina.AccessTokenKeeper;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.weibo.sdk.android.Oauth2AccessToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Register, forgot password, the Weibo buttons on Login, and the checks of their forms. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * Field order is name, password and repeat; Login's own form uses only the first two.
   */
  static final int[] REGISTE = {R.id.username_edit, R.id.password_edit, R.id.repeatpassword_edit};
  static final int[] EMAIL = {R.id.email_edit};

  private static Login login() {
    return Robolectric.buildActivity(Login.class).setup().get();
  }

  @Test
  public void registeredAccountLogsIn() throws Exception {
    String email = "reg" + System.nanoTime() + "@example.com";
    Login login = login();
    // open taps the button on login and returns the screen that the tap started.
    Registe registe = open(login, R.id.regist_btn, Registe.class);
    fill(registe, REGISTE, email, "pw4321", "pw4321");
    assertEquals("注册成功，请完善资料", toastAfterClick(registe, R.id.regist_btn));
    // A successful registration finishes its screen, after which the same Login is used.
    waitFor(registe::isFinishing);

    fill(login, REGISTE, email, "pw4321");
    login.findViewById(R.id.login_btn).performClick();
    waitFor(() -> opensMain(login));
  }

  @Test
  public void registerFormChecksAndDuplicateAccount() throws Exception {
    Registe registe = open(login(), R.id.regist_btn, Registe.class);
    String[][] cases = {
      {"", "a", "a", "用户名不能为空,请检查..."},
      {"abc", "a", "a", "用户名格式不正确,应为邮箱,请检查..."},
      {"x@example.com", "", "a", "密码不能为空,请检查..."},
      {"x@example.com", "a", "", "确认密码不能为空,请检查..."},
      {"x@example.com", "a", "b", "新密码和确认密码不一致,请检查..."},
      {"demo@example.com", "a", "a", "该用户已存在"}, // refused by the server
    };
    // Each row holds the field values and then the expected toast; the last row passes the local
    // checks and is refused by the server.
    assertRefused(registe, REGISTE, R.id.regist_btn, cases);
  }

  @Test
  public void forgotPasswordSendsACodeToAKnownAddress() throws Exception {
    ForgotPWD forgot = open(login(), R.id.find_textview, ForgotPWD.class);
    // A newly created account, so the server knows the address.
    fill(forgot, EMAIL, AppTestSupport.newUser()[0]);
    assertEquals("验证码已发送到您的邮箱，请查收", toastAfterClick(forgot, R.id.send_btn));
    waitFor(forgot::isFinishing);
  }

  @Test
  public void forgotPasswordFormChecksAndUnknownAddress() throws Exception {
    ForgotPWD forgot = open(login(), R.id.find_textview, ForgotPWD.class);
    String[][] cases = {{"", "电子邮箱不能为空,请检查..."}, {"demo", "邮箱不合法"}, {"nobody@example.com", "此用户不存在"}};
    assertRefused(forgot, EMAIL, R.id.send_btn, cases);
  }

  @Test
  public void weiboButtonsOpenTheMainWindowWithATokenAndAKnownUser() throws Exception {
    assertEquals("你未绑定微博账号，请登录后绑定新浪微博！", toastAfterClick(login(), R.id.sina));
    assertEquals("你未绑定微博账号，请登录后绑定腾讯微博！", toastAfterClick(login(), R.id.tencent));
    // tokens kept from an earlier binding in Settings
    AccessTokenKeeper.keepAccessToken(RuntimeEnvironment.getApplication(), "", new Oauth2AccessToken("t1", "3600"));
    Util.saveSharePersistent(RuntimeEnvironment.getApplication(), "ACCESS_TOKEN", "t2");
    for (int button : new int[] {R.id.sina, R.id.tencent}) {
      Login login = login(); // a fresh start knows no user
      // A stored token alone is not enough: with no known user the Weibo login fails.
      assertEquals("微博登陆失败，请尝试普通登陆！", toastAfterClick(login, button));
      // registering from this screen makes the new account the known user
      Registe registe = open(login, R.id.regist_btn, Registe.class);
      fill(registe, REGISTE, "wb" + System.nanoTime() + "@example.com", "pw", "pw");
      registe.findViewById(R.id.regist_btn).performClick();
      waitFor(registe::isFinishing);
      // Once registration has set the known user, the same button opens the main window straight
      // away, so no wait is needed.
      login.findViewById(button).performClick();
      assertTrue(opensMain(login));
    }
  }
}
