/*
 * Runs the account sign-up screen: doneAction shows a loading dialog and starts CreationThread.
 * The thread reads the email, password and repeat fields, then checks the email format, asks the
 * web service whether the email is available, and checks the password rules. If everything passes,
 * it creates the account with a SHA1 hash of the password. Results reach the UI thread through
 * CreateHandler: message 1 shows a web-service error using the status field, message 2 shows the
 * title and body fields, and message 3 opens MainTabActivity. The worker sets title, body and
 * status before sending each message, and a static flag stops a second thread from starting while
 * one runs.
 */
package com.calvinix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.calvinix.R;
import com.calvinix.common.LoadingDialog;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccountActivity extends Activity {
	
	public final static Class<?> clazz = CreateAccountActivity.class;
	
	/**
	 * Starts true to match the toggle, which onCreate checks. It is sent to the server as "YES" or
	 * "NO".
	 */
	private boolean newsletter = true;
	
	private LoadingDialog dialog;
	/**
	 * Written by the worker just before message 1 is sent.
	 */
	private WebServiceCall.CallStatus status;
	
	private CreateHandler handler = new CreateHandler();
	/**
	 * Both are filled by the worker before message 2 or the success dialog, and read later by the
	 * handler.
	 */
	private String title = "";
	private String body = "";
	
	/**
	 * Static so the flag covers every instance of the activity. Volatile so the UI thread sees the
	 * worker's writes.
	 */
	private static volatile boolean creationThreadRunning = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create);
		
		final ToggleButton newsletterButton = (ToggleButton) findViewById(R.id.newsletterToggle);
		newsletterButton.setChecked(true);		
		newsletterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				newsletter = isChecked;
			}				
		}); 
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		if (dialog != null)	
			dialog.markSafeToDismiss(true);
		LoggerWrap.getLogger(clazz).info("Viewing: Create Account");
		// Makes this activity the context UIUtils uses for dialogs.
		UIUtils.topActivityContext = this;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);			
	}

	public void cancelAction(View view) {
		// postClick runs on every path once preClick lets the tap through, including the early
		// return below.
		if (NoFastClick.preClick()) {
			finish();
			NoFastClick.postClick();
		}
	}
	
	public void doneAction(View view) {
		if (NoFastClick.preClick()) {
			if (creationThreadRunning) {
				NoFastClick.postClick();
				return;
			}
			// If showing over this activity throws IllegalArgumentException, the dialog is retried
			// with UIUtils.dialogContext. If both attempts throw, the error is swallowed and
			// creation still starts.
			try {
				dialog = new LoadingDialog(this, CommonUtils.getStringFromRes("CACreatingAccount_"));
				dialog.show();						
			}
			catch (IllegalArgumentException e) {
				try {
					dialog = new LoadingDialog(UIUtils.dialogContext, CommonUtils.getStringFromRes("CACreatingAccount_"));
					dialog.show();						
				}
				catch (IllegalArgumentException ex) {
				}
			}
			
			CreationThread creating = new CreationThread();
			creating.setPriority(CommonUtils.THREAD_PRIORITY_BG); 
			creating.start();
			NoFastClick.postClick();
		}
	}


	private class CreationThread extends Thread{
		
		public CreationThread(){
			setName("CreanteAcount | CreationThread");
		}
		
		@Override
		public void run() {
			try {
				// Cleared at the end of run and also when a RuntimeException escapes.
				creationThreadRunning = true;
				boolean showDialog = false;
				Context c = CreateAccountActivity.this;
				boolean available;
				String email;
				String password;
				String repeat;
				
				EditText field = (EditText) findViewById(R.id.emailField);
				
				email = field.getText().toString();
				email = email.replace(" ","");
				
				field = (EditText) findViewById(R.id.passwordField);
				password = field.getText().toString();
				
				field = (EditText) findViewById(R.id.repeatField);
				repeat = field.getText().toString();
				
				String emailPatternString = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
				// The length checks below come first to give specific messages, so this pattern
				// fails only on characters outside the set. For example, "abc def" has length 7
				// but contains a space, so it gets CAPasswordInvalid.
				String passwordPatternString = "^([a-zA-Z0-9@_%$#*&!^-]{6,20})$";
				
				Pattern emailPattern = Pattern.compile(emailPatternString);
				Pattern passwordPattern = Pattern.compile(passwordPatternString);
				
			    Matcher matcher = emailPattern.matcher(email);
			    
			    // The first failing check sets title and body. The network availability call
			    // happens only after the email format passes.
			    if (email.length() == 0) {
			    	showDialog = true;
				    title = CommonUtils.getStringFromRes("CAEmailEmpty");
				    body = CommonUtils.getStringFromRes("CAFill");				    
			    }					
			    else if (! matcher.matches()) {
			    	showDialog = true;
				    title = CommonUtils.getStringFromRes("CAEmailFormat");
				    body = CommonUtils.getStringFromRes("CAShoulBe");					    
			    }		
			    else {
					Pair<Boolean, WebServiceCall.CallStatus> availableResponse = WebServiceCall.isAvailable(email);
					
					// Any status other than OK ends the checks, and handler message 1 shows the
					// error.
					if (availableResponse.second == WebServiceCall.CallStatus.OK) {
						available = availableResponse.first.booleanValue();
						
						matcher = passwordPattern.matcher(password);
					    
					    if (! available) {
					    	showDialog = true;
						    title = CommonUtils.getStringFromRes("CAEmailInDatabase");
						    body = CommonUtils.getStringFromRes("CATryDifferent");
					    }
					    else if (password.length() == 0) {
					    	showDialog = true;
							title = CommonUtils.getStringFromRes("CAPasswordEmpty");
							body = CommonUtils.getStringFromRes("CACheckField");							
					    }
					    else if (password.length() < 6) {
					    	showDialog = true;
							title = CommonUtils.getStringFromRes("CAPasswordShort");
							body = CommonUtils.getStringFromRes("CAPasswordRestrict");								
					    }
					    else if (password.length() > 20) {
					    	showDialog = true;
							title = CommonUtils.getStringFromRes("CAPasswordLong");
							body = CommonUtils.getStringFromRes("CAPasswordRestrict");								
					    }
					    else if (! matcher.matches()) {
					    	showDialog = true;
							title = CommonUtils.getStringFromRes("CAPasswordInvalid");
							body = CommonUtils.getStringFromRes("CAPasswordRestrict");								
					    }
					    else if (! password.equals(repeat)) {
					    	showDialog = true;
							title = CommonUtils.getStringFromRes("CAPasswordMatchErr");
							body = CommonUtils.getStringFromRes("CACheckFields");								
					    }
					    else {
					    	// Only the SHA1 hash of the password is sent. The "142/a" argument is
					    	// passed as it stands.
					    	Pair<String, WebServiceCall.CallStatus> loginResponse = WebServiceCall.createAccount(email, 
					    			CommonUtils.SHA1(password),
					    			newsletter ? "YES" : "NO", 
					    			"142/a");
					    	
							if (loginResponse.second == WebServiceCall.CallStatus.OK) {
								CommonUtils.token = loginResponse.first;
								// A token of "0" is treated as a failed creation, even when the
								// status is OK.
								if (! CommonUtils.token.equals("0")) {
									saveUser(email, password);
									dialog.dismiss();
									title = CommonUtils.getStringFromRes("CAAccountCreated");
									body = CommonUtils.getStringFromRes("CACheckEmail");							
									LoggerWrap.getLogger(clazz).info("Account crated: "+ email);
									
									try {
										// Pressing the success dialog's button sends message 3. If
										// the window token is bad, message 3 is sent at once so
										// navigation still happens.
										UIUtils.showDialog(title, body, false, null, 
												new DialogInterface.OnClickListener() {			
													@Override
													public void onClick(DialogInterface dialog, int which) {
														handler.sendEmptyMessage(3);
													}
										}, c);
									}
									catch (WindowManager.BadTokenException e) {
										handler.sendEmptyMessage(3);
									}
								}
								else {
									showDialog = true; 
									title = CommonUtils.getStringFromRes("CAAccountNotCreated");
									body = CommonUtils.getStringFromRes("CATryAgain");
									LoggerWrap.getLogger(clazz).info("Account creation problem: "+ body);
								}
							}
							else {
								dialog.dismiss();
								status = loginResponse.second;
								handler.sendEmptyMessage(1);
							}		    	        	        
					    }
					}			
					else {
						dialog.dismiss();
						status = availableResponse.second;
						handler.sendEmptyMessage(1);
					}
				}
			    
			    // Runs on every path, so the loading dialog is dismissed even after validation
			    // failures.
			    dialog.dismiss();
				// Message 2 is sent only for validation and creation failures. Success uses its
				// own dialog, and web-service errors use message 1.
				if (showDialog) {
					LoggerWrap.getLogger(clazz).info("Account creation problem: "+ title);
					handler.sendEmptyMessage(2);
				}
				creationThreadRunning = false;
			} catch (RuntimeException re) {
				creationThreadRunning = false;
				throw re;
			}
		}
	}
	
	/**
	 * Created in the field initializer, so it handles messages on the thread that builds the
	 * activity.
	 */
	private class CreateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			Context c = CreateAccountActivity.this;
			
			switch (msg.what) {
			case 2:
				UIUtils.showDialog(title, body, c);
				break;
			case 1:
				UIUtils.showWSErrorDialog(status, false, null);
				break;			
			case 3:
				Intent myIntent = new Intent(CreateAccountActivity.this, MainTabActivity.class);
				// Starts MainTabActivity with request code 0 and leaves this activity on the back
				// stack.
				startActivityForResult(myIntent, 0);
				break;			
			default:
				break;				
			}
		}		
	}
	
	private void saveUser(String email, String password) {
		CommonUtils.saveUser(email, password, this);		
	}
}
