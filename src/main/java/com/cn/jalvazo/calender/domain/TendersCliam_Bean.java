/*
 * Plain holder for four strings: name, city, describe and start_time. There is no parsing or
 * validation, so start_time stays in whatever text form it was set with.
 */
package com.cn.jalvazo.calender.domain;

public class TendersCliam_Bean {

	private String name;
	private String city;
	private String describe;
	private String start_time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

}
