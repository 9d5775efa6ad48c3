// Stand-in for the Tencent Weibo SDK's AuthHelper (sign-in through the Tencent Weibo client). There is
// no client to hand off to, so auth() always reports it as not installed, and the app falls back to
// the Authorize page.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {

	private static OnAuthListener listener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
		listener = authListener;
	}

	public static void auth(Context context, String url) {
		if (listener != null)
			listener.onWeiBoNotInstalled();
	}
}
