/*
 * Builds the rows of a daily login reward list. Each string in the list is the reward text for one
 * day, and the row's position sets the day label, a diamond or gold icon, and whether the signed
 * marker shows. Days before nowSignDay are shown as signed. The day equal to nowSignDay gets the
 * "today" background, and its marker plays the shared scale animation when isLogin is true. Later
 * days stay unsigned.
 */
package com.callaren.ipk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 每天登陆获奖励的Adapter
 *
 */
public class LoginAdapter extends BaseAdapter{

	private Context context;
	private List<String> list;
	/**
	 * The day is counted from 1 and compared against position+1. Both comparisons in getView unbox
	 * it, so it must be non-null before the list draws.
	 */
	private Integer nowSignDay;//当前天数
	private boolean isLogin=false;
	/**
	 * Grows from 30% to full size around the view's centre. A single instance is shared by every
	 * row, and the constructor sets its duration to 800 ms.
	 */
	private Animation showSign=new ScaleAnimation(0.3f, 1f, 0.3f, 1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	
	/**
	 * @param list content of all day
	 */
	public LoginAdapter(Context context, List<String> list,Integer nowSignDay,boolean isLogin) {
		super();
		this.context = context;
		this.list = list;
		this.nowSignDay=nowSignDay;
		this.isLogin=isLogin;
		this.showSign.setDuration(800);
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores convertView, so nothing carries over from an
		// earlier row's state.
		View view=LayoutInflater.from(context).inflate(R.layout.list_item_login, null);
		RelativeLayout login_bg=(RelativeLayout) view.findViewById(R.id.login_bg);
		TextView login_day=(TextView) view.findViewById(R.id.login_day);
		TextView login_awardContent=(TextView) view.findViewById(R.id.login_awardContent);
		ImageView login_goldOrDiamond=(ImageView) view.findViewById(R.id.login_goldOrDiamond);
		ImageView login_isSigned=(ImageView) view.findViewById(R.id.login_isSigned);
		// Positions start at 0 and days at 1, so position 0 is labelled day 1.
		int currentItemNo=position+1;
		login_day.setText("第"+currentItemNo+"天");
		
		// Days 3, 6, 9, 12 and 15 get the diamond icon. For example, position 5 is day 6 and shows
		// diamonds, while position 15 is day 16 and falls back to gold.
		if(currentItemNo==3||currentItemNo==6||currentItemNo==9||currentItemNo==12||currentItemNo==15){
			login_goldOrDiamond.setImageResource(R.drawable.diamonds);
		}else{
			login_goldOrDiamond.setImageResource(R.drawable.golds);
		}
		// With nowSignDay = 4, days 1–3 take this branch, day 4 takes the next one, and days 5
		// onward take the last.
		if(currentItemNo<this.nowSignDay){
			login_isSigned.setVisibility(View.VISIBLE);
			login_bg.setBackgroundResource(R.drawable.login_item_bg);
		}else if(currentItemNo==this.nowSignDay){
			// The animation starts before the marker is made visible, so it scales in from 30%
			// instead of appearing at full size.
			if(isLogin){
				login_isSigned.startAnimation(showSign);
				login_isSigned.setVisibility(View.VISIBLE);
			}else{
				login_isSigned.setVisibility(View.INVISIBLE);
			}
			login_bg.setBackgroundResource(R.drawable.login_item_sign_today);
		}else{
			login_isSigned.setVisibility(View.INVISIBLE);
			login_bg.setBackgroundResource(R.drawable.login_item_bg);
		}
		
		
		// The reward text comes from the same list index, so the list size sets how many days are
		// shown.
		login_awardContent.setText(list.get(position));
		return view;
	}

}
