// Stand-in for the Sina Weibo SDK's WeiboException (a sign-in failure); the stand-in never raises it.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
