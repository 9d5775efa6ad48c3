/*
 * Lets a signed-in user change their password. ResetPWDThread checks the typed old password
 * against Globle.password, validates the new password and its confirmation, and sends a resetpwd
 * request for Globle.USER_ID. When the server reports success, the new password is stored under
 * "password" in the private "user_Preferences" file, then Login is opened and this screen
 * finishes. Every path of the thread sends exactly one message to handler_ResetPWD, which cancels
 * the progress dialog and shows a toast. Failure text is passed by writing Globle.FAIL_MESSAGE key
 * 1000 before sending MESSAGETYPE_FAIL.
 */
package com.cn.jalvazo.calender.activities.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ResetPWD extends Activity implements View.OnClickListener{

	private Button return_btn;
	private Button reset_btn;
	private EditText oldpwd_et;
	private EditText newpwd_et;
	private EditText comfigpwd_et;
	private ProgressDialog progressDialog = null;
	/**
	 * Opened in onCreate, before any click can start the worker, and written only after the server
	 * accepts the change.
	 */
	SharedPreferences user_Preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpwd);
		init();
		user_Preferences = getSharedPreferences("user_Preferences", MODE_PRIVATE);
		
	}
	
	public void init(){
		return_btn = (Button) findViewById(R.id.return_back_resetpwd);
		reset_btn = (Button) findViewById(R.id.reset_btn);
		oldpwd_et = (EditText) findViewById(R.id.oldpassword_edit);
		newpwd_et = (EditText) findViewById(R.id.newpassword_edit);
		comfigpwd_et = (EditText) findViewById(R.id.confimpassword_edit);
		
		return_btn.setOnClickListener(this);
		reset_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.return_back_resetpwd:
			finish();
			break;
		case R.id.reset_btn:
			// The dialog is shown before the thread starts, so handler_ResetPWD always has a
			// dialog to cancel.
			progressDialog = ProgressDialog.show(ResetPWD.this,
					null,getString(R.string.regist_prompt));
			progressDialog.setCancelable(true);
			Basic_Util.getInstance().makeButtonLoseEfficacy(reset_btn);
			new ResetPWDThread().start();//请求后台
			break;

		default:
			break;
		}
			
	}
	class ResetPWDThread extends Thread{
		
		public void run(){
			// Only the old password is trimmed before comparing, so " abc " matches a stored
			// "abc"; the new passwords are taken exactly as typed.
			String oldpwd = oldpwd_et.getText().toString().trim();
			String newpwd = newpwd_et.getText().toString();
			String newpwd_conf = comfigpwd_et.getText().toString();
			
			if(oldpwd == null || oldpwd.equals("")){
				Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(103));
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_ResetPWD.sendMessage(msg_listData);
			}else{
				
				// Both conditions must hold: the in-memory Globle.password must be non-empty and
				// must equal the typed value. If Globle.password is empty, every attempt goes to
				// the else branch at the end.
				if(!Globle.password.equals("") && oldpwd.equals(Globle.password)){
					// After the old password passes, the order is: new password non-empty,
					// confirmation non-empty, then equality; the first failure stops the rest.
					if(newpwd == null || newpwd.equals("")){
						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(104));
						Message msg_listData = new Message();
						msg_listData.what = Globle.MESSAGETYPE_FAIL;
						handler_ResetPWD.sendMessage(msg_listData);
					}else{
							if(newpwd_conf == null || newpwd_conf.equals("")){
								Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(105));
								Message msg_listData = new Message();
								msg_listData.what = Globle.MESSAGETYPE_FAIL;
								handler_ResetPWD.sendMessage(msg_listData);
							}else{
								if(!newpwd_conf.equals(newpwd)){
									Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(106));
									Message msg_listData = new Message();
									msg_listData.what = Globle.MESSAGETYPE_FAIL;
									handler_ResetPWD.sendMessage(msg_listData);
								}else{
									Http_util http = Http_util.getInstance();
									// A null connection name means no network, and no request is
									// sent.
									if(http.getInternet_ConnectionName(ResetPWD.this) == null){
										Message msg_listData = new Message();
										msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;
										handler_ResetPWD.sendMessage(msg_listData);
									}else{
										// The request identifies the account by the global USER_ID
										// and USER_NAME, such as Registe sets, not by anything
										// typed on this screen.
										Map<String,String> parms = new HashMap<String, String>();
										parms.put("uid", Globle.USER_ID);
										parms.put("newPassword", newpwd);
										parms.put("groupName", "ibm");
										parms.put("api", "resetpwd");
										parms.put("channelID", "2");
										parms.put("visitor", Globle.USER_NAME);
										// mail domain of the user name
										if(Basic_Util.getInstance().isEmail(Globle.USER_NAME))
											parms.put("authority",Globle.USER_NAME.substring(Globle.USER_NAME.indexOf("@")+1, Globle.USER_NAME.length()));
										
										String result = http.execute("https://calendar.example/calendar/index.php/app/resetpwd", parms,1);
										// A null response is reported as MESSAGETYPE_NULL_STRING,
										// and the text for key 201 is also copied into slot 1000.
										if(result == null){
											Message msg_listData = new Message();
											Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));
											msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
											handler_ResetPWD.sendMessage(msg_listData);
										}else{
											Log.v("修改密码获取结果",result);
											JSONObject json = null;
											try {
												json = new JSONObject(result);
												int statues = json.getInt("status");
												// error_message is read before the status test, so a
												// reply missing it fails through the JSONException
												// branch even with status 1.
												String message = json.getString("error_message");
												if(statues != 1){
													Globle.FAIL_MESSAGE.put(1000, message);
													Message msg_listData = new Message();
													msg_listData.what = Globle.MESSAGETYPE_FAIL;
													handler_ResetPWD.sendMessage(msg_listData);
													return;
												}
												// The preference is written only after status 1.
												// commit writes synchronously on this worker thread
												// before the success message is sent.
												SharedPreferences.Editor editor = user_Preferences.edit();
												editor.putString("password", newpwd);
												editor.commit();
											} catch (JSONException e) {
												e.printStackTrace();
												handler_ResetPWD.sendEmptyMessage(Globle.MESSAGETYPE_NULL_STRING);
												return;
											}
											Message msg_listData = new Message();
											msg_listData.what = Globle.MESSAGETYPE_SUCESS;
											// The success text comes from the "data" field; if
											// reading it throws, obj stays null and the success
											// message is still sent.
											try{
												msg_listData.obj = json.getString("data");
											}catch(Exception e){}
											handler_ResetPWD.sendMessage(msg_listData);
										}
									}
								}
							}
						
					}
				}else{
					// A mismatch, or an empty Globle.password, puts a fixed old-password message
					// directly into slot 1000.
					Globle.FAIL_MESSAGE.put(1000, "旧密码不正确");
					Message msg_listData = new Message();
					msg_listData.what = Globle.MESSAGETYPE_FAIL;
					handler_ResetPWD.sendMessage(msg_listData);
				}
			}
		}
	}
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there.
	 */
	Handler handler_ResetPWD = new Handler(){
		
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch(msg.what){
			case Globle.MESSAGETYPE_SUCESS:
				Toast.makeText(ResetPWD.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				// On success this screen is replaced by Login rather than returning to the
				// previous one.
				startActivity(new Intent(ResetPWD.this,Login.class));
				finish();
				break;
			case Globle.MESSAGETYPE_NO_CONNECT:
				Toast.makeText(ResetPWD.this,Globle.FAIL_MESSAGE.get(101) , Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_NULL_STRING:
				Toast.makeText(ResetPWD.this,Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_FAIL:
				Toast.makeText(ResetPWD.this,Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_EXCEPTION:
				Toast.makeText(ResetPWD.this,Globle.FAIL_MESSAGE.get(315), Toast.LENGTH_SHORT).show();
				break;
			}
				
		}
	};

}
