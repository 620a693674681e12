/*
 * Lists the fields stored in the local Fields table and returns the chosen one's ID. Rows are read
 * once in onCreate into maps for FieldsApapter. A tap sends back the ID with result code 1 and
 * finishes the screen.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callaren.ipk.DBFieldsHelper;
import com.callaren.ipk.FieldsApapter;
import com.callaren.ipk.R;

import java.util.HashMap;
import java.util.Map;

public class SelectFieldsActivity extends Activity {

	private FieldsApapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_fields);
		ListView listView = (ListView) findViewById(R.id.select_filed_listView);
		adapter = new FieldsApapter(this);

		// FieldListActivity 已存入的附近场地
		SQLiteDatabase db = new DBFieldsHelper(this).getReadableDatabase();
		// The cursor columns are read by position, so the select list order must match the getInt
		// and getString indexes below.
		Cursor cursor = db.rawQuery("select ID,FieldName,City,Distance2LonLat from Fields order by ID", null);
		while (cursor.moveToNext()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("ID", cursor.getInt(0));
			item.put("FieldName", cursor.getString(1));
			item.put("City", cursor.getString(2));
			item.put("Distance2LonLat", cursor.getString(3));
			adapter.addItem(item);
		}
		// The cursor and database are closed right after loading, because the adapter holds its
		// own copies in maps.
		cursor.close();
		db.close();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// ID was stored as an Integer above, and that is why this cast holds.
				intent.putExtra("ID", (Integer) ((Map<String, Object>) adapter.getItem(position)).get("ID"));
				setResult(1, intent);
				finish();
			}
		});
	}
}
