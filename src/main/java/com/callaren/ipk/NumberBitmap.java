/*
 * Draws a digit string as a single bitmap by placing one digit image per character side by side.
 * The size of the "0" image sets every cell, so the result is that width times the string length,
 * at that image's height. The list field holds the decoded digit images for the current call only
 * and is cleared at the start of each one.
 */
package com.callaren.ipk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class NumberBitmap {

	private Context context;
	private List<Bitmap> list;
	public NumberBitmap(Context context){
		this.context=context;
		this.list=new ArrayList<Bitmap>();
	}
	
	/**
	 * 把文字转换成图片
	 */
	public Bitmap ChangeNumberToBitmap(String number){
		// Null, empty and "0" skip composition and return the "0" image by itself.
		if(number==null||number.equals("")||number.equals("0")){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no0);
		}
		
		Bitmap zero=BitmapFactory.decodeResource(context.getResources(), R.drawable.no0);
		// Every character's cell is given the "0" image's size. For example, "120" with a 20×30
		// zero image yields a 60×30 bitmap.
		int BWidth=zero.getWidth();
		int BHeight=zero.getHeight();
		// The zero image is used here only for its size, so it is released once the width and
		// height are read.
		zero.recycle();
		//加载图片
		int textCount=number.length();
		Bitmap bm=Bitmap.createBitmap(BWidth*textCount, BHeight, Config.ARGB_4444);
		// Cleared so that index j in the drawing loop always refers to the j-th character of this
		// call's string.
		list.clear();
		for(int i=0;i<textCount;i++){
			list.add(Number(number.charAt(i)));
		}
		Canvas canvas=new Canvas(bm);
		int x=0;
		// Each image is drawn at the top edge, and x steps by one cell width: 0, BWidth, 2·BWidth
		// and so on.
		for(int j=0;j<textCount;j++){
			canvas.drawBitmap(list.get(j), x, 0, null);
			x+=BWidth;
		}
		canvas.save();
		canvas.restore();
		return bm;
	}
	
	/**
	 * Decodes a new resource bitmap on every call, one per character, for the digits '0' to '9'.
	 * Any other character gives null.
	 */
	private Bitmap Number(char number) {
		if(number == '0'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no0);
		}else if(number=='1'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no1);
		}else if(number=='2'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no2);
		}else if(number=='3'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no3);
		}else if(number=='4'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no4);
		}else if(number=='5'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no5);
		}else if(number=='6'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no6);
		}else if(number=='7'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no7);
		}else if(number=='8'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no8);
		}else if(number=='9'){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.no9);
		}else{
			return null;
		}
	}
}
