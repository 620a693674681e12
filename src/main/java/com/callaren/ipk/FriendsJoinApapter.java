/*
 * Adapter for a list of joined friends, where each row shows a nickname, a lifes value, a pet
 * image and a head image taken from the map at that position. Maps are appended with addItem and
 * read back through getItem or the list returned by getList. The constructor decodes each resource
 * in MyApplication.personImgArr and stores a scaled copy in carList. getView keeps a ViewHolder in
 * each row's tag, so recycled rows skip the findViewById lookups.
 */
package com.callaren.ipk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendsJoinApapter extends BaseAdapter {
	private  Map<String,Object> map=null;
	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	private Matrix matrix;
	private	List<Bitmap> carList=new ArrayList<Bitmap>();
	private MyApplication myApp;
	private Context context;
	private ImageLoader imageLoader;
	public FriendsJoinApapter(Context ctx){
		this.context=ctx;
		imageLoader=new ImageLoader(ctx);
		matrix=new Matrix();
		// Scales both axes by 0.1, so a 400x400 resource yields a 40x40 bitmap.
		matrix.postScale(0.1f, 0.1f);
		for(int i=0;i<MyApplication.personImgArr.length;i++){
			Bitmap car=BitmapFactory.decodeResource(ctx.getResources(), MyApplication.personImgArr[i]);
			car=Bitmap.createBitmap(car,0,0,car.getWidth(),car.getHeight(),matrix,true);
			carList.add(car);
		}
	}
	@Override
	public int getCount() {
		return list.size();
	}
	public List<Map<String,Object>> getList(){
		return list;
	}
	public void addItem(Map<String,Object>...s){
		for(Map<String,Object> item:s){
			this.list.add(item);
		}
	}
	@Override
	public Map<String,Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.list_item_join, null);
			holder=new ViewHolder();
			holder.vihicle=(ImageView) convertView.findViewById(R.id.friends_vihicle);
			holder.name=(TextView) convertView.findViewById(R.id.friends_Name);
			holder.lifes=(TextView) convertView.findViewById(R.id.friends_lifes);
			holder.headImage=(ImageView) convertView.findViewById(R.id.friends_head_image);
			holder.composeLifes=(ImageView) convertView.findViewById(R.id.friends_compose_lifes);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Sets the default pet image first, because a recycled row still shows the previous row's
		// image until it is overwritten below.
		holder.vihicle.setImageResource(R.drawable.p4);
		if(list!=null){
			Map<String,Object> mapTemp=getItem(position);
			
			String Name=(String)mapTemp.get("NickName");//用户昵称
			// PersonId is a 1-based string index, so "1" selects personImgArr[0]; a missing or
			// non-numeric value throws here.
			int PersonId=Integer.parseInt((String)mapTemp.get("PersonId"));//用户选择的宠物编号
			String Lifes=(String)mapTemp.get("Lifes");//用户体力
			Bitmap bm=(Bitmap) mapTemp.get("image");//用户头像
			holder.headImage.setImageBitmap(bm);//设置用户头像
			holder.vihicle.setImageResource(MyApplication.personImgArr[PersonId-1]);//设置用户宠物照片
			holder.name.setText(Name);//设置用户昵称
			holder.lifes.setText("体力:"+Lifes);//设置体力
			NumberBitmap nb=new NumberBitmap(context);//创建一个生产体力数字位图的工具类
			// Lifes is divided by 10 with integer division before being drawn as a number bitmap,
			// so "57" is shown as 5.
			Bitmap lifesBm=nb.ChangeNumberToBitmap(Integer.parseInt(Lifes)/10+"");
			holder.composeLifes.setImageBitmap(lifesBm);
			
			 // Requests the image at HeadImgUrl for the same view that was just given the bitmap
			 // from the "image" entry.
			 imageLoader.DisplayImage((String)mapTemp.get("HeadImgUrl"), holder.headImage,false);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the child views of one inflated row; it is stored as that row's tag.
	 */
	class ViewHolder{
		ImageView headImage;
		ImageView vihicle;
		TextView name;
		TextView lifes;
		ImageView composeLifes;
	}
}
