/*
 * Starts Sina Weibo single sign-on authorization and, when it succeeds, saves the OAuth2 token
 * under the current user name and relabels a caller-supplied TextView. getInstance builds one
 * shared instance bound to the first Context it receives. getSinaApprove stores the TextView,
 * wraps that context (cast to Activity) in an SsoHandler and hands it an AuthDialogListener, whose
 * callbacks report each outcome by toast. SNSLogin posts binding parameters to the calendar server
 * on a worker thread and reports the result to handler_login as a message code.
 */
package com.cn.jalvazo.calender.publicview.oauthsina;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.util.Basic_Util;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaApprove {

	private static final String CONSUMER_KEY = "YOUR_SINA_APP_KEY";// 替换为开发者的appkey
	private static final String REDIRECT_URL = "http://calendar.example";
	public static final String TAG = "sinasdk";
	private Weibo mWeibo;
	/**
	 * Static and public, so other code can read the token; every onComplete replaces it, whether
	 * or not the new session is valid.
	 */
	public static Oauth2AccessToken accessToken;
	private static SinaApprove Approve = null;
	TextView fathertextview;

	private Context context = null;
	SsoHandler mSsoHandler;

	/**
	 * Only the first call's context is kept; later arguments are ignored. It must be an Activity,
	 * because getSinaApprove casts it.
	 */
	public static SinaApprove getInstance(Context context) {
		synchronized (SinaApprove.class) {
			if (Approve == null) {
				Approve = new SinaApprove(context);
			}
		}
		return Approve;
	}

	private SinaApprove(Context context) {
		this.context = context;
		// 构造weibo对象，需要应用appid和回调地址
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}

	/**
	 * The TextView is remembered so the listener can change its label once authorization succeeds.
	 */
	public void getSinaApprove(TextView tv) {
		fathertextview = tv;
		// 发起授权
		// 新浪微博客户端SSO授权，通过新建SsoHandler
		mSsoHandler = new SsoHandler((Activity) context, mWeibo);
		// The SsoHandler is kept in a field so the same handler object remains reachable after
		// authorize returns.
		mSsoHandler.authorize(new AuthDialogListener(context));
	}

	class AuthDialogListener implements WeiboAuthListener {
		Context context;
		Handler handler_uid = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0:
					break;
				}
			}
		};

		AuthDialogListener(Context context) {
			this.context = context;
		}

		@Override
		public void onComplete(Bundle values) {
			// Both values arrive as strings in the SDK's result bundle; Oauth2AccessToken derives
			// the expiry time from expires_in.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			// The token is persisted and the label changed only for a valid session; otherwise
			// nothing is stored and no message is shown.
			if (accessToken.isSessionValid()) {
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(accessToken.getExpiresTime()));
				// 通过shared preference来存储第三方用户的token信息
				AccessTokenKeeper.keepAccessToken(context, Globle.USER_NAME,
						accessToken);
				
				// The toast uses the application context, so it does not depend on the Activity
				// that started authorization.
				Toast.makeText(context.getApplicationContext(), "绑定成功", Toast.LENGTH_SHORT).show();
				fathertextview.setText("解绑新浪微博");
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(context.getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
			System.out.println("onError");
		}

		@Override
		public void onCancel() {
			Toast.makeText(context.getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
			System.out.println("onCancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(context.getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			System.out.println("onWeiboException");
		}

	}

	/**
	 * Reports by message code to handler_login: 2 when there is no connection name, 3 when the
	 * request returns null, 4 when the JSON status is not 1, and 1 otherwise.
	 */
	private void SNSLogin(String openid, String flag) {

		new Thread() {
			public void run() {
				int statues = 0;
				Http_util http = Http_util.getInstance();
				String netName = http.getInternet_ConnectionName(context);
				if (netName == null) {
					Message msg_listData = new Message();
					msg_listData.what = 2;
					handler_login.sendMessage(msg_listData);
				} else {
					Map<String, String> parms = new HashMap<String, String>();
					parms.put("uid", Globle.USER_ID);
					parms.put("username", Globle.USER_NAME);
					parms.put("groupName", "ibm");
					parms.put("api", "operOpenPlatform");
					parms.put("channelID", "2");
					parms.put("visitor", Globle.USER_NAME);
					parms.put("openid", openid);
					parms.put("platform", "sina");
					parms.put("flag", flag);
					if (Basic_Util.getInstance().isEmail(Globle.USER_NAME)) {
						String authority = Globle.USER_NAME.substring(
								Globle.USER_NAME.indexOf("@") + 1,
								Globle.USER_NAME.length());
						parms.put("authority", authority);
					}
					String result = http.execute(
							"http://calendar.example/calendar/index.php/app/operOpenPlatform",
							parms, 1);
					if (result == null) {
						Message msg_listData = new Message();
						// Slot 1000 of FAIL_MESSAGE is a shared scratch entry: it is filled here
						// on the worker thread and read back by case 4 of handler_login.
						Globle.FAIL_MESSAGE.put(1000,
								Globle.FAIL_MESSAGE.get(201));
						msg_listData.what = 3;
						handler_login.sendMessage(msg_listData);
					} else {
						Log.v("绑定微博获取结果", result);
						try {
							JSONObject json = new JSONObject(result);
							statues = json.getInt("status");
							if (statues != 1) {
								String errormessage = json
										.getString("error_message");
								Globle.FAIL_MESSAGE.put(1000, errormessage);
								Message msg_listData = new Message();
								msg_listData.what = 4;
								handler_login.sendMessage(msg_listData);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Message msg_listData = new Message();
						msg_listData.what = 1;
						handler_login.sendMessage(msg_listData);
					}
				}
			};
		}.start();

	}

	/**
	 * Created with the no-argument Handler constructor, it is bound to the Looper of the thread
	 * that builds SinaApprove, so its toasts run on that thread and not on the worker.
	 */
	Handler handler_login = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 登录成功
				break;
			case 2: // 网络中断
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(101),
						Toast.LENGTH_SHORT).show();
				break;
			case 3: // 接口错误
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(201),
						Toast.LENGTH_SHORT).show();
				break;
			case 4: // 接口错误
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(1000),
						Toast.LENGTH_SHORT).show();
				break;
			case 5: // 解析出错
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(315),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
