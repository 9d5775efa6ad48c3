/*
 * Shows a tappable list of names for one of three categories ("marketing", "sale" or "activity").
 * Each category is fetched from the server once on a worker thread and kept in its own cache list,
 * and the list can be narrowed by text typed in the search field. setDatas sets api, which both
 * the text watcher and the row click read, so it must run before either is used. A tap shows the
 * name in the parent's text view, stores the id in a static field of ActivitiesMain, saves
 * "id-name" in the "serch_conditons" preferences and returns to the parent layout.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.SerchConditionAddressBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.View_Change_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerchCondition_leader extends View {

	/**
	 * Id of the placeholder row that message 5 shows after a fetch returns nothing. Tapping that
	 * row while it is the only one calls setDatas again.
	 */
	private final String errorCode = "1000000";

	ListView 				listView;
	/**
	 * Text view on the parent screen that shows the chosen name. It is set through
	 * setFatherTextViewTime and must be set before any row is tapped.
	 */
	TextView				fatherTimeDisplay;
	ProgressBar 			progressbar;

	Context 				context;
	LinearLayout 			fartherLayout;
	View 					MainLayout;
	TimeAddapter 			addapter;
	AutoCompleteTextView 	autocompleteText;
	

	/**
	 * Category keys that api is compared with. The same value is also sent as the request's api
	 * parameter and appended to the request path.
	 */
	private final String sale 		= "sale";
	private final String activity 	= "activity";
	private final String market 	= "marketing";
	
	/**
	 * True while getTimeCondition's request is in flight. During that time setDatas returns at
	 * once and setFatherTextViewTime ignores the new view.
	 */
	boolean isLoading = false;
	
	/**
	 * Per-category caches filled by getTimeCondition. A non-empty cache is shown again without
	 * another request.
	 */
	List<SerchConditionAddressBean> marketData		= new ArrayList<SerchConditionAddressBean>();
	List<SerchConditionAddressBean> saleData		= new ArrayList<SerchConditionAddressBean>();
	List<SerchConditionAddressBean> activityData	= new ArrayList<SerchConditionAddressBean>();
	/**
	 * Rows now bound to the adapter: one of the caches, serchResult, or the one-row placeholder
	 * list. Click positions index into this list.
	 */
	List<SerchConditionAddressBean> listData;
	/**
	 * Reused on every keystroke, so while it is bound the adapter sees it change in place.
	 */
	List<SerchConditionAddressBean> serchResult		= new ArrayList<SerchConditionAddressBean>();
	
	String api;
	
	public SerchCondition_leader(Context context,LinearLayout fartherLayout) {
		super(context);
		this.context = context;
		this.fartherLayout = fartherLayout;

		// Inflated without a parent and handed out by getContentView; the context must be an
		// Activity because of the cast.
		MainLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.activities_serch_condition_leader, null);
		init_Widget();
	}

	private void init_Widget() {

		listView = (ListView) MainLayout.findViewById(R.id.activities_serch_expandablelist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Tapping the placeholder only asks for the rows again; it is not a choice.
				if(listData.size()==1 && listData.get(position).getId().equals(errorCode)){
					setDatas(api);
					return;
				}
				fatherTimeDisplay.setVisibility(View.VISIBLE);
				fatherTimeDisplay.setText(listData.get(position).getName());
				View_Change_util.getInstance().return_back(context, fartherLayout);
				
				SharedPreferences condition = context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = condition.edit();
				// Each category keeps its own static field and preference key; id 12 with name
				// North is saved as "12-North".
				if(api.equals(market)){
					ActivitiesMain.marketing_id = listData.get(position).getId();
					edit.putString("marketing_id",ActivitiesMain.marketing_id+"-"+listData.get(position).getName());
				}else if(api.equals(sale)){
					ActivitiesMain.sales_id = listData.get(position).getId();
					edit.putString("sales_id",ActivitiesMain.sales_id+"-"+listData.get(position).getName());
				}else{
					ActivitiesMain.activity_id = listData.get(position).getId();
					edit.putString("activity_id",ActivitiesMain.activity_id+"-"+listData.get(position).getName());
				}
				edit.commit();
			}
		});
		
		progressbar = (ProgressBar) MainLayout.findViewById(R.id.progressbar);
		autocompleteText = (AutoCompleteTextView) MainLayout.findViewById(R.id.activities_serch_serch);
		autocompleteText.addTextChangedListener(watcher);
	}
	
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// Cleared before matching. When listData is serchResult, the adapter's list changes
			// along with it.
			serchResult.clear();
			
			if(api.equals(market)){
				// An empty cache returns before rebinding, so typing during a first load leaves
				// the shown list unchanged.
				if(marketData.size()==0)return;
				for(SerchConditionAddressBean bean : marketData){
					// Case-insensitive substring match; typing "nor" keeps "North".
					if(bean.getName().toUpperCase().contains(s.toString().toUpperCase())){
						serchResult.add(bean);
					}
				}
			}else if(api.equals(sale)){
				if(saleData.size()==0)return;
				for(SerchConditionAddressBean bean : saleData){
					if(bean.getName().toUpperCase().contains(s.toString().toUpperCase())){
						serchResult.add(bean);
					}
				}
			}else{
				if(activityData.size()==0)return;
				for(SerchConditionAddressBean bean : activityData){
					if(bean.getName().toUpperCase().contains(s.toString().toUpperCase())){
						serchResult.add(bean);
					}
				}
			}
			
			// Blank or whitespace-only text drops the matches found above and rebinds the full
			// cache for the category.
			if(s.toString().trim().equals("")){
				if(api.equals(market)){
					listData = marketData;
				}else if(api.equals(sale)){
					listData = saleData;
				}else {
					listData = activityData;
				}
				addapter.setListData(listData);
				addapter.notifyDataSetChanged();
			}else{
				listData = serchResult;
				addapter.setListData(serchResult);
				addapter.notifyDataSetChanged();
			}
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	public void setFatherTextViewTime(TextView father) {
		if(!isLoading)
			fatherTimeDisplay = father;
	}
	

	/**
	 * 
	 * @param api 分类标识
	 */
	void setDatas(final String api) {
		
		// The rest is skipped while a request is running, so api is not replaced mid-load.
		if(isLoading)return;	//正在加载，不能更新数据
		
		progressbar.setVisibility(View.VISIBLE);
		
		// Stored before branching, because the handler's setDatas(api) and the click handler read
		// this field.
		this.api = api;
			
			//动态加载渠道数据
		if(api.equals(market)){
			// An empty cache starts a background fetch. Its message 1 calls setDatas again, which
			// then finds the cache filled and takes the branch below.
			if(marketData.size() == 0){
				new Thread(){
					public void run() {
						getTimeCondition(api);
					}
				}.start();
			}else{
				listData = marketData;
				// The adapter is created on the first bind; after that the same adapter is given
				// the new list and refreshed.
				if(addapter==null){
					addapter = new TimeAddapter();
					addapter.setListData(listData);
					listView.setAdapter(addapter);
				}else{
					addapter.setListData(listData);
					addapter.notifyDataSetChanged();
				}
				progressbar.setVisibility(View.GONE);
			}
		}else if(api.equals(sale)){
			if(saleData.size() == 0){
				new Thread(){
					public void run() {
						getTimeCondition(api);
					}
				}.start();
			}else{
				listData = saleData;
				if(addapter==null){
					addapter = new TimeAddapter();
					addapter.setListData(listData);
					listView.setAdapter(addapter);
				}else{
					addapter.setListData(listData);
					addapter.notifyDataSetChanged();
				}
				progressbar.setVisibility(View.GONE);
			}
		}else if(api.equals(activity)){
			if(activityData.size() == 0){
				new Thread(){
					public void run() {
						getTimeCondition(api);
					}
				}.start();
			}else{
				listData = activityData;
				if(addapter==null){
					addapter = new TimeAddapter();
					addapter.setListData(listData);
					listView.setAdapter(addapter);
				}else{
					addapter.setListData(listData);
					addapter.notifyDataSetChanged();
				}
				progressbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Message codes: 1 means rows were added and the list is re-bound; 4 means the server status
	 * was not 1, shown from FAIL_MESSAGE key 1000; 5 means no response or an unreadable reply.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message hides the progress bar before it is handled.
			progressbar.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				//刷新列表，当前以加载的列表
				setDatas(api);
				break;
			case 4:
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_LONG).show();
				break;
			case 5:
				// The placeholder row gets a list of its own and is shown; the category cache
				// stays empty, so the next setDatas fetches the rows again.
				listData = new ArrayList<SerchConditionAddressBean>();
				SerchConditionAddressBean bean = new SerchConditionAddressBean();
				bean.setId(errorCode);
				bean.setName("加载时间条件失败，点击重新加载！");
				listData.add(bean);
				if(addapter==null)
					addapter = new TimeAddapter();
				addapter.setListData(listData);
				// setAdapter is used here, not notifyDataSetChanged, because the adapter may only
				// just have been created.
				listView.setAdapter(addapter);
				break;
			}
		};
	};

	/**
	 * Runs on a worker thread and appends rows directly into the category cache. The UI is touched
	 * only through handler messages; listData, which the UI shows, is left alone.
	 */
	private void getTimeCondition(final String api) {
		
		// The target cache is chosen from the api argument, not the field, so the rows land in the
		// list that was asked for.
		List<SerchConditionAddressBean> categoryData;
		if(api.equals(market)){
			categoryData = marketData;
		}else if(api.equals(sale)){
			categoryData = saleData;
		}else {
			categoryData = activityData;
		}
		
		// Cleared as soon as the blocking request returns, before parsing, so a setDatas from
		// message 1 is not turned away.
		isLoading = true;
		Http_util http_util = Http_util.getInstance();
		Map<String, String> textparameter = new HashMap<String, String>();
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", api);
		textparameter.put("groupName", "examplegroup");
		textparameter.put("version", "");

		// A blocking call on this worker thread; a null result is reported as message 5.
		String result = http_util.execute("http://calendar.events.example/calendar/index.php/app/searchChoice/principal/" + api,textparameter);

		isLoading = false;
		if (result == null) {
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
		} else {
			Log.v("=====getsearchChoicetime====",	result);
			try {
				JSONObject json = new JSONObject(result);
				// A missing "status" or "data.datalist" throws JSONException and ends in the catch
				// below.
				int statusCode = json.getInt("status");
				if (statusCode == 1) {
					JSONArray jsonarray = json.getJSONObject("data").getJSONArray("datalist");
					SerchConditionAddressBean bean;
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jb = jsonarray.getJSONObject(i);
						bean = new SerchConditionAddressBean();
						// "sc_value" becomes the id that is stored on a tap and compared with
						// errorCode; "cn_name" is the text shown.
						bean.setId(jb.getString("sc_value"));
						bean.setName(jb.getString("cn_name"));
						categoryData.add(bean);
					}
					Message msg_listData = new Message();
					msg_listData.what = 1;
					handler.sendMessage(msg_listData);
				} else {
					Message msg_listData = new Message();
					msg_listData.what = 4;
					// Stored under key 1000 before the message is sent, so the handler finds it; a
					// missing "error_message" goes to the catch instead.
					Globle.FAIL_MESSAGE.put(1000, json.getString("error_message"));
					handler.sendMessage(msg_listData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Rows read before the fault are dropped, so the next setDatas fetches again.
				categoryData.clear();
				Message msg_listData = new Message();
				msg_listData.what = 5;
				handler.sendMessage(msg_listData);
			}
		}
	}

	public View getContentView() {
		return MainLayout;
	}

	/**
	 * Wraps whatever list setListData last gave it without copying it; getItem returns the
	 * position, not the bean.
	 */
	class TimeAddapter extends BaseAdapter {
		private List<SerchConditionAddressBean> listData;
		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.activities_serch_condition_time_addapter, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.displayid);
			// Guards against an empty list before indexing it.
			if(listData.size()>0)
				textView.setText(listData.get(position).getName());
			return convertView;
		}

		public void setListData(List<SerchConditionAddressBean> listData) {
			this.listData = listData;
		}
	}

}
