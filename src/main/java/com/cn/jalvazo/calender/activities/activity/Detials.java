/*
 * Shows one meeting in two tabs, general facts and contact persons, and lets the user register or
 * drop interest in it. setData starts a worker thread that fetches the facts. getDetialInfo and
 * getLeader build rows of "label, value…" strings and post them to handler, which runs on the
 * constructing thread. Only handler adds rows to the cached maps and switches the shared adapter
 * between them. The radio group reuses those caches and fetches a tab only while its map is empty.
 * Callers display getContentView's inflated layout. The floating box's buttons open other screens
 * using the meeting id and values cut from the detail rows.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.activities.attention.Public_Comment;
import com.cn.jalvazo.calender.activities.attention.Public_Play;
import com.cn.jalvazo.calender.activities.attention.Public_Share;
import com.cn.jalvazo.calender.activities.attention.Weather;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.View_Change_util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Detials extends View {
	Context context;
	LinearLayout fartherLayout;
	View MainLayout;
	ListView listView;
	Detial_Addapter addapter;
	Button return_back, myattention;
	ImageButton shareButton, commentButton, playButton, wetherButton;
	Button floatingButton;
	View floatingBox;
	TextView address;
	/**
	 * Detail rows keyed 0 to 7; rows 0 and 2 are later cut back to the meeting name and the city.
	 */
	Map<Integer, String> detialDatials = new HashMap<Integer, String>();
	/**
	 * Written directly by the worker thread before the success message is sent, so the handler
	 * sees it when checking its size.
	 */
	Map<String, String> hotelDatials = new HashMap<String, String>();
	Map<Integer, String> leaderDatials = new HashMap<Integer, String>();
	/**
	 * Points at whichever cache the list currently shows.
	 */
	Map<Integer, String> MainDatas;
	private ProgressBar progressbar;
	private RadioGroup radioGroup;
	/**
	 * Starts empty, so the first setData with any real id always fetches.
	 */
	private String CurrentID="";
	/**
	 * Codes 4 and 5 mean a server status other than 1, and a missing reply or unreadable JSON;
	 * these two mean parsed rows are in msg.obj.
	 */
	private final int detialSucess = 10001;
	private final int leaderSucess = 10002;

	Animation floatanimationlive = null;

	public Detials(Context context, LinearLayout fartherLayout) {
		super(context);
		this.context = context;
		this.fartherLayout = fartherLayout;
		MainLayout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.activities_detial, null);
		init_widet();
	}
	void init_widet(){
		radioGroup = (RadioGroup) MainLayout.findViewById(R.id.activities_radioGroup);
		radioGroup.setOnCheckedChangeListener(OncheckedChangeListener);
		
		address = (TextView) MainLayout.findViewById(R.id.activities_address);
		listView = (ListView) MainLayout.findViewById(R.id.activities_detial_listview);
		progressbar = (ProgressBar) MainLayout.findViewById(R.id.progressbar);
		return_back = (Button) MainLayout.findViewById(R.id.activities_returnback);
		myattention = (Button) MainLayout.findViewById(R.id.activities_myattention);

		floatanimationlive = AnimationUtils.loadAnimation(context, R.anim.floating_box_animation_live);
		shareButton = (ImageButton) MainLayout.findViewById(R.id.public_util_foatbox_content_share);
		commentButton = (ImageButton) MainLayout.findViewById(R.id.public_util_foatbox_content_comment);
		playButton = (ImageButton) MainLayout.findViewById(R.id.public_util_foatbox_content_play);
		wetherButton = (ImageButton) MainLayout.findViewById(R.id.public_util_foatbox_content_wether);
		floatingButton = (Button) MainLayout.findViewById(R.id.public_util_foatbox_content_pubbutton);
		floatingBox = MainLayout.findViewById(R.id.public_util_foatbox_content);

		onclickListener listener = new onclickListener();
		return_back.setOnClickListener(listener);
		myattention.setOnClickListener(listener);
		shareButton.setOnClickListener(listener);
		commentButton.setOnClickListener(listener);
		playButton.setOnClickListener(listener);
		wetherButton.setOnClickListener(listener);
		floatingButton.setOnClickListener(listener);
	}
	/**
	 * The button label is set on every call. Caches are cleared and refetched only when the id
	 * changes, so reopening the same meeting keeps both tabs' loaded rows.
	 */
	public void setData(final String meettingID,boolean isAttention) {
		if (isAttention) {
			myattention.setText("取消关注");
		}else {
			myattention.setText("我感兴趣");
		}
		if (!CurrentID.equals(meettingID)) {
			CurrentID = meettingID;
			detialDatials.clear();
			leaderDatials.clear();
			hotelDatials.clear();
			// The network call runs off the UI thread, and its results come back only through
			// handler.
			new Thread() {
				@Override
				public void run() {
					getDetialInfo(meettingID);
				}
			}.start();
		}
	}



	public void getDetialInfo(String meettingID) {
		Http_util http_util = Http_util.getInstance();
		Map<String, String> textparameter = new HashMap<String, String>();
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "getMeetingDetail");
		textparameter.put("meeting_id", meettingID);
		textparameter.put("groupName", "ibm");

		String result = http_util.execute("http://app-backend.example/calendar/index.php/app/getMeetingDetail",textparameter);
		// A null reply is reported as code 5.
		if (result == null) {
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
		} else {
			Log.v("=====getsearchChoicetime====", result);
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					JSONObject job = json.getJSONObject("data");
					// Each value is prefixed with its label and ", " so the adapter can split it
					// back into title and content.
					Map<Integer, String> detial = new HashMap<Integer, String>();
					detial.put(0, "活动名称, "+ job.getString("meeting_name"));
					detial.put(1, "活动日期, "+ job.getString("begin_time"));
					detial.put(2, "城 市, " + job.getString("meeting_city"));
					detial.put(3, "推广品牌, " + job.getString("product_line"));
					detial.put(4, "产品定位, "+ job.getString("product_placement"));
					detial.put(5, "区 域, " + job.getString("region"));
					detial.put(6, "目标行业, " + job.getString("target_business"));
					detial.put(7, "目标对象, " + job.getString("target_object"));
					
					// optJSONObject gives null when the key is absent, which leaves hotelDatials
					// empty and the address marked unavailable.
					JSONObject hotel = json.optJSONObject("hotel");
					if (hotel != null) {
						hotelDatials.put("hotel_name", hotel.getString("hotel_name"));
						hotelDatials.put("hotel_location", hotel.getString("hotel_location"));
						hotelDatials.put("hotel_longitude", hotel.getString("hotel_longitude"));
						hotelDatials.put("hotel_latitude", hotel.getString("hotel_latitude"));
					}
					Message msg_listData = new Message();
					msg_listData.what = detialSucess;
					msg_listData.obj = detial;
					handler.sendMessage(msg_listData);
				} else {
					Message msg_listData = new Message();
					msg_listData.what = 4;
					handler.sendMessage(msg_listData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}

	}
	/**
	 * Sends "add" or "del", and the phone number goes only with "add". The reply is only logged,
	 * so the screen never reflects whether the request succeeded. Called from worker threads.
	 */
	protected void addAttention(String meetingID, String action,String phone) {
		Http_util http_util = Http_util.getInstance();
		Map<String, String> textparameter = new HashMap<String, String>();
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "myAttention");
		textparameter.put("groupName", "ibm");
		textparameter.put("meeting_id", meetingID);
		if (action.equals("add")) {
			textparameter.put("mobile_phone", phone);
		}
		textparameter.put("action", action);
		textparameter.put("user_id", Globle.USER_ID);
		String result = http_util.execute("https://app-backend.example/calendar/index.php/app/myAttention",textparameter);
		if (result != null) {
			Log.e("================", result);
		}
	}
	
	
	
	public void getLeader(String meettingID) {
		Http_util http_util = Http_util.getInstance();
		Map<String, String> textparameter = new HashMap<String, String>();
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "getPrincipal");
		textparameter.put("meeting_id", meettingID);
		textparameter.put("groupName", "ibm");
		String result = http_util.execute("http://app-backend.example/calendar/index.php/app/getPrincipal",textparameter);
		if (result == null) {
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
		} else {
			Log.v("=====getsearchChoicetime====", result);
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					JSONArray jobs = json.getJSONArray("data");
					Map<Integer, String> leader = new HashMap<Integer, String>();
					// An empty list yields one placeholder row that splits into two parts, so the
					// adapter hides its buttons.
					if (jobs.length() == 0) {
						leader.put(0, "没有更多数据:, ,,");
					}
					for (int i = 0; i < jobs.length(); i++) {
						JSONObject job = jobs.getJSONObject(i);
						String name = job.getString("principal_type");
						if (name.equals("sale")) {
							name = "销售负责人, ";
						} else if (name.equals("activity")) {
							name = "活动负责人, ";
						} else if (name.equals("hotel")) {
							name = "酒店负责人, ";
						} else if (name.equals("marketing")) {
							name = "市场负责人, ";
						} else {
							name = " , ";
						}
						// For example, type "sale" gives "销售负责人, name, tel, email", which is four
						// parts after the adapter's split.
						leader.put(i, name + job.getString("principal_name") + ", "+ job.getString("contact_tel") + ", "+ job.getString("contact_email"));
					}
					Message msg_listData = new Message();
					msg_listData.what = leaderSucess;
					msg_listData.obj = leader;
					handler.sendMessage(msg_listData);
				} else {
					Message msg_listData = new Message();
					msg_listData.what = 4;
					handler.sendMessage(msg_listData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}

	}

	public View getContentView() {

		return MainLayout;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply, success or failure, ends the spinner.
			progressbar.setVisibility(View.GONE);
			switch (msg.what) {
			case 4:
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_LONG)
						.show();
				break;
			case 5:
				Toast.makeText(context, Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_LONG)
						.show();
				break;
			case detialSucess:
				// The worker built a fresh map, so its rows are copied into the long-lived cache
				// before the list switches to it.
				detialDatials.putAll((Map<Integer, String>) msg.obj);
				MainDatas=detialDatials;
				if (addapter == null) {
					addapter = new Detial_Addapter(context, MainDatas);
					listView.setAdapter(addapter);
				} else {
					addapter.setDatas(detialDatials);
					addapter.notifyDataSetChanged();
				}
				// Set after notifyDataSetChanged; rows are rebound later on this same thread, so
				// they read the flag set here.
				addapter.isLeader = false;
				if (hotelDatials.size() > 0) {
					// The address is clickable only when hotel data arrived.
					address.setClickable(true);
					address.setText(hotelDatials.get("hotel_location"));
				} else {
					address.setClickable(false);
					address.setText("没有可用地址");										
				}
				break;
			case leaderSucess:
				leaderDatials.putAll((Map<Integer, String>) msg.obj);
				MainDatas=leaderDatials;
				if (addapter == null) {
					addapter = new Detial_Addapter(context, MainDatas);
					listView.setAdapter(addapter);
				} else {
					addapter.setDatas(leaderDatials);
					addapter.notifyDataSetChanged();
				}
				addapter.isLeader = true;
				break;

			default:
				break;
			}
		}

	};
	
	
	private RadioGroup.OnCheckedChangeListener OncheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.activities_detial_detial:
				// An empty cache means this tab was never loaded for the current id, so the
				// spinner shows and a fetch starts. Otherwise the adapter, which exists once any
				// tab has loaded, is switched back without a request.
				if (detialDatials.size() == 0) {
					progressbar.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							getDetialInfo(CurrentID);
						}
					}.start();
				} else {
					MainDatas=detialDatials;
					addapter.isLeader = false;
					addapter.setDatas(detialDatials);
					addapter.notifyDataSetChanged();
				}
				break;
			case R.id.activities_detial_leader:
				// Leader data is fetched only on the first selection of this tab for the current
				// meeting.
				if (leaderDatials.size() == 0) {
					progressbar.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							getLeader(CurrentID);
						}
					}.start();
				} else {
					MainDatas=leaderDatials;
					addapter.isLeader = true;
					addapter.setDatas(leaderDatials);
					addapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	
	private class onclickListener implements OnClickListener {
		@Override
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.activities_myattention:
				final AlertDialog dialog = new AlertDialog.Builder(context).create();
				final EditText edittext = new EditText(context);
				edittext.setInputType(EditorInfo.TYPE_CLASS_PHONE);

				// The button label doubles as the attention state: "我感兴趣" asks for a phone number,
				// and the other label asks to confirm cancelling.
				if (myattention.getText().toString().trim().equals("我感兴趣")) {
					dialog.setTitle("请输入电话号码");
					dialog.setView(edittext);
				} else {
					dialog.setTitle("提示");
					dialog.setMessage("取消该关注！");
				}
				dialog.setButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface idialog, int which) {
						dialog.dismiss();
						// The label is read again here and flipped at once, before the request
						// finishes.
						if (myattention.getText().toString().trim().equals("我感兴趣")) {
							Toast.makeText(context, "您已成功发送请求，我们将尽快与您取得联系！", Toast.LENGTH_LONG).show();
							myattention.setText("取消关注");
							new Thread() {
								@Override
								public void run() {
									addAttention(CurrentID,"add", edittext.getText().toString().trim());
									// Set after the request returns, whatever its outcome, so
									// ActivitiesMain can tell that attention changed.
									ActivitiesMain.isAttentionChange = true;
								}
							}.start();
						} else {
							Toast.makeText(context, "成功取消该关注！", Toast.LENGTH_LONG).show();
							// Cancelling also broadcasts "updateDataDisplay" with the meeting id
							// under "mettingID".
							Intent intent = new Intent();
							intent.putExtra("mettingID", CurrentID);
							intent.setAction("updateDataDisplay");
							context.sendBroadcast(intent);
							myattention.setText("我感兴趣");
							new Thread() {
								@Override
								public void run() {
									addAttention(CurrentID,"del", "");
									ActivitiesMain.isAttentionChange = true;
								}
							}.start();
						}
					}
				});
				// setButton and setButton2 are the deprecated AlertDialog calls that the
				// annotation above covers.
				dialog.setButton2("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
			case R.id.activities_returnback:
				View_Change_util.getInstance().return_back(context,fartherLayout);
				break;
			case R.id.public_util_foatbox_content_pubbutton:
				floatingBox.setVisibility(View.VISIBLE);
				// The box is made visible first so the animation plays on a shown view.
				floatingBox.startAnimation(floatanimationlive);
				break;
			case R.id.public_util_foatbox_content_comment:
				// Comments need a meeting id, so nothing opens before setData has run.
				if (CurrentID != null&& !CurrentID.equals("")) {
					intent.putExtra("meeting_id", CurrentID);
					intent.setClass(context, Public_Comment.class);
					context.startActivity(intent);
				}
				break;
			case R.id.public_util_foatbox_content_share:

				if (detialDatials.get(0) != null&& !detialDatials.get(0).equals("")) {
					// Strips the label up to the first comma, so "活动名称, Expo" gives "Expo". With
					// no comma, indexOf gives -1 and the whole string is kept.
					intent.putExtra("meettingname", detialDatials.get(0).substring(detialDatials.get(0).indexOf(",")+1).trim());
					intent.setClass(context, Public_Share.class);
					context.startActivity(intent);
				}
				break;
			case R.id.public_util_foatbox_content_play:

				if (detialDatials.get(2) != null&& !detialDatials.get(2).equals("")) {
					// Row 2 holds the city, so "城 市, X" gives "X"; the weather button below cuts
					// the same value.
					intent.putExtra("city", detialDatials.get(2).substring(detialDatials.get(2).indexOf(",")+1).trim());
					intent.setClass(context, Public_Play.class);
					context.startActivity(intent);
				}

				break;
			case R.id.public_util_foatbox_content_wether:

				if (detialDatials.get(2) != null&& !detialDatials.get(2).equals("")) {
					intent.putExtra("city", detialDatials.get(2).substring(detialDatials.get(2).indexOf(",")+1).trim());
					intent.setClass(context, Weather.class);
					context.startActivity(intent);
				}

				break;

			default:
				break;
			}
		}

	}

}
