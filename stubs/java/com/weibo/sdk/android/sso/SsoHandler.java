// Stand-in for the Sina Weibo SDK's SsoHandler: sign-in with no client and no page. authorize()
// grants a new random token valid for seven days at once, through the listener's onComplete.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

	private static final String EXPIRES_IN = String.valueOf(7 * 24 * 3600);

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}
}
