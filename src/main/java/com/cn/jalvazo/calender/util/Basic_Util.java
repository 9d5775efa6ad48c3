/*
 * Small helpers behind one lazily created shared instance: app version and storage path lookup,
 * date and file-name formatting, e-mail, phone and blank checks, a local IPv4 lookup, a
 * running-service check and a one-second click lock. The regex Patterns are compiled once and
 * reused by every check.
 */
package com.cn.jalvazo.calender.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.cn.jalvazo.calender.golble.Globle;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class Basic_Util {

	private static Basic_Util basic_instant = null;

	/**
	 * The domain part needs at least two labels joined by dots, so a bare host after @ fails. The
	 * local part allows word characters, dots, plus and hyphen.
	 */
	private final Pattern emailPattern = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * A 1 followed by exactly ten digits, eleven in all, with nothing before or after.
	 */
	private final Pattern phonePattern = Pattern.compile("^1\\d{10}$");

	private Basic_Util() {

	}

	public static Basic_Util getInstance() {
		synchronized (Basic_Util.class) {
			if (basic_instant == null) {
				basic_instant = new Basic_Util();
			}
		}
		return basic_instant;
	}

	/**
	 * 读取app的版本名称，存入Globle.VERSION_APP
	 */
	public void getVersion_app(Context context) {
		try {
			Globle.VERSION_APP = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to an empty string so Globle.VERSION_APP is set either way.
			Globle.VERSION_APP = "";
		}
	}

	/**
	 * sdcard根目录，以"/"结尾；未挂载时返回null
	 */
	public String getSdcard_path() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/**
	 * 毫秒数转成日期
	 */
	public String getDateTimeByMillisecond(String millisecond) {
		// Long.parseLong throws NumberFormatException on non-numeric text; the day is taken in the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long
				.parseLong(millisecond)));
	}

	public boolean isEmail(String email) {
		return email != null && emailPattern.matcher(email).matches();
	}

	public boolean isPhone(String phone) {
		return phone != null && phonePattern.matcher(phone).matches();
	}

	public boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 以当前时间生成文件名
	 */
	public String getFileName() {
		// Seventeen digits down to the millisecond; two calls in the same millisecond give the
		// same name.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	public String getLocalIpAddress() {
		try {
			for (NetworkInterface networkInterface : Collections
					.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface
						.getInetAddresses())) {
					if (!address.isLoopbackAddress()
							&& address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	public boolean cheackServiceIsStart(
			List<ActivityManager.RunningServiceInfo> serviceList,
			String className) {
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			// Exact match on the fully qualified class name.
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按钮点击后失效一秒，防止频繁点击
	 */
	public void makeButtonLoseEfficacy(final View view) {
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			public void run() {
				view.setEnabled(true);
			}
		}, 1000);
	}
}
