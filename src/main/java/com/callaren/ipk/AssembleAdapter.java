/*
 * Feeds a list view from maps keyed Title, JJDateTime, ADRText, ADRLat and ADRLng, and labels each
 * row with its distance from a reference point fixed at construction. addItem appends and
 * clearAdapter empties, but neither calls notifyDataSetChanged, so the caller must do that to
 * refresh the view. Rows reuse inflated views through a ViewHolder kept in each view's tag.
 */
package com.callaren.ipk;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssembleAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;
	/**
	 * Every row's distance is measured from this point, and no method changes it.
	 */
	private LatLng myLatlng;
	
	public AssembleAdapter(Context context,LatLng myLatlng) {
		super();
		this.context = context;
		list = new ArrayList<Map<String, Object>>();
		this.myLatlng=myLatlng;
	}

	public void addItem(Map<String, Object> item) {
		list.add(item);
	}
	
	public void clearAdapter(){
		list.clear();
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_assemble, null);
			holder = new ViewHolder();
			holder.itemTitle = (TextView) convertView.findViewById(R.id.assemble_item_title);
			holder.itemAddress = (TextView) convertView.findViewById(R.id.assemble_item_address);
			holder.itemTime = (TextView) convertView.findViewById(R.id.assemble_item_time);
			holder.itemDistance=(TextView) convertView.findViewById(R.id.assemble_item_distance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, Object> item = list.get(position);
		
		holder.itemTitle.setText(item.get("Title").toString());
		holder.itemTime.setText(item.get("JJDateTime").toString());
		holder.itemAddress.setText(item.get("ADRText").toString());
		// ADRLat and ADRLng are parsed from their string form, so a non-numeric value throws
		// NumberFormatException.
		holder.itemDistance.setText(getDistance(myLatlng.latitude, myLatlng.longitude, Double.parseDouble(item.get("ADRLat").toString()), Double.parseDouble(item.get("ADRLng").toString())));
		return convertView;
	}

	/**
	 * Formats the distance from Location.distanceBetween with one decimal. Under 1000 it stays in
	 * metres, e.g. 523.46 gives 523.5m. Otherwise it becomes kilometres rounded to the nearest 100
	 * m, e.g. 2345 gives round(23.45)=23, then 2.3km.
	 */
	public String getDistance(double srcLat,double srcLng,double desLat,double desLng ){
		String distance;
		float[] results = new float[1];
		Location.distanceBetween(srcLat, srcLng, desLat, desLng, results);
		double dis=results[0];
		if(dis<1000){
			dis = ((double)Math.round(dis*10))/10;
			distance=dis+"m";
		}else{
			dis = ((double)Math.round(dis/100))/10;
			distance=dis+"km";
		}
		return distance;
	}
	
	class ViewHolder {
		TextView itemTitle;
		TextView itemAddress;
		TextView itemTime;
		TextView itemDistance;
	}
}
