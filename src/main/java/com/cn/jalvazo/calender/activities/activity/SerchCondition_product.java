/*
 * Shows product lines as a ticked list for choosing several at once. The constructor starts a
 * worker-thread fetch at once, and the handler binds the rows on the UI thread, restoring ticks
 * saved in the "serch_conditions" preferences under productCakeField plus the row index. A ticked
 * box only sets the row bean's flag. The next button saves the ticked rows and a comma-joined id
 * list in ActivitiesMain.product_line_id and the preferences, then returns to the parent.
 * setActivitiesMain switches to a mode with no back button, where saving also refreshes the main
 * list; it counts only if called before message 1 is handled. Failures turn the button into a
 * reload button.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.SerchConditionProductBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.View_Change_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerchCondition_product extends View {

	/**
	 * Prefix of the per-row keys, e.g. "productlistindex_3". A saved tick holds the row's id and
	 * counts only for the row at that position with that id.
	 */
	public final static String productCakeField = "productlistindex_";
	Context 		context;
	LinearLayout 	fartherLayout;
	View 			MainLayout;
	ListView 		listView;
	Button 			return_back;
	Button 			next;
	ProductAddapter addapter;
	
	/**
	 * Set only through setActivitiesMain and used only by the confirm listener.
	 */
	ActivitiesMain activities;
	
	/**
	 * Shared by the adapter, which reads this field directly, and by both save listeners. It is
	 * filled once, on the UI thread.
	 */
	List<SerchConditionProductBean> listData = new ArrayList<SerchConditionProductBean>();
	
	/**
	 * Set true by setActivitiesMain; message 1 reads it to choose which listener and label the
	 * button gets.
	 */
	boolean isFirstLoad = false;
	
	public SerchCondition_product(Context context,LinearLayout fartherLayout) {
		super(context);
		this.context = context;
		this.fartherLayout = fartherLayout;
		MainLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.activities_serch_condition_product, null);
		init_Widget();
		// Loading starts here, before a caller can reach setActivitiesMain. The mode flag is only
		// read when message 1 is handled.
		new Thread(){
			public void run() {
				getTimeCondition();
			};
		}.start();
	}

	private void init_Widget() {
		return_back = (Button) MainLayout.findViewById(R.id.activities_serch_return);
		return_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				View_Change_util.getInstance().return_back(context, fartherLayout);
			}
		});
		
		next = (Button) MainLayout.findViewById(R.id.next);
		listView = (ListView) MainLayout.findViewById(R.id.activities_serch_expandablelist);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case 1:
				// The rows are taken, and saved ticks applied, only when the adapter is first
				// created. A later load (a second reload tap) leaves the shown rows as they are.
				if(addapter == null){
					// msg.obj is the list built by getTimeCondition.
					listData.addAll((List<SerchConditionProductBean>) msg.obj);
					SharedPreferences condition = context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
					for(int i = 0;i < listData.size();i++){
						// A saved value counts as checked when it is this row's id; cleared keys hold ""
						// rather than being removed.
						if(condition.getString(productCakeField+i, "").equals(listData.get(i).getId()))
							listData.get(i).setCheacked(true);
					}
					addapter = new ProductAddapter();
					listView.setAdapter(addapter);
				}else{
					addapter.notifyDataSetChanged();
				}
				
				// The two listeners differ only in the label and the updateMainListData call at
				// the end.
				if(!isFirstLoad){
					next.setText("下一步");
					next.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivitiesMain.product_line_id = "";
							SharedPreferences condition = context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = condition.edit();
							
							// Every saved key with the prefix is blanked first, so a row unticked
							// since the last save no longer matches on the next load.
							Map<String, String> conditions = (Map<String, String>) condition.getAll();
							Set<String> keySet = conditions.keySet();
							Iterator<String> it = keySet.iterator();
							while(it.hasNext()){
								String key = it.next();
								if(key.startsWith(productCakeField)){
									edit.putString(key, "");
								}
							}
							// Rows 0 and 2 ticked with ids 7 and 9 build ",7,9", trimmed to "7,9"
							// and saved as "7,9-"; with none ticked, "-" is saved.
							for(int i = 0;i < listData.size();i++){
								if(listData.get(i).isCheacked()){
									ActivitiesMain.product_line_id += "," + listData.get(i).getId();
									// The key holds the row position, and the value holds the id
									// checked against it on reload.
									edit.putString(productCakeField+i, listData.get(i).getId());
								}
							}
							if(!ActivitiesMain.product_line_id.equals("")){
								ActivitiesMain.product_line_id = ActivitiesMain.product_line_id.substring(1);
							}
							edit.putString("product_line_id", ActivitiesMain.product_line_id+"-");
							edit.commit();
							View_Change_util.getInstance().return_back(context, fartherLayout);
						}
					});
				}else{
					next.setText("确定");
					next.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivitiesMain.product_line_id = "";
							SharedPreferences condition = context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = condition.edit();
							
							Map<String, String> conditions = (Map<String, String>) condition.getAll();
							Set<String> keySet = conditions.keySet();
							Iterator<String> it = keySet.iterator();
							while(it.hasNext()){
								String key = it.next();
								if(key.startsWith(productCakeField)){
									edit.putString(key, "");
								}
							}
							for(int i = 0;i < listData.size();i++){
								if(listData.get(i).isCheacked()){
									ActivitiesMain.product_line_id += "," + listData.get(i).getId();
									edit.putString(productCakeField+i, listData.get(i).getId());
								}
							}
							if(!ActivitiesMain.product_line_id.equals("")){
								ActivitiesMain.product_line_id = ActivitiesMain.product_line_id.substring(1);
							}
							edit.putString("product_line_id", ActivitiesMain.product_line_id+"-");
							edit.commit();
							View_Change_util.getInstance().return_back(context, fartherLayout);
							// Runs after the preferences are committed, so the refresh sees the
							// new selection.
							activities.updateMainListData();
						}
					});
				}
				
				break;
			case 4:
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_LONG).show();
				break;
			case 5:
				// Until a later message 1 replaces this listener, each tap starts another fetch
				// thread.
				next.setText("重新加载");
				next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(context, "数据正在加载请稍后！", Toast.LENGTH_LONG).show();
						new Thread(){
							public void run() {
								getTimeCondition();
							};
						}.start();
					}
				});
				
				Toast.makeText(context, "数据加载失败！", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	private void getTimeCondition() {
		// The rows go into a list of their own; message 1 hands it to the UI thread.
		List<SerchConditionProductBean> rows = new ArrayList<SerchConditionProductBean>();
		Http_util http_util = Http_util.getInstance();
		Map<String, String> textparameter = new HashMap<String, String>();
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "searchChoice/productline");
		textparameter.put("groupName", "examplegroup");
		textparameter.put("version", "");

		String result = http_util.execute("http://calendar.events.example/calendar/index.php/app/searchChoice/productline",
				textparameter);
		// No response is shown as message 5, which offers a reload.
		if (result == null) {
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
		} else {
			Log.v("=====getsearchChoicetime====",	result);
			try {
				JSONObject json = new JSONObject(result);
				int statusCode = json.getInt("status");
				if (statusCode == 1) {
					JSONArray jsonarray = json.getJSONObject("data").getJSONArray("datalist");
					SerchConditionProductBean bean;
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jb = jsonarray.getJSONObject(i);
						bean = new SerchConditionProductBean();
						// "sc_id" is the id that is saved and joined; "sc_img" is stored, but
						// getView picks the icon from the name instead.
						bean.setId(jb.getString("sc_id"));
						bean.setName(jb.getString("cn_name"));
						bean.setImagepath(jb.getString("sc_img"));
						// Every fetched row starts unticked; saved ticks are applied by the
						// handler.
						bean.setCheacked(false);
						rows.add(bean);
					}
					Message msg_listData = new Message();
					msg_listData.what = 1;
					msg_listData.obj = rows;
					handler.sendMessage(msg_listData);
				} else {
					Message msg_listData = new Message();
					msg_listData.what = 4;
					// Stored under key 1000 before sending, so the handler's toast can read it.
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
	}
	
	/**
	 * Must be called before message 1 is handled, because that is when the flag picks the
	 * listener.
	 */
	public void setActivitiesMain(ActivitiesMain activities){
		this.activities = activities;
		return_back.setVisibility(View.GONE);
		isFirstLoad = true;
	}

	public View getContentView() {
		return MainLayout;
	}

	/**
	 * Has no list of its own; all counts and rows come from the outer listData.
	 */
	class ProductAddapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listData.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.activities_serch_condition_product_addapter, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			TextView textView = (TextView) convertView.findViewById(R.id.textview);
			textView.setText(listData.get(position).getName());
			
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.product_power);
			// The tick is set from the bean before the listener is attached, so a recycled view
			// shows this row's state.
			checkBox.setChecked(listData.get(position).isCheacked());
			checkBox.setOnClickListener(new OnClickListener() {
				// The position is captured for each bind, so a click on a recycled view updates
				// the row it now shows.
				final int index = position;
				@Override
				public void onClick(View v) {
					listData.get(index).setCheacked(checkBox.isChecked());
				}
			});
			
			// The icon depends on the name's first letter: "P", then "S", else the default. The
			// match is case-sensitive.
			if(listData.get(position).getName().startsWith("P")){
				imageView.setBackgroundResource(R.drawable.productline_powe);
			}else if(listData.get(position).getName().startsWith("S")){
				imageView.setBackgroundResource(R.drawable.productline_storage);
			}else{
				imageView.setBackgroundResource(R.drawable.productline_system);
			}
			
			return convertView;
		}
	}

}
