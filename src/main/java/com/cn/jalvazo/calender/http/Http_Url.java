/*
 * Holds the string constants used by the HTTP layer: full endpoint URLs, most of them built by
 * appending a path to BASE_URL when the class initializes, and short literals that serve as
 * request field names or fixed values. Every member is a static final String, so the class carries
 * no state and nothing here changes at run time.
 */
package com.cn.jalvazo.calender.http;

/**
 * Declared final so it cannot be subclassed; it is only a holder for the static constants.
 */
final public class Http_Url {

	/**
	 * BASE_URL ends with a slash, so every endpoint built from it appends only a bare path such as
	 * "getMeetingDetail" and adds no separator of its own.
	 */
	public static final String BASE_URL = "http://service.example/calendar/index.php/app/";

	public static final String getSina_UID = "https://api.weibo.com/2/account/get_uid.json";

	/**
	 * Ends in an open "url=" query parameter, so whatever text is appended becomes that
	 * parameter's value.
	 */
	public static final String INTERNET_URL_PIC_URL = "http://service.example/calendar/index.php?c=app&m=getPicture&url=";

	public static final String getMeetingDetail = BASE_URL + "getMeetingDetail";

	/**
	 * These paths differ in shape: two use a "searchChoice/" segment and one is a single
	 * "searchChoiceRegion" segment, so each must be kept exactly as written.
	 */
	public static final String getsearchChoicetime = BASE_URL + "searchChoice/time";
	public static final String getsearchChoiceregion = BASE_URL + "searchChoiceRegion";
	/**
	 * The trailing slash lets a caller append a value as one more path segment.
	 */
	public static final String getsearchChoiceleader = BASE_URL + "searchChoice/principal/";
	public static final String productline = BASE_URL + "searchChoice/productline";
	public static final String getAdvancedSearch = BASE_URL + "getAdvancedSearch";
	public static final String setComment = BASE_URL + "setComment";
	public static final String getComment = BASE_URL + "getComment";
	public static final String getAttention = BASE_URL + "getAttention";
	public static final String myAttention = BASE_URL + "myAttention";
	public static final String getPrincipal = BASE_URL + "getPrincipal";

	/**
	 * These hold values rather than field names, and each value equals its own constant name.
	 */
	public static final String sina = "sina";
	public static final String tencent = "tencent";

	public static final String bid_tel = "bid_tel";
	public static final String bid_company = "bid_company";
	public static final String getTenderList = BASE_URL + "getTenderList";
	public static final String start_time = "start_time";

	public static final String getTenderDetail = BASE_URL + "getTenderDetail";
	public static final String tender_id = "tender_id";

	public static final String getTenderRequest = BASE_URL + "getTenderRequest";
	public static final String openid = "openid";
	public static final String describe = "describe";
	public static final String platform = "platform";
	public static final String authority = "authority";
	public static final String getBindingAccount = BASE_URL + "getBindingAccount";
	public static final String uid = "uid";
	public static final String operOpenPlatform = "operOpenPlatform";

	public static final String status = "status";
	public static final String offset = "offset";

	/**
	 * Unlike its neighbours, sourcecode holds the value "2" and not its own name.
	 */
	public final static String sourcecode = "2";
	public final static String api = "api";
	public final static String resetpwd = "resetpwd";
	public final static String login = "login";
	public final static String username = "username";
	public final static String password = "password";
	/**
	 * The value "channelID" differs in case from the constant name, and the text sent is the
	 * value.
	 */
	public final static String channelid = "channelID";
	public final static String data = "data";
	public final static String flag = "flag";
	public final static String error_message = "error_message";
	public final static String support = "support";
	public final static String ibm = "ibm";

	public final static String register = "register";
	public final static String visitor = "visitor";
	public final static String resetPersonalInfo = "resetPersonalInfo";

	public final static String name = "name";
	public final static String user_id = "user_id";
	public final static String nickname = "nickname";
	public final static String company = "company";
	public final static String dept = "dept";
	public final static String mobile_phone = "mobile_phone";
	public final static String city = "city";
	public final static String id = "id";
	public final static String newPassword = "newPassword";

	/**
	 * The value is "groupName", so the capital N is what goes on the wire.
	 */
	public final static String groupname = "groupName";
	public final static String user_name = "user_name";

	public final static String retrievepwd = "retrievepwd";
}
