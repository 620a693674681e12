/*
 * Opens GameData.db at version 1 and creates the GameData table of game progress columns when the
 * database is first made. onUpgrade is empty, so a higher version leaves the table unchanged.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建Game表
 *
 */
public class DBGameDataHelper extends SQLiteOpenHelper {

	public static String GameDataDB="GameData.db";
	public static int version = 1;//数据库版本
	
	public DBGameDataHelper(Context context) {
		super(context, GameDataDB, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The if not exists clause makes this create harmless when the table already exists.
		// Columns without defaults, such as GameMode, LeftLifes, Scores and gameOver, must be
		// supplied on every insert.
		String sql="create table if not exists GameData("
				+"GameMode Integer not null,"
				+"FieldId Integer default 0,"
				+"fUserId Integer default 0,"
			    +"addLife Integer default 0,"
			    +"Level_Length Integer default 2000 not null,"
			    +"LeftLifes Integer not null,"
			    +"StartTime text,"
			    +"Scores Integer not null,"
			    +"Distances Integer not null,"
			    +"Times Integer not null,"
			    +"Golds Integer not null,"
			    +"Diamonds Integer default 0 not null,"
			    +"currentPointId Integer not null,"
			    +"gameOver Integer not null)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
