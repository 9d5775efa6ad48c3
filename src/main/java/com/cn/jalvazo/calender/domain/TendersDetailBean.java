/*
 * Holds the detail strings id, bid_company, bid_tel, start_time and name, all stored as given.
 * start_time is kept as text rather than parsed, and id has only a setter.
 */
package com.cn.jalvazo.calender.domain;

public class TendersDetailBean {

	private String id;
	private String bid_company;
	private String bid_tel;
	private String start_time;
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getBid_company() {
		return bid_company;
	}

	public void setBid_company(String bid_company) {
		this.bid_company = bid_company;
	}

	public String getBid_tel() {
		return bid_tel;
	}

	public void setBid_tel(String bid_tel) {
		this.bid_tel = bid_tel;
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
