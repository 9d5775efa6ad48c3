/*
 * Adds no behaviour to ListView; the (Context, AttributeSet) constructor is what lets XML layouts
 * inflate it.
 */
package com.cn.jalvazo.calender.publicview.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 圆角列表，外观由布局设定
 */
public class RoundCornerListView extends ListView {

	public RoundCornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
