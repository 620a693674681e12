/*
 * Binds a list of string-keyed maps, one per joined game, to list rows, reusing inflated row views
 * through a holder stored as the view's tag. Each row shows the game name, date, address and
 * BCount text, and picks a background drawable from the PCount value.
 */
package com.callaren.ipk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MyJoinedGameAdapter extends BaseAdapter{

	private Context context;
	private List<Map<String,Object>> list;
	
	public MyJoinedGameAdapter(Context context, List<Map<String, Object>> list) {
		super();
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
		// The row id is simply the position in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflate and look up child views only for a fresh row; recycled rows reuse the holder
		// saved with setTag below.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.list_item_myjoined_game, null);
			viewHolder=new ViewHolder();
			viewHolder.GameName=(TextView) convertView.findViewById(R.id.list_item_joinedGameName);
			viewHolder.GameDate=(TextView) convertView.findViewById(R.id.list_item_joinedGameDate);
			viewHolder.GameBCount=(TextView) convertView.findViewById(R.id.list_item_joinedGameBCount);
			viewHolder.GameAddress=(TextView) convertView.findViewById(R.id.list_item_joinedGameAddress);
			viewHolder.list_laout=(RelativeLayout) convertView.findViewById(R.id.list_laout);

			convertView.setTag(viewHolder);

		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// Each map must hold non-null GameName, GameDate, PCount, BCount and Address values, since
		// each is read with toString.
		Map<String,Object> map=list.get(position);
		viewHolder.GameName.setText("比赛名称:"+map.get("GameName").toString());
		viewHolder.GameDate.setText("日期:"+map.get("GameDate").toString());
		
		// PCount must parse as an integer; only 30, 50, 100 and 200 set a background, and any
		// other value leaves the row's current background unchanged.
		if(Integer.parseInt(map.get("PCount").toString())==30){
			viewHolder.list_laout.setBackgroundResource(R.drawable.jioned_number2);
		}else if(Integer.parseInt(map.get("PCount").toString())==50){
			viewHolder.list_laout.setBackgroundResource(R.drawable.jioned_number3);
		}else if(Integer.parseInt(map.get("PCount").toString())==100){
			viewHolder.list_laout.setBackgroundResource(R.drawable.jioned_number4);
		}else if(Integer.parseInt(map.get("PCount").toString())==200){
			viewHolder.list_laout.setBackgroundResource(R.drawable.jioned_number5);
		}
		
		viewHolder.GameBCount.setText(map.get("BCount").toString());
		viewHolder.GameAddress.setText("地址:"+map.get("Address").toString());
		return convertView;
	}
	
	/**
	 * Caches the row's child views so getView skips repeated findViewById lookups.
	 */
	class ViewHolder{

		TextView GameName;
		TextView GameDate;
		TextView GameBCount;
		TextView GameAddress;
		
		RelativeLayout list_laout;

	}

}
