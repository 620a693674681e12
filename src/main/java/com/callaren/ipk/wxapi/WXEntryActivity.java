/*
 * Receives WeChat login and share callbacks. onCreate builds the WeChat API with the application's
 * app ID and registers it, then either closes at once for a moments share or hands the launching
 * intent to the SDK, which calls back onReq or onResp. onResp reports the result in a toast and,
 * for a login, stores the returned code on the shared application object; each branch of both
 * callbacks finishes the activity.
 */
package com.callaren.ipk.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.callaren.ipk.MyApplication;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信授权登录/分享回调到应用的activity，该activity命名必须为wxapi.WXEntryActivity
 *
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private IWXAPI api;
	/**
	 * Holds the trimmed auth code during onResp; null marks a share result.
	 */
	private String code;
	private MyApplication myApp ;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication)getApplication() ;
        //调用微信API实例化
        api = WXAPIFactory.createWXAPI(this, myApp.appID, false) ;
        //注冊微信分享
        api.registerApp(myApp.appID);
        //如果是分享到朋友圈直接退出
        if(myApp.isWXQuanShare()){
        	finish() ;
        }else{//处理微信返回数据
        	// Passes this activity as the handler, so the SDK dispatches to onReq or onResp.
        	api.handleIntent(getIntent(), this);
        }
        
    }

    @Override
    public void onReq(BaseReq req) 
    {
    	// Every request type closes the activity without further handling.
    	switch (req.getType()) 
		{
			//获取到微信端的请求
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				finish();
				break;
			//微信端请求显示消息
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				finish();
				break;
			default:
				finish();
				break;
		}
    }

    //处理微信端的请求所返回的数据
    @Override
    public void onResp(BaseResp resp) 
    {
    	//登录回调或者分享回调
	    switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:				
				//分享回调不是SendAuth.Resp，没有code
				if (resp instanceof SendAuth.Resp && ((SendAuth.Resp) resp).code != null) {
					code = ((SendAuth.Resp) resp).code.trim();
				} else {
					code = null;
				}
				// A code that trims to empty, such as "  ", is also treated as a share.
				if(code == null||code.equals("")){
					Toast.makeText(WXEntryActivity.this, "分享微信成功...", 1000)
					.show();
				}else{//登陆微信返回的code
					// Puts the login code on the shared application object so other code can read
					// it after this activity finishes.
					myApp.setCode(code);
                    Toast.makeText(WXEntryActivity.this, "登陆微信成功...", 1000)
                            .show();
				}
				finish();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
		        Toast.makeText(WXEntryActivity.this, "用户取消", 1000)
				.show();
		        finish() ;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Toast.makeText(WXEntryActivity.this, "用户拒绝", 1000)
				.show();
				finish();
				break;
			// Any other error code closes the activity with no toast.
			default:
				finish();
				break;
		}
    }
}
