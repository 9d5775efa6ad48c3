/*
 * Lets a user request a password-retrieval code by email. The send button shows a cancelable
 * progress dialog, disables itself and runs SendCode on a background thread. That thread checks
 * the email field and connectivity, posts the form to the retrievepwd endpoint and parses the JSON
 * reply. It reports every outcome as a Message to handler_regist, which runs on the main thread,
 * closes the dialog and shows a toast or finishes the screen. Failure text travels through the
 * shared Globle.FAIL_MESSAGE map under key 1000: the thread writes it before posting and the
 * handler reads it afterwards.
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

/**
 * 找回密码 
 */

public class ForgotPWD extends Activity implements View.OnClickListener {
	private Button return_btn;

	private Button send_btn, next_btn; // 发送, 下一步

	private EditText email_et, verification_code_et;// 邮箱//验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgotpwd);

		init();

	}

	/**
	 * Looks up the views of the forgotpwd layout and makes this activity the one click listener
	 * for all three buttons; it must run after setContentView, or the lookups find nothing.
	 */
	public void init() {

		return_btn = (Button) findViewById(R.id.return_back_forgotpwd);

		send_btn = (Button) findViewById(R.id.send_btn);

		next_btn = (Button) findViewById(R.id.next_btn);

		email_et = (EditText) findViewById(R.id.email_edit);

		verification_code_et = (EditText) findViewById(R.id.verification_code_edit);

		return_btn.setOnClickListener(this);

		send_btn.setOnClickListener(this);

		next_btn.setOnClickListener(this);

	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.return_back_forgotpwd:

			finish();

			break;

		case R.id.send_btn:

			// The dialog is assigned before SendCode starts because handler_regist cancels
			// progressDialog on every message it receives.
			progressDialog = ProgressDialog.show(this, null,

			getString(R.string.send_prompt));

			progressDialog.setCancelable(true);

			Basic_Util.getInstance().makeButtonLoseEfficacy(send_btn);

			SendCode();

			break;

		case R.id.next_btn:

			progressDialog = ProgressDialog.show(this, null,

			getString(R.string.verification_prompt));

			progressDialog.setCancelable(true);

			Basic_Util.getInstance().makeButtonLoseEfficacy(next_btn);

			break;
		}
	}

	/**
	 * Shared between onClick, which creates it, and handler_regist, which cancels it.
	 */
	private ProgressDialog progressDialog = null;// 不确定的进度条
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may show
	 * toasts and call finish(); the worker thread only posts messages.
	 */
	Handler handler_regist = new Handler() {

		public void handleMessage(Message msg) {

			progressDialog.cancel();

			switch (msg.what) {

			case Globle.MESSAGETYPE_SUCESS:

				// On success msg.obj carries the server's error_message text, shown as the
				// confirmation.
				Toast.makeText(ForgotPWD.this, (String) msg.obj, Toast.LENGTH_SHORT).show();

				finish(); // 返回上一页

				break;
				
			case Globle.MESSAGETYPE_NO_CONNECT:

				Toast.makeText(ForgotPWD.this, Globle.FAIL_MESSAGE.get(101),
						Toast.LENGTH_SHORT).show();

				break;

			case Globle.MESSAGETYPE_NULL_STRING:

				Toast.makeText(ForgotPWD.this, Globle.FAIL_MESSAGE.get(201),
						Toast.LENGTH_SHORT).show();

				break;
         
			case Globle.MESSAGETYPE_FAIL:

				// Shows whatever the worker last stored under key 1000, so every FAIL path must
				// put its text before sending.
				Toast.makeText(ForgotPWD.this, Globle.FAIL_MESSAGE.get(1000),
						Toast.LENGTH_LONG).show();

				break;

			case Globle.MESSAGETYPE_EXCEPTION:

				Toast.makeText(ForgotPWD.this, Globle.FAIL_MESSAGE.get(315),
						Toast.LENGTH_SHORT).show();

				break;
			}

		}

	};
	private void SendCode() {

		new Thread() {

			public void run() {

				String userName = email_et.getText().toString().trim();

				// trim() makes input of only spaces count as empty.
				if (userName == null || userName.equals("")) {

					// Copies a prepared message into slot 1000 so the generic FAIL case in the
					// handler can display it.
					Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(304));

					Message msg_listData = new Message();

					msg_listData.what = Globle.MESSAGETYPE_FAIL;

					handler_regist.sendMessage(msg_listData);

				} else if (!Basic_Util.getInstance().isEmail(userName)) {

					Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(311));

					Message msg_listData = new Message();

					msg_listData.what = Globle.MESSAGETYPE_FAIL;

					handler_regist.sendMessage(msg_listData);

				} else {

					Http_util http = Http_util.getInstance();

					// A null connection name means no network, so no request is attempted.
					if (http.getInternet_ConnectionName(ForgotPWD.this) == null) {

						Message msg_listData = new Message();

						msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;

						handler_regist.sendMessage(msg_listData);

					} else {

						Map<String, String> parms = new HashMap<String, String>();
						
						parms.put("username", userName);

						parms.put("groupName", "ibm");
						
						parms.put("channelID", "2");
						
						parms.put("api", "retrievepwd");
						
						parms.put("visitor", userName);

		
		 
			 if (Basic_Util.getInstance().isEmail(userName)) {
	
				parms.put("authority", userName.substring(userName.indexOf("@") + 1,userName.length()));
			 }	
			 
						// Blocks this worker thread until the request completes; a null result is
						// reported as an empty response.
						String result = http.execute( "http://calendar.example/calendar/index.php/app/retrievepwd",parms, 1);

						if (null == result) {

							Message msg_listData = new Message();

							Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));

							msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;

							handler_regist.sendMessage(msg_listData);

						} else {

							Log.v("发送验证码获取结果", result);

							String message = null;

							try {

								JSONObject json = new JSONObject(result);

								int statues = json.getInt("status");

								// error_message is read before status is checked, so a reply
								// without that key throws JSONException and is reported as
								// NULL_STRING even when status is 1.
								message = json.getString("error_message");

								if (statues != 1) {

									Globle.FAIL_MESSAGE.put(1000, message);

									Message msg_listData = new Message();

									msg_listData.what = Globle.MESSAGETYPE_FAIL;

									handler_regist.sendMessage(msg_listData);

									return;
								}
							} catch (JSONException e) {

								e.printStackTrace();

								// Replies that are not valid JSON reuse the empty-response
								// message.
								handler_regist.sendEmptyMessage(Globle.MESSAGETYPE_NULL_STRING);

								return;
							}

							Message msg_listData = new Message();

							msg_listData.obj = message;

							msg_listData.what = Globle.MESSAGETYPE_SUCESS;

							handler_regist.sendMessage(msg_listData);
						}
					}

				}
			}

		}.start();

	}

}
