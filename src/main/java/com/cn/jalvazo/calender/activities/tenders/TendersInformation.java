/*
 * Shows the details of one tender passed in by the launching Intent. onCreate reads the serialized
 * item bean, binds the views, then getData starts a worker thread that posts the item's id to a
 * detail endpoint, parses the JSON reply into a TendersDetailBean and sends a result code to the
 * handler. The handler hides the progress bar and either fills the text views or toasts a text
 * from the shared Globle.FAIL_MESSAGE map. The thread and the handler share the tendersdetail
 * field and map key 1000, which the thread writes before it sends a failure code. If no item bean
 * arrived, the thread sends nothing, so the progress bar is never hidden.
 */
package com.cn.jalvazo.calender.activities.tenders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.TendersDetailBean;
import com.cn.jalvazo.calender.domain.TendersItemBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TendersInformation extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView unit, project, time, contact, claim;
	private Button return_back;
	private ProgressBar progressbar;

	private TendersItemBean tendersItemBean = null;
	private TendersDetailBean tendersdetail = null;

	/**
	 * Built in a field initializer, so it runs messages on the activity's main thread, the only
	 * place these view updates may happen; every code, known or not, first hides the progress bar.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			progressbar.setVisibility(View.GONE);
			switch (msg.what) {

			case Globle.MESSAGETYPE_SUCESS:

				// Sent only after the detail bean was built; the check keeps the fields untouched
				// should no bean exist.
				if (tendersItemBean != null && tendersdetail != null) {

					unit.setText(tendersdetail.getBid_company());
					project.setText(tendersdetail.getName());
					time.setText(Basic_Util.getInstance()
							.getDateTimeByMillisecond(
									tendersdetail.getStart_time() + "000"));
					claim.setText("点击查看详细");
					contact.setText(tendersdetail.getBid_tel());

				}

				break;
			// 网络连接错误
			case Globle.MESSAGETYPE_NO_CONNECT:
				Toast.makeText(TendersInformation.this,
						Globle.FAIL_MESSAGE.get(101), Toast.LENGTH_SHORT)
						.show();
				break;
			case Globle.MESSAGETYPE_NULL_STRING:// 请求接口无返回结果
				Toast.makeText(TendersInformation.this,
						Globle.FAIL_MESSAGE.get(201),
						Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_FAIL:// 接口返回失败状态
				Toast.makeText(TendersInformation.this,
						Globle.FAIL_MESSAGE.get(1000), 
						Toast.LENGTH_SHORT).show();
				break;
			case Globle.MESSAGETYPE_EXCEPTION:
				// 数据异常
				Toast.makeText(TendersInformation.this,
						Globle.FAIL_MESSAGE.get(315),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tendersinformation);

		// Null when the launcher put no such extra; getData and OnClick_Claim both check for null
		// before use.
		tendersItemBean = (TendersItemBean) getIntent().getSerializableExtra(
				"tendersitembean");
		// Views must be bound before getData, because the handler touches progressbar and the text
		// views as soon as a message arrives.
		init();

		getData();
	}

	public void init() {

		progressbar = (ProgressBar) findViewById(R.id.tenderinformationprogressbar);
		unit = (TextView) findViewById(R.id.tender_unit);
		project = (TextView) findViewById(R.id.tender_project);
		time = (TextView) findViewById(R.id.tender_time);
		claim = (TextView) findViewById(R.id.tender_claim);
		contact = (TextView) findViewById(R.id.tender_contact);
		return_back = (Button) findViewById(R.id.return_back);

		Bound_listening();
	}

	public void Bound_listening() {
		return_back.setOnClickListener(this);
	}

	/**
	 * Forwards the same item bean to TendersClaim under the key it arrived with; does nothing when
	 * no bean came in.
	 */
	public void OnClick_Claim(View v) {
		if (tendersItemBean != null) {
			Intent intent = new Intent(TendersInformation.this,
					TendersClaim.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("tendersitembean", tendersItemBean);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_back:
			finish();
			break;
		}
	}

	public void getData() {
		// The HTTP call and JSON parsing run off the main thread; results reach the views only
		// through handler messages.
		new Thread() {
			public void run() {

				if (tendersItemBean != null) {

					Http_util util = Http_util.getInstance();

					// A null connection name is taken to mean there is no network, so no request
					// is made.
					if (util.getInternet_ConnectionName(TendersInformation.this) == null) {

						Message msg_listData = new Message();
						msg_listData.what = Globle.MESSAGETYPE_NO_CONNECT;
						handler.sendMessage(msg_listData);

					} else {

						Map<String, String> parms = new HashMap<String, String>();
						parms.put("tender_id", tendersItemBean.getId());

						// A null result is handled as no reply from the server.
						String result = util.execute("http://api.example/calendar/index.php/app/getTenderDetail", parms);

						if (result == null) {

							Message msg_listData = new Message();
							Globle.FAIL_MESSAGE.put(1000,Globle.FAIL_MESSAGE.get(201));
							msg_listData.what = Globle.MESSAGETYPE_NULL_STRING;
							handler.sendMessage(msg_listData);

						} else {

							Log.v("获取招投标详情的接口获取结果", result);

							try {

								JSONObject json = new JSONObject(result);

								// getInt throws when "status" is missing or not numeric, which
								// lands in the catch and sends MESSAGETYPE_EXCEPTION; any value
								// other than 1 counts as failure.
								int statues = json.getInt("status");
								if (statues != 1) {
									// If "error_message" is missing, getString throws before this
									// put, so the catch sends MESSAGETYPE_EXCEPTION instead of
									// MESSAGETYPE_FAIL.
									Globle.FAIL_MESSAGE.put(1000, json.getString("error_message"));
									Message msg_listData = new Message();
									msg_listData.what = Globle.MESSAGETYPE_FAIL;
									handler.sendMessage(msg_listData);
									return;
								}
								// optJSONObject returns null rather than throwing when "data" is
								// absent or not an object, so that case is checked here.
								JSONObject jsondata = json.optJSONObject("data");
								if (jsondata == null) {
									Message msg_listData = new Message();
									msg_listData.what = Globle.MESSAGETYPE_EXCEPTION;
									handler.sendMessage(msg_listData);
									return;
								}

								// The field is assigned before the getString calls, so a missing
								// key leaves a partly filled bean in place; the catch then sends
								// MESSAGETYPE_EXCEPTION, and only the success case reads the bean.
								tendersdetail = new TendersDetailBean();
								tendersdetail.setId(jsondata.getString("id"));
								tendersdetail.setBid_company(jsondata
										.getString("bid_company"));
								tendersdetail.setBid_tel(jsondata
										.getString("bid_tel"));
								tendersdetail.setStart_time(jsondata
										.getString("start_time"));
								tendersdetail.setName(jsondata
										.getString("name"));
								
							} catch (JSONException e) {
								e.printStackTrace();
								Message msg_listData = new Message();
								msg_listData.what = Globle.MESSAGETYPE_EXCEPTION;
								handler.sendMessage(msg_listData);
								return;
							}
							// Sent only when parsing went through; the catch sends MESSAGETYPE_EXCEPTION.
							Message msg_listData = new Message();
							msg_listData.what = Globle.MESSAGETYPE_SUCESS;
							handler.sendMessage(msg_listData);
						}
					}
				}
			};

		}.start();
	}

}
