/*
 * A list-row holder with id, city, start time and name as strings. It implements Serializable so
 * an instance can be put into an Intent or Bundle extra, and the fixed serialVersionUID keeps its
 * stream form from changing as the class does.
 */
package com.cn.jalvazo.calender.domain;

import java.io.Serializable;

public class TendersItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String city;
	private String start_time;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
