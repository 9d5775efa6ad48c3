/*
 * Lets the user edit and save their profile. Five StringBuilders are filled from Globle and
 * placed, by reference, into the list items shown by UpdateUserInfo_Adapter, so whatever changes
 * those builders is exactly what Save reads. Save opens a progress dialog and starts
 * UpdateUserInfoThread. That thread validates the fields in a fixed order and reports the first
 * failure through Globle.FAIL_MESSAGE key 1000. Otherwise it posts the profile to the server. On
 * status 1 it copies four fields into Globle and user_Preferences before sending success.
 * handler_UpdateUserInfo closes the dialog on the main thread, shows the outcome, and finishes the
 * screen only on success.
 */
package com.cn.jalvazo.calender.activities.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.UserInfo_Item_Bean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.listview.RoundCornerListView;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 修改用户信息
 * 
 */
public class UpdateUserInfo extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Button return_btn;
	private Button save_btn;
	private RoundCornerListView listview;
	private ProgressDialog progressDialog = null;
	SharedPreferences user_Preferences;
	/**
	 * The builders are mutable and shared with the list items, so their contents at Save time are
	 * the edited values.
	 */
	private StringBuilder email = new StringBuilder();
	private StringBuilder username = new StringBuilder();
	private StringBuilder mobile = new StringBuilder();
	private StringBuilder company = new StringBuilder();
	private StringBuilder sector = new StringBuilder();
	/**
	 * The position must match strs: index i pairs a label with its builder, and the validation
	 * messages pick labels by the same index.
	 */
	private StringBuilder[] strbs = { email, username, mobile, company, sector };
	private String[] strs = { "登录邮箱", "姓名", "手机号码", "公司名称", "所属部门" };
	ArrayList<UserInfo_Item_Bean> arrayList = new ArrayList<UserInfo_Item_Bean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_userinfo);
		init();
		// This is assigned after init. The worker thread, the only reader, starts only after a
		// Save tap, so it is set by then.
		user_Preferences = getSharedPreferences("user_Preferences", MODE_PRIVATE);
	}

	public void init() {
		// append on fresh builders copies the current Globle values. init runs once per onCreate,
		// so the values are not appended twice.
		email.append(Globle.USER_NAME);
		username.append(Globle.nickname);
		mobile.append(Globle.mobile_phone);
		company.append(Globle.company);
		sector.append(Globle.dept);
		return_btn = (Button) findViewById(R.id.return_back);
		save_btn = (Button) findViewById(R.id.save_back);
		return_btn.setOnClickListener(this);
		save_btn.setOnClickListener(this);
		listview = (RoundCornerListView) findViewById(R.id.user_info);
		initData();
		listview.setAdapter(new UpdateUserInfo_Adapter(this, arrayList));
	}

	public void initData() {
		for (int i = 0; i < strs.length; i++) {

			UserInfo_Item_Bean bean = new UserInfo_Item_Bean();
			// Each row's label is its strs entry plus a colon; for example, index 1 becomes "姓名:".
			bean.setStr(strs[i] + ":");
			bean.setStrb(strbs[i]);
			arrayList.add(bean);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == return_btn) {
			finish();
		} else if (v == save_btn) {
			System.out.println("email:"+email.toString());
			System.out.println("username:"+username.toString());
			System.out.println("mobile:"+mobile.toString());
			System.out.println("company:"+company.toString());
			System.out.println("sector:"+sector.toString());
			// The dialog is created before the thread starts, because every handler branch cancels
			// it.
			progressDialog = ProgressDialog.show(this, null, getString(R.string.regist_prompt));
			progressDialog.setCancelable(true);
			Basic_Util.getInstance().makeButtonLoseEfficacy(save_btn);
			new UpdateUserInfoThread().start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	Handler handler_UpdateUserInfo = new Handler() {
		public void handleMessage(Message msg) {
			// Cancelled before the switch, so even unknown codes close the dialog.
			progressDialog.cancel();
			switch (msg.what) {
			case Globle.MESSAGETYPE_SUCESS:
				// Only the success message carries obj, set to "修改成功" by the thread.
				Toast.makeText(UpdateUserInfo.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case Globle.MESSAGETYPE_NO_CONNECT:
				Toast.makeText(UpdateUserInfo.this, Globle.FAIL_MESSAGE.get(101), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_NULL_STRING:
				Toast.makeText(UpdateUserInfo.this, Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_FAIL:
				Toast.makeText(UpdateUserInfo.this, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_EXCEPTION:
				Toast.makeText(UpdateUserInfo.this, Globle.FAIL_MESSAGE.get(315), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	class UpdateUserInfoThread extends Thread {
		public void run() {
			// The checks run in order, and only the first failure is reported. For example, an
			// empty name plus a malformed mobile shows just the name error. Email and mobile must
			// be non-empty and pass Basic_Util's format checks; company and sector only need to be
			// non-empty.
			if (email.length() <= 0) {
				Globle.FAIL_MESSAGE.put(1000, strs[0] + "不能为空");
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_UpdateUserInfo.sendMessage(msg_listData);
			} 
			else if(!Basic_Util.getInstance().isEmail(email.toString())){
				Globle.FAIL_MESSAGE.put(1000, strs[0] + "格式不正确");
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_UpdateUserInfo.sendMessage(msg_listData);
			}
			else if (username.length() <= 0) {
				Globle.FAIL_MESSAGE.put(1000, strs[1] + "不能为空");
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_UpdateUserInfo.sendMessage(msg_listData);
			} else if (mobile.length() <= 0) {
				Globle.FAIL_MESSAGE.put(1000, strs[2] + "不能为空");
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_UpdateUserInfo.sendMessage(msg_listData);
			} else if (!Basic_Util.getInstance().isPhone(mobile.toString())) {
				Globle.FAIL_MESSAGE.put(1000, strs[2] + "格式不正确");
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_UpdateUserInfo.sendMessage(msg_listData);
			}  else if (company.length() <= 0) {
				Globle.FAIL_MESSAGE.put(1000, strs[3] + "不能为空");
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_UpdateUserInfo.sendMessage(msg_listData);
			} else if (sector.length() <= 0) {
				Globle.FAIL_MESSAGE.put(1000, strs[4] + "不能为空");
				Message msg_listData = new Message();
				msg_listData.what = Globle.MESSAGETYPE_FAIL;
				handler_UpdateUserInfo.sendMessage(msg_listData);
			} else {
				Http_util http = Http_util.getInstance();
				// The network check runs only after all fields pass, so offline users still see
				// validation errors first.
				if (http.getInternet_ConnectionName(UpdateUserInfo.this) == null) {
					Message msg_listData = new Message();
					msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;
					handler_UpdateUserInfo.sendMessage(msg_listData);
				} else {
					Map<String, String> parms = new HashMap<String, String>();
					parms.put("group_name", "ibm");
					parms.put("uid", Globle.USER_ID);
					parms.put("dept", sector.toString());
					parms.put("nickname", username.toString());
					parms.put("mobile_phone", mobile.toString());
					parms.put("company", company.toString());
					parms.put("groupName", "ibm");
					parms.put("api", "resetPersonalInfo");
					parms.put("channelID", "2");
					parms.put("visitor", email.toString());
					if (Basic_Util.getInstance().isEmail(email.toString())) {
						parms.put("authority",
								email.substring(email.indexOf("@") + 1, email.length()));
					}
					// This uses the two-argument execute, and a null result is treated as an empty
					// reply.
					String result = http
							.execute(
									"http://app-server.example/calendar/index.php/app/resetPersonalInfo",
									parms);
					if (result == null) {
						Message msg_listData = new Message();
						Globle.FAIL_MESSAGE.put(1000, Globle.FAIL_MESSAGE.get(201));
						msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
						handler_UpdateUserInfo.sendMessage(msg_listData);
					} else {
						Log.v("修改用户获取结果", result);
						try {
							JSONObject json = new JSONObject(result);
							int status = json.getInt("status");
							// On any status other than 1, the server's error_message is stored for
							// the FAIL branch. The return happens before any local state changes.
							if (status != 1) {
								Globle.FAIL_MESSAGE.put(1000, json.getString("error_message"));
								Message msg_listData = new Message();
								msg_listData.what = Globle.MESSAGETYPE_FAIL;
								handler_UpdateUserInfo.sendMessage(msg_listData);
								return;
							} else {
								// Only company, nickname, mobile and dept are copied back. The
								// email is never written to Globle or to preferences.
								Globle.company = company.toString();
								Globle.nickname = username.toString();
								Globle.mobile_phone = mobile.toString();
								Globle.dept = sector.toString();
								SharedPreferences.Editor editor = user_Preferences.edit();
								editor.putString("company", Globle.company);
								editor.putString("nickname", Globle.nickname);
								editor.putString("mobile_phone", Globle.mobile_phone);
								editor.putString("dept", Globle.dept);
								// commit writes synchronously, so the preferences are saved before
								// the success message is sent.
								editor.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler_UpdateUserInfo.sendEmptyMessage(Globle.MESSAGETYPE_NULL_STRING);
							return;
						}
						// Reached only after status 1 and the preference commit. The handler then
						// shows the text and closes the screen.
						Message msg_listData = new Message();
						msg_listData.what = Globle.MESSAGETYPE_SUCESS;
						msg_listData.obj = "修改成功";
						handler_UpdateUserInfo.sendMessage(msg_listData);
					}
				}
			}
		};
	}

}
