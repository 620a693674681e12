/*
 * Feeds a list of strings to a popup list. Each row inflates popup_item and shows one string in
 * its popup_item_content text view.
 */
package com.callaren.ipk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 弹出筛选框的选项列表
 */
public class PopupOptionsAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;

	public PopupOptionsAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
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
		// The position doubles as the id, because the rows have no other key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only its text is replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.popup_item, null);
		}
		((TextView) convertView.findViewById(R.id.popup_item_content)).setText(list.get(position));
		return convertView;
	}
}
