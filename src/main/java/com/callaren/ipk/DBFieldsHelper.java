/*
 * Opens the FieldsDB.db SQLite file at version 1 and, when the file is first created, makes a
 * Fields table. The table holds ID, FieldID, version, name, centre coordinates, city and distance
 * to the user.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建运动场列表数据库
 *
 */

public class DBFieldsHelper extends SQLiteOpenHelper{
	
	private static String FieldsDB = "FieldsDB.db";//数据库名称
	private static int version = 1;//数据库版本

	public DBFieldsHelper(Context context) {
		super(context, FieldsDB, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Coordinates and distance are stored as text, so numeric ordering on them needs a cast.
		// There is no primary key, so duplicate IDs are accepted.
		String sql = "create table Fields ("     
				              + "ID Integer not null,"             //ID      
				              + "FieldID Integer not null,"         //运动场ID
				              + "FieldVersion varchar(10) not null,"  //运动场数据版本
				              + "FieldName varchar(100) not null,"       //运动场名称
				              + "Lat varchar(20) not null,"              //中心点Lat   
				              + "Lng varchar(20) not null,"              //中心点Lng
						      + "City varchar(20),"                     //City
						      + "Distance2LonLat varchar(30) not null" //中心点LonLat与用户当前点的距离
						      + ")";
		db.execSQL(sql);		
	}

	/**
	 * This method is empty, so raising version keeps the old schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
