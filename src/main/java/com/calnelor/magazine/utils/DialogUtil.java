/*
 * Shows one spinner progress dialog at a time and closes it either on request or on its own after
 * 60 seconds; both paths act on the static dialog field.
 */
package com.calnelor.magazine.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calnelor.magazine.R;

public class DialogUtil {
	private static final int CLOSE_DIALOG = 1;
	static ProgressDialog progressDialog = null;
	
	/**
	 * Handles the timeout message posted by showProgressDialog and dismisses whichever dialog is
	 * current, if it is still showing.
	 */
	private static Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == CLOSE_DIALOG){
				//超时后关闭进度条
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		};
	};


	public static void showProgressDialog(Context context) {
		// A dialog is built only when none exists or the last one is hidden, so a repeated call
		// while one is visible does nothing and starts no second timer.
		if(progressDialog == null || !progressDialog.isShowing()){
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getString(R.string.weibo_dialog_loading));
			progressDialog.show();
			Message msg = new Message();
			msg.what = CLOSE_DIALOG;
		    mHandler.sendEmptyMessageDelayed(CLOSE_DIALOG, 60000); //60秒后关闭进度条
		}
	}

	/**
	 * Returns true only when a visible dialog was dismissed, and false when none was showing or
	 * dismissing threw.
	 */
	public static boolean dismissDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
