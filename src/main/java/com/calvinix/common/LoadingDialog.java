/*
 * Non-cancelable loading dialog whose dismissal can be deferred. While markSafeToDismiss(false) is
 * in effect, dismiss() only records the request, and the next markSafeToDismiss(true) performs it.
 * Back cancels the associated AsyncTask, if there is one, and then asks to dismiss.
 */
package com.calvinix.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.utils.CommonUtils;

public class LoadingDialog extends Dialog {
	
	private AsyncTask associatedTask;
	private String text;
	private boolean isSafeToDismiss = true;
	private boolean wantToDismiss = false;
	
	public LoadingDialog(Context context, String text) {
		super(context, R.style.ProgressDialog1);
		this.text = text;
	}
	
	public LoadingDialog(Context context) {
		// The default text comes from the "loading_" string resource.
		this(context, CommonUtils.getStringFromRes("loading_"));
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.loading_dialog);
		TextView tv = (TextView) findViewById(R.id.loadingDialogText);
		tv.setText(text);
	}

	@Override
	public void onBackPressed() {
		// setCancelable(false) stops the superclass from closing the dialog; without an associated
		// task, back does nothing.
		super.onBackPressed();
		if(associatedTask != null) {
			associatedTask.cancel(true);
			wantToDismiss();	
		}
	}

	public void setAssociatedTask(AsyncTask associatedTask) {
		this.associatedTask = associatedTask;
	}
	
	/**
	 * Errors from the real dismissal are swallowed.
	 */
	public void markSafeToDismiss(boolean isSafe) {
		isSafeToDismiss = isSafe;
		if(isSafeToDismiss && wantToDismiss){
			wantToDismiss = false;
			try{
			super.dismiss();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Dismisses now if allowed, otherwise leaves the request pending.
	 */
	private void wantToDismiss() {
		wantToDismiss = true;
		if(isSafeToDismiss && wantToDismiss) {
			wantToDismiss = false;
			try{
			super.dismiss();
			}catch(Exception e){}
		}
	}
	
	public void dismiss() {
		wantToDismiss();
	}

}
