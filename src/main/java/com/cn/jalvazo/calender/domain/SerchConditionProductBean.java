/*
 * An id and a name plus an image path and a boolean checked flag that starts false. imagepath has
 * a setter only; the other fields are read and set directly.
 */
package com.cn.jalvazo.calender.domain;

public class SerchConditionProductBean {

	private String id;
	private String name;
	private String imagepath;
	private boolean cheacked;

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

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public boolean isCheacked() {
		return cheacked;
	}

	public void setCheacked(boolean cheacked) {
		this.cheacked = cheacked;
	}

}
