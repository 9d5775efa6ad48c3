package com.cn.jalvazo.calender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.cn.jalvazo.calender.activities.login.Login;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: waiting for the app's threads, and accounts of their own on the stand-in server. */
public final class AppTestSupport {
  public static final String PASSWORD = "secret1";
  private static final AtomicInteger counter = new AtomicInteger();

  private AppTestSupport() {}

  /** Runs the main looper until the condition holds: the app's threads post their results to it. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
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

  /** POSTs a form to the stand-in server and returns the body. */
  public static String post(String url, String... keyValues) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < keyValues.length; i += 2) {
      if (form.length() > 0) form.append('&');
      form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.toString().getBytes("UTF-8"));
    }
    return read(connection);
  }

  public static String get(String url) throws Exception {
    return read((HttpURLConnection) new URL(url).openConnection());
  }

  private static String read(HttpURLConnection connection) throws Exception {
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) in.transferTo(bytes);
    return bytes.toString("UTF-8");
  }

  /** Registers a new account on the stand-in server; returns {e-mail, user_id}. */
  public static String[] newUser() throws Exception {
    String email = "t" + System.nanoTime() + "_" + counter.incrementAndGet() + "@example.com";
    JSONObject reply = new JSONObject(post("http://calendar.example/calendar/index.php/app/register",
        "username", email, "password", PASSWORD, "groupName", "ibm", "channelID", "2", "api", "register",
        "visitor", email, "authority", "example.com"));
    return new String[] {email, reply.getJSONObject("data").getString("user_id")};
  }

  /** Stores the account as the remembered user, as Login does with "remember password" checked, past the first-start product picker. */
  public static void remember(String[] user) {
    RuntimeEnvironment.getApplication().getSharedPreferences("user_Preferences", Context.MODE_PRIVATE).edit()
        .putString("username", user[0]).putString("password", PASSWORD)
        .putString("user_name", user[0]).putString("user_id", user[1])
        .putString("mobile_phone", "13800000001").putInt("isFirstLogin", 1).commit();
  }

  /** Starts the app as the launcher does with a remembered user: Login forwards to the main window. */
  public static MainActivity startMain(String[] user) {
    remember(user);
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    Intent main = shadowOf(login).getNextStartedActivity();
    return Robolectric.buildActivity(MainActivity.class, main).setup().get();
  }

  /** The activity of tab 0..4 in the main window's ActivityGroup. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T tab(MainActivity main, int index) {
    return (T) main.getLocalActivityManager().getActivity("Module" + index);
  }
}
