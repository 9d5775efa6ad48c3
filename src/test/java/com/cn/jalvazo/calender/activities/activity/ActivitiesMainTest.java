/*
 * Exercises the meetings tab. It covers the paged list with its retry row and footer, the
 * recent-update badge, the first-start product choice, and follow stars that a reload shows again.
 * It also covers the detail screen with the leaders' call and mail actions, and checks that work
 * run on worker threads reaches the shown lists only through the handler. Helpers build row views
 * from the adapter and discount the header and footer rows. Tests poll with waitFor because
 * loading happens off the main thread, and follows are read back through AppTestSupport.follows
 * for the user made by newUser.
 */
package com.cn.jalvazo.calender.activities.activity;

import static com.cn.jalvazo.calender.AppTestSupport.art;
import static com.cn.jalvazo.calender.AppTestSupport.clickButton;
import static com.cn.jalvazo.calender.AppTestSupport.follows;
import static com.cn.jalvazo.calender.AppTestSupport.newUser;
import static com.cn.jalvazo.calender.AppTestSupport.next;
import static com.cn.jalvazo.calender.AppTestSupport.startMain;
import static com.cn.jalvazo.calender.AppTestSupport.text;
import static com.cn.jalvazo.calender.AppTestSupport.unanswered;
import static com.cn.jalvazo.calender.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.cn.jalvazo.calender.AppTestSupport;
import com.cn.jalvazo.calender.MainActivity;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.activities.login.Login;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesMainTest {

  /**
   * The meetings screen is tab 0 of the main window.
   */
  private static ActivitiesMain meetings(MainActivity main) {
    return AppTestSupport.tab(main, 0);
  }

  /** The meetings list once it holds that many data rows (besides the header and footer rows). */
  private static ListView loaded(ActivitiesMain meetings, int rows) {
    ListView list = meetings.findViewById(R.id.activities_listview);
    // Waits for the exact count, so a test waiting for 10 rows does not accept 14.
    waitFor(() -> rows(list) == rows);
    return list;
  }

  private static int rows(ListView list) {
    // -1 means there is no adapter yet, so it never equals a wanted count. Otherwise two entries
    // are the header and footer: an adapter count of 12 gives 10 data rows.
    return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
  }

  private static View row(ListView list, int position) {
    // Builds a fresh row from the adapter instead of reading an on-screen child, so it works
    // whether or not the list has been laid out.
    return list.getAdapter().getView(position, null, list);
  }

  private static View star(ListView list, int position) {
    return row(list, position).findViewById(R.id.activities_item_attention);
  }

  private static boolean followed(ListView list, int position) {
    // A row counts as followed when its star shows the activities_attentioned drawable.
    return art(star(list, position)) == R.drawable.activities_attentioned;
  }

  private static void open(ListView list, int position) {
    // Position doubles as the item id. Data rows start at position 1 because position 0 is the
    // header.
    list.performItemClick(row(list, position), position, position);
  }

  /** Answers the latest dialog with 确定 (run through a message); returns its title and message. */
  private static String confirm() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Title and message are joined with no separator. Because of string concatenation, a missing
    // part would appear as the text "null".
    String text = "" + shadowOf(dialog).getTitle() + shadowOf(dialog).getMessage();
    clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
    return text;
  }

  @Test
  public void unansweredRequestGivesARetryRowThenPagesLoadThroughTheFooter() throws Exception {
    // With the first request left unanswered, the list settles at a single data row, the retry row
    // at position 1, which has no star.
    ListView list = unanswered(() -> loaded(meetings(startMain(newUser())), 1));
    assertEquals("网络请求失败，点击重新加载！", text(row(list, 1), R.id.activities_item_content));
    assertEquals(View.GONE, star(list, 1).getVisibility());
    // Tapping the retry row asks again, and this time the first page of 10 meetings arrives.
    open(list, 1);
    waitFor(() -> rows(list) == 10);
    assertEquals("广州往届回顾会", text(row(list, 1), R.id.activities_item_content));
    // The time line is a yyyy-MM-dd date, three spaces, then the city.
    assertTrue(text(row(list, 1), R.id.activities_item_time).matches("\\d{4}-\\d\\d-\\d\\d   广州"));
    assertFalse(followed(list, 1));

    // With 10 data rows the footer is at position 11: header at 0, data at 1 to 10.
    TextView footer = row(list, 11).findViewById(R.id.textview);
    footer.performClick();
    // The second page adds 4 rows, 14 in all, and the footer stays visible. A further tap finds
    // nothing, shows a toast and hides the footer, and the count stays 14.
    waitFor(() -> rows(list) == 14 && footer.getVisibility() == View.VISIBLE);
    assertEquals("杭州来年规划会", text(row(list, 14), R.id.activities_item_content));
    footer.performClick();
    waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals("没有更多可查询的数据！", ShadowToast.getTextOfLatestToast());
    assertEquals(14, rows(list));
    assertEquals(View.GONE, footer.getVisibility());
  }

  @Test
  public void badgeShowsOnMeetingsUpdatedInTheLastThreeDaysOnly() throws Exception {
    ListView list = loaded(meetings(startMain(newUser())), 10);
    assertEquals("存储解决方案研讨会", text(row(list, 5), R.id.activities_item_content));
    // updated two days ago, yesterday, three days ago, five days ago
    int[] rows = {4, 5, 7, 10};
    // Updates two days ago and yesterday show the badge, while three and five days ago do not, so
    // the third day back is already outside the window.
    int[] badges = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
    for (int i = 0; i < rows.length; i++) {
      assertEquals("row " + rows[i], badges[i], row(list, rows[i]).findViewById(R.id.activities_item_new).getVisibility());
    }
  }

  @Test
  public void firstStartPicksProductLinesThenLoadsTheList() throws Exception {
    // Storing the user and setting isFirstLogin to 0 sends the login to the product picker. The
    // flag is asserted to become 1 afterwards.
    AppTestSupport.remember(newUser());
    SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user_Preferences", 0);
    user.edit().putInt("isFirstLogin", 0).commit();
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    ActivitiesMain meetings = meetings(next(login, MainActivity.class));
    Button ok = meetings.findViewById(R.id.next);
    // The button reading 确定 marks the picker as ready, and its return button must be hidden at
    // that point.
    waitFor(() -> ok.getText().toString().equals("确定"));
    assertEquals(View.GONE, meetings.findViewById(R.id.activities_serch_return).getVisibility());
    assertEquals(1, user.getInt("isFirstLogin", 0));

    ListView products = meetings.findViewById(R.id.activities_serch_expandablelist);
    View power = row(products, 0);
    assertEquals("Power系统", text(power, R.id.textview));
    // Ticking the Power line and confirming loads 5 meetings and saves the line's id as "1-" under
    // serch_conditons.
    power.findViewById(R.id.product_power).performClick();
    ok.performClick();
    ListView list = loaded(meetings, 5);
    assertEquals("Power系统新品发布会", text(row(list, 1), R.id.activities_item_content));
    assertEquals("1-", meetings.getSharedPreferences("serch_conditons", 0).getString("product_line_id", null));
  }

  @Test
  public void starsAndTheDetailsCancelChangeFollowsThatAReloadShows() throws Exception {
    String[] user = newUser();
    ActivitiesMain meetings = meetings(startMain(user));
    ListView list = loaded(meetings, 10);
    // Starring rows 1 to 3 follows ids 114, 112 and 111. Unstarring row 2 removes 112, and each
    // star flips at once while the stored follows are polled.
    for (int i = 1; i <= 3; i++) star(list, i).performClick();
    assertTrue(followed(list, 1));
    waitFor(() -> follows(user).equals(Set.of("114", "112", "111")));
    star(list, 2).performClick();
    assertFalse(followed(list, 2));
    waitFor(() -> follows(user).equals(Set.of("114", "111")));

    // Row 3's detail belongs to a followed meeting, so its button offers cancelling. Confirming
    // unfollows, relabels the button and clears the list star too.
    open(list, 3);
    Button attention = meetings.findViewById(R.id.activities_myattention);
    assertEquals("取消关注", attention.getText().toString());
    attention.performClick();
    assertEquals("提示取消该关注！", confirm());
    assertEquals("成功取消该关注！", ShadowToast.getTextOfLatestToast());
    assertEquals("我感兴趣", attention.getText().toString());
    assertFalse(followed(list, 3));
    waitFor(() -> follows(user).equals(Set.of("114")));

    // A fresh start rebuilds the stars from the stored follows, so only row 1 stays followed.
    ListView again = loaded(meetings(startMain(user)), 10);
    assertTrue(followed(again, 1));
    assertFalse(followed(again, 2) || followed(again, 3));
  }

  @Test
  public void detailShowsRowsHotelLeadersWithCallAndMailAndTakesInterest() throws Exception {
    String[] user = newUser();
    ActivitiesMain meetings = meetings(startMain(user));
    ListView list = loaded(meetings, 10);
    assertEquals("Power系统新品发布会", text(row(list, 4), R.id.activities_item_content));
    open(list, 4);
    ListView detail = meetings.findViewById(R.id.activities_detial_listview);
    waitFor(() -> detail.getAdapter() != null);
    // The detail shows 8 rows, and the address sits in the window outside the detail list.
    assertEquals(8, detail.getAdapter().getCount());
    assertEquals("活动名称", text(row(detail, 0), R.id.activities_detialaddapter_title));
    assertEquals("北京市东城区建国门内大街9号", text(meetings.getWindow().getDecorView(), R.id.activities_address));

    meetings.findViewById(R.id.activities_detial_leader).performClick();
    // Switching to leaders replaces the detail rows with 4 leader rows in the same list.
    waitFor(() -> detail.getAdapter().getCount() == 4);
    View leader = row(detail, 0);
    assertEquals("市场负责人", text(leader, R.id.activities_detialaddapter_title));
    assertEquals("张明", text(leader, R.id.activities_detialaddapter_content));
    leader.findViewById(R.id.activities_detialaddapter_call).performClick();
    Intent dial = shadowOf(meetings).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The dial number is trimmed before comparing, so spaces around it in the tel data do not
    // matter.
    assertEquals("13900000201", dial.getData().getSchemeSpecificPart().trim());
    leader.findViewById(R.id.activities_detialaddapter_msn).performClick();
    Intent chooser = shadowOf(meetings).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // Mail goes through a chooser whose EXTRA_INTENT holds the actual send intent with the
    // leader's address.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"zhangming@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

    // For a meeting not yet followed, the button asks for a phone number. Confirming sends the
    // request and adds meeting 101 to the follows.
    meetings.findViewById(R.id.activities_myattention).performClick();
    ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("13812345678");
    assertEquals("请输入电话号码", confirm());
    assertEquals("您已成功发送请求，我们将尽快与您取得联系！", ShadowToast.getTextOfLatestToast());
    waitFor(() -> follows(user).contains("101"));

    meetings.findViewById(R.id.activities_returnback).performClick();
    // Returning removes the detail list and brings back the very same list instance.
    assertNull(meetings.findViewById(R.id.activities_detial_listview));
    assertEquals(list, meetings.findViewById(R.id.activities_listview));
  }

  @Test
  public void aPageReachesTheListOnlyThroughTheHandler() throws Exception {
    ActivitiesMain meetings = meetings(startMain(newUser()));
    ListView list = loaded(meetings, 10);
    // Called on the test thread, the page must not touch the list yet: it still shows 10 rows
    // until the handler delivers the 4 new ones.
    meetings.getAdvancedSearch(10); // what the footer's worker thread runs
    assertEquals(10, rows(list));
    waitFor(() -> rows(list) == 14);
  }

  @Test
  public void anotherMeetingsDetailsReachTheShownListOnlyThroughTheHandler() throws Exception {
    ActivitiesMain meetings = meetings(startMain(newUser()));
    open(loaded(meetings, 10), 4);
    ListView detail = meetings.findViewById(R.id.activities_detial_listview);
    waitFor(() -> detail.getAdapter() != null);
    // Loading another meeting's details directly leaves the shown row 0 unchanged until the
    // handler applies the new data.
    meetings.detials.getDetialInfo("102"); // what setData's worker thread runs
    assertEquals("Power系统新品发布会", text(row(detail, 0), R.id.activities_detialaddapter_content));
    waitFor(() -> text(row(detail, 0), R.id.activities_detialaddapter_content).equals("存储解决方案研讨会"));
  }

  @Test
  public void aDetailHoldingACommaKeepsItsTextAndHasNoCallOrMail() throws Exception {
    ActivitiesMain meetings = meetings(startMain(newUser()));
    loaded(meetings, 10);
    Map<Integer, String> rows = new HashMap<>();
    rows.put(0, "目标行业, 金融,电信");
    // The adapter is built alone with a null parent, outside any list.
    View row = new Detial_Addapter(meetings, rows).getView(0, null, null);
    // The title is cut at the first comma. The rest, later commas included, becomes the content
    // without its leading space, and such a row offers no mail action.
    assertEquals("金融,电信", text(row, R.id.activities_detialaddapter_content));
    assertEquals(View.GONE, row.findViewById(R.id.activities_detialaddapter_msn).getVisibility());
  }

  @Test
  public void theListDropsItsReceiverWhenDestroyed() throws Exception {
    MainActivity main = startMain(newUser());
    loaded(meetings(main), 10);
    // Destroying Module0 with finishing must unregister the receiver for updateDataDisplay.
    main.getLocalActivityManager().destroyActivity("Module0", true);
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("updateDataDisplay")));
  }
}
