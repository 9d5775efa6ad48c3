/*
 * Process-wide static state shared across the app: the result codes that worker threads send to
 * handlers, screen size, app version, current city, the logged-in user's fields, and FAIL_MESSAGE,
 * a map from numeric codes to user-facing texts filled once by the static block. Apart from the
 * five codes, every field is a mutable static with no locking, so any class can read or overwrite
 * it at any time. FAIL_MESSAGE key 1000 works as a slot for the latest server error text rather
 * than a fixed message.
 */
package com.cn.jalvazo.calender.golble;

import java.util.HashMap;
import java.util.Map;

public class Globle {
	/**
	 * Compile-time constants, which is what lets handlers use them as switch case labels; the five
	 * values must stay distinct, or a handler could not tell the results apart.
	 */
	public final static int MESSAGETYPE_SUCESS = 1;
	public final static int MESSAGETYPE_NO_CONNECT = 2;
	public final static int MESSAGETYPE_NULL_STRING = 3;
	public final static int MESSAGETYPE_FAIL = 4;
	public final static int MESSAGETYPE_EXCEPTION = 5;

	/**
	 * Start at 0 and are not final, so they hold real sizes only once some code assigns them.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HIGHT = 0;

	// 版本号
	public static String VERSION_APP = "";
	public static String CurrentCity = "";

	/**
	 * Empty strings rather than null are the defaults, so a read before login or loading yields ""
	 * instead of null.
	 */
	public static String USER_NAME = "";
	public static String USER_ID = "";
	public static String company = "";
	public static String nickname = "";
	public static String mobile_phone = "";// 手机
	public static String dept = "";// 部门
	public static String password = "";

	/**
	 * 错误提示信息
	 */
	public static Map<Integer, String> FAIL_MESSAGE = new HashMap<Integer, String>();
	static {
		FAIL_MESSAGE.put(101, "当前无网络,请检查设置...");
		FAIL_MESSAGE.put(102, "输入不能包含空字符,请检查...");
		FAIL_MESSAGE.put(103, "旧密码不能为空,请检查...");
		FAIL_MESSAGE.put(104, "新密码不能为空,请检查...");
		FAIL_MESSAGE.put(105, "重复新密码不能为空,请检查...");
		FAIL_MESSAGE.put(106, "新密码和重复新密码不一致,请检查...");
		FAIL_MESSAGE.put(107, "用户名不能为空,请检查...");
		FAIL_MESSAGE.put(108, "密码不能为空,请检查...");
		FAIL_MESSAGE.put(109, "确认密码不能为空,请检查...");
		FAIL_MESSAGE.put(110, "新密码和确认密码不一致,请检查...");
		FAIL_MESSAGE.put(111, "用户名格式不正确,应为邮箱,请检查...");
		FAIL_MESSAGE.put(201, "服务器无响应");
		FAIL_MESSAGE.put(202, "未找到相应信息");
		FAIL_MESSAGE.put(203, "未知错误");
		FAIL_MESSAGE.put(204, "获取用户信息失败");
		FAIL_MESSAGE.put(205, "请选择头像后，再上传！");
		FAIL_MESSAGE.put(206, "您没有更换新的头像，请选择后再上传");
		FAIL_MESSAGE.put(207, "获取数据成功！");
		FAIL_MESSAGE.put(208, "验证错误,请输入正确的验证码！");
		FAIL_MESSAGE.put(300, "修改数据成功");
		FAIL_MESSAGE.put(301, "提交数据失败，请稍后");
		FAIL_MESSAGE.put(302, "数据提交成功");
		FAIL_MESSAGE.put(303, "数据保存成功");
		FAIL_MESSAGE.put(304, "电子邮箱不能为空,请检查...");
		FAIL_MESSAGE.put(305, "公司名称不能为空,请检查...");
		FAIL_MESSAGE.put(306, "手机不能为空,请检查...");
		FAIL_MESSAGE.put(307, "请正确填写您的邮箱！");
		FAIL_MESSAGE.put(308, "输入的手机号码格式不正确!请输入11位有效号码");
		FAIL_MESSAGE.put(309, "此用户不存在");
		FAIL_MESSAGE.put(310, "手机号不合法");
		FAIL_MESSAGE.put(311, "邮箱不合法");
		FAIL_MESSAGE.put(312, "用户对象为空");
		FAIL_MESSAGE.put(313, "注册成功，请完善资料");
		FAIL_MESSAGE.put(314, "发布微博至少包含文字或图片,请检查...");
		FAIL_MESSAGE.put(315, "没有更多数据");
		// Starts empty, so a toast that reads key 1000 before any failure has written it shows
		// blank text.
		FAIL_MESSAGE.put(1000, "");
	}

}
