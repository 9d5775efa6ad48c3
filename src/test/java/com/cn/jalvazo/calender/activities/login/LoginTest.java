/*
 * Robolectric tests of Login's form: a valid sign-in, the remember checkbox and what the next
 * start does with it, and the toasts for bad input. logIn builds a new Login, fills name and
 * password, sets remember and taps login. Whether the main window opened is read from the
 * activities that Login started.
 */
package com.cn.jalvazo.calender.activities.login;

import static com.cn.jalvazo.calender.AppTestSupport.opensMain;
import static com.cn.jalvazo.calender.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import com.cn.jalvazo.calender.AppTestSupport;
import com.cn.jalvazo.calender.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

  /**
   * Returns right after the click; the server's reply comes later, so callers wait for the
   * outcome.
   */
  private static Login logIn(String name, String password, boolean remember) {
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    ((EditText) login.findViewById(R.id.username_edit)).setText(name);
    ((EditText) login.findViewById(R.id.password_edit)).setText(password);
    ((CheckBox) login.findViewById(R.id.remeber_checkbox)).setChecked(remember);
    login.findViewById(R.id.login_btn).performClick();
    return login;
  }

  @Test
  public void demoAccountLogsInAndIsRememberedForTheNextStart() {
    Login login = logIn("demo@example.com", "demo123", true);
    waitFor(() -> opensMain(login));
    // Login finishes itself once it has opened the main window.
    assertTrue(login.isFinishing());

    Login next = Robolectric.buildActivity(Login.class).setup().get();
    // With the user remembered, a new Login opens the main window during setup, so no wait is
    // needed.
    assertTrue(opensMain(next));
  }

  @Test
  public void withoutRememberTheNextStartShowsTheForm() {
    Login login = logIn("demo@example.com", "demo123", false);
    waitFor(() -> opensMain(login));

    Login next = Robolectric.buildActivity(Login.class).setup().get();
    // Without remember, a new Login starts nothing and shows its form.
    assertEquals(null, shadowOf(next).peekNextStartedActivity());
  }

  @Test
  public void rememberedUserGoesStraightToTheMainWindow() throws Exception {
    AppTestSupport.remember(AppTestSupport.newUser());
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    assertTrue(opensMain(login));
    assertTrue(login.isFinishing());
  }

  @Test
  public void formChecksAndWrongPasswordAreToasted() {
    String[][] cases = {
      {"", "x", "用户名不能为空,请检查..."},
      {"demo", "x", "用户名格式不正确,应为邮箱,请检查..."},
      {"demo@example.com", "", "密码不能为空,请检查..."},
      {"demo@example.com", "wrong", null}, // refused by the server
    };
    for (String[] c : cases) {
      // Cleared so that the wait below sees this case's toast and not the previous one.
      ShadowToast.reset();
      Login login = logIn(c[0], c[1], false);
      waitFor(() -> ShadowToast.getLatestToast() != null);
      // A null in the table means the server's wrong-password toast.
      assertEquals(c[2] != null ? c[2] : "用户名或密码错误", ShadowToast.getTextOfLatestToast());
      assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }
  }
}
