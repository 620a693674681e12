/*
 * Shows a list of five contest tiers and lets the player pick one to create a game. init fills the
 * level list with player counts and hands that same list to GameLevelAdapter, which builds each
 * row's label, cost, reward text and images by position. Tapping a row's create image compares the
 * user's diamond count from MyApplication with the cost for that position. If the count is high
 * enough it starts CreateHuntGameNew with the tier's player count as the "Level" extra and closes
 * this screen; otherwise it shows a toast.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

import java.util.ArrayList;
import java.util.List;

public class GameSelectLevelActivity extends Activity{
	private Button btnSure,btnBack;
	private GameLevelAdapter adapter;//大小赛适配器
	private ListView listView;//大小赛列表
	private MyApplication myApp;//全局变量
	/**
	 * Index order matters: the adapter and the click handler both pick a tier by list position, so
	 * entry 0 is the friendly match and entry 4 the platinum one.
	 */
	private List<String> level= new ArrayList<String>();//大小赛人数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication)getApplication();
		setContentView(R.layout.activity_select_game_level);
		init();
	}
	
	public void init(){
		btnSure = (Button)findViewById(R.id.game_level_sure);
		TouchAnimation.setOnTouchAnim(btnSure, 200);
		
		btnBack = (Button)findViewById(R.id.game_level_back);
		TouchAnimation.setOnTouchAnim(btnBack, 200);
		
		// The five entries are appended on each init call, and the adapter keeps a reference to
		// this same list rather than its own copy.
		listView = (ListView)findViewById(R.id.game_race_level_listView);
		level.add("15");
		level.add("30");
		level.add("50");
		level.add("100");
		level.add("200");
		adapter = new GameLevelAdapter(this,level);
		listView.setAdapter(adapter);
	}
	/**
	 * Closes this screen without starting a game.
	 */
	public void btnBack(View v){
		this.finish();
	}
	/**
	 * 大小赛信息适配器
	 */
	public class GameLevelAdapter extends BaseAdapter{
		private List<String> list;
		private Context context;
		public GameLevelAdapter(Context context,List<String> list) {
			this.context = context;
			this.list = list;
		}

		/**
		 * Always five rows here, one per entry that init adds to level.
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

		/**
		 * Row views are recycled, so every view and listener is set again on each call rather than
		 * only when a new view is inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.list_game_level, null);
			}
			TextView pCount = (TextView)convertView.findViewById(R.id.popup_item_content);//大小赛名
			TextView costDiamonds = (TextView)convertView.findViewById(R.id.costDiamonds);//大小赛赛名所花费钻石
			TextView description = (TextView)convertView.findViewById(R.id.popup_item_description);//大小赛介绍
			ImageView create_logo_im = (ImageView)convertView.findViewById(R.id.create_logo_im);
			ImageView create_game_true = (ImageView)convertView.findViewById(R.id.create_game_true);
			// The listener captures this call's position; replacing it on each bind keeps a
			// recycled row from starting the tier it showed before.
			create_game_true.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The cost checked in each branch must match the number shown in costDiamonds
					// below. Position 1 needs 300, so a user with 250 diamonds gets the toast and
					// stays here.
					if(position == 0){//友谊赛
						int diamonds = 0;
						// With a threshold of 0, any count of zero or more passes. The count is
						// only read here and is not reduced.
						if(myApp.getUserStatic().getDiamonds().intValue() >= diamonds){
							Intent intent = new Intent(GameSelectLevelActivity.this,CreateHuntGameNew.class);
							// Passes the player count string, such as "15" for position 0, not a
							// tier name.
							intent.putExtra("Level", level.get(position));
							startActivity(intent);
							// Finishing removes this screen, so backing out of game creation skips
							// the tier list.
							finish();
						}else{
							MyToast.showToast(GameSelectLevelActivity.this,1000, "您的钻石不足...");	
						}						
					}else if(position == 1){//铜赛
						int diamonds = 300;
						if(myApp.getUserStatic().getDiamonds().intValue() >= diamonds){
							Intent intent = new Intent(GameSelectLevelActivity.this,CreateHuntGameNew.class);
							intent.putExtra("Level", level.get(position));
							startActivity(intent);
							finish();
						}else{
							MyToast.showToast(GameSelectLevelActivity.this,1000, "您的钻石不足...");	
						}	
					}else if(position == 2){//银赛
						int diamonds = 800;
						if(myApp.getUserStatic().getDiamonds().intValue() >= diamonds){
							Intent intent = new Intent(GameSelectLevelActivity.this,CreateHuntGameNew.class);
							intent.putExtra("Level", level.get(position));
							startActivity(intent);
							finish();
						}else{
							MyToast.showToast(GameSelectLevelActivity.this,1000, "您的钻石不足...");	
						}	
					}else if(position == 3){//金赛
						int diamonds = 2000;
						if(myApp.getUserStatic().getDiamonds().intValue() >= diamonds){
							Intent intent = new Intent(GameSelectLevelActivity.this,CreateHuntGameNew.class);
							intent.putExtra("Level", level.get(position));
							startActivity(intent);
							finish();
						}else{
							MyToast.showToast(GameSelectLevelActivity.this,1000, "您的钻石不足...");	
						}	
					}else if(position == 4){//白金赛
						int diamonds = 5000;
						if(myApp.getUserStatic().getDiamonds().intValue() >= diamonds){
							Intent intent = new Intent(GameSelectLevelActivity.this,CreateHuntGameNew.class);
							intent.putExtra("Level", level.get(position));
							startActivity(intent);
							finish();
						}else{
							MyToast.showToast(GameSelectLevelActivity.this,1000, "您的钻石不足...");	
						}	
					}
				}
			});
	
			// Generic "N人比赛" label, which each branch below replaces for positions 0 to 4.
			pCount.setText(list.get(position)+"人比赛");
			// A separate if, not part of the else-if chain below. Only one branch can match
			// anyway, because each tests a different position.
			if(position == 0){//友谊赛
				pCount.setText("友谊赛（无限制）");
				pCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				// The friendly match has no cost, so the cost text is cleared so a recycled row
				// does not show an old value.
				costDiamonds.setText("");//费钻石数
				description.setText("体验赛，无任何奖励");//大小赛介绍
				description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				create_logo_im.setImageResource(R.drawable.create_logo1);
				create_game_true.setImageResource(R.drawable.create_game_btn);
				TouchAnimation.setOnTouchAnim(create_game_true, 200);
			}
			if(position == 1){//铜赛
				// The player limit in this label, 30, matches level.get(1), which is sent as the
				// "Level" extra.
				pCount.setText("铜\t\t赛（限30人）");
				pCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				costDiamonds.setText("300");//费钻石
				description.setText("第1名奖60钻,第2名奖30钻,\n第3名奖15钻,完成比赛奖5钻");
				description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				create_logo_im.setImageResource(R.drawable.create_logo2);
				create_game_true.setImageResource(R.drawable.create_game_gold);
				TouchAnimation.setOnTouchAnim(create_game_true, 200);
			}else if(position == 2){//银赛
				pCount.setText("银\t\t赛（限50人）");
				pCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				costDiamonds.setText("800");//费钻石
				description.setText("第1名奖100钻,第2名奖70钻,第3名奖50钻,\n第4名奖30钻,第5名奖15钻,完成比赛奖5钻");
				description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				create_logo_im.setImageResource(R.drawable.create_logo3);
				create_game_true.setImageResource(R.drawable.create_game_gold);
				TouchAnimation.setOnTouchAnim(create_game_true, 200);
			}else if(position == 3){//金赛
				pCount.setText("金\t\t赛（限100人）");
				pCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				costDiamonds.setText("2000");//费钻石
				// Lists only some of the prize ranks up to 10th, and uses an embedded newline to
				// split the text across two lines.
				description.setText("第1名奖200钻,第2名奖150钻,第3名奖130钻,\n第4名奖110钻...第10名奖20钻,完成比赛奖5钻");
				description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				create_logo_im.setImageResource(R.drawable.create_logo4);
				create_game_true.setImageResource(R.drawable.create_game_gold);
				TouchAnimation.setOnTouchAnim(create_game_true, 200);
			}else if(position == 4){//白金赛
				pCount.setText("白金赛（限200人）");
				pCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				costDiamonds.setText("5000");//费钻石
				description.setText("第1名奖500钻,第2名奖400钻,第3名奖350钻,\n第4名奖300钻...第20名奖40钻,完成比赛奖5钻");
				description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				create_logo_im.setImageResource(R.drawable.create_logo5);
				create_game_true.setImageResource(R.drawable.create_game_gold);
				// The touch animation is attached again on each bind of this row.
				TouchAnimation.setOnTouchAnim(create_game_true, 200);
			}
			return convertView;
		}
		
	}

}
