/*
 * Adapts a list of comment beans to rows in a ListView and picks one of two row layouts from each
 * bean's status. Rows with status 0 show only the author on a translucent grey background, and
 * other rows show content, time and an icon. Icons load on background threads and come back
 * through the handler, which finds the target ImageView by a tag built from the row position.
 */
package com.cn.jalvazo.calender.activities.attention;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.PublicView_CommentBean;
import com.cn.jalvazo.calender.http.NetPicCahe_util;

import java.util.List;

public class PublicView_commentList_adapter extends ArrayAdapter<PublicView_CommentBean>{

	/** The context. */
	Context context;

	/** The all user data. */
	List<PublicView_CommentBean> dataArray;
	

	/** The inflater. */
	private LayoutInflater inflater;
	/**
	 * Instantiates a new comment list adapter.
	 *
	 * @param context the context
	 * @param alluserdata the comments to show
	 * @param listView2 the list view holding the rows
	 */
	public PublicView_commentList_adapter(Context context, 
								 List<PublicView_CommentBean> alluserdata, ListView listView2) {
		super(context, 0, alluserdata);
		listView = listView2;
		dataArray = alluserdata;
		// The context must be an Activity, because its layout inflater is obtained by casting.
		inflater = ( (Activity) context).getLayoutInflater();
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return dataArray.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	// 图片加载完成后，按tag找到对应行的图标并设置
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// If no view in the list currently carries the tag, img is null and the bitmap is
			// dropped.
			ImageView img = (ImageView) listView.findViewWithTag("icon"+msg.what);
			if(img != null){
				img.setImageBitmap((Bitmap) msg.obj);
			}
			}
	};
	Bitmap bt = null;
	View rowView;
	
	
	private ListView listView;	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PublicView_CommentBean commentBean = dataArray.get(position);
		if(commentBean.getStatue() == 0 ){
				// A new view is inflated on every call, and convertView is not reused.
				this.rowView = inflater.inflate(R.layout.activities_infolist_addapter, null);
				this.rowView.setBackgroundColor(Color.parseColor("#406e6e6e"));
				TextView text = (TextView) this.rowView.findViewById(R.id.calender_activity_infolist_addapter_textname);
				text.setText(commentBean.getAuthor());
				return  this.rowView;
		}else{	
				View rowView = inflater.inflate(R.layout.activities_infolist_addapter1, null);
				
				 ViewHolder holder = new 	 ViewHolder();
				holder.content = (TextView) rowView.findViewById(R.id.calender_activity_infolist_addapter_textname);
				holder.commentTime = (TextView) rowView.findViewById(R.id.calender_activity_infolist_addapter_textdate);
				holder.icon = (ImageView) rowView.findViewById(R.id.calender_activity_infolist_addapter_image);
				// The tag pairs this icon with the message sent for the same position: position 3
				// gives the tag icon3 and a message with what set to 3.
				holder.icon.setTag("icon" + position);
				
				holder.content.setText(commentBean.getContent());
				holder.content.setTextColor(Color.BLACK);
				holder.commentTime.setText(commentBean.getTime());
				
				// No load is started for a null or empty URL.
				if(commentBean.getUrlPath() != null && !commentBean.getUrlPath().equals("")){
					getbitmap(commentBean.getUrlPath(),position);
				}
				
				return rowView;
		}
	}
	
	public void getbitmap(final String path,final int index){
		if(path.equals("")){
			return;
		}
		new Thread(){
			 
			@Override
			public void run(){
				// The bitmap comes from the cache when possible. A null result sends no message,
				// so the icon stays as it is.
				Bitmap bitmap = NetPicCahe_util.getInstance().getPicPriorityByCache(path);
				bt = bitmap;
				if(bitmap != null)
				{	
					Message ms = handler.obtainMessage(0,bitmap);
					// what is overwritten with the row position, which the handler uses to rebuild
					// the tag.
					ms.what = index;
					handler.sendMessage(ms);	
				}
				
			}
		}.start();
	}
	
	
	private class ViewHolder{
			ImageView icon;
			TextView commentTime;
			TextView content;
	}
	
	

}
