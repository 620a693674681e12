/*
 * Shows the activity_login_sign layout, keeps a reference to its award button, and closes the
 * screen when btnBack runs.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.callaren.ipk.R;

public class LoginSignActivity extends Activity {
	private Button receiveLoginAward;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_sign);
		// init must follow setContentView, because findViewById searches the inflated layout and
		// returns null before it exists.
		init();
	}

	public void init() {
		receiveLoginAward = (Button) findViewById(R.id.receiveLoginAward);
	}

	public void btnLoginSign(View v) {

	}

	public void btnBack(View v) {
		finish();
	}
}
