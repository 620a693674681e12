/*
 * Backs a list view of fields: callers append maps with addItem, and getView inflates
 * list_item_fields or reuses a recycled row, then fills the name, city and distance labels from
 * the entries keyed FieldName, City and Distance2LonLat. The list is created in the constructor
 * and only grows, so getCount is its size.
 */
package com.callaren.ipk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FieldsApapter extends BaseAdapter {
	private List<Map<String,Object>> data=null;
	private Context context;
	public FieldsApapter(Context c){
		this.context=c;
		data=new ArrayList<Map<String,Object>>();
	}
	public void addItem(Map<String,Object> item){
		data.add(item);
	}
	@Override
	public int getCount() {
		return data!=null?data.size():0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.list_item_fields, null);
		}
		TextView select_fields_name=(TextView) convertView.findViewById(R.id.select_fields_name);
		TextView select_fields_city=(TextView) convertView.findViewById(R.id.select_fields_city);
		TextView select_fields_distance=(TextView) convertView.findViewById(R.id.select_fields_distance);
		
		Map<String,Object> item=data.get(position);
		select_fields_name.setText(item.get("FieldName").toString());
		select_fields_city.setText(item.get("City").toString());
		String distance="";
		// The distance value's text must parse as a number; it is read as a float and truncated
		// toward zero, so 1234.9 becomes 1234.
		int dis=(int)Float.parseFloat(item.get("Distance2LonLat").toString());
		// Above 10000 the value is shown in thousands by integer division, so 12345 prints as
		// "12k" and the label reads "12km"; 10000 itself stays "10000m".
		if(dis>10000){
		 distance=dis/1000+"k";
		}else{
			 distance=dis+"";
		}
		select_fields_distance.setText("距离:"+distance+"m");
		return convertView;
	}
}
