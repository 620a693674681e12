/*
 * Shows a game's ranking list and lets the user reload it from the server. On start, the rows come
 * from `MyApplication.getTemp()`. A refresh spins the refresh button for 500 ms, then runs
 * `GetGameRankingByGameIdTask`. That task fetches JSON for the `GameId` extra of the launching
 * intent, rebuilds the shared `list` field of maps and attaches a new `RankingAdapter`. The
 * adapter and the task both read the outer `list` field, so replacing it changes what every
 * adapter shows.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRankingActivity extends Activity{
	/**
	 * Ranking rows, one map per player, read by `RankingAdapter` and replaced by the refresh task;
	 * null or empty means no adapter is attached yet.
	 */
	private List<Map<String,Object>> list; 
	private RankingAdapter adapter;//比赛排名适配器
	private ListView listView;//比赛排名ListView
	private Animation anim ,rotateAnim;//返回键刷新键动画
	private Button back,refresh;//返回键刷新键
	private LoadingDialog pd;//加载进度条
	private MyApplication myApp;//全局变量
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		myApp = (MyApplication)getApplication();
		setContentView(R.layout.activity_game_ranking);
		// `init` must run after `setContentView`, since it looks up views in that layout.
		init();
	}
	
	public void init(){
		pd = new LoadingDialog(this);
		// One full turn about the button's centre in 500 ms, played when refresh is clicked.
		rotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
		rotateAnim.setDuration(500);
		// Grows the pressed button to 120% about its centre in 100 ms; `setFillAfter` keeps it
		// enlarged until `clearAnimation` on release or cancel.
		anim = new ScaleAnimation(1.0f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f); 
		anim.setDuration(100);
		anim.setFillAfter(true);
		back = (Button)findViewById(R.id.game_ranking_back);
		refresh = (Button)findViewById(R.id.game_ranking_refresh);
		listView = (ListView)findViewById(R.id.game_ranking_listView);
		list = myApp.getTemp();
		// With no preloaded rows the list stays blank until a refresh succeeds.
		if(list != null && !list.isEmpty()){
			adapter = new RankingAdapter();
			listView.setAdapter(adapter);
		}
		back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					back.startAnimation(anim);
					break;
				case MotionEvent.ACTION_UP:
					back.clearAnimation();
					break;
				case MotionEvent.ACTION_OUTSIDE:
					back.clearAnimation();
					break;
				case MotionEvent.ACTION_CANCEL:
					back.clearAnimation();
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires `finish()`.
				return false;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		refresh.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					refresh.startAnimation(anim);
					break;
				case MotionEvent.ACTION_UP:
					refresh.clearAnimation();
					break;
				case MotionEvent.ACTION_OUTSIDE:
					refresh.clearAnimation();
					break;
				case MotionEvent.ACTION_CANCEL:
					refresh.clearAnimation();
					break;
				}
				return false;
			}
		});
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh.startAnimation(rotateAnim);
				// The 500 ms delay matches the rotation's duration, so the fetch starts after the
				// spin ends; the `Handler` and `execute` both run on the main thread.
				Handler handler = new Handler();
	            handler.postDelayed(new Runnable() {
	                public void run() {
	                    new GetGameRankingByGameIdTask().execute();
	                }
	            }, 500);	
				
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}
	
	public class RankingAdapter extends BaseAdapter{

		/**
		 * Assumes `list` is non-null, which holds because an adapter is only created after `list`
		 * is checked or freshly filled.
		 */
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(GameRankingActivity.this).inflate(R.layout.list_item_game_ranking, null);
				viewHolder.game_ranking = (TextView)convertView.findViewById(R.id.game_ranking);
				viewHolder.game_nickName = (TextView)convertView.findViewById(R.id.game_nickName);
				viewHolder.game_scores = (TextView)convertView.findViewById(R.id.game_scores);
				viewHolder.game_lengths = (TextView)convertView.findViewById(R.id.game_lengths);
				viewHolder.game_times = (TextView)convertView.findViewById(R.id.game_times);
				viewHolder.game_isFinished = (TextView)convertView.findViewById(R.id.game_isFinished);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Each row map must hold all the keys read here, since `toString` on a missing value
			// throws. Example: `FinalRanking` 3, `Scores` 120, `Lengths` 850, `Times` 95 display
			// as "3", "120分", "850m", "95s".
			Map<String,Object> map = list.get(position);
			viewHolder.game_ranking.setText(map.get("FinalRanking").toString());
			viewHolder.game_nickName.setText(map.get("NickName").toString());
			viewHolder.game_scores.setText(map.get("Scores").toString()+"分");
			viewHolder.game_lengths.setText(map.get("Lengths").toString()+"m");
			viewHolder.game_times.setText(map.get("Times").toString()+"s");
			// `IsFinished` is a string code: "1" shows finished, "0" unfinished, "E" unknown.
			String IsFinished = map.get("IsFinished").toString();
			if(IsFinished.equals("1")){
				viewHolder.game_isFinished.setText("完成");
			}else if(IsFinished.equals("0")){
				viewHolder.game_isFinished.setText("未完成");
			}else if(IsFinished.equals("E")){
				viewHolder.game_isFinished.setText("未知情况");
			}
		
			return convertView;
		}
		
	}
	
	class ViewHolder{
		TextView game_ranking,game_isFinished,game_nickName,game_times,game_scores,game_lengths;
	}
	
	/**
	 * 比赛排名列表排序
	 */
	public void SortList(){
	
	}
	
	/**
	 * 后台按GameId获取比赛排名
	 */
	public class GetGameRankingByGameIdTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Raw JSON reply; it stays null when the request returned nothing.
		 */
		String content;// 返回json
		@Override
		protected void onPreExecute() {
			content = null;
			// Dismissing first keeps a dialog left from an earlier run from being shown on top of
			// itself.
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the game id comes from the `GameId` extra of the intent
			// that opened this activity.
			Intent intent = getIntent();
			String game_id = intent.getStringExtra("GameId");
			content = myApp.getHttpManager().GetGameRankingByGameId(game_id);		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// With no reply the old rows stay on screen and the user is asked to retry.
			if(content == null){
				MyToast.showToast(GameRankingActivity.this, 1000,"请重试，否则将获取不了比赛排名，取消比赛排名可点返回键...");
			}else{
				try {
					JSONObject json = new JSONObject(content);
					boolean isSuc = json.getBoolean("Success");
					// A false `Success` or an empty `Data` array leaves the current rows and
					// adapter unchanged, with no message.
					if(isSuc){
						JSONArray Data = json.getJSONArray("Data");
						if(Data.length() > 0){
							if(list != null){
								// `clear()` acts on whatever object `getTemp` returned, before the
								// field is pointed at a new list.
								list.clear();
							}
							list = new ArrayList<Map<String,Object>>();
							for (int i = 0; i < Data.length(); i++) {
								Map<String,Object> map = new HashMap<String, Object>();
								JSONObject data = Data.getJSONObject(i);
								map.put("UserId", data.getInt("UserId"));
								map.put("NickName", data.getString("NickName"));
								map.put("Scores", data.getInt("Scores"));
								// `Lengths` is stored as the raw JSON value, so a number or a
								// string is accepted. The other typed getters throw
								// `JSONException` on a missing or unconvertible field, which the
								// catch below reports.
								map.put("Lengths", data.get("Lengths"));
								map.put("Times", data.getInt("Times"));
								map.put("FinalRanking", data.getInt("FinalRanking"));
								map.put("LastPoint", data.getInt("LastPoint"));
								map.put("IsFinished", data.getString("IsFinished"));
								list.add(map);
							}
							// Setting a fresh adapter also covers the case where `init` attached
							// none because there was no preloaded data.
							adapter =  new RankingAdapter();
							listView.setAdapter(adapter);
						}
					}
				} catch (Exception e) {
					// Any parse failure shows a retry message and keeps whatever rows were built
					// so far.
					e.printStackTrace();
					MyToast.showToast(GameRankingActivity.this, 1000,"获取比赛排名失败，请重试...");
				}	
			}
		}	
	}

}
