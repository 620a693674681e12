/*
 * Shows the title and text extras of the launching intent in the event layout; btnBackHandle
 * closes the screen.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.callaren.ipk.R;

public class EventActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		((TextView) findViewById(R.id.textTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.textContent)).setText(getIntent().getStringExtra("text"));
	}

	public void btnBackHandle(View v) {
		finish();
	}
}
