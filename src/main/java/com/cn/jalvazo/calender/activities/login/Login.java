/*
 * Entry screen that goes straight to MainActivity when the preferences hold a saved user name and
 * id. Otherwise it shows a form for email/password login, registration, password retrieval and
 * Tencent/Sina weibo shortcuts. Password login runs in LoginThread, which validates input, posts
 * to the login endpoint and copies the returned profile into Globle's static fields. Depending on
 * the remember checkbox, it then saves the profile to the preferences or wipes them. Every outcome
 * reaches handler_login on the main thread, which closes progressDialog and opens MainActivity or
 * shows a toast. Failure text passes through Globle.FAIL_MESSAGE key 1000. SNSLogin_sina and
 * SNSLogin_tencent use the same post-and-report path against the account-binding endpoint.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.MainActivity;
import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.oauthsina.AccessTokenKeeper;
import com.cn.jalvazo.calender.util.Basic_Util;
import com.tencent.weibo.sdk.android.api.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆功能
 */

public class Login extends Activity implements View.OnClickListener {

	private TextView findpwd_tv; // 找回密码

	private Button login_btn, regist_btn; // 登陆 注册

	private CheckBox rememberpwd_cbx; // 记住密码

	private EditText username_et, password_et; // 用户名 密码

	private ImageView tencent_image, sina_image; // 腾讯微博 新浪微博

	/**
	 * Private preferences file read by onCreate for auto-login, read by init for prefill, and
	 * written or cleared by LoginThread.
	 */
	SharedPreferences user_Preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		user_Preferences = getSharedPreferences("user_Preferences",MODE_PRIVATE);

		// Empty-string defaults keep these values non-null, so the check below really tests for
		// non-empty saved values.
		Globle.USER_NAME = user_Preferences.getString("user_name", "");

		Globle.USER_ID = user_Preferences.getString("user_id", "");

		// 判断是否存在用户
		if (Globle.USER_NAME != null && Globle.USER_NAME.length() > 0&& Globle.USER_ID != null && Globle.USER_ID.length() > 0) {

			// In this file user_name and user_id are written only when remember-password was
			// checked, so the rest of the profile is restored into Globle before MainActivity
			// opens.
			Globle.company = user_Preferences.getString("company", "");
			
			Globle.nickname = user_Preferences.getString("nickname", "");
			
			Globle.mobile_phone = user_Preferences.getString("mobile_phone", "");
			
			Globle.dept = user_Preferences.getString("dept", "");
			
			Globle.password = user_Preferences.getString("password", "");

			startActivity(new Intent(Login.this, MainActivity.class));

			// Removes login from the back stack so Back from MainActivity does not return here.
			finish(); // 结束登陆

		} else {

			init();

			Basic_Util.getInstance().getVersion_app(this);

		}

	}

	public void init() {

		username_et = (EditText) findViewById(R.id.username_edit);

		password_et = (EditText) findViewById(R.id.password_edit);

		// Prefills from the username/password keys, which hold what the user typed. These are
		// separate from user_name/user_id, which the server returns.
		username_et.setText(user_Preferences.getString("username", ""));

		password_et.setText(user_Preferences.getString("password", ""));

		login_btn = (Button) findViewById(R.id.login_btn);

		regist_btn = (Button) findViewById(R.id.regist_btn);

		rememberpwd_cbx = (CheckBox) findViewById(R.id.remeber_checkbox);

		findpwd_tv = (TextView) findViewById(R.id.find_textview);

		tencent_image = (ImageView) findViewById(R.id.tencent); // 腾讯微博

		sina_image = (ImageView) findViewById(R.id.sina); // 新浪微博

		login_btn.setOnClickListener(this);
		
		regist_btn.setOnClickListener(this);
		
		findpwd_tv.setOnClickListener(this);
		
		tencent_image.setOnClickListener(this);
		
		sina_image.setOnClickListener(this);
	}

	/**
	 * Every clicked view, not only buttons, goes through makeButtonLoseEfficacy before the
	 * dispatch.
	 */
	public void onClick(View v) {

		// 防止频繁点击
		Basic_Util.getInstance().makeButtonLoseEfficacy(v);

		Intent intent;

		switch (v.getId()) {

		case R.id.login_btn:

			// Assigned before LoginThread starts because handler_login cancels it on the first
			// message.
			progressDialog = ProgressDialog.show(Login.this, null,

			getString(R.string.login_prompt));

			progressDialog.setCancelable(true);

			new LoginThread().start();

			break;

		case R.id.regist_btn:

			intent = new Intent(this, Registe.class);

			startActivity(intent);

			break;

		case R.id.find_textview:

			intent = new Intent(this, ForgotPWD.class);

			startActivity(intent);

			break;

		// 通过第三方登陆
		case R.id.tencent:

			// The Tencent shortcut makes no server call: a stored access token plus a non-empty
			// Globle.USER_NAME is enough to open MainActivity.
			String tentoken = Util.getSharePersistent(this, "ACCESS_TOKEN");

			if (tentoken != null && !tentoken.equals("")) {

				if (Globle.USER_NAME != null && Globle.USER_NAME.length() > 0) {

					startActivity(new Intent(Login.this, MainActivity.class));

					finish();

				} else {

					Toast.makeText(getApplicationContext(), "微博登陆失败，请尝试普通登陆！",
							Toast.LENGTH_LONG).show();

				}

			} else {

				Toast.makeText(getApplicationContext(), "你未绑定微博账号，请登录后绑定腾讯微博！",
						Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.sina:

			// The Sina shortcut applies the same rule, with the token read through
			// AccessTokenKeeper.
			String token = AccessTokenKeeper.readAccessToken(this).getToken();

			if (token != null && !token.equals("")) {

				if (Globle.USER_NAME != null && Globle.USER_NAME.length() > 0) {

					startActivity(new Intent(Login.this, MainActivity.class));

					finish();

				} else {

					Toast.makeText(getApplicationContext(), "微博登陆失败，请尝试普通登陆！",
							Toast.LENGTH_LONG).show();

				}

			} else {

				Toast.makeText(getApplicationContext(), "你未绑定微博账号，请登录后绑定新浪微博！",
						Toast.LENGTH_LONG).show();
			}

			break;

		}

	}

	// 线程
	class LoginThread extends Thread {

		/**
		 * Runs off the main thread, so every result, including validation errors, is handed to
		 * handler_login rather than shown directly.
		 */
		public void run() {

			String userName = username_et.getText().toString().trim();

			// The password is not trimmed, so leading and trailing spaces are part of it.
			String userPassword = password_et.getText().toString();

			// Checks run in order: empty name, then non-email name, then empty password, and the
			// first failure is the only one reported.
			if (userName == null || userName.equals("")) {

				Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(107));

				Message msg_listData = new Message();

				msg_listData.what = Globle.MESSAGETYPE_FAIL;

				handler_login.sendMessage(msg_listData);

			} else if (!Basic_Util.getInstance().isEmail(userName)) {

				Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(111));

				Message msg_listData = new Message();

				msg_listData.what = Globle.MESSAGETYPE_FAIL;

				handler_login.sendMessage(msg_listData);

			} else if (userPassword == null || userPassword.equals("")) {

				Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(108));

				Message msg_listData = new Message();

				msg_listData.what = Globle.MESSAGETYPE_FAIL;

				handler_login.sendMessage(msg_listData);

			} else {

				Http_util http = Http_util.getInstance();

				if (http.getInternet_ConnectionName(Login.this) == null) {

					Message msg_listData = new Message();

					msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT; // 无网络

					handler_login.sendMessage(msg_listData);

				} else {
					
					Map<String, String> parms = new HashMap<String, String>();
					
					parms.put("username", userName);
					
					parms.put("password", userPassword);
					
					parms.put("groupName", "ibm");
					
					parms.put("api", "login");
					
					parms.put("channelID", "2");
					
					parms.put("visitor", userName);
 
					 if (Basic_Util.getInstance().isEmail(userName)) {

						parms.put("authority", userName.substring(userName.indexOf("@") + 1, userName.length()));
					 }

					 // Blocks this thread until the response arrives; null means no usable reply.
					 String result = http.execute("https://calendar.example/calendar/index.php/app/login", parms, 1);

					 if (result == null) {

						Message msg_listData = new Message();

						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));

						msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;

						handler_login.sendMessage(msg_listData);

					} else {

						Log.v("登录获取结果", result);

						try {

							JSONObject json = new JSONObject(result);

							int statues = json.getInt("status");

							// Any status other than 1 is a server-side refusal, and its
							// error_message becomes the toast text.
							if (statues != 1) {

								Globle.FAIL_MESSAGE.put(1000,json.getString("error_message"));

								Message msg_listData = new Message();

								msg_listData.what = Globle.MESSAGETYPE_FAIL;

								handler_login.sendMessage(msg_listData);

								return;
							}

							// A missing data object or profile key throws JSONException, which
							// stops before Globle is fully set, before the preferences change and
							// before success is posted.
							JSONObject jsondata = json.getJSONObject("data");

							Globle.USER_NAME = jsondata.getString("user_name");

							Globle.USER_ID = jsondata.getString("user_id");
							
							Globle.company = jsondata.getString("company");
							
							Globle.nickname = jsondata.getString("nickname");
							
							Globle.mobile_phone = jsondata.getString("mobile_phone");
							
							Globle.dept = jsondata.getString("dept");
							
							// Keeps the password as typed, since the server reply does not supply
							// it.
							Globle.password = userPassword;

							SharedPreferences.Editor editor = user_Preferences
									.edit();

							// Unchecked clears the whole preferences file, prefill keys included,
							// so the next launch shows an empty form and no auto-login.
							if (rememberpwd_cbx.isChecked()) {

								editor.putString("username", userName);

								editor.putString("password", userPassword);

								editor.putString("user_name", Globle.USER_NAME);

								editor.putString("user_id", Globle.USER_ID);

								editor.putString("company", Globle.company);
								
								editor.putString("nickname", Globle.nickname);
								
								editor.putString("mobile_phone", Globle.mobile_phone);
								
								editor.putString("dept", Globle.dept);
 
							} else {

								editor.clear();
							}

							// commit() writes synchronously on this thread, so the saved values
							// are on disk before success is posted.
							editor.commit();

						} catch (JSONException e) {

							e.printStackTrace();

							handler_login.sendEmptyMessage(Globle.MESSAGETYPE_NULL_STRING);

							return;
						}

						Message msg_listData = new Message();

						msg_listData.what = Globle.MESSAGETYPE_SUCESS;

						handler_login.sendMessage(msg_listData);
					}
				}
			}
		}
	}

	/**
	 * Created only by the password-login click; the weibo paths post to the handler without
	 * creating it.
	 */
	private ProgressDialog progressDialog = null;// 不确定的进度条

	Handler handler_login = new Handler() {

		public void handleMessage(Message msg) {

			// The null check covers messages from SNSLogin_sina and SNSLogin_tencent, which post
			// results without ever showing a dialog.
			if (progressDialog != null) {

				progressDialog.cancel();
			}

			switch (msg.what) {

			case Globle.MESSAGETYPE_SUCESS:

				startActivity(new Intent(Login.this, MainActivity.class));

				finish(); // 结束登陆

				break;
			case Globle.MESSAGETYPE_NO_CONNECT:

				Toast.makeText(Login.this, Globle.FAIL_MESSAGE.get(101),
						Toast.LENGTH_SHORT).show();

				break;

			case Globle.MESSAGETYPE_NULL_STRING:

				Toast.makeText(Login.this, Globle.FAIL_MESSAGE.get(201),
						Toast.LENGTH_SHORT).show();

				break;

			case Globle.MESSAGETYPE_FAIL:

				Toast.makeText(Login.this, Globle.FAIL_MESSAGE.get(1000),
						Toast.LENGTH_SHORT).show();

				break;

			case Globle.MESSAGETYPE_EXCEPTION:

				Toast.makeText(Login.this, Globle.FAIL_MESSAGE.get(315),
						Toast.LENGTH_SHORT).show();

				break;
			}

		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
   /**
    *  新浪微博登陆接口方法
    * @param userName
    * @param openid
    */
	private void SNSLogin_sina(final String userName,final String openid) {

		// Unlike LoginThread, this does no input checks and parses no profile: on status 1 it only
		// posts success, and Globle keeps whatever user values it already held.
		new Thread() {

			public void run() {
				
				 
				Http_util http = Http_util.getInstance();

				if (http.getInternet_ConnectionName(Login.this) == null) {

					Message msg_listData = new Message();

					msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT; // 无网络

					handler_login.sendMessage(msg_listData);

				} else {
					
					Map<String, String> parms = new HashMap<String, String>();
					
					parms.put("groupName", "ibm");
					
					parms.put("api", "http://calendar.example/calendar/index.php/app/getBindingAccount");
					
				    parms.put("channelID", "2");
				    
				    parms.put("visitor", userName);
				    
				    parms.put("openid", openid);
				    
				    Log.e("==========", userName +"   "+ userName.indexOf("@"));
 
					 // With no '@', indexOf gives -1 and the whole name is used, e.g. "alice"
					 // stays "alice"; with several, it keeps everything after the first one.
					 parms.put("authority",userName.substring(userName.indexOf("@") + 1));
					
					parms.put("platform", "sina");

					 // Uses the two-argument execute, unlike the login and retrieve requests.
					 String result = http.execute("http://calendar.example/calendar/index.php/app/getBindingAccount", parms);

					 if (result == null) {

						Message msg_listData = new Message();

						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));

						msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;

						handler_login.sendMessage(msg_listData);

					} else {

						Log.v("微博登录获取结果", result);

						try {

							JSONObject json = new JSONObject(result);

							int statues = json.getInt("status");

							if (statues != 1) {

								Globle.FAIL_MESSAGE.put(1000,json.getString("error_message"));

								Message msg_listData = new Message();

								msg_listData.what = Globle.MESSAGETYPE_FAIL;

								handler_login.sendMessage(msg_listData);

								return;
							}

						} catch (JSONException e) {

							e.printStackTrace();

							handler_login.sendEmptyMessage(Globle.MESSAGETYPE_NULL_STRING);

							return;
						}

						Message msg_listData = new Message();

						msg_listData.what = Globle.MESSAGETYPE_SUCESS;

						handler_login.sendMessage(msg_listData);
					}
				}

	
			}
		}.start();
		
		
		
		
	}
	
	/**
	 * 微博登录接口方法
	 * @param userName 用户名
	 * @param openid
	 */
	private void SNSLogin_tencent(final String userName,final String openid) {

		// Same flow as SNSLogin_sina, with platform set to tencent.
		new Thread() {

			public void run() {
				
				 				
				Http_util http = Http_util.getInstance();

				if (http.getInternet_ConnectionName(Login.this) == null) {

					Message msg_listData = new Message();

					msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT; // 无网络

					handler_login.sendMessage(msg_listData);

				} else {
					
					
				    Map<String, String> parms = new HashMap<String, String>();
					
					parms.put("groupName", "ibm");
					
					parms.put("api", "http://calendar.example/calendar/index.php/app/getBindingAccount");
					
				    parms.put("channelID", "2");
				    
				    parms.put("visitor", userName);
				    
				    parms.put("openid", openid);
				    
					parms.put("authority",userName.substring(userName.lastIndexOf("@") + 1));
					
					parms.put("platform", "tencent");

					 String result = http.execute("http://calendar.example/calendar/index.php/app/getBindingAccount", parms);

					 if (result == null) {

						Message msg_listData = new Message();

						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));

						msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;

						handler_login.sendMessage(msg_listData);

					} else {

						Log.v("腾讯微博登录获取结果", result);

						try {

							JSONObject json = new JSONObject(result);

							int statues = json.getInt("status");

							if (statues != 1) {

								Globle.FAIL_MESSAGE.put(1000,json.getString("error_message"));

								Message msg_listData = new Message();

								msg_listData.what = Globle.MESSAGETYPE_FAIL;

								handler_login.sendMessage(msg_listData);

								return;
							}

						} catch (JSONException e) {

							e.printStackTrace();

							handler_login.sendEmptyMessage(Globle.MESSAGETYPE_NULL_STRING);

							return;
						}

						Message msg_listData = new Message();

						msg_listData.what = Globle.MESSAGETYPE_SUCESS;

						handler_login.sendMessage(msg_listData);
					}
				}

	
			}
		}.start();
		
		
		
		
	}

}
