// Stand-in for the old WeChat SDK's IWXAPI and for WeChat itself: every request is granted and
// answered, as WeChat does, by starting the app's .wxapi.WXEntryActivity with the answer as extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

final class WXApiImpl implements IWXAPI {
	// The API level of the stand-in WeChat: one that shares to the timeline.
	private static final int SUPPORT_API = 0x21020001;
	private static final String TYPE = "_wxapi_command_type", ERR = "_wxapi_baseresp_errcode",
			CODE = "_wxapi_sendauth_resp_token", STATE = "_wxapi_sendauth_resp_state";

	private final Context context;
	private final String appId;
	private boolean registered;

	WXApiImpl(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public boolean registerApp(String id) {
		registered = id != null && id.equals(appId);
		return registered;
	}

	public boolean sendReq(BaseReq req) {
		if (!registered)
			return false;
		Intent i = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(TYPE, req.getType())
				.putExtra(ERR, BaseResp.ErrCode.ERR_OK);
		if (req instanceof SendAuth.Req)
			i.putExtra(CODE, UUID.randomUUID().toString().replace("-", ""))
					.putExtra(STATE, ((SendAuth.Req) req).state);
		context.startActivity(i);
		return true;
	}

	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(TYPE))
			return false;
		BaseResp resp;
		if (intent.getIntExtra(TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra(CODE);
			auth.state = intent.getStringExtra(STATE);
			resp = auth;
		} else {
			resp = new BaseResp();
		}
		resp.errCode = intent.getIntExtra(ERR, 0);
		handler.onResp(resp);
		return true;
	}

	public int getWXAppSupportAPI() {
		return SUPPORT_API;
	}
}
