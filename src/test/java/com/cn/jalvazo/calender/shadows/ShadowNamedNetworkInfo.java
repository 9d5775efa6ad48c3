package com.cn.jalvazo.calender.shadows;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Robolectric's NetworkInfo has a type but no type name, so the connected default network reads as
 * null. On a device a connected network is named ("MOBILE", "WIFI"); give it its name.
 */
@Implements(NetworkInfo.class)
public class ShadowNamedNetworkInfo extends ShadowNetworkInfo {
  @Implementation
  protected String getTypeName() {
    return getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
  }
}
