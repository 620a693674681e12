/*
 * Sends a bitmap to WeChat through the SDK as an image message with a JPEG thumbnail. The caller
 * supplies a registered IWXAPI and picks the scene.
 */
package com.callaren.ipk;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

/**
 * 分享图片到微信，flag为1时分享到朋友圈，否则分享给好友
 */
public class WXShare {

	public static void shareWX(IWXAPI api, Context context, int flag, Bitmap bmp) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = new WXImageObject(bmp);
		// 缩略图
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, 150, 150 * bmp.getHeight() / bmp.getWidth(), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
		msg.thumbData = out.toByteArray();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds tags each request with its own transaction id.
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = flag == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
