/*
 * Binds a map of comma-joined strings, keyed by row position, into list rows. Each row shows a
 * title and a text, plus dial and email buttons when the row has contact parts. Detials fills the
 * map and sets isLeader, and getView reads that flag when it binds a row to decide how far to
 * split the string. Row backgrounds are picked by position so the list reads as one rounded block.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;

import java.util.Map;

public class Detial_Addapter extends BaseAdapter {
	/**
	 * Keys must run from 0 to size-1, since getView looks each row up by its position.
	 */
	Map<Integer, String> MainDatas;
	Context context;
	// Leader rows have four parts; a detail row's content may itself hold commas.
	boolean isLeader;
	Detial_Addapter(Context c, Map<Integer, String> datas) {
		context = c;
		MainDatas = datas;
	}

	@Override
	public int getCount() {
		return MainDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.activities_detial_addapter, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.activities_detialaddapter_title);
		TextView content = (TextView) convertView.findViewById(R.id.activities_detialaddapter_content);
		final ImageButton call = (ImageButton) convertView.findViewById(R.id.activities_detialaddapter_call);
		final ImageButton msn = (ImageButton) convertView.findViewById(R.id.activities_detialaddapter_msn);
		// One row gets the "one" background; otherwise the first is top, the last bottom and the
		// rest center, so three rows give top, center, bottom.
		if(position==0){
			if(MainDatas.size()==1){
				convertView.setBackgroundResource(R.drawable.tender_information_one);
			}else {
				convertView.setBackgroundResource(R.drawable.tender_information_top);
			}
		}else if(position==MainDatas.size()-1){
			convertView.setBackgroundResource(R.drawable.tender_information_bottom);
		}else {
			convertView.setBackgroundResource(R.drawable.tender_information_center);
		}
		// Each row is "title, content[, phone, email]"
		final String[] str = MainDatas.get(position).split(",", isLeader ? 0 : 2);
		title.setText(str[0]);
		content.setText(str[1].trim());
		
		// Listeners are reattached on each bind because convertView is recycled, and each one
		// captures this row's own str.
		if(str.length==2){
			call.setVisibility(View.GONE);
			msn.setVisibility(View.GONE);
		}else {
			call.setVisibility(View.VISIBLE);
			msn.setVisibility(View.VISIBLE);
			call.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(str[2].trim().equals("")){
						Toast.makeText(context , "未找到联系人电话！", Toast.LENGTH_LONG).show();
					}else {
						// ACTION_DIAL opens the dialer with the number filled in; it places no
						// call.
						Intent  myIntentDial = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + str[2]));
	                    context.startActivity(myIntentDial);	
					}
				}
			});
			msn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (str[3].trim().equals("")) {
						Toast.makeText(context, "未找到联系人邮箱地址！", Toast.LENGTH_LONG).show();
					} else {
						Uri uri = Uri.parse(str[3]);
						Intent it = new Intent(Intent.ACTION_SEND, uri);
						it.setType("text/plain");
						it.putExtra(Intent.EXTRA_EMAIL, new String[] { str[3].trim() });
						context.startActivity(Intent.createChooser(it, "Choose Email Client"));
					}
				}
			});
		}
		return convertView;
	}
	public void setDatas(Map<Integer, String> datas){
		this.MainDatas=datas;
	}

}
