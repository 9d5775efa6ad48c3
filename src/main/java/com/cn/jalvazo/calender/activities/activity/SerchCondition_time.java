/*
 * Builds the time-filter panel of the activity search: it inflates its own layout, then starts a
 * worker thread that asks the server for preset time choices, parses the JSON reply into beans and
 * posts them through the handler to the thread that built the view, where setDatas binds them to
 * the list. Tapping a preset, or confirming a start and end date picked in date dialogs, writes
 * the choice into static fields of ActivitiesMain, shows it in the parent's text view, saves it in
 * the "serch_conditons" preferences and returns to the parent layout. setFatherTextViewTime should
 * be called before the user picks anything, because both choice paths write to that text view.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.ActivitiesSerchConditionBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.ExpandAnimation;
import com.cn.jalvazo.calender.publicview.View_Change_util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动搜索的 时间选择页面
 */
public class SerchCondition_time extends View{

	/**
	 * Inflated content that callers get from getContentView; every widget below is looked up
	 * inside it, not in this View.
	 */
	View MainLayout;
	/**
	 * Handed to View_Change_util.return_back whenever a choice is confirmed, to go back to the
	 * parent screen.
	 */
	LinearLayout fartherLayout;
	TextView fatherTimeDisplay;//父窗口显示时间的文本控件
	
	Context context;
	TimeAddapter addapter;
	ImageView arrayImage;//自定义时间点击扩展箭头
	Button complete;//完成按钮
	/**
	 * Id given only to the retry row built by the handler; item clicks compare against it to tell
	 * that row from server rows.
	 */
	private final String errorCode="1000000";

	ListView times;//时间列表
	
	Animation animationh=null;//箭头：0-90度
	Animation animationv=null;//箭头：90-0度
	
	/**
	 * Rows read by the adapter and the click listener; setDatas replaces the field wholesale, so
	 * both always read the field rather than a captured list.
	 */
	List<ActivitiesSerchConditionBean> listData=new ArrayList<ActivitiesSerchConditionBean>();
	
	TextView timeDisplayStart;
	TextView timeDisplayStop;
	
	View defineTime;
	View defineTime_start;
	View defineTime_stop;
	View timedisplay;
	/**
	 * Holds the current date each time a date dialog is built.
	 */
	private Calendar c=null;
	
	/**
	 * Messages from the loader thread: 1 shows the loaded list it carries, 5 replaces it with one retry row,
	 * 4 shows the server error message. This handler is bound to the thread that builds the view,
	 * so list changes happen there.
	 */
	@SuppressLint({ "HandlerLeak", "HandlerLeak" })
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setDatas((List<ActivitiesSerchConditionBean>) msg.obj);
				break;
			case 5:
				listData.clear();
				ActivitiesSerchConditionBean bean=new ActivitiesSerchConditionBean();
				bean.setId(errorCode);
				bean.setName("加载时间条件失败，点击重新加载！");
				listData.add(bean);
				setDatas(listData);
				break;
			case 4:
				
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * The context must be an Activity, since it is cast to get the layout inflater; loading starts
	 * at once on a new thread, so list results can arrive any time after construction.
	 */
	public SerchCondition_time(Context context,LinearLayout fartherLayout) {
		super(context);
		this.context=context;
		this.fartherLayout=fartherLayout;
		MainLayout=((Activity)context).getLayoutInflater().inflate(R.layout.activities_serch_condition_time, null);
		init_Widget();
		new Thread(){			
			public void run() {
				getTimeCondition();
			}	
		}.start();
	}

	
	private void init_Widget(){
		// Both arrows rotate about their own centre, and fillAfter keeps the arrow at its final
		// angle once the 200 ms rotation ends.
		animationh = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		animationv = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		animationv.setFillAfter(true);
		animationh.setFillAfter(true);
		animationv.setDuration(200);
		animationh.setDuration(200);
		arrayImage=(ImageView)MainLayout.findViewById(R.id.activities_serch_leader_image);
		times=(ListView)MainLayout.findViewById(R.id.activities_serch_expandablelist);
		defineTime=MainLayout.findViewById(R.id.activities_serch_timeselect);
		timedisplay=MainLayout.findViewById(R.id.activities_serch_time_layout);
		defineTime_start=MainLayout.findViewById(R.id.activities_serch_timeselect_start);
		defineTime_stop=MainLayout.findViewById(R.id.activities_serch_timeselect_stop);
		timeDisplayStart=(TextView)MainLayout.findViewById(R.id.activities_serch_desc_start);
		timeDisplayStop=(TextView)MainLayout.findViewById(R.id.activities_serch_desc_stop);
		complete=(Button)MainLayout.findViewById(R.id.activities_serch_complete);
		// One listener serves all four views; onClick tells them apart by comparing view identity.
		onclickListener listener=new onclickListener();
		defineTime.setOnClickListener(listener);
		defineTime_start.setOnClickListener(listener);
		defineTime_stop.setOnClickListener(listener);
		complete.setOnClickListener(listener);
	}
	
	class onclickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(v==defineTime){
				ExpandAnimation expandAni = new ExpandAnimation(timedisplay, 500);
				timedisplay.startAnimation(expandAni);//动画
				LinearLayout.LayoutParams mViewLayoutParams = (LinearLayout.LayoutParams) timedisplay.getLayoutParams();
				// The bottom margin as read here decides the state: zero turns the arrow back to 0
				// degrees and hides the complete button, any other value turns it to 90 degrees
				// and shows the button.
				if(mViewLayoutParams.bottomMargin==0){
					arrayImage.startAnimation(animationv);
					complete.setVisibility(View.GONE);
				}else{
					arrayImage.startAnimation(animationh);
					complete.setVisibility(View.VISIBLE);
				}
			}else if(v==defineTime_start){
				// Action 0 fills the start date; any other action, here 1, fills the stop date.
				onCreateDialog(0).show();
			}else if(v==defineTime_stop){
				onCreateDialog(1).show();
			}else if(v==complete){
				// Both dates must be chosen before a custom range is accepted; each missing one
				// gets its own toast.
				if(timeDisplayStart.getText()==null||timeDisplayStart.getText().equals("")){
					Toast.makeText(context, "请选择开始时间", Toast.LENGTH_SHORT).show();
				}else if(timeDisplayStop.getText()==null||timeDisplayStop.getText().equals("")){
					Toast.makeText(context, "请选择 结束时间", Toast.LENGTH_SHORT).show();
				}else{
					// Id -1 marks a custom range, and time becomes "yyyy-MM-dd
					// 00:00:00||yyyy-MM-dd 00:00:00", start before the two bars and stop after.
					ActivitiesMain.time_id="-1";
					ActivitiesMain.time=timeDisplayStart.getText().toString().trim()+" 00:00:00||"+timeDisplayStop.getText().toString().trim()+" 00:00:00";
					fatherTimeDisplay.setText("自定义时间");
					fatherTimeDisplay.setVisibility(View.VISIBLE);
					View_Change_util.getInstance().return_back(context, fartherLayout);
					
					SharedPreferences sp=context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed=sp.edit();
					// Stored as "id,name", here "-1,自定义时间"; the time value gets a trailing ", ",
					// while the preset path stores " , " instead.
					ed.putString("time_id", ActivitiesMain.time_id+","+"自定义时间");
					ed.putString("time", ActivitiesMain.time+", ");
					ed.commit();
				}
			}
		}
	}
	
	protected Dialog onCreateDialog(final int action) {
	    // Each dialog opens on today's date.
	    c = Calendar.getInstance();
	    DatePickerDialog dialog=new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear is zero-based, so 1 is added and single digits are padded:
				// monthOfYear 2 with day 7 gives "-03-07"; the year is not padded.
				String month=monthOfYear+1+"";
				if(monthOfYear+1<10){
					month="0"+month;
				}
				if(action==0){
					timeDisplayStart.setText(year 
		                    + "-" + month + "-"  
		                    + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
				}else{
					timeDisplayStop.setText(year 
		                    + "-" + month + "-"  
		                    + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
				}	
			}
		},  c.get(Calendar.YEAR),     
				c.get(Calendar.MONTH),   
				c.get(Calendar.DAY_OF_MONTH));  
		return dialog;   
	}


	
	/**
	 * Until this is set, tapping a preset row has no visible effect, because that path checks for
	 * null first.
	 */
	public void setFatherTextViewTime(TextView father){
		this.fatherTimeDisplay=father;
	}
	
	
	
	/**
	 * 时间 数据加载 和数据绑定
	 * @param listData
	 */
	private void setDatas(final List<ActivitiesSerchConditionBean> listData){
		// The first call creates the adapter and the item listener; later calls only refresh the
		// adapter, which then reads the new list through the field.
		this.listData=listData;
		if(addapter==null){
			addapter=new TimeAddapter();
			times.setAdapter(addapter);
			times.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the retry row empties the list, shows a loading toast and starts the
					// load again; its outcome returns through the handler as usual.
					if(SerchCondition_time.this.listData.get(position).getId().equals(errorCode)){
						SerchCondition_time.this.listData.clear();
						addapter.notifyDataSetChanged();
						Toast.makeText(context, "数据加载中...", Toast.LENGTH_LONG).show();
						new Thread(){			
							public void run() {
								getTimeCondition();
							}	
						}.start();
					}else{
						if(fatherTimeDisplay!=null){
							fatherTimeDisplay.setVisibility(View.VISIBLE);
							fatherTimeDisplay.setText(SerchCondition_time.this.listData.get(position).getName());
							View_Change_util.getInstance().return_back(context, fartherLayout);
							// The id comes from the server's sc_id; ActivitiesMain.time is left as
							// it was, while the saved preference for time is reset to " , ".
							ActivitiesMain.time_id=SerchCondition_time.this.listData.get(position).getId();
							
							SharedPreferences sp=context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
							SharedPreferences.Editor ed=sp.edit();
							ed.putString("time_id", ActivitiesMain.time_id+","+SerchCondition_time.this.listData.get(position).getName());
							ed.putString("time", " , ");
							ed.commit();
						}
					}
				}
			});
		}else{
			addapter.notifyDataSetChanged();
		}
	}
	
	
	
	/**
	 * 时间 条件
	 */
	private void getTimeCondition(){
		// The rows go into a list of their own, which message 1 hands to setDatas on the UI thread;
		// a failed request leaves only what the handler adds.
		List<ActivitiesSerchConditionBean> rows=new ArrayList<ActivitiesSerchConditionBean>();
		String result;
		Http_util http_util=Http_util.getInstance();
		Map<String, String> textparameter=new HashMap<String, String>();
		// Request parameters: a fixed channel, group and api name, an empty version, and the
		// current user from Globle.USER_NAME as visitor.
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "searchChoice/time");
		textparameter.put("groupName", "demogroup");
		textparameter.put("version", "");
		// execute runs on this worker thread; a null result is treated as failure and becomes
		// message 5, the retry row.
		result=http_util.execute("http://calendar.events-host.example/calendar/index.php/app/searchChoice/time", textparameter);
		if(result==null){
			Message msg_listData=new Message();
			msg_listData.what=5;
			handler.sendMessage(msg_listData);
		}else{
			Log.v("=====getsearchChoicetime====", result);
			JSONObject json=null;
			JSONArray jsonarray;
			try {
				json = new JSONObject(result);
				// Status 1 means success; the rows sit in data.datalist as objects with sc_id and
				// cn_name, and any missing key throws JSONException, handled below.
				if(1==json.getInt("status")){
					json=json.getJSONObject("data");
					jsonarray=json.getJSONArray("datalist");
					for(int i=0;i<jsonarray.length();i++){
						JSONObject jb=jsonarray.getJSONObject(i);
						ActivitiesSerchConditionBean bean=new ActivitiesSerchConditionBean();
						bean.setId(jb.getString("sc_id"));
						bean.setName(jb.getString("cn_name"));
						rows.add(bean);
					}
					Message msg_listData=new Message();
					msg_listData.what=1;
					msg_listData.obj=rows;
					handler.sendMessage(msg_listData);
				}else{
					Message msg_listData=new Message();
					msg_listData.what=4;
					// The server's error text is put into the shared map under key 1000 before
					// message 4 is sent, so the handler's toast can read it from there.
					Globle.FAIL_MESSAGE.put(1000, json.getString("error_message"));
					handler.sendMessage(msg_listData);
				}
			} catch (JSONException e) {
				// A reply that cannot be parsed ends the same way as no reply: the list is
				// replaced by the retry row.
				e.printStackTrace();
				Message msg_listData=new Message();
				msg_listData.what=5;
				handler.sendMessage(msg_listData);
			}
		}
	}
	
	
	class TimeAddapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Follows whatever list the field currently holds, so the retry row or an emptied list
			// shows up after notifyDataSetChanged.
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
			if(convertView==null){
				// A recycled row view is reused, and only a new row is inflated; the text is set
				// on every call.
				convertView=((Activity)context).getLayoutInflater().inflate(R.layout.activities_serch_condition_time_addapter, null);
			}
			TextView textView=(TextView)convertView.findViewById(R.id.displayid);
			textView.setText(listData.get(position).getName());
			return convertView;
		}
	}


	/**
	 * Callers place this inflated layout into their own view tree.
	 */
	public View getContentView() {
		return this.MainLayout;
	}
	
}
