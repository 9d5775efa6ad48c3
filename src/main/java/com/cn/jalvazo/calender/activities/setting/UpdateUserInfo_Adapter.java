/*
 * Backs a ListView of editable profile fields from a list of UserInfo_Item_Bean. Each row shows
 * the bean's getStr() as its label and an EditText that starts from getStrb(). Every edit is
 * copied back into that same StringBuilder, so callers read the edited values from the beans
 * rather than from views. A row is built the first time its position is asked for and is returned
 * as is after that.
 */
package com.cn.jalvazo.calender.activities.setting;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.jalvazo.calender.R;
import com.cn.jalvazo.calender.domain.UserInfo_Item_Bean;

import java.util.ArrayList;

/**
 * 个人资料的编辑列表：每行一个标签和输入框，输入的内容写回该行的StringBuilder
 */
public class UpdateUserInfo_Adapter extends BaseAdapter {

	private Context context;
	private ArrayList<UserInfo_Item_Bean> list;
	/**
	 * One cached row per position, sized from the list's count at construction and indexed by
	 * position in getView.
	 */
	private View[] rows;

	public UpdateUserInfo_Adapter(Context context,
			ArrayList<UserInfo_Item_Bean> list) {
		this.context = context;
		this.list = list;
		rows = new View[list.size()];
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每行固定一个视图，避免复用时输入框和StringBuilder错位
		if (rows[position] == null) {
			View row = LayoutInflater.from(context).inflate(
					R.layout.userinfo_item, parent, false);
			final UserInfo_Item_Bean bean = list.get(position);
			((TextView) row.findViewById(R.id.ssss)).setText(bean.getStr());
			EditText edit = (EditText) row.findViewById(R.id.edit);
			edit.setText(bean.getStrb());
			edit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// Clearing and then appending replaces the builder's contents in place, so the
					// bean keeps the same StringBuilder object the caller holds.
					bean.getStrb().setLength(0);
					bean.getStrb().append(s);
				}
			});
			rows[position] = row;
		}
		return rows[position];
	}
}
