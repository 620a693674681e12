/*
 * Backs a list of nearby users, where each row is one string-keyed map that callers add, remove or
 * clear in display order. getView reuses row views through a ViewHolder cached as the view's tag,
 * loads the head image through ImageLoader, picks the sex icon, and formats age and distance. None
 * of the mutators notifies the list, so a caller refreshes the view after changing items.
 */
package com.callaren.ipk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscoverAdapter extends BaseAdapter {
	Context context;
	/**
	 * Each map is read in getView under the keys HeadImgUrl, Distance, Sex, NickName and OldYears.
	 */
	List<Map<String, Object>> list;
	ImageLoader imageLoader;
	LatLng currentLatlng;
	
	public DiscoverAdapter(Context context,LatLng latlng){
		this.context=context;
		list=new ArrayList<Map<String,Object>>();
		imageLoader=new ImageLoader(context);
		this.currentLatlng=latlng;
	}
	
	public void AddItem(Map<String, Object> item){
		list.add(item);
	}
	
	public void clearApapter(){
		this.list.clear();
	}
	
	public void removeItem(int i){
		// An index outside the list throws IndexOutOfBoundsException.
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
		// The id is just the position, so ids of later rows shift after removeItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and its views looked up once; recycled rows take the holder back
		// from the tag and skip findViewById.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.list_item_discover, null);
			holder=new ViewHolder();
			holder.userHeadIV=(ImageView) convertView.findViewById(R.id.discover_userHead);
			holder.sexIV=(ImageView) convertView.findViewById(R.id.discover_sex);
			holder.nickNameTV=(TextView) convertView.findViewById(R.id.discover_NickName);
			holder.ageTV=(TextView) convertView.findViewById(R.id.discover_age);
			holder.distanceTV=(TextView) convertView.findViewById(R.id.discover_distance);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		Map<String,Object> map=list.get(position);
		// A missing HeadImgUrl, Distance, Sex or NickName key makes toString throw
		// NullPointerException.
		imageLoader.DisplayImage(map.get("HeadImgUrl").toString(), holder.userHeadIV,false);
		
		double distance=Double.parseDouble(map.get("Distance").toString());
		// Sex value 2 selects the girl icon; every other number selects the boy icon.
		if(Integer.parseInt(map.get("Sex").toString())==2){//以为性别不同显示不同头像
			holder.sexIV.setImageResource(R.drawable.girl);
		}else{
			holder.sexIV.setImageResource(R.drawable.boy);
		}
		
		holder.nickNameTV.setText(map.get("NickName").toString());//昵称
		holder.ageTV.setText("年龄:"+map.get("OldYears"));
		// Distance is in meters: 1234 gives round(12.34)=12, then 12/10f=1.2, shown as "1.2km",
		// while exactly 1000 stays "1000m".
		if(distance>1000){
			holder.distanceTV.setText(Math.round(distance/100)/10f+"km");//距离
		}else{
			holder.distanceTV.setText(Math.round(distance)+"m");
		}
		
		return convertView;
	}
	static class ViewHolder{
		ImageView userHeadIV;
		ImageView sexIV;
		TextView nickNameTV;
		TextView ageTV;
		TextView distanceTV;
	}
}
