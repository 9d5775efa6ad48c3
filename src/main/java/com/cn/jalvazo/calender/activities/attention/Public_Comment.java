/*
 * Shows a meeting's comment thread and lets the user post a comment of up to 140 characters, with
 * an optional photo from the gallery or the camera. Network work runs on plain background threads.
 * getCommentList and sendComment build form parameters, call Http_util, and report back only
 * through handler messages: 1 carries list data, 4 a validation or server message, and 5 a network
 * or parse failure. Messages with what 4 carry their text through the shared Globle.FAIL_MESSAGE
 * map under key 1000, so that entry is written before the message is sent. The picture chosen in
 * onActivityResult is kept in selected_pic_path, and sendComment reads it later to choose between
 * a plain request and one with a file.
 */
package com.cn.jalvazo.calender.activities.attention;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.PublicView_CommentBean;
import com.cn.jalvazo.calender.golble.Globle;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.listview.ListView_UserDefined;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Public_Comment extends Activity {

	TextView textView;
	EditText content ;
	ProgressBar progressbar ;
	ImageView havePhotos;
	/**
	 * Path of the picture to upload; null or empty means the comment is sent without a picture. It
	 * is set by a gallery or camera result and cleared by the third dialog item.
	 */
	private String selected_pic_path = null;
	/**
	 * Target file given to the camera app. It is copied into selected_pic_path only when the
	 * camera returns RESULT_OK.
	 */
	private String camera_pic_path = null;
	/**
	 * Request codes that tell gallery results from camera results in onActivityResult.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;
	Button send ;
	ListView_UserDefined listview;
	/**
	 * Backing list shared with the adapter. handleMessage refills it in place, so the adapter
	 * keeps the same reference.
	 */
	List<PublicView_CommentBean> dataArray = new ArrayList<PublicView_CommentBean>();
	buttonOnclickListener listener;
	String MEETTING_ID ="";
	private ProgressDialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicview_comment);
		// Read before init, because init starts the first load, which sends MEETTING_ID.
		this.MEETTING_ID = this.getIntent().getStringExtra("meeting_id");
		init();
	}

	
	private void init(){
		listener= new buttonOnclickListener();
		content = (EditText)findViewById(R.id.publicview_share_editview);
		progressbar = (ProgressBar)findViewById(R.id.progressbar);
		content.addTextChangedListener(watcher);
		havePhotos  = (ImageView)findViewById(R.id.publicview_share_imageview);
		havePhotos.setOnClickListener(listener);
		send = (Button)findViewById(R.id.publicview_share_button_send);
		send.setOnClickListener(listener);
		textView = (TextView)findViewById(R.id.publicview_share_textview);
		listview = (ListView_UserDefined)findViewById(R.id.calender_activity_infolist_listview);
		listview.setIsAllowDropDown(true);
		// Pull-to-refresh reloads the comments through the same getCommentList path used at start.
		listview.setRefreshListener(new ListView_UserDefined.onrefreshLinstener() {
			
			@Override
			public void doaction() {
				getCommentList();
			}
		});
		// getCommentList blocks on the HTTP call, so the first load runs off the UI thread and its
		// result comes back through handler.
		new Thread(){
			public void run() {
				getCommentList();
			};
		}.start();
	}
	/**
	 * 图片与发送按钮点击响应
	 * */
	class buttonOnclickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v == havePhotos){
				CharSequence[] items = { "手机相册", "手机拍照" ,"清除照片"};
				imageChooseItem(items);
			}else if(v==send){
				// Every outcome of sendComment sends case 4 or 5, and both cases cancel this
				// dialog.
				progressDialog = ProgressDialog.show(Public_Comment.this,null, "发送中...");
				progressDialog.setCancelable(true);
				new Thread(){
					public void run() {
						sendComment();
					};
				}.start();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void imageChooseItem(CharSequence[] items) {
		AlertDialog imageDialog = new AlertDialog.Builder(this).setTitle("插入图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							// 本地相册
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent,
									REQUEST_CODE_GETIMAGE_BYSDCARD);
						} else if (item == 1) {
							// 用相机拍照
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The file becomes "Share" + getFileName() + ".tmp". The folder is
							// path + "pics" with no separator, so it is named cakepics inside
							// myclender.
							String camerName = Basic_Util.getInstance()
									.getFileName();
							String fileName = "Share" + camerName + ".tmp";
							String path = Basic_Util.getInstance()
									.getSdcard_path()
									+ "myclender" + File.separator + "cake";
							File camerFiledir = new File(path + "pics");
							if (!camerFiledir.exists()) {
								camerFiledir.mkdirs();
							}
							File camerFile = new File(camerFiledir.getPath(),fileName);
							// The camera branch of onActivityResult never reads the returned
							// Intent, so the output path is remembered here.
							camera_pic_path = camerFile.getPath();
							Uri originalUri = Uri.fromFile(camerFile);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,originalUri);
							startActivityForResult(intent,REQUEST_CODE_GETIMAGE_BYCAMERA);
						}else if(item == 2){
							// Only the chosen path and the placeholder image are reset.
							// camera_pic_path keeps its value but is ignored until the next
							// successful capture.
							selected_pic_path = null;
							havePhotos.setBackgroundResource(R.drawable.publicview_havaphotos);
						}
					}
				}).create();
		imageDialog.show();
	}
	
	
	/**
	 * 文本框监听
	 * */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			textCountSet();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			textCountSet();
		}
		@Override
		public void afterTextChanged(Editable s) {
			textCountSet();
		}
	};
	
	/**
	 * 文本框回调方法
	 * */
	@SuppressWarnings("static-access")
	private void textCountSet() {
		String textContent = content.getText().toString();
		int currentLength = textContent.length();
		if(currentLength <= 140){
			textView.setTextColor(Color.BLACK);
			textView.setText("字数："	+ String.valueOf(textContent.length()));
		}else{
			textView.setTextColor(Color.RED);
			textView.setText("字数："+ String.valueOf(140 - currentLength));
		}
	}
	
	/**
	 * 图片选择组件 回调
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_GETIMAGE_BYSDCARD:
			if (resultCode == RESULT_OK && data != null) {
				Uri thisUri = data.getData();
				String mUriString = thisUri.toString();
				// Decoded so that percent-escaped characters, such as spaces, match the real file
				// path.
				mUriString = Uri.decode(mUriString);
				String pre1 = "file:///mnt/sdcard" + File.separator;
				String pre2 = "file:///sdcard" + File.separator;
				String thePath = null;
				if (mUriString.startsWith(pre1)) {
					thePath = Environment.getExternalStorageDirectory().getPath() + File.separator
							+ mUriString.substring(pre1.length());
				} else if (mUriString.startsWith(pre2)) {
					thePath = Environment.getExternalStorageDirectory().getPath()+ File.separator
							+ mUriString.substring(pre2.length());
				}
				if (Basic_Util.getInstance().isBlank(thePath)) {
					selected_pic_path = getAbsoluteImagePath(thisUri);
				} else {
					selected_pic_path = thePath;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The picture is decoded at reduced size only for the preview; sendComment uploads
				// the full file at selected_pic_path.
				options.inSampleSize = 5;
				Bitmap bitmap = BitmapFactory.decodeFile(selected_pic_path,options);
				// If decoding fails, the old preview stays visible while the new path is still
				// kept.
				if (bitmap != null) {
					havePhotos.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
			break;
		case REQUEST_CODE_GETIMAGE_BYCAMERA:
			if (resultCode == RESULT_OK) {
				super.onActivityResult(requestCode, resultCode, data);
				selected_pic_path = camera_pic_path;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 5;
				Bitmap bitmap = BitmapFactory.decodeFile(selected_pic_path,options);
				if (bitmap != null) {
					havePhotos.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
			break;
		}
	}

	/**
	 * Returns the DATA column of the first row, or an empty string when the cursor is null or has
	 * no rows. An empty result makes sendComment post without a picture.
	 */
	protected String getAbsoluteImagePath(Uri uri) {
		String imagePath = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);

		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				imagePath = cursor.getString(column_index);
			}
		}
		return imagePath;
	}

	private BaseAdapter adapter;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (progressbar.isShown()) {
					progressbar.setVisibility(View.GONE);
				}
				// Clear plus addAll keeps the list instance that the adapter already holds.
				dataArray.clear();
				dataArray.addAll((List<PublicView_CommentBean>) msg.obj);
				listview.setVisibility(View.VISIBLE);
				// The adapter is built on the first data arrival; later loads only notify it.
				if (adapter == null) {
					adapter = new PublicView_commentList_adapter(Public_Comment.this,
							dataArray, listview);
					listview.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 4:
				if(progressDialog!=null){
					progressDialog.cancel();
				}
				if (progressbar.isShown()) {
					progressbar.setVisibility(View.GONE);
				}
				Toast.makeText(Public_Comment.this,Globle.FAIL_MESSAGE.get(1000), Toast.LENGTH_LONG).show();
				// Only the success text stored by sendComment triggers a reload. Validation and
				// server errors just show the toast.
				if(Globle.FAIL_MESSAGE.get(1000).equals("评论成功!")){
					new Thread(){
						public void run() {
							getCommentList();
						};
					}.start();

				}
				break;
			case 5:
				if(progressDialog!=null){
					progressDialog.cancel();
				}
				progressbar.setVisibility(View.GONE);
				// Shows the text under key 201, which this class never writes.
				Toast.makeText(Public_Comment.this,Globle.FAIL_MESSAGE.get(201), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	/**
	 * Fetches the comments for MEETTING_ID. On status 1, each comment adds two rows: a header bean
	 * (statue 0, author only) followed by the full bean (statue 1), so 3 comments give 6 rows. Any
	 * other status stores error_message and sends 4; a null result or bad JSON sends 5.
	 */
	private void getCommentList(){
		Http_util http_util = Http_util.getInstance();
		Map<String, String> textparameter = new HashMap<String, String>();
		textparameter.put("channelID", "2");
		textparameter.put("visitor", Globle.USER_NAME);
		textparameter.put("api", "getComment");
		textparameter.put("groupName", "ibm");
		textparameter.put("meeting_id", MEETTING_ID);
		
		String result = http_util.execute("http://calendar.events-host.example/calendar/index.php/app/getComment",textparameter);
		if (result == null) {
			Message msg_listData = new Message();
			msg_listData.what = 5;
			handler.sendMessage(msg_listData);
		} else {
			Log.e("getComment", result);
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {//正确返回
					List<PublicView_CommentBean> rows = new ArrayList<PublicView_CommentBean>();
					JSONArray jsonsons = json.getJSONArray("data");
					for (int i = 0; i < jsonsons.length(); i++) {
						PublicView_CommentBean bean = new PublicView_CommentBean();
						PublicView_CommentBean title = new PublicView_CommentBean();
						bean.setCommentid(((JSONObject) jsonsons.get(i)).getInt("id"));
						bean.setMeettingid(((JSONObject) jsonsons.get(i)).getString("meeting_id"));
						bean.setTime(((JSONObject) jsonsons.get(i)).getString("insert_time"));
						bean.setAuthor(((JSONObject) jsonsons.get(i)).getString("user_name"));
						bean.setContent(((JSONObject) jsonsons.get(i)).getString("comment"));
						String str = ((JSONObject) jsonsons.get(i)).getString("picture");
						// The picture value is Base64-encoded in URL-safe form, without padding or
						// line breaks, so it can travel as a query parameter. getBytes() uses the
						// platform default charset.
						String pic = Base64.encodeToString(str.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
						bean.setUrlPath("http://calendar.events-host.example/calendar/index.php?c=app&m=getPicture&url="+pic);
						bean.setStatue(1);
						title.setAuthor(bean.getAuthor());
						title.setStatue(0);
						rows.add(title);
						rows.add(bean);
					}
					Message msg_listData = new Message();
					msg_listData.what = 1;
					msg_listData.obj = rows;
					handler.sendMessage(msg_listData);
				} else {
					Message msg_listData = new Message();
					msg_listData.what = 4;
					// Written before sending, because case 4 reads key 1000 when it handles the
					// message.
					Globle.FAIL_MESSAGE.put(1000,json.getString("error_message"));
					handler.sendMessage(msg_listData);
				}
			} catch (JSONException e1) {
				Log.e("JSONException", e1.toString());
				Message msg_listData = new Message();
				msg_listData.what = 5;
				handler.sendMessage(msg_listData);
			}
		}
	}
	
	/**
	 * 发送评论
	 * */
	private void sendComment(){
		// Checks run in order: empty text, then more than 140 characters. Both report through case
		// 4 without a network call. The length is checked on the untrimmed text, while the trimmed
		// text is sent.
		if(content.getText().toString() == null || content.getText().toString().equals("")){
			Message msg_listData = new Message();
			msg_listData.what = 4;
			Globle.FAIL_MESSAGE.put(1000,"评论不能为空！");
			handler.sendMessage(msg_listData);
		}else if(content.getText().toString().length()>140 ){
			Message msg_listData = new Message();
			msg_listData.what = 4;
			Globle.FAIL_MESSAGE.put(1000,"评论字数不能超过140 ！");
			handler.sendMessage(msg_listData);
		}else{
			Http_util http_util = Http_util.getInstance();
			Map<String, String> textparameter = new HashMap<String, String>();
			textparameter.put("channelID", "2");
			textparameter.put("visitor", Globle.USER_NAME);
			textparameter.put("api", "setComment");
			textparameter.put("groupName", "ibm");
			textparameter.put("meeting_id",MEETTING_ID);
			textparameter.put("user_id", Globle.USER_ID);
			textparameter.put("comment", content.getText().toString().trim());
			String result =null;
			if(selected_pic_path!=null && !selected_pic_path.equals("")){
				textparameter.put("picture", "1");
				// The extension keeps its dot, so /x/a.jpg gives .jpg.
				String Extensions = selected_pic_path.substring(selected_pic_path.lastIndexOf("."));
				textparameter.put("file_ext", Extensions);
				Map<String, String> fileparameter = new HashMap<String, String>();
				fileparameter.put("upfile", selected_pic_path);
				// picture=1 plus the file map sends the image under the upfile field.
				result = http_util.execute("http://calendar.events-host.example/calendar/index.php/app/setComment", textparameter, fileparameter);
			}else{
				textparameter.put("picture", "0");
				result = http_util.execute("http://calendar.events-host.example/calendar/index.php/app/setComment", textparameter);
			}
			
			if (result == null) {
				Message msg_listData = new Message();
				msg_listData.what = 5;
				handler.sendMessage(msg_listData);
			} else {
				Log.e("getComment", result);
				try {
					JSONObject json = new JSONObject(result);
					// Stores the exact success text that case 4 compares against to decide on a
					// reload.
					if (json.getInt("status") == 1) {
						Message msg_listData = new Message();
						msg_listData.what = 4;
						Globle.FAIL_MESSAGE.put(1000, "评论成功!");
						handler.sendMessage(msg_listData);
					}else{
						Message msg_listData = new Message();
						msg_listData.what = 4;
						Globle.FAIL_MESSAGE.put(1000, json.getString("error_message"));
						handler.sendMessage(msg_listData);
					}
				} catch (Exception e) {
					Message msg_listData = new Message();
					msg_listData.what = 5;
					handler.sendMessage(msg_listData);
				}
			}
		}
	}
}
