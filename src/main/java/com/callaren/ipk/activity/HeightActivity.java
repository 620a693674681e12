/*
 * Lets the user enter their height. The field is filled from the current user when a height is
 * already set. A valid entry is returned to the caller as the string extra "height" with result
 * code 3. Cancel closes the screen without setting a result.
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

public class HeightActivity extends Activity {
	
	private TextView but_cancel;
	private TextView but_keep;
	private EditText height_edittxt;
	
	private  MyApplication myApp; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.myApp=(MyApplication) getApplication();
		setContentView(R.layout.activity_heights);
		
		but_cancel=(TextView)findViewById(R.id.but_cancel);
		but_keep=(TextView)findViewById(R.id.but_keep);
		height_edittxt=(EditText)findViewById(R.id.height_edittxt);
		
		// A stored height of 0 counts as unset and leaves the field empty.
		if (myApp.getCurrentUser().getHeights()!=0) {
			height_edittxt.setText(myApp.getCurrentUser().getHeights().toString());
		}
		
		but_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HeightActivity.this.finish();
			}
		});
		
		but_keep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String height_string=height_edittxt.getText().toString();
				if (height_string.equals("")) {
					Toast.makeText(HeightActivity.this, "身高不能为空", Toast.LENGTH_SHORT).show();
				}else if (Integer.parseInt(height_string) <=0) {
					Toast.makeText(HeightActivity.this, "身高不能为负数或者0", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					// The raw text is returned rather than the parsed number, so "170" arrives in
					// the caller's onActivityResult as a String with code 3.
					intent.putExtra("height", height_string);
					setResult(3, intent);
					HeightActivity.this.finish();
				}
				
			}
		});
	}

}
