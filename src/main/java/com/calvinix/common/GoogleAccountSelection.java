/*
 * Runs a Google account choice in a separate activity. start() stores the service, result handler
 * and message codes in static fields, since the intent carries no extras, and onCreate passes them
 * to Accounts.prepareAccount. Results of sub-activities go to Accounts.onActivityResult. When
 * Accounts posts a message to the local handler, its what code is forwarded to the caller's
 * handler and this activity finishes. Because the state is static, only one selection can run at a
 * time.
 */
package com.calvinix.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class GoogleAccountSelection extends Activity {

	/**
	 * Static fields shared between start() and the activity instance it launches.
	 */
	private static Accounts.Service service;
	private static AccountSelectionHandler localHandlerToNotify;
	private static Activity parentActivity;
	private static Handler handlerToNotify;
	private static int successCode;
	private static int failureCode;
	private static int cancelCode;
	private static int connFailCode;
	/**
	 * Defaults to true; the longer start overload overwrites it every time.
	 */
	private static boolean goBackOnFail = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localHandlerToNotify = new AccountSelectionHandler();
		Accounts.prepareAccount(this, this, service, localHandlerToNotify, successCode, failureCode, cancelCode, connFailCode, goBackOnFail);
	}
	/**
	 * Only the references are cleared here; the codes and goBackOnFail keep their last values, so
	 * a later two-argument start reuses them.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		parentActivity = null;
		service = null;
		handlerToNotify = null;
		localHandlerToNotify = null;
	}
	/**
	 * Does not set handlerToNotify, so results go to whatever handler a previous start left, or
	 * nowhere after onDestroy.
	 */
	public static void start(Activity parentActivity, Accounts.Service service) {
		GoogleAccountSelection.parentActivity = parentActivity;
		GoogleAccountSelection.service = service;
		Intent intent = new Intent(parentActivity, GoogleAccountSelection.class);
		parentActivity.startActivity(intent);
	}
	public static void start(Activity activityForStartForResult, Accounts.Service service, Handler handlerToNotify, int successCode, int failureCode, int cancelCode, int connFailCode) {
		start(activityForStartForResult, service, handlerToNotify, successCode, failureCode, cancelCode, connFailCode, true);
	}
	public static void start(Activity activityForStartForResult, Accounts.Service service, Handler handlerToNotify, int successCode, int failureCode, int cancelCode, int connFailCode, boolean goBackOnFail) {
		GoogleAccountSelection.handlerToNotify = handlerToNotify;
		GoogleAccountSelection.successCode = successCode;
		GoogleAccountSelection.failureCode = failureCode;
		GoogleAccountSelection.cancelCode = cancelCode;
		GoogleAccountSelection.connFailCode = connFailCode;
		GoogleAccountSelection.goBackOnFail  = goBackOnFail;
		GoogleAccountSelection.start(activityForStartForResult, service);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Accounts.onActivityResult(this, requestCode, resultCode, service);
	}

	/**
	 * Relays the outcome code, then ends the selection screen whatever that code is.
	 */
	class AccountSelectionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
				handlerToNotify.sendEmptyMessage(msg.what);
			}catch (NullPointerException npe){
				// Just in case handlerToNotify is destroyed before AccountSelection finish
			}
			GoogleAccountSelection.this.finish();
		}
	}
}
