/*
 * Feeds a list view with rows built from maps that hold Integer values under the keys "power" and
 * "diamond". Callers fill the shared list through addItem or replace it with setData, and getCount
 * and getView both read that list. getView inflates or reuses a row view, sets a background image
 * chosen by position, then writes the two numbers into its text views.
 */
package com.callaren.ipk.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callaren.ipk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PowerAdapter extends BaseAdapter {
	private Context mContext;
	private int[] colors = new int[] { 0xff626569, 0xff4f5257 };
	private List<Map<String, Object>> mData = null;

	public PowerAdapter(Context context) {
		mContext = context;
		mData = new ArrayList<Map<String, Object>>();
	}

	/**
	 * Appends in argument order to whichever list is current, so items added after setData go into
	 * the caller's list.
	 */
	public void addItem(Map<String, Object>... value) {
		for (Map<String, Object> item : value) {
			mData.add(item);
		}
	}

	public List<Map<String, Object>> getData(){
		return mData;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show up in the adapter.
	 */
	public void setData(List<Map<String, Object>> data) {
		mData = data;
	}

	public int getCount() {
		// A null list counts as zero rows.
		return mData == null ? 0 : mData.size();
	}
	//禁止点击背景
	public boolean areAllItemsEnabled(){
		return false;
	}

	/**
	 * Returns the position index rather than the row's map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_power, null);
		}
		TextView txtPower = (TextView) convertView.findViewById(R.id.txtPower);
		TextView txtDiamond = (TextView) convertView
				.findViewById(R.id.txtDiamond);
		ImageView listItem1Image=(ImageView)convertView.findViewById(R.id.listItem1Image);
		//设置listitem背景颜色的变化
		if (position == 0) {
			listItem1Image.setBackgroundResource(R.drawable.power_background1);
		} 
		if (position == 1) {
			listItem1Image
					.setBackgroundResource(R.drawable.power_background2);
		} else if (position == 2) {
			listItem1Image
					.setBackgroundResource(R.drawable.power_background3);
		} else if (position == 3) {
			listItem1Image
					.setBackgroundResource(R.drawable.power_background4);
		} else if (position == 4) {
			listItem1Image
					.setBackgroundResource(R.drawable.power_background5);
		}
		Map<String, Object> map = mData.get(position);
		// The casts expect Integer values; a power of 5 shows as "+5".
		txtPower.setText("+" + ((Integer) map.get("power")).toString());
		txtDiamond.setText(((Integer) map.get("diamond")).toString());
		return convertView;
	}
}
