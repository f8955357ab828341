/*
 * Drives a ProgressDialog through this Handler's message queue, so callers on other threads can
 * update a dialog on the handler's thread. The message's what field is the command. Non-negative
 * values are the progress itself. -2 with an Integer sets the maximum, and -2 without one
 * dismisses. -3 dismisses and then shows an error dialog built from the bundled title, body and
 * connection flag. -1 is ignored.
 */
package com.calvinix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ProgressHandler extends Handler{

	private static final String errorBodyKey = "body";
	private static final String errorCRKey = "cr";
	private static final String errorTitleKey = "title";
	protected ProgressDialog progressDialog;
	protected Context c;

	public ProgressHandler(Context c, ProgressDialog progressDialog) {
		this.c = c;
		this.progressDialog = progressDialog;
	}


	@Override
	public void handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {
		case -3:
			progressDialog.dismiss();
			Bundle data = msg.getData();
			String title = data.getString(errorTitleKey);
			String body = data.getString(errorBodyKey);
			boolean isConnectionRelated = data.getBoolean(errorCRKey);
			if(isConnectionRelated){
				UIUtils.showConnectionRelatedDialog(title, body, false, null);
			} else{
				UIUtils.showDialog(title, body);
			}
			break;
		case -2:
			Integer max = (Integer) msg.obj;
			if(max != null){
				progressDialog.setMax(max);
			} else{
				progressDialog.dismiss();
			}
			break;
		case -1:
			break;
		default:
			progressDialog.setProgress(what);
			break;
		}
	}
	public void dismissDialog() {
		sendEmptyMessage(-2);
	}
	public void setProgress(int p) {
		// Negative values are dropped because they would be read as the command codes -1 to -3.
		if(p >= 0){
			sendEmptyMessage(p);
		}
	}

	public void setMax(int max) {
		Message m = new Message();
		m.what = -2;
		m.obj = new Integer(max);
		sendMessage(m);
	}

	public void endWithError(String title, String body, boolean isConnectionRelated) {

		Message m = new Message();
		m.what = -3;
		Bundle data = new Bundle(3);
		data.putString(errorTitleKey, title);
		data.putString(errorBodyKey, body);
		data.putBoolean(errorCRKey, isConnectionRelated);
		m.setData(data);
		sendMessage(m);
	}
}
