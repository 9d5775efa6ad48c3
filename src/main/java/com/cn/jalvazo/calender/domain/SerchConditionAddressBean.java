/*
 * A recursive id/name node whose sublist holds children of the same type, so nodes nest to any
 * depth. sublist stays null until set, so callers check it before iterating.
 */
package com.cn.jalvazo.calender.domain;

import java.util.List;

public class SerchConditionAddressBean {

	private String id;
	private String name;
	private List<SerchConditionAddressBean> sublist;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SerchConditionAddressBean> getSublist() {
		return sublist;
	}

	public void setSublist(List<SerchConditionAddressBean> sublist) {
		this.sublist = sublist;
	}

}
