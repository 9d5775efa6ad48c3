// Stand-in for the Tencent Weibo SDK's Authorize page: no page and no network. It grants a new random
// token at once, stores it through Util as a passed sign-in is stored, and finishes with RESULT_OK.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.api.util.Util;

import java.util.UUID;

public class Authorize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.saveSharePersistent(this, "ACCESS_TOKEN", UUID.randomUUID().toString().replace("-", ""));
		Util.saveSharePersistent(this, "EXPIRES_IN", String.valueOf(7 * 24 * 3600));
		Util.saveSharePersistent(this, "OPEN_ID", UUID.randomUUID().toString().replace("-", ""));
		Util.saveSharePersistent(this, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
		Util.saveSharePersistent(this, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000L));
		setResult(RESULT_OK);
		finish();
	}
}
