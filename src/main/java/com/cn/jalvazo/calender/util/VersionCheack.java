/*
 * Checks whether a newer build of the app is available. One shared instance reads the installed
 * versionCode, sends app and platform parameters to an update endpoint, and compares the returned
 * version_number against it. A higher server number stores its download link in download_url,
 * otherwise the field is emptied; callers read it from cheackVersion's return or getDownload_url.
 */
package com.cn.jalvazo.calender.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cn.jalvazo.calender.http.Http_util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheack {
	
	private static VersionCheack version_instant=null;
	private final String version_number="version_number";
	private final String download_link="download_link";

	private final String versioncheackUrl ="https://updates.example/version/getVerInfo";

	/**
	 * Returned by getCurrentVersion when the package lookup fails; each successful lookup
	 * overwrites it.
	 */
	private int version=100;
	private String download_url="";
	
	
	private VersionCheack(){
		
	}
	
	public static VersionCheack getInstance(){
		
		// The lock is taken on every call so racing threads still create only one instance.
		synchronized(VersionCheack.class){
				if(version_instant==null){
					version_instant=new VersionCheack();
				}
		}
		return version_instant;
		
	}
	
	public int getCurrentVersion(Context context){
		PackageManager packageManager = context.getPackageManager();
		// getPackageName()是当前应用的包名，0表示不需要额外信息
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
			0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("=======NameNotFoundException======", e.toString());
		}  
		// If the lookup threw, the previously stored version (100 at first) is returned unchanged.
		if(packInfo!=null){
			version = packInfo.versionCode;
		}
		return version;
	}
	
	
	public String cheackVersion(Context context){
		int version=getCurrentVersion(context);
		Map<String,String> parameter = new HashMap<String,String>();
		parameter.put("app","stg_event");
		parameter.put("platform","android");
		String result=Http_util.getInstance().execute(versioncheackUrl, parameter);
		// On a null response or a JSONException, download_url keeps whatever the last check left
		// in it.
		if(result!=null){
			Log.v("cersionresult",result);
			try {  
				JSONObject jsoncontent = new JSONObject(result).getJSONObject("data");
				int lastVersion=jsoncontent.getInt(version_number);
				// Example: server 105 against installed 103 stores the link; 103 or lower clears
				// it.
				if(lastVersion>version){
					download_url=jsoncontent.getString(download_link);
				}else{
					download_url="";
				}
			} catch (JSONException e) {
				Log.e("=======JSONException======", e.toString());
			}
		}
		return download_url;
	}
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}
	
	
}
