/*
 * Builds the activity search panel: it inflates a layout, fills the filter labels from values
 * saved in the "serch_conditons" preferences, and routes taps through itemClickListener. Tapping a
 * condition row creates its sub-panel once and pushes that panel's view onto fartherLayout through
 * View_Change_util. Tapping a shown label clears it in ActivitiesMain's static fields, hides it
 * and writes the empty default back to preferences. setActivitiesMain must be called before the
 * search button is tapped, because that case calls activities.updateMainListData().
 */
package com.cn.jalvazo.calender.activities.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.publicview.ExpandAnimation;
import com.cn.jalvazo.calender.publicview.View_Change_util;

/**
 * description   : 活动页面搜索条件的，主view
 */
public class Serch extends View {

	/*-------------------搜索框中的控件-------------------*/
	TextView region;// 地区
	TextView timeDisplay;// 时间
	TextView macketDisplay;// 市上
	TextView sellDisplay;// 促销
	TextView supplier;// 供应商
	LinearLayout leaderSubView;// 分类的布局
	ImageView leaderImage;// 分类小图标
	/*-------------------搜索框中的控件-------------------*/
	SharedPreferences condition;// sharedpreferenc
	Context context;
	Animation animationh = null;
	Animation animationv = null;
	ExpandAnimation expandAni;// 分类下拉view
	SerchCondition_address address;
	SerchCondition_time time;
	SerchCondition_leader leader;
	SerchCondition_product product;
	ActivitiesMain activities;
	View MainLayout;
	LinearLayout fartherLayout;
	/**
	 * The context is cast to Activity to reach its layout inflater, so only an Activity may be
	 * passed. The inflated layout, not this View, is what callers display.
	 */
	public Serch(Context context,LinearLayout fartherLayout) {
		super(context);
		this.context=context;
		this.fartherLayout=fartherLayout;
		this. MainLayout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.activities_serch, null);
		condition = context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
		init_Widget();
	}

	/***
	 * description ：初始化控件
	 */
	private void init_Widget() {
		// Two 200 ms rotations about the icon's centre, one from 0 to 90 degrees and one back.
		// setFillAfter keeps the icon at the end angle once a rotation finishes.
		animationh=new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
		animationv=new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
		animationv.setFillAfter(true);
		animationh.setFillAfter(true);
		animationv.setDuration(200);
		animationh.setDuration(200);
		leaderImage = (ImageView) MainLayout
				.findViewById(R.id.activities_serch_leader_image);
		leaderSubView = (LinearLayout) MainLayout
				.findViewById(R.id.activities_serch_leader_layout);
		timeDisplay = (TextView) MainLayout
				.findViewById(R.id.activities_serch_desc_time);
		macketDisplay = (TextView) MainLayout
				.findViewById(R.id.activities_serch_desc_macket);
		sellDisplay = (TextView) MainLayout
				.findViewById(R.id.activities_serch_desc_sell);
		supplier = (TextView) MainLayout
				.findViewById(R.id.activities_serch_desc_suppler);
		region = (TextView) MainLayout
				.findViewById(R.id.activities_serch_desc_region);
		// This label is replaced at the end of the method if a city label has been saved.
		region.setText(ActivitiesMain.city_display);
		// Saved values hold an id and a label split by a comma, or by a hyphen for the other keys,
		// and index 1 is the label. For example, "5,This week" gives "This week". The default " ,
		// " splits into two blanks, which trim to "", so the label stays hidden. Each value needs
		// text after its separator, as the defaults have, or index 1 does not exist.
		String timeD = condition.getString("time_id", " , ").split(",")[1]
				.trim();
		if (!timeD.equals("")) {
			timeDisplay.setText(timeD);
			timeDisplay.setVisibility(View.VISIBLE);
		}
		// With a hyphen split, only the second piece is used: "7-Spring-Sale" gives "Spring", not
		// "Spring-Sale".
		String macketD = condition.getString("marketing_id", " - ")
				.split("-")[1].trim();
		if (!macketD.equals("")) {
			macketDisplay.setText(macketD);
			macketDisplay.setVisibility(View.VISIBLE);
		}
		String sellD = condition.getString("sales_id", " - ").split("-")[1]
				.trim();
		if (!sellD.equals("")) {
			sellDisplay.setText(sellD);
			sellDisplay.setVisibility(View.VISIBLE);
		}
		String suppl = condition.getString("activity_id", " - ").split("-")[1]
				.trim();
		if (!suppl.equals("")) {
			supplier.setText(suppl);
			supplier.setVisibility(View.VISIBLE);
		}
		String regi = condition.getString("city_id", " - ").split("-")[1]
				.trim();
		if (!regi.equals("")) {
			region.setText(regi);
			region.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * description ：主view的点击事件
	 * 
	 * @param v
	 */
	public void itemClickListener(View v) {
		// One editor is opened for each tap and committed after the switch, whichever case ran.
		SharedPreferences.Editor edit = condition.edit();
		switch (v.getId()) {
		case R.id.activities_serch_serch:
			View_Change_util.getInstance().return_back(context, fartherLayout);
			activities.updateMainListData();
			break;
		case R.id.activities_serch_return:
			View_Change_util.getInstance().return_back(context, fartherLayout);
			break;
		case R.id.activities_serch_time:
			// The time panel is created and bound to timeDisplay once, then reused on later taps.
			if (time == null) {
				time = new SerchCondition_time(context, fartherLayout);
				time.setFatherTextViewTime(timeDisplay);
			}
			View_Change_util.getInstance().addView(context, fartherLayout, time.getContentView());
			break;
		case R.id.activities_serch_desc_time:
			timeDisplay.setText("");
			timeDisplay.setVisibility(View.GONE);
			ActivitiesMain.time = "";
			ActivitiesMain.time_id = "";
			// Writing the defaults back means the next Serch built from these preferences shows no
			// time label.
			edit.putString("time", " , ");
			edit.putString("time_id", " , ");
			break;
		case R.id.activities_serch_leader:
			final ExpandAnimation expandAni = new ExpandAnimation(leaderSubView, 500);
			leaderSubView.startAnimation(expandAni);
			LinearLayout.LayoutParams mViewLayoutParams = (LinearLayout.LayoutParams) leaderSubView
					.getLayoutParams();
			// The bottom margin is read just after the animation starts. When it is 0 the arrow
			// turns back from 90 to 0 degrees, otherwise from 0 to 90.
			if (mViewLayoutParams.bottomMargin == 0) {
				leaderImage.startAnimation(animationv);
			} else {
				leaderImage.startAnimation(animationh);
			}
			break;
		case R.id.activities_serch_leader_market:
			if (leader == null) {
				leader = new SerchCondition_leader(context, fartherLayout);
			}
			// All three of market, sale and supplier share one leader panel. So the target label
			// and data kind are set again on every tap, or results would land in the last label
			// used.
			leader.setFatherTextViewTime(macketDisplay);
			leader.setDatas("marketing");
			View_Change_util.getInstance().addView(context, fartherLayout, leader.getContentView());
			break;
		case R.id.activities_serch_desc_macket:
			macketDisplay.setText("");
			macketDisplay.setVisibility(View.GONE);
			ActivitiesMain.marketing_id = "";
			edit.putString("marketing_id", " - ");
			break;
		case R.id.activities_serch_leader_sell:
			if (leader == null) {
				leader = new SerchCondition_leader(context, fartherLayout);
			}
			leader.setFatherTextViewTime(sellDisplay);
			leader.setDatas("sale");
			View_Change_util.getInstance().addView(context, fartherLayout, leader.getContentView());
			break;
		case R.id.activities_serch_desc_sell:
			sellDisplay.setText("");
			sellDisplay.setVisibility(View.GONE);
			ActivitiesMain.sales_id = "";
			edit.putString("sales_id", " - ");
			break;
		case R.id.activities_serch_leader_supplier:
			if (leader == null) {
				leader = new SerchCondition_leader(context, fartherLayout);
			}
			leader.setFatherTextViewTime(supplier);
			leader.setDatas("activity");
			View_Change_util.getInstance().addView(context, fartherLayout, leader.getContentView());
			break;
		case R.id.activities_serch_desc_suppler:
			supplier.setText("");
			supplier.setVisibility(View.GONE);
			ActivitiesMain.activity_id = "";
			edit.putString("activity_id", " - ");
			break;
		case R.id.activities_serch_region:
			if (address == null) {
				// The address panel is bound to region only once, but its data is reloaded on
				// every tap.
				address = new SerchCondition_address(context, fartherLayout);
				address.setFatherTextViewTime(region);
			}
			address.setDatas();
			View_Change_util.getInstance().addView(context, fartherLayout, address.getContentView());
			break;
		case R.id.activities_serch_desc_region:
			region.setText("");
			region.setVisibility(View.GONE);
			ActivitiesMain.city_id = "";
			ActivitiesMain.region_id = "";
			// Both region_id and city_id are reset, although only city_id is read back when the
			// panel is built.
			edit.putString("region_id", " - ");
			edit.putString("city_id", " - ");
			break;
		case R.id.activities_serch_product:
			if (product == null) {
				product = new SerchCondition_product(context, fartherLayout);
			}
			View_Change_util.getInstance().addView(context, fartherLayout, product.getContentView());
			break;
		}
		edit.commit();
	}

	/**
	 * handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	/**
	 * Gives the search case its list to refresh.
	 */
	public void setActivitiesMain(ActivitiesMain activities){
		this.activities=activities;
	}
	public View getContentView() {
		return MainLayout;
	}
}
