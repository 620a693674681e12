/*
 * Android activity whose only behavior is showing the activity_city_selector layout when it is
 * created.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.callaren.ipk.R;

public class CitySelectorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which the platform requires before the content view is set.
		setContentView(R.layout.activity_city_selector);
	}
}
