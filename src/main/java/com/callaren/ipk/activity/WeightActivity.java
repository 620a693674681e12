/*
 * Lets the user edit one weight value and return it to the calling activity. The field is
 * prefilled from the current user's stored weight. Cancel closes with no result, and keep checks
 * the text before sending it back.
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

public class WeightActivity extends Activity {

	private TextView weight_cancel_btn = null;
	private TextView weight_keep_btn = null;
	private EditText weight_edittxt = null;
	private MyApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_weight);
		weight_cancel_btn = (TextView) findViewById(R.id.weight_cancel_btn);
		weight_keep_btn = (TextView) findViewById(R.id.weight_keep_btn);
		weight_edittxt = (EditText) findViewById(R.id.weight_edittxt);
		// A stored weight of 0 counts as unset, so the field stays blank instead of showing "0".
		if (myApp.getCurrentUser().getWeights()!=0) {
			weight_edittxt.setText(myApp.getCurrentUser().getWeights().toString());
		}
		
		weight_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WeightActivity.this.finish();
			}
		});
		
		weight_keep_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String weight_txt = weight_edittxt.getText().toString();
				if (weight_txt.equals("")) {
					Toast.makeText(WeightActivity.this, "体重不能为空", Toast.LENGTH_SHORT)
							.show();
				}else if(Integer.parseInt(weight_txt)<=0){
					Toast.makeText(WeightActivity.this, "体重不能为负数或者0", Toast.LENGTH_SHORT)
					.show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("weight", weight_txt);
					// The caller recognises this reply by result code 4, and the "weight" extra
					// holds the raw text, not a number.
					setResult(4, intent);
					finish();
				}
			}
		});

	}

}
