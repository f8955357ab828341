/*
 * Sign-in screen that prefills saved credentials and then logs in on a background LoginThread.
 * signInAction asks for confirmation when not on Wi-Fi, and continueSignIn shows a LoadingDialog
 * and starts the thread. The thread fetches a salt, sends the email with a salted password hash,
 * and on success stores the user and restart data and opens MainTabActivity. Failures post a code
 * to LoginHandler, which shows the matching dialog on the UI thread and reads the failed call
 * status from the shared status field. A static loginThreadRunning flag stops a second login from
 * starting while one is running.
 */
package com.calvinix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.calvinix.R;
import com.calvinix.common.LoadingDialog;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.reports.LoggingUtils;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginActivity extends Activity
{

  private EditText passwordField;
  private EditText emailField;
  /**
   * Mirrors the remember-me toggle, which starts checked. When false, a successful login clears
   * the stored user.
   */
  private boolean save = true;
  /**
   * Written by LoginThread before it posts message 1, and read by LoginHandler to describe the
   * failed call.
   */
  private WebServiceCall.CallStatus status;
  private LoginHandler handler = new LoginHandler();
  private static final Class<?> clazz = LoginActivity.class;
  private LoadingDialog dialog;
  public static boolean amQuitting = false;

  // can't send more than one request to server
  private volatile static boolean loginThreadRunning = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);

    emailField = (EditText) findViewById(R.id.emailField);
    passwordField = (EditText) findViewById(R.id.passwordField);

    // loadUser returns the stored email at index 0 and password at index 1; the fields are
    // prefilled only when both are present.
    String[] user = CommonUtils.loadUser(LoginActivity.this);

    if (CommonUtils.isLoggerConfigured())
      LoggerWrap.getLogger(clazz).info("Loaded user: " + user[0]);

    if (user[0] != null && user[1] != null)
    {
      emailField.setText(user[0]);
      passwordField.setText(user[1]);
    }

    ToggleButton saveButton = (ToggleButton) findViewById(R.id.rememberMeToggle);
    saveButton.setChecked(true);
    saveButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
    {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        save = isChecked;

      }
    });

    generateFacebookKeyHash();
  }

  /**
   * Computes a SHA digest of each signing certificate and writes it Base64-encoded to the debug
   * log, together with the package name. Lookup or digest failures are ignored and only skip the
   * logging.
   */
  private void generateFacebookKeyHash() {

    // Print out the key hash
    try {
      String pakageName = getPackageName();
      PackageInfo info = getPackageManager().getPackageInfo(pakageName,PackageManager.GET_SIGNATURES);
      for (Signature signature : info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        Log.d("KeyHash: Pkg", pakageName);
        Log.d("KeyHash: ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
      }
    } catch (PackageManager.NameNotFoundException e) {

    } catch (NoSuchAlgorithmException e) {

    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // The loading dialog is told on each resume and pause whether dismissing it is allowed, since
    // LoginThread may finish while the activity is paused.
    if (dialog != null) {
      dialog.markSafeToDismiss(true);
    }

    LoggerWrap.getLogger(clazz).info("Viewing: Login");
    UIUtils.topActivityContext = this;

    // Shutdown path: blank the screen and destroy MainTabActivity if it still exists, ignoring any
    // exception.
    if (amQuitting)
    {
      View v = new View(this);
      v.setBackgroundColor(Color.BLACK);
      setContentView(v);

      try
      {
        if (!MainTabActivity.alreadyDestroyed)
          MainTabActivity.instance.forceDestroy();
      }
      catch (Exception e)
      {
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (dialog != null) {
      dialog.markSafeToDismiss(false);
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    if (amQuitting)
      android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Codes posted by LoginThread: 1 is a failed web service call (status holds the reason), 2 is
   * rejected credentials, and 4 is an empty email or password.
   */
  private class LoginHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      Context c = LoginActivity.this;

      switch (msg.what)
      {
        case (2):
        {
          LoggerWrap.getLogger(clazz).info("Login problem: wrong login/password");

          // Only the password is cleared, so the user can retry with the same email.
          passwordField.setText("");
          UIUtils.showDialog(null, CommonUtils.getStringFromRes("ZTVRecognizeErr"), c);
          break;
        }
        case (4):
        {
          LoggerWrap.getLogger(clazz).info("Login problem: empty login/password");
          UIUtils.showDialog(null, CommonUtils.getStringFromRes("ZTVEnterEmailPassword"), c);
          break;
        }
        case (1):
        {
          UIUtils.showWSErrorDialog(status, false, null);
          break;
        }
      }
    }
  }

  /**
   * Called from LoginThread on every exit path. An IllegalArgumentException, which Dialog.dismiss
   * can throw when its window is no longer attached, is ignored.
   */
  private void dismissLoadingDialog()
  {
    try
    {
      dialog.dismiss();
    }
    catch (IllegalArgumentException e)
    {
    }
  }

  private class LoginThread extends Thread
  {
    public LoginThread()
    {
      super.setName("CalviNix | loginThread");
    }

    @Override
    public void run()
    {
      // Every return path and any RuntimeException clear loginThreadRunning, so a later sign-in is
      // allowed.
      try
      {
        loginThreadRunning = true;
        Pair<String, WebServiceCall.CallStatus> response = WebServiceCall.getSalt();

        // A good salt is kept in CommonUtils.salt; a failed fetch ends the attempt with message 1.
        if (response.second == WebServiceCall.CallStatus.OK)
        {
          CommonUtils.salt = response.first;
        }
        else
        {
          dismissLoadingDialog();
          status = response.second;
          handler.sendEmptyMessage(1);
          loginThreadRunning = false;
          return;
        }

        String salt = CommonUtils.salt;
        Context c = LoginActivity.this;

        // An OK response with a null salt ends the attempt with only the dialog dismissed and no
        // message.
        if (salt != null)
        {
          String email = emailField.getText().toString();
          String password = passwordField.getText().toString();

          // check for empty fields
          if (email.length() > 0 && password.length() > 0)
          {
            // The plain password is not sent: the server gets SHA1 of SHA1(password) followed by
            // the salt.
            String hash = CommonUtils.SHA1(CommonUtils.SHA1(password) + salt);
            response = WebServiceCall.loginUser(email, hash, "142/a");

            if (response.second == WebServiceCall.CallStatus.OK)
            {
              // An OK call can still reject the login. A token of "0" leads to message 2, the
              // wrong login or password dialog.
              if (!CommonUtils.token.equals("0"))
              {
                LoggerWrap.getLogger(clazz).info("Login successful");
                LoggerWrap.getLogger(clazz).info("Save: " + save + " l:" + email);

                // With remember-me off, saving nulls clears any user stored earlier.
                if (save)
                  saveUser(email, password);
                else
                  saveUser(null, null);

                LoggingUtils.markAppRunning(true);
                // Pairs with restoreStuffForRestartIntent, which CalviNixActivity reads in
                // onCreate to decide whether to auto-login.
                CommonUtils.storeStuffForRestartIntent(getApplicationContext());

                Intent myIntent = new Intent(c, MainTabActivity.class);
                LoginActivity.this.startActivityForResult(myIntent, 0);
                dismissLoadingDialog();
              }
              else
              {
                dismissLoadingDialog();
                handler.sendEmptyMessage(2);
              }
            }
            else
            {
              dismissLoadingDialog();
              status = response.second;
              handler.sendEmptyMessage(1);
            }

          }
          else
          { // empty fields
            dismissLoadingDialog();
            handler.sendEmptyMessage(4);
          }
        }
        else
          dismissLoadingDialog();

        loginThreadRunning = false;
      }
      catch (RuntimeException re)
      {
        loginThreadRunning = false;
        throw re;
      }

    }
  }

  private void saveUser(String email, String password)
  {
    CommonUtils.saveUser(email, password, LoginActivity.this);
  }

  public void signInAction(View view)
  {
    if (NoFastClick.preClick())
    {
      // A click while a LoginThread is running does nothing except call postClick.
      if (!loginThreadRunning)
      {
        // display warning for non wifi connection: main thread
        if (!CommonUtils.isConnectedToWiFiNew(this))
        {
          // Off Wi-Fi, continueSignIn only runs from the dialog's confirm button. postClick is
          // still called right away, before the dialog is answered.
          UIUtils.showDialog(
              CommonUtils.getStringFromRes("UIUNoWifiInfoShort"),
              null,
              new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int id)
                {
                  continueSignIn();
                }
              }, this);
        }
        else
          continueSignIn();

        NoFastClick.postClick();
      }
      else
      {
        NoFastClick.postClick();
      }

    }
  }

  private void continueSignIn()
  {
    // show loading dialog while logging in
    dialog = new LoadingDialog(this, CommonUtils.getStringFromRes("ZTVSigningIn_"));
    dialog.show();

    // Runs at CommonUtils' background priority and reports back only through LoginHandler and
    // dismissLoadingDialog.
    LoginThread login = new LoginThread();
    login.setPriority(CommonUtils.THREAD_PRIORITY_BG);
    login.start();
  }

  public void forgotPasswordAction(View view)
  {
    if (NoFastClick.preClick())
    {
      Intent myIntent = new Intent(view.getContext(), RecoverPasswordActivity.class);
      LoginActivity.this.startActivityForResult(myIntent, 0);
      NoFastClick.postClick();
    }
  }

}
