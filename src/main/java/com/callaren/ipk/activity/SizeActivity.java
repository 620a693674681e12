/*
 * Lets the user enter an age and hands it back to the caller. A nonzero stored age fills the field
 * first. Save checks the input and returns it as the "years" string with result code 2; cancel
 * just finishes.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;

public class SizeActivity extends Activity {

	private TextView cancel_btn;
	private TextView keep_btn;
	private EditText year_txt;
	private MyApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_size);
		cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		keep_btn = (TextView) findViewById(R.id.keep_btn);
		year_txt = (EditText) findViewById(R.id.year_txt);
		// An age of 0 is treated as unset and leaves the field empty.
		if (myApp.getCurrentUser().getOldYears() != 0) {
			year_txt.setText(myApp.getCurrentUser().getOldYears().toString());
		}

		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		keep_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String years = year_txt.getText().toString();
				// An empty input and a value of 0 or less each show a toast and keep the screen
				// open.
				if (years.equals("")) {
					Toast.makeText(SizeActivity.this, "年龄不能为空", Toast.LENGTH_SHORT).show();
				} else if (Integer.parseInt(years) <= 0) {
					Toast.makeText(SizeActivity.this, "年龄不能为负数或者0", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("years", years);
					// Result code 2 marks a saved age; cancel returns no explicit result.
					setResult(2, intent);
					finish();
				}
			}
		});
	}

}
