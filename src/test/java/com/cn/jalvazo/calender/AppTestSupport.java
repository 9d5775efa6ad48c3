/*
 * Static helpers for Robolectric tests of the app. They make fresh accounts on the server over
 * plain HTTP and store one as the remembered login, so Login forwards straight to MainActivity.
 * They also tap views and read the results, and pump the paused main looper, since the app's
 * worker threads only post their results to it. A typical test calls newUser, then startMain, then
 * openTab or open, and asserts on screens, toasts or the server's state.
 */
package com.cn.jalvazo.calender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import com.cn.jalvazo.calender.activities.login.Login;
import com.cn.jalvazo.calender.http.Http_util;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: waiting for the app's threads, accounts of their own on the stand-in server, and taps on the screens. */
public final class AppTestSupport {
  /**
   * Every account from newUser is registered with this and remember stores it, so the saved
   * credentials match the server.
   */
  public static final String PASSWORD = "secret1";
  /** The main window's tab views, tab 0..4. */
  public static final int[] TABS = {R.id.main_tab_activity, R.id.main_tab_attentions, R.id.main_tab_tenders,
      R.id.main_tab_service, R.id.main_tab_setting};
  /**
   * Added to the nanosecond time, so two accounts made in one run never share an e-mail even if
   * the clock reads the same.
   */
  private static final AtomicInteger counter = new AtomicInteger();

  private AppTestSupport() {}

  /** Runs the main looper until the condition holds: the app's threads post their results to it. */
  public static void waitFor(BooleanSupplier condition) {
    // Twenty-second deadline; on expiry the test fails with an AssertionError instead of hanging.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // Runs every message already due, including results worker threads posted since the last
      // pass; the condition is checked only after that.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits until an app thread has sent the main looper a message, which is left unrun. */
  public static void awaitMessage() throws InterruptedException {
    // The cast needs Robolectric's paused looper mode.
    ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
    int before = queue.internalGetSize();
    // Polls every 20 ms until the queue grows. After 20 s it returns without failing, so the
    // caller's next step is what reports a missing message.
    for (long end = System.currentTimeMillis() + 20000; queue.internalGetSize() == before && System.currentTimeMillis() < end; ) Thread.sleep(20);
  }

  /** POSTs a form to the stand-in server and returns the body. */
  public static String post(String url, String... keyValues) throws Exception {
    StringBuilder form = new StringBuilder();
    // keyValues alternate key and value, so the array's length must be even. Only values are
    // URL-encoded, so ("a","x y","b","1") gives a=x+y&b=1.
    for (int i = 0; i < keyValues.length; i += 2) {
      if (form.length() > 0) form.append('&');
      form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    // Closing the stream before reading completes the request body.
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.toString().getBytes("UTF-8"));
    }
    return read(connection);
  }

  public static String get(String url) throws Exception {
    return read((HttpURLConnection) new URL(url).openConnection());
  }

  private static String read(HttpURLConnection connection) throws Exception {
    // Status 400 and above is read from the error stream, so failure bodies come back as text
    // instead of an IOException.
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The error stream can be null, which yields an empty string.
    if (in != null) in.transferTo(bytes);
    return bytes.toString("UTF-8");
  }

  /** Registers a new account on the stand-in server; returns {e-mail, user_id}. */
  public static String[] newUser() throws Exception {
    String email = "t" + System.nanoTime() + "_" + counter.incrementAndGet() + "@example.com";
    // The reply's data.user_id is the id the app stores. A reply without it throws JSONException
    // and fails the test.
    JSONObject reply = new JSONObject(post("http://calendar.example/calendar/index.php/app/register",
        "username", email, "password", PASSWORD, "groupName", "ibm", "channelID", "2", "api", "register",
        "visitor", email, "authority", "example.com"));
    return new String[] {email, reply.getJSONObject("data").getString("user_id")};
  }

  /** Stores the account as the remembered user, as Login does with "remember password" checked, past the first-start product picker. */
  public static void remember(String[] user) {
    // Uses the preferences file and keys that Login reads. commit writes synchronously, so a Login
    // built right after sees them.
    RuntimeEnvironment.getApplication().getSharedPreferences("user_Preferences", Context.MODE_PRIVATE).edit()
        .putString("username", user[0]).putString("password", PASSWORD)
        .putString("user_name", user[0]).putString("user_id", user[1])
        .putString("mobile_phone", "13800000001").putInt("isFirstLogin", 1).commit();
  }

  /** Starts the app as the launcher does with a remembered user: Login forwards to the main window. */
  public static MainActivity startMain(String[] user) {
    remember(user);
    // setup takes Login through create, start and resume, where it forwards. next checks that the
    // target is MainActivity and builds it from that Intent.
    return next(Robolectric.buildActivity(Login.class).setup().get(), MainActivity.class);
  }

  /** The activity of tab 0..4 in the main window's ActivityGroup. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T tab(MainActivity main, int index) {
    // Tabs are registered under the ids Module0 to Module4. The cast is unchecked, so a wrong T
    // fails at the caller's assignment.
    return (T) main.getLocalActivityManager().getActivity("Module" + index);
  }

  /** Taps tab 0..4 and lets the slider animation end, which is when the tab's screen is put in the frame; returns its activity. */
  public static <T extends Activity> T openTab(MainActivity main, int index) {
    main.findViewById(TABS[index]).performClick();
    // Advances the paused looper's clock by 300 ms so the animation's delayed callbacks run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    return tab(main, index);
  }

  /** Builds the activity that was started last from the given one; it must be of the given class. */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    // Removes the started Intent from the shadow's record, so it is consumed. When nothing was
    // started the result is null and getComponent throws.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Building from the Intent delivers its extras to the new activity.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Taps the view and builds the activity it starts, of the given class. */
  public static <T extends Activity> T open(Activity from, int id, Class<T> type) {
    from.findViewById(id).performClick();
    return next(from, type);
  }

  /** Whether Login has started the main window (takes the started activity off the queue). */
  public static boolean opensMain(Activity login) {
    // Consumes the Intent just as next does; false when nothing was started.
    Intent next = shadowOf(login).getNextStartedActivity();
    return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
  }

  /** Types the texts into the EditTexts of the ids, in order (texts past the ids are left out). */
  public static void fill(Activity screen, int[] ids, String... texts) {
    // Stops at the shorter of the two: three ids and four texts fill three fields and skip the
    // fourth text.
    for (int i = 0; i < texts.length && i < ids.length; i++) ((EditText) screen.findViewById(ids[i])).setText(texts[i]);
  }

  /** Taps the view id on the screen and waits for a toast; returns its text. */
  public static String toastAfterClick(Activity screen, int id) {
    // Cleared first so a toast shown earlier cannot be taken for this tap's result.
    ShadowToast.reset();
    screen.findViewById(id).performClick();
    waitFor(() -> ShadowToast.getLatestToast() != null);
    return ShadowToast.getTextOfLatestToast();
  }

  /** Each case fills the form (fill) and taps the button: the toast is the case's last entry, the screen stays. */
  public static void assertRefused(Activity screen, int[] ids, int button, String[][] cases) {
    for (String[] c : cases) {
      // With two ids and the case {"x", "", "msg"}, the fields get "x" and "", and the toast must
      // read "msg". A case only as long as ids also types its last entry into a field.
      fill(screen, ids, c);
      assertEquals(c[c.length - 1], toastAfterClick(screen, button));
      assertFalse(screen.isFinishing());
    }
  }

  /** Taps a dialog button; its listener runs through a message. */
  public static void clickButton(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    // Runs the posted listener message before returning.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The text of the TextView id inside the view. */
  public static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** The resource id of the view's background. */
  public static int art(View view) {
    // Reads the resource id recorded when the background drawable was created from a resource.
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  /** The data rows of a ListView_UserDefined (no header, no footer): the views of its wrapped adapter. */
  public static List<View> rows(ListView list) {
    List<View> out = new ArrayList<>();
    // ListView_UserDefined adds a header and a footer, so its adapter is a HeaderViewListAdapter;
    // unwrapping it skips those rows.
    ListAdapter rows = list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    // Each row comes from getView with a null convertView.
    for (int i = 0; rows != null && i < rows.getCount(); i++) out.add(rows.getView(i, null, list));
    return out;
  }

  /** The meetings the server has the user following (asked straight). */
  public static Set<String> follows(String[] user) {
    Set<String> ids = new HashSet<>();
    try {
      // offset 0 asks from the first entry; a reply without a data array yields an empty set.
      JSONArray data = new JSONObject(post("http://api.example/calendar/index.php/app/getAttention",
          "uid", user[1], "offset", "0")).optJSONArray("data");
      for (int i = 0; data != null && i < data.length(); i++) ids.add(data.getJSONObject(i).getString("meeting_id"));
    } catch (Exception e) {
      // Network or JSON errors fail the test at once.
      throw new AssertionError(e);
    }
    return ids;
  }

  /** Runs the steps while the app's HTTP client (made afresh) goes through a port where nothing listens: the server does not answer. */
  public static <T> T unanswered(Callable<T> steps) throws Exception {
    // The client factory is private, so it is reached by reflection.
    Method create = Http_util.class.getDeclaredMethod("getHttpClient_instant");
    create.setAccessible(true);
    HttpParams params = ((HttpClient) create.invoke(Http_util.getInstance())).getParams();
    try {
      // Sends the client's requests through a loopback proxy, so every connection fails.
      ConnRouteParams.setDefaultProxy(params, new HttpHost("127.0.0.1", 9));
      return steps.call();
    } finally {
      // Removed in finally so later tests connect directly even when the steps throw.
      params.removeParameter(ConnRouteParams.DEFAULT_PROXY);
    }
  }
}
