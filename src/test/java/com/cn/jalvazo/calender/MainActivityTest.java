/*
 * Drives the main window's five tabs, its version check and its exit prompt under Robolectric,
 * starting each case from a fresh user through AppTestSupport. The tab test checks that the frame
 * hosts exactly the chosen tab's window, that the pressed icons follow the choice, and that
 * returning reuses the first tab's activity. The version tests check the update dialog and its
 * download intent, and that a window which finished or was recreated shows no dialog. The key test
 * answers the exit prompt on the first two tabs before finally confirming it.
 */
package com.cn.jalvazo.calender;

import static com.cn.jalvazo.calender.AppTestSupport.TABS;
import static com.cn.jalvazo.calender.AppTestSupport.clickButton;
import static com.cn.jalvazo.calender.AppTestSupport.openTab;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Pressed icon resource per tab, in tab order, so index i matches TABS[i].
   */
  private static final int[] PRESSED = {R.drawable.main_tab_activity_press, R.drawable.main_tab_attention_press,
      R.drawable.main_tab_tenders_press, R.drawable.main_tab_service_press, R.drawable.main_tab_setting_press};

  private static int icon(MainActivity main, int index) {
    ImageView icon = main.findViewById(TABS[index]).findViewById(R.id.main_tab_menu);
    // Icons are told apart by the resource id the drawable was created from, not by comparing
    // drawables.
    return shadowOf(icon.getDrawable()).getCreatedFromResId();
  }

  /** The tab's screen alone fills the frame, its icon is the pressed one, the one before it is plain again. */
  private static void assertShown(MainActivity main, int index) {
    ViewGroup frame = main.findViewById(R.id.main_frame_layout);
    assertEquals(1, frame.getChildCount());
    assertSame(((Activity) AppTestSupport.tab(main, index)).getWindow().getDecorView(), frame.getChildAt(0));
    assertEquals(PRESSED[index], icon(main, index));
    // (index + 4) % 5 is the previous tab with wrap-around. For index 0 it gives 4, so after
    // returning to tab 0 the last tab's icon must be plain again.
    assertNotEquals(PRESSED[(index + 4) % 5], icon(main, (index + 4) % 5));
  }

  @Test
  public void tabsSwitchTheFrameAndSwitchingBackReusesTheActivity() throws Exception {
    MainActivity main = AppTestSupport.startMain(AppTestSupport.newUser());
    Activity meetings = AppTestSupport.tab(main, 0);
    assertShown(main, 0);
    for (int i = 1; i < 5; i++) {
      openTab(main, i);
      assertShown(main, i);
    }
    openTab(main, 0);
    assertShown(main, 0);
    // The same instance shows that switching back reuses the tab's activity instead of building a
    // new one.
    assertSame(meetings, AppTestSupport.tab(main, 0));
  }

  @Test
  public void newerVersionOnTheServerOffersTheDownloadLink() throws Exception {
    MainActivity main = AppTestSupport.startMain(AppTestSupport.newUser());
    main.VersionCheack();
    // The check answers asynchronously, so the test polls until a dialog exists before reading it.
    AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("有新版本啦，是否需要更新？", shadowOf(dialog).getMessage().toString());
    // Accepting must start a view intent whose data is the download link.
    clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
    Intent view = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://updates.example/download/calender.apk", view.getDataString());
  }

  @Test
  public void newerVersionFoundAfterTheWindowLeftOrWasRecreatedShowsNoDialog() throws Exception {
    MainActivity main = AppTestSupport.startMain(AppTestSupport.newUser());
    main.finish();
    main.VersionCheack();
    // Idling lets any dialog posted by the check appear before the test asserts that there is
    // none.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity before = turned.get();
    turned.recreate(); // a rotation: the old window is destroyed without finishing
    // The check runs on the destroyed instance, not on the recreated one that the controller now
    // holds.
    before.VersionCheack();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  /** The meetings list handles the keys itself; on the other tabs they reach the main window. */
  @Test
  public void backAndMenuAskBeforeExiting() throws Exception {
    MainActivity main = AppTestSupport.startMain(AppTestSupport.newUser());
    for (int tab : new int[] {0, 1}) {
      openTab(main, tab);
      for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU}) {
        // Only a key-down is sent, and the dialog is read right after it, so the prompt must be
        // shown synchronously on key-down.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出应用吗？", shadowOf(dialog).getMessage().toString());
        // Declining must close the dialog and keep the process alive, so each of the four tab and
        // key pairs starts from the same state.
        clickButton(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
      }
    }
    // Last, a confirmed back must kill the process, as recorded by ShadowProcess.
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }
}
