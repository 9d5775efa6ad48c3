/*
 * Exercises the meetings tab's search screen. Time, leader, region and product conditions narrow
 * the list; tapping a condition's label clears it; and the chosen conditions and regions return on
 * a fresh start for the same user. Each case starts the app without a layout pass and reads the
 * meeting names through the adapter joined by "|", polling with waitFor for background loads.
 * Pickers are driven through their adapters: pick taps a matching row, place taps a region child,
 * date answers a date dialog and product ticks a product line. Globle.CurrentCity is reset before
 * every case.
 */
package com.cn.jalvazo.calender.activities.activity;

import static com.cn.jalvazo.calender.AppTestSupport.clickButton;
import static com.cn.jalvazo.calender.AppTestSupport.newUser;
import static com.cn.jalvazo.calender.AppTestSupport.remember;
import static com.cn.jalvazo.calender.AppTestSupport.tab;
import static com.cn.jalvazo.calender.AppTestSupport.text;
import static com.cn.jalvazo.calender.AppTestSupport.toastAfterClick;
import static com.cn.jalvazo.calender.AppTestSupport.unanswered;
import static com.cn.jalvazo.calender.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.cn.jalvazo.calender.MainActivity;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.activities.login.Login;
import com.cn.jalvazo.calender.golble.Globle;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SerchTest {

  @Before
  public void noLocation() {
    // This is a static field shared by all cases, so resetting it keeps a city set by one case
    // from affecting the next.
    Globle.CurrentCity = "";
  }

  /** Names of the meeting rows in the list, joined by "|". */
  private static String rows(ActivitiesMain a) {
    ListView list = a.findViewById(R.id.activities_listview);
    // A missing list or adapter yields an empty string, which is what the search screen and an
    // unloaded list read as.
    ListAdapter adapter = list == null ? null : list.getAdapter();
    List<String> names = new ArrayList<>();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      TextView name = adapter.getView(i, null, list).findViewById(R.id.activities_item_content);
      // Rows without a content view, such as the header and footer, are skipped, so only meeting
      // names are joined.
      if (name != null) names.add(name.getText().toString());
    }
    return String.join("|", names);
  }

  /**
   * Starts the app as AppTestSupport.startMain does, but leaves the window unshown: ActivitiesMain fills
   * its list's data on the loading thread, and a layout pass in between would reject the list.
   */
  private static ActivitiesMain start(String[] user) {
    remember(user);
    // Login is built only to capture the intent it starts, which then launches MainActivity.
    Intent main = shadowOf(Robolectric.buildActivity(Login.class).setup().get()).getNextStartedActivity();
    // The lifecycle runs through resume but never visible(), so no layout pass happens while the
    // list is filled.
    ActivitiesMain a = tab(Robolectric.buildActivity(MainActivity.class, main).create().start().resume().get(), 0);
    // Returns once at least one meeting name shows.
    waitFor(() -> !rows(a).isEmpty());
    return a;
  }

  private static void click(ActivitiesMain a, int id) {
    a.findViewById(id).performClick();
  }

  private static String label(ActivitiesMain a, int id) {
    TextView view = a.findViewById(id);
    // A hidden label reads as empty, so concatenated labels show only the active conditions.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  /** 搜索 on the search screen, then waits for the list to show the rows. */
  private static void search(ActivitiesMain a, String expected) {
    // The same id is clicked here to search, while pick and place type filter text into it.
    click(a, R.id.activities_serch_serch);
    waitFor(() -> rows(a).equals(expected));
  }

  /** Types the filter (if any) once the picker list has loaded, then taps the row that shows the text. */
  private static void pick(ActivitiesMain a, String filter, String text) {
    ListView list = a.findViewById(R.id.activities_serch_expandablelist);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    if (filter != null) ((TextView) a.findViewById(R.id.activities_serch_serch)).setText(filter);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (text(list.getAdapter().getView(i, null, list), R.id.displayid).equals(text)) {
        // Clicks with no view, and the position doubles as the id.
        list.performItemClick(null, i, i);
        return;
      }
    }
    // Fails when no row shows the text, instead of silently choosing nothing.
    throw new AssertionError("no row " + text);
  }

  /** Region picker: types the filter once the regions have loaded, then taps child c of group g; returns group g's title. */
  private static String place(ActivitiesMain a, String filter, int g, int c) {
    ExpandableListView list = a.findViewById(R.id.address_list);
    waitFor(() -> list.getExpandableListAdapter() != null);
    if (filter != null) ((TextView) a.findViewById(R.id.activities_serch_serch)).setText(filter);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    // The title is read from group g's own view before anything is expanded.
    String title = text(adapter.getGroupView(g, false, null, list), R.id.displayid);
    if (c >= 0) {
      list.expandGroup(g);
      // A child's flat position counts only expanded groups, so the group is expanded first. A
      // negative c only reads the title.
      list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
    }
    return title;
  }

  private static void date(ActivitiesMain a, int id, LocalDate day) {
    click(a, id);
    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePicker months are zero-based, hence the minus one.
    dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
    clickButton(dialog, DatePickerDialog.BUTTON_POSITIVE);
  }

  /** Product lines from the search screen: ticks row i, then 下一步. */
  private static void product(ActivitiesMain a, int i) {
    click(a, R.id.activities_serch_product);
    ListView products = a.findViewById(R.id.activities_serch_expandablelist);
    // Waits until exactly three product lines are listed.
    waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() == 3);
    // Each row's tick is its product_power view, so i = 1 ticks the second line.
    products.getAdapter().getView(i, null, products).findViewById(R.id.product_power).performClick();
    click(a, R.id.next);
  }

  @Test
  public void conditionsNarrowTheListAreClearedByTheirLabelsAndKeptForTheNextStart() throws Exception {
    String[] user = newUser();
    ActivitiesMain a = start(user);

    click(a, R.id.activities_serch);
    click(a, R.id.activities_serch_time);
    // The week preset alone narrows the list to three meetings.
    pick(a, null, "本周");
    assertEquals("本周", label(a, R.id.activities_serch_desc_time));
    search(a, "Power系统新品发布会|存储解决方案研讨会|服务器技术沙龙");

    click(a, R.id.activities_serch);
    click(a, R.id.activities_serch_leader);
    assertEquals(View.VISIBLE, a.findViewById(R.id.activities_serch_leader_layout).getVisibility());
    // The marketing leader list is filtered by typing a name before the row is chosen.
    click(a, R.id.activities_serch_leader_market);
    pick(a, "李", "李华");
    search(a, "存储解决方案研讨会");

    // the custom range replaces the cleared preset: +10 .. +100 days, marketing 李华
    click(a, R.id.activities_serch);
    click(a, R.id.activities_serch_desc_time);
    // Tapping the time label cleared that condition, so its label now reads empty.
    assertEquals("", label(a, R.id.activities_serch_desc_time));
    click(a, R.id.activities_serch_time);
    click(a, R.id.activities_serch_timeselect);
    date(a, R.id.activities_serch_timeselect_start, LocalDate.now().plusDays(10));
    date(a, R.id.activities_serch_timeselect_stop, LocalDate.now().plusDays(100));
    click(a, R.id.activities_serch_complete);
    assertEquals("自定义时间", label(a, R.id.activities_serch_desc_time));
    // The custom range together with the kept marketing leader leaves two meetings.
    search(a, "华南Power用户大会|北京存储巡展");

    click(a, R.id.activities_serch);
    click(a, R.id.activities_serch_region);
    // The filter leaves one matching group, and its first child is picked.
    assertEquals("搜索结果：1 项", place(a, "京", 0, 0));
    search(a, "北京存储巡展");

    // A new start for the same user reapplies all saved conditions without any taps.
    a = start(user);
    assertEquals("北京存储巡展", rows(a));
    click(a, R.id.activities_serch);
    // The three labels concatenated: time, then marketing leader, then region.
    assertEquals("自定义时间李华北京", label(a, R.id.activities_serch_desc_time)
        + label(a, R.id.activities_serch_desc_macket) + label(a, R.id.activities_serch_desc_region));
    // Clearing the region and adding a product line keeps the time and leader conditions.
    click(a, R.id.activities_serch_desc_region);
    product(a, 0); // Power系统
    search(a, "华南Power用户大会");
  }

  @Test
  public void regionButtonReloadsTheListForTheChosenRegion() throws Exception {
    String[] user = newUser();
    ActivitiesMain a = start(user);
    click(a, R.id.activities_serch); // the search screen, opened before, gives the picker its label
    click(a, R.id.activities_serch_return);
    click(a, R.id.activities_region);
    // Group 2's title is 华南, and picking its child 0 reloads the list with that region's five
    // meetings.
    assertEquals("华南", place(a, null, 2, 0));
    waitFor(() -> rows(a).equals("广州往届回顾会|华南Power用户大会|深圳云计算论坛|广州存储客户日|深圳Power渠道大会"));
    click(a, R.id.activities_serch);
    assertEquals("区域： 华南", label(a, R.id.activities_serch_desc_region));
  }

  @Test
  public void cityPickedThroughTheRegionButtonIsKeptForTheNextStart() throws Exception {
    String[] user = newUser();
    ActivitiesMain a = start(user);
    click(a, R.id.activities_region);
    place(a, null, 2, 2); // 深圳
    waitFor(() -> rows(a).equals("深圳云计算论坛|深圳Power渠道大会"));
    // Starting again shows the same two meetings with no tap, so the picked city was saved.
    assertEquals("深圳云计算论坛|深圳Power渠道大会", rows(start(user)));
  }

  @Test
  public void regionRowFoundBySearchFiltersByTheRegion() throws Exception {
    ActivitiesMain a = start(newUser());
    click(a, R.id.activities_serch);
    click(a, R.id.activities_serch_region);
    // Filtering by a region name finds one group, and its child 0 filters the search by that
    // region.
    assertEquals("搜索结果：1 项", place(a, "华南", 0, 0));
    search(a, "广州往届回顾会|华南Power用户大会|深圳云计算论坛|广州存储客户日|深圳Power渠道大会");
  }

  @Test
  public void leadersThatGotNoAnswerShowAReloadRowThatFetchesThem() throws Exception {
    ActivitiesMain a = start(newUser());
    click(a, R.id.activities_serch);
    TextView sell = a.findViewById(R.id.activities_serch_desc_sell);
    // The leader request is left unanswered, so the picker shows a single reload row.
    ListView list = unanswered(() -> {
      click(a, R.id.activities_serch_leader_sell);
      waitFor(() -> a.<ListView>findViewById(R.id.activities_serch_expandablelist).getAdapter() != null);
      return a.findViewById(R.id.activities_serch_expandablelist);
    });
    assertEquals("加载时间条件失败，点击重新加载！", text(list.getAdapter().getView(0, null, list), R.id.displayid));
    list.performItemClick(null, 0, 0); // asks again, chooses nothing
    // Nothing is chosen yet, so the sales label stays hidden until 王强 is picked from the two rows
    // that load.
    assertEquals(View.GONE, sell.getVisibility());
    waitFor(() -> list.getAdapter().getCount() == 2);
    pick(a, null, "王强");
    assertEquals("王强", sell.getText().toString());
  }

  @Test
  public void locatedCityReloadsTheListAfterConfirmation() throws Exception {
    String[] user = newUser();
    ActivitiesMain a;
    // Sets the city reported as located. It is cleared in finally so that no other case sees it.
    System.setProperty("standin.location.city", "杭州市");
    try {
      ActivitiesMain first = start(user);
      assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no city ids known yet
      click(first, R.id.activities_region); // its region data maps "<city>市" to the city's id
      // With a city located, group 0 is titled 当前城市; c of -1 only reads that title.
      assertEquals("当前城市", place(first, null, 0, -1));
      assertEquals("华南", place(first, null, 3, 0)); // the region is kept for the next start
      waitFor(() -> rows(first).equals("广州往届回顾会|华南Power用户大会|深圳云计算论坛|广州存储客户日|深圳Power渠道大会"));
      // The second start knows the city's id, so it asks whether to reload by location. Confirming
      // lists that city's three meetings.
      a = start(user);
    } finally {
      System.clearProperty("standin.location.city");
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("是否以当前位置重新加载！", shadowOf(dialog).getMessage());
    clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> rows(a).equals("服务器技术沙龙|杭州合作伙伴峰会|杭州来年规划会"));
  }

  @Test
  public void filtersWithoutMatchShowNothing() throws Exception {
    ActivitiesMain a = start(newUser());
    click(a, R.id.activities_serch);
    click(a, R.id.activities_serch_region);
    // A filter with no match reports zero results and picks nothing.
    assertEquals("搜索结果：0 项", place(a, "纽约", 0, -1));
    place(a, "深", 0, 0); // 深圳: Storage存储 has no meeting there
    product(a, 1);
    // No meeting matches the picked city together with the second product line, so searching shows
    // a toast and leaves the list empty.
    assertEquals("未找到相应信息", toastAfterClick(a, R.id.activities_serch_serch));
    assertEquals("", rows(a));
  }
}
