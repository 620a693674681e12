/*
 * Backs a list of recharge options, each a map holding integer "rmb" and "diamond" values, and
 * renders each as a row showing the price with the yuan suffix and the diamond amount with a plus
 * sign. Items are appended with addItem or replaced all at once with setData.
 */
package com.callaren.ipk.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callaren.ipk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiamondAdapter extends BaseAdapter {

	private List<Map<String, Object>> mData = null;
	private Context mContext;
	private int[] colors = new int[] { 0xFF626569, 0xFF4F5257 };

	public DiamondAdapter(Context cxt) {
		mContext = cxt;
		mData = new ArrayList<Map<String, Object>>();
	}

	public void addItem(Map<String, Object>... value) {
		for (Map<String, Object> item : value) {
			mData.add(item);
		}
	}
	
	public List<Map<String, Object>> getData() {
		return mData;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list appear
	 * after notifyDataSetChanged; a null list makes getCount report zero.
	 */
	public void setData(List<Map<String, Object>> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
	    return false;
	}
	
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_diamond, null);
		}

		TextView txtRmb = (TextView) convertView.findViewById(R.id.txtRmb);
		TextView txtDiamond = (TextView) convertView.findViewById(R.id.txtDiamond);

		// Both values must be Integer: a missing key throws NullPointerException and any other
		// type throws ClassCastException. For rmb 6 and diamond 60 the row reads "6元" and "+60".
		Map<String, Object> map = mData.get(position);
		txtRmb.setText(((Integer) map.get("rmb")).toString() + "元");
		txtDiamond.setText("+" + ((Integer) map.get("diamond")).toString());

		return convertView;
	}
}
