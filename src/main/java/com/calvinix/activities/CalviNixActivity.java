/*
 * Launch activity that decides between a splash layout with account buttons and quietly resuming a
 * saved session. onCreate reads the restart data kept by CommonUtils into the autoLogin,
 * autoLoginPlist and tabToSet statics. On the first resume of the process, a SetupThread does
 * setup off the UI thread and then posts message 1 to ZappoHandler, which calls setupView on the
 * UI thread; later resumes call setupView directly. setupView either opens MainTabActivity on the
 * restored tab or shows the splash layout. onResume can also show a one-off dialog carried in the
 * launching intent, and the amQuitting flag turns resume and destroy into a shutdown path that
 * ends the process.
 */
package com.calvinix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.calvinix.R;
import com.calvinix.CalviNixApplication;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Triple;
import com.calvinix.network.airplay.AirPlayResponseThread;
import com.calvinix.network.ws.WebServiceCallUIWrapper;
import com.calvinix.receivers.ConnectionChangeReceiver;
import com.calvinix.reports.LoggingUtils;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

public class CalviNixActivity extends Activity
{

  public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
  public static final String WIFI_STATE = "com.calvinix.action.APP_RESUME";
  public static boolean isMainThread = false;
  public static String appDataDir = null;

  private static final Class<?> clazz = CalviNixActivity.class;
  private static boolean firstRun = true;

  /**
   * Shared by every registration of the connection receiver; the static block below fills it once
   * with both actions.
   */
  private static final IntentFilter ccrFilter = new IntentFilter();

  static
  {
    ccrFilter.addAction(CONNECTIVITY_CHANGE);
    ccrFilter.addAction(WIFI_STATE);
  }

  /**
   * Built with the activity on the main thread, so the no-argument Handler binds to the main
   * looper and handleMessage runs on the UI thread, which lets SetupThread hand setupView back to
   * the UI thread.
   */
  private ZappoHandler handler = new ZappoHandler();
  private BroadcastReceiver ccReceiver;

  private static boolean autoLogin = false;
  private static String autoLoginPlist = null;
  private static int tabToSet = 0;

  public static boolean amQuitting = false;
  public static CalviNixActivity instance = null;

  public static boolean isConnectedToWifiOld = false;
  public static boolean isConnectedToWifiNew = false;

  public static WebServiceCallUIWrapper.Handler connectionRetryHandler;
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Passes null instead of savedInstanceState, so the framework restores no saved view state and
    // the content view always comes from the restored restart data below.
    super.onCreate(null);

    isMainThread = true;

    instance = this;

    isConnectedToWifiOld = CommonUtils.isConnectedToWiFi(getApplicationContext());
    isConnectedToWifiNew = CommonUtils.isConnectedToWiFiNew(getApplicationContext());

    Triple<Boolean, String, Integer> restored = CommonUtils.restoreStuffForRestartIntent(getApplicationContext());

    // try AutoLogin
    autoLogin = restored.o1;
    autoLoginPlist = restored.o2;
    tabToSet = restored.o3;

    // Auto-login needs all three: the restored flag, a non-null plist and a session token. For
    // example, a true flag with a null token still falls back to the splash screen.
    autoLogin = autoLogin && autoLoginPlist != null && CommonUtils.token != null;

    // With auto-login the splash layout is never set; a plain black view stays until setupView
    // opens MainTabActivity.
    if (autoLogin)
    {
      View v = new View(this);
      v.setBackgroundColor(Color.BLACK);
      setContentView(v);
    }
    else
    {
      setContentView(R.layout.splash_screen);
    }

    AirPlayResponseThread mdnsListener = new AirPlayResponseThread();
    mdnsListener.start();
    
    // Activate connection handler for retryable web service calls
    connectionRetryHandler = new WebServiceCallUIWrapper.Handler(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    UIUtils.topActivityContext = this;

    // Shutdown path: blank the screen and destroy MainTabActivity if it still exists. Any
    // exception, such as one from a null instance, is ignored so resume completes.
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
    else
    {
      // If the previous shutdown can't be verified, auto-login is cancelled for this launch and
      // setupView shows the splash layout instead.
      if (!LoggingUtils.properShutdownVerification(this))
        autoLogin = false;

      if (autoLogin)
        System.out.println("performing autologin");

      if (autoLogin)
        Toast.makeText(this, CommonUtils.getStringFromRes("ZTVPleaseWait"), Toast.LENGTH_LONG).show();

      // firstRun is static, so SetupThread runs once per process; later resumes, of this or a new
      // instance, call setupView directly without repeating setup.
      if (firstRun)
      {
        firstRun = false;
        SetupThread setupThread = new SetupThread();
        setupThread.setPriority(CommonUtils.THREAD_PRIORITY_BG);
        setupThread.start();
      }
      else
        setupView();
    }

    // A PAYLOAD bundle carries a message. FLAG "0" shows the title and description, FLAG "1" adds
    // a button that opens LINK, and any other flag shows nothing. The extra is removed so a later
    // onResume with the same intent does not show it again.
    Intent intent = getIntent();
    if (intent != null) {
      Bundle bundle = intent.getBundleExtra("PAYLOAD");
      if (bundle != null) {
        String flag = bundle.getString("FLAG");
        bundle.getString("TITLE");
        String messageTitle = bundle.getString("MESSAGE_TITLE");
        String description = bundle.getString("DESCRIPTION");
        final String link = bundle.getString("LINK");

        if ("0".equals(flag)) {
          showSimpleMessage(messageTitle, description);
        }
        else if ("1".equals(flag)) {
          showMessageWithLink(messageTitle, description, link);
        }
        intent.removeExtra("PAYLOAD");
      }
    }
  }

  /**
   * The positive button opens the link with ACTION_VIEW, letting the system pick a handler, and
   * then dismisses the dialog; the negative button has no callback of its own.
   */
  private void showMessageWithLink(String messageTitle, String description, final String link) {
    new MaterialDialog.Builder(this)
            .title(messageTitle)
            .iconRes(R.drawable.icon)
            .content(description)
            .theme(Theme.LIGHT)
            .positiveText(R.string.open)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                materialDialog.dismiss();
                }
            })
            .negativeText(R.string.dismiss)
            .show();

  }

  private void showSimpleMessage(String messageTitle, String description) {
    new MaterialDialog.Builder(this)
            .title(messageTitle)
            .theme(Theme.LIGHT)
            .content(description)
            .iconRes(R.drawable.icon)
            .positiveText(R.string.dismiss)
            .show();
  }

  private void showDialog(Bundle bundle) {

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    final String flag = bundle.getString("FLAG");
    final String packageName = bundle.getString("PACKAGE_NAME");
    final String title = bundle.getString("TITLE");
    final String description = bundle.getString("DESCRIPTION");

    // set title
    alertDialogBuilder.setTitle(title);

    // set dialog message
    alertDialogBuilder
            .setMessage(description)
            .setCancelable(false);

    if (flag != null && flag.equals("1"))
    {
      alertDialogBuilder.setPositiveButton("Ok",
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
              });
    }

    alertDialogBuilder.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();

    // show it
    alertDialog.show();
  }

  /**
   * Only message 1 is handled; SetupThread sends it as its last step.
   */
  private class ZappoHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case (1):
        {
          setupView();
          break;
        }
      }
    }
  }

  /**
   * The order matters: message 1 is sent last, so setupView only runs after CommonUtils.setUp,
   * splash image loading and receiver registration have finished.
   */
  private class SetupThread extends Thread
  {
    public SetupThread()
    {
      super.setName("CalviNix | SetupThread");
    }

    @Override
    public void run()
    {
      CommonUtils.setUp(CalviNixActivity.this);

      // preloading splash images
      IOUtils.getSplashImages();
      registerConnectionChangeReceiver();
      LoggerWrap.getLogger(clazz).info("Application Started");
      LoggerWrap.getLogger(clazz).info("Initial WiFi state (old): " + isConnectedToWifiOld);
      LoggerWrap.getLogger(clazz).info("Initial WiFi state (new/possiblyIsConnecting): " + isConnectedToWifiNew);
      LoggerWrap.getLogger(clazz).info("Tracking started");
      CalviNixApplication.sendToGA("/CalviNixApplicationStarted");

      handler.sendEmptyMessage(1);

    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // unregisterConnectionChangeReceiver swallows the exception for a receiver that was never
    // registered, so this works even if SetupThread never ran.
    unregisterConnectionChangeReceiver();

    // A quit ends the whole process, including threads such as the AirPlayResponseThread started
    // in onCreate.
    if (amQuitting)
      android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Click handler named in the layout. The action only runs when NoFastClick.preClick returns
   * true, and postClick follows once CreateAccountActivity is started.
   */
  public void createAccountAction(View view)
  {
    if (NoFastClick.preClick())
    {
      Intent myIntent = new Intent(view.getContext(), CreateAccountActivity.class);
      CalviNixActivity.this.startActivityForResult(myIntent, 0);
      NoFastClick.postClick();
    }
  }

  /**
   * Same gating as createAccountAction, but it opens LoginActivity.
   */
  public void loginAction(View view)
  {
    if (NoFastClick.preClick())
    {
      Intent myIntent = new Intent(view.getContext(), LoginActivity.class);
      CalviNixActivity.this.startActivityForResult(myIntent, 0);
      NoFastClick.postClick();
    }
  }

  private void setupView()
  {

    // autoLogin and autoLoginPlist are cleared before use, so a later resume of this activity
    // shows the splash layout instead of opening MainTabActivity again.
    if (autoLogin)
    {
      autoLogin = false;
      CommonUtils.readPlist(autoLoginPlist);
      autoLoginPlist = null;
      CommonUtils.loadUser(CalviNixActivity.this);
      LoggingUtils.markAppRunning(true);

      Intent myIntent = new Intent(CalviNixActivity.this, MainTabActivity.class);
      // MainTabActivity receives the auto-login marker and the restored tab index as extras.
      myIntent.putExtra("AutoLogin", true);
      myIntent.putExtra("tab", tabToSet);
      this.startActivityForResult(myIntent, 0);
    }
    else
    {
      setContentView(R.layout.splash);
    }

  }

  /**
   * Creates the receiver once, then unregisters before registering so repeated calls never leave
   * it registered twice; registration errors are ignored.
   */
  public void registerConnectionChangeReceiver()
  {
    if (ccReceiver == null)
      ccReceiver = new ConnectionChangeReceiver();

    unregisterConnectionChangeReceiver();
    
    try
    {
      registerReceiver(ccReceiver, ccrFilter);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, and
   * ccReceiver may still be null. The exception is swallowed so callers can call this without
   * checking.
   */
  public void unregisterConnectionChangeReceiver()
  {
    try
    {
      unregisterReceiver(ccReceiver);
    }
    catch (Exception e)
    {
    }
  }
}
