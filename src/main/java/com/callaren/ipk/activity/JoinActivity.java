/*
 * Lets the user pick at most one friend from the local FriendsMsg table to run with, then starts
 * the run. getFriendsList fills list and the adapter in the same order, so a tapped position
 * indexes list directly. Selection state lives in lastView, fUserId, addLife and RunType.
 * StartGameHandle copies it onto the Run and MyApplication, so a Run must already be stored there,
 * then opens RunningGameActivity and closes itself.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.FriendsJoinApapter;
import com.callaren.ipk.ImageLoader;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择合体好友并开始游戏
 */
public class JoinActivity extends Activity implements View.OnClickListener{
	DBFriendMsgHelper helper;
	SQLiteDatabase db;
	MyApplication myApp;
	List<Map<String,Object>> list;
	FriendsJoinApapter adapter;
	Button startGame;
	ImageLoader imageLoader;
	ListView join_friends;
	View lastView = null;
	/**
	 * The defaults mean no partner: fUserId 0, addLife 0 and RunType "1"; choosing a friend
	 * switches RunType to "2".
	 */
	Integer fUserId = 0;
	Integer addLife = 0;
	String RunType = "1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication)getApplication();
		setContentView(R.layout.activity_friend_join);
		if (myApp.getCurrentUser() == null) {
			finish();
		} else {
			imageLoader = new ImageLoader(this);
			startGame = (Button) findViewById(R.id.join_startGame);
			join_friends = (ListView) findViewById(R.id.join_friends);
			list = new ArrayList<Map<String,Object>>();
			adapter = new FriendsJoinApapter(this);
			join_friends.setAdapter(adapter);
			getFriendsList();
			join_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the selected row again clears it and restores the defaults; tapping
					// another row moves the yellow highlight to it.
					if (lastView != null) {
						if (view == lastView) {
							// 再次点击已选中的好友则取消选择
							view.setBackgroundColor(Color.TRANSPARENT);
							lastView = null;
							startGame.setText("直接开始");
							fUserId = 0;
							addLife = 0;
							RunType = "1";
							return;
						} else {
							view.setBackgroundColor(Color.YELLOW);
							lastView.setBackgroundColor(Color.TRANSPARENT);
						}
					} else {
						view.setBackgroundColor(Color.YELLOW);
					}
					
					lastView = view;
					startGame.setText("合体开始");
					fUserId = Integer.parseInt(list.get(position).get("UserID").toString());
					// Bonus life is the friend's Lifes divided by 10 with integer division, e.g.
					// 57 gives 5 and 9 gives 0.
					addLife = Integer.parseInt(list.get(position).get("Lifes").toString()) / 10;
					RunType = "2";
				}
			});
		}
	}
	
	/**
	 * 开始游戏按钮事件处理
	 * @param v
	 */
	public void StartGameHandle(View v) {
		// The run mode is read and written back unchanged; only run type, partner id and addLife
		// change.
		String runMode = myApp.getRun().getRunMode();
		myApp.getRun().setRunType(RunType);
		myApp.getRun().setfUserId(fUserId);
		myApp.getRun().setRunMode(runMode);
		myApp.setAddLife(addLife);
		Intent intent = new Intent(JoinActivity.this, RunningGameActivity.class);
		intent.putExtra("Level_Length", myApp.getRun().getLevel_Length());
		startActivity(intent);
		finish();
	}
	
	/**
	 * 配置界面
	 * @param v
	 */
	public void ConfigHandle(View v){
		Intent it = new Intent(this,ConfigActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	

	/**
	 * 返回跑步模式选择界面
	 * @param v
	 */
	public void BackToMain(View v) {
		Intent intent = new Intent(this,RunningGameModeActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void getFriendsList() {
		helper = new DBFriendMsgHelper(this);
		db = helper.getWritableDatabase();
		// Excludes the current user and lists the friends with the most Lifes first.
		String sql = "select UserID,NickName,Lifes,HeadImgUrl,PersonId,PersonLevel from FriendsMsg where UserID!="+myApp.getUserID()+" order by Lifes DESC";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			int i = 1;
			do {
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("ID", i);
				map.put("UserID", cursor.getString(cursor.getColumnIndex("UserID")));
				map.put("NickName", cursor.getString(cursor.getColumnIndex("NickName")));
				map.put("PersonId", cursor.getString(cursor.getColumnIndex("PersonId")));
				map.put("PersonLevel", cursor.getString(cursor.getColumnIndex("PersonLevel")));
				map.put("Lifes", cursor.getString(cursor.getColumnIndex("Lifes")));
				map.put("HeadImgUrl", cursor.getString(cursor.getColumnIndex("HeadImgUrl")));
				list.add(map);
				// Each map goes into both list and the adapter so that positions match.
				adapter.addItem(map);
				adapter.notifyDataSetChanged();
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}

	@Override
	public void onClick(View v) {
	}
}
