/*
 * Builds and seeds the local SQLite database "qmpb.db" that DBManager reads persons and level data
 * from. SQLiteOpenHelper calls onCreate once, when the file does not yet exist. It creates three
 * tables: QM_Persons, QM_User_LevelIndex and QM_Person_Levels. It then fills QM_User_LevelIndex
 * with 99 level thresholds and QM_Persons with five persons. QM_Person_Levels gets no rows here.
 * onUpgrade is empty, so raising the version changes nothing in an existing file.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * The file is kept apart from "HuntGame.db" and "Points.db", which the other helpers open.
	 * Each file has its own version number and its own onCreate.
	 */
	private static final String DATABASE_NAME = "qmpb.db";
	/**
	 * Passed to the superclass and stored in the file. onUpgrade is only called when this number
	 * is higher than the stored one, and that method does nothing here.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Opens nothing by itself. The file is created and onCreate runs on the first
	 * getWritableDatabase or getReadableDatabase call, which DBManager makes in its constructor.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper runs this inside one transaction. If any statement below throws, every
	 * table and row created so far is rolled back, and the file stays unversioned so onCreate runs
	 * again on the next open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		

		// 创建person信息表
		String sql = "CREATE TABLE QM_Persons (" + "PersonId INTEGER NOT NULL,"
				+ "TheOrder INTEGER DEFAULT 1 NOT NULL,"
				+ "PersonName TEXT NOT NULL,"
				+ "NeedMoneys INTEGER DEFAULT 0 NOT NULL" + ")";
		// QM_Persons has no primary key or unique constraint, so nothing stops two rows sharing a
		// PersonId. DBManager.getPersonById then keeps whichever matching row its cursor reads
		// last.
		db.execSQL(sql);

		// 创建UserLevel信息表
		sql = "CREATE TABLE IF NOT EXISTS QM_User_LevelIndex ("
				+ "                                         Levels INTEGER NOT NULL,"
				+ "                                                               Scores INTEGER NOT NULL"
				+ "                                                              ) ";
		// Maps each level number to a Scores value. Neither column is unique, so running these
		// inserts twice would produce duplicate level rows.
		db.execSQL(sql);

		// 创建人物升级信息表
		sql = "CREATE TABLE IF NOT EXISTS QM_Person_Levels ("
				+ "  IIDD TEXT NOT NULL, "
				+ "PersonId INTEGER NOT NULL,"
				+ "Levels INTEGER NOT NULL, "
				+ "UpType TEXT DEFAULT 1 NOT NULL, "
				+ "UpMoneys INTEGER NOT NULL,  "
				+ "LifeValue INTEGER DEFAULT 1000 NOT NULL, "
				+ "LenValue NUMERIC DEFAULT 1 NOT NULL)";
		// Holds per-person, per-level rows read by DBManager's min, max and by-level lookups. No
		// rows are seeded here, so on a fresh file those lookups find nothing and return null
		// until rows are inserted.
		db.execSQL(sql);

		// 设置等级积分
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (1, 10000)");
		// Scores rise with every level, from 10000 at level 1 to 113889000 at level 99. Any code
		// that compares against this column can rely on that order.
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (2, 11000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (3, 12000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (4, 13000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (5, 15000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (6, 16000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (7, 18000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (8, 19000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (9, 21000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (10, 24000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (11, 26000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (12, 29000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (13, 31000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (14, 35000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (15, 38000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (16, 42000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (17, 46000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (18, 51000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (19, 56000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (20, 61000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (21, 67000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (22, 74000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (23, 81000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (24, 90000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (25, 98000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (26, 108000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (27, 119000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (28, 131000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (29, 144000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (30, 159000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (31, 174000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (32, 192000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (33, 211000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (34, 232000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (35, 255000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (36, 281000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (37, 309000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (38, 340000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (39, 374000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (40, 411000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (41, 453000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (42, 498000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (43, 548000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (44, 602000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (45, 663000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (46, 729000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (47, 802000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (48, 882000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (49, 970000)");
		// From about this level on, each step is roughly a tenth above the one before. For
		// example, 1067000 × 1.1 = 1173700, which is close to the next value of 1174000.
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (50, 1067000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (51, 1174000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (52, 1291000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (53, 1420000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (54, 1562000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (55, 1719000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (56, 1891000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (57, 2080000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (58, 2288000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (59, 2516000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (60, 2768000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (61, 3045000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (62, 3349000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (63, 3684000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (64, 4053000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (65, 4458000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (66, 4904000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (67, 5394000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (68, 5933000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (69, 6527000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (70, 7180000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (71, 7897000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (72, 8687000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (73, 9556000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (74, 10512000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (75, 11563000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (76, 12719000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (77, 13991000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (78, 15390000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (79, 16929000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (80, 18622000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (81, 20484000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (82, 22532000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (83, 24786000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (84, 27264000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (85, 29991000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (86, 32990000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (87, 36289000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (88, 39918000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (89, 43909000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (90, 48300000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (91, 53130000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (92, 58443000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (93, 64288000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (94, 70716000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (95, 77788000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (96, 85567000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (97, 94123000)");
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (98, 103536000)");
		// Level 99 is the last row. A lookup for level 100 or higher, or for 0 or below, finds no
		// row.
		db.execSQL("INSERT INTO QM_User_LevelIndex (Levels, Scores) VALUES (99, 113889000)");

		// 插入人物ID表
		db.execSQL("INSERT INTO QM_Persons (PersonId, TheOrder, PersonName, NeedMoneys) VALUES (1, 1, '勇往向前', 0)");
		// TheOrder matches PersonId for all five rows, so DBManager.getAllPerson, which sorts by
		// TheOrder, returns them in id order 1 to 5. Only person 1 has NeedMoneys 0.
		db.execSQL("INSERT INTO QM_Persons (PersonId, TheOrder, PersonName, NeedMoneys) VALUES (2, 2, '冲冲冲', 468)");
		db.execSQL("INSERT INTO QM_Persons (PersonId, TheOrder, PersonName, NeedMoneys) VALUES (3, 3, '向前冲', 358)");
		db.execSQL("INSERT INTO QM_Persons (PersonId, TheOrder, PersonName, NeedMoneys) VALUES (4, 4, '我最强', 688)");
		// Names are stored as literal text inside the SQL string. A name containing a single quote
		// would have to be doubled to keep the statement valid.
		db.execSQL("INSERT INTO QM_Persons (PersonId, TheOrder, PersonName, NeedMoneys) VALUES (5, 5, '天下第一', 888)");
		
	}

	/**
	 * Left empty, so a higher DATABASE_VERSION would open an existing file without altering any
	 * table or seeded row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
