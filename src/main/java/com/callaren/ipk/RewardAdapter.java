/*
 * Binds reward message maps to rows holding an avatar, the sender and message, a reward icon, the
 * amount and the time. Avatars go through an ImageLoader, whose caches are static and so shared
 * with other loaders. Callers add, remove or clear items and then notify the list.
 */
package com.callaren.ipk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 奖励消息列表
 */
public class RewardAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Each adapter has its own loader, but the memory cache and thread pool behind it are shared.
	 */
	private ImageLoader imageLoader;

	public RewardAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	public void addItem(Map<String, Object> item) {
		list.add(item);
	}

	public void clearAdapter() {
		list.clear();
	}

	/**
	 * Removes by index, so later items shift down one position.
	 */
	public void removeItem(int position) {
		list.remove(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_reward, null);
			holder = new ViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.reward_headImage);
			holder.nickName = (TextView) convertView.findViewById(R.id.reward_nickName);
			holder.goldImage = (ImageView) convertView.findViewById(R.id.reward_goldImage);
			holder.getReward = (TextView) convertView.findViewById(R.id.reward_getReward);
			holder.time = (TextView) convertView.findViewById(R.id.reward_heTiTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		// HeadImgUrl and AddDate must be present, since toString() is called on them directly.
		imageLoader.DisplayImage(map.get("HeadImgUrl").toString(), holder.headImage, false);
		holder.nickName.setText(map.get("NickName") + ":" + map.get("Msg"));
		// Only the exact value "Diamonds" gives the diamond icon; any other value, or none, gives
		// gold.
		holder.goldImage.setImageResource("Diamonds".equals(map.get("ReWardType")) ? R.drawable.diamond : R.drawable.gold);
		// Example: RewardValues 50 is shown as "+50".
		holder.getReward.setText("+" + map.get("RewardValues"));
		holder.time.setText(map.get("AddDate").toString());
		return convertView;
	}

	class ViewHolder {
		ImageView headImage, goldImage;
		TextView nickName, getReward, time;
	}
}
