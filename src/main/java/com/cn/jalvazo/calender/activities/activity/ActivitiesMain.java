/*
 * Shows a paged list of activities fetched from a search endpoint, filtered by search conditions
 * held in public static fields. Fetches run on background threads and post Message codes to a
 * main-thread Handler, which appends rows to datas and refreshes the list. Search, region and
 * detail views are created on first use, then reused and swapped into mainLayout through
 * View_Change_util. A registered broadcast receiver keeps attention flags in sync and offers to
 * reload when the current city changes. A back or menu key press asks before killing the process.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.ActivitiesBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.View_Change_util;
import com.cn.jalvazo.calender.publicview.listview.ListView_UserDefined;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesMain extends Activity {
	// 数据
	private ArrayList<ActivitiesBean> datas = new ArrayList<ActivitiesBean>();
	/**
	 * Container into which the search, region, product and detail sub-views are swapped.
	 */
	LinearLayout mainLayout;
	// 控件/布局
	Serch serchView;
	ListView_UserDefined listview;
	// 按钮
	Button serch, region;
	// 添加器、全局化变量、子布局
	ActivitiesMain_Addapter addapter;

	/**
	 * Current search conditions, read by getAdvancedSearch on every request. initData loads them
	 * from preferences, and the location dialog overwrites city_id, region_id and city_display.
	 */
	public static String time_id = "", time = "", city_id = "",
			city_display = "", region_id = "", product_line_id = "",
			sales_id = "", marketing_id = "", activity_id = "";

	// 是否有更改的关注者
	public static boolean isAttentionChange = false;

	// 当前位置
	SharedPreferences address_Preferences, user_Preferences;
	/**
	 * Detail view, built on the first row click and reused for later clicks.
	 */
	Detials detials;

	// 当前城市广播接收者
	MyBroadcastReceiver updateReceiver;

	/**
	 * Handles two actions registered in onCreate: clearing the attention flag of one meeting, and
	 * offering a reload when the current city is known.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		static final String UPDATE_DATA_DISPLAY = "updateDataDisplay",
				METTINGID = "mettingID";
		public static final String CURRENTUPDATE = "updatecitydisplay";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent carries the meeting id under METTINGID. Every row with that id is
			// un-followed, and the adapter is refreshed. The adapter sends this broadcast when a
			// row is un-followed in its statue 1 mode.
			if (intent.getAction().equals(UPDATE_DATA_DISPLAY)) {
				String MeettingID = intent.getStringExtra(METTINGID);
				for (ActivitiesBean bean : datas) {
					if (MeettingID.equals(bean.getMeeting_id())) {
						bean.setAttention(false);
					}
				}
				addapter.notifyDataSetChanged();
			} else if (intent.getAction().equals(CURRENTUPDATE)) {
				// Reloads only if the address preferences hold a value under the
				// Globle.CurrentCity key. Otherwise nothing happens.
				final String id = address_Preferences.getString(
						Globle.CurrentCity, null);
				if (id != null) {
					AlertDialog dialog = new AlertDialog.Builder(
							ActivitiesMain.this).create();
					dialog.setTitle("提示");
					dialog.setMessage("是否以当前位置重新加载！");
					dialog.setButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Switching to the current city clears region_id, so the
									// previous region filter does not combine with the new city.
									city_id = id;
									region_id = "";
									city_display = Globle.CurrentCity;
									updateMainListData();
								}
							});
					dialog.setButton2("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					// Any exception thrown while showing the dialog is swallowed, so the broadcast
					// never crashes the activity.
					try {
						dialog.show();
					} catch (Exception e) {
					}
				}
			}
		}
	};

	// 主界面初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_);

		// Registered here and unregistered in onDestroy, so the receiver's lifetime matches the
		// activity's.
		updateReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcastReceiver.UPDATE_DATA_DISPLAY);
		intentFilter.addAction(MyBroadcastReceiver.CURRENTUPDATE);
		registerReceiver(updateReceiver, intentFilter);

		address_Preferences = getSharedPreferences("address",
				Context.MODE_PRIVATE);
		user_Preferences = getSharedPreferences("user_Preferences",
				Context.MODE_PRIVATE);
		// 初始化控件和数据
		init_widget();
		// init_widget must run first, because initData uses progressbar, which is only assigned at
		// the end of init_widget.
		initData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	// 初始化控件
	private void init_widget() {
		mainLayout = (LinearLayout) findViewById(R.id.activities_mainlayout);
		listview = (ListView_UserDefined) findViewById(R.id.activities_listview);
		serch = (Button) findViewById(R.id.activities_serch);
		region = (Button) findViewById(R.id.activities_region);

		// 高级搜索的按钮监听
		serch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Serch is built once and reused, so entered conditions stay between openings.
				if (serchView == null) {
					serchView = new Serch(ActivitiesMain.this,
							mainLayout);
					serchView.setActivitiesMain(ActivitiesMain.this);
				}
				View_Change_util.getInstance().addView(
						ActivitiesMain.this, mainLayout,
						serchView.getContentView());
			}
		});

		// 重新获取当前位置数据
		region.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The region view writes into serchView.region, so a Serch is created here too if
				// the search button has not been used yet. setDatas runs on every click, not only
				// the first.
				if (address == null) {
					address = new SerchCondition_address(ActivitiesMain.this,
							mainLayout);
					address.setActivitiesMain(ActivitiesMain.this);

					if (serchView == null) {
						serchView = new Serch(ActivitiesMain.this,
								mainLayout);
						serchView.setActivitiesMain(ActivitiesMain.this);
					}
					address.setFatherTextViewTime(serchView.region);
				}

				address.setDatas();

				View_Change_util.getInstance().addView(
						ActivitiesMain.this, mainLayout,
						address.getContentView());
			}
		});

		// footerView ＜加载更多＞的监听
		listview.setFooterRefreshListener(new ListView_UserDefined.onFooterRefreshLinstener() {
			@Override
			public void doaction() {
				// Passes the number of rows already loaded as the offset. For example, with 20
				// rows shown the request asks for offset 20.
				getAdvancedSearch(datas.size());
			}
		});

		// 给列表中的item增加监听事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A single row can be a placeholder. A lone 99999 row ignores clicks. A lone 99998
				// row, which handler case 5 adds after a failed load, clears the list and retries
				// from offset 0.
				if (datas.size() == 1) {
					if (datas.get(0).getMeeting_id().equals("99999")) {
						return;
					} else if (datas.get(0).getMeeting_id().equals("99998")) {
						progressbar.setVisibility(View.VISIBLE);
						datas.clear();
						addapter.notifyDataSetChanged();
						new Thread() {
							public void run() {
								getAdvancedSearch(0);
							};
						}.start();
						return;
					}
				}

				if (detials == null) {
					detials = new Detials(ActivitiesMain.this, mainLayout);
				}
				// The clicked position is reduced by one before indexing datas, so list position 1
				// opens datas.get(0).
				detials.setData(datas.get(position - 1).getMeeting_id(), datas
						.get(position - 1).isAttention());
				View_Change_util.getInstance().addView(ActivitiesMain.this,
						mainLayout, detials.getContentView());
			}
		});

		// 加载数据的进度条
		progressbar = (ProgressBar) findViewById(R.id.progressbar);

	}

	// 高级搜索的子视图
	SerchCondition_address address;

	// 初始化数据并实现耗时操作
	private void initData() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"serch_conditons", Context.MODE_PRIVATE);

		// Stored values hold an id before a separator. For example, "3 - text" yields "3". The
		// defaults " , " and " - " split to a blank first part, which trims to "".
		time_id = sharedPreferences.getString("time_id", " , ");
		time_id = time_id.split(",")[0].trim();

		time = sharedPreferences.getString("time", " , ");
		time = time.split(",")[0].trim();

		city_id = sharedPreferences.getString("city_id", " - ");
		city_id = city_id.split("-")[0].trim();

		region_id = sharedPreferences.getString("region_id", " - ");
		region_id = region_id.split("-")[0].trim();

		product_line_id = sharedPreferences.getString("product_line_id",
				" - ");
		// If splitting throws, product_line_id falls back to empty.
		try {
			product_line_id = product_line_id.split("-")[0].trim();
		} catch (Exception e) {
			product_line_id = "";
		}

		sales_id = sharedPreferences.getString("sales_id", " - ");
		sales_id = sales_id.split("-")[0].trim();

		marketing_id = sharedPreferences.getString("marketing_id", " - ");
		marketing_id = marketing_id.split("-")[0].trim();

		activity_id = sharedPreferences.getString("activity_id", " - ");
		activity_id = activity_id.split("-")[0].trim();

		// On the first run (flag 0), the product condition view is shown instead of loading. The
		// flag is then set to 1, so later runs fetch at offset 0 straight away.
		if (user_Preferences.getInt("isFirstLogin", 0) == 0) {
			progressbar.setVisibility(View.GONE);
			SerchCondition_product product = new SerchCondition_product(this,
					mainLayout);
			View_Change_util.getInstance().addView(this,
					mainLayout, product.getContentView());
			product.setActivitiesMain(this);

			SharedPreferences.Editor editor = user_Preferences.edit();
			editor.putInt("isFirstLogin", 1);
			editor.commit();
		} else {
			new Thread() {
				public void run() {
					getAdvancedSearch(0);
				};
			}.start();
		}
	}

	public void itemClickListener(View v) {
		if (serchView != null) {
			serchView.itemClickListener(v);
		}
	}

	// 数据加载进度
	ProgressBar progressbar;

	// 修改高级搜索后，调同步用
	public void updateMainListData() {
		// Clearing before the refresh empties the visible list while the new first page loads.
		datas.clear();

		if (addapter != null) {
			addapter.notifyDataSetChanged();
		}

		Log.e("================", "============");
		progressbar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				getAdvancedSearch(0);
			};
		}.start();
	}

	// 处理耗时操作(offset--->当前 datas.size())
	protected void getAdvancedSearch(int offset) {

		Http_util http_util = Http_util.getInstance();
		// Each outcome becomes a handler code: 2 when there is no connection, 5 when the response
		// is null or not valid JSON, 4 when the status is not 1, and 1 with a page of rows.
		if (http_util.getInternet_ConnectionName(this) == null) {
			Message msg_listData = new Message();
			msg_listData.what = 2;
			handler.sendMessage(msg_listData);
		} else {
			Map<String, String> textparameter = new HashMap<String, String>();

			textparameter.put("channelID", "2");
			textparameter.put("visitor", Globle.USER_NAME);
			textparameter.put("api", "getAdvancedSearch");

			textparameter.put("groupName", "ibm");
			textparameter.put("authority", Globle.USER_NAME
					.substring(Globle.USER_NAME.lastIndexOf("@")));
			textparameter.put("uid", Globle.USER_ID);
			textparameter.put("user_id", Globle.USER_ID);
			// The offset is sent with a leading space, for example " 20".
			textparameter.put("offset", " " + offset);

			textparameter.put("time_id", "" + time_id);
			// An explicit time is sent only when time_id is "-1". Other time_id values go alone.
			if (time_id.equals("-1")) {
				textparameter.put("time", time);
			}
			textparameter.put("city_id", city_id);
			textparameter.put("region_id", region_id);
			textparameter.put("product_line_id", product_line_id);
			textparameter.put("marketing_id", marketing_id);
			textparameter.put("activity_id", activity_id);
			textparameter.put("sales_id", sales_id);

			String result = http_util.execute(
					"https://service.backend.example/calendar/index.php/app/getAdvancedSearch",
					textparameter, 1);
			if (result == null) {
				Log.e("===========", "获取数据失败");
				Message msg_listData = new Message();
				msg_listData.what = 5;
				handler.sendMessage(msg_listData);
			} else {
				Log.v("===getAdvancedSearch===", result);
				try {
					JSONObject json = new JSONObject(result);
					// status 1 passes the parsed rows to handler case 1, which appends them to datas. Any other
					// status stores the server error under key 1000 for handler case 4 to show.
					if (json.getInt("status") == 1) {
						ArrayList<ActivitiesBean> page = new ArrayList<ActivitiesBean>();
						JSONArray jsonarray = json.getJSONArray("data");
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject jb = jsonarray.getJSONObject(i);
							ActivitiesBean bean = new ActivitiesBean();

							// A nonzero isAttention marks the row as followed. For zero, the bean
							// keeps its default.
							if (jb.getInt("isAttention") != 0) {
								bean.setAttention(true);
							}

							bean.setContent(jb.getString("meeting_name"));
							bean.setMeeting_city(jb.getString("meeting_city"));
							bean.setMeeting_id(jb.getString("meeting_id"));
							bean.setProduct_line(jb.getString("product_line"));
							bean.setTime(jb.getString("begin_time"));
							bean.setUpdate_time(jb.getString("update_time"));
							page.add(bean);
						}
						Message msg_listData = new Message();
						msg_listData.what = 1;
						msg_listData.obj = page;
						handler.sendMessage(msg_listData);
					} else {
						Message msg_listData = new Message();
						msg_listData.what = 4;
						Globle.FAIL_MESSAGE.put(1000,
								json.getString("error_message"));
						handler.sendMessage(msg_listData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(5);
				}
			}
		}
	}

	// 刷新数据的桥梁
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressbar.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				// The adapter gets the datas list itself on the first page, so later pages only
				// need notifyDataSetChanged.
				datas.addAll((ArrayList<ActivitiesBean>) msg.obj);
				if (addapter == null) {
					addapter = new ActivitiesMain_Addapter(ActivitiesMain.this,
							datas);
					listview.setAdapter(addapter);
				} else {
					addapter.notifyDataSetChanged();
				}
				listview.setIsFooterLoading(true);
				break;
			case 4:
				// A failure status with rows already shown is treated as the end of the data. With
				// an empty list, the server's error_message is shown instead.
				if (datas.size() > 0) {
					Toast.makeText(getApplicationContext(), "没有更多可查询的数据！",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							Globle.FAIL_MESSAGE.get(1000),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 5:
				// The retry placeholder is added only when the list is empty, so a failed later
				// page keeps the rows already loaded.
				if (datas.size() <= 0) {
					ActivitiesBean bean_ = new ActivitiesBean();
					bean_.setMeeting_id("99998");
					bean_.setContent("网络请求失败，点击重新加载！");
					datas.add(bean_);

					if (addapter == null) {
						addapter = new ActivitiesMain_Addapter(
								ActivitiesMain.this, datas);
						listview.setAdapter(addapter);
					} else {
						addapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	};

	// 监听手机的back键，和menu键，并处理相关业务
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back and menu both ask before exiting; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			AlertDialog dialog = new AlertDialog.Builder(ActivitiesMain.this)
					.create();
			dialog.setTitle("提示");
			dialog.setMessage("确定要退出应用吗？");
			dialog.setButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 杀死进程
					int version = Build.VERSION.SDK_INT;
					ActivityManager activityMgr = (ActivityManager) ActivitiesMain.this
							.getSystemService(ACTIVITY_SERVICE);
					// SDK levels up to 7 restart the package through ActivityManager. Newer levels
					// kill this process by its pid.
					if (version <= 7) {
						activityMgr
								.restartPackage(ActivitiesMain.this.getPackageName());
					} else {
						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
					}
				}
			});
			dialog.setButton2("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
