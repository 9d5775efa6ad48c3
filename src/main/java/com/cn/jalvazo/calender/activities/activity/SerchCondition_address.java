/*
 * Shows a two-level list of regions and their cities, loaded once from a web service, as a search
 * condition, plus a text box that filters every row into one results group. A caller builds it
 * with the parent layout, sets the parent's TextView and optionally ActivitiesMain, calls
 * setDatas() to start loading, and shows the layout that getContentView() returns. Loading runs
 * getAddressCondition on a new thread, which passes the parsed groups to handler; the handler
 * appends them to listData and attaches the adapter. A child click writes the chosen city or
 * region into ActivitiesMain's static ids and the "serch_conditons" preferences, shows its name in
 * the parent's TextView and returns to the parent layout.
 */
package com.cn.jalvazo.calender.activities.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.SerchConditionAddressBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.View_Change_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerchCondition_address extends View {

	/**
	 * The widgets live in this inflated layout, not in this View; callers display it through
	 * getContentView().
	 */
	View MainLayout;
	Button return_back;
	Context context;
	ExpandableListView listView;
	LinearLayout fartherLayout;
	AddressAddapter addapter;
	TextView fatherTimeDisplay;
	AutoCompleteTextView autocompleteText;
	Animation animationh = null, animationv = null;
	/**
	 * Every group loaded from the server, appended on the UI thread by handler. While it is empty,
	 * setDatas() starts a load and the text watcher shows nothing new.
	 */
	List<SerchConditionAddressBean> listData = new ArrayList<SerchConditionAddressBean>();
	ProgressBar progressbar;
	/**
	 * Holds a single group whose sublist is serchDatasub itself, so clearing or filling
	 * serchDatasub changes that group's rows directly.
	 */
	List<SerchConditionAddressBean> serchData = new ArrayList<SerchConditionAddressBean>();
	List<SerchConditionAddressBean> serchDatasub = new ArrayList<SerchConditionAddressBean>();
	/**
	 * Whichever list the adapter is showing, listData or serchData; the child-click handler
	 * indexes it with the clicked positions, so it must change together with the adapter's list.
	 */
	List<SerchConditionAddressBean> publicListData;
	ActivitiesMain activities;
	/**
	 * Maps "<city name>市" to that city's id; it is rewritten on each successful load.
	 */
	SharedPreferences address_Preferences;
	public static final String ADDRESS = "address";

	/**
	 * The context must be an Activity, since it is cast to reach the layout inflater. The handler
	 * field is created during construction and binds to this thread's Looper, so construction
	 * belongs on the UI thread.
	 */
	public SerchCondition_address(Context context, LinearLayout fartherLayout) {
		super(context);
		this.context = context;
		this.fartherLayout = fartherLayout;
		MainLayout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.activities_serch_condition_address, null);
		address_Preferences = context.getSharedPreferences(ADDRESS, Context.MODE_PRIVATE);
		init_Widget();
	}

	private void init_Widget() {
		// animationh turns from 0 to 90 degrees about its own centre and animationv turns back;
		// both last 200 ms and keep their end angle.
		animationh = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationv = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationv.setFillAfter(true);
		animationh.setFillAfter(true);
		animationv.setDuration(200);
		animationh.setDuration(200);
		// The results group is built once; the text watcher only renames it and refills its rows.
		SerchConditionAddressBean serchresult = new SerchConditionAddressBean();
		serchresult.setName("搜索结果：");
		serchresult.setSublist(serchDatasub);
		serchData.add(serchresult);
		autocompleteText = (AutoCompleteTextView) MainLayout
				.findViewById(R.id.activities_serch_serch);
		// Field initializers run before the constructor body, so watcher is already set when this
		// is called.
		autocompleteText.addTextChangedListener(watcher);
		progressbar=(ProgressBar) MainLayout.findViewById(R.id.progressbar);
		return_back = (Button) MainLayout
				.findViewById(R.id.activities_serch_return);
		return_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View_Change_util.getInstance().return_back(context,
						fartherLayout);
			}
		});
		listView = (ExpandableListView) MainLayout
				.findViewById(R.id.address_list);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Both the city and region keys are written on every click, so a new choice always
				// replaces the other kind.
				SharedPreferences condition=context.getSharedPreferences("serch_conditons", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit=condition.edit();
				// The first child of a group is the region itself, except in groups with id "100000" (current city / search results),
				// which hold cities; the search results also hold any matching "区域：" region rows.
				if (activities != null) {
					// Only this branch updates city_display; the branch without ActivitiesMain
					// leaves it unchanged.
					ActivitiesMain.city_display = publicListData.get(
							groupPosition).getSublist().get(childPosition).getName();
					// A row other than the first of an ordinary group is a city. Elsewhere the row's
					// name tells: only the "区域：" rows are regions.
					if (childPosition != 0 && publicListData != serchData) {
						ActivitiesMain.city_id = publicListData.get(
								groupPosition).getSublist().get(childPosition).getId();
						ActivitiesMain.region_id="";
						edit.putString("city_id", ActivitiesMain.city_id+"-"+publicListData.get(
								groupPosition).getSublist().get(childPosition).getName());
						edit.putString("region_id", " - ");
					}else{
						if (!publicListData.get(groupPosition).getSublist()
								.get(childPosition).getName().startsWith("区域：")) {
							ActivitiesMain.city_id = publicListData.get(
									groupPosition).getSublist().get(childPosition).getId();
							ActivitiesMain.region_id="";
							edit.putString("city_id", ActivitiesMain.city_id+"-"+publicListData.get(
									groupPosition).getSublist().get(childPosition).getName());
							edit.putString("region_id", " - ");
						}else{
							ActivitiesMain.region_id=publicListData.get(
									groupPosition).getSublist().get(childPosition).getId();
							ActivitiesMain.city_id="";
							edit.putString("region_id", ActivitiesMain.region_id+"-");
							edit.putString("city_id", ActivitiesMain.city_id+"-"+publicListData.get(
									groupPosition).getSublist().get(childPosition).getName());
						}
					}
					// commit() writes synchronously, so the values are stored before
					// updateMainListData is called.
					edit.commit();
					fatherTimeDisplay.setText(publicListData.get(groupPosition)
							.getSublist().get(childPosition).getName());
					fatherTimeDisplay.setVisibility(View.VISIBLE);
					View_Change_util.getInstance().return_back(context,
							fartherLayout);
					activities.updateMainListData();
				} else {
					View_Change_util.getInstance().return_back(context,
							fartherLayout);
					fatherTimeDisplay.setText(publicListData.get(groupPosition)
							.getSublist().get(childPosition).getName());
					fatherTimeDisplay.setVisibility(View.VISIBLE);
					if (childPosition != 0 && publicListData != serchData) {
						ActivitiesMain.city_id = publicListData.get(
								groupPosition).getSublist().get(childPosition).getId();
						ActivitiesMain.region_id="";
						edit.putString("city_id", ActivitiesMain.city_id+"-"+publicListData.get(
								groupPosition).getSublist().get(childPosition).getName());
						// region_id is saved as " - ", not "-": ActivitiesMain splits it on "-" and
						// takes part 0, which "-" alone does not have.
						edit.putString("region_id", " - ");
					}else{
						if (!publicListData.get(groupPosition).getSublist()
								.get(childPosition).getName().startsWith("区域：")) {
							ActivitiesMain.city_id = publicListData.get(
									groupPosition).getSublist().get(childPosition).getId();
							ActivitiesMain.region_id="";
							edit.putString("city_id", ActivitiesMain.city_id+"-"+publicListData.get(
									groupPosition).getSublist().get(childPosition).getName());
							edit.putString("region_id", " - ");
						}else{
							ActivitiesMain.region_id=publicListData.get(
									groupPosition).getSublist().get(childPosition).getId();
							ActivitiesMain.city_id="";
							edit.putString("region_id", ActivitiesMain.region_id+"-");
							edit.putString("city_id", ActivitiesMain.city_id+"-"+publicListData.get(
									groupPosition).getSublist().get(childPosition).getName());
						}
					}
					edit.commit();
				}

				// Returning false leaves the click unconsumed.
				return false;
			}

		});
	}

	/**
	 * The child-click handler writes to this TextView without a null check, so it must be set
	 * before any row is clicked.
	 */
	public void setFatherTextViewTime(TextView father) {
		this.fatherTimeDisplay = father;
	}

	/**
	 * Matches every row of every group, including the current-city and "区域：" rows, by substring.
	 * For example, typing "州" against a group [区域： 江苏, 苏州, 南京] yields "搜索结果：1 项" with only 苏州.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			serchDatasub.clear();
			// Before the first load, the text is ignored and the list stays as it is; serchDatasub
			// has already been cleared.
			if (listData.size() != 0) {
				for (SerchConditionAddressBean bean : listData) {
					for (SerchConditionAddressBean subbean : bean.getSublist()) {
						if (subbean.getName().contains(s)) {
							serchDatasub.add(subbean);
						}
					}
				}
				// Whitespace-only input still fills serchDatasub but shows the full list.
				if (s.toString().trim().equals("")) {
					publicListData = listData;
					addapter.setListData(listData);
					addapter.notifyDataSetChanged();
				} else {
					publicListData = serchData;
					serchData.get(0).setName("搜索结果："+serchDatasub.size()+" 项");
					// Id "100000" marks this group, like the current-city one, as no region's own
					// group; the child-click handler takes its "区域：" rows as regions, the rest as cities.
					serchData.get(0).setId("100000");
					addapter.setListData(serchData);
					addapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * This runs on a worker thread and reports to the UI only through handler. Message 1 means the
	 * data loaded, and carries the groups, which its handling adds to listData on the UI thread; 4
	 * means the server refused, and 5 means there was no response or a reply that could not be read.
	 */
	private void getAddressCondition(){
		List<SerchConditionAddressBean> groups = new ArrayList<SerchConditionAddressBean>();
		Http_util http_util = Http_util.getInstance();

		// Request fields for the region list; the visitor is the signed-in user name from Globle.
		Map<String, String> textparameter = new HashMap<String, String>();
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "searchChoiceRegion");
		textparameter.put("groupName", "examplegroup");
		textparameter.put("version", "");
		String result = http_util.execute(
				"http://calendar.events.example/calendar/index.php/app/searchChoiceRegion", textparameter);
		// A null result is reported as 5, which only hides the progress bar.
		if (result == null) {
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
		} else {
			Log.v("=====getsearchChoiceregion====", result);
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					JSONObject job = json.getJSONObject("data");
					JSONArray jsonarray = job.getJSONArray("datalist");
					SharedPreferences.Editor editor=address_Preferences.edit();
					SerchConditionAddressBean currentCity = null;
					// The current-city group comes first and only when a current city is known;
					// its single row gets an id later, and only if a loaded city matches.
					if (!Globle.CurrentCity.equals("")) {
						SerchConditionAddressBean currentCityBean = new SerchConditionAddressBean();
						currentCityBean.setName("当前城市");
						currentCityBean.setId("100000");
						List<SerchConditionAddressBean> subdata = new ArrayList<SerchConditionAddressBean>();
						currentCity = new SerchConditionAddressBean();
						currentCity.setName("当前城市： " + Globle.CurrentCity);
						subdata.add(currentCity);
						currentCityBean.setSublist(subdata);
						groups.add(currentCityBean);
					}
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jb = jsonarray.getJSONObject(i);
						SerchConditionAddressBean bean = new SerchConditionAddressBean();
						// A missing "sc_id" or "cn_name" makes getString throw, sending the whole
						// load to message 5 with no groups kept.
						bean.setId(jb.getString("sc_id"));
						bean.setName(jb.getString("cn_name"));
						// optJSONArray gives null when "city" is absent or not an array; the loop
						// guard then leaves a group holding only its region row.
						JSONArray cities = jb.optJSONArray("city");
						List<SerchConditionAddressBean> subdata = new ArrayList<SerchConditionAddressBean>();
						// The region row is always child 0 of its group, which is what the click
						// handler relies on to treat child 0 as a region.
						SerchConditionAddressBean regionBean = new SerchConditionAddressBean();
						regionBean.setId(jb.getString("sc_id"));
						regionBean.setName("区域： " + jb.getString("cn_name"));
						subdata.add(regionBean);
						for (int j = 0; cities != null && j < cities.length(); j++) {
							JSONObject city = cities.getJSONObject(j);
							SerchConditionAddressBean cityBean = new SerchConditionAddressBean();
							cityBean.setId(city.getString("sc_id"));
							cityBean.setName(city.getString("cn_name"));
							// For example, a current city of "苏州市" and a city named "苏州" match, so
							// that city's sc_id becomes the current-city row's id.
							if (currentCity != null
									&& Globle.CurrentCity.equals(city
											.getString("cn_name") + "市")) {
								currentCity.setId(city.getString("sc_id"));
							}
							subdata.add(cityBean);
							// A key such as "苏州市" maps to the city's id; a later city with the
							// same name overwrites the earlier entry.
							editor.putString(cityBean.getName().trim()+"市", cityBean.getId());
						}
						bean.setSublist(subdata);
						groups.add(bean);
					}
					// A single commit after the loop; if parsing throws first, none of these edits
					// are written.
					editor.commit();
					Message msg_listData = new Message();
					msg_listData.what = 1;
					msg_listData.obj = groups;
					handler.sendMessage(msg_listData);
				} else {
					Message msg_listData = new Message();
					msg_listData.what = 4;
					// The error text is stored under key 1000 before the message is sent, so the
					// handler can read it back.
					Globle.FAIL_MESSAGE.put(1000,
							json.getString("error_message"));
					handler.sendMessage(msg_listData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Message msg_listData = new Message();
				msg_listData.what = 5;
				handler.sendMessage(msg_listData);
			}
		}
	}

	/**
	 * The first call creates and attaches the adapter; later calls only notify it and keep
	 * whichever list it currently holds.
	 */
	private void setDatas(List<SerchConditionAddressBean> listData) {
		publicListData = listData;
		if (addapter == null) {
			addapter = new AddressAddapter();
			addapter.setListData(publicListData);
			listView.setAdapter(addapter);
		} else {
			addapter.notifyDataSetChanged();
		}
	}

	/**
	 * Starts a background load when nothing has been loaded yet; otherwise it just refreshes the
	 * rows already shown.
	 */
	public void setDatas() {
		if (listData.size() == 0) {
			progressbar.setVisibility(View.VISIBLE);
			new Thread(){
				public void run(){
					getAddressCondition();
				};
			}.start();
			
		} else {
			addapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps a reference to the given list, not a copy, so changes to that list appear after
	 * notifyDataSetChanged.
	 */
	class AddressAddapter extends BaseExpandableListAdapter {

		private List<SerchConditionAddressBean> listData;

		@Override
		public int getGroupCount() {
			return listData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return listData.get(groupPosition).getSublist().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return listData.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return listData.get(groupPosition).getSublist().get(childPosition);

		}

		/**
		 * Ids are plain positions even though hasStableIds reports true.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			SerchConditionAddressBean bean = listData.get(groupPosition);
			// A recycled row view is reused and only its text and arrow are reset.
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.activities_serch_condition_time_addapter,
						null);
			} 
			TextView textView = (TextView) convertView
					.findViewById(R.id.displayid);
			ImageView imageView=(ImageView) convertView.findViewById(R.id.activities_serch_leader_image);
			textView.setText(bean.getName());
			// The arrow image follows the group's expanded state on every bind.
			if(isExpanded){
				imageView.setImageResource(R.drawable.serch_array_down);
			}else{
				imageView.setImageResource(R.drawable.serch_array_right);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			SerchConditionAddressBean bean = listData.get(groupPosition)
					.getSublist().get(childPosition);
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.activities_serch_condition_addapter, null);
			} 
			TextView textView = (TextView) convertView
					.findViewById(R.id.textview);
			textView.setText(bean.getName());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void setListData(List<SerchConditionAddressBean> listData) {
			this.listData = listData;
		}
	}

	/**
	 * Every message hides the progress bar; message 5 has no case, so a failed or unreadable load
	 * only hides it, and 4 shows the server's error text.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressbar.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				// Appends rather than replaces, so any groups already loaded stay in front of the
				// new ones.
				listData.addAll((List<SerchConditionAddressBean>) msg.obj);
				setDatas(listData);
				break;
			case 4:
				Toast.makeText(context,
						Globle.FAIL_MESSAGE.get(1000),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public void setActivitiesMain(ActivitiesMain activities) {
		this.activities = activities;
	}

	/**
	 * The inflated layout that the caller places on screen.
	 */
	public View getContentView() {
		return this.MainLayout;
	}
}
