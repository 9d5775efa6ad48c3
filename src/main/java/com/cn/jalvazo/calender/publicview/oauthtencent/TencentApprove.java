/*
 * Starts Tencent Weibo authorization through the SDK's SSO helper and falls back to the SDK's
 * Authorize activity when the client app is missing or its version does not match. SendAuth first
 * writes the user name and an expiry one week ahead into "com_weibo_sdk_android" preferences, then
 * reads the app key and secret from the SDK config and calls auth. On success the listener saves
 * the token, expiry, open id, nickname, client id and authorization time through
 * Util.saveSharePersistent. Only one instance exists; its context comes from the first getInstance
 * call and must be an Activity for the fallback to start.
 */
package com.cn.jalvazo.calender.publicview.oauthtencent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.golble.Globle;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

public class TencentApprove {

	private static TencentApprove Approve = null;
	private Context context = null;
	TextView tencent;

	public static TencentApprove getInstance(Context context) {
		synchronized (TencentApprove.class) {
			if (Approve == null) {
				Approve = new TencentApprove(context);
			}
		}
		return Approve;
	}

	private TencentApprove(Context context) {
		this.context = context;
	}

	public void SendAuth(TextView tv) {
		tencent = tv;
		System.out.println("OPENID:"+Util.getSharePersistent(context, "OPEN_ID"));
		SharedPreferences pref = context.getSharedPreferences(
				"com_weibo_sdk_android", Context.MODE_APPEND);
		// 使用SharedPreferences进行数据的持久化存储
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("username", Globle.USER_NAME);
		// 3600000 * 24 * 7 = 604,800,000 ms, exactly seven days; the product still fits in an int
		// before it is added to the long time.
		long expires = System.currentTimeMillis() + 3600000 * 24 * 7;
		editor.putLong("TencentexpiresTime", expires);
		editor.commit();
		// Long.valueOf throws NumberFormatException if APP_KEY is missing or not numeric, and in
		// that case auth is never reached.
		long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
		String app_secret = Util.getConfig().getProperty("APP_KEY_SEC");
		auth(appid, app_secret);
	}

	private void auth(long appid, String app_secret) {
		// The application context is used for toasts and stored values, so these calls do not
		// depend on the Activity.
		Context appContext = context.getApplicationContext();
		AuthHelper.register(context, appid, app_secret, new OnAuthListener() {

			// 未安装腾讯微博时，改用Authorize页面授权
			@Override
			public void onWeiBoNotInstalled() {
				// Request code 1 lets the hosting Activity recognise the Authorize result in
				// onActivityResult.
				Intent i = new Intent(context, Authorize.class);
				((Activity) context).startActivityForResult(i, 1);
			}

			// 腾讯微博版本不匹配时，改用Authorize页面授权
			@Override
			public void onWeiboVersionMisMatch() {
				Intent i = new Intent(context, Authorize.class);
				((Activity) context).startActivityForResult(i, 1);

				System.out.println("onWeiboVersionMisMatch");
			}

			// 授权失败
			@Override
			public void onAuthFail(int result, String err) {
				Toast.makeText(appContext, "result : " + result,
						1000).show();
				System.out.println("onAuthFail");
			}

			// 授权成功。可以获得：Openid,Accesstoken,如果应用需要可以通过Openid,Accesstoken去访问腾讯微博相关的接口。
			// 授权成功后，请保护好这三个重要的信息,不要泄露给其他应用程序或他人。
			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				Toast.makeText(appContext, "腾讯微博授权成功！",
						1000).show();
				// Each value is written as a string; expiresIn is converted with String.valueOf.
				Util.saveSharePersistent(appContext,
						"ACCESS_TOKEN", token.accessToken);
				Util.saveSharePersistent(appContext,
						"EXPIRES_IN", String.valueOf(token.expiresIn));
				Util.saveSharePersistent(appContext, "OPEN_ID",
						token.openID);
				// The refresh token is saved as an empty string, which replaces any value stored
				// earlier.
				Util.saveSharePersistent(appContext,
						"REFRESH_TOKEN", "");
				Util.saveSharePersistent(appContext, "NICK", name);
				Util.saveSharePersistent(appContext, "CLIENT_ID",
						Util.getConfig().getProperty("APP_KEY"));
				// Dividing the current milliseconds by 1000 stores the authorization time in whole
				// seconds.
				Util.saveSharePersistent(appContext,
						"AUTHORIZETIME",
						String.valueOf(System.currentTimeMillis() / 1000L));
			}

		});
		// register comes first so that the listener is in place before auth starts the flow.
		AuthHelper.auth(context, "");
	}
}
