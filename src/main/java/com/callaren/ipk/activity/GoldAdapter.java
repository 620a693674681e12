/*
 * Backs a list of gold packs, where each row is a Map holding Integer "gold" and "diamond" values.
 * Rows are shown with the list_item_gold layout and an image picked by row position. Rows are
 * appended through addItem or replaced wholesale with setData. getView then reads the map at the
 * row's index whenever the list draws.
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

public class GoldAdapter extends BaseAdapter{
	
	private int[] colors = new int[] { 0xFF626569, 0xFF4F5257 };
	
	/**
	 * Each map must hold Integer values under "gold" and "diamond", because getView casts them
	 * directly.
	 */
	private List<Map<String, Object>> mData = null;
	
	private Context mContext;

	public GoldAdapter(Context context){
		this.mContext = context;
		mData = new ArrayList<Map<String, Object>>();
	}
	
	/**
	 * Appends in argument order but does not notify the list, so callers must refresh it
	 * themselves.
	 */
	public void addItem(Map<String, Object>... value) {
		for(Map<String, Object> item:value){
			mData.add(item);
		}
	}
	
	public List<Map<String, Object>> getData() {
		return mData;
	}

	public void setData(List<Map<String, Object>> data) {
		this.mData = data;
	}
	
	@Override
	public int getCount() {
		
		// A null list passed to setData counts as empty rather than failing here.
		return mData == null ? 0:mData.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		
		return false;
	}

	@Override
	public Object getItem(int position) {
		
		// Returns the index itself, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v =convertView;
		if(v==null)
		{
			// Inflates only when no recycled view is offered; a recycled row keeps its earlier
			// image unless a branch below replaces it.
			v = LayoutInflater.from(mContext).inflate(R.layout.list_item_gold, null);
		}
		TextView txtGold = (TextView)v.findViewById(R.id.txtGold);
		TextView txtDiamond = (TextView)v.findViewById(R.id.txtDiamond);
		
		
		ImageView item_Image = (ImageView)v.findViewById(R.id.listItem1Image);
		if (position == 0) {
			item_Image.setBackgroundResource(R.drawable.gold_gold1);
		}
		// Position 0 is handled above, so this chain covers 1 to 5. Positions 3, 4 and 5 all share
		// gold_gold4, and higher positions set no image.
		if (position == 1) {
			item_Image.setBackgroundResource(R.drawable.gold_gold2);
		} else if(position == 2){
			item_Image.setBackgroundResource(R.drawable.gold_gold3);
		} else if(position == 3){
			item_Image.setBackgroundResource(R.drawable.gold_gold4);
		} else if(position == 4){
			item_Image.setBackgroundResource(R.drawable.gold_gold4);
		} else if(position == 5){
			item_Image.setBackgroundResource(R.drawable.gold_gold4);
		}
		Map<String,Object> map = mData.get(position);
		
		// For a map with gold 100 and diamond 10, this shows "+100" and "10".
		txtGold.setText("+"+((Integer)map.get("gold")).toString());
		txtDiamond.setText(((Integer)map.get("diamond")).toString());
		return v;
	}
}
