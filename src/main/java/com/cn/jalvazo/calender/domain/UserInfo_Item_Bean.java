/*
 * Holds one user info item as a plain string, a StringBuilder or both; the two fields are
 * independent, and setStrb keeps the builder reference it is given.
 */
package com.cn.jalvazo.calender.domain;

public class UserInfo_Item_Bean {

	private String text;
	private StringBuilder textBuilder;

	public String getStr() {
		return text;
	}

	public void setStr(String text) {
		this.text = text;
	}

	public StringBuilder getStrb() {
		return textBuilder;
	}

	public void setStrb(StringBuilder textBuilder) {
		this.textBuilder = textBuilder;
	}

}
