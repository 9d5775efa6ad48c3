// Stand-in for the Tencent Weibo SDK's Util: the sign-in values kept in SharedPreferences, and the
// app's credentials read from config.properties (APP_KEY, numeric, and APP_KEY_SEC) on the class path.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Util {

	private static final String PREFS = "tencent_weibo_sdk";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored value, or null when none is stored. */
	public static String getSharePersistent(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveSharePersistent(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void clearSharePersistent(Context context) {
		prefs(context).edit().clear().commit();
	}

	public static Properties getConfig() {
		Properties config = new Properties();
		InputStream in = Util.class.getResourceAsStream("/config.properties");
		if (in != null) {
			try {
				config.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return config;
	}
}
