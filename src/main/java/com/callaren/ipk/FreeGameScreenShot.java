/*
 * Activity that only shows the activity_free_game_screen_shot layout when created.
 */
package com.callaren.ipk;

import android.app.Activity;
import android.os.Bundle;

public class FreeGameScreenShot extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_game_screen_shot);
	}

}
