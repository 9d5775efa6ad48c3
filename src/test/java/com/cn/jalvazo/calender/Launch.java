/*
 * Builds the launcher activity named by the package's launch intent, settles the main looper, then
 * prints the visible view tree. Each view gets one line, indented two spaces deeper per level,
 * with a text view's text or hint added.
 */
package com.cn.jalvazo.calender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command: launches the app's launcher activity under Robolectric and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The activity class is loaded by the component's name, and the unchecked cast to an Activity
    // subclass is why the method suppresses that warning.
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
    // Idling runs whatever the activity posted during setup, so the printed tree is the settled
    // screen rather than the first frame.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Screen of " + type.getSimpleName() + ":");
    print(activity.getWindow().getDecorView(), "  ");
  }

  private static void print(View view, String indent) {
    // isShown is false when the view or any ancestor is not visible, so a hidden view and its
    // whole subtree are skipped.
    if (!view.isShown()) return;
    String line = view.getClass().getSimpleName();
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Text wins over hint: the hint is printed only when the text is empty.
      if (text.getText().length() > 0) line += " \"" + text.getText() + "\"";
      else if (text.getHint() != null) line += " hint \"" + text.getHint() + "\"";
    }
    System.out.println(indent + line);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
  }
}
