// Stand-in for the Baidu map search SDK: a place search by city and keyword. It asks the stand-in
// server (GET http://map.example/place/search?city=..&keyword=..) on a background thread and hands
// the places to its listener on the main thread; a failed request gives an empty list and an error.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceSearch {

	public static final String SEARCH_URL = "http://map.example/place/search";

	/** A place found: its name and address. */
	public static class Place {
		public final String name;
		public final String address;

		Place(String name, String address) {
			this.name = name;
			this.address = address;
		}
	}

	public interface Listener {
		/** error is 0 on success; otherwise places is empty. */
		void onResult(List<Place> places, int error);
	}

	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PlaceSearch(Listener listener) {
		this.listener = listener;
	}

	public void search(final String city, final String keyword) {
		new Thread() {
			public void run() {
				final List<Place> places = new ArrayList<Place>();
				int error = 0;
				try {
					places.addAll(request(city, keyword));
				} catch (Exception e) {
					error = 1;
				}
				final int result = error;
				handler.post(new Runnable() {
					public void run() {
						listener.onResult(places, result);
					}
				});
			}
		}.start();
	}

	private static List<Place> request(String city, String keyword) throws Exception {
		URL url = new URL(SEARCH_URL + "?city=" + URLEncoder.encode(city, "UTF-8")
				+ "&keyword=" + URLEncoder.encode(keyword, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			if (json.getInt("status") != 0)
				throw new Exception("status " + json.getInt("status"));
			JSONArray results = json.getJSONArray("results");
			List<Place> places = new ArrayList<Place>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject item = results.getJSONObject(i);
				places.add(new Place(item.getString("name"), item.optString("address")));
			}
			return places;
		} finally {
			conn.disconnect();
		}
	}
}
