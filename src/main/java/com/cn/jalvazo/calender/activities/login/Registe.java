/*
 * Collects a user name, a password and its repeat, checks them on a worker thread and posts a
 * registration request, reporting every outcome back to the UI thread through handler_regist. A
 * click on the register button shows a cancelable progress dialog and then starts regist_Data.
 * Each path of the worker sends exactly one message, and the handler cancels the dialog and shows
 * a toast for it. Failure text travels by writing it into Globle.FAIL_MESSAGE under key 1000
 * before sending MESSAGETYPE_FAIL. On success Globle.USER_ID and Globle.USER_NAME are set and the
 * screen finishes.
 */
package com.cn.jalvazo.calender.activities.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Registe extends Activity implements View.OnClickListener{

	private Button return_btn;
	private Button regist_btn;
	private EditText username_et;
	private EditText password_et;
	private EditText repeatpassword_et;
	/**
	 * Set by onClick just before the worker starts, so it is already non-null when handler_regist
	 * cancels it.
	 */
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registe);
		init();
	}
	
	public void init(){
		return_btn = (Button) findViewById(R.id.return_back_regist);
		regist_btn = (Button) findViewById(R.id.regist_btn);
		username_et = (EditText) findViewById(R.id.username_edit);
		password_et = (EditText) findViewById(R.id.password_edit);
		repeatpassword_et = (EditText) findViewById(R.id.repeatpassword_edit);
		return_btn.setOnClickListener(this);
		regist_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Basic_Util.getInstance().makeButtonLoseEfficacy(v);
		switch (v.getId()) {
		case R.id.return_back_regist:
			finish();
			break;
		case R.id.regist_btn:
			// The dialog is shown before regist_Data starts so that the handler's cancel call
			// always finds it.
			progressDialog = ProgressDialog.show(Registe.this,
					null,getString(R.string.regist_prompt));
			progressDialog.setCancelable(true);
			regist_Data();//请求后台
			break;

		default:
			break;
		}
			
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there, where toasts
	 * and finish must run.
	 */
	Handler handler_regist = new Handler(){
		
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch(msg.what){
			case Globle.MESSAGETYPE_SUCESS:
				// On success msg.obj carries the server's error_message field, which is used as
				// the confirmation text.
				Toast.makeText(Registe.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case Globle.MESSAGETYPE_NO_CONNECT:
				Toast.makeText(Registe.this,Globle.FAIL_MESSAGE.get(101), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_NULL_STRING:
				Toast.makeText(Registe.this,Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_SHORT).show();
				break;
			// Only this case reads key 1000; the other cases read fixed keys that the worker does
			// not overwrite, except 201, which is copied into 1000 as well.
			case Globle.MESSAGETYPE_FAIL:
				Toast.makeText(Registe.this,Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_LONG).show();
				break;
			case Globle.MESSAGETYPE_EXCEPTION:
				Toast.makeText(Registe.this,Globle.FAIL_MESSAGE.get(315), Toast.LENGTH_SHORT).show();
				break;
			}
				
		}
	};

	private void regist_Data(){
		new Thread(){
			
			public void run(){
				// Only the name is trimmed; the passwords are compared exactly, so "pw " and "pw"
				// do not match.
				String userName = username_et.getText().toString().trim();
				String userPassword = password_et.getText().toString();
				String userPassword_comfig = repeatpassword_et.getText().toString();
				
				if(userName == null || userName.equals("")){
					Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(107));
					Message msg_listData = new Message();
					msg_listData.what = Globle.MESSAGETYPE_FAIL;
					handler_regist.sendMessage(msg_listData);
				}else{
					if(!Basic_Util.getInstance().isEmail(userName)){
						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(111));
						Message msg_listData = new Message();
						msg_listData.what = Globle.MESSAGETYPE_FAIL;
						handler_regist.sendMessage(msg_listData);
					}else{
						if(userPassword == null || userPassword.equals("")){
							Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(108));
							Message msg_listData = new Message();
							msg_listData.what = Globle.MESSAGETYPE_FAIL;
							handler_regist.sendMessage(msg_listData);
						}else{
							if(userPassword_comfig == null || userPassword_comfig.equals("")){
								Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(109));
								Message msg_listData = new Message();
								msg_listData.what = Globle.MESSAGETYPE_FAIL;
								handler_regist.sendMessage(msg_listData);
							}else{
								if(!userPassword.equals(userPassword_comfig)){
									Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(110));
									Message msg_listData = new Message();
									msg_listData.what = Globle.MESSAGETYPE_FAIL;
									handler_regist.sendMessage(msg_listData);
								}else{
									Http_util http = Http_util.getInstance();
									// A null connection name is treated as no network, and no
									// request is sent.
									if(http.getInternet_ConnectionName(Registe.this) == null){
										//暂无网络连接
										Message msg_listData = new Message();
										msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;
										handler_regist.sendMessage(msg_listData);
									}else{
										Map<String,String> parms = new HashMap<String, String>();
										parms.put("username", userName);
										parms.put("password", userPassword);
										parms.put("groupName", "ibm");
										parms.put("channelID", "2");
										parms.put("api", "register");
										parms.put("visitor", userName);
										// mail domain of the user name
										if(Basic_Util.getInstance().isEmail(userName))
											parms.put("authority",userName.substring(userName.indexOf("@")+1, userName.length()));
										
										String result = http.execute("https://calendar.example/calendar/index.php/app/register", parms,1);
										// A null response is reported as MESSAGETYPE_NULL_STRING;
										// its text is also copied into slot 1000.
										if(result == null){
											Message msg_listData = new Message();
											Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));
											msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
											handler_regist.sendMessage(msg_listData);
										}else{
											Log.v("注册获取结果",result);
											JSONObject json = null;
											String message = null;
											try {
												json = new JSONObject(result);
												// error_message is read before status is tested, so
												// a reply without it ends in the JSONException
												// branch even when status is 1.
												int statues = json.getInt("status");
												message = json.getString("error_message");
												// Status 1 means success, and the data object's
												// user_id and user_name become the global session
												// values; any other status sends the server's
												// message as the failure text.
												if(statues == 1){
													JSONObject jsondata = json.getJSONObject("data");
													Globle.USER_ID = jsondata.getString("user_id");
													Globle.USER_NAME = jsondata.getString("user_name");
												}else{
													Globle.FAIL_MESSAGE.put(1000, message);
													Message msg_listData = new Message();
													msg_listData.what = Globle.MESSAGETYPE_FAIL;
													handler_regist.sendMessage(msg_listData);
													return;
												}
											} catch (JSONException e) {
												e.printStackTrace();
												handler_regist.sendEmptyMessage(Globle.MESSAGETYPE_NULL_STRING);
												return;
											}
											// Reached only when status was 1, because every other
											// branch above returns.
											Message msg_listData = new Message();
											msg_listData.obj = message;
											msg_listData.what = Globle.MESSAGETYPE_SUCESS;
											handler_regist.sendMessage(msg_listData);
										}
									}
								}
							}
						}
					}
					
				}
			}
			
		}.start();
	}
}
