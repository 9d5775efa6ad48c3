/*
 * Renders the tender list for Tenders and reads directly from the list given to its constructor.
 * When the activity appends to that list and calls notifyDataSetChanged, the new rows appear. Each
 * row shows the name and a time line built from start_time, plus the city when one is present.
 */
package com.cn.jalvazo.calender.activities.tenders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.TendersItemBean;
import com.cn.jalvazo.calender.util.Basic_Util;

import java.util.ArrayList;

/**
 * 
 * @explaim 招投标列表框适配器
 *
 */
public class TendersAdapter extends BaseAdapter
{
	//数据源
	private ArrayList<TendersItemBean> arrays = null;
	
	private LayoutInflater inflater;
	
	//上下文
	private Context context = null;
	
	/**
	 * Stores the caller's list reference rather than a copy, and takes the inflater from the given
	 * context.
	 */
	public TendersAdapter(Context context,ArrayList<TendersItemBean> arrays)
	{
		this.context = context;
		this.arrays = arrays;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 返回数据个数
	 */
	@Override
	public int getCount()
	{
		return arrays.size();
	}

	/***
	 * 获取指定位置的item
	 */
	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than a bean; callers that need the bean read the list
		// directly.
		return position;
	}

	/***
	 * 获取指定位置
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 返回每个item的view,其中convertView为每个item的view，position为每个条目的位置
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TendersItemBean tender = arrays.get(position);
		Holder holder = null;
		
		//每次都重新加载条目布局
		if(holder==null||convertView==null)
		{
			//进行条目加载
			//为view指定为外部布局文件对应的view
			holder = new Holder();
			convertView = inflater.inflate(R.layout.tenders_list_item, null);
			
			holder.name = (TextView)convertView.findViewById(R.id.name_tenders_list_item);
			holder.detail = (TextView)convertView.findViewById(R.id.deteil_tenders_list_item);
			holder.time = (TextView)convertView.findViewById(R.id.time_tenders_list_item);
		}

		holder.name.setText(tender.getName());
		
		// A city counts as absent when it is null, empty, or the literal "null", which is what
		// org.json getString yields for a JSON null.
		if(tender.getCity()==null||tender.getCity().equals("")||tender.getCity().equals("null"))
		{
			
			// "000" is appended to start_time, turning seconds text into milliseconds before
			// formatting; for example "1500" becomes "1500000".
			holder.time.setText(Basic_Util.getInstance().getDateTimeByMillisecond(tender.getStart_time()+"000"));
		}
		else
		{
			holder.time.setText(Basic_Util.getInstance().getDateTimeByMillisecond(tender.getStart_time()+"000")+" "+tender.getCity());
		}
		return convertView;
	}
	
	/**
	 * Holds the row's TextViews, looked up right after inflation.
	 */
	class Holder
	{
		   TextView name;  //名称
		   TextView detail; //详情
		   TextView time;  //时间
	}

}
