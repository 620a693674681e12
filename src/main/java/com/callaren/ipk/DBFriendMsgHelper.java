/*
 * Opens a SQLite database, FriendsMsg.db at version 1 by default, and creates a FriendsMsg table
 * of per-friend profile and score columns when the file is first made.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBFriendMsgHelper extends SQLiteOpenHelper {

	Context context;
	public static final String FRIENDS_DB="FriendsMsg.db";
	/**
	 * Only this constructor stores the context, and the four-argument one leaves it null.
	 */
	public DBFriendMsgHelper(Context context) {
		super(context, FRIENDS_DB, null, 1);
		this.context=context;
	}

	public DBFriendMsgHelper(Context context,
			String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);	
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// UserID has no primary key or unique constraint, so the same user can be inserted twice.
		// Omitted columns take defaults such as 500 Lifes.
		String sql="CREATE TABLE "+"FriendsMsg"+" ("
				 + "UserID VARCHAR(10) NOT NULL,"
				 + "NickName VARCHAR(100) NOT NULL,"//昵称
				 + "Sex INTEGER DEFAULT 1 NOT NULL,"//1:男，2：女
				 + "PersonId INTEGER DEFAULT 1 NOT NULL,"//人物造型ID
				 + "PersonLevel INTEGER DEFAULT 0 NOT NULL,"//人物等级
				 + "Lifes INTEGER DEFAULT 500 NOT NULL,"
				 + "Scores INTEGER DEFAULT 0 NOT NULL,"
				 + "Lengths Integer DEFAULT 0 NOT NULL,"
				 + "HeadImgUrl VARCHAR(300)" +")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
