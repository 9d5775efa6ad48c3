/*
 * Runs a background thread that, once an hour, reads the followed meetings stored in the
 * "attentionData" preferences and posts a status-bar notification for the first one dated today.
 * Each stored value holds the content before its first comma and a year-month-day date, split by
 * dashes, after it. The worker hands the matching bean to a Handler created with the service,
 * which builds the text and calls setNotiType; that method builds a notification that opens Login.
 * The static isStart flag keeps the loop running.
 */
package com.cn.jalvazo.calender.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.activities.login.Login;
import com.cn.jalvazo.calender.domain.ActivitiesBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BootService extends Service {
	private NotificationManager myNotiManager;
	/**
	 * The worker checks this flag once per pass, so clearing it ends the loop only after the
	 * current hour-long sleep finishes.
	 */
	public static boolean isStart = true;
	public static final String attentionData = "attentionData";
	private SharedPreferences user_Preferences;

	/**
	 * Shared between the worker and the handler; the bean sent in a message is the object still
	 * held in this list.
	 */
	List<ActivitiesBean> listdata = new ArrayList<ActivitiesBean>();
	private Thread poller;
	/**
	 * This Handler is bound to the thread that creates the service, so setNotiType runs there and
	 * not on the poller.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				ActivitiesBean bean = (ActivitiesBean) message.obj;
				String Content = bean.getContent();
				String text = bean.getTime() + "    "+Content+"...";
				setNotiType(R.drawable.ibm_icon,text);
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.v("TAG", "BootService onCreate");
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
	    Log.v("TAG", "BootService onStart");
	    // The manager is fetched on every start, before the guard, so it is set before the handler
	    // can need it.
	    myNotiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// A start while the service already polls keeps its one thread.
		if (poller != null && poller.isAlive())
			return;
		poller = new Thread() {
			@Override
			public void run() {
				while (isStart) {
					listdata.clear();
					// 读取关注的会议数据
					if (user_Preferences == null)
						user_Preferences = getSharedPreferences(attentionData, MODE_PRIVATE);
					//当前的本地时间
					Date Currentdate =new Date(System.currentTimeMillis());
					//当前的日
					int Currentdateday = Currentdate.getDate();
					//当前的月份
					int Currentmonth = Currentdate.getMonth()+1;
					//当前的年份
					int currentyear = Currentdate.getYear() + 1900;
					Map<String, String> mapdata = (Map<String, String>) user_Preferences.getAll();
					if (mapdata.size() != 0) {
					listdata.clear();
					Set<String> keyset = mapdata.keySet();
					Iterator<String> it = keyset.iterator();
					while(it.hasNext()){
						String key = it.next();
						// Each value must contain a comma; without one, str[1] throws outside the
						// try block and the thread ends.
						String[]  str = mapdata.get(key).split(",");
					ActivitiesBean bean = new ActivitiesBean();
					bean.setContent(str[0]);
					bean.setTime(str[1]);
					bean.setAttention(true);
					String[] calender = str[1].split("-");
					int year =0;
					int date=0;
					int month = 0;
					// If parsing fails, year, month and day stay 0, so the entry cannot match
					// today and is skipped.
					try
					{
					  year = Integer.valueOf(calender[0].trim());
					  date = Integer.valueOf(calender[2].trim());
					  month = Integer.valueOf(calender[1].trim());
					}
					catch(Exception e)
					{
						Log.e("----service------", " 类型转换错误！！");
					}
					// Date.getMonth counts from 0 and getYear from 1900, which is why the current
					// values were adjusted above before this exact comparison.
					if(currentyear == year && Currentmonth == month && date == Currentdateday)
						listdata.add(bean);
					}
					// Only the first match is sent; because it comes from a key-set iteration,
					// which meeting that is depends on the map's order.
					if (listdata.size()>0){
						Message msg_listData = new Message();
						msg_listData.what = 1;
						msg_listData.obj = listdata.get(0);
						handler.sendMessage(msg_listData);
					}
					}
					try {
						// 1000 * 60 * 60 = 3,600,000 ms, one hour between scans.
						Thread.sleep(1000*60*60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		};
		poller.start();
		super.onStart(intent, startId);
	}
	

	// 设定Notification的通知类型
	private void setNotiType(int iconId, String text) {
		// Create the Intent
		Intent notifyIntent = new Intent(BootService.this, Login.class);
		// Set what to do when notification is pressed
		notifyIntent.putExtra("data", "1");
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and flags 0, and notify always using id 0, each new notification
		// replaces the one shown before.
		PendingIntent appIntent = PendingIntent.getActivity(BootService.this, 0, notifyIntent, 0);
        // Create Notification
		Notification myNoti = new Notification();
		// FLAG_AUTO_CANCEL removes the notification when it is tapped, and DEFAULT_SOUND below
		// plays the default sound.
		myNoti.flags = Notification.FLAG_AUTO_CANCEL; // Cancel after being pressed
		myNoti.icon = iconId; // Icon shown in statu bar
		myNoti.tickerText = text; // Notification content
		myNoti.defaults = Notification.DEFAULT_SOUND; // Notification type: sound
		// Display notification message
		myNoti.setLatestEventInfo(BootService.this, "最近会议简要", text, appIntent);
		// Send notification
		myNotiManager.notify(0, myNoti);
	}
	
}
