/*
 * Wraps DBHelper's database in one writable SQLiteDatabase opened at construction, which every
 * method here shares until closeDB is called. It offers raw SQL pass-throughs. It also has typed
 * lookups that read QM_Persons and QM_Person_Levels through cursors and copy each row into Person
 * or PersonLevel objects by column name.
 */
package com.callaren.ipk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callaren.ipk.model.Person;
import com.callaren.ipk.model.PersonLevel;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	private DBHelper helper;
	private SQLiteDatabase db;

	/**
	 * Opening here may create the file and run DBHelper.onCreate, so constructing this class can
	 * do disk work and throw on failure.
	 */
	public DBManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * last_insert_rowid() belongs to the connection, not to the table. The query returns one row
	 * per row of tableName, all holding the same value, and only the first is read. An empty table
	 * gives no row, so the result is null even after an insert elsewhere.
	 */
	public Integer getLastInsertRowid(String tableName) {
		Cursor dbCursor = db.rawQuery("select last_insert_rowid() from "
				+ tableName, null);
		Integer rowid = dbCursor.moveToFirst() ? dbCursor.getInt(0) : null;
		dbCursor.close();
		return rowid;
	}

	public SQLiteDatabase getDataBase() {
		return db;
	}

	/**
	 * After this, every other method fails, because they all use the same closed db field.
	 */
	public void closeDB() {
		db.close();
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] obj) {
		db.execSQL(sql, obj);
	}

	public List<Person> getAllPerson() {

		List<Person> pList = new ArrayList<Person>();
		// SQLite table names ignore case, so qm_persons finds the QM_Persons table created as
		// uppercase.
		String sql = " select PersonId,TheOrder,PersonName,NeedMoneys from qm_persons order by TheOrder ";

		Cursor cursor = this.rawQuery(sql, null);

		while (cursor.moveToNext()) {

			Person p = new Person();
			cursor2Person(p, cursor);
			pList.add(p);
		}
		cursor.close();

		return pList;
	}

	/**
	 * 获取类型的最小级别
	 */
	public PersonLevel getMinPersonLevel(Integer personId) {
		PersonLevel p = null;

		// "limit 0,1" keeps only the row with the lowest Levels, so the loop below runs at most
		// once. No matching row leaves p null.
		String sql = " select IIDD,PersonId,Levels,UpType,UpMoneys,LifeValue,LenValue from qm_person_levels where PersonId=? order by levels limit 0,1 ";

		Cursor cursor = this.rawQuery(sql, new String[] { personId.toString() });

		while (cursor.moveToNext()) {
			p = new PersonLevel();
			cursor2PersonLevel(p, cursor);
		}
		cursor.close();
		return p;
	}

	/**
	 * 获取类型的最大级别的类型
	 */
	public PersonLevel getMaxPersonLevel(Integer personId) {
		PersonLevel p = null;

		// Same query as the minimum lookup but sorted descending, so the single row kept is the
		// highest level for this person.
		String sql = " select IIDD,PersonId,Levels,UpType,UpMoneys,LifeValue,LenValue from qm_person_levels where PersonId=? order by levels desc limit 0,1 ";

		Cursor cursor = this.rawQuery(sql, new String[] { personId.toString() });

		while (cursor.moveToNext()) {
			p = new PersonLevel();
			cursor2PersonLevel(p, cursor);
		}
		cursor.close();
		return p;
	}

	/**
	 * 根据类型和级别获取级别对象
	 */
	public PersonLevel getPersonLevelByLevel(Integer personId, Integer level) {
		PersonLevel p = null;

		String sql = " select IIDD,PersonId,Levels,UpType,UpMoneys,LifeValue,LenValue from qm_person_levels where PersonId=? and levels=? ";

		Cursor cursor = this.rawQuery(
				sql,
				new String[] { personId.toString(), level.toString() });

		// No limit here, so if several rows share the same person and level, each overwrites p and
		// the last one read is returned.
		while (cursor.moveToNext()) {
			p = new PersonLevel();
			cursor2PersonLevel(p, cursor);
		}
		cursor.close();
		return p;

	}

	/**
	 * 根据Id获取类型
	 */
	public Person getPersonById(Integer id) {
		Person p = null;
		String sql = " select PersonId,TheOrder,PersonName,NeedMoneys from qm_persons where PersonId=? ";

		Cursor cursor = this.rawQuery(sql, new String[] { id.toString() });

		while (cursor.moveToNext()) {
			p = new Person();
			cursor2Person(p, cursor);
		}
		cursor.close();
		return p;
	}

	/**
	 * Columns are found by name, so the order of the select list does not matter, but each name
	 * must appear in it. The LifeValue column goes to setLifeValues, and LenValue is read as a
	 * double.
	 */
	private void cursor2PersonLevel(PersonLevel personLevel, Cursor cursor) {
		personLevel.setIidd(cursor.getString(cursor.getColumnIndex("IIDD")));
		personLevel.setLenValue(cursor.getDouble(cursor
				.getColumnIndex("LenValue")));
		personLevel
				.setLevels(cursor.getInt(cursor.getColumnIndex("Levels")));
		personLevel.setLifeValues(cursor.getInt(cursor
				.getColumnIndex("LifeValue")));
		personLevel.setPersonId(cursor.getInt(cursor
				.getColumnIndex("PersonId")));
		personLevel.setUpMoneys(cursor.getInt(cursor
				.getColumnIndex("UpMoneys")));
		personLevel.setUpType(cursor.getString(cursor.getColumnIndex("UpType")));

	}

	/**
	 * getPersonById and getAllPerson both fill Person objects through this method, from the four
	 * columns their queries select.
	 */
	private void cursor2Person(Person p, Cursor cursor) {
		p.setNeedMoneys(cursor.getInt(cursor.getColumnIndex("NeedMoneys")));
		p.setPersonId(cursor.getInt(cursor.getColumnIndex("PersonId")));
		p.setPersonName(cursor.getString(cursor.getColumnIndex("PersonName")));
		p.setTheOrder(cursor.getInt(cursor.getColumnIndex("TheOrder")));
	}

}
