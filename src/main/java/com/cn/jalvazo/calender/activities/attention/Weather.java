/*
 * Shows a city's current weather and a three-day forecast. Values cached in the
 * "weather_preference" SharedPreferences fill the screen at once, and a background thread then
 * refreshes them. The thread finds the city's ID in the bundled citys.txt asset by matching the
 * "city" intent extra, fetches a JSON document for that ID, writes its fields back into the same
 * preferences and posts message 1. The handler rereads the preferences into the views, or posts a
 * toast for 404 when no ID matched. The preferences are the only channel between the thread and
 * the screen, so init must bind every view before the thread starts.
 */
package com.cn.jalvazo.calender.activities.attention;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.golble.Globle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// 这个是天气 

public class Weather extends Activity {

	/**
	 * Stays null unless some line of citys.txt matches city_name; the thread tests for null or
	 * empty to choose between fetching and message 404.
	 */
	private String city_ID = null;

	/**
	 * The request URL is this base followed by the city ID and ".html".
	 */
	private String wether_url = "http://m.weather.com.cn/data/";
	/**
	 * Compared with the trimmed text after "=" on each line of citys.txt.
	 */
	private String city_name;
	TextView city;//城市
	TextView city_tem;//城市当前温度
	TextView city_win;//城市当前风速
	TextView city_sd;//当前天气说明
	TextView city_date;//当前时间
	
	TextView d1_date;//明天
	TextView d1_whther;//天气说明
	TextView d1_tem;//温度
	
	TextView d2_date;
	TextView d2_whther;
	TextView d2_tem;
	
	TextView d3_date;
	TextView d3_whther;
	TextView d3_tem;
	
	ImageView city_image;
	ImageView d1_image;
	ImageView d2_image;
	ImageView d3_image;
	//新建一个key -value 形式的参数 将星期一  转化为数字 1；
	Map<String, String> week = new HashMap<String, String>(); 
	//反转
	Map<String, String> week_reverse = new HashMap<String, String>(); 
	
	/**
	 * The thread writes these keys and both init and the handler read them, so a key renamed in
	 * one place must be renamed in all three.
	 */
	SharedPreferences weather_preference;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicview_wether);
		// If the extra is missing this is null, equals never matches it, city_ID stays null and
		// the handler shows the 404 toast.
		city_name=getIntent().getStringExtra("city");
		init();
	}

	/**
	 * Binds the views, shows the cached forecast, then starts the refresh thread; the views must
	 * be bound first because the handler writes to them when the thread finishes.
	 */
	void init() {
		week.put("星期一", "1");
		week.put("星期二", "2");
		week.put("星期三", "3");
		week.put("星期四", "4");
		week.put("星期五", "5");
		week.put("星期六", "6");
		week.put("星期日", "7");
		week_reverse.put("1", "星期一 ");
		week_reverse.put("2", "星期二");
		week_reverse.put("3", "星期三");
		week_reverse.put("4", "星期四");
		week_reverse.put("5", "星期五");
		week_reverse.put("6", "星期六");
		week_reverse.put("7", "星期日");
		weather_preference = getSharedPreferences("weather_preference",
				Context.MODE_PRIVATE);
		city = (TextView) findViewById(R.id.wether_city);
		city_tem = (TextView) findViewById(R.id.wether_temperature);
		city_win = (TextView) findViewById(R.id.wether_winds);
		city_sd = (TextView) findViewById(R.id.wether_humidity);
		city_date = (TextView) findViewById(R.id.wether_date);

		d1_date = (TextView) findViewById(R.id.wether_date1);
		d1_whther = (TextView) findViewById(R.id.wether_weather1);
		d1_tem = (TextView) findViewById(R.id.wether_tem1);
		
		d2_date = (TextView) findViewById(R.id.wether_date2);
		d2_whther = (TextView) findViewById(R.id.wether_weather2);
		d2_tem = (TextView) findViewById(R.id.wether_tem2);
		
		d3_date = (TextView) findViewById(R.id.wether_date3);
		d3_whther = (TextView) findViewById(R.id.wether_weather3);
		d3_tem = (TextView) findViewById(R.id.wether_tem3);

		city_image = (ImageView) findViewById(R.id.wether_image);
		d1_image = (ImageView) findViewById(R.id.wether_image1);
		d2_image = (ImageView) findViewById(R.id.wether_image2);
		d3_image = (ImageView) findViewById(R.id.wether_image3);

		// Forecast icons are square at one eighth of the screen width and the current icon at one
		// quarter, pinned top right; for a width of 480 that gives 60 and 120 pixels.
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(Globle.SCREEN_WIDTH/8, Globle.SCREEN_WIDTH/8);
		RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(Globle.SCREEN_WIDTH/4, Globle.SCREEN_WIDTH/4);
		Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		city_image.setLayoutParams(Params);
		d1_image.setLayoutParams(mParams);
		d2_image.setLayoutParams(mParams);
		d3_image.setLayoutParams(mParams);
		
		// On a first run no key exists yet, so every field shows the "" default.
		city.setText(weather_preference.getString("city", ""));
		city_tem.setText(weather_preference.getString("city_tem", ""));
		city_win.setText(weather_preference.getString("city_win", ""));
		city_sd.setText(weather_preference.getString("city_sd", ""));
		city_date.setText(weather_preference.getString("city_date", ""));
		
		d1_date.setText(weather_preference.getString("d1_date", ""));
		d1_whther.setText(weather_preference.getString("d1_whther", ""));
		d1_tem.setText(weather_preference.getString("d1_tem", ""));
		
		d2_date.setText(weather_preference.getString("d2_date", ""));
		d2_whther.setText(weather_preference.getString("d2_whther", ""));
		d2_tem.setText(weather_preference.getString("d2_tem", ""));
		
		d3_date.setText(weather_preference.getString("d3_date", ""));
		d3_whther.setText(weather_preference.getString("d3_whther", ""));
		d3_tem.setText(weather_preference.getString("d3_tem", ""));

		// The drawable is looked up by name as "p" plus the stored code, so a stored "2" becomes
		// "p2" and a missing key becomes "p0"; getIdentifier returns 0 when no such drawable
		// exists.
		Resources res = getResources();
		int city_imagedraw = res.getIdentifier("p"
				+ weather_preference.getString("city_image", "0"), "drawable",
				getPackageName());
		city_image.setBackgroundResource(city_imagedraw);

		int city_imagedraw1 = res.getIdentifier("p"
				+ weather_preference.getString("d1_image", "0"), "drawable",
				getPackageName());
		d1_image.setBackgroundResource(city_imagedraw1);

		int city_imagedraw2 = res.getIdentifier("p"
				+ weather_preference.getString("d2_image", "0"), "drawable",
				getPackageName());
		d2_image.setBackgroundResource(city_imagedraw2);

		int city_imagedraw3 = res.getIdentifier("p"
				+ weather_preference.getString("d3_image", "0"), "drawable",
				getPackageName());
		d3_image.setBackgroundResource(city_imagedraw3);

		// 推到后台进行
		new Thread(){
			// Belongs to the anonymous thread, which creates it only after the city lookup has
			// finished.
			HttpClient httpclient; // 此对象可以进行tcp 网络通信的pingdao
			@Override
			public void run(){
				try {

					// Each line is read as "ID=name"; the loop does not stop at the first match,
					// so the last matching line decides city_ID.
					InputStream in = getResources().getAssets().open(
							"citys.txt");
					InputStreamReader isr = new InputStreamReader(in, "UTF-8");
					BufferedReader br = new BufferedReader(isr);
					String brStr = br.readLine();
					while (brStr != null) {
						String[] strs = brStr.split("=");

						if (strs[1] != null && strs[1].trim().equals(city_name)) {
							city_ID = strs[0];
						}
						brStr = br.readLine();
					}
					isr.close();
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				httpclient = new DefaultHttpClient();
				// An empty or unmatched ID skips the network request entirely and goes straight to
				// message 404.
				if(city_ID != null && !city_ID.equals("")){
					HttpGet httpGet = new HttpGet(wether_url + city_ID + ".html");
					Log.i("url", wether_url + city_ID + ".html");
					HttpResponse reponse;
					try {
						reponse = httpclient.execute(httpGet);
						@SuppressWarnings("unused")
						int statu = reponse.getStatusLine().getStatusCode();
						HttpEntity entity = reponse.getEntity();
						String result = EntityUtils.toString(entity);
						Log.i("", result);
						// All fields used below are read from the nested "weatherinfo" object; a
						// missing field throws JSONException, which is caught before anything is
						// committed.
						JSONObject json = new JSONObject(result);
						JSONObject weather = json.getJSONObject("weatherinfo");
						Log.i("", result);

						SharedPreferences.Editor editor = weather_preference.edit();
						editor.putString("city", weather.getString("city"));
						// The date line joins "date_y" and "week" with two spaces.
						editor.putString("city_date", weather
								.getString("date_y")
								+ "  "
								+ weather.getString("week"));
						editor.putString("city_tem", weather.getString("temp1"));
						editor.putString("city_win", weather.getString("wind1"));
						editor.putString("city_sd", weather.getString("weather1"));

						// The weekday name becomes 1 to 7, and each following day wraps 7 to 0
						// before adding 1. For Saturday ("星期六", 6) this gives 7, then 1, then 2,
						// which are Sunday, Monday and Tuesday.
						int index =
								Integer.valueOf(week.get(weather.getString("week")));
						index = index == 7 ? 0 : index;
						index++;
						editor.putString("d1_date", week_reverse.get(index + ""));
						// Day one uses weather2 and temp2, and days two and three use indices 3
						// and 4 in the same way.
						editor.putString("d1_whther", weather.getString("weather2"));
						editor.putString("d1_tem", weather.getString("temp2"));

						index = index == 7 ? 0 : index;
						index++;
						editor.putString("d2_date", week_reverse.get(index + ""));
						editor.putString("d2_whther", weather.getString("weather3"));
						editor.putString("d2_tem", weather.getString("temp3"));

						index = index == 7 ? 0 : index;
						index++;
						editor.putString("d3_date", week_reverse.get(index + ""));
						editor.putString("d3_whther", weather.getString("weather4"));
						editor.putString("d3_tem", weather.getString("temp4"));
						
						// Icons are taken from every other image field: img1 for today and img3,
						// img5 and img7 for the three forecast days.
						editor.putString("city_image",weather.getString("img1"));
						editor.putString("d1_image",weather.getString("img3"));
						editor.putString("d2_image",weather.getString("img5"));
						editor.putString("d3_image",weather.getString("img7"));
						// commit writes synchronously, so the values are stored before message 1
						// is posted and the handler reads the new data.
						editor.commit();

					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Runs whether or not the request succeeded, releasing the client's
					// connections.
					httpclient.getConnectionManager().shutdown();
					Log.i("-------","执行 完成 ");
					// Sent even after a caught exception; the handler then redraws from the
					// preferences, which still hold the previous values.
					Message msg_listData = new Message();
					msg_listData.what = 1;
					handler.sendMessage(msg_listData);
				}else{
					Message msg_listData = new Message();
					msg_listData.what = 404;
					handler.sendMessage(msg_listData);
				}
			}
		}.start();
	}
	/**
	 * Created along with the activity on the main thread, so handleMessage runs there and may
	 * touch the views posted to by the worker thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("-------","刷新界面开始 ");

				// Repeats init's cache-to-view copy, now with whatever the thread committed.
				city.setText(weather_preference.getString("city", ""));
				city_tem.setText(weather_preference.getString("city_tem", ""));
				city_win.setText(weather_preference.getString("city_win", ""));
				city_sd.setText(weather_preference.getString("city_sd", ""));
				city_date.setText(weather_preference.getString("city_date", ""));

				d1_date.setText(weather_preference.getString("d1_date", ""));
				d1_whther.setText(weather_preference.getString("d1_whther", ""));
				d1_tem.setText(weather_preference.getString("d1_tem", ""));

				d2_date.setText(weather_preference.getString("d2_date", ""));
				d2_whther.setText(weather_preference.getString("d2_whther", ""));
				d2_tem.setText(weather_preference.getString("d2_tem", ""));

				d3_date.setText(weather_preference.getString("d3_date", ""));
				d3_whther.setText(weather_preference.getString("d3_whther", ""));
				d3_tem.setText(weather_preference.getString("d3_tem", ""));
				
				Resources res = getResources();
				int city_imagedraw = res.getIdentifier("p"
						+ weather_preference.getString("city_image", "0"), "drawable",
						getPackageName());
				city_image.setBackgroundResource(city_imagedraw);

				int city_imagedraw1 = res.getIdentifier("p"
						+ weather_preference.getString("d1_image", "0"), "drawable",
						getPackageName());
				d1_image.setBackgroundResource(city_imagedraw1);

				int city_imagedraw2 = res.getIdentifier("p"
						+ weather_preference.getString("d2_image", "0"), "drawable",
						getPackageName());
				d2_image.setBackgroundResource(city_imagedraw2);

				int city_imagedraw3 = res.getIdentifier("p"
						+ weather_preference.getString("d3_image", "0"), "drawable",
						getPackageName());
				d3_image.setBackgroundResource(city_imagedraw3);
				break;
			case 2:
				// Shows the text that Globle.FAIL_MESSAGE holds under key 1000.
				Toast.makeText(Weather.this, Globle.FAIL_MESSAGE.get(1000),
						Toast.LENGTH_LONG).show();
				break;
			case 404:
				// Reached only when no line of citys.txt matched the requested city, and tells the
				// user that no weather could be found for it.
				Toast.makeText(Weather.this, "很抱歉没有查询到该城市的天气信息",
						Toast.LENGTH_LONG).show();
				break;
				
			default:break;
			}
		}

	};
}
