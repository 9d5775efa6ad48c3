// Stand-in for the Sina Weibo SDK's WeiboDialogError (a sign-in page error); the stand-in never raises it.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
