// Stand-in for the Sina Weibo SDK's Weibo entry object: only the instance handed to SsoHandler.
package com.weibo.sdk.android;

public class Weibo {

	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}
}
