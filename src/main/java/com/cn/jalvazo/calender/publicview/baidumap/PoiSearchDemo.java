/*
 * Searches places by city and keyword and shows the results on a MapView. onCreate fills both
 * fields from the Intent, and the button runs the same search again. The PlaceSearch listener puts
 * every result list on the map, then toasts on an error code or on an empty list.
 */
package com.cn.jalvazo.calender.publicview.baidumap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.PlaceSearch;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.golble.Globle;

import java.util.List;

/**
 * 周边搜索：按城市和关键字查找地点，结果显示在地图上。
 * Started by Public_Play with the extras "city" and "content" (the keyword); it searches at once.
 */
public class PoiSearchDemo extends Activity {

	EditText city;//城市
	EditText searchkey;//关键字
	Button search;//搜索
	MapView mMapView;
	PlaceSearch mSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_map_poisearch);
		city = (EditText) findViewById(R.id.city);
		searchkey = (EditText) findViewById(R.id.searchkey);
		search = (Button) findViewById(R.id.search);
		mMapView = (MapView) findViewById(R.id.bmapView);
		city.setText(getIntent().getStringExtra("city"));
		searchkey.setText(getIntent().getStringExtra("content"));
		mSearch = new PlaceSearch(new PlaceSearch.Listener() {

			@Override
			public void onResult(List<PlaceSearch.Place> places, int error) {
				// The map is updated before the error check, so it shows whatever list arrived,
				// even on failure.
				mMapView.setPlaces(places);
				if (error != 0) {
					Toast.makeText(PoiSearchDemo.this, Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_SHORT).show();
				} else if (places.isEmpty()) {
					Toast.makeText(PoiSearchDemo.this, "未找到结果", Toast.LENGTH_SHORT).show();
				}
			}
		});
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPoi();
			}
		});
		searchPoi();
	}

	/**
	 * 在城市中搜索关键字
	 */
	private void searchPoi() {
		String key = searchkey.getText().toString().trim();
		// A blank keyword stops here without calling search. When the content extra is missing,
		// the field is empty and the first search ends at this prompt.
		if (key.length() == 0) {
			Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
			return;
		}
		// The city is sent trimmed and may be empty; no check is made on it.
		mSearch.search(city.getText().toString().trim(), key);
	}
}
