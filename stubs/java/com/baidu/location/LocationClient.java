// Stand-in for the Baidu LBS location SDK's LocationClient. It does no positioning: start() reports
// the city named by the system property "standin.location.city" (e.g. 杭州市) once to the registered
// listeners, on the main thread; with the property unset it reports nothing.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	public static final String CITY_PROPERTY = "standin.location.city";

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		final String city = System.getProperty(CITY_PROPERTY);
		if (city == null || city.length() == 0)
			return;
		handler.post(new Runnable() {
			public void run() {
				if (!started)
					return;
				BDLocation location = new BDLocation(city);
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
					listener.onReceiveLocation(location);
			}
		});
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}
}
