/*
 * Shows the user's hunt games in one pull-to-refresh list under three tabs: games joined, games
 * created, and a name search. The currentTab field picks the live tab. onRefresh reads it and
 * starts one of three AsyncTasks, each of which fetches JSON from the app's HTTP manager on a
 * worker thread, then on the UI thread rebuilds the matching list, wraps it in a new adapter and
 * attaches it. The three lists survive tab switches, so a tab whose list already holds rows is
 * shown again without a request. All tasks share the single loading dialog pd, and tapping a row
 * opens a game screen by the GameId stored in that row.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.location.BDLocation;
import com.callaren.ipk.DBHuntGameHelper;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyJoinedGameAdapter;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGameActivity extends Activity implements XListView.IXListViewListener{
	private Button btnAddedGame;
	private Button btnCreatedGame;
	private Button btnSearchGame;
	/**
	 * Active tab: 1 is joined, 2 is created, 3 is search. onRefresh and the row click handler both
	 * branch on it, and it starts at 1, so the first refresh from init loads joined games.
	 */
	private int currentTab=1;
	private MyApplication myApp;
	private Button create_hunt_game_button;
	private Button back_game_race;
	private XListView gameListView;
	private MyJoinedGameAdapter joinedAdapter;//已加入比赛适配器
	private MyJoinedGameAdapter createdAdapter;//已创建比赛适配器
	private MyJoinedGameAdapter searchAdapter;//查找比赛适配器
	private List<Map<String, Object>> joinedList;//已加入比赛列表
	private List<Map<String, Object>> createdList;//已创建比赛列表
	private List<Map<String, Object>> searchList;//查找比赛列表
	private LinearLayout searchLayout;
	private EditText searchET;
	private Button searchConfirm;
	private SQLiteDatabase db;
	private DBHuntGameHelper helper;
	/**
	 * Captured once in init. SearchGameTask reads province and city from it on every search, so it
	 * must be non-null by then.
	 */
	private BDLocation location;
	/**
	 * Copied from the search box in onRefresh on the UI thread; the worker thread reads this copy,
	 * not the EditText.
	 */
	private String searchName=null;
	private boolean firstTip=true;
	/**
	 * Page number sent with each search. Nothing in this class changes it, so every search asks
	 * for page 1.
	 */
	private int PageNum=1;
	/**
	 * One loading dialog shared by all three tasks. Each task dismisses it if it is showing, shows
	 * it again, and dismisses it when its result arrives.
	 */
	private LoadingDialog pd;
	private AlertDialog myDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        myApp= (MyApplication)getApplication();
			setContentView(R.layout.activity_my_game_race);
			
	    	// Without a logged-in user the activity closes before init, so no views are looked up
	    	// and no request starts.
	    	if(myApp.getCurrentUser()==null){
	    		finish();
	    	}else{
	    		init();
	    	}
	}
	
	public void init(){
		pd=new LoadingDialog(MyGameActivity.this);
		// The lists are created before any listener is set, because the tab clicks call isEmpty on
		// them.
		joinedList=new ArrayList<Map<String, Object>>();
		createdList=new ArrayList<Map<String, Object>>();
		searchList=new ArrayList<Map<String, Object>>();
	    location=myApp.getLocation();//获取定位信息
		btnAddedGame=(Button)findViewById(R.id.btnAddedGame);
		btnCreatedGame=(Button)findViewById(R.id.btnCreatedGame);
		btnSearchGame=(Button)findViewById(R.id.btnSearchGame);
        back_game_race=(Button)findViewById(R.id.back_game_race);
        create_hunt_game_button=(Button)findViewById(R.id.create_hunt_game_button);
        gameListView=(XListView)findViewById(R.id.hunt_check_list);
        searchLayout=(LinearLayout)findViewById(R.id.searchLayout);
        searchET=(EditText)findViewById(R.id.searchEditText);
        searchConfirm=(Button)findViewById(R.id.searchConfirm);
        gameListView.setXListViewListener(MyGameActivity.this);//设置加载回调函数
        gameListView.setPullLoadEnable(false);//不允许上拉加载
	
		//按钮点击特效
       TouchAnimation.setOnTouchAnim(back_game_race,200);
       TouchAnimation.setOnTouchAnim(create_hunt_game_button,200);
		btnAddedGame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving another tab detaches the old adapter at once, so that tab's rows don't
				// stay visible while the new request runs. Clicking the tab already shown keeps
				// its rows.
				if(currentTab != 1){//切换到已加入
					gameListView.setAdapter(null);
				}
				currentTab=1;
				searchLayout.setVisibility(View.GONE);
				btnAddedGame.setBackgroundResource(R.drawable.joined_game1);
				btnCreatedGame.setBackgroundResource(R.drawable.create_game1);
				btnSearchGame.setBackgroundResource(R.drawable.searchgame1);
				
				// An empty list triggers a request, whether it was never loaded or every row was
				// filtered out. Otherwise the cached adapter is reattached with no network call.
				if(joinedList.isEmpty()){
					onRefresh();
				}else{
					gameListView.setAdapter(joinedAdapter);
				}
			}
		});
		
		btnCreatedGame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentTab != 2){//切换到已创建
					gameListView.setAdapter(null);
				}
				currentTab=2;
				searchLayout.setVisibility(View.GONE);
				btnAddedGame.setBackgroundResource(R.drawable.joined_game2);
				btnCreatedGame.setBackgroundResource(R.drawable.create_game2);
				btnSearchGame.setBackgroundResource(R.drawable.searchgame1);
				
				if(createdList.isEmpty()){
					onRefresh();
				}else{
					gameListView.setAdapter(createdAdapter);
				}
				
			}
		});
		
		btnSearchGame.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The search tab never fetches on its own. It reattaches the adapter the last
				// search built, which is null before any search, and waits for searchConfirm.
				currentTab=3;
				searchLayout.setVisibility(View.VISIBLE);
				gameListView.setAdapter(searchAdapter);
				btnAddedGame.setBackgroundResource(R.drawable.joined_game2);
				btnCreatedGame.setBackgroundResource(R.drawable.create_game1);
				btnSearchGame.setBackgroundResource(R.drawable.searchgame2);
			}
			
		});
		
		searchConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRefresh();
			}
		});
		
		gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				 // Example: a tap on the first game row reports position 1 and becomes index 0. A
				 // tap on the header gives -1, which fails every bounds check below and opens
				 // nothing.
				 position=position-1;//减去列表头部

				
				if(currentTab == 1 && position>=0 && position<joinedList.size()){
					
					Intent intent=new Intent(MyGameActivity.this,HuntGameActivity.class);
					// Rows in this list keep GameId as a raw JSON value, and toString turns it
					// into a String extra either way. The joined extra is set only for rows from
					// this tab.
					intent.putExtra("GameId", joinedList.get(position).get("GameId").toString());
					intent.putExtra("joined", 1);
					startActivity(intent);
					
				}else if(currentTab == 2){

					if(position>=0 && position<createdList.size()){
						// Created games open in CreateHuntGameNew instead of HuntGameActivity and
						// get only the GameId extra.
						Intent intent=new Intent(MyGameActivity.this,CreateHuntGameNew.class);
						intent.putExtra("GameId", createdList.get(position).get("GameId").toString());
						startActivity(intent);
					}
					
					
				}else if(currentTab == 3){
					if(position>=0 && position<searchList.size()){
						Intent intent=new Intent(MyGameActivity.this,HuntGameActivity.class);
						intent.putExtra("GameId", searchList.get(position).get("GameId").toString());
						startActivity(intent);
					}
				}
				
			}
			
		});
		
		onRefresh();//获取已加入比赛列表
		
	}
	
	/**
	 * Starts the same task that onRefresh starts for tab 1, without checking currentTab.
	 */
	public void getJoinedGames(){//获取已加入比赛列表
        new MyJoinedGamesTask().execute();
	}
	
	/**
	 * Opens a writable database through a new DBHuntGameHelper (the local helper and db shadow the
	 * fields), inserts one MyJoinedGame row per array element, then closes it. A missing key makes
	 * getString or getInt throw JSONException, which leaves the loop, and rows inserted before
	 * that stay. SQLiteDatabase.insert signals a failed row by returning -1, not by throwing.
	 */
	public void InsertJoinedGameIntoDB(JSONArray Datas) throws JSONException{//将已加入比赛列表插入本地数据库中
        SQLiteOpenHelper helper =new DBHuntGameHelper(MyGameActivity.this);
        SQLiteDatabase db=helper.getWritableDatabase();
        
		for(int i=0;i<Datas.length();i++){
			JSONObject Data=Datas.getJSONObject(i);
			//插入数据
            ContentValues cv=new ContentValues();
            cv.put("GameId", Data.getString("GameId"));
            cv.put("GameName", Data.getString("GameName"));
            cv.put("GameDate", Data.getString("GameDate"));
            cv.put("GameType", Data.getString("GameType"));
            cv.put("IsLimited", Data.getInt("IsLimited"));
            cv.put("PCount", Data.getInt("PCount"));
            cv.put("BCount", Data.getInt("BCount"));
            cv.put("Intro", Data.getString("Intro"));
            cv.put("CreateUser", Data.getString("CreateUser"));
            cv.put("Creater", Data.getString("Creater"));
            cv.put("CheckCode", Data.getString("CheckCode"));
            cv.put("Station", Data.getString("Station"));
            cv.put("Address", Data.getString("Address"));
            cv.put("Country", Data.getString("Country"));
            cv.put("Province", Data.getString("Province"));
            cv.put("City", Data.getString("City"));
            cv.put("Lengths", Data.getInt("Lengths"));
            cv.put("PointCount", Data.getInt("PointCount"));
            
            db.insert("MyJoinedGame", null, cv);
	        
		}
        
        db.close();
        
	}
	
	public void SearchGames(){
	}
	
	
	/**
	 * True only when the whole string is one or more ASCII digits, because matches needs the full
	 * string to match: "042" passes, while "" and "12a" fail.
	 */
	public boolean isDigit(String s){
		return s.matches("[0-9]+");
	}
	
	public void CreateGame(View v){//创建比赛
		Intent intent=new Intent(this,GameSelectLevelActivity.class);
		startActivity(intent);
		// Finishing after the start takes this screen off the back stack, so Back from level
		// selection does not return here.
		finish();
		
	}
	
	//退出当前activity
	public void btnBack(View v){
		finish();
	}
	
	/**
	 * 刷新的监听回调
	 */
	@Override
	public void onRefresh() {
		// Each branch creates a new task instance, since an AsyncTask can execute only once.
		if(currentTab == 1){//刷新已加入
			new MyJoinedGamesTask().execute();
		}else if(currentTab == 2){//刷新已创建
			new MyCreatedGamesTask().execute();
		}else if(currentTab == 3){//刷新查找

			// An empty search box still starts a search, with an empty name.
			searchName=searchET.getText().toString();
			//收起软键盘
			InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(searchET.getWindowToken(),0);
			new SearchGameTask().execute();
		}

	}

	/**
	 * 加载更多的监听回调
	 */
	@Override
	public void onLoadMore() {
	}
	
	
public class MyJoinedGamesTask extends AsyncTask<Void,Void,Void>{//获取已加入比赛异步类
		/**
		 * Raw response text, null until doInBackground stores it. A null here after the request is
		 * reported as a failed request.
		 */
		String content;
		@Override
		protected void onPreExecute() {
			content = null;
            // Dismissing first stops a dialog left showing by another task from stacking; the show
            // that follows covers this request.
            if (pd != null && pd.isShowing()) {
               pd.dismiss();
            }
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread. It only stores the string; all parsing and view work waits
			// for onPostExecute on the UI thread.
			content=myApp.getHttpManager().MyJoinedGames();//请求服务器
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// Ends the pull-to-refresh indicator whether or not the request succeeded.
			gameListView.stopRefresh();
			gameListView.stopLoadMore();

			if(content == null){
				MyToast.showToast(MyGameActivity.this, 1000,"请求失败，请重试...");
			}else{
				try {
					JSONObject json=new JSONObject(content);
					// When Success is false this task shows nothing and the previous list stays.
					if(json.getBoolean("Success")){
						JSONArray Datas=json.getJSONArray("Data");
						// Old rows are cleared only when the server returns some. An empty reply
						// keeps the previous list on screen and only shows the tip.
						if(Datas.length()>0){
							joinedList.clear();
							for(int i=0;i<Datas.length();i++){
								JSONObject data=Datas.getJSONObject(i);
								Map<String, Object> item=new HashMap<String, Object>();
								// Unlike the other two tasks, this one stores values with get, so
								// they keep their JSON types instead of becoming strings.
								item.put("GameId", data.get("GameId"));
								item.put("GameName", data.get("GameName"));
								item.put("GameDate", data.get("GameDate"));
								item.put("GameType", data.get("GameType"));
								item.put("PCount", data.get("PCount"));
								item.put("BCount", data.get("BCount"));
								item.put("Address", data.get("Address"));
								// Rows whose Address contains the fixed substring are left out. If
								// Address is missing, getString throws and the whole update goes
								// to the catch.
								if(!data.getString("Address").contains("简一")){
									joinedList.add(item);
								}
							}

							// Each refresh builds a new adapter over the same list object and
							// attaches it, replacing the old adapter.
							joinedAdapter=new MyJoinedGameAdapter(MyGameActivity.this,joinedList);
							gameListView.setAdapter(joinedAdapter);

						}else{
							MyToast.showToast(MyGameActivity.this, 1000, "您暂时未加入任何比赛哦...");
						}
					}
				} catch (JSONException e) {
					// Malformed JSON or a missing key ends up here and is reported as a failed
					// request.
					e.printStackTrace();
					MyToast.showToast(MyGameActivity.this, 1000,"请求失败，请重试...");
				}
			}
		}

	}
	
public class MyCreatedGamesTask extends AsyncTask<Void,Void,Void>{//获取已创建比赛异步类
	String content;
	@Override
	protected void onPreExecute() {
		content = null;
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
		pd.show();

	}

	@Override
	protected Void doInBackground(Void... params) {
		content=myApp.getHttpManager().MyCreatedGames();//请求服务器
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		pd.dismiss();
		gameListView.stopRefresh();
		gameListView.stopLoadMore();
		if(content == null){
			MyToast.showToast(MyGameActivity.this, 1000,"请求失败，请重试...");
		}else{
			try {
				JSONObject json=new JSONObject(content);
				if(json.getBoolean("Success")){

					JSONArray Data=json.getJSONArray("Data");
					if(Data.length()>0){
						createdList.clear();
						for(int i=0;i<Data.length();i++){
							JSONObject jsonItem=Data.getJSONObject(i);
							Map<String,Object> map=new HashMap<String, Object>();
							// Every field is read with getString here, so numbers such as PCount
							// are kept as text.
							map.put("GameId", jsonItem.getString("GameId"));
							map.put("GameName", jsonItem.getString("GameName"));
							map.put("GameDate", jsonItem.getString("GameDate"));
							map.put("PCount", jsonItem.getString("PCount"));
							map.put("BCount", jsonItem.getString("BCount"));
							map.put("Address", jsonItem.getString("Address"));
							if(!jsonItem.getString("Address").contains("简一")){
								createdList.add(map);
							}
						}

						createdAdapter=new MyJoinedGameAdapter(MyGameActivity.this,createdList);
						gameListView.setAdapter(createdAdapter);
						
					}else{
						MyToast.showToast(MyGameActivity.this, 1000, "您暂时未创建任何比赛哦,请先创建比赛吧...");
					}
				}else{
					// Unlike the joined task, a false Success shows a failure tip here.
					MyToast.showToast(MyGameActivity.this, 1000, "搜索失败...");
				}
			} catch (Exception e) {
				// Exceptions are only logged. No tip is shown, and the list may already have been
				// cleared.
				e.printStackTrace();
			}
		}
	}

}



public class SearchGameTask extends AsyncTask<Void,Void,Void>{//搜索比赛异步类
	String content;
	@Override
	protected void onPreExecute() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
		pd.show();
		// This task resets content after showing the dialog, the reverse of the other tasks.
		// Either way it is null before doInBackground runs.
		content = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The country is a fixed string. Province and city come from the location captured in
		// init, not from a fresh fix.
		String Country="中国";
		String Province=location.getProvince();
		String City=location.getCity();
		// Sends the copied searchName and PageNum. The reply replaces searchList instead of adding
		// to it.
		content=myApp.getHttpManager().SearchGame(
				searchName, Country, Province, City,PageNum);//请求服务器
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		pd.dismiss();
		gameListView.stopRefresh();
		gameListView.stopLoadMore();
		if(content == null){
			MyToast.showToast(MyGameActivity.this, 1000,"请求失败，请重试...");
		}else{
			try {
				JSONObject json=new JSONObject(content);
				if(json.getBoolean("Success")){

					JSONArray Data=json.getJSONArray("Data");
					if(Data.length()>0){
						searchList.clear();
						for(int i=0;i<Data.length();i++){
							JSONObject jsonItem=Data.getJSONObject(i);
							Map<String,Object> map=new HashMap<String, Object>();
							map.put("GameId", jsonItem.getString("GameId"));
							map.put("GameName", jsonItem.getString("GameName"));
							map.put("GameDate", jsonItem.getString("GameDate"));
							map.put("PCount", jsonItem.getString("PCount"));
							map.put("BCount", jsonItem.getString("BCount"));
							map.put("Address", jsonItem.getString("Address"));
							if(!jsonItem.getString("Address").contains("简一")){
								searchList.add(map);
							}
						}

						searchAdapter=new MyJoinedGameAdapter(MyGameActivity.this,searchList);
						gameListView.setAdapter(searchAdapter);
						
					}else{
						// An empty result clears the list and reattaches the existing adapter, so
						// the previous search's rows disappear. The other two tabs keep their old
						// rows in this case.
						searchList.clear();
						gameListView.setAdapter(searchAdapter);
						MyToast.showToast(MyGameActivity.this, 1000, "暂时您搜索的相关比赛...");
					}
				}else{
					MyToast.showToast(MyGameActivity.this, 1000, "查找失败，请检查您输入的比赛名称是否正确...");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
}
