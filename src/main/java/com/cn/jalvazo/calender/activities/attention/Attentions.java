/*
 * Shows the signed-in user's followed meetings as a paged list loaded from a remote API. Each load
 * runs getAdvancedSearch on a worker thread. That method builds the request, parses the JSON,
 * mirrors the rows into the attentionData preferences and posts a coded Message, and the handler
 * then updates datas and the adapter on the main thread. A load at offset 0 replaces the list,
 * while a footer refresh asks for the offset equal to the rows already held. Placeholder rows with
 * sentinel meeting ids stand in for the empty and failed cases and change what a tap does, and a
 * button toggles BootService.
 */
package com.cn.jalvazo.calender.activities.attention;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.cn.jalvazo.calender.activities.activity.ActivitiesMain;
import com.cn.jalvazo.calender.activities.activity.ActivitiesMain_Addapter;
import com.cn.jalvazo.calender.activities.activity.Detials;
import com.cn.jalvazo.calender.domain.ActivitiesBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.View_Change_util;
import com.cn.jalvazo.calender.publicview.listview.ListView_UserDefined;
import com.cn.jalvazo.calender.service.BootService;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attentions extends Activity {
	LinearLayout mainLayout;
	ListView_UserDefined listview;
	ActivitiesMain_Addapter addapter;
	ProgressBar progressbar;
	SharedPreferences user_Preferences;
	Detials detials;
	Button openNotfication;

	/**
	 * Rows bound to the adapter. The worker thread builds a separate list and hands it over
	 * through the handler, so each change to this list happens on the main thread.
	 */
	private ArrayList<ActivitiesBean> datas = new ArrayList<ActivitiesBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attentions);
		// Holds one entry per followed meeting, keyed by meeting id with the value
		// "name,begin_time". The whole file is rewritten on each successful load from offset 0;
		// later pages add their entries.
		user_Preferences = getSharedPreferences("attentionData", Context.MODE_PRIVATE);
		init_widget();
		// The first load already shows every change made so far, so onResume need not reload.
		ActivitiesMain.isAttentionChange = false;
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static and shared with ActivitiesMain, so a change to a follow elsewhere
		// makes the next resume reload from offset 0. It is reset first so that one change
		// triggers one reload.
		if(ActivitiesMain.isAttentionChange){
			ActivitiesMain.isAttentionChange = false;
			// Emptying before the reload lets the handler show the empty-list placeholders if the
			// request fails or is refused.
			datas.clear();
			if(addapter != null){
				addapter.notifyDataSetChanged();
			}
			progressbar.setVisibility(View.GONE);
			new Thread(){
				@Override
				public void run(){
					getAdvancedSearch(0);
				}
			}.start();
		}	
	}

	private void init_widget(){
		mainLayout = (LinearLayout) findViewById(R.id.activities_mainlayout);
		listview = (ListView_UserDefined) findViewById(R.id.activities_listview);

		openNotfication = (Button) findViewById(R.id.activities_region);
		openNotfication.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks for up to 200 running services. BootService counts as running only if its
				// class name appears among them, and the button label then shows the opposite
				// action.
				List<ActivityManager.RunningServiceInfo> mServiceList = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningServices(200);
				Intent myIntent =  new Intent();
				myIntent.setAction("BootService");
				boolean isservice = Basic_Util.getInstance().cheackServiceIsStart(mServiceList, "com.cn.jalvazo.calender.service.BootService");
				for(ActivityManager.RunningServiceInfo bean : mServiceList){
					Log.e("======!!!!!=========", bean.service.getClassName() + "    " +  bean.service.getPackageName());
				}
				Log.e("=======isservice=========", mServiceList.size() + "   " + isservice);
				if (isservice) { // 判断是否有服务正在运行
					// 有就关掉
					stopService(myIntent);
					// BootService.isStart is set right after the start or stop request, not from a
					// later check of the running services.
					BootService.isStart = false;
					openNotfication.setText("开启提醒");
				} else {
					// 没有 就打开
					startService(myIntent);
					BootService.isStart = true;
					openNotfication.setText("关闭提醒");
				}
			}
		});
		
		listview.setFooterRefreshListener(new ListView_UserDefined.onFooterRefreshLinstener(){
			@Override
			public void doaction() {
					// The offset equals the number of rows held: with 10 rows the next request
					// asks for offset 10, and the handler appends because arg1 is not 0.
					getAdvancedSearch(datas.size());

			}
			
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {//item点击
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are one ahead of datas indices, so datas row 0 is at position 1. A
				// single-row list may be a placeholder: 99998 ignores the tap, and 99999 retries
				// from offset 0 with the progress bar shown.
				if(datas.size() == 1){//如果等于1有可能是提示没有网络，或‘尚未添加关注’
					if(datas.get(position-1).getMeeting_id().equals("99998")){//尚未添加任何关注
						return ;
					}else if(datas.get(position-1).getMeeting_id().equals("99999")) { //网络请求失败，点击重新加载
						progressbar.setVisibility(View.VISIBLE);
						datas.clear();
						addapter.notifyDataSetChanged();
						new Thread(){
							@Override
							public void run(){
								getAdvancedSearch(0);
							}
						}.start();
						return ;
					}
				}
				// One Detials view is created on the first tap and reused for every later tap.
				// setData loads it with the tapped meeting id and follow state before it is added
				// to mainLayout.
				if(detials == null){
					detials = new Detials(Attentions.this,mainLayout);
				}
				detials.setData(datas.get(position-1).getMeeting_id(), datas.get(position-1).isAttention());
				View_Change_util.getInstance().addView(Attentions.this, mainLayout, detials.getContentView());
			}
		});
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}
	private void initData(){
		new Thread(){
			@Override
			public void run(){
				getAdvancedSearch(0);
			}
		}.start();
		
	}
	
	

	/**
	 * Runs on the main thread and always hides the progress bar first. Code 1: rows loaded; they
	 * are added to the list here, after clearing it when they are the page at offset 0. Code
	 * 4: non-success status; a toast if rows exist, otherwise the "99998" placeholder. Code 5:
	 * request failed; a placeholder only when the list is empty. Code 2 (no connection) has no
	 * case, so it only hides the bar.
	 */
	private Handler handler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressbar.setVisibility(View.GONE);
			switch(msg.what){
			case 1:
				// arg1 carries the requested offset, so only a first-page result replaces the rows
				// and later pages append.
				if(msg.arg1 == 0){
					datas.clear();
				}
				datas.addAll((ArrayList<ActivitiesBean>) msg.obj);
				// The adapter is created on the first result of any code and is given datas, so
				// later changes only call notifyDataSetChanged.
				if(addapter == null){
					addapter = new ActivitiesMain_Addapter(Attentions.this, datas);
					addapter.setStatue(1);
					listview.setAdapter(addapter);
				}else{
					addapter.notifyDataSetChanged();
				}
				listview.setIsFooterLoading(true);
				break;
			case 4:
				if(datas.size() > 0){//当已有数据的情况下，加载不到更多数据时
					Toast.makeText(Attentions.this.getApplicationContext(), "没有更多可查询的数据！", Toast.LENGTH_LONG).show();
				}else{
					ActivitiesBean placeholder = new ActivitiesBean();
					placeholder.setMeeting_id("99998");
					placeholder.setContent("尚未添加关注");
					datas.add(placeholder);
					if(addapter == null){
						addapter = new ActivitiesMain_Addapter(Attentions.this, datas);
						addapter.setStatue(1);
						listview.setAdapter(addapter);
					}else{
						addapter.notifyDataSetChanged();
					}
					// Shows the error message that the worker stored under key 1000 before posting
					// this message.
					Toast.makeText(Attentions.this.getApplicationContext(), Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_LONG).show();
				}
				break;
			case 5:		//当网络请求失败时
				// When rows are already shown, a failed page leaves them untouched and shows
				// nothing.
				if(datas.size() <= 0){
					ActivitiesBean placeholder = new ActivitiesBean();
					placeholder.setMeeting_id("99999");
					placeholder.setContent("网络请求失败，点击重新加载！");
					datas.add(placeholder);
					if(addapter == null){
						addapter = new ActivitiesMain_Addapter(Attentions.this, datas);
						addapter.setStatue(1);
						listview.setAdapter(addapter);
					}else{
						addapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	};
	
	
	/**
	 * page is the row offset, and 0 clears the list so a reload replaces the rows instead of
	 * appending. The rows go to the handler, which changes the list on the main thread. A JSON
	 * parse error is reported as a failed request.
	 */
	protected void getAdvancedSearch(int page) {
		ArrayList<ActivitiesBean> rows = new ArrayList<ActivitiesBean>();
		Http_util http_util = Http_util.getInstance();
		// No connection name means no network, so code 2 is posted and no request is made.
		if(http_util.getInternet_ConnectionName(this) == null){//没网络
			Message msg_listData = new Message();
			msg_listData.what = 2;
			handler.sendMessage(msg_listData);
			return ;
		}
		Map<String, String> map_textparameter = new HashMap<String, String>();
		map_textparameter.put("channelID", "2");
		map_textparameter.put("visitor", Globle.USER_NAME);
		map_textparameter.put("authority", Globle.USER_NAME.substring(Globle.USER_NAME.lastIndexOf("@")));
		map_textparameter.put("api", "getAttention");		//要获取的类型
		map_textparameter.put("groupName", "ibm");			
		map_textparameter.put("uid", Globle.USER_ID);
		map_textparameter.put("offset", page + "");				//offset，拉取的增量偏移
		String result = http_util.execute("http://api.example/calendar/index.php/app/getAttention", map_textparameter);
		// A null result is treated as a failed request and posts code 5, and nothing is stored.
		if(result == null){		//当网络请求失败时
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
			return ;
		}
		Log.v("===getAdvancedSearch===", result);
		SharedPreferences.Editor editor = user_Preferences.edit();
		// Clearing, for offset 0 only, takes effect only on commit, which happens only when status
		// is 1. Failed or refused responses leave the stored entries as they were.
		if(page == 0){
			editor.clear();
		}
		try {
			JSONObject json = new JSONObject(result);
			// A missing field in any row throws JSONException, which ends the loop and reports
			// code 5 without committing the stored entries.
			if(json.getInt("status") == 1){ //status为1时表示成功
				JSONArray jsonarray = json.getJSONArray("data");
				for(int i = 0; i < jsonarray.length(); i++){
					JSONObject http_json = jsonarray.getJSONObject(i);
					ActivitiesBean bean =  new ActivitiesBean();
					bean.setAttention(true);
					bean.setContent(http_json.getString("meeting_name"));
					bean.setMeeting_city(http_json.getString("meeting_city"));
					bean.setMeeting_id(http_json.getString("meeting_id"));
					bean.setProduct_line(http_json.getString("product_line"));
					bean.setTime(http_json.getString("begin_time"));
					bean.setUpdate_time(http_json.getString("update_time"));
					rows.add(bean);
					String waitingtoSaving = bean.getContent() + "," + bean.getTime();
					// Entries are keyed by meeting id, so a duplicate id in the response keeps
					// only the last row's value, while rows still gets both beans.
					editor.putString(bean.getMeeting_id(), waitingtoSaving);
				}
				editor.commit();
				Message msg_listData = new Message();
				msg_listData.what = 1;
				msg_listData.arg1 = page;
				msg_listData.obj = rows;
				handler.sendMessage(msg_listData);
			}else{
				Message msg_listData = new Message();
				msg_listData.what = 4;
				// The server message is stored before the message is sent, so the handler finds it
				// when it runs.
				Globle.FAIL_MESSAGE.put(1000, json.getString("error_message"));
				handler.sendMessage(msg_listData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu both ask before exiting and are consumed; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
		     AlertDialog dialog = new AlertDialog.Builder(this).create();  
		     dialog.setTitle("提示");
		     dialog.setMessage("确定要退出应用吗？");
		     dialog.setButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Up to API level 7 the package is restarted through ActivityManager; on later
					// levels this process is killed directly.
					int SDK_INT = Build.VERSION.SDK_INT;
						ActivityManager activityMgr = (ActivityManager)  Attentions.this.getSystemService(Context.ACTIVITY_SERVICE);
						if(SDK_INT <= 7){
							activityMgr.restartPackage(getPackageName());
						}else{
							int pid = android.os.Process.myPid();
							android.os.Process.killProcess(pid);		//结束当前进程以退出应用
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
