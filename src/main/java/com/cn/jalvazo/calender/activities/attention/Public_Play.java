/*
 * Shows a grid of six leisure categories and a search box; both open PoiSearchDemo with the "city"
 * extra and a search text. A grid position is turned into a keyword through mapString keys "0" to
 * "5", which must follow the same order as imagepath. Grid clicks that come within one second of
 * the previous one are ignored.
 */
package com.cn.jalvazo.calender.activities.attention;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.publicview.baidumap.PoiSearchDemo;

import java.util.HashMap;
import java.util.Map;

/**
 * 玩乐
 * */
public class Public_Play extends Activity {

	GridView_Addaptet addapter;
	GridView gridview;
	/**
	 * Icons in grid order; index i pairs with mapString key String.valueOf(i).
	 */
	int [] imagepath = new int []{
	  R.drawable.publicview_play_buy,
	  R.drawable.publicview_play_etting,
	  R.drawable.publicview_play_smalletting,
	  R.drawable.publicview_play_ktv,
	  R.drawable.publicview_play_fiml,
	  R.drawable.publicview_play_foffy
	};

	Button serch;
	EditText serchtext;
	
	String cityID = "";
	String city = "";
	Map<String,String> mapString = new HashMap<String,String> ();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicview_play);
		city= getIntent().getStringExtra("city");
		serchtext = (EditText)findViewById(R.id.calender_activity_infolist_search);
		serch = (Button)findViewById(R.id.calender_activity_infolist_buttonsearch);
		serch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("city", city);
				intent.putExtra("content",serchtext.getText().toString());
				intent.setClass(Public_Play.this, PoiSearchDemo.class);
				Public_Play.this.startActivity(intent);
			}
		});
		cityID = this.getIntent().getStringExtra("city_name");
		addapter = new GridView_Addaptet(this, imagepath);
		gridview = (GridView)findViewById(R.id.gridview);
		gridview.setAdapter(addapter);
		mapString.put("0", "超市");
		mapString.put("1", "餐馆");
		mapString.put("2", "小吃");
		mapString.put("3", "KTV");
		mapString.put("4", "电影院");
		mapString.put("5", "咖啡馆");
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				// Even an ignored click refreshes the timestamp, so quick repeated taps stay
				// ignored until a one-second gap occurs. With taps at 0, 600 and 1200 ms, only the
				// first opens a search.
				if((System.currentTimeMillis() - lastclickTime) < 1000){
					lastclickTime = System.currentTimeMillis() ;	
				}else{
					lastclickTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.putExtra("city", city);
					intent.putExtra("content",mapString.get(String.valueOf(arg2)));
					intent.setClass(Public_Play.this, PoiSearchDemo.class);
					Public_Play.this.startActivity(intent);
				}
				
			}
		});
	}
	
	/**
	 * Starts at zero, so the first click always passes the one-second check.
	 */
	private long lastclickTime = 0;
}
