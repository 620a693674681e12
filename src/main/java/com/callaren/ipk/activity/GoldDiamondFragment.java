/*
 * Shows the current user's gold and diamond counts, taken from the application object. Taps on the
 * gold button or the gold label open GoldActivity. onCreateView binds the views and fills them,
 * and onResume fetches the application again and refills them, so values changed elsewhere appear
 * on return. Both paths go through InitData, which depends on the views being bound first.
 */
package com.callaren.ipk.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;

public class GoldDiamondFragment extends Fragment {
	
	TextView textGold;
	TextView textDiamond;
	Button btnAddGold,btnAddDiamond;

	MyApplication myApp;
	
	public GoldDiamondFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fetched before InitData runs at the end of this method, since InitData reads it.
		myApp = (MyApplication)this.getActivity().getApplication();
		
		View view = inflater.inflate(R.layout.fragment_gold_diamond, container, false);
		btnAddGold = (Button)view.findViewById(R.id.btnAddGold);
		btnAddGold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {btnAddGoldHandle(v);}
		});
		
		btnAddDiamond = (Button)view.findViewById(R.id.btnAddDiamond);
		btnAddDiamond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {btnAddDiamondHandle(v);}
		});
		
		textGold = (TextView)view.findViewById(R.id.textGold);
		// Tapping a count label does the same as tapping its matching button.
		textGold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAddGoldHandle(v);
			}
		});
		textDiamond = (TextView)view.findViewById(R.id.textDiamond);
		textDiamond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAddDiamondHandle(v);
			}
		});
		InitData();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void btnAddGoldHandle(View v){
		Intent it = new Intent(getActivity(), GoldActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		// Request code 1 marks this launch, and the bundle passed along is empty.
		startActivityForResult(it, 1);
	}
	public void btnAddDiamondHandle(View v){
	}

	@Override
	public void onResume() {
		super.onResume();
		myApp = (MyApplication)this.getActivity().getApplication();
		InitData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void InitData(){
		// textDiamond is bound in the same pass as textGold, so checking textGold alone covers
		// both labels.
		if(myApp.getUserStatic()!=null && textGold!=null){
			textGold.setText(""+myApp.getUserStatic().getGoldCoins());
			textDiamond.setText(""+myApp.getUserStatic().getDiamonds());
		}else{
			this.onDestroy();
		}
	}
}
