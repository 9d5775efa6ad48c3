/*
 * Swaps what a container shows while keeping a back history. addView saves a LinearLayout's
 * current children on a stack for that layout before showing the new view, and return_back
 * restores the most recently saved set. ChangeTab replaces a FrameLayout's content without
 * recording history. One shared instance holds all stacks, so every caller sees the same history
 * for a given layout.
 */
package com.cn.jalvazo.calender.publicview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 同一个LinearLayout内的子界面切换：addView显示新界面，return_back回到上一层
 */
public class View_Change_util {

	private static View_Change_util view_change_instant = null;

	/**
	 * Keyed by the layout object; each entry is the list of children that layout showed before an
	 * addView, newest on top.
	 */
	private Map<LinearLayout, Stack<List<View>>> viewStacks = new HashMap<LinearLayout, Stack<List<View>>>();

	private View_Change_util() {

	}

	public static View_Change_util getInstance() {
		synchronized (View_Change_util.class) {
			if (view_change_instant == null) {
				view_change_instant = new View_Change_util();
			}
		}
		return view_change_instant;
	}

	/**
	 * 切换主界面的tab页
	 */
	public void ChangeTab(Context context, FrameLayout frameLayout, View view) {
		frameLayout.removeAllViews();
		detach(view);
		frameLayout.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 以view替换layout当前的内容，原内容入栈
	 */
	public void addView(Context context, LinearLayout layout, View view) {
		Stack<List<View>> stack = viewStacks.get(layout);
		if (stack == null) {
			stack = new Stack<List<View>>();
			viewStacks.put(layout, stack);
		}
		List<View> current = new ArrayList<View>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			current.add(layout.getChildAt(i));
		}
		stack.push(current);
		layout.removeAllViews();
		detach(view);
		layout.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 返回上一层界面
	 */
	public void return_back(Context context, LinearLayout layout) {
		Stack<List<View>> stack = viewStacks.get(layout);
		if (stack == null || stack.isEmpty()) {
			return;
		}
		layout.removeAllViews();
		// Example: with A shown, addView(B) and then addView(C) leave [[A],[B]]; return_back shows
		// B, a second call shows A, and a third does nothing. Restored views keep the LayoutParams
		// they already carry.
		for (View view : stack.pop()) {
			detach(view);
			layout.addView(view);
		}
	}

	/**
	 * A View can have only one parent, so it is taken from its current one before being added
	 * anywhere.
	 */
	private void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
