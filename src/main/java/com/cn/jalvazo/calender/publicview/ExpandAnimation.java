/*
 * Opens or closes a view in a LinearLayout by stepping its bottomMargin. The direction is fixed
 * once in the constructor. Each frame then moves the margin, and the last frame sets the end value
 * and hides the view when closing.
 */
package com.cn.jalvazo.calender.publicview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * 展开/收起动画：在0和负的视图高度之间改变bottomMargin，收起后隐藏视图
 */
public class ExpandAnimation extends Animation {

	private View animatedView;
	private LinearLayout.LayoutParams viewLayoutParams;
	private int marginStart;
	private int marginEnd;
	private boolean isVisibleAfter;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		animatedView = view;
		viewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		marginStart = viewLayoutParams.bottomMargin;
		// A margin of 0 means the view is open, so it closes to minus its height (height 120 gives
		// -120); any other margin opens back to 0. The height is read now, so the view must
		// already be laid out, or it is 0 and nothing moves.
		marginEnd = (marginStart == 0 ? -view.getHeight() : 0);
		isVisibleAfter = marginEnd == 0;
		// Shown first so an opening view is visible while its margin grows.
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			// Linear step: from 0 toward -120 at interpolated time 0.5 gives -60.
			viewLayoutParams.bottomMargin = marginStart
					+ (int) ((marginEnd - marginStart) * interpolatedTime);
		} else {
			viewLayoutParams.bottomMargin = marginEnd;
			if (!isVisibleAfter) {
				animatedView.setVisibility(View.GONE);
			}
		}
		animatedView.requestLayout();
	}
}
