/*
 * Creates "Points.db" with two tables on first open: Points lists points per field together with
 * the field's id, version and name, and SchoolRunSavedPoints stores saved points keyed by point
 * id. onUpgrade is empty, so later version numbers leave both tables unchanged.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBPointsHelper extends SQLiteOpenHelper {

	public static String PointsDB = "Points.db";
	private static int version = 1;

	public DBPointsHelper(Context context) {
		super(context, PointsDB, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create Table Points ("
				+ "FieldID Integer not null," // 定向场id
				+ "FieldVersion varchar(10) not null," // 定向场版本
				+ "FieldName varchar(100) not null," // 定向场名
				+ "PointId Integer not null," // 点id
				+ "PointNo varchar(5) not null," // 点序号
				+ "Lat varchar(20) not null," // 纬度
				+ "Lng varchar(20) not null)"; // 经度
		// Lat and Lng are varchar strings in Points but Double in SchoolRunSavedPoints, so values
		// moved between the two tables need converting.
		db.execSQL(sql);

		// PointId is the primary key, so inserting an id that already exists fails unless INSERT
		// OR REPLACE is used.
		sql = "create Table SchoolRunSavedPoints ("
				+ "PointId Integer primary key," // 点id
				+ "Lat Double not null," // 纬度
				+ "Lng Double not null," // 经度
				+ "PointNo varchar(5) not null)"; // 点序号
		db.execSQL(sql);

	}

	/**
	 * Left empty, so raising version changes neither table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
