/*
 * Static helpers for the running game: a prepared sound player, a speedometer needle angle,
 * geographic midpoint, azimuth and distance between coordinates, a flag bitmap stamped with a
 * number, launching the photo screen, and parsing a JSON route into Point objects. The only
 * mutable state is over180times, which is shared by every rotateAngle call and makes its result
 * alternate above the normal range.
 */
package com.callaren.ipk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.activity.TakePhotoActivity;
import com.callaren.ipk.model.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏公共方法的类
 * */
public class GameUtil {
	
	/**
	 * Toggles between 1 and 2 on each over-range call to rotateAngle, for all callers at once.
	 */
	private static int over180times=1;
	/**
	 * 取得播放声音资源的MediaPlayer,出错时返回null
	 * @param : mediaType,1,msn
	 * 					2,momo
	 * 					3,beep
	 * */
	public static MediaPlayer getMediaPlayerResource(Activity context,int mediaType){
		 // Makes the volume keys adjust the music stream while this activity is in front.
		 context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 MediaPlayer mediaPlayer=new MediaPlayer();
		 mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		 mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinds on completion, so the next start() plays from the beginning.
				mp.seekTo(0);
			}
		});
		 AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	     final int MAX_VOLUME = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		   
		 AssetFileDescriptor file;
		 
		 // Any mediaType other than 1 to 3 falls back to the beep sound.
		 if(mediaType==1){
			file=context.getResources().openRawResourceFd(R.raw.msn); 
		 }else if(mediaType==2){
			 file=context.getResources().openRawResourceFd(R.raw.momo); 
		 }else if(mediaType==3){
			 file=context.getResources().openRawResourceFd(R.raw.beep); 
		 }else{
			 file=context.getResources().openRawResourceFd(R.raw.beep); 
		 }
		 
		  try {

		        // A raw resource descriptor points into the package file, so its offset and length
		        // must both be passed along with the descriptor.
		        mediaPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());
		        mediaPlayer.setVolume(1.0f, 1.0f);
		        mediaPlayer.prepare();
		        file.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		        Log.w("MEDIA", e);
		        // On IOException the method returns null, so callers must check for it.
		        mediaPlayer = null;
		    }
		  return mediaPlayer;
	}
	
	/**
	 * 通过返回当前速度返回跟着速度适配的仪表盘所要旋转的角度
	 * 速度为10米/秒时旋转180度,超过后在188和175之间交替
	 * @param:currentSpeed 当前的速度
	 * @return:
	 * 	旋转的角度
	 * */
	public static int rotateAngle(double currentSpeed){
		double angle=0;
		//10米每秒
		if(currentSpeed<=10){
			// The scale is linear up to 10 m/s: 5 m/s gives 90 and 10 m/s gives 180.
			angle=currentSpeed/10*180;
		}else{
		//超过速度,器表盘昏厥
			if(over180times==1){
				angle=188;//超过常规量程后,过度到188
				over180times=2;
			}else{
				angle=175;//超过常规量程后,过度到175
				over180times=1;
			}
			
		}
		return (int)Math.round(angle);
	}
	
	
 
	
	
	
	
	
	/**
	 * 取得两点的中心点
	 * */
	public static LatLng CenterLatLng(LatLng l1,LatLng l2){
		// Each axis is the mean of the two values, reached from l2 by half the gap. With latitudes
		// 30 and 32 the half-gap is 1, and because l1 is smaller the result is 32-1=31.
		double LatCenter 	= Math.abs(l1.latitude-l2.latitude)/2;
			if(l1.latitude>=l2.latitude){
				LatCenter = l2.latitude+LatCenter;
			}else{
				LatCenter = l2.latitude-LatCenter;
			}
		double LngCenter=Math.abs( l1.longitude-l2.longitude)/2;
			if(l1.longitude>=l2.longitude){
				LngCenter = l2.longitude+LngCenter;
			}else{
				LngCenter = l2.longitude-LngCenter;
			}
		return new LatLng(LatCenter, LngCenter);
	}
	
	/**
	 * 得到经纬度与正北方向线的夹角,因此数学公式达到的效果二地球上各个位置的经纬度,与赤道和正北方向经线所成90度角的夹角并不相等,因此不能使用简单的数学公式算出(根据地球的球面投影方式,不是平面直角坐标系的效果)
	 * */
	public static double Azimuth(double lat1,double lon1,double lat2,double lon2){
		double ew1 = lon1*Math.PI/180.0 ; 
		double ns1= lat1*Math.PI/180.0 ;   
		double ew2 = lon2 *Math.PI/180.0; 
        double ns2 = lat2*Math.PI/180.0 ;
		
		// By the spherical law of cosines this is the cosine of the central angle; the next line
		// turns it into that angle's sine.
		double dd=Math.sin(ns1)*Math.sin(ns2) + Math.cos(ns1)*Math.cos(ns2)*Math.cos(ew2-ew1)  ;
		dd=(Math.sqrt(1-dd*dd));
		
		// asin yields a bearing only between -90 and 90 degrees, so targets to the south are
		// adjusted below: 180-dd toward the east, 540-dd toward the west.
		dd=Math.cos(ns2)*Math.sin(ew2-ew1)/dd ;
		dd=Math.asin(dd)*180/Math.PI ; 
		 
		if(ns1 > ns2 && ew1<ew2) {
			dd=180-dd; 
		}else if (ns1 > ns2 && ew1 >ew2)  {
			dd=(540.0d-dd); 
		}

		return dd;		
	}
	
	
	/**
	 * 求两个经纬度点之间的距离
	 * @param:sourceLat 起点纬度
	 * 		  sourceLng 起点经度
	 * 		  targetLat 终点纬度
	 * 		  targetLng 终点经度
	 * 
	 * @return:distances 距离,单位为米
	 * */
	public static double getDistance(double sourceLat, double sourceLng,
			double targetLat, double targetLng) {
		// Location.distanceBetween writes the distance in meters into results[0].
		float[] results = new float[1];
		Location.distanceBetween(sourceLat, sourceLng, targetLat, targetLng,
				results);
		return results[0];
	}

	/**
	 * 在旗帜上,数字牌生成位图
	 * @param flag 旗帜图片
	 * @param number 给国旗上面所要生成的数字
	 * */
	public static Bitmap NumberFlag(Bitmap flag,int number){
		 // Draws onto a new ARGB_8888 bitmap the size of the flag: the flag first, then the number
		 // over it.
		 Bitmap bg = Bitmap.createBitmap(flag.getWidth(), flag.getHeight(),Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(bg);
		 int h=canvas.getHeight();
		 int w=canvas.getWidth();
		 canvas.drawBitmap(flag,0,0,null);
		 Paint paint=new Paint(); 
		 paint.setColor(Color.YELLOW);
		 paint.setAntiAlias(true);//抗锯齿效果
		 // Numbers below 100 use text half the bitmap width, and larger ones a third. For a width
		 // of 60, that is 30 px against 20 px, so three digits still fit.
		 if(number<100){
			 paint.setTextSize(w/2);
			 float width=paint.measureText(""+number);
			 Paint.FontMetrics fontMetrics = paint.getFontMetrics();     
	         float fontHeight = fontMetrics.bottom - fontMetrics.top;  
			 // This baseline centers the font's box vertically; the text is then raised by h/7 or
			 // h/8 above center.
			 float textBaseY = h - (h - fontHeight) / 2 - fontMetrics.bottom;  
			 canvas.drawText(""+number, w/2-(width/2), textBaseY-(h/7), paint); 
		 }else{
			 paint.setTextSize(w/3);
			 float width=paint.measureText(""+number);
			 Paint.FontMetrics fontMetrics = paint.getFontMetrics();     
	         float fontHeight = fontMetrics.bottom - fontMetrics.top;  
			 float textBaseY = h - (h - fontHeight) / 2 - fontMetrics.bottom;  
			 canvas.drawText(""+number, w/2-(width/2), textBaseY-(h/8), paint); 
		 }
		 
		 canvas.save();
		 canvas.restore();
		 // The source flag is recycled, so the caller must not draw it again.
		 flag.recycle();
		 return bg;
	}
	
		

	/**
	 * 依次为:执行到达一个分段终点启动拍照事件
	 * 2:得到宝石
	 * 3:游戏结束
	 * */
	public static final int ARRIVE_POINT=1;
	public static final int GET_TREASURE=2;
	public static final int GAME_OVER=3;
	/**
	 *  执行拍照事件
	 * */
	public static void TakePhoto(Activity context, String photoName){
		// Opens TakePhotoActivity with request code 1 and the photo name as an extra; the result
		// returns to the calling activity's onActivityResult.
		Intent takePhoto=new Intent(context,TakePhotoActivity.class);
		takePhoto.putExtra("photoName", photoName);
		context.startActivityForResult(takePhoto, 1);
	}
	
	/**
	 * 得到,生成游戏临时路线,多条的返回值,也就是大家常用的LIST
	 * */
	public static List<Point> tempRoutes(JSONArray pointsArr) throws JSONException{
		// Array order is kept. Each object needs Lat, Lng and PointNo or a JSONException is
		// thrown, and PointId is left unset.
		List<Point> tempRoutes = new ArrayList<Point>();	
		for(int i=0;i<pointsArr.length();i++){
			JSONObject obj=pointsArr.getJSONObject(i);
			Point point=new Point();
			point.setLat(obj.getDouble("Lat"));
			point.setLng(obj.getDouble("Lng"));
			point.setPointNo(obj.getString("PointNo"));
			tempRoutes.add(point);
		}
		return tempRoutes;
	}

}
