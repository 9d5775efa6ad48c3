/*
 * Stores and restores tokens in one private SharedPreferences file. keepAccessToken writes the
 * Sina Weibo user name, token and absolute expiry in milliseconds. readAccessToken turns these
 * back into an Oauth2AccessToken with the seconds left, and clear removes those three keys.
 */
package com.cn.jalvazo.calender.publicview.oauthsina;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 新浪微博token的存取；腾讯微博的过期时间由TencentApprove写入同一文件
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	/**
	 * 保存新浪微博的token和过期时间
	 */
	public static void keepAccessToken(Context context, String userName,
			Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("sina_username", userName);
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		editor.commit();
	}

	/**
	 * 清空新浪微博的token
	 */
	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove("sina_username");
		editor.remove("token");
		editor.remove("expiresTime");
		// The Tencent expiry key is not among those removed.
		editor.commit();
	}

	/**
	 * 读取新浪微博的token，未绑定时token为""
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Stored expiry minus now, in seconds: an expiry 7,200,000 ms ahead gives 7200. With
		// nothing stored, the default 0 gives a large negative value.
		long expiresIn = (pref.getLong("expiresTime", 0) - System
				.currentTimeMillis()) / 1000;
		return new Oauth2AccessToken(pref.getString("token", ""),
				String.valueOf(expiresIn));
	}

	/**
	 * 腾讯微博授权的过期时间（毫秒）
	 */
	public static long getTencentExpiresTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		// 0 when the key was never written.
		return pref.getLong("TencentexpiresTime", 0);
	}
}
