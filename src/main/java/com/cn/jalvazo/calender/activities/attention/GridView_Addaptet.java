/*
 * Turns an array of drawable resource ids into grid cells, each a TextView with the drawable above
 * a fixed label chosen by the same index.
 */
package com.cn.jalvazo.calender.activities.attention;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One cell per id in ids: the drawable sits above the label at the same index in field4play. ids
 * must therefore hold at most six entries.
 */
public class GridView_Addaptet extends BaseAdapter {
	private Context context;
	
	String[] field4play = { "购物", "餐饮", "小吃", "KTV", "电影","咖啡馆"};
	int[]     imagebutton;
	int     imagesize;

	public  GridView_Addaptet(Context mContext,  int[] ids) {
		context = mContext;
		imagebutton = ids;
	}

	@Override
	public int getCount() {
		return imagebutton.length ;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return the position itself, because no item objects are kept.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		// A recycled cell is reused as a TextView. Each call resets its drawable, text and
		// gravity, so nothing carries over from the cell's earlier position.
		if(convertView == null){
			view = new TextView(context);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
		}else{
			view = (TextView) convertView;
		}
		view.setCompoundDrawablesWithIntrinsicBounds(0,imagebutton[position], 0,0);
		view.setText(field4play[position]);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		return view;
	}
	
}
