/*
 * A ProgressDialog in the NoFrameDialog style whose content is replaced with the progress layout
 * once created.
 */
package com.callaren.ipk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * 加载中的转圈对话框
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context, R.style.NoFrameDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);
	}
}
