/*
 * Shows the requirements of one tender. onCreate takes the TendersItemBean passed under
 * "tendersitembean", binds the views, then starts getData. The worker thread sends that item's id
 * as tender_id, parses the reply's data object into the tendersCliam_Bean field and posts one
 * message. The handler, on the main thread, then fills the name, time and description views from
 * that field, or shows a toast for the kind of failure. The return button just finishes the
 * activity.
 */
package com.cn.jalvazo.calender.activities.tenders;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.TendersCliam_Bean;
import com.cn.jalvazo.calender.domain.TendersItemBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @explaim 用户招投标要求页面
 *
 */
public class TendersClaim extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	//招投标说明文字描述
	private TextView text;
	
	//招投标标题
	private TextView name;
	//招投标时间
	private TextView time;
	//返回键
	private Button return_back;
	
	//附件加载框
	private ProgressBar progressbar;
	
	/**
	 * tendersItemBean is set from the Intent in onCreate. tendersCliam_Bean stays null until the
	 * worker parses a successful reply, and the handler then reads it.
	 */
	private TendersItemBean tendersItemBean = null;
	private TendersCliam_Bean tendersCliam_Bean = null;
	
	 Handler handler = new Handler()
		{
		      @Override 	  
		     public void handleMessage(Message msg)
		     {
		    	  // Hidden for every outcome, since each message ends the single request.
		    	  progressbar.setVisibility(View.GONE);
		          switch (msg.what)
				    {
		    	           case Globle.MESSAGETYPE_SUCESS:
				              // Views are filled only when both the passed item and the parsed
				              // claim exist.
				              if(tendersItemBean!=null&&tendersCliam_Bean!=null)
				              {
				            	  name.setText(tendersCliam_Bean.getName());
				            	  // Here only null or the text "null" count as no city; an empty
				            	  // city still appends a trailing space.
				            	  if(tendersCliam_Bean.getCity()==null||tendersCliam_Bean.getCity().equals("null"))
				            	  {
				            		  // Same seconds-to-milliseconds step as the list: "000" is
				            		  // appended to start_time before formatting.
				            		  time.setText(Basic_Util.getInstance().getDateTimeByMillisecond(tendersCliam_Bean.getStart_time()+"000"));
				            	  }
				            	  else
				            	  {
				            		  time.setText(Basic_Util.getInstance().getDateTimeByMillisecond(tendersCliam_Bean.getStart_time()+"000")+" "+tendersCliam_Bean.getCity());
				            	  }
				            	  
				            	  text.setText(tendersCliam_Bean.getDescribe()); 
				              }
				              break;
				 case Globle.MESSAGETYPE_NO_CONNECT:
					 Toast.makeText(TendersClaim.this, Globle.FAIL_MESSAGE.get(101), Toast.LENGTH_SHORT).show();
					 break; 
				 case Globle.MESSAGETYPE_NULL_STRING:
					 Toast.makeText(TendersClaim.this, Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_SHORT).show();
					 break;
				 // The toast reads key 1000, which the worker sets to the server's error_message
				 // before sending this message.
				 case Globle.MESSAGETYPE_FAIL:
					 Toast.makeText(TendersClaim.this, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_SHORT).show();
					 break;
				 case Globle.MESSAGETYPE_EXCEPTION:
					 Toast.makeText(TendersClaim.this, Globle.FAIL_MESSAGE.get(315), Toast.LENGTH_SHORT).show();
					 break;
				    }
		     }
		};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		
	}
	
	/**
	 * The extra must be read before getData starts, because the worker checks tendersItemBean once
	 * when it runs.
	 */
	@Override
	protected void onCreate(Bundle savedinstance)
	{
		super.onCreate(savedinstance);
		setContentView(R.layout.tendersclaim);
		//获取用户点击的列表项目
		tendersItemBean = (TendersItemBean)getIntent().getSerializableExtra("tendersitembean");
		//初始化组件
		init();
		//请求获取数据
		getData();
	}
	
	/**
	 * 初始化组件
	 */
	public void init()
	{
		progressbar = (ProgressBar)findViewById(R.id.tenderclaimprogressbar);
		return_back = (Button)findViewById(R.id.return_back); 
		name = (TextView)findViewById(R.id.name);
		time = (TextView)findViewById(R.id.time);
		text = (TextView)findViewById(R.id.text);
		// Lets a long description scroll inside the TextView.
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		Bound_listening();
		
	}
	
	/**
	 * 组件监听
	 */
	public void Bound_listening()
	{
		return_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		// The return button only closes this screen, going back to whatever started it.
		case R.id.return_back:  
			this.finish();
			break;
		}
	}
	
	public void getData()
	{
		// When no item was passed, the thread ends at once without posting any message.
		new Thread()
		{
		    public void run()
		    {
		    	if(tendersItemBean!=null)
		    	{
		    		Http_util http = Http_util.getInstance();
		    		
					// Without a connection name the request is skipped and only a no-connection
					// message is posted.
					if(http.getInternet_ConnectionName(TendersClaim.this)==null)
					{
						//没有获取到网络名称,请联网后再尝试！
						Message msg_listData = new Message();
			    	    msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;
			    	    handler.sendMessage(msg_listData); 
			    	    return;
					}
		    		
		    		Map<String,String> parms = new HashMap<String,String>();
					parms.put("tender_id", tendersItemBean.getId());
					
					String result = http.execute("http://calendar.example/calendar/index.php/app/getTenderRequest",parms);
					if(result==null)
					{
						Message msg_listData = new Message();
						// Key 1000 receives the key 201 text before the NULL_STRING message is
						// sent.
						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));
						msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
						handler.sendMessage(msg_listData);  
					}
					else
					{
						Log.v("获取招投标要求的接口获取结果", result);
						//就进行json解析
						try
						{
							  JSONObject json = new JSONObject(result);
							  int statues = json.getInt("status");
							  //接口返回失败
							  if(statues!=1)
							  {
								  Globle.FAIL_MESSAGE.put(1000,json.getString("error_message"));
								  Message msg_listData = new Message();
								  msg_listData.what = Globle.MESSAGETYPE_FAIL;
								  handler.sendMessage(msg_listData);
								  return;
							  }
							  
							  // optJSONObject yields null when data is missing or not an object,
							  // and that is reported as MESSAGETYPE_EXCEPTION instead of throwing.
							  JSONObject jsondata = json.optJSONObject("data");
							  if(jsondata==null)
							  {
								  Message msg_listData = new Message();
								  msg_listData.what = Globle.MESSAGETYPE_EXCEPTION;
								  handler.sendMessage(msg_listData);
								  return;
							  }
							  
							  tendersCliam_Bean = new TendersCliam_Bean();
							  // getString throws for any missing field, which sends the catch's
							  // exception message; a JSON null is read as the text "null".
							  tendersCliam_Bean.setName(jsondata.getString("name"));
							  tendersCliam_Bean.setCity(jsondata.getString("city"));
							  tendersCliam_Bean.setDescribe(jsondata.getString("describe"));
							  tendersCliam_Bean.setStart_time(jsondata.getString("start_time"));
							  
						} catch (JSONException e)
						{
							e.printStackTrace();
							Message msg_listData = new Message();
							msg_listData.what = Globle.MESSAGETYPE_EXCEPTION;
							handler.sendMessage(msg_listData);
							return;
						}
						// Success carries no payload; the handler reads the parsed bean from the
						// shared field.
						Message msg_listData = new Message();
						msg_listData.what = Globle.MESSAGETYPE_SUCESS;
						handler.sendMessage(msg_listData); 
					}
					
		    	}
		    	
		    }
		}.start();
		
		
	}
	

}
