// Stand-in for the Baidu map SDK's MapView: no map is drawn; it lists the places it is given, one
// TextView each with the place's name and address, top to bottom.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.PlaceSearch;

import java.util.List;

public class MapView extends LinearLayout {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setPlaces(List<PlaceSearch.Place> places) {
		removeAllViews();
		for (PlaceSearch.Place place : places) {
			TextView text = new TextView(getContext());
			text.setPadding(10, 10, 10, 10);
			text.setText(place.name + "\n" + place.address);
			addView(text);
		}
	}
}
