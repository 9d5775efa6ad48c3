package com.cn.jalvazo.calender.activities.tenders;

import static com.cn.jalvazo.calender.AppTestSupport.next;
import static com.cn.jalvazo.calender.AppTestSupport.openTab;
import static com.cn.jalvazo.calender.AppTestSupport.text;
import static com.cn.jalvazo.calender.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.cn.jalvazo.calender.AppTestSupport;
import com.cn.jalvazo.calender.MainActivity;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.TendersItemBean;
import java.time.LocalDate;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TendersTest {

  /** Each row as "name | date city". */
  static List<String> rows(ListView list) {
    return AppTestSupport.rows(list).stream()
        .map(row -> text(row, R.id.name_tenders_list_item) + " | " + text(row, R.id.time_tenders_list_item)).toList();
  }

  /** Taps "加载更多" once the list offers it again. */
  static void loadMore(ListView list) {
    TextView footer = list.findViewById(R.id.textview);
    waitFor(() -> footer.getVisibility() == View.VISIBLE && footer.getText().toString().equals("加载更多"));
    footer.performClick();
  }

  static String day(int days) {
    return LocalDate.now().plusDays(days).toString();
  }

  @Test
  public void tenderListPagesThenShowsInformationAndRequirements() throws Exception {
    MainActivity main = AppTestSupport.startMain(AppTestSupport.newUser());
    Tenders tenders = openTab(main, 2);
    ListView list = tenders.findViewById(R.id.tenderList);
    waitFor(() -> rows(list).size() == 10);
    assertEquals("数据中心服务器采购项目 | " + day(10) + " 北京", rows(list).get(0));
    assertEquals("校园网络升级项目 | " + day(14), rows(list).get(2));

    loadMore(list);
    waitFor(() -> rows(list).size() == 15);
    assertEquals("分布式存储试点 | " + day(38) + " 上海", rows(list).get(14));
    loadMore(list);
    waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));

    list.performItemClick(null, 1, 1);
    TendersInformation info = next(tenders, TendersInformation.class);
    waitFor(() -> !text(info.getWindow().getDecorView(), R.id.tender_unit).isEmpty());
    View screen = info.getWindow().getDecorView();
    assertEquals("数据中心服务器采购项目", text(screen, R.id.tender_project));
    assertEquals(day(10), text(screen, R.id.tender_time));
    assertEquals("北京市信息中心 010-88880701", text(screen, R.id.tender_unit) + " " + text(screen, R.id.tender_contact));
    assertEquals("点击查看详细", text(screen, R.id.tender_claim));

    screen.findViewById(R.id.tender_claim).performClick();
    TendersClaim claim = next(info, TendersClaim.class);
    waitFor(() -> !text(claim.getWindow().getDecorView(), R.id.text).isEmpty());
    assertEquals("采购高端服务器二十台及三年维保服务。", text(claim.getWindow().getDecorView(), R.id.text));
    assertEquals("数据中心服务器采购项目 " + day(10) + " 北京",
        text(claim.getWindow().getDecorView(), R.id.name) + " " + text(claim.getWindow().getDecorView(), R.id.time));
  }

  @Test
  public void listLaidOutWhileAPageLoadsStaysConsistent() throws Exception {
    Tenders tenders = openTab(AppTestSupport.startMain(AppTestSupport.newUser()), 2);
    ListView list = tenders.findViewById(R.id.tenderList);
    waitFor(() -> rows(list).size() == 10);
    loadMore(list);
    // the page has arrived and waits for the UI thread; meanwhile the user touches the screen, which lays out the list
    for (int i = 0; i < 400 && !tenders.handler_listview.hasMessages(1); i++) Thread.sleep(50);
    list.onTouchModeChanged(true);
    waitFor(() -> rows(list).size() == 15);
  }

  @Test
  public void unknownTenderShowsTheServersMessage() {
    TendersItemBean unknown = new TendersItemBean();
    unknown.setId("799");
    for (Class<? extends Activity> type : List.of(TendersInformation.class, TendersClaim.class)) {
      ShadowToast.reset();
      Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
          .putExtra("tendersitembean", unknown)).setup();
      waitFor(() -> ShadowToast.getLatestToast() != null);
      assertEquals("未找到相应信息", ShadowToast.getTextOfLatestToast());
    }
  }
}
