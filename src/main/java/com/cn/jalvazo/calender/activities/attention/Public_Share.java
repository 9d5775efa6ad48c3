/*
 * Lets the user write a post, attach an optional gallery or camera image and post it to Sina
 * and/or Tencent weibo. init wires one shared click listener to the photo, Sina, Tencent and send
 * views, plus a text watcher that keeps a character count. The Sina and Tencent clicks toggle
 * isSend2sina and isSend2tencent, and every click recomputes weibototle. Send shows a progress
 * dialog and calls weibopublish, which starts one worker thread per selected service. Each thread
 * reports back through handler, which counts replies in IsAllWeiboComplete and closes the dialog
 * once the count equals weibototle. onActivityResult stores the image path in selected_pic_path,
 * which the upload threads read.
 */
package com.cn.jalvazo.calender.activities.attention;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.http.Http_util;
import com.cn.jalvazo.calender.publicview.oauthsina.AccessTokenKeeper;
import com.cn.jalvazo.calender.util.Basic_Util;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Public_Share extends Activity{
	
	ImageView havePhotos;
	ImageView sina;//新浪
	ImageView tencent;//腾讯
	TextView textView;//文字统计
	EditText content;
	Button send;
	
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0;//sdcard
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;//camera	
	
	/**
	 * Message codes sent from the worker threads to handler; each one names a service and an
	 * outcome.
	 */
	private final int tencentweibosucess = 10000;
	private final int sinaweibosucess = 10001;
	private final int tencentweibofalse = 10002;
	private final int sinaweibofalse = 10003;
	
	buttonOnclickListener listener;
	/**
	 * Number of replies received for the current send; handler resets it to 0 once it reaches
	 * weibototle.
	 */
	private int IsAllWeiboComplete = 0;//判断所有微博是否都发布完成
	/**
	 * Number of services currently selected, from 0 to 2, recomputed at the end of every click.
	 */
	private int weibototle = 0;//微博总数
	
	private String selected_pic_path = null;//选中的照片路径
	/**
	 * Set just before the camera starts, because onActivityResult only receives the request code
	 * and must read the target file back from here.
	 */
	private String camera_pic_path = null;//相机将写入的照片路径
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.publicview_share);
		init();
	}
	private void init(){
		listener = new buttonOnclickListener();
		havePhotos = (ImageView)this.findViewById(R.id.publicview_share_imageview);
		sina      = (ImageView)this.findViewById(R.id.publicview_share_sina_login);
		tencent      = (ImageView)this.findViewById(R.id.publicview_share_tencent_login);
		send = (Button)this.findViewById(R.id.publicview_share_button_send);
		textView = (TextView)this.findViewById(R.id.publicview_share_textview);
		content = (EditText)this.findViewById(R.id.publicview_share_editview);
		// The watcher is added before setText so the prefilled text is counted at once.
		content.addTextChangedListener(watcher);
		// If the extra is missing, Java string concatenation turns null into "null", so the field
		// shows "#null#".
		content.setText("#"+getIntent().getStringExtra("meettingname")+"#");
		havePhotos.setOnClickListener(listener);
		sina.setOnClickListener(listener);
		tencent.setOnClickListener(listener);
		send.setOnClickListener(listener);
	}
	
	/**
	 * One listener serves four views and tells them apart by reference comparison with the fields.
	 */
	class buttonOnclickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v==havePhotos){
				CharSequence[] items = {"手机相册","手机拍照","清除照片"};
				imageChooseItem(items);
			}else if(v==send){
				// weibototle is 0 until at least one service has been toggled on, so nothing is
				// sent without a target.
				if (weibototle == 0) {
					Toast.makeText(getApplicationContext(), "请选择需要分享的微博！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The trimmed text is what gets posted, so text made only of spaces counts as
				// empty.
				if (content.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "内容不能为空！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog can be dismissed by the user; otherwise handler cancels it after the
				// last reply.
				progressDialog = ProgressDialog.show(Public_Share.this, null, "发送中...");
			    progressDialog.setCancelable(true);
				weibopublish(selected_pic_path,content.getText().toString().trim());
			}else if(v==sina){
				// A click on an active Sina icon only turns it off. A click on an inactive one
				// turns it on only when a token exists and the current time is before the token's
				// expiry time; an expired token keeps it off and shows a toast.
				Oauth2AccessToken tokens = AccessTokenKeeper.readAccessToken(Public_Share.this);
				String token = tokens.getToken();
				long expiresTime = tokens.getExpiresTime();
				if(isSend2sina!=true){
					if((token == null || token.equals(""))){
						isSend2sina = false;
						sina.setBackgroundResource(R.drawable.sina_lose);
						Toast.makeText(getApplicationContext(), "新浪微博尚未授权，请在设置页进行绑定授权！", Toast.LENGTH_SHORT).show();
					}else{
						if (System.currentTimeMillis() < expiresTime) {
							isSend2sina = true;
							sina.setBackgroundResource(R.drawable.sina_logo);
						} else {
							isSend2sina = false;
							sina.setBackgroundResource(R.drawable.sina_lose);
							Toast.makeText(getApplicationContext(), "新浪微博授权过期，请在设置页重新绑定授权！", Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					isSend2sina = false;
					sina.setBackgroundResource(R.drawable.sina_lose);
				}
				
			}else if(v==tencent){
				// Same toggle as Sina, but the token comes from the Tencent SDK's persisted store
				// and the expiry time from AccessTokenKeeper.
				String token_tencent = Util.getSharePersistent(Public_Share.this, "ACCESS_TOKEN");
				if(isSend2tencent != true){
					if (token_tencent == null || "".equals(token_tencent)) {
						isSend2tencent = false;
						tencent.setBackgroundResource(R.drawable.tencent_lose);
						Toast.makeText(getApplicationContext(), "腾讯微博尚未授权，请在设置页进行绑定授权！", Toast.LENGTH_SHORT).show();
					} else {
						if(System.currentTimeMillis()<AccessTokenKeeper.getTencentExpiresTime(getApplicationContext())){
							isSend2tencent = true;
							tencent.setBackgroundResource(R.drawable.tencent_logo);
						}else{
							isSend2tencent = false;
							tencent.setBackgroundResource(R.drawable.tencent_lose);
							Toast.makeText(getApplicationContext(), "腾讯微博授权过期，请在设置页重新绑定授权！", Toast.LENGTH_SHORT).show();
						}
					} 
				}else{
					isSend2tencent = false;
					tencent.setBackgroundResource(R.drawable.tencent_lose);
				}
			}
			// Runs after every click, including photo and send. For example, Sina on and Tencent
			// off gives 1, so handler waits for one reply.
			if(isSend2sina){
				if(isSend2tencent){
					weibototle = 2;
				}else{
					weibototle = 1;
				}
			}else{
				if(isSend2tencent){
					weibototle = 1;
				}else{
					weibototle = 0;
				}
			}
		} 
	}
	
	/**
	 * The position of the chosen item decides the action: 0 opens the gallery, 1 the camera and 2
	 * clears the photo.
	 */
	public  void imageChooseItem(CharSequence[] items){
	    AlertDialog imageDialog = new AlertDialog.Builder(this)
	    		.setTitle("插入图片")
	    		.setItems(items, 
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int item) {
	    						if(item==0){
	    							//从手机里读取图片，启动系统图库
	    							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);	    						
	    							intent.setType("image/*");
	    							startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
	    						}else if(item==1){
	    							//从通过摄像头拍照,启动系统照相机
	    							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    							// No separator is added before "pics", so a base path ending
	    							// in ".../myclender/cake" gives the directory
	    							// ".../myclender/cakepics".
	    							String camerName = Basic_Util.getInstance().getFileName();
	    			    			String fileName = "Share" + camerName + ".tmp";				
	    							String path = Basic_Util.getInstance().getSdcard_path()+ "myclender"+File.separator+"cake";//sdcard地址
	    			    	        File camerFiledir = new File((path + "pics"));
	    			    	        //若文件夹不存在，则先创建文件夹
	    			    	        if(!camerFiledir.exists()){
	    			    	        	camerFiledir.mkdirs();
	    			    	        }  
	    			    	        File camerFile = new File(camerFiledir.getPath(),fileName);
	    			    	        camera_pic_path = camerFile.getPath();
	    			    	        Uri originalUri = Uri.fromFile(camerFile);
	    			    	        intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
	    							startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
	    						}else if(item==2){
	    							// With the path null, weibopublish takes the text-only branch,
	    							// and the placeholder image is restored.
	    							selected_pic_path = null;
	    							havePhotos.setBackgroundResource(R.drawable.publicview_havaphotos);
	    						}
	    					}
	    				}).create();
	    		imageDialog.show();
	}
		/*
		 * 文字统计
		 */
		private void textCountSet() {
			// Up to 140 characters shows the length in black. Above 140 it shows in red how far
			// the text is over, as a negative number: 150 characters gives "字数：-10".
			String textContent = content.getText().toString();
			int currentLength = textContent.length();
			if(currentLength<=140){
				textView.setTextColor(Color.BLACK);
				textView.setText("字数：" + String.valueOf(textContent.length()));
			}else{
				textView.setTextColor(Color.RED);
				textView.setText("字数：" + String.valueOf(140-currentLength));
			}
		}
		/*
		 * 文字监听
		 */
		TextWatcher watcher = new TextWatcher() {
			
			// All three callbacks recount. beforeTextChanged sees the old text, so the later calls
			// are the ones that show the new length.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				textCountSet();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				textCountSet();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				textCountSet();
			}
		};
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD){
				if ((resultCode == RESULT_OK) && (data != null)) {	            		
            		// 获得图片的uri            		
            		Uri thisUri = data.getData();           		
            		String mUriString = thisUri.toString();
            		mUriString = Uri.decode(mUriString);
            		String pre1 = "file:///mnt/sdcard" + File.separator;
            		String pre2 = "file:///sdcard" + File.separator;
            			
            		String thePath = null;
            		if (mUriString.startsWith(pre1)) {
            			thePath = Environment.getExternalStorageDirectory().getPath()+File.separator+ mUriString.substring(pre1.length());            			
            		} else if (mUriString.startsWith(pre2)) {
            			thePath = Environment.getExternalStorageDirectory().getPath()+File.separator+ mUriString.substring(pre2.length());
            		}           					            		
            		
            	   if(Basic_Util.getInstance().isBlank(thePath)){
            		   selected_pic_path = getAbsoluteImagePath(thisUri);           		   
            	   }else{
            		   selected_pic_path = thePath;
            	   }
            	   
            	   BitmapFactory.Options options = new BitmapFactory.Options();
            	   // Subsampling only shrinks the preview bitmap; the upload still uses the full
            	   // file at selected_pic_path.
            	   options.inSampleSize = 5;
            	   Bitmap bitmap = BitmapFactory.decodeFile(selected_pic_path,options); 
            	   // If the file can't be decoded, the preview is unchanged but the path stays
            	   // selected.
            	   if(bitmap!=null)
            		  havePhotos.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}else if(requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA){
		            // Only a successful capture takes the camera file and updates the preview; on
		            // cancel the picture chosen before stays.
		            if (resultCode == Activity.RESULT_OK) {
		                super.onActivityResult(requestCode, resultCode, data);
		                selected_pic_path = camera_pic_path;
		                BitmapFactory.Options options = new BitmapFactory.Options();
		                options.inSampleSize = 5;
		                Bitmap bitmap = BitmapFactory.decodeFile(selected_pic_path,options); 	
		                if(bitmap!=null)
		                havePhotos.setBackgroundDrawable(new BitmapDrawable(bitmap));
		            }
		         }
		}
		/**
		 * 根据content中图片相对路径获取绝对路径
		 * 
		 * @param uri
		 * @return
		 */
		protected String getAbsoluteImagePath(Uri uri) {
			// Returns "" when the query gives no cursor or no rows. weibopublish treats "" like no
			// picture and takes the text-only branch.
			String imagePath = "";
			String[] proj = {MediaStore.Images.Media.DATA};
			// managedQuery hands the cursor to the activity, which manages its lifecycle, so it is
			// not closed here.
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.getCount() > 0) {			    
					if (cursor.moveToFirst()) {
						imagePath = cursor.getString(column_index);
					}

				}
			}
			return imagePath;
		}
		
		/**
		 * Created by the send click and cancelled by handler.
		 */
		private ProgressDialog progressDialog = null;
		private boolean isSend2tencent = false;//是否发送腾讯微博
		private boolean isSend2sina = false;//是否发送新浪微博
		/**
		 * A non-empty path chooses the upload endpoints with a "pic" file part; otherwise the
		 * plain text endpoints are used. Each selected service gets its own thread, and each
		 * thread reports its result through handler.
		 */
		public void weibopublish(final String pic_path,final String Content){
			if (pic_path!=null && !pic_path.equals("")) {
				if (isSend2sina) {
					// The token is read again on the worker thread. A null result counts as
					// failure and any other response as success; the response body is not
					// inspected.
					new Thread(){
						@Override
						public void run() {
							Http_util http_util = Http_util.getInstance();
							Oauth2AccessToken accesstoken = AccessTokenKeeper.readAccessToken(Public_Share.this);
							Map<String, String> textparameter = new HashMap<String, String>();
							textparameter.put("access_token", accesstoken.getToken());
							textparameter.put("status", Content);
							Map<String, String> picparameter = new HashMap<String, String>();
							picparameter.put("pic", selected_pic_path);
							String result = http_util.execute("https://upload.api.weibo.com/2/statuses/upload.json",textparameter,picparameter);
							if(result == null){
								Message msg_listData = new Message();
								msg_listData.what = sinaweibofalse;
								handler.sendMessage(msg_listData);
							}else{
								Message msg_listData = new Message();
								msg_listData.what = sinaweibosucess;
								handler.sendMessage(msg_listData);
							}
						}}.start();	
				}
				if (isSend2tencent) {
					new Thread() {
						@Override
						public void run() {
							Http_util http_util = Http_util.getInstance();
							Map<String, String> textparameter = new HashMap<String, String>();
							// APP_KEY is parsed as a long and turned back into a string; a value
							// that is not a number makes Long.valueOf throw inside the thread
							// before any message is sent.
							long appkey = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));					
							textparameter.put("oauth_consumer_key",appkey+"");
							textparameter.put("access_token", Util.getSharePersistent(Public_Share.this,"ACCESS_TOKEN"));	
							textparameter.put("openid", Util.getSharePersistent(Public_Share.this,"OPEN_ID"));
							// clientip, openid and the token together with the fixed
							// oauth_version, scope and format form the Tencent request parameters.
							textparameter.put("clientip", Basic_Util.getInstance().getLocalIpAddress());
							textparameter.put("oauth_version", "2.a");
							textparameter.put("scope", "all");
							textparameter.put("format", "json");
							textparameter.put("content", Content);
							Map<String, String> picparameter = new HashMap<String, String>();
							picparameter.put("pic", selected_pic_path);
							String result = http_util.execute("https://open.t.qq.com/api/t/add_pic",textparameter,picparameter);
							if(result == null){
								Message msg_listData = new Message();
								msg_listData.what = tencentweibofalse;
								handler.sendMessage(msg_listData);
							}else{
								Message msg_listData = new Message();
								msg_listData.what = tencentweibosucess;
								handler.sendMessage(msg_listData);
							}
						}
					}.start();
				}
			}else{
				// Same requests as above without the picture map, sent to the text-only endpoints.
				if (isSend2sina) {
					new Thread(){
						@Override
						public void run() {
							Http_util http_util = Http_util.getInstance();
							Oauth2AccessToken accesstoken = AccessTokenKeeper.readAccessToken(Public_Share.this);
							Map<String, String> textparameter = new HashMap<String, String>();
							textparameter.put("access_token", accesstoken.getToken());
							textparameter.put("status", Content);
							String result = http_util.execute("https://api.weibo.com/2/statuses/update.json",textparameter);
							if(result == null){
								Message msg_listData = new Message();
								msg_listData.what = sinaweibofalse;
								handler.sendMessage(msg_listData);
							}else{
								Message msg_listData = new Message();
								msg_listData.what = sinaweibosucess;
								handler.sendMessage(msg_listData);
							}
						}}.start();	
				}
				if (isSend2tencent) {
					new Thread() {
						@Override
						public void run() {
							Http_util http_util = Http_util.getInstance();
							Map<String, String> textparameter = new HashMap<String, String>();
							long appkey = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));					
							textparameter.put("oauth_consumer_key",appkey+"");
							textparameter.put("access_token", Util.getSharePersistent(Public_Share.this,"ACCESS_TOKEN"));	
							textparameter.put("openid", Util.getSharePersistent(Public_Share.this,"OPEN_ID"));
							textparameter.put("clientip", Basic_Util.getInstance().getLocalIpAddress());
							textparameter.put("oauth_version", "2.a");
							textparameter.put("scope", "all");
							textparameter.put("format", "json");
							textparameter.put("content", Content);
							String result = http_util.execute("https://open.t.qq.com/api/t/add",textparameter);
							if(result == null){
								Message msg_listData = new Message();
								msg_listData.what = tencentweibofalse;
								handler.sendMessage(msg_listData);
							}else{
								Message msg_listData = new Message();
								msg_listData.what = tencentweibosucess;
								handler.sendMessage(msg_listData);
							}
						}
					}.start();
				}
			}
	   }
		
		/**
		 * Created as a field on the main thread, so handleMessage runs where toasts and dialog
		 * calls are allowed. Every case counts one reply; with both services selected, weibototle
		 * is 2, so the first reply only shows a toast and the second cancels the dialog and resets
		 * the count to 0.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case tencentweibosucess://腾讯微博发布成功
					IsAllWeiboComplete++;
					Toast.makeText(Public_Share.this, "腾讯微博分享成功！",Toast.LENGTH_SHORT).show();
					if (IsAllWeiboComplete == weibototle) {
						progressDialog.cancel();
						IsAllWeiboComplete = 0;
					}
					break;
				case sinaweibosucess://新浪微博发布成功
					IsAllWeiboComplete++;
					Toast.makeText(Public_Share.this, "新浪微博分享成功！",Toast.LENGTH_SHORT).show();
					if (IsAllWeiboComplete == weibototle) {
						progressDialog.cancel();
						IsAllWeiboComplete = 0;
					}					
					break;
				case tencentweibofalse://腾讯微博发布失败
					IsAllWeiboComplete ++;
					Toast.makeText(Public_Share.this, "腾讯微博分享失败，请稍后再试！",Toast.LENGTH_SHORT).show();
					if (IsAllWeiboComplete == weibototle) {
						progressDialog.cancel();
						IsAllWeiboComplete = 0;
					}
					break;
				case sinaweibofalse://新浪微博发布失败
					IsAllWeiboComplete ++;
					Toast.makeText(Public_Share.this, "新浪微博分享失败，请稍后再试！",Toast.LENGTH_SHORT).show();
					if (IsAllWeiboComplete == weibototle) {
						progressDialog.cancel();
						IsAllWeiboComplete = 0;
					}
					break;
				}
			}
		};
}
