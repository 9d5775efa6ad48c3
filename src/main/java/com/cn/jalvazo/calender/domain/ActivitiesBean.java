/*
 * Holds one activity entry: an attention flag, content, meeting fields and times as text. isNew
 * derives a recency flag from update_time.
 */
package com.cn.jalvazo.calender.domain;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivitiesBean {

	private boolean attention;
	private String content;
	private String meeting_id;
	private String meeting_city;
	private String product_line;
	private String time;
	private String update_time;

	public boolean isAttention() {
		return attention;
	}

	public void setAttention(boolean attention) {
		this.attention = attention;
	}

	/** Updated within the last three days, today included. */
	public boolean isNew() {
		// Parses update_time as a yyyy-MM-dd day at midnight, adds three days and compares the
		// result with now. For a day D this is true from D until D+3 begins. Text after the date
		// part is ignored by parse, and any exception from parsing gives false.
		Calendar until = Calendar.getInstance();
		try {
			until.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(update_time));
		} catch (Exception e) {
			return false;
		}
		until.add(Calendar.DAY_OF_MONTH, 3);
		return until.after(Calendar.getInstance());
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMeeting_id() {
		return meeting_id;
	}

	public void setMeeting_id(String meeting_id) {
		this.meeting_id = meeting_id;
	}

	public String getMeeting_city() {
		return meeting_city;
	}

	public void setMeeting_city(String meeting_city) {
		this.meeting_city = meeting_city;
	}

	public void setProduct_line(String product_line) {
		this.product_line = product_line;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

}
