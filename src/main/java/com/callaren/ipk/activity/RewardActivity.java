/*
 * Shows a paged, pull-to-refresh list of reward messages and claims a reward when its row is
 * tapped. GetRewardMsgListsTask fetches one page by number from HttpManager and appends it to both
 * the local list and the adapter, which stay aligned by index. Refresh clears both and restarts at
 * page 1, while load-more asks for the next page. Tapping a row stores its IIDD and index and runs
 * GetTheRewardTask. On success, that task updates gold coins and diamonds in UserStatic and
 * removes the row from both the list and the adapter.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.RewardAdapter;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends Activity implements XListView.IXListViewListener {
	private RewardAdapter adapter;
	private List<Map<String, Object>> list;
	private List<Map<String, Object>> rewardList;
	private XListView listView;
	private LoadingDialog pd;
	private MyApplication myApp;
	private boolean isRefresh = true;
	/**
	 * Page number for the next fetch. The first fetch is a refresh, which resets it to 1, and it
	 * rises after each non-empty page.
	 */
	private int loadMorePageNum = 2;
	private String content;
	private String IIDD = null;
	private int rewardPosition = 0;
	/**
	 * The loading dialog appears only for the first list fetch; later fetches rely on the list's
	 * own refresh and load-more indicators.
	 */
	private boolean firstGetList = true;// 第一次获取数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) this.getApplication();
		setContentView(R.layout.activity_reward);
		if (myApp == null) {
			finish();
		} else {
			init();
		}
	}

	public void init() {
		pd = new LoadingDialog(this);
		TouchAnimation.setOnTouchAnim(findViewById(R.id.reward_back), 200);
		listView = (XListView) findViewById(R.id.reward_listView);
		adapter = new RewardAdapter(this);
		listView.setAdapter(adapter);
		list = new ArrayList<Map<String, Object>>();

		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is shifted down by one and clamped: position 3 maps to index 2, and
				// positions 0 and 1 both map to index 0.
				rewardPosition = position - 1;
				if (rewardPosition < 0) {
					rewardPosition = 0;
				}
				// IIDD and rewardPosition are fields that GetTheRewardTask reads when it runs.
				IIDD = list.get(rewardPosition).get("IIDD").toString();
				new GetTheRewardTask().execute();

			}
		});

		new GetRewardMsgListsTask().execute();
	}

	public void btnBack(View v) {
		finish();
	}

	@Override
	public void onRefresh() {
		// isRefresh tells the next GetRewardMsgListsTask whether to clear the list before
		// fetching.
		isRefresh = true;
		new GetRewardMsgListsTask().execute();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		new GetRewardMsgListsTask().execute();
	}

	class GetRewardMsgListsTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			if (firstGetList) {
				firstGetList = false;
				pd.show();
			}
			if (isRefresh) {
				list.clear();
				adapter.clearAdapter();
				adapter.notifyDataSetChanged();
				loadMorePageNum = 1;
			}
			// Cleared so that onPostExecute can tell a failed request (null) from an empty page.
			rewardList = null;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			rewardList = myApp.getHttpManager()
					.GetRewardMsgLists(loadMorePageNum);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (pd.isShowing()) {
				pd.dismiss();
			}

			listView.stopRefresh();
			listView.stopLoadMore();
			// A null result shows a failure toast. An empty page shows a no-more toast, disables
			// load-more, and closes the screen if nothing was ever loaded. Otherwise the rows are
			// appended and the page number advances.
			if (rewardList == null) {
				MyToast.showToast(RewardActivity.this, 1000, "加载失败，请重试...");
			} else if (rewardList.isEmpty()) {
				MyToast.showToast(RewardActivity.this, 1000, "已无更多奖励...");
				listView.setPullLoadEnable(false);
				if (list.isEmpty()) {
					finish();
				}
			} else if (!rewardList.isEmpty()) {
				loadMorePageNum++;
				for (Map<String, Object> map : rewardList) {
					list.add(map);
					adapter.addItem(map);
					adapter.notifyDataSetChanged();
				}
				// A page of 10 or more rows means more may follow, so load-more stays on; a page
				// of 7 turns it off.
				if (rewardList.size() >= 10) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
			}
		}
	}

	public class GetTheRewardTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			pd.show();
			content = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			content = myApp.getHttpManager().GetTheReward(IIDD);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (content == null) {
				MyToast.showToast(RewardActivity.this, 1000, "请求失败，请重试...");
			} else {
				try {
					JSONObject json = new JSONObject(content);
					if (json.getBoolean("Success")) {
						JSONObject Data = json.getJSONObject("Data");
						// Only the counts present in Data are updated.
						if (Data.has("GoldCoins")) {
							myApp.getUserStatic().setGoldCoins(
									Data.getInt("GoldCoins"));
						}
						if (Data.has("Diamonds")) {
							myApp.getUserStatic().setDiamonds(
									Data.getInt("Diamonds"));
						}
						// The row is removed at the same index from both the list and the adapter,
						// keeping them aligned; this happens only when Success is true.
						list.remove(rewardPosition);
						adapter.removeItem(rewardPosition);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
