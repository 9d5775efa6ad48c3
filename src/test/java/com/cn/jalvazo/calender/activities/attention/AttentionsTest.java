/*
 * Exercises the followed-meetings tab and how it agrees with the meetings tab. It covers following
 * and unfollowing from either tab, the placeholder row shown when nothing is followed, the
 * reminder service that notifies only about a followed meeting dated today, and page loads that
 * keep earlier pages stored. Follows come from tapping stars, or from AppTestSupport.post to the
 * attention endpoint before start. Lists are read through AppTestSupport.rows and polled with
 * waitFor. A BootService pass is seen as done by counting its threads asleep in a timed wait.
 */
package com.cn.jalvazo.calender.activities.attention;

import static com.cn.jalvazo.calender.AppTestSupport.art;
import static com.cn.jalvazo.calender.AppTestSupport.awaitMessage;
import static com.cn.jalvazo.calender.AppTestSupport.follows;
import static com.cn.jalvazo.calender.AppTestSupport.openTab;
import static com.cn.jalvazo.calender.AppTestSupport.rows;
import static com.cn.jalvazo.calender.AppTestSupport.tab;
import static com.cn.jalvazo.calender.AppTestSupport.text;
import static com.cn.jalvazo.calender.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import com.cn.jalvazo.calender.AppTestSupport;
import com.cn.jalvazo.calender.MainActivity;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.activities.activity.ActivitiesMain;
import com.cn.jalvazo.calender.service.BootService;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttentionsTest {

  static List<String> names(ListView list) {
    // Content text of each row from AppTestSupport.rows, in row order.
    return rows(list).stream().map(r -> text(r, R.id.activities_item_content)).toList();
  }

  static View star(ListView list, String name) {
    // Finds the star by its row's meeting name. A missing name gives index -1, and get then
    // throws.
    return rows(list).get(names(list).indexOf(name)).findViewById(R.id.activities_item_attention);
  }

  @Test
  public void followedMeetingIsListedAndUnfollowingItThereClearsTheListStar() throws Exception {
    String[] user = AppTestSupport.newUser();
    MainActivity main = AppTestSupport.startMain(user);
    ListView list = ((ActivitiesMain) tab(main, 0)).findViewById(R.id.activities_listview);
    waitFor(() -> names(list).size() > 1);
    star(list, "Power系统新品发布会").performClick();
    // The star flips at once on the main thread, while the stored follow is polled for afterwards.
    assertEquals(R.drawable.activities_attentioned, art(star(list, "Power系统新品发布会")));
    waitFor(() -> follows(user).contains("101"));

    Attentions attentions = openTab(main, 1);
    ListView followed = attentions.findViewById(R.id.activities_listview);
    waitFor(() -> names(followed).equals(List.of("Power系统新品发布会")));
    // Position 1 is the first data row, and its detail offers cancelling.
    followed.performItemClick(null, 1, 1);
    Button detail = attentions.findViewById(R.id.activities_myattention);
    assertEquals("取消关注", detail.getText().toString());
    attentions.findViewById(R.id.activities_returnback).performClick();
    // Returning removes the detail, so its button is no longer in the window.
    assertEquals(null, attentions.findViewById(R.id.activities_myattention));

    star(followed, "Power系统新品发布会").performClick();
    // Unstarring on the followed tab removes the row at once, and back on tab 0 the meeting's star
    // is plain again.
    assertEquals(List.of(), names(followed));
    waitFor(() -> !follows(user).contains("101"));
    openTab(main, 0);
    assertEquals(R.drawable.activities_attenion, art(star(list, "Power系统新品发布会")));
  }

  @Test
  public void withoutFollowsThePlaceholderRowIsShown() throws Exception {
    MainActivity main = AppTestSupport.startMain(AppTestSupport.newUser());
    Attentions attentions = openTab(main, 1);
    ListView followed = attentions.findViewById(R.id.activities_listview);
    waitFor(() -> !names(followed).isEmpty());
    // With no follows, one placeholder row holds the message, which is also shown as a toast.
    // Tapping it opens no detail.
    assertEquals(List.of("尚未添加关注"), names(followed));
    assertEquals("尚未添加关注", ShadowToast.getTextOfLatestToast());
    followed.performItemClick(null, 1, 1);
    assertEquals(null, attentions.findViewById(R.id.activities_myattention));
  }

  /** BootService's threads that have checked the reminders and sleep until the next hour. */
  static long sleepers() {
    // Counts threads in a timed wait whose stack holds a frame from BootService. startsWith also
    // matches nested classes named BootService$...
    return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getState() == Thread.State.TIMED_WAITING
        && Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().startsWith(BootService.class.getName()))).count();
  }

  @Test
  public void reminderNotifiesOnlyAboutAFollowedMeetingDatedToday() throws Exception {
    String[] user = AppTestSupport.newUser();
    AppTestSupport.post("https://service.backend.example/calendar/index.php/app/myAttention",
        "user_id", user[1], "meeting_id", "102", "action", "add");
    MainActivity main = AppTestSupport.startMain(user);
    ListView list = ((ActivitiesMain) tab(main, 0)).findViewById(R.id.activities_listview);
    Attentions attentions = openTab(main, 1);
    ListView followed = attentions.findViewById(R.id.activities_listview);
    SharedPreferences stored = attentions.getSharedPreferences(BootService.attentionData, Context.MODE_PRIVATE);
    // Waits until meeting 102 is both saved in the attention preferences and listed on the tab.
    waitFor(() -> stored.contains("102") && names(followed).equals(List.of("存储解决方案研讨会")));

    // On this tab the activities_region button is the reminder toggle. Tapping it relabels it and
    // starts the service with action BootService.
    Button toggle = attentions.findViewById(R.id.activities_region);
    toggle.performClick();
    assertEquals("关闭提醒", toggle.getText().toString());
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("BootService", started.getAction());
    NotificationManager notifications = (NotificationManager) attentions.getSystemService(Context.NOTIFICATION_SERVICE);
    // Comparing sleeper counts before and after tells when this start's pass has checked the
    // reminders and gone to sleep.
    long before = sleepers();
    Robolectric.buildService(BootService.class, started).create().startCommand(0, 1);
    waitFor(() -> sleepers() > before);
    shadowOf(Looper.getMainLooper()).idle();
    // Only 102, which is not dated today, is followed, so the pass notifies nothing.
    assertEquals(0, shadowOf(notifications).size());

    openTab(main, 0);
    waitFor(() -> names(list).size() > 1);
    star(list, "Power系统新品发布会").performClick();
    waitFor(() -> follows(user).contains("101"));
    openTab(main, 1);
    waitFor(() -> stored.contains("101"));
    // After 101 is followed and stored, a second start command gives exactly one notification,
    // which names that meeting.
    Robolectric.buildService(BootService.class, started).create().startCommand(0, 2);
    waitFor(() -> shadowOf(notifications).size() == 1);
    Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(R.drawable.ibm_icon, reminder.icon);
    assertTrue(reminder.tickerText.toString().contains("Power系统新品发布会"));
  }

  /** A user who follows all 14 meetings, with the first page (10) of them shown on the followed tab. */
  static Attentions followingAll(String[] user) throws Exception {
    // Ids 101 through 114, 14 meetings, are all followed before the app starts.
    for (int id = 101; id <= 114; id++) AppTestSupport.post("https://service.backend.example/calendar/index.php/app/myAttention",
        "user_id", user[1], "meeting_id", String.valueOf(id), "action", "add");
    Attentions attentions = openTab(AppTestSupport.startMain(user), 1);
    waitFor(() -> names(attentions.findViewById(R.id.activities_listview)).size() == 10);
    return attentions;
  }

  @Test
  public void loadingTheSecondPageKeepsTheFirstPagesMeetingsStored() throws Exception {
    Attentions attentions = followingAll(AppTestSupport.newUser());
    ListView followed = attentions.findViewById(R.id.activities_listview);
    // The footer's text view loads the second page, the remaining 4.
    followed.findViewById(R.id.textview).performClick();
    waitFor(() -> names(followed).size() == 14);
    SharedPreferences stored = attentions.getSharedPreferences(BootService.attentionData, Context.MODE_PRIVATE);
    // All 14 meetings stay stored, not only the last page's 4.
    assertEquals(14, stored.getAll().size());
  }

  @Test
  public void aPageLoadChangesTheShownRowsOnlyWhenTheListIsTold() throws Exception {
    ListView followed = followingAll(AppTestSupport.newUser()).findViewById(R.id.activities_listview);
    followed.findViewById(R.id.textview).performClick();
    awaitMessage();
    followed.layout(0, 0, followed.getWidth() + 1, followed.getHeight()); // the screen lays out before the page's message
    // Passes only if the earlier layout pass left the list intact and the handled page then brings
    // the shown rows to 14.
    waitFor(() -> names(followed).size() == 14);
  }
}
