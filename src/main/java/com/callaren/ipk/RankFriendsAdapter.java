/*
 * Binds maps to ranking rows through a ViewHolder cached in each row's tag. Callers fill the list
 * with addItem or empty it with clearAdapter, and then notify the list themselves. Rank rows carry
 * Rank, NickName, Scores, Lengths and PersonId. Rows without those keys fall back to title and
 * text.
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
 * 好友排名列表
 */
public class RankFriendsAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	public RankFriendsAdapter(Context context) {
		this.context = context;
	}

	public void addItem(Map<String, Object> item) {
		list.add(item);
	}

	public void clearAdapter() {
		list.clear();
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
		// A new row is inflated once and its child views are looked up once; recycled rows reuse
		// the holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_ranking, null);
			holder = new ViewHolder();
			holder.ranking = (TextView) convertView.findViewById(R.id.listItem1Ranking);
			holder.vehicle = (ImageView) convertView.findViewById(R.id.listItem1Vehicle);
			holder.score = (TextView) convertView.findViewById(R.id.listItem1Score);
			holder.lengths = (TextView) convertView.findViewById(R.id.listItem1Lengths);
			holder.name = (TextView) convertView.findViewById(R.id.listItem1Name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 活动列表的项只有title和text
		Map<String, Object> map = list.get(position);
		holder.ranking.setText(text(map, "Rank", ""));
		// Example: the map {title: "A", text: "B"} shows name "A", score "B", and empty rank and
		// lengths.
		holder.name.setText(text(map, "NickName", "title"));
		holder.score.setText(map.containsKey("Scores") ? map.get("Scores") + "分" : text(map, "text", ""));
		holder.lengths.setText(map.containsKey("Lengths") ? map.get("Lengths") + "m" : "");
		if (map.get("PersonId") != null) {
			// PersonId is one-based here: PersonId 3 picks personImgArr[2].
			holder.vehicle.setImageResource(MyApplication.personImgArr[Integer.parseInt(map.get("PersonId").toString()) - 1]);
		} else {
			// The image is cleared so a recycled row doesn't keep the previous row's vehicle.
			holder.vehicle.setImageDrawable(null);
		}
		return convertView;
	}

	private String text(Map<String, Object> map, String key, String other) {
		// The fallback is used only when the key is absent. A present key with a null value gives
		// "".
		Object o = map.containsKey(key) ? map.get(key) : map.get(other);
		return o == null ? "" : o.toString();
	}

	class ViewHolder {
		TextView ranking, score, lengths, name;
		ImageView vehicle;
	}
}
