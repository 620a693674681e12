/*
 * Shows a hub screen whose three image views each open a different activity, plus a back button.
 * onCreate inflates the layout and calls init only when the application object is present. init
 * looks up the views, gives the tappable ones a touch effect, starts animations on three images
 * and attaches the click listeners. btnBack simply closes the screen.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

public class AssembleHomeActivity extends Activity{
	private ImageView assembleCreate;
	private ImageView assembleMap;
	private ImageView assembleList;
	private Button back;
	private ImageView set_animation;
	private ImageView wing_right;
	private ImageView wings_left;
	/**
	 * Cast from getApplication and used only for the null check in onCreate.
	 */
	private MyApplication myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		
		// The layout must be set before init runs; otherwise every findViewById in init would
		// return null.
		setContentView(R.layout.activity_assemble_home);
		if(myApp == null)
		{
			finish();
		}
		else
		{
			init();
		}
	}
	
	public void init()
	{
		assembleCreate = (ImageView) findViewById(R.id.create_assemble);
		assembleMap = (ImageView) findViewById(R.id.find_assemble_map);
		assembleList = (ImageView) findViewById(R.id.find_assemble_list);
		back = (Button) findViewById(R.id.assemble_home_back);
		set_animation=(ImageView)findViewById(R.id.set_animation);
		wing_right=(ImageView)findViewById(R.id.wings_right);
		wings_left=(ImageView)findViewById(R.id.wings_left);

		// Each tappable view gets the same touch effect with the argument 200. These calls are
		// separate from the click listeners attached below.
		TouchAnimation.setOnTouchAnim(back, 200);
		TouchAnimation.setOnTouchAnim(assembleCreate, 200);
		TouchAnimation.setOnTouchAnim(assembleMap, 200);
		TouchAnimation.setOnTouchAnim(assembleList, 200);

		// Each of the three animations is given a LinearInterpolator, which overrides any
		// interpolator set in its resource so progress is even over its duration.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		anim.setInterpolator(lin);
		if(anim!=null)
			set_animation.startAnimation(anim);

		Animation wings_anim = AnimationUtils.loadAnimation(this, R.anim.assemble_anim);
		LinearInterpolator wings_lin = new LinearInterpolator();
		wings_anim.setInterpolator(wings_lin);
		if(wings_anim!=null)
			wing_right.startAnimation(wings_anim);

		Animation wings_anim2 = AnimationUtils.loadAnimation(this, R.anim.assemble_left);
		LinearInterpolator wings_lin2 = new LinearInterpolator();
		wings_anim2.setInterpolator(wings_lin2);
		if(wings_anim2!=null)
			wings_left.startAnimation(wings_anim2);

		
		// Each listener only starts its target activity with an explicit Intent and does not call
		// finish, so this screen stays underneath.
		assembleCreate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{ 
				Intent intent = new Intent(AssembleHomeActivity.this, AssembleCreateActivity.class);
				startActivity(intent);
				
			}
		}); 
		
		assembleMap.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{ 
				Intent intent = new Intent(AssembleHomeActivity.this, AssembleMapActivity.class);
				startActivity(intent);
			}
		}); 
		
		assembleList.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{ 
				Intent intent = new Intent(AssembleHomeActivity.this, AssembleListActivity.class);
				startActivity(intent);
			}
		}); 
	}
	
	/**
	 * 点击返回
	 * @param v
	 */
	public void btnBack(View v)
	{
		// Public with a single View parameter, the signature a layout onClick attribute requires;
		// no listener in this class calls it.
		finish();
	}
}
