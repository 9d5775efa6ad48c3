/*
 * Extends ListView with a pull-to-refresh header and a tap-to-load-more footer. Touch handling
 * tracks drags that start while the top row is visible and calls the refresh listener once the
 * pull passes the threshold. Tapping the footer calls the footer listener. Both listeners run on a
 * new background thread, and their completion is posted through a main-looper Handler, which is
 * the only place the busy flags are cleared. Listener code must therefore not touch views
 * directly.
 */
package com.cn.jalvazo.calender.publicview.listview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.jalvazo.calender.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带下拉刷新头部和＜加载更多＞底部的列表。头部占第0行，不可选；
 * 回调doaction在子线程执行，返回后列表自动恢复头部和底部的状态。
 */
public class ListView_UserDefined extends ListView {

	public interface onFooterRefreshLinstener {
		void doaction();
	}

	public interface onrefreshLinstener {
		void doaction();
	}

	// 下拉超过该距离（像素）松开后刷新
	private static final int REFRESH_DISTANCE = 80;

	private Handler handler = new Handler(Looper.getMainLooper());

	private LinearLayout headContent;
	private ImageView headArrow;
	private ProgressBar headProgress;
	private TextView headTips;
	private TextView headLastUpdated;
	private ProgressBar footerProgress;
	private TextView footerText;

	private onFooterRefreshLinstener footerRefreshListener;
	private onrefreshLinstener refreshListener;
	private boolean isAllowDropDown = false;
	/**
	 * Set true by the caller after a page loads. loadMore clears it, so each further load needs a
	 * new setIsFooterLoading(true) before the footer shows again.
	 */
	private boolean canLoadMore = false;
	private boolean footerBusy = false;
	private boolean refreshing = false;
	/**
	 * -1 means no drag is being tracked; otherwise it is the y of an ACTION_DOWN made while row 0
	 * was visible.
	 */
	private float startY = -1;

	public ListView_UserDefined(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View head = inflater.inflate(R.layout.listview_head, this, false);
		headContent = (LinearLayout) head.findViewById(R.id.head_contentLayout);
		headArrow = (ImageView) head.findViewById(R.id.head_arrowImageView);
		headProgress = (ProgressBar) head.findViewById(R.id.head_progressBar);
		headTips = (TextView) head.findViewById(R.id.head_tipsTextView);
		headLastUpdated = (TextView) head
				.findViewById(R.id.head_lastUpdatedTextView);
		headContent.setVisibility(View.GONE);
		// Not selectable, and its content stays hidden until a pull shows it.
		addHeaderView(head, null, false);

		View footer = inflater.inflate(R.layout.listview_footer, this, false);
		footerProgress = (ProgressBar) footer.findViewById(R.id.progressbar_);
		footerText = (TextView) footer.findViewById(R.id.textview);
		footerText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);
		updateFooter();
	}

	public void setFooterRefreshListener(onFooterRefreshLinstener listener) {
		footerRefreshListener = listener;
		updateFooter();
	}

	public void setRefreshListener(onrefreshLinstener listener) {
		refreshListener = listener;
	}

	public void setIsAllowDropDown(boolean isAllowDropDown) {
		this.isAllowDropDown = isAllowDropDown;
	}

	/**
	 * true：上一页加载成功，底部可以再次加载
	 */
	public void setIsFooterLoading(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		updateFooter();
	}

	private void loadMore() {
		// Ignores taps while busy, with no listener, or when no further page has been allowed.
		if (footerRefreshListener == null || !canLoadMore || footerBusy) {
			return;
		}
		canLoadMore = false;
		footerBusy = true;
		updateFooter();
		new Thread() {
			public void run() {
				footerRefreshListener.doaction();
				handler.post(new Runnable() {
					public void run() {
						footerBusy = false;
						updateFooter();
					}
				});
			}
		}.start();
	}

	/**
	 * Footer states: with no listener, or neither flag set, the text is hidden. canLoadMore alone
	 * shows the load-more text with the spinner hidden. footerBusy shows the loading text with the
	 * spinner.
	 */
	private void updateFooter() {
		boolean show = footerRefreshListener != null
				&& (canLoadMore || footerBusy);
		footerText.setVisibility(show ? View.VISIBLE : View.GONE);
		footerText.setText(footerBusy ? "加载中..." : "加载更多");
		footerProgress.setVisibility(footerBusy ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isAllowDropDown && refreshListener != null && !refreshing) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press made while the header row is on screen can start a pull; elsewhere
				// the drag is ignored.
				startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY >= 0 && event.getY() > startY) {
					// Example: pressed at y=100 and moved to y=190 is 90 px, past 80, so the
					// release hint shows; at y=150 it is 50 px, so the pull hint shows.
					showHead(event.getY() - startY >= REFRESH_DISTANCE ? "松开刷新"
							: "下拉刷新");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Same threshold on release: at least 80 px refreshes, anything less hides the
				// header again.
				if (startY >= 0 && event.getY() - startY >= REFRESH_DISTANCE) {
					refresh();
				} else {
					headContent.setVisibility(View.GONE);
				}
				startY = -1;
				break;
			}
		}
		// Always passed on, so normal scrolling still works during a pull.
		return super.onTouchEvent(event);
	}

	private void showHead(String tips) {
		headContent.setVisibility(View.VISIBLE);
		headArrow.setVisibility(View.VISIBLE);
		headProgress.setVisibility(View.GONE);
		headTips.setText(tips);
	}

	private void refresh() {
		// While true, onTouchEvent skips all pull handling, so no second refresh can start until
		// the posted completion clears it.
		refreshing = true;
		headArrow.setVisibility(View.GONE);
		headProgress.setVisibility(View.VISIBLE);
		headTips.setText("正在刷新...");
		new Thread() {
			public void run() {
				refreshListener.doaction();
				handler.post(new Runnable() {
					public void run() {
						refreshing = false;
						headContent.setVisibility(View.GONE);
						headLastUpdated.setText("最近更新："
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm")
										.format(new Date()));
					}
				});
			}
		}.start();
	}
}
