/*
 * Shows a paged list of tenders. onCreate binds the views and requests offset 0, and each footer
 * refresh requests again from the number of rows already held. getDataForListView runs the request
 * and the JSON parsing on a background thread and reports every outcome as a Message to
 * handler_listview. That handler runs on the main thread, appends successful pages to the shared
 * arrays list, and creates or refreshes the single TendersAdapter over that list. Tapping a row
 * opens TendersInformation with that item, and Back or Menu asks whether to quit the whole app.
 */
package com.cn.jalvazo.calender.activities.tenders;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.TendersItemBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.listview.ListView_UserDefined;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @explain 招投标页面，用于显示招标列表
 *
 */
public class Tenders extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	//招投标文字标识
	private TextView tender_title;
	//搜索框
	private EditText seartch_et;
	//搜索按钮
	private Button seartch_btn;
	
	//附件加载框
	private ProgressBar progressbar;
	
	//列表框
	private ListView_UserDefined list_view;
	
	/**
	 * This is the one backing list for the adapter. It is appended to only inside the handler, so
	 * rows build up across pages, and its size doubles as the next query offset.
	 */
	private ArrayList<TendersItemBean> arrays = new ArrayList<TendersItemBean>();
	
	//适配器
	private TendersAdapter tendersAdapter=null;
	
   //定义发送消息
    Handler handler_listview = new Handler()
	{
	      // The Handler is created as a field while the activity is built on the main thread, so
	      // it belongs to that thread and these branches may touch views even though messages come
	      // from the worker thread.
	      @Override 	  
	     public void handleMessage(Message msg)
	     {
	    	  // Every message ends one request, so the progress bar is hidden before branching.
	    	  progressbar.setVisibility(View.GONE);
	          switch (msg.what)
			    {
			    case Globle.MESSAGETYPE_SUCESS:
				      // The worker's page arrives in msg.obj and is appended; a first page of 10
				      // items leaves size 10, which the next footer refresh sends as offset "10".
				      arrays.addAll((ArrayList<TendersItemBean>)msg.obj);
				      if(arrays!=null&&!arrays.isEmpty())
				      {
				    	   
				    	   //添加用户数据到列表框
				    	   //设置适配器显示
				    	   if(tendersAdapter==null)
				    	   {
				    		   // The adapter keeps a reference to arrays itself, so once it exists
				    		   // later pages need only notifyDataSetChanged.
				    		   tendersAdapter = new TendersAdapter(Tenders.this,arrays);
						       list_view.setAdapter(tendersAdapter);
				    	   }
				    	   else
				    	   {
				    		   tendersAdapter.notifyDataSetChanged();
				    	   }
				    	  
				          // Reached only after a success that left rows in the list.
				          list_view.setIsFooterLoading(true);
				      }
				      break;
				 // Sent when no network connection name is found; the adapter is still attached so
				 // rows already loaded stay visible.
				 case Globle.MESSAGETYPE_NO_CONNECT:
					 //联网访问失败
					 if(tendersAdapter==null)
			    	 {
						 tendersAdapter = new TendersAdapter(Tenders.this,arrays);
					     list_view.setAdapter(tendersAdapter);
			    	 }
			    	 else
			    	 {
			    		 tendersAdapter.notifyDataSetChanged();
			    	 }
					 Toast.makeText(Tenders.this, Globle.FAIL_MESSAGE.get(101), Toast.LENGTH_SHORT).show();
					 break; 
				 // Sent when the HTTP call returns null. With nothing loaded yet the key 201
				 // message is shown; with rows already present the empty answer is treated as the
				 // end of the list.
				 case Globle.MESSAGETYPE_NULL_STRING:
					 if(tendersAdapter==null)
			    	 {
						 tendersAdapter = new TendersAdapter(Tenders.this,arrays);
					     list_view.setAdapter(tendersAdapter);
			    	 }
			    	 else
			    	 {
			    		 tendersAdapter.notifyDataSetChanged();
			    	 }
					 
					 if(arrays.isEmpty())
					 {
						  Toast.makeText(Tenders.this, Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_SHORT).show();
					 }
					 else
					 {
						 Toast toast = Toast.makeText(getApplicationContext(),"没有更多可查询的数据！" ,Toast.LENGTH_LONG);
						 toast.show();
					 }
					
					 break;
				 // Sent when status is not 1; just before sending, the worker puts the server's
				 // error_message under key 1000, so that text is what the toast shows.
				 case Globle.MESSAGETYPE_FAIL:
					 if(tendersAdapter==null)
			    	 {
						 tendersAdapter = new TendersAdapter(Tenders.this,arrays);
					     list_view.setAdapter(tendersAdapter);
			    	 }
			    	 else
			    	 {
			    		 tendersAdapter.notifyDataSetChanged();
			    	 }
					 Toast.makeText(Tenders.this, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_SHORT).show();
					 break;
				 // Covers both a JSON parse failure and a data array of length 0.
				 case Globle.MESSAGETYPE_EXCEPTION:
					 if(tendersAdapter==null)
			    	 {
						 tendersAdapter = new TendersAdapter(Tenders.this,arrays);
					     list_view.setAdapter(tendersAdapter);
			    	 }
			    	 else
			    	 {
			    		 tendersAdapter.notifyDataSetChanged();
			    	 }
					 Toast.makeText(Tenders.this, Globle.FAIL_MESSAGE.get(315), Toast.LENGTH_SHORT).show();
					 break;
			    }
	     }
	};
	
	
    /**
     * Views and listeners must be bound before the first request, because the handler touches
     * progressbar and list_view when the reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.tenders);
        init(); 
       getDataForListView("0");
    }
    /**
	 * 初始化组件
	 */
	public void init()
	{
		
		tender_title = (TextView)findViewById(R.id.tenders_title);
		 
		list_view = (ListView_UserDefined)findViewById(R.id.tenderList);
		
		progressbar = (ProgressBar)findViewById(R.id.tenderprogressbar);
		
		Bound_listening();
		
	}
	
	
	/**
	 * 组件监听
	 */
	public void Bound_listening()
	{
		
		// Only the list's item clicks are wired; no view is registered with onClick, whose body is
		// empty.
		list_view.setOnItemClickListener(this);
		
		
		//底部刷新监听，以已加载条数为偏移量继续加载
		list_view.setFooterRefreshListener(new ListView_UserDefined.onFooterRefreshLinstener()
		{
			
			@Override
			public void doaction()
			{
				// With 20 rows loaded, for example, the next request passes "20".
				getDataForListView(arrays.size()+"");
			}
		});
	}
	
	/**
	 * Matches on the list id so only tenderList reacts; the chosen bean is serialized under the
	 * key "tendersitembean", the same key TendersClaim reads back.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		switch(parent.getId())
		{
		case R.id.tenderList:
			//用户选中ListView的某个item之后处理该item
			//列表首行不是数据项，故索引减一
			
				Intent intent = new Intent(Tenders.this,TendersInformation.class);
			    Bundle bundle = new Bundle();
			    bundle.putSerializable("tendersitembean", arrays.get(position-1));
		        intent.putExtras(bundle);
		        startActivity(intent);	
		        
			break;  
		}
	}
	
	@Override
	public void onClick(View v)
	{
	}
	
	
	@Override
	//设置返回监听
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		  // Back and Menu are both intercepted. Returning true consumes the key, so the activity
		  // is not finished here and only the dialog decides.
		  if (keyCode == KeyEvent.KEYCODE_BACK ||keyCode == KeyEvent.KEYCODE_MENU) 
		  {
			    AlertDialog alertDialog = new AlertDialog.Builder(Tenders.this).create();
		        alertDialog.setTitle("提示");
		        alertDialog.setMessage("确定要退出应用吗？");
		        alertDialog.setButton("确定",new DialogInterface.OnClickListener()
		        {
					 @Override
					public void onClick(DialogInterface dialog, int which)
					{
							dialog.dismiss();
							// API levels 7 and below call ActivityManager.restartPackage on this
							// package; newer levels kill the app's own process, ending all of its
							// activities at once.
							int version = Build.VERSION.SDK_INT;
							ActivityManager activityMgr= (ActivityManager) Tenders.this.getSystemService(Context.ACTIVITY_SERVICE); 
							if(version <= 7)
							{
								activityMgr.restartPackage(Tenders.this.getPackageName());
							}
							else
							{
								  int pid = android.os.Process.myPid(); 
					              android.os.Process.killProcess(pid);
							}
					}
				}); 
		         alertDialog.setButton2("取消", new DialogInterface.OnClickListener()
				{	
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});   
		           alertDialog.show(); 
		           return true;
		  }
		  // Other keys keep their default behaviour.
		  return super.onKeyDown(keyCode, event);
	}
   /***
    * 
    * @explain 获取列表框数据
    * @param query_offset 起始查询的偏移量
    * ***/
	public void getDataForListView(final String query_offset)
	{
		// All network and parsing work runs on a new thread per call, and every path ends by
		// sending exactly one message, so the handler sees one outcome per request.
		new Thread()
		{
			public void run()
			{
				Http_util http = Http_util.getInstance();
				// A null connection name means no network, so the request is skipped entirely.
				if(http.getInternet_ConnectionName(Tenders.this)==null)
				{
					Message msg_listData = new Message();
					msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;
					handler_listview.sendMessage(msg_listData); 
				}
				else
				{
				    // The offset comes from the caller: "0" on first load or the current row count
				    // on a footer refresh.
				    Map<String,String> parms = new HashMap<String,String>();
					parms.put("offset",query_offset);
					parms.put("groupName","examplegroup");
					
					parms.put("api", "login"); 
					parms.put("channelID", "2");
					parms.put("visitor", Globle.USER_NAME); 
					
					// For a user name in email form, everything after the first '@' is also sent
					// as authority; other names send no authority key.
					if(Basic_Util.getInstance().isEmail(Globle.USER_NAME))
				    {
				    	parms.put("authority", Globle.USER_NAME.substring(Globle.USER_NAME.indexOf("@")+1, Globle.USER_NAME.length()));
				    }
				    
					String result = http.execute("http://calendar.example/calendar/index.php/app/getTenderList",parms,1);
					if(result==null)
					{
						Message msg_listData = new Message();
						// Key 1000 is overwritten with the key 201 text here, so any later toast
						// read from key 1000 shows that text.
						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));
						msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
						handler_listview.sendMessage(msg_listData); 
					}
					else
					{
						Log.v("获取招投标列表的接口获取结果", result);
						//在子线程中只填充临时列表，由主线程加入适配器的数据源
						ArrayList<TendersItemBean> items = new ArrayList<TendersItemBean>();
						try
						{
							  JSONObject json = new JSONObject(result);
							  // getInt throws JSONException when status is missing or not numeric,
							  // which lands in the catch below.
							  int status = json.getInt("status");
							  
							  // Any status other than 1 is a server-side failure; its
							  // error_message replaces key 1000 for the handler's toast and
							  // parsing stops.
							  if(status!=1)
							  {
								  Globle.FAIL_MESSAGE.put(1000,json.getString("error_message"));
								  Message msg_listData = new Message();
								  msg_listData.what = Globle.MESSAGETYPE_FAIL;
								  handler_listview.sendMessage(msg_listData);
								  return;
							  }
							  
							   //获取数组
							  JSONArray jsonarray = json.getJSONArray("data");
							       
							  //判定数组内容存在问题，长度为0
							  if(jsonarray.length()==0)
							  {
								  // An empty page is reported as MESSAGETYPE_EXCEPTION, not as end
								  // of data, so the handler shows the key 315 message.
								  Message msg_listData = new Message();
								  msg_listData.what = Globle.MESSAGETYPE_EXCEPTION;
								  handler_listview.sendMessage(msg_listData);
								  return;
							  }
							   
							  for(int i=0;i<jsonarray.length();i++)
									{
											// getString throws if id, city, start_time or name is
											// missing, which discards the whole page through the
											// catch. A JSON null comes back as the text "null",
											// which the adapter treats as no city.
											JSONObject json_obj = jsonarray.getJSONObject(i);
											TendersItemBean tenders_item = new TendersItemBean();
											
											tenders_item.setId(json_obj.getString("id"));
											tenders_item.setCity(json_obj.getString("city"));
											tenders_item.setStart_time(json_obj.getString("start_time"));
											tenders_item.setName(json_obj.getString("name"));
											
											
											
											items.add(tenders_item);
									}
						}
						catch (JSONException e)
						{
								e.printStackTrace(); 
								Message msg_listData = new Message();
								msg_listData.what = Globle.MESSAGETYPE_EXCEPTION;
								handler_listview.sendMessage(msg_listData);
								return;
						}
						// Only a fully parsed page is handed over in msg.obj; the worker never
						// touches arrays.
						Message msg_listData = new Message();
					    msg_listData.what = Globle.MESSAGETYPE_SUCESS;
					    msg_listData.obj = items;
					    handler_listview.sendMessage(msg_listData);
					}
				}
		}
	}.start();
}
}
