/*
 * Carries one comment's fields: comment and meeting ids, time, author, content, a URL path and an
 * int status. commentid and meettingid have setters only.
 */
package com.cn.jalvazo.calender.domain;

public class PublicView_CommentBean {

	private int commentid;
	private String meettingid;
	private String time;
	private String author;
	private String content;
	private String urlPath;
	/**
	 * Kept as the int given; nothing here maps its values.
	 */
	private int statue;

	public void setCommentid(int commentid) {
		this.commentid = commentid;
	}

	public void setMeettingid(String meettingid) {
		this.meettingid = meettingid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public int getStatue() {
		return statue;
	}

	public void setStatue(int statue) {
		this.statue = statue;
	}

}
