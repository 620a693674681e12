/*
 * Opens the SQLite file named by GamePointsDB and, when that database is first created, makes a
 * GamePoints table of numbered points with latitude and longitude.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBGamePointsHelper extends SQLiteOpenHelper {

	public static String GamePointsDB="GamePoints.db";
	public static int version = 1;//数据库版本
	
	public DBGamePointsHelper(Context context) {
		super(context, GamePointsDB, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The "if not exists" clause keeps this from failing when the table is already present.
		String sql="create table if not exists GamePoints("
				+"PointId Integer not null,"
				+"PointNo varchar(5) not null,"
			    +"Lat double not null,"
			    +"Lng double not null"
			    +")";
		db.execSQL(sql);
	}

	/**
	 * Runs only when version is raised above the stored one; the empty body leaves the existing
	 * table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
