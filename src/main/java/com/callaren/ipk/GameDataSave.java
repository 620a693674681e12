/*
 * Saves the state of one game in progress to the GameData table through DBGameDataHelper, and its
 * route points to SchoolRunSavedPoints through DBPointsHelper. Every method opens its own database
 * handle, and the db and cursor fields are simply overwritten on each call, so no state is kept
 * between calls. SaveGameData inserts the first row or updates unfinished rows. The getters read
 * the first row and return a default when the table is empty. SaveGamePoints replaces the whole
 * route, and getGamePoints reads it back from a given point onward.
 */
package com.callaren.ipk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callaren.ipk.model.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏的数据存储类,游戏过程中存储
 * */
public class GameDataSave {
	private DBGameDataHelper helper;
	private Context context;
	public GameDataSave(Context context){
		this.context=context;
		helper=new DBGameDataHelper(context);
	}
	/**
	 * Holds whatever handle the latest call opened; nothing relies on it surviving between calls.
	 */
	private SQLiteDatabase db;
	Cursor cursor;
	public void SaveGameStartTime(String StartTime){
		
		
	}
	
	/**
	 *  游戏是否结束
	 * */
	public boolean getIsGameOver(){
		db=helper.getReadableDatabase();
		cursor=db.rawQuery("select gameOver from GameData", null);
		// With no row, the result defaults to 1, so a missing game counts as over.
		int GameOver=1;
		if(cursor.moveToFirst()){
			GameOver=cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return GameOver!=0?true:false;
	}
	
	/**
	 *  游戏正在进行中的模式
	 * */
	public int getGameMode(){
		db=helper.getReadableDatabase();
		cursor=db.rawQuery("select GameMode from GameData", null);
		// Returns 10 when GameData has no row.
		int GameMode=10;
		if(cursor.moveToFirst()){
			GameMode=cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return GameMode;
	}
	
	
	/**
	 * 删除游戏的数据
	 * */
	public void deleteGameData(){
		// Empties the table, so the next SaveGameData call inserts instead of updating.
		db=helper.getWritableDatabase();
		String sql="delete from GameData";
		db.execSQL(sql);
		db.close();
	}
	
	
	/**
	 * 保存游戏的数据,没有数据时插入,否则更新未结束的游戏数据
	 * */
	public void SaveGameData(int GameMode,int FieldId,int fUserId,int addLife,int Level_Length,int LeftLifes,String StartTime,int Scores,int Distances,int Times,int Golds,int Diamonds,int DiamondTreasures,int gameOver){
		// All fourteen values are written together; a partial save is not possible through this
		// method.
		db=helper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("GameMode", GameMode);
		cv.put("FieldId",FieldId);
		cv.put("fUserId",fUserId);
		cv.put("addLife",addLife);
		cv.put("Level_Length",Level_Length);
		cv.put("LeftLifes", LeftLifes);
		cv.put("StartTime", StartTime);
		cv.put("Scores", Scores);
		cv.put("Distances",Distances);
		cv.put("Times",Times);
		cv.put("Golds",Golds);
		cv.put("Diamonds", Diamonds);
		// The DiamondTreasures argument is stored in column currentPointId, which
		// getCurrentPointId reads back.
		cv.put("currentPointId", DiamondTreasures);
		cv.put("gameOver", gameOver);
		
		
		// The query only tests whether any row exists, to choose between insert and update.
		cursor=db.rawQuery("select * from GameData", null);
		//如果是没有数据
		if(!cursor.moveToFirst()){
			db.insert("GameData", null, cv);
		}else{
			// Only rows whose GameOver is 0 are updated; if the existing row is marked over, this
			// save writes nothing.
			db.update("GameData", cv, "GameOver=?", new String[]{"0"});
		}
		cursor.close();
		db.close();
		
	}
	
	/**
	 * 取得当前的分段号,也就是上次进行到哪个分段了,没有数据时为0
	 * */
	public int getCurrentPointId(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select currentPointId from GameData", null);
		// This getter and those below follow one pattern: the value comes from the first row, or 0
		// when GameData is empty.
		int currentPointId=0;
		if(cursor.moveToFirst()){
			currentPointId=cursor.getInt(0);
		}
		return currentPointId;
		
	}
	
	/**
	 * 游戏的场地编号
	 * */
	public Integer getFieldId(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select FieldId from GameData", null);
		int FieldId=0;
		if(cursor.moveToFirst()){
			FieldId=cursor.getInt(0);
		}
		return FieldId;
	}
	
	/**
	 * 游戏的fUserId
	 * */
	public Integer getfUserId(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select fUserId from GameData", null);
		int fUserId=0;
		if(cursor.moveToFirst()){
			fUserId=cursor.getInt(0);
		}
		return fUserId;
	}
	/**
	 * 得到是否增大了血量
	 * */
	public Integer getAddLife(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select addLife from GameData", null);
		int addLife=0;
		if(cursor.moveToFirst()){
			addLife=cursor.getInt(0);
		}
		return addLife;
	}
	
	
	/**
	 * 游戏开始的时间
	 * */
	public String getStartTime(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select StartTime from GameData", null);
		// An empty table yields an empty string, not null.
		String StartTime="";
		if(cursor.moveToFirst()){
			StartTime=cursor.getString(0);
		}
		return 	StartTime;
	}
	
	/**
	 * 游戏的长度
	 * */
	public int getLevelLength(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select Level_Length from GameData", null);
		int Level_Length=0;
		if(cursor.moveToFirst()){
			Level_Length=cursor.getInt(0);
		}
		return Level_Length;
	}
	
	
	
	/**
	 * 游戏当前宠物剩余的血量
	 * */
	public int getLeftLifes(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select LeftLifes from GameData", null);
		int LeftLifes=0;
		if(cursor.moveToFirst()){
			LeftLifes=cursor.getInt(0);
		}
		return LeftLifes;
	}

	/**
	 * 得分,任务和的得分
	 * */
	public int getScores(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select Scores from GameData", null);
		int Scores=0;
		if(cursor.moveToFirst()){
			Scores=cursor.getInt(0);
		}
		return Scores;
	}
	
	/**
	 * 当前跑动的距离
	 * */
	public int getDistances(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select Distances from GameData", null);
		int Distances=0;
		if(cursor.moveToFirst()){
			Distances=cursor.getInt(0);
		}
		return Distances;
	}
	
	/**
	 * 游戏进行时间
	 * */
	public int getTimes(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select Times from GameData", null);
		int Times=0;
		if(cursor.moveToFirst()){
			Times=cursor.getInt(0);
		}
		return Times;
	}

	/**
	 * 金币数
	 * */
	public int getGolds(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select Golds from GameData", null);
		int Golds=0;
		if(cursor.moveToFirst()){
			Golds=cursor.getInt(0);
		}
		return Golds;
	}

	/**
	 * 钻石数
	 * */
	public int getDiamonds(){
		db=helper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select Diamonds from GameData", null);
		int Diamonds=0;
		if(cursor.moveToFirst()){
			Diamonds=cursor.getInt(0);
		}
		return Diamonds;
	}
	
	
	
	/**
	 * 存储游戏的路径点信息,先清空已存的路径点
	 * */
	public void SaveGamePoints(List<Point> routes){
		db=new DBPointsHelper(context).getWritableDatabase();
		
		// Clearing first leaves only the latest route in the table.
		String sql="delete  from SchoolRunSavedPoints";
		db.execSQL(sql);
		
		// One ContentValues is reused, and each pass overwrites the same three keys before
		// inserting. PointId is not put here.
		ContentValues cv=new ContentValues();
		for(Point p:routes){
			cv.put("Lat", p.getLat());
			cv.put("Lng",p.getLng());
			cv.put("PointNo", p.getPointNo());
			db.insert("SchoolRunSavedPoints", null, cv);
		}
		db.close();
	
	}
	
	public List<Point> getGamePoints(int currentPointId){
		db=new DBPointsHelper(context).getReadableDatabase();
		List<Point> gamePoints=null;
		// Returns points whose PointId is at least currentPointId, in ascending order; with 3 it
		// yields points 3, 4, 5 and so on.
		Cursor cursor=db.rawQuery("select * from SchoolRunSavedPoints where PointId>="+currentPointId+" order by PointId", null);
		// When no point matches, gamePoints stays null rather than becoming an empty list.
		if(cursor.moveToFirst()){
			gamePoints=new ArrayList<Point>();
			do{
				Point point=new Point();
				point.setPointId(cursor.getInt(cursor.getColumnIndex("PointId")));
				point.setLat(cursor.getDouble(cursor.getColumnIndex("Lat")));
				point.setLng(cursor.getDouble(cursor.getColumnIndex("Lng")));
				point.setPointNo(cursor.getString(cursor.getColumnIndex("PointNo")));
				gamePoints.add(point);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return gamePoints;
	}

	
	public int getGamePointsAmount(){
		db=new DBPointsHelper(context).getReadableDatabase();
		int amout=0;
		// count(*) always produces one row, so the else branch is not reached by this query.
		Cursor cursor=db.rawQuery("select count(*) from SchoolRunSavedPoints", null);
		if(cursor.moveToFirst()){
			db.close();
			amout=cursor.getInt(0);
		}else{
			db.close();
		}
		cursor.close();
		return amout;
	}

	
}
