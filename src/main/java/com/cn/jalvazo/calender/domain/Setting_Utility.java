/*
 * Holds the three strings of one settings row: an image id, a text value and a name value, each
 * read and written through a plain getter and setter.
 */
package com.cn.jalvazo.calender.domain;

public class Setting_Utility {

	// 设置具体内容类
	// 内容前面的图片
	private String imageid;
	private String textvalue;

	// 内容的值
	private String namevalue;

	public String getImageid() {
		return imageid;
	}

	public void setImageid(String imageid) {
		this.imageid = imageid;
	}

	public String getTextvalue() {
		return textvalue;
	}

	public void setTextvalue(String textvalue) {
		this.textvalue = textvalue;
	}

	public String getNamevalue() {
		return namevalue;
	}

	public void setNamevalue(String namevalue) {
		this.namevalue = namevalue;
	}

}
