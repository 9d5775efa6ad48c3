/*
 * Hosts five tab screens in one frame by starting each as an embedded child activity and putting
 * its window view into the frame. A tap on a tab resets the old tab's text and icon and slides a
 * highlight bar from the old tab's position to the new one. Only when that slide ends does the new
 * tab get highlighted and its screen loaded. So currentIndex, public_view, public_TabText and
 * public_image track the tab being shown or moved to. At creation it also starts a location client
 * that publishes the first city it reports, and a delayed background version check that may post
 * an update dialog through the handler.
 */
package com.cn.jalvazo.calender;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cn.jalvazo.calender.activities.activity.ActivitiesMain;
import com.cn.jalvazo.calender.activities.attention.Attentions;
import com.cn.jalvazo.calender.activities.service.Service;
import com.cn.jalvazo.calender.activities.setting.SettingRewrite;
import com.cn.jalvazo.calender.activities.tenders.Tenders;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.publicview.View_Change_util;
import com.cn.jalvazo.calender.util.Basic_Util;
import com.cn.jalvazo.calender.util.VersionCheack;

public class MainActivity extends ActivityGroup {
	/**
	 * Container for child activity windows: the first one is added in onCreate, and later ones go
	 * through View_Change_util.ChangeTab.
	 */
	private FrameLayout main_framelayout;
	/**
	 * Highlight bar under the tabs, scaled to one tab's width in InitItem_bg and moved only by
	 * TranslateAnimation.
	 */
	private ImageView tab_slider;
	/**
	 * Last clicked tab view, compared by identity in mainTabListener so that tapping the selected
	 * tab again does nothing.
	 */
	private View public_view;
	private TextView public_TabText;
	private ImageView public_image;

	/**
	 * Set in InitItem_bg to SCREEN_WIDTH / 5, so tab index i sits at x = offset * i; on a 1080 px
	 * screen offset is 216 and the SETTING tab is at 864.
	 */
	private int offset = 0;// 移动条图片偏移量

	private int currentIndex = 0;// 当前界面ID

	private Animation animation = null;

	/**
	 * These must stay 0 to 4 in tab order. The slider translations multiply offset by the index.
	 */
	private static final int ACTIVITIES = 0;
	private static final int ATTENTIONS = ACTIVITIES + 1;
	private static final int TENDERS = ATTENTIONS + 1;
	private static final int SERVICE = TENDERS + 1;
	private static final int SETTING = SERVICE + 1;

	/**
	 * Nulled by the listener once a city arrives, which is why onDestroy checks it before
	 * stopping.
	 */
	LocationClient mLocClient;
	// Set at destroy, which a rotation reaches without finishing: no dialog is shown after it.
	private boolean destroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getLocationPrama();

		/**
		 * 版本检测
		 */
		new Thread() {
			// The check runs on this worker thread, so its result reaches the UI only through a
			// message to handler; an interrupt during the wait still runs the check.
			public void run() {
				try {
					sleep(120000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				VersionCheack();
			}

		}.start();

		/**
		 * 获取app的版本号
		 */
		Basic_Util.getInstance().getVersion_app(this);

		/**
		 * 获取屏幕分辨率
		 */
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Must be set before InitItem_bg, which divides SCREEN_WIDTH to get offset.
		Globle.SCREEN_WIDTH = dm.widthPixels;
		Globle.SCREEN_HIGHT = dm.heightPixels;

		main_framelayout = (FrameLayout) findViewById(R.id.main_frame_layout);
		View firstView = findViewById(R.id.main_tab_activity);
		// The first tab starts as selected, matching currentIndex 0 and the pressed icon set just
		// below.
		public_view = firstView;
		public_TabText = (TextView) firstView
				.findViewById(R.id.main_tab_menu_text);
		public_image = (ImageView) firstView.findViewById(R.id.main_tab_menu);
		public_TabText.setTextColor(Color.WHITE);
		public_image.setImageResource(R.drawable.main_tab_activity_press);

		InitItem_bg();

		/**
		 * 载入ActivitiesMain页面
		 */
		Intent intent = new Intent(this, ActivitiesMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The id "Module0" equals "Module" + ACTIVITIES as built in ChangeTabView, so returning to
		// the first tab uses the same local activity id.
		Window subActivity = getLocalActivityManager().startActivity("Module0",
				intent);
		main_framelayout.addView(subActivity.getDecorView());
	}

	/**
	 * 初始化移动条的初始布局
	 */
	private void InitItem_bg() {
		/** bg_image */
		tab_slider = (ImageView) findViewById(R.id.activity_main_slider);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.main_tab_slider);
		offset = Globle.SCREEN_WIDTH / 5;

		// Scales the bar image to exactly one tab width, e.g. offset 216 over a 72 px bitmap gives
		// 3.0; the height is shrunk to 85%.
		float scale_w = offset / (float) bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(scale_w, 0.85f);

		tab_slider.setImageMatrix(matrix);
	}

	/**
	 * 切换菜单事件
	 * 
	 * @param v
	 */
	public void mainTabListener(View v) {
		if (public_view != v) {
			public_view = v;

			// The old tab's text turns black now, while the new tab's text turns white only in
			// onAnimationEnd.
			public_TabText.setTextColor(Color.BLACK);

			public_TabText = (TextView) v.findViewById(R.id.main_tab_menu_text);
			// currentIndex still holds the old tab here, so this switch puts the old tab's
			// unpressed icon back.
			switch (currentIndex) {
			case ACTIVITIES:
				public_image.setImageResource(R.drawable.main_tab_activity);
				break;
			case ATTENTIONS:
				public_image.setImageResource(R.drawable.main_tab_attention);
				break;
			case TENDERS:
				public_image.setImageResource(R.drawable.main_tab_tenders);
				break;
			case SERVICE:
				public_image.setImageResource(R.drawable.main_tab_service);
				break;
			case SETTING:
				public_image.setImageResource(R.drawable.main_tab_setting);
				break;
			default:
				break;
			}
			// From here public_image and public_TabText refer to the new tab, which onAnimationEnd
			// relies on.
			public_image = (ImageView) v.findViewById(R.id.main_tab_menu);

			// Each case slides from offset * old index to offset * new index; e.g. TENDERS to
			// SETTING with offset 216 moves the bar from 432 to 864, and currentIndex is updated
			// only after the animation is built.
			switch (v.getId()) {
			case R.id.main_tab_activity:
				if (currentIndex == ATTENTIONS)
					animation = new TranslateAnimation(offset, 0, 0, 0);
				else if (currentIndex == SERVICE)
					animation = new TranslateAnimation(offset * 3, 0, 0, 0);
				else if (currentIndex == SETTING)
					animation = new TranslateAnimation(offset * 4, 0, 0, 0);
				else if (currentIndex == TENDERS)
					animation = new TranslateAnimation(offset * 2, 0, 0, 0);
				else if (currentIndex == ACTIVITIES)
					return;
				currentIndex = ACTIVITIES;
				break;
			case R.id.main_tab_attentions:
				if (currentIndex == ACTIVITIES)
					animation = new TranslateAnimation(0, offset, 0, 0);
				else if (currentIndex == SERVICE)
					animation = new TranslateAnimation(offset * 3, offset, 0, 0);
				else if (currentIndex == SETTING)
					animation = new TranslateAnimation(offset * 4, offset, 0, 0);
				else if (currentIndex == TENDERS)
					animation = new TranslateAnimation(offset * 2, offset, 0, 0);
				else if (currentIndex == ATTENTIONS)
					return;
				currentIndex = ATTENTIONS;
				break;
			case R.id.main_tab_tenders:
				if (currentIndex == ACTIVITIES)
					animation = new TranslateAnimation(0, offset * 2, 0, 0);
				else if (currentIndex == SERVICE)
					animation = new TranslateAnimation(offset * 3, offset * 2, 0,
							0);
				else if (currentIndex == SETTING)
					animation = new TranslateAnimation(offset * 4, offset * 2, 0,
							0);
				else if (currentIndex == ATTENTIONS)
					animation = new TranslateAnimation(offset * 1, offset * 2, 0,
							0);
				else if (currentIndex == TENDERS)
					return;
				currentIndex = TENDERS;
				break;
			case R.id.main_tab_service:
				if (currentIndex == ACTIVITIES)
					animation = new TranslateAnimation(0, offset * 3, 0, 0);
				else if (currentIndex == ATTENTIONS)
					animation = new TranslateAnimation(offset, offset * 3, 0, 0);
				else if (currentIndex == SETTING)
					animation = new TranslateAnimation(offset * 4, offset * 3, 0,
							0);
				else if (currentIndex == TENDERS)
					animation = new TranslateAnimation(offset * 2, offset * 3, 0,
							0);
				else if (currentIndex == SERVICE)
					return;
				currentIndex = SERVICE;
				break;
			case R.id.main_tab_setting:
				if (currentIndex == ACTIVITIES)
					animation = new TranslateAnimation(0, offset * 4, 0, 0);
				else if (currentIndex == ATTENTIONS)
					animation = new TranslateAnimation(offset, offset * 4, 0, 0);
				else if (currentIndex == SERVICE)
					animation = new TranslateAnimation(offset * 3, offset * 4, 0,
							0);
				else if (currentIndex == TENDERS)
					animation = new TranslateAnimation(offset * 2, offset * 4, 0,
							0);
				else if (currentIndex == SETTING)
					return;
				currentIndex = SETTING;
				break;
			default:
				break;
			}

			animation.setDuration(250);
			// The 250 ms slide is held at its end, so the bar stays under the new tab after the
			// animation.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			// The new screen is loaded from the listener, so content changes only after the slide
			// finishes.
			animation.setAnimationListener(AMListener);
			tab_slider.startAnimation(animation);

		}
	}

	/**
	 * Finishes a tab switch: highlights the new tab's text and icon by currentIndex, then swaps in
	 * its screen.
	 */
	Animation.AnimationListener AMListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation arg0) {

			public_TabText.setTextColor(Color.WHITE);

			switch (currentIndex) {
			case ACTIVITIES:
				public_image
						.setImageResource(R.drawable.main_tab_activity_press);
				break;
			case ATTENTIONS:
				public_image
						.setImageResource(R.drawable.main_tab_attention_press);
				break;
			case TENDERS:
				public_image
						.setImageResource(R.drawable.main_tab_tenders_press);
				break;
			case SERVICE:
				public_image
						.setImageResource(R.drawable.main_tab_service_press);
				break;
			case SETTING:
				public_image
						.setImageResource(R.drawable.main_tab_setting_press);
				break;
			default:
				break;
			}
			ChangeTabView(currentIndex);

		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationStart(Animation arg0) {

		}

	};

	/**
	 * Maps a tab index to its activity class and starts it under the id "Module" + TabID, so each
	 * tab keeps one id in the local activity manager; REORDER_TO_FRONT brings an existing instance
	 * forward instead of stacking a new one.
	 */
	private void ChangeTabView(int TabID) {
		Intent intent = null;
		switch (TabID) {
		case ACTIVITIES:
			intent = new Intent(this, ActivitiesMain.class);
			break;
		case ATTENTIONS:
			intent = new Intent(this, Attentions.class);
			break;
		case TENDERS:
			intent = new Intent(this, Tenders.class);
			break;
		case SERVICE:
			intent = new Intent(this, Service.class);
			break;
		case SETTING:
			intent = new Intent(this, SettingRewrite.class);
			break;
		default:
			break;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Window subActivity = getLocalActivityManager().startActivity(
				"Module" + TabID, intent);

		View_Change_util.getInstance().ChangeTab(getApplicationContext(),
				main_framelayout, subActivity.getDecorView());

	}


	/**
	 * Field initializers run at construction, before onCreate, so this listener exists when
	 * getLocationPrama registers it.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();


	/**
	 * Created at construction on the main thread, so dialogs built here run on the UI thread;
	 * message 1 comes from VersionCheack.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				AlertDialog dialog_update = new AlertDialog.Builder(
						MainActivity.this).create();
				dialog_update.setTitle("提示");
				dialog_update.setMessage("有新版本啦，是否需要更新？");
				dialog_update.setButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 链接到浏览器
								VersionCheack vc = VersionCheack.getInstance();
								// The download URL is read from the singleton again when the
								// button is clicked; the message itself carries none.
								Uri uri = Uri.parse(vc.getDownload_url());
								Intent it = new Intent(Intent.ACTION_VIEW, uri);

								startActivity(it);
							}
						});
				dialog_update.setButton2("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// Skips the dialog once the activity is finishing or destroyed, when the window
				// can no longer host it.
				if (!isFinishing() && !destroyed)
					dialog_update.show();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 接受baidu地图返回的当前城市信息
	 * 
	 */
	private class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Fixes without a city are ignored, and the client keeps requesting every 5 s until
			// one has a city.
			if (location.getCity() != null) {
				Log.e("========当前城市=========", location.getCity());
				Globle.CurrentCity = location.getCity();
				// Stopping and dropping the client means only the first city is handled, and
				// onDestroy then finds mLocClient null.
				mLocClient.stop();
				mLocClient = null;
				myListener = null;

				Intent intent = new Intent();
				intent.setAction("updatecitydisplay");
				// The broadcast carries no extras; the city is available only in
				// Globle.CurrentCity.
				sendBroadcast(intent);

			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}

	}

	/**
	 * 获取百度地图的坐标
	 */
	private void getLocationPrama() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 设置GPS
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Repeats a location request every 5000 ms until the listener stops the client.
		option.setScanSpan(5000);
		option.setAddrType("all");// 设置地址信息

		mLocClient.setLocOption(option);
		mLocClient.start();
		Log.e("============", mLocClient.isStarted() + "");
	}

	@Override
	protected void onDestroy() {
		// Checked by the handler so that a version message arriving late shows no dialog.
		destroyed = true;
		// Stops a client that has not reported a city yet.
		if (mLocClient != null)
			mLocClient.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu both ask for confirmation before exiting; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			AlertDialog dialog_DOWN = new AlertDialog.Builder(this).create();
			dialog_DOWN.setTitle("提示");
			dialog_DOWN.setMessage("确定要退出应用吗？");
			dialog_DOWN.setButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Both branches end the app at once, so onDestroy, and with it the location
					// stop, does not run on this path.
					int version = Build.VERSION.SDK_INT;
					ActivityManager activityMgr = (ActivityManager) MainActivity.this
							.getSystemService(ACTIVITY_SERVICE);
					if (version <= 7) {
						activityMgr.restartPackage(getPackageName());
					} else {
						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
					}

				}
			});
			dialog_DOWN.setButton2("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog_DOWN.show();
			return true;
		}

		// Keys other than back and menu fall through to default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 版本检测方法
	 */
	public void VersionCheack() {
		VersionCheack vchack = VersionCheack.getInstance();
		String downloadUrl = vchack.cheackVersion(getApplicationContext());
		// A null or empty result means no update, and no message is posted.
		if (downloadUrl != null && !downloadUrl.equals("")) {
			Message msg = new Message();
			msg.what = 1;
			// Only what = 1 is sent, which matches case 1 in handler.
			handler.sendMessage(msg);
		}

	}

}
