/*
 * Runs the app's main five-tab screen and the long-lived work behind it: binding the UPnP, in-app
 * billing and NetworkService services, starting and stopping network services and the AirPlay
 * controller, and holding wake locks. onCreate shows a placeholder tab, creates the handlers and
 * wake locks, then starts PreparationTask. That task does its setup off the UI thread, and its
 * onPostExecute installs the real tab host and builds the tabs. Other screens reach this activity
 * through static fields (instance, handler, tabHost, the title bar views, the ports) and the
 * static sendToServers methods. So these fields are only usable after onCreate and onPostExecute
 * have run, and forceDestroy clears them again.
 */
package com.calvinix.activities;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.code.microlog4android.Level;
import com.sbstrm.appirater.Appirater;
import com.calvinix.NetworkService;
import com.calvinix.R;
import com.calvinix.CalviNixApplication;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.activities.devices.DevicesActivity;
import com.calvinix.activities.help.HelpActivity;
import com.calvinix.activities.myzappo.MyCalviNixActivity;
import com.calvinix.activities.myzappo.MyCalviNixActivityGroup;
import com.calvinix.activities.myzappo.MyCalviNixSettingsActivity;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.activities.nowplaying.NowPlayingActivity;
import com.calvinix.billing.UnlockHelper;
import com.calvinix.common.ChronicledActivityGroup;
import com.calvinix.common.ExtButton;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.network.DeviceHistory;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.PortScanner;
import com.calvinix.network.TaskManager;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.network.ws.WebServiceCallUIWrapper;
import com.calvinix.reports.LoggingUtils;
import com.calvinix.reports.ProblemHandler;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;

public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnTouchListener {

    /**
     * Set only in onCreate when there is no saved state. sendInitToService and sendToServers
     * dereference it, so they fail or do nothing until onCreate has run.
     */
    public static MainTabActivity instance = null;
    /**
     * Receives network-change and back-key codes from elsewhere (1 starts services, 0 or -1 stops
     * them, 20 asks for exit). Created in onCreate on the UI thread.
     */
    public static MainTabHandler handler = null;
    /**
     * Stay 0 until IncomingHandler receives an M_MSG_PORTS reply from NetworkService.
     */
    public static int PROXY_PORT = 0;
    public static int HTTP_PORT = 0;
    /**
     * Set by forceDestroy so a later onDestroy does not clean up a second time. Reset in onCreate
     * for a new instance.
     */
    public static boolean alreadyDestroyed = false;
    public static LinearLayout adLayout;

    // navigation bar
    public static TextView titleText;
    public static ExtButton leftButton;
    public static ExtButton rightButton;

    @SuppressWarnings("deprecation")
	public static TabHost tabHost;
    public static TabWidget tabs;

    public static WebServiceCallUIWrapper.Handler connectionRetryHandler;
    /**
     * Read from the launching intent in onCreate and used once in onPostExecute, which then clears
     * autoLogin.
     */
    private static boolean autoLogin = false;
    private static int autoLoginTab = 0;
    static final Class<?> clazz = MainTabActivity.class;

    /**
     * Built in PreparationTask and applied by onTabChanged. Both are null if onTabChanged runs
     * before that task.
     */
    private ColorFilter selectedFilter;
    private ColorFilter unSelectedFilter;
    /**
     * wakeLock is the screen-dim lock toggled by setScreenLock. wakeLock1 is a partial CPU lock
     * taken in onResume and released only in cleanUp.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock wakeLock1;
    /**
     * Sent as replyTo with the port request, so the service's answer is handled by IncomingHandler
     * on this thread.
     */
    public Messenger serviceMessenger = new Messenger(new IncomingHandler());
    private boolean doubleBackToExitPressedOnce = false;
    private static AirPlayController airPlay = null;
    /**
     * Used both as the request code sent to NetworkService and as the reply code IncomingHandler
     * handles.
     */
    public static final int M_MSG_PORTS = 5;
    public static IInAppBillingService mService;

    /**
     * These decide what forceDestroy does. restartMe also makes cleanUp leave the network services
     * and AirPlay controller running.
     */
    public boolean killMe = false;
    public boolean restartMe = false;
    /**
     * Installed in onCreate through setAsHandler and replaced by the default again in cleanUp.
     */
    private ProblemHandler problemHandler = new ProblemHandler(this, LoggerWrap.getLogger(clazz));

    /**
     * Connection to the jUPnP service, bound through the application context in PreparationTask.
     * cleanUp unbinds it through that same context, which unbindService requires.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            UPnPController.upnpService = (AndroidUpnpService) service;
            // The listener is added first and the devices found before this binding are replayed
            // afterwards, so the listener sees every device, one found during the replay too.
            UPnPController.upnpService.getRegistry().addListener(registryListener);
            for (Device device : UPnPController.upnpService.getRegistry().getDevices()) {
                registryListener.deviceAdded(device);
            }
            // The search starts only after the listener is attached, so replies to it reach the
            // listener.
            UPnPController.upnpService.getControlPoint().search();
            PortScanner.scanPorts();
        }
        public void onServiceDisconnected(ComponentName className) {
            // Other code must tolerate a null service: onResume checks for null and onPause
            // catches the NullPointerException.
            UPnPController.upnpService = null;
        }
    };

    /**
     * Billing connection. mService is static, so any screen can use it while the binding lasts.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	mService = IInAppBillingService.Stub.asInterface(service);

    		// Check whether the media server has been unlocked
            UnlockHelper.checkMediaServerUnlock();
            
            // Ads are shown only while not unlocked. onResume recomputes the same flag.
            CommonUtils.showAds = !UnlockHelper.isUnlocked();
        }
    };

    private BrowseRegistryListener registryListener = new BrowseRegistryListener();

    private Messenger serversMessenger = null;
    /**
     * Connection to NetworkService, bound by startNetworkServices whenever Wi-Fi is or becomes
     * available.
     */
    private ServiceConnection serverServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serversMessenger = new Messenger(binder);
            // messenger is ready to use, say hello
            Intent mIntent = new Intent(MainTabActivity.this, NetworkService.class);
            // Also starting the service keeps it alive independently of the binding until
            // stopNetworkServices calls stopService.
            startService(mIntent);
            // Must follow the assignment above, because sendToServers goes through
            // serversMessenger.
            sendInitToService();
        }
        public void onServiceDisconnected(ComponentName className) {
             serversMessenger = null;
        }
    };

    /**
     * Heavy setup runs in doInBackground. View work that must run on the UI thread
     * (setContentView, findViewById, adding tabs) is left to onPostExecute.
     */
    private class PreparationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
        	Thread.currentThread().setName("MainTabActivity | PreparationTask");
            CommonUtils.setUp(MainTabActivity.this);
            SystemClock.sleep(10);
            final MainTabActivity activity = MainTabActivity.this;
            // Inflated here, but attached to the window only in onPostExecute.
            tabHost = (TabHost) ((LayoutInflater) MainTabActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main, null);
            boolean isConnected = CommonUtils.isConnectedToWiFiNew(MainTabActivity.this);
            // Without Wi-Fi, nothing network-related starts here. MainTabHandler code 1 starts it
            // later when an address appears.
            if (isConnected) {
                LoggerWrap.getLogger(clazz).info(
                        "IP address: " + CommonUtils.getLocalIpAddress());
                startNetworkServices();
                startAirPlayController();
            }
            // set up task manager
            PlaybackController.taskManager = new TaskManager();
            PlaybackController.taskManager.start();
            // LightingColorFilter multiplies each channel by the first colour and adds the second
            // (here black). A white pixel (255) thus becomes the multiplier itself: blue 0x39b0ff
            // when selected, grey 0x808080 when not.
            selectedFilter = new LightingColorFilter(0xff39b0ff, 0xff000000);
            unSelectedFilter = new LightingColorFilter(0xff808080, 0xff000000);
            // Bound through the application context, so the binding does not belong to this
            // activity's own context.
            MainTabActivity.this.getApplicationContext().bindService( new Intent(activity, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);

    		Intent mIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    		// An explicit package is needed for this intent. Without it, the bind could go to
    		// another app's matching service.
    		mIntent.setPackage("com.android.vending");
    		MainTabActivity.this.getApplicationContext().bindService( mIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            return null;
        }
        @Override
        protected void onPostExecute(Void v) {
            // now put the main container onto the activity to get things going...
            UIUtils.removeViewFromParent(tabHost);

            MainTabActivity.this.setContentView(tabHost);

            titleText = (TextView) MainTabActivity.this.findViewById(R.id.titleText);
            leftButton = (ExtButton) MainTabActivity.this.findViewById(R.id.leftButton);
            rightButton = (ExtButton) MainTabActivity.this.findViewById(R.id.rightButton);
            tabs = (TabWidget) MainTabActivity.this.findViewById(android.R.id.tabs);
            // Must come after the three findViewById calls above, which it dereferences.
            setNavigationBar();
            setupAds();
            // The tab order fixes the indices used elsewhere: 0 Browse, 1 NowPlaying, 2 MyCalviNix,
            // 3 Devices, 4 Help. The settings menu calls setCurrentTab(2).
            addTab(tabHost, BrowseActivityGroup.class, R.drawable.ic_tab_browse_white, CommonUtils.getStringFromRes("Browse"), null);
            addTab(tabHost, NowPlayingActivity.class, R.drawable.ic_tab_now_playing_white, CommonUtils.getStringFromRes("NowPlaying"), null);
            addTab(tabHost, MyCalviNixActivityGroup.class, R.drawable.ic_tab_myzappo_white, CommonUtils.getStringFromRes("MyCalviNix"), VPHistory.totalNewView);
            addTab(tabHost, DevicesActivity.class, R.drawable.ic_tab_devices_white, CommonUtils.getStringFromRes("Devices"), null);
            addTab(tabHost, HelpActivity.class, R.drawable.ic_tab_help_white, CommonUtils.getStringFromRes("Help"), null);

            // The listener is set only after all tabs exist, so onTabChanged can index every child
            // of tabs.
            tabHost.setOnTabChangedListener(MainTabActivity.this);
            // Paints every tab indicator once before any change event. The tab id argument is
            // ignored.
            onTabChanged(null);

            // The first addTab already made tab 0 current, and TabHost ignores a switch to the
            // current index. Passing through tab 1 and back starts NowPlayingActivity and fires
            // onTabChanged for tab 0.
            tabHost.setCurrentTab(1);
            tabHost.setCurrentTab(0);

            // Restarts marked for auto-login reopen the earlier activities and return to the saved
            // tab. The mark is cleared, so the next start is normal.
            if (autoLogin) {
                LoggerWrap.getLogger(clazz).info("restoring activities, and autosetting tab " + autoLoginTab);
                CommonUtils.restorePreviousActivities(tabHost);
                CommonUtils.markForAutoLogin(MainTabActivity.this, false);
                tabHost.setCurrentTab(autoLoginTab);
                autoLogin = false;
            }

            initPromoScreen();
        }

    }

    /**
     * Shows a full-screen, title-less dialog whose WebView loads PROMO_URL. Page load errors
     * appear as a toast with the error description. Any exception while building the dialog is
     * printed and swallowed, so startup continues without the dialog.
     */
    private void initPromoScreen() {
        try {
            final Dialog promoWebDialog = new Dialog(MainTabActivity.this);
            promoWebDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A colour of 0 is fully transparent, so only the layout's own content is visible
            // around the page.
            promoWebDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0));
            promoWebDialog.setContentView(R.layout.starting_promo_webpage);
            promoWebDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            
            View declineButton = promoWebDialog.findViewById(R.id.button_done);
            
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promoWebDialog.dismiss();
                }
            });
            
            WebView promoWebView = (WebView) promoWebDialog.findViewById(R.id.mWebview);

            WebSettings settings = promoWebView.getSettings();
            // Together these settings zoom the page out to fit the width of the screen.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            promoWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            promoWebView.setWebViewClient(new WebViewClient() { @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(MainTabActivity.this, description, Toast.LENGTH_SHORT).show();
                }
            });
            promoWebView.loadUrl(MainTabActivity.this.getResources().getString(R.string.PROMO_URL));
            promoWebDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null is passed so the framework restores no saved view state. A non-null bundle instead
        // triggers a full application restart, and then none of the setup below runs for this
        // instance.
        super.onCreate(null);
        alreadyDestroyed = false;
        killMe = false;

        if (savedInstanceState != null) {
            CommonUtils.restartApplication(this);
        } else {
            instance = this;

            problemHandler.setAsHandler();

            // Reading the extras may throw. Any failure leaves autoLogin false and the tab at 0.
            try {
                autoLogin = getIntent().getBooleanExtra("AutoLogin", false);
                autoLoginTab = getIntent().getIntExtra("tab", 0);
            } catch (Exception e) { }

            // getTabHost needs a TabHost in the content view, so a placeholder layout with one
            // empty tab fills the screen until onPostExecute swaps in the real one.
            setContentView(R.layout.main_empty);
            // placeholder tab until the real tabs are set up
            TabHost tabHost = getTabHost();
            TabHost.TabSpec spec = tabHost.newTabSpec(" ").setIndicator(" ").setContent(new TabHost.TabContentFactory() {
                public View createTabContent(String tag) {
                    // simple 0x0 view
                    return new View(MainTabActivity.this);
                }
            });
            tabHost.addTab(spec);

            // Both locks are only created here. onResume acquires them, and onPause or cleanUp
            // releases them.
            PowerManager powerMgr = (PowerManager)getSystemService(POWER_SERVICE);
            wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CalviNix Dim Wakelock");
            wakeLock1 = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CalviNix CPU Wakelock");

            // Created on the UI thread, so messages sent to these handlers from other threads run
            // on the main looper.
            handler = new MainTabHandler();
            connectionRetryHandler = new WebServiceCallUIWrapper.Handler(this);

            // These histories are initialised before PreparationTask and before onResume, which
            // reads VPHistory.
            DeviceHistory.init(this);
            VPHistory.init(this);
            UserHistory.init(this);

            // inits appirater which checks number of launches and launches the
            // in app rating request
            String marketUrl = CommonUtils.getStringFromRes("appirator_play_market_url");
            Appirater.appLaunched(this, marketUrl);

            UnlockHelper.setPackageName(getPackageName());

            // do this part in a task
            (new PreparationTask()).execute(null, null, null);
        }
    }

    /**
     * Needs the real tab host as content, because R.id.ads is looked up from it. onPostExecute
     * calls it after setContentView.
     */
    private void setupAds() {
        adLayout = (LinearLayout) findViewById(R.id.ads);
        AdView adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        LayoutParams adWhirlLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        adView.setBackgroundColor(Color.WHITE);
        adLayout.addView(adView, adWhirlLayoutParams);
        adLayout.invalidate();
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        // The screen lock is released first, so it is never held while the activity is not
        // visible. The CPU lock stays held.
        setScreenLock(false);
        sendApplicationPauseBroadcast();
        super.onPause();
        // Restart data, history, user data and the playlist are saved on every pause, because the
        // process may be killed after this point.
        CommonUtils.storeStuffForRestartIntent(this);

        VPHistory.tryToCommitVPDataToServer(false);
        UserHistory.commitToDatabase(false);
        IOUtils.storePlaylist();
        // Device discovery keeps running while playback is active. Otherwise it is paused, and the
        // NullPointerException catch covers a UPnP service that is not yet bound.
        if (PlaybackController.getTransportState() != TransportState.PLAYING) {
            try {
                UPnPController.upnpService.getRegistry().pause();
            } catch (NullPointerException e) {}
            LoggerWrap.getLogger(clazz).info("UPnP: Pausing registery");
        }
    }

    @Override
    protected void onResume() {
        // After an exit request (see onOptionsItemSelected and doubleBackExit), resuming ends the
        // whole process rather than showing the screen again.
        if (CalviNixActivity.amQuitting) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            super.onResume();
            sendApplicationResumeBroadcast();
            // Other code gets the current foreground context from this field.
            UIUtils.topActivityContext = this;

            if (UPnPController.upnpService != null) {
                UPnPController.upnpService.getRegistry().resume();
                LoggerWrap.getLogger(clazz).info("UPnP: Resuming registery");
            }

            VPHistory.getVPData(this);
            IOUtils.restorePlaylist();
            UserFavorites.loadFavoritesFromServer();

            setScreenLock(true);

            // The isHeld check avoids stacking acquisitions across repeated resumes. Wake locks
            // count references by default, so each extra acquire would need its own release.
            if (!wakeLock1.isHeld()) {
                wakeLock1.acquire();
            }

            // Recomputed on each resume, since unlocking may have happened while the app was
            // paused.
            CommonUtils.showAds = !UnlockHelper.isUnlocked();
        }
    }

    /** Free/cleanup all the stuff that needs to be cleaned up */
    public void cleanUp() {
        clearFBLoginState();

        VPHistory.finish();
        UserHistory.finish();

        // On a restart the network services and AirPlay controller are left running for the new
        // instance.
        if (!restartMe) {
        	stopNetworkServices();
        	stopAirPlayController();
        }

        setScreenLock(false);
        if (wakeLock1.isHeld()) {
            wakeLock1.release();
        }

        try {
            // Unbinding throws IllegalArgumentException when the service was never bound, for
            // example if PreparationTask did not get that far. The exception is ignored.
            getApplicationContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {}

        problemHandler.restoreDefaultHandler();
        LoggingUtils.markAppRunning(false);
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs here only if forceDestroy was not already called directly.
        super.onDestroy();
        if (!alreadyDestroyed) {
            forceDestroy();
        }
    }

    /**
     * This method will destroy the activity and clean up everything. It is
     * called by onDestroy() if the activity has not been marked as already destroyed
     */
    public void forceDestroy() {
        // Set before anything else so that the onDestroy callback, if it follows, skips a second
        // cleanup.
        alreadyDestroyed = true;
        super.onDestroy();
        cleanUp();

        // Static views are released so they do not keep the destroyed activity alive. showTabs
        // catches the resulting NullPointerException.
        adLayout = null;
        titleText = null;
        leftButton = null;
        rightButton = null;
        tabHost = null;
        tabs = null;

        // A restart takes precedence over killMe. With killMe, the companion CalviNixActivity is
        // finished too, and a null instance is only printed.
        if (restartMe) {
            // restart the whole application
            CommonUtils.restartNow(this, true);
        } else if (killMe) {
            // if killMe, then kill the other activity
            try {
                CalviNixActivity.instance.finish();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
        }
    }

    /**
     * Restarts the application
     */
    public void restartApp() {
        CommonUtils.restartNow(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The third menu_options item is disabled while MyCalviNixSettingsActivity is current in
        // the MyCalviNix group. If the group does not exist yet, the NullPointerException leaves
        // the item enabled.
        boolean enable = true;
        try {
            if (MyCalviNixActivityGroup.instance.getLocalActivityManager().getCurrentActivity() instanceof MyCalviNixSettingsActivity) {
                enable = false;
            }
        } catch (NullPointerException npe) { }

        menu.getItem(2).setEnabled(enable);
        return true;
    }

    /**
     * Handles the menu items
     *
     * @param item The menu item clicked
     * @return the result of the default handling for unknown items, true otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Several actions go through static instances that may still be null. The
        // NullPointerException is logged and the item counts as handled.
        try {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.finishEntry:
                    // Finish button pressed
                    finish();
                    break;
                case R.id.exitEntry:
                    // Exit button pressed
                    killMe = true;
                    CalviNixActivity.amQuitting = true;
                    LoginActivity.amQuitting = true;
                    finish();
                    break;
                case R.id.settings:
                    // let's go to the settings page...
                    tabHost.setCurrentTab(2);
                    MyCalviNixActivityGroup.instance.backToFirstPage();
                    MyCalviNixActivity.instance.openSettings(null);
                    break;
                case R.id.dumpLogCat:
                    LoggingUtils.dumpLogCat();
                    break;
                case R.id.crashMeNow:
                    LoggingUtils.crashMe();
                    break;
                case R.id.crashMeInThread:
                    LoggingUtils.crashMeInThread();
                    break;
                case R.id.crashMeWithBitmaps:
                    LoggingUtils.crashMeWithBitmaps();
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        } catch (NullPointerException npe) {
            LoggerWrap.getLogger(clazz).warn("^! onOptionsItemSelected exception:");
            CommonUtils.logException(LoggerWrap.getLogger(clazz), npe, Level.WARN);
            ret = true;
        }

        return ret;
    }

    /**
     * Keeps the screen from turning off while the lock is held
     *
     * @param lock Whether the screen should be locked (true) or unlocked (false)
     */
    public void setScreenLock(boolean lock) {
        // The isHeld checks keep acquire and release in balance. Repeated calls with the same
        // argument change nothing.
        if (lock) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Stop the background services for any running network tasks
     */
    public void stopNetworkServices() {
        LoggerWrap.getLogger(clazz).info("Stopping network services");
        // Unbinding throws IllegalArgumentException when there is no binding. It is ignored, so
        // this method can be called even when Wi-Fi never connected.
        if (serverServiceConnection != null) {
            try {
                getApplicationContext().unbindService(serverServiceConnection);
            } catch (IllegalArgumentException e) {}
        }
        stopService(new Intent(this, NetworkService.class));

        if (DevicesActivity.refreshHandler != null) {
            // Tells the devices screen, if it exists, to refresh after the services stop.
            DevicesActivity.refreshHandler.sendEmptyMessage(1);
        }
    }

    private void stopAirPlayController() {
        LoggerWrap.getLogger(clazz).info("Stopping airplay controller");
        try {
            AirPlayController.removeAllDevices();
        } catch (Exception e) { }

        // airPlay is null when the controller never started or was already stopped. The
        // NullPointerException is swallowed, so repeated calls are harmless.
        try {
            airPlay.stop();
            airPlay = null;
        } catch (Exception e) { }
    }

    /**
     * Start the background services for any running network tasks
     */
    private void startNetworkServices() {
        LoggerWrap.getLogger(clazz).info("Starting network services");
        Context mContext = getApplicationContext();
        Intent mIntent = new Intent(this, NetworkService.class);
        // BIND_ABOVE_CLIENT ranks the service above this activity in importance. The result is
        // only logged, and the rest of the work happens in
        // serverServiceConnection.onServiceConnected.
        boolean bindingSuccessful = mContext.bindService(mIntent, serverServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        if (bindingSuccessful) {
            Log.v("Network", "bindService successful");
        }
    }

    private void startAirPlayController() {
        LoggerWrap.getLogger(clazz).info("Starting airplay controller");
        airPlay = new AirPlayController();
        airPlay.start();
    }

    /**
     * The first back press (handler code 20) sets the flag and shows a toast, and a main-looper
     * timer clears the flag after 2000 ms. A second press within those 2 seconds exits in the same
     * way as the Exit menu item.
     */
    private void doubleBackExit() {
        if (doubleBackToExitPressedOnce) {
            killMe = true;
            CalviNixActivity.amQuitting = true;
            LoginActivity.amQuitting = true;
            finish();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    private void setNavigationBar() {
        titleText.setText(CommonUtils.getStringFromRes("app_name"));
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Handler of incoming messages from the network service.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case M_MSG_PORTS:
                    PROXY_PORT = msg.getData().getInt("PROXY_PORT");
                    HTTP_PORT = msg.getData().getInt("HTTP_PORT");
                    LoggerWrap.getLogger(clazz).info("Got ports from service: " + HTTP_PORT + ", " + PROXY_PORT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks NetworkService for its ports. The service answers through instance.serviceMessenger,
     * and IncomingHandler stores the result.
     */
    private static void sendInitToService() {
        Message msg = Message.obtain(null, M_MSG_PORTS);
        msg.replyTo = instance.serviceMessenger;
        sendToServers(msg);
    }

    /**
     * Does nothing (apart from a printed trace) before onPostExecute or after forceDestroy,
     * because tabs is null then.
     */
    public static void showTabs(boolean visible) {
        try {
            tabs.setVisibility(visible? View.VISIBLE : View.GONE);
        } catch (NullPointerException npe) { npe.printStackTrace(); }
    }

    @SuppressWarnings("deprecation")
	private void addTab(TabHost tabHost, Class<?> cls, int drawableIdNew, String label, View overlay) {
        // set the new tab
        RelativeLayout relative = new RelativeLayout(this);
        relative.setBackgroundResource(R.drawable.ic_tab_background);

        ImageView imageView = new ImageView(this);
        // The fixed id 4001 lets the label be placed below the icon by rule.
        imageView.setId(4001);
        Drawable d = getResources().getDrawable(drawableIdNew);
        imageView.setImageDrawable(d);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon box is 25 + 8 = 33 dp tall, with 8 dp above it and 6 dp below.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, UIUtils.dip(25 + 8));
        rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rllp.setMargins(0, UIUtils.dip(8), 0, UIUtils.dip(6));
        UIUtils.removeViewFromParent(imageView);
        relative.addView(imageView, rllp);
        
        TextView textView = new TextView(this);
        textView.setText(label);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rllp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rllp2.addRule(RelativeLayout.BELOW, 4001);
        UIUtils.removeViewFromParent(textView);
        relative.addView(textView, rllp2);
        
        if (overlay != null) {
            RelativeLayout.LayoutParams rllp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rllp3.setMargins(0, UIUtils.dip(2), UIUtils.dip(1), 0);
            // The overlay is a shared static view (VPHistory.totalNewView), so it is detached from
            // any earlier parent before being added.
            UIUtils.removeViewFromParent(overlay);
            relative.addView(overlay, rllp3);
        }
        
        // The label doubles as the tab tag. onTouch compares tags with the literal strings
        // "Browse" and "MyCalviNix".
        TabHost.TabSpec tabSpecAnalyser = tabHost.newTabSpec(label).setIndicator(relative).setContent(new Intent().setClass(this, cls));
        try {
            tabHost.addTab(tabSpecAnalyser);
        } catch (IllegalStateException ise) {
            LoggerWrap.getLogger(clazz).warn("^! Error" + ise.getMessage());
        } catch (NullPointerException npe) { npe.printStackTrace(); }
        // Only activity groups get the touch listener, so touching their already selected tab can
        // reset them to their first page.
        if (ChronicledActivityGroup.class.isAssignableFrom(cls)) {
            relative.setOnTouchListener(this);
        }
    }

     @Override
     @SuppressWarnings("deprecation")
     public void onTabChanged(String tabId) {
         // go through all the tabs, and set them to the unselected colour
         if (tabs != null) {
             for (int i = 0; i < tabs.getChildCount(); i++) {
                 RelativeLayout l = (RelativeLayout) tabs.getChildTabViewAt(i);
                 ((ImageView)l.getChildAt(0)).getDrawable().setColorFilter(unSelectedFilter);
                 ((TextView)l.getChildAt(1)).setTextColor(Color.GRAY);
             }
             // set the current tab to the selected style
             RelativeLayout cl = (RelativeLayout) tabs.getChildTabViewAt(tabHost.getCurrentTab());
             ((ImageView)cl.getChildAt(0)).getDrawable().setColorFilter(selectedFilter);
             ((TextView)cl.getChildAt(1)).setTextColor(Color.WHITE);
         }
     }

     /**
      * Returns false so TabHost still handles every touch normally. Only a release on the tab that
      * is already current resets the Browse or MyCalviNix group.
      */
     public boolean onTouch(View view, MotionEvent event) {
         if (event.getAction() == MotionEvent.ACTION_UP) {
             if (tabHost.getCurrentTabView() == view) {
                 if (tabHost.getCurrentTabTag().equals("Browse")) {
                     BrowseActivityGroup.instance.backToFirstPage();
                 } else if (tabHost.getCurrentTabTag().equals("MyCalviNix")) {
                     MyCalviNixActivityGroup.instance.backToFirstPage();
                 }
             }
         }
         return false;
     }

    /**
     * Any failure is silently dropped: a null instance, a messenger that is not yet connected, or
     * a dead service. Callers get no signal that the message was lost.
     */
    public static void sendToServers(Message msg) {
        try {
            instance.serversMessenger.send(msg);
        } catch (NullPointerException npe) {
        } catch (RemoteException e) {
        }
    }

    /**
     * Sends the key as the message code and the value in arg1.
     */
    public static void sendToServers(int key, int value) {
        Message msg = Message.obtain(null, key);
        msg.arg1 = value;
        sendToServers(msg);
    }

    public static void sendToServers(int key, Bundle b) {
        Message msg = Message.obtain(null, key);
        msg.setData(b);
        sendToServers(msg);
    }

    /**
     * Codes: 1 means a new IP address is available and services are started, 0 and -1 stop them,
     * and 20 handles a back press.
     */
    public class MainTabHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // a new IP address is available
                LoggerWrap.getLogger(clazz).info("New IP address: " + CommonUtils.getLocalIpAddress());
                startNetworkServices();
                startAirPlayController();
                break;
            case 0:
            case -1:
            	stopNetworkServices();
            	stopAirPlayController();
                break;
            case 20:
                doubleBackExit();
                break;
            default:
                break;
            }
        }
    }

    private static void sendApplicationPauseBroadcast() {
        Intent i = new Intent();
        i.setAction("com.calvinix.action.APP_PAUSE");
        CalviNixApplication.instance.sendBroadcast(i);
        try {
            // The task manager is paused unless the current device is an AirPlay device. A null
            // result from isAirPlayDevice counts as not AirPlay.
            if (PlaybackController.taskManager != null && (PlaybackController.isAirPlayDevice() == null || !PlaybackController.isAirPlayDevice())) {
                PlaybackController.taskManager.setIsPaused(true);
            }
        } catch (NullPointerException npe) {
            // A NullPointerException from the device lookup still pauses the task manager.
            PlaybackController.taskManager.setIsPaused(true);
        }
    }

    private static void sendApplicationResumeBroadcast() {
        Intent i = new Intent();
        i.setAction("com.calvinix.action.APP_RESUME");
        CalviNixApplication.instance.sendBroadcast(i);
        // The task manager is resumed on every resume, including the AirPlay case where it was
        // never paused.
        if (PlaybackController.taskManager != null) {
            PlaybackController.taskManager.setIsPaused(false);
        }
    }

    private void clearFBLoginState() {
    }

}
