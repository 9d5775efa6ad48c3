/*
 * Robolectric tests for the meeting extras that the floating box of a meeting detail opens:
 * comments, Weibo sharing, nearby places and weather. Each test builds screens with open, which
 * turns alternating key and value strings into Intent extras. Results are read back through the
 * text, rows and toast helpers and the shared AppTestSupport waits. The picture flows (pick,
 * cancelCamera) click through the chooser dialog, check the Intent the screen started for a
 * result, copy a real PNG to where the screen will read it, and feed a result back. The phone
 * setup runs before every test so that external storage counts as mounted when pick writes its
 * file.
 */
package com.cn.jalvazo.calender.activities.attention;

import static com.cn.jalvazo.calender.AppTestSupport.art;
import static com.cn.jalvazo.calender.AppTestSupport.next;
import static com.cn.jalvazo.calender.AppTestSupport.toastAfterClick;
import static com.cn.jalvazo.calender.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;
import com.cn.jalvazo.calender.*;
import com.cn.jalvazo.calender.activities.login.Login;
import com.cn.jalvazo.calender.publicview.baidumap.PoiSearchDemo;
import com.cn.jalvazo.calender.publicview.oauthsina.AccessTokenKeeper;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.weibo.sdk.android.Oauth2AccessToken;
import java.io.File;
import java.nio.file.*;
import java.time.LocalDate;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The meeting extras that the floating box of the meeting detail opens. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
  /**
   * The PNG copied into place as the picked picture; its byte size is what the share tests expect
   * each picture post to carry.
   */
  private static final Path PNG = Path.of("src/main/res/drawable/p2.png");
  /**
   * The Robolectric application context; bind writes both accounts' token preferences through it.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void phone() { // with an SD card and a touch screen
    // Set before every test because pick copies the picture under the external storage directory.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    new Instrumentation().setInTouchMode(true);
  }

  /**
   * Runs the activity through setup (create, start, resume and visible) with string extras taken
   * in pairs; an odd count makes extras[i + 1] throw. For example, open(Weather.class, "city",
   * "拉萨") puts the single extra city.
   */
  private static <T extends Activity> T open(Class<T> type, String... extras) {
    Intent intent = new Intent();
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** The views' texts, trimmed, joined by spaces. */
  private static String text(Activity a, int... ids) {
    StringBuilder all = new StringBuilder();
    // Every id must name a TextView in a's layout, or the cast or the lookup fails; a space goes
    // in only after the first text, so "广州" and "阵雨" give "广州 阵雨".
    for (int id : ids) all.append(all.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText().toString().trim());
    return all.toString();
  }

  /** The text in view id (0: the child itself) of each child, each followed by "|". */
  private static String rows(ViewGroup group, int id) {
    StringBuilder all = new StringBuilder();
    for (int i = 0; i < group.getChildCount(); i++) {
      // With id 0 each child must itself be a TextView; otherwise children without that id are
      // skipped. Texts are not trimmed, so a place row keeps its line break, as in
      // "name\naddress|".
      View v = id == 0 ? group.getChildAt(i) : group.getChildAt(i).findViewById(id);
      if (v != null) all.append(((TextView) v).getText()).append('|');
    }
    return all.toString();
  }

  /**
   * The latest toast of the whole test, not of one screen; LoginTest clears it with
   * ShadowToast.reset between cases.
   */
  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** Taps the picture box, picks gallery (0) or camera (1), and hands back a picture file as the result. */
  private static void pick(Activity a, int item) throws Exception {
    a.findViewById(R.id.publicview_share_imageview).performClick();
    // Item 0 is the gallery and item 1 the camera, in the dialog that the click just opened.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    // The request the screen started for a result; the assert on its action proves that the
    // clicked item chose the source.
    Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(item == 0 ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
    // Only the camera request carries EXTRA_OUTPUT; for the gallery out is null and is not used.
    Uri out = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // For the camera the picture goes to the file the screen asked for; for the gallery it goes to
    // pic.png under external storage, the path that the result Uri names below.
    File file = item == 1 ? new File(out.getPath()) : new File(Environment.getExternalStorageDirectory(), "pic.png");
    Files.copy(PNG, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // Both items return the same data Uri; for the camera the file has already been written at the
    // requested output path as well.
    shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///mnt/sdcard/pic.png")));
  }

  /** Taps the picture box, picks the camera, and cancels it without a picture. */
  private static void cancelCamera(Activity a) {
    a.findViewById(R.id.publicview_share_imageview).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // The result is RESULT_CANCELED with no data; the tests call this after a gallery pick to show
    // that the earlier picture survives.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
  }

  @Test
  public void floatingBoxOpensTheExtrasAndWeatherIsShownAndKeptForTheNextOpen() throws Exception {
    // newUser creates an account and startMain opens the main window as that user; tab 0 is the
    // meetings list.
    MainActivity main = AppTestSupport.startMain(AppTestSupport.newUser());
    Activity meetings = AppTestSupport.tab(main, 0);
    ListView list = meetings.findViewById(R.id.activities_listview);
    // The list fills asynchronously, and position 1 can only be clicked once more than two rows
    // are there.
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
    list.performItemClick(null, 1, 1); // meeting 114 in 广州
    ListView detail = meetings.findViewById(R.id.activities_detial_listview);
    // Eight detail rows mean the meeting has loaded before its floating box is used.
    waitFor(() -> detail.getAdapter() != null && detail.getAdapter().getCount() == 8);
    meetings.findViewById(R.id.public_util_foatbox_content_pubbutton).performClick();
    // Each row holds the button id, the screen it must start, the extra key and the value expected
    // from meeting 114.
    Object[][] buttons = {
      {R.id.public_util_foatbox_content_comment, Public_Comment.class, "meeting_id", "114"},
      {R.id.public_util_foatbox_content_share, Public_Share.class, "meettingname", "广州往届回顾会"},
      {R.id.public_util_foatbox_content_play, Public_Play.class, "city", "广州"},
      {R.id.public_util_foatbox_content_wether, Weather.class, "city", "广州"},
    };
    Intent started = null;
    for (Object[] b : buttons) {
      meetings.findViewById((Integer) b[0]).performClick();
      // Starts are recorded on main, the host window, not on the tab's activity.
      started = shadowOf(main).getNextStartedActivity();
      // Class name and extra are joined so that a single assert reports both on a failure.
      assertEquals(((Class<?>) b[1]).getName() + b[3], started.getComponent().getClassName() + started.getStringExtra((String) b[2]));
    }

    // After the loop, started is the weather Intent, so the screen gets its city extra.
    Weather weather = Robolectric.buildActivity(Weather.class, started).setup().get();
    waitFor(() -> text(weather, R.id.wether_city).equals("广州"));
    String[] week = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    // getValue runs from 1 for Monday to 7 for Sunday, so week[day - 1] is today and week[day % 7]
    // is tomorrow; on a Sunday, 7 gives week[6] today and week[0] Monday next.
    int day = LocalDate.now().getDayOfWeek().getValue(); // the server's weekday; the forecast days follow it
    // replaceFirst removes the leading date text, which ends in 日 and two spaces, so the
    // comparison starts at the weekday.
    assertEquals(week[day - 1] + " 22℃~15℃ 微风 晴 " + week[day % 7] + " 晴 23℃~16℃ 阵雨 20℃~13℃",
        text(weather, R.id.wether_date, R.id.wether_temperature, R.id.wether_winds, R.id.wether_humidity, R.id.wether_date1,
            R.id.wether_weather1, R.id.wether_tem1, R.id.wether_weather3, R.id.wether_tem3).replaceFirst(".*日  ", ""));
    // art gives the drawable id an ImageView shows; the three icons must match the three forecast
    // days.
    assertEquals(R.drawable.p0 + " " + R.drawable.p1 + " " + R.drawable.p3, art(weather.findViewById(R.id.wether_image))
        + " " + art(weather.findViewById(R.id.wether_image2)) + " " + art(weather.findViewById(R.id.wether_image3)));

    // A city missing from citys.txt: a toast, and the weather kept from the last open.
    Weather unknown = open(Weather.class, "city", "拉萨");
    waitFor(() -> "很抱歉没有查询到该城市的天气信息".equals(toast()));
    // The views still hold Guangzhou's city and forecast, so the failed lookup left the last shown
    // weather in place.
    assertEquals("广州 阵雨", text(unknown, R.id.wether_city, R.id.wether_weather3));
    assertEquals(R.drawable.p3, art(unknown.findViewById(R.id.wether_image3)));
  }

  /**
   * Comment screens need a signed-in user. Returns the user array: [0] is the login address, shown
   * as the author name, and [1] is the id posted as user_id.
   */
  private static String[] signIn() throws Exception {
    String[] user = AppTestSupport.newUser();
    AppTestSupport.remember(user);
    Robolectric.buildActivity(Login.class).setup(); // Login loads the remembered user into Globle
    return user;
  }

  /**
   * toastAfterClick gives back the toast, which the tests read again through toast().
   */
  private static void send(Activity screen, String text) {
    ((EditText) screen.findViewById(R.id.publicview_share_editview)).setText(text);
    toastAfterClick(screen, R.id.publicview_share_button_send);
  }

  private static boolean hasPicture(ListView list, int row) {
    // Rows tag their icons "icon" plus the position; findViewWithTag only finds rows that are
    // currently laid out.
    ImageView icon = list.findViewWithTag("icon" + row);
    return icon != null && icon.getDrawable() != null;
  }

  @Test
  public void commentsAreSentWithAndWithoutPictureListedAndRefreshed() throws Exception {
    String[] user = signIn();
    Public_Comment screen = open(Public_Comment.class, "meeting_id", "103");
    ListView list = screen.findViewById(R.id.calender_activity_infolist_listview);
    int name = R.id.calender_activity_infolist_addapter_textname;
    send(screen, "文字评论");
    assertEquals("评论成功!", toast());
    // Each comment fills two rows, the author's name and then the text, and the newest comment
    // comes first.
    waitFor(() -> rows(list, name).startsWith(user[0] + "|文字评论|"));
    // A pick before send attaches that picture to the comment being sent.
    pick(screen, 0);
    send(screen, "相册评论");
    pick(screen, 1);
    send(screen, "拍照评论");
    waitFor(() -> rows(list, name).startsWith(user[0] + "|拍照评论|" + user[0] + "|相册评论|"));
    waitFor(() -> hasPicture(list, 1) && hasPicture(list, 3)); // rows 1 and 3: the comments with pictures

    // Another account comments; pulling the list down shows it.
    String[] other = AppTestSupport.newUser();
    // Posted straight to the server as the other user, so only a reload of the list can show it.
    AppTestSupport.post("http://calendar.events-host.example/calendar/index.php/app/setComment",
        "meeting_id", "103", "user_id", other[1], "comment", "别人的评论", "picture", "0");
    // A drag at x 50 from y 10 down to y 120 is the pull-down refresh; all event times are 0.
    for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 120}}) {
      list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
    }
    // The other user's comment is the newest, so after the reload it heads the list.
    waitFor(() -> rows(list, name).startsWith(other[0] + "|别人的评论|"));
  }

  @Test
  public void aCancelledCameraKeepsTheGalleryPictureForTheComment() throws Exception {
    signIn();
    Public_Comment screen = open(Public_Comment.class, "meeting_id", "104");
    ListView list = screen.findViewById(R.id.calender_activity_infolist_listview);
    pick(screen, 0);
    // The camera is cancelled after the gallery pick; row 1, the text row, must still show the
    // gallery picture.
    cancelCamera(screen);
    send(screen, "取消拍照");
    assertEquals("评论成功!", toast());
    waitFor(() -> hasPicture(list, 1));
  }

  @Test
  public void aRefreshChangesTheShownCommentsOnlyWhenTheListIsTold() throws Exception {
    signIn();
    Public_Comment screen = open(Public_Comment.class, "meeting_id", "105");
    ListView list = screen.findViewById(R.id.calender_activity_infolist_listview);
    // The adapter must exist before the pull, so that the refresh has a list to reload.
    waitFor(() -> list.getAdapter() != null);
    String[] other = AppTestSupport.newUser();
    AppTestSupport.post("http://calendar.events-host.example/calendar/index.php/app/setComment",
        "meeting_id", "105", "user_id", other[1], "comment", "新评论", "picture", "0");
    for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 120}}) {
      list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
    }
    AppTestSupport.awaitMessage();
    list.layout(0, 0, list.getWidth() + 1, list.getHeight()); // the screen lays out before the reload's message
    // The relayout rebuilds the rows from the adapter, so the new comment heads them only if the
    // list was told of the reloaded data.
    waitFor(() -> rows(list, R.id.calender_activity_infolist_addapter_textname).startsWith(other[0] + "|新评论|"));
  }

  @Test
  public void emptyAndOverlongCommentsAreRefused() throws Exception {
    signIn();
    Public_Comment screen = open(Public_Comment.class, "meeting_id", "103");
    send(screen, "");
    assertEquals("评论不能为空！", toast());
    // 141 NUL characters replaced by 长 make 141 characters, one more than the 140 that the toast
    // names.
    send(screen, new String(new char[141]).replace('\0', '长'));
    assertEquals("评论字数不能超过140 ！", toast());
    // The counter shows 140 minus the length, here 140 - 141 = -1.
    assertEquals("字数：-1", text(screen, R.id.publicview_share_textview));
  }

  /** Setup: Sina and Tencent tokens valid for the given seconds, stored as the settings' sign-in stand-ins do. */
  private String[] bind(long seconds) {
    // nanoTime keeps each test's tokens distinct, so that the server's post records can be looked
    // up by token.
    String sina = "sina" + System.nanoTime(), tencent = "qq" + System.nanoTime();
    // The Sina token keeps seconds as its expires-in value; a negative value, as in bind(-60),
    // gives a token that has already expired.
    AccessTokenKeeper.keepAccessToken(app, "me", new Oauth2AccessToken(sina, String.valueOf(seconds)));
    Util.saveSharePersistent(app, "ACCESS_TOKEN", tencent);
    Util.saveSharePersistent(app, "OPEN_ID", "openid1");
    app.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE).edit()
        .putLong("TencentexpiresTime", System.currentTimeMillis() + seconds * 1000).commit();
    return new String[] {sina, tencent};
  }

  private static final int SINA = R.id.publicview_share_sina_login, TENCENT = R.id.publicview_share_tencent_login;

  @Test
  public void sharesToBothAccountsWithTextAndWithPicture() throws Exception {
    // Seven days, 604800 seconds.
    String[] tokens = bind(7 * 24 * 3600);
    Public_Share share = open(Public_Share.class, "meettingname", "会议");
    View sina = share.findViewById(SINA), tencent = share.findViewById(TENCENT);
    // The edit box starts with the meeting name between two # signs.
    assertEquals("#会议#", text(share, R.id.publicview_share_editview));
    sina.performClick();
    tencent.performClick();
    // Choosing an account swaps its button to the logo drawable that art reports.
    assertEquals(R.drawable.sina_logo + " " + R.drawable.tencent_logo, art(sina) + " " + art(tencent));

    share.findViewById(R.id.publicview_share_button_send).performClick();
    // One success toast per account; the count covers every toast of the test so far.
    waitFor(() -> ShadowToast.shownToastCount() == 2);
    assertTrue(ShadowToast.showedToast("新浪微博分享成功！") && ShadowToast.showedToast("腾讯微博分享成功！"));
    pick(share, 0);
    share.findViewById(R.id.publicview_share_button_send).performClick();
    // The second send, now with the picture, adds two more toasts for four in all.
    waitFor(() -> ShadowToast.shownToastCount() == 4);
    for (String token : tokens) {
      // The server's record, for this token, of what was posted, as a JSON array.
      JSONArray posts = new JSONArray(AppTestSupport.get("http://calendar.example/standin/posts?token=" + token));
      String held = "";
      for (int i = 0; i < posts.length(); i++) held += posts.getJSONObject(i).getString("text") + ":" + posts.getJSONObject(i).getInt("picture_bytes") + "|";
      // Each account got two posts: first the text with 0 picture bytes, then the same text with
      // the whole PNG.
      assertEquals("#会议#:0|#会议#:" + Files.size(PNG) + "|", held);
    }
  }

  @Test
  public void aCancelledCameraKeepsTheGalleryPictureForTheShare() throws Exception {
    // Only a Sina token is bound, valid for one hour.
    String sina = bind(3600)[0];
    Public_Share share = open(Public_Share.class, "meettingname", "相机");
    share.findViewById(SINA).performClick();
    pick(share, 0);
    cancelCamera(share);
    assertEquals("新浪微博分享成功！", toastAfterClick(share, R.id.publicview_share_button_send));
    JSONArray posts = new JSONArray(AppTestSupport.get("http://calendar.example/standin/posts?token=" + sina));
    // The single post carries the full gallery PNG even though the camera was cancelled.
    assertEquals(Files.size(PNG), posts.getJSONObject(0).getInt("picture_bytes"));
  }

  @Test
  public void sharingNeedsAChosenAccountWithAValidToken() {
    Public_Share share = open(Public_Share.class, "meettingname", "会议");
    int send = R.id.publicview_share_button_send;
    // No account is chosen yet.
    assertEquals("请选择需要分享的微博！", toastAfterClick(share, send));
    assertEquals("新浪微博尚未授权，请在设置页进行绑定授权！", toastAfterClick(share, SINA));
    assertEquals("腾讯微博尚未授权，请在设置页进行绑定授权！", toastAfterClick(share, TENCENT));
    // Negative seconds store tokens that expired a minute ago.
    bind(-60);
    assertEquals("新浪微博授权过期，请在设置页重新绑定授权！", toastAfterClick(share, SINA));
    assertEquals("腾讯微博授权过期，请在设置页重新绑定授权！", toastAfterClick(share, TENCENT));
    // Expired accounts were refused and stay unchosen, so send still asks for an account.
    assertEquals("请选择需要分享的微博！", toastAfterClick(share, send));
  }

  @Test
  public void playCategoriesAndKeywordSearchShowPlacesOfTheMeetingsCity() {
    Public_Play play = open(Public_Play.class, "city", "杭州");
    GridView grid = play.findViewById(R.id.gridview);
    // The grid shows six place categories.
    assertEquals(6, grid.getAdapter().getCount());
    grid.performItemClick(null, 1, 1); // 餐饮
    // next returns the activity that play started, here the search screen.
    PoiSearchDemo restaurants = next(play, PoiSearchDemo.class);
    // The category becomes its search keyword, paired with the meeting's city.
    assertEquals("杭州 餐馆", text(restaurants, R.id.city, R.id.searchkey));
    // Results are the children of the map view, each a TextView holding the name and address on
    // two lines.
    waitFor(() -> rows(restaurants.findViewById(R.id.bmapView), 0).equals("楼外楼\n杭州市西湖区孤山路30号|"));

    ((EditText) play.findViewById(R.id.calender_activity_infolist_search)).setText("河坊");
    // A typed keyword starts the same search screen as a category does.
    play.findViewById(R.id.calender_activity_infolist_buttonsearch).performClick();
    PoiSearchDemo keyword = next(play, PoiSearchDemo.class);
    waitFor(() -> rows(keyword.findViewById(R.id.bmapView), 0).equals("河坊街小吃\n杭州市上城区河坊街|"));
  }

  @Test
  public void anEmptyKeywordOrNoPlaceFoundGivesAToast() {
    // An empty content extra toasts as soon as the screen opens, with no tap.
    PoiSearchDemo search = open(PoiSearchDemo.class, "city", "杭州", "content", "");
    assertEquals("请输入搜索关键字", toast());
    ((EditText) search.findViewById(R.id.searchkey)).setText("滑雪场");
    toastAfterClick(search, R.id.search);
    // The search answers asynchronously, so the not-found toast is waited for.
    waitFor(() -> "未找到结果".equals(toast()));
  }
}
