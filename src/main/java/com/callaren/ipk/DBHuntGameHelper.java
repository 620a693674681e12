/*
 * Creates "HuntGame.db" with three tables when the file is first opened: HuntGame holds game
 * definitions, JoinHuntGame holds a user's participation and results, and HuntGameRoute holds
 * ordered latitude/longitude points. The three tables are linked only by the GameId and IIDD text
 * columns; no foreign keys are declared. onUpgrade is empty, so version changes do not alter
 * existing files.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHuntGameHelper extends SQLiteOpenHelper {

	/**
	 * Public, static and not final, so other code can read the file name, and assigning a new
	 * value changes which file later constructed helpers open.
	 */
	public static String HuntGameDB = "HuntGame.db";
	private static int version = 1;

	public DBHuntGameHelper(Context context) {
		super(context, HuntGameDB, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建定向岗位信息
		String sql = "create table if not exists HuntGame(ID Integer primary key,"
				+ "IIDD String text not null," // 系统ID
				+ "GameId text not null," // 游戏ID
				+ "GameName text not null," // 游戏名
				+ "GameDate text not null," // 游戏日期
				+ "GameType text not null," // 类型
				+ "IsLimited Integer default 0 not null," // 是否限时
				+ "PCount Integer default 0 not null," // 人数
				+ "Creater text not null," // 创建者
				+ "Intro text not null," // 简介
				+ "CheckCode varchar(10)," // 签到码
				+ "Station Integer default 1 not null," // 状态
				+ "Address text not null," // 地址
				+ "Country text not null," // 国家
				+ "Province text not null," // 省份
				+ "City text not null," // 城市
				+ "Lengths Integer default 0 not null," // 总长度
				+ "PointCount Integer default 0 not null)";// 定向点个数
		// Only ID is declared as a primary key. GameId is not unique, so the same game can be
		// stored in more than one row.
		db.execSQL(sql);

		// 创建参与定向游戏表
		sql = "create table if not exists JoinHuntGame("
				+ "IIDD text not null," // 系统ID
				+ "GameId text not null," // 游戏ID
				+ "Scores Integer default 0 not null," // 积分
				+ "Lengths Integer default 0 not null," // 总长度
				+ "Times Integer default 0 not null," // 耗时
				+ "JoinTime text not null," // 参与时间
				+ "StartTime text not null," // 开始时间
				+ "EndTime text not null," // 结束时间
				+ "FinalRanking Integer default 0 not null," // 最后排名
				+ "LastPoint Integer default 0 not null," // 剩余点数
				+ "IsFinished text not null)"; // 是否完成
		// This table has no key at all, so repeated inserts for the same IIDD and GameId produce
		// separate rows.
		db.execSQL(sql);

		// 定向岗位行进线路
		sql = "create table if not exists HuntGameRoute("
				+ "GameId text not null," // 游戏ID
				+ "IIDD text not null," // 系统ID
				+ "OrderId Integer not null," // 顺序id
				+ "Lat Double not null,"// 纬度
				+ "Lng Double not null)"; // 经度
		// OrderId is the only thing that orders the route points. Readers need an ORDER BY
		// OrderId, because SQLite gives no row order otherwise.
		db.execSQL(sql);
	}

	/**
	 * Empty, so bumping version leaves all three tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
