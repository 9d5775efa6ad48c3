/*
 * Runs a settings screen whose five text entries open the profile editor, open password reset,
 * switch user, or bind and unbind two microblog accounts. Each binding label is chosen from a
 * stored token. A non-null, non-empty token shows the unbind text, and anything else shows the
 * bind text. Tapping a binding entry either clears that token or starts authorization. On open, an
 * empty Globle.mobile_phone triggers a prompt that leads to UpdateUserInfo. Switching user blanks
 * the saved identity and returns to Login.
 */
package com.cn.jalvazo.calender.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.activities.login.Login;
import com.cn.jalvazo.calender.activities.login.ResetPWD;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.publicview.oauthsina.AccessTokenKeeper;
import com.cn.jalvazo.calender.publicview.oauthsina.SinaApprove;
import com.cn.jalvazo.calender.publicview.oauthtencent.TencentApprove;
import com.tencent.weibo.sdk.android.api.util.Util;

/**
 * 
 * 设置：个人资料、修改密码、切换用户及微博绑定
 * 
 */
public class SettingRewrite extends Activity {
	SharedPreferences user_Preferences;
	TextView person;
	TextView update;
	TextView change;
	TextView tencent;
	TextView sina;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_rewrite);
		// This is the same preference file that UpdateUserInfo writes profile fields into.
		user_Preferences = getSharedPreferences("user_Preferences", MODE_PRIVATE);
		init();
		// Globle.mobile_phone must be non-null here, because equals is called on it. Only an empty
		// string shows the prompt.
		if (Globle.mobile_phone.equals("")) {
			AlertDialog dialog = new AlertDialog.Builder(SettingRewrite.this).create();
			dialog.setTitle("提示");
			dialog.setMessage("您尚未完善你的资料，是否现在需要完善！");
			dialog.setButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), UpdateUserInfo.class);
					startActivity(intent);
				}
			});
			dialog.setButton2("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Any exception from show() is swallowed, so the screen still opens without the
			// prompt.
			try {
				dialog.show();
			} catch (Exception e) {
			}
		}
	}

	public void init() {
		person = (TextView) findViewById(R.id.setting_persioner);
		update = (TextView) findViewById(R.id.setting_password);
		change = (TextView) findViewById(R.id.setting_changeuer);
		tencent = (TextView) findViewById(R.id.setting_tencent);
		sina = (TextView) findViewById(R.id.setting_sina);
		
		/////根据新浪、腾讯的授权状态分别显示解绑或绑定
		String token_sina = AccessTokenKeeper.readAccessToken(this).getToken();
		String token_tencent = Util.getSharePersistent(this, "ACCESS_TOKEN");
		if(token_tencent!=null&&!"".equals(token_tencent)){
			tencent.setText("解绑腾讯微博");
		}else {
			tencent.setText("绑定腾讯微博");
		}
		
		if(token_sina!=null&& !"".equals(token_sina)){
			sina.setText("解绑新浪微博");
		}else {
			sina.setText("绑定新浪微博");
		}
		Listenser listener = new Listenser();
		person.setOnClickListener(listener);
		update.setOnClickListener(listener);
		change.setOnClickListener(listener);
		tencent.setOnClickListener(listener);
		sina.setOnClickListener(listener);
	}
	/**
	 * Only the Tencent label is re-read after a returned result; the Sina entry is instead handed
	 * to SinaApprove when binding starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String token_tencent = Util.getSharePersistent(this, "ACCESS_TOKEN");
		if(token_tencent!=null&&!"".equals(token_tencent)){
			tencent.setText("解绑腾讯微博");
		}else {
			tencent.setText("绑定腾讯微博");
		}
		
	}
	/**
	 * A single listener serves all five entries and picks the action by comparing the tapped view
	 * by identity with each field.
	 */
	class Listenser implements View.OnClickListener {
		public void onClick(View v) {
			if (person == v) {
				Intent intent = new Intent(SettingRewrite.this, UpdateUserInfo.class);
				startActivity(intent);
			} else if (update == v) {
				Intent intent = new Intent(SettingRewrite.this, ResetPWD.class);
				startActivity(intent);
			} else if (change == v) {
				// The name and id are overwritten with empty strings rather than removed. finish()
				// then drops this screen, so Back from Login does not return here.
				SharedPreferences.Editor editor = user_Preferences.edit();
				editor.putString("user_name", "");
				editor.putString("user_id", "");
				editor.commit();
				Intent intent = new Intent(SettingRewrite.this, Login.class);
				startActivity(intent);
				finish();
			}else if (sina == v) {
				String token_sina = AccessTokenKeeper.readAccessToken(SettingRewrite.this).getToken();
				// This relies on the activity having a parent activity, because getParent() is
				// used both for the finishing check and as the context for SinaApprove. Nothing
				// happens while the parent is finishing.
				if(!getParent().isFinishing()){
					/////解绑 绑定Authorization
					if(token_sina!=null&& !"".equals(token_sina)){
						AccessTokenKeeper.clear(SettingRewrite.this);
						sina.setText("绑定新浪微博");
					}else{
						SinaApprove.getInstance(getParent()).getSinaApprove(sina);
					}
				}
			}else if (tencent == v) {
				String token_tencent = Util.getSharePersistent(SettingRewrite.this, "ACCESS_TOKEN");
						if(token_tencent!=null&&!"".equals(token_tencent)){
							// Unbinding clears the SDK's shared persistence for this context and
							// updates the label at once, without waiting for a result.
							Util.clearSharePersistent(SettingRewrite.this);
							tencent.setText("绑定腾讯微博");
						}else {//没有绑定
							TencentApprove.getInstance(SettingRewrite.this).SendAuth(tencent);
						}
				
			}
		}
	}

}
