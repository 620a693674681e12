/*
 * Renders a caller-supplied list of game maps, one row per game, and reuses inflated rows through
 * a ViewHolder kept in the view tag. The list is held by reference, so clearAdapter and remove
 * also change the caller's list. The caller must call notifyDataSetChanged after either one.
 */
package com.callaren.ipk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CreatedGameAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public CreatedGameAdapter(Context context,List<Map<String, Object>> list) {
		super();
		this.context = context;
		this.list=list;		
	}
	
	public void clearAdapter(){
		list.clear();
	}
	public void remove(int i){
		list.remove(i);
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
		ViewHolder holder = null;
		if (convertView == null) {	
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_hunt_game, null);
			holder.GameName = (TextView) convertView.findViewById(R.id.list_item_hunt_game_title);
			holder.GameDate = (TextView) convertView.findViewById(R.id.list_item_hunt_game_date);
			holder.PCount = (TextView) convertView.findViewById(R.id.list_item_hunt_game_peopleLimited);
			holder.CheckCode = (TextView) convertView.findViewById(R.id.list_item_hunt_game_key);
			holder.PointCount = (TextView) convertView.findViewById(R.id.list_item_hunt_game_points);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, Object> item = list.get(position);
		holder.GameName.setText(item.get("GameName").toString());
		String date=item.get("GameDate").toString();
		//截取时间的“日期”部分
		int i=date.indexOf(" ");
		holder.GameDate.setText(date.substring(0, i));
		int count=Integer.parseInt(item.get("PCount").toString());
		// A PCount of 0 means no limit and is shown in blue, while any other count is shown in
		// red.
		if(count==0){
			holder.PCount.setText("人数限制：不限");
			holder.PCount.setTextColor(Color.parseColor("#003399"));
		}
		else{
			holder.PCount.setText("人数限制：" + count);
			holder.PCount.setTextColor(Color.RED);
		}
		// A missing value, an empty one and the literal text "null" are all treated as no password
		// and shown in blue. Any other value is shown in red.
		if(item.get("CheckCode")==null||item.get("CheckCode").equals("")||item.get("CheckCode").equals("null")){
			holder.CheckCode.setText("比赛密码：无");
			holder.CheckCode.setTextColor(Color.parseColor("#003399"));
		}
		else{
			holder.CheckCode.setText("比赛密码：" + item.get("CheckCode"));
			holder.CheckCode.setTextColor(Color.RED);
		}
		// String concatenation shows a missing PointCount as the word null.
		holder.PointCount.setText("跑点数:\n" + item.get("PointCount"));
		return convertView;
	}
	
	class ViewHolder {
		TextView GameName;
		TextView GameDate;
		TextView PCount;
		TextView CheckCode;
		TextView PointCount;
	}
}
