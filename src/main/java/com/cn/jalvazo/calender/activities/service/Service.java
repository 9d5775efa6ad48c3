/*
 * Shows a support screen with two buttons: one sends a support request in the background and the
 * other starts a phone call. A tap on the request button opens a cancelable progress dialog and
 * starts getData, whose worker thread sends exactly one result code to handler. The handler closes
 * that dialog on the main thread and shows either the tips dialog from WarningItem or a toast. The
 * toast text comes from Globle.FAIL_MESSAGE, where the thread may first store the server's error
 * text under key 1000.
 */
package com.cn.jalvazo.calender.activities.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Service extends Activity implements View.OnClickListener  {
	private Button MyCustomer;
	private Button Customer_HOTLine;
	/**
	 * Set in onClick before getData starts, so it is non-null by the time handler receives any
	 * message.
	 */
	private ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);
		init();
	}
	public void init(){
		MyCustomer = (Button) findViewById(R.id.mycustomer_btn);
		Customer_HOTLine = (Button) findViewById(R.id.customerline_btn);
		MyCustomer.setOnClickListener(this);
		Customer_HOTLine.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.mycustomer_btn:
			// The dialog must exist before the thread starts, because every handler branch cancels
			// it.
			progressDialog = ProgressDialog.show(this, null, getString(R.string.connectionning));
			progressDialog.setCancelable(true);
			// The button is passed to Basic_Util while the request runs.
			Basic_Util.getInstance().makeButtonLoseEfficacy(MyCustomer);
			getData();
			break;
		case R.id.customerline_btn:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));   
		    startActivity(intent); 
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Built as a field initializer, so it is bound to the main thread's looper and can safely
	 * touch the UI for the worker thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch (msg.what) {
			case Globle.MESSAGETYPE_SUCESS:
				WarningItem();
				break;
			case Globle.MESSAGETYPE_NO_CONNECT:
				Toast.makeText(Service.this, Globle.FAIL_MESSAGE.get(101), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_NULL_STRING:
				Toast.makeText(Service.this, Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_FAIL:
				Toast.makeText(Service.this, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_EXCEPTION:
				Toast.makeText(Service.this, Globle.FAIL_MESSAGE.get(315), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	public void getData() {
		new Thread(){
			public void run() {
				Http_util http = Http_util.getInstance();
				// A null connection name counts as offline, and no request is sent.
				if(http.getInternet_ConnectionName(Service.this) == null){
					Message msg_listData = new Message();
					msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;
					handler.sendMessage(msg_listData);
				}else{
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("authority", Globle.USER_NAME.substring(Globle.USER_NAME.indexOf("@")+1, Globle.USER_NAME.length()));
				parms.put("uid", Globle.USER_ID);
				parms.put("groupName", "ibm");
				parms.put("api", "support");
				parms.put("channelID", "2");
				parms.put("visitor", Globle.USER_NAME);
				String result = http.execute("http://app-server.example/calendar/index.php/app/support", parms,1);
				// A null reply is reported as MESSAGETYPE_NULL_STRING after key 1000 is set to the
				// text stored under key 201.
				if(result == null){
					Message msg_listData = new Message();
					Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));
					msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
					handler.sendMessage(msg_listData);
				}else{
					Log.v("获取我要客服结果", result);
					try {
						JSONObject json = new JSONObject(result);
						// Any status other than 1 is a failure, and the server's error_message
						// replaces key 1000, which the MESSAGETYPE_FAIL branch shows. The early
						// return keeps the success message from also being sent.
						int statues = json.getInt("status");
						if(statues != 1){
							Globle.FAIL_MESSAGE.put(1000, json.getString("error_message"));
							Message msg_listData = new Message();
							msg_listData.what = Globle.MESSAGETYPE_FAIL;
							handler.sendMessage(msg_listData);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg_listData = new Message();
						msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
						handler.sendMessage(msg_listData);
						return;
					}
				// Reached only when status equals 1.
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_SUCESS;
				handler.sendMessage(msg_listData);
				}
				}
			};
		}.start();
	}
	AlertDialog dialog;
	/**
	 * Keeps the latest dialog in the field; its only button simply dismisses it.
	 */
	public void WarningItem() {
		dialog = new AlertDialog.Builder(this).setMessage(R.string.customer_service_tips)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}
}
