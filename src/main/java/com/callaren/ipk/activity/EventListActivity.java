/*
 * Shows a list of events, fills its adapter with five generated entries from a background task,
 * and opens EventActivity with the chosen entry's title and text.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callaren.ipk.R;
import com.callaren.ipk.RankFriendsAdapter;

import java.util.HashMap;
import java.util.Map;

public class EventListActivity extends Activity {

	ListView lvEventList;
	RankFriendsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);

		lvEventList = (ListView) findViewById(R.id.lvEvent);

		adapter = new RankFriendsAdapter(this);
		lvEventList.setAdapter(adapter);
		lvEventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View convertView,
					int position, long id) {
				// 进入活动页面
				Intent it = new Intent(EventListActivity.this,
						EventActivity.class);
				Bundle bundle = new Bundle();
				// The entry must hold "title" and "text"; every entry made by ItemAddTask has
				// both, for example title "活动 2" and text "活动2内容" when i is 2.
				bundle.putString("title", adapter.getItem(position).get("title").toString());
				bundle.putString("text", adapter.getItem(position).get("text").toString());
				it.putExtras(bundle);
				startActivity(it);
			}
		});

		// Entries arrive after onCreate returns, so the list starts empty and grows as each entry
		// is published.
		new ItemAddTask().execute();
	}
	
	public void btnBackHandle(View v) {
		finish();
	}

	class ItemAddTask extends AsyncTask<Object, Map<String, Object>, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			for (int i = 0; i < 5; i++) {
				Map<String, Object> item = new HashMap<String, Object>();

				item.put("text", "活动" + i + "内容");
				item.put("title", "活动 " + i);

				// Each map is handed to onProgressUpdate on the UI thread, where the adapter is
				// changed; the adapter is never touched from this background thread.
				publishProgress(item);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Map<String, Object>... value) {
			for (Map<String, Object> item : value) {
				adapter.addItem(item);
			}

			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {

			setProgressBarIndeterminateVisibility(false); // 不显示进度条
		}
	}
}
