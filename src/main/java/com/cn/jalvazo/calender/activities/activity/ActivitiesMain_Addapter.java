/*
 * Binds each ActivitiesBean to a list row showing a "new" marker, an attention icon, the content,
 * and the time with the city. Tapping the icon flips the bean's attention flag, sets
 * ActivitiesMain.isAttentionChange, and sends an add or del request on a new thread. The adapter
 * holds the caller's own list, so the owner's changes appear after notifyDataSetChanged. In statue
 * 1, un-following also broadcasts to ActivitiesMain and drops the row.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.ActivitiesBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivitiesMain_Addapter extends BaseAdapter {
	Context context;
	private LayoutInflater inflater;
	private ArrayList<ActivitiesBean> datas;
	/**
	 * Mode set through setStatue. It is 0 by default. In 1, un-followed rows are removed from the
	 * list.
	 */
	private int statue = 0;

	public ActivitiesMain_Addapter(Context context,
			ArrayList<ActivitiesBean> datas) {
		super();
		this.datas = datas;
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the bean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// holder is never reused, so a fresh row view is always inflated
		if (convertView == null || holder == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.activities_listitem, null);
			holder.isnew = (ImageView) convertView
					.findViewById(R.id.activities_item_new);
			holder.isAttentioned = (ImageView) convertView
					.findViewById(R.id.activities_item_attention);

			holder.content = (TextView) convertView
					.findViewById(R.id.activities_item_content);
			holder.time = (TextView) convertView
					.findViewById(R.id.activities_item_time);
		}

		final ActivitiesBean bean = datas.get(position);
		if (bean.isNew()) {
			holder.isnew.setVisibility(View.VISIBLE);
		} else {
			holder.isnew.setVisibility(View.GONE);
		}
		if (bean.isAttention()) {
			holder.isAttentioned
					.setBackgroundResource(R.drawable.activities_attentioned);
		} else {
			holder.isAttentioned
					.setBackgroundResource(R.drawable.activities_attenion);
		}

		// The two placeholder ids hide the attention icon, so retry or empty rows cannot be
		// followed.
		if (bean.getMeeting_id().equals("99998")
				|| bean.getMeeting_id().equals("99999")) {
			holder.isAttentioned.setVisibility(View.GONE);
		} else {
			holder.isAttentioned.setVisibility(View.VISIBLE);
		}

		holder.isAttentioned.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitiesMain.isAttentionChange = true;
				if (bean.isAttention()) {
					bean.setAttention(false);
					// The action and extra key match ActivitiesMain's UPDATE_DATA_DISPLAY and
					// METTINGID, so its receiver clears the flag on rows with this meeting id. The
					// row at the position captured when this view was bound is then removed.
					if(statue==1){
						Intent intent=new Intent();
						intent.putExtra("mettingID", bean.getMeeting_id());
						intent.setAction("updateDataDisplay");
						context.sendBroadcast(intent);
						datas.remove(position);
					}
					new Thread() {
						public void run() {
							getAdvancedSearch(bean.getMeeting_id(), "del");
						};
					}.start();
				}else{
					bean.setAttention(true);
					new Thread() {
						public void run() {
							getAdvancedSearch(bean.getMeeting_id(), "add");
						};
					}.start();
				}
				ActivitiesMain_Addapter.this.notifyDataSetChanged();
			}
		});

		holder.content.setText(bean.getContent());
		holder.time.setText(bean.getTime() + "   " + bean.getMeeting_city());
		return convertView;
	}

	class Holder {
		ImageView isnew;
		ImageView isAttentioned;
		TextView content;
		TextView time;
	}
	
	public void setStatue(int statue) {
		this.statue = statue;
	}

	/**
	 * Posts a myAttention request with action "add" or "del" for one meeting. The response is only
	 * logged, and the bean's flag was already changed before the call.
	 */
	protected void getAdvancedSearch(String meetingID, String action) {
		Http_util http_util = Http_util.getInstance();
		Map<String, String> textparameter = new HashMap<String, String>();

		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "myAttention");

		textparameter.put("groupName", "ibm");
		textparameter.put("meeting_id", meetingID);
		textparameter.put("action", action);

		textparameter.put("user_id", Globle.USER_ID);

		String result = http_util.execute(
				"https://service.backend.example/calendar/index.php/app/myAttention",
				textparameter);
		if (result != null) {
			Log.e("================", result);
		}
	}
}
