/*
 * Shows the user's gold, diamond and power counts from the app's user stats, with three buttons
 * that open the matching purchase screens. set fills the three TextViews and runs from both
 * onCreateView and onResume, so counts changed elsewhere show when the fragment comes back. The
 * gold and power handlers read the static openState flags of GoldActivity and PowerActivity to
 * decide whether to open a screen, finish the host activity, or only log. The power handler also
 * reads the host intent's add extra.
 */
package com.callaren.ipk.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

public class NewGoldDiamondFragmengt extends Fragment {
	Button btnAddDiamond1,btnAddGold1,btnAddPower1;
	TextView textDiamond1,textGold1,power_txt;
	MyApplication myApp;
     private int number=0;
     private static final String TAG = "tag";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myApp=(MyApplication)getActivity().getApplication();
		View view=inflater.inflate(R.layout.new_gold_diamond,container, false);
		btnAddGold1=(Button)view.findViewById(R.id.btnAddGold1);
		btnAddDiamond1=(Button)view.findViewById(R.id.btnAddDiamond1);
		btnAddPower1=(Button)view.findViewById(R.id.btnAddPower1);
		textGold1=(TextView)view.findViewById(R.id.textGold1);
		textDiamond1=(TextView)view.findViewById(R.id.textDiamond1);
		power_txt=(TextView)view.findViewById(R.id.power_txt);
		TouchAnimation.setOnTouchAnim(btnAddGold1, 100);
		TouchAnimation.setOnTouchAnim(btnAddDiamond1, 100);
		TouchAnimation.setOnTouchAnim(btnAddPower1, 100);
		btnAddGold1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAddGoldHandle(v);
			}
		});
		btnAddDiamond1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAddDiamondHandle(v);
			}
		});
		btnAddPower1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAddpowerHandle(v);
			}
		});
		set();
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void btnAddDiamondHandle(View v)
	{
			Intent it=new Intent(getActivity(),DiamondActivity.class);			
			// The bundle is empty, so the opened screen gets no data beyond request code 1.
			Bundle bundle=new Bundle();
			it.putExtras(bundle);
			startActivityForResult(it, 1);
		
		
	}
	public void btnAddGoldHandle(View v)
	{
			Intent it=new Intent(getActivity(),GoldActivity.class);			
			Bundle bundle=new Bundle();
			it.putExtras(bundle);
			startActivityForResult(it, 1);
	        // openState is read right after the start request. When it is not 1, the host activity
	        // is finished.
	        if (GoldActivity.openState==1) {
                Log.i(TAG, "已经处于购买金币界面");
            }else {
                getActivity().finish();
            }
		
	}
	public void btnAddpowerHandle(View v)
	{
		 // getExtras is dereferenced directly, so the host's intent must carry extras. add equal
		 // to 1 is checked first and wins over both openState flags.
		 number = getActivity().getIntent().getExtras().getInt("add");
		       if(number==1){
                   Log.i(TAG, "已经处于购买体力界面");
            }
                else
             if (GoldActivity.openState==1) {
                   Intent it=new Intent(getActivity(),PowerActivity.class);
	                Bundle bundle=new Bundle();
		             it.putExtras(bundle);
			         startActivityForResult(it, 1);
			         getActivity().finish();
			       }
	      else 
		if (PowerActivity.openState==1){
        
                       Log.i(TAG, "已经处于购买体力界面");
	     }
	      else {
	           Intent it=new Intent(getActivity(),PowerActivity.class);
		        Bundle bundle=new Bundle();
			       it.putExtras(bundle);
			       startActivityForResult(it, 1);
			      getActivity().finish();
		        }
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // The application is fetched again before set, which reads the stats from it.
        myApp=(MyApplication)getActivity().getApplication();
        set();
    }
	
	public void set(){
		
		// When there are no user stats, or the views are not inflated yet, onDestroy is called
		// instead of writing any text.
		if(myApp.getUserStatic()==null||textGold1==null){
			onDestroy();
		}else{

			// Empty-string concatenation turns each count into text, for example 350 becomes
			// "350".
			textGold1.setText(""+myApp.getUserStatic().getGoldCoins()); 
			textDiamond1.setText(""+myApp.getUserStatic().getDiamonds());

            power_txt.setText(""+myApp.getUserStatic().getPowers());
		}

	}
	
	

}
