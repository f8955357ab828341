/*
 * Base activity for screens that live inside a tab. It wraps each screen's content in a layout
 * that also holds a loading overlay. It drives the title bar, the left and right buttons, the tab
 * bar and the ad area, which are static widgets on MainTabActivity shared by every screen.
 * onCreate loads the ActivityArgs named by the intent's "key" extra, which supply the tab number,
 * title and left-button label; onResume then pushes that state onto the shared widgets, but only
 * while this screen's tab is the current one. Navigation goes by tabNumber to BrowseActivityGroup
 * or MyCalviNixActivityGroup, and subclasses implement the pause/resume hooks fed by a broadcast
 * receiver registered in onCreate.
 */
package com.calvinix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.calvinix.R;
import com.calvinix.CalviNixApplication;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.activities.myzappo.MyCalviNixActivityGroup;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.TableUtils;
import com.calvinix.utils.UIUtils;

import org.jupnp.support.model.item.Item;

public abstract class CommonActivity extends FragmentActivity {

	/**
	 * Logger key; subclasses log under this same class, not their own.
	 */
	protected static final Class clazz = CommonActivity.class;

	/**
	 * Null when the intent carried no "key" extra.
	 */
	protected ActivityArgs args = null;

	protected CharSequence leftButtonTitle = null;
	protected CharSequence rightButtonTitle = null;
	protected OnClickListener leftButtonListener = null;
	protected OnClickListener rightButtonListener = null;

	/**
	 * -1 means unset, and navigation then throws; it must equal the tab host's index for
	 * isInActiveTab to be true and the title bar to be updated.
	 */
	public int tabNumber = -1;
	/**
	 * Pending title, applied once on the next onResume and then cleared.
	 */
	protected CharSequence title;

	protected boolean backDisabled = false;
	private RelativeLayout mainLayout;
	private View loadingView;
	private LoadingDialog loadingDialog = null;

	/**
	 * Both flags are read on every onResume, so a subclass must set them before it resumes.
	 */
	protected boolean showAds = false;
	protected boolean showTabs = true;

	/* Broadcast Receivers */
	public static final String APP_PAUSE = "com.calvinix.action.APP_PAUSE";
	public static final String APP_RESUME = "com.calvinix.action.APP_RESUME";
	/**
	 * Static, so every instance registers with the same two actions.
	 */
	private static final IntentFilter aprFilter = new IntentFilter();
	static {
		aprFilter.addAction(APP_PAUSE);
		aprFilter.addAction(APP_RESUME);
	}

	private BroadcastReceiver aprReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means no saved fragment state is restored by the superclass.
		super.onCreate(null);
		mainLayout = (RelativeLayout) View.inflate(this,
				R.layout.gen_loading, null);
		loadingView = mainLayout.findViewById(R.id.loadingLayout);
		super.setContentView(mainLayout);
		// A recreated activity restarts the whole application instead of rebuilding; none of the
		// setup in the else branch runs in that case.
		if (savedInstanceState != null) {
			CommonUtils.restartApplication(this);
		} else {
			loadActivityArgs();
			// Hides the shared right button by default (when this tab is active). A null listener
			// leaves whatever listener that button already has.
			configureRightButton(null, null);
			registerApplicationPauseResumeReceiver();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (title != null){
			setTitle(title);
		}
		// Cleared so later resumes keep the title set through setTitle rather than reapplying the
		// intent's title.
		title = null;
		// The title bar widgets are shared, so another screen may have changed them; each resume
		// rewrites them.
		reconfigure();
		MainTabActivity.showTabs(showTabs);
		// Guards against the static MainTabActivity widgets not existing yet.
		try{
			showAds();
			LoggerWrap.getLogger(clazz).info("Viewing: " + MainTabActivity.titleText.getText());
		}catch (NullPointerException npe){
			npe.printStackTrace();
		}
	}

	/*
	 * The content view is kept at index 0 of the main layout, below the
	 * loading view
	 */
	@Override
	public void setContentView(int layoutResID) {
		View ll = View.inflate(this, layoutResID, null);
		setContentView(ll);
	}

	@Override
	public void setContentView(View view) {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(lp);
		// If there is more than one child, index 0 is taken to be the previous content and
		// removed, so only one content view is kept.
		if (mainLayout.getChildCount() > 1) {
			mainLayout.removeViewAt(0);
		}
		mainLayout.addView(view, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void startActivityInSameTab(Class activityClass) {
		startActivityInSameTab(activityClass, null, null, null);
	}

	public void startActivityInSameTab(Class activityClass, ActivityArgs args,
			CharSequence title) {
		startActivityInSameTab(activityClass, args, title, null);
	}
	
	public void startActivityInSameTab(Class activityClass,
			 CharSequence title, String adsTag) {
		startActivityInSameTab(activityClass, null, title, adsTag);
	}

	/**
	 * Any args passed in are modified. Their title is always overwritten, with null too. Tab 0
	 * goes to BrowseActivityGroup and tab 2 to MyCalviNixActivityGroup. An unset tab (-1) or any
	 * other number throws.
	 */
	public void startActivityInSameTab(Class activityClass, ActivityArgs args,
			CharSequence title, String adsTag) {
		// A fresh ActivityArgs is created so the title always has a carrier.
		if (args == null) {
			args = new ActivityArgs();
		}
		args.title = title;

		switch (tabNumber) {
		case -1:
			throw new RuntimeException("Tab number not defined for this "
					+ this.getClass().getSimpleName());
		case 0:
			BrowseActivityGroup.replaceView(activityClass, args);
			break;
		case 2:
			MyCalviNixActivityGroup.replaceView(activityClass, args, adsTag);
			break;
		default:
			throw new RuntimeException(
					"No ActivityGroup under this tab");
		}
	}
	
	public void navigateBack() {
		// Calls made while finishing are ignored, so a finishing screen does not pop the group a
		// second time.
		if (!isFinishing()) { // Do nothing if already finishing
			switch (tabNumber) {
			case -1:
				throw new RuntimeException("Tab number not defined for this "
						+ this.getClass().getSimpleName());
			case 0:
				BrowseActivityGroup.back();
				break;
			case 2:
				MyCalviNixActivityGroup.back();
				break;
			default:
				throw new RuntimeException(
						"No ActivityGroup under this tab");
			}
		}
	}

	private void loadActivityArgs() {
		// Use intent arguments to preserve some options
		String key = getIntent().getStringExtra("key");
		if (key != null) {
			args = ActivityArgs.get(key);
			leftButtonTitle = args.previousActivityTitle;
			tabNumber = args.tabNumber;
			title = args.title;
		}
		// Runs even without a key; it does nothing while args is null.
		setStoredLeftButton();
	}
	
	
	protected static final String facebookLogoutParam = "LoggedOut";

	/**
	 * A null title sends nothing to analytics.
	 */
	protected void trackPageView(String title) {
		if (title != null) {
			CalviNixApplication.sendToGA(title);
		}
	}
	
	/**
	 * The event is sent only if all three parts are non-null.
	 */
	protected void trackEvent(String category, String action, String label){
		if (category != null && action != null && label != null) {
			CalviNixApplication.sendToGA(category, action, label);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ads show only when this screen asks for them and the global CommonUtils.showAds flag allows
	 * them.
	 */
	private void showAds() {
		if (showAds && CommonUtils.showAds) {
			MainTabActivity.adLayout.setVisibility(View.VISIBLE);
		} else {
			MainTabActivity.adLayout.setVisibility(View.GONE);
		}
	}

	private void reconfigure() {
		setTitleText();
		configureLeftButton();
		configureRightButton();
	}

	/**
	 * Pads the shared title so it sits centred on the screen between the buttons. Example: screen
	 * 480, title 100, left button 200, right hidden: ht=50, ha=240, l=-10, r=190; r becomes 180
	 * and l stays unused, giving padding 200 and 180, which adds up to 480 with the title.
	 */
	protected void setTitleWidthLimit() {
		try {
			// Define empty margins for each element
			int marginL = 0;
			int marginR = 0;
			// The limit for the title is equal to the device screen width
			int availableWidth = UIUtils.screenWidth;

			// Measure the space taken by each component
			int titleWidth = (int) MainTabActivity.titleText.getPaint().measureText(getTitle().toString());
			// A zero spec is UNSPECIFIED, so the measured width is the button's natural width.
			MainTabActivity.leftButton.measure(0, 0);
			MainTabActivity.rightButton.measure(0, 0);
			if (MainTabActivity.leftButton.getVisibility() == View.VISIBLE) {
				marginL = MainTabActivity.leftButton.getMeasuredWidth();
			}
			if (MainTabActivity.rightButton.getVisibility() == View.VISIBLE) {
				marginR = MainTabActivity.rightButton.getMeasuredWidth();
			}
			/*
			 * If the space is still enough try to balance the space between the
			 * left and the right part
			 */
			int takenSpace = marginL + titleWidth + marginR;
			// If the title and buttons already fill the screen, the padding is just the visible
			// button widths.
			if (takenSpace < availableWidth) {
				// Space to balance is the difference between the half screen
				// width and the half title width
				int ht = titleWidth >> 1;
				int ha = availableWidth >> 1;
				int l = ha - marginL - ht;
				int r = ha - marginR - (titleWidth - ht);
				// Since we know that there is space to balance always try to
				// balance taking the smaller difference into account
				if (l < 0) {
					r += l;
				}
				if (r < 0) {
					l += r;
				}
				// And also make sure no negative margins are passed to the
				// components
				if (l > 0) {
					marginL += l;
				}
				if (r > 0) {
					marginR += r;
				}
			}
			// Finally set the measured width and padding to the title
			MainTabActivity.titleText.setWidth(availableWidth);
			MainTabActivity.titleText.setPadding(marginL, 0, marginR, 0);
		} catch (NullPointerException npe) {
		}
	}

	public void setTitleText(CharSequence text) {
		setTitle(text);
		setTitleText();
	}

	/**
	 * Does nothing while another tab is showing; onResume calls it again when this tab becomes
	 * active.
	 */
	protected void setTitleText() {
		if (isInActiveTab()) {
			TextView titleText = MainTabActivity.titleText;
			if (titleText != null) {
				titleText.setText(getTitle());
			}
			setTitleWidthLimit();
		}
	}

	public void configureLeftButton(CharSequence text) {
		leftButtonTitle = text;
		configureLeftButton();
	}

	public void configureLeftButton(OnClickListener listener) {
		leftButtonListener = listener;
		configureLeftButton();
	}

	public void configureLeftButton(CharSequence text, OnClickListener listener) {
		leftButtonTitle = text;
		leftButtonListener = listener;
		configureLeftButton();
	}

	/**
	 * Null title hides the button. A null listener keeps the listener already on the shared
	 * button, so screens can inherit it.
	 */
	private void configureLeftButton() {
		if (isInActiveTab()) {
			final Button leftButton = MainTabActivity.leftButton;
			if (leftButtonTitle == null) {
				leftButton.setVisibility(View.GONE);
			} else {
				leftButton.setText(leftButtonTitle);
				leftButton.setVisibility(View.VISIBLE);
			}
			if (leftButtonListener != null) {
				leftButton.setOnClickListener(leftButtonListener);
			}
			setTitleWidthLimit();
		}
	}

	public void configureRightButton(CharSequence text) {
		rightButtonTitle = text;
		configureRightButton();
	}

	public void configureRightButton(OnClickListener listener) {
		rightButtonListener = listener;
		configureRightButton();
	}

	public void configureRightButton(CharSequence text, OnClickListener listener) {
		rightButtonTitle = text;
		rightButtonListener = listener;
		configureRightButton();
	}

	/**
	 * Works like the left button: null title hides it, null listener keeps the existing one.
	 */
	private void configureRightButton() {
		if (isInActiveTab()) {
			final Button rightButton = MainTabActivity.rightButton;
			if (rightButtonTitle == null) {
				rightButton.setVisibility(View.GONE);
			} else {
				rightButton.setText(rightButtonTitle);
				rightButton.setVisibility(View.VISIBLE);
			}
			if (rightButtonListener != null) {
				rightButton.setOnClickListener(rightButtonListener);
			}
			setTitleWidthLimit();
		}
	}

	/**
	 * Reuses the shared left button's current listener, so only the label changes to the previous
	 * screen's title.
	 */
	public void setStoredLeftButton() {
		if (MainTabActivity.leftButton != null && args != null) {
			configureLeftButton(args.previousActivityTitle,
					MainTabActivity.leftButton.getOnClickListener());
		}
	}

	// Returns whether back navigation is disabled. Subclasses can override
	// this for finer control
	public boolean back() {
		if (!backDisabled) {
			dismissLoading();
		}
		return backDisabled;
	}

	@Override
	public void onBackPressed() {
		// Back goes to the activity group's own history; with no current group the press does
		// nothing.
		if (getCurrentActivityGroup() != null) {
			getCurrentActivityGroup().back_();
		}
	}

	/**
	 * Locks or unlocks the shared buttons and tabs, and back() reports the locked state through
	 * backDisabled.
	 */
	protected void setNavigable(boolean allow) {
		MainTabActivity.leftButton.setEnabled(allow);
		MainTabActivity.rightButton.setEnabled(allow);
		MainTabActivity.tabs.setEnabled(allow);
		MainTabActivity.tabs.setClickable(allow);

		backDisabled = !allow;
	}

	/**
	 * Non-blocking loads also blank the content; blocking loads keep it under the dialog.
	 */
	protected void showLoading(boolean blocking) {
		showLoading(blocking, !blocking);
	}
	
	protected void showLoading(boolean blocking, boolean clearContentView) {
		showLoading(blocking, clearContentView, null);
	}

	protected void showLoading(boolean blocking, boolean clearContentView,
			AsyncTask loaderTask) {
		// Routed through setContentView, so the old content is removed and an empty view sits
		// under the loading view.
		if (clearContentView) {
			setContentView(new View(this));
		}
		if (blocking) {
			// Only one dialog is kept; a new blocking load replaces the old one.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// The dialog is built on getParent(), the activity that embeds this one.
			loadingDialog = new LoadingDialog(getParent());
			loadingDialog.show();
			loadingDialog.setAssociatedTask(loaderTask);
		} else {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * LoadingDialog may defer its dismissal until it is marked safe; the field is cleared at once
	 * either way.
	 */
	protected void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}
	
	public SharedPreferences getSharedPreferences(){
		return CommonUtils.getSharedPreferences(this);
	}
	

	/**
	 * False while no tab host exists, so every shared-widget update is skipped then.
	 */
	public boolean isInActiveTab() {
		return (MainTabActivity.tabHost != null && this.tabNumber == MainTabActivity.tabHost
				.getCurrentTab());
	}

	protected static int dip(float value) {
		return UIUtils.dip(value);
	}

	protected View separator() {
		return UIUtils.separator(this);
	}

	protected TableRow createSimpleRow(String text, OnClickListener click) {
		return TableUtils.createRow(this, text, click, null);
	}

	protected TableRow createRow(String text, OnClickListener click, ImageView iv) {
		return TableUtils.createRow(this, text, click, iv);
	}

	protected TableRow createMSRow(Item item, ImageView icon,
			OnClickListener click) {
		return TableUtils.createMSRow(this, item, icon, click);
	}

	protected ChronicledActivityGroup getCurrentActivityGroup() {
		return CommonUtils.getCurrentActivityGroup(this);
	}

	/* Broadcast Receivers */
	private class ApplicationPauseResumeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions other than the two in aprFilter are ignored.
			if (intent.getAction().equals(APP_PAUSE)) {
				applicationPause();
			} else if (intent.getAction().equals(APP_RESUME)) {
				applicationResume();
			}
		}

	}

	public void registerApplicationPauseResumeReceiver() {
		// The same receiver object is reused for repeat registrations.
		if(aprReceiver == null) {
			aprReceiver = new ApplicationPauseResumeReceiver();
		}
		registerReceiver(aprReceiver, aprFilter);
	}

	public void unregisterApplicationPauseResumeReceiver() {
		// Exceptions are swallowed, such as the one thrown when the receiver was never registered.
		try {
			unregisterReceiver(aprReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Called on the main thread when an APP_PAUSE broadcast arrives; APP_RESUME calls
	 * applicationResume.
	 */
	public abstract void applicationPause();

	public abstract void applicationResume();

	/**
	 * Logs out of the Facebook SDK, then clears the app's own Facebook login state.
	 */
	protected void facebookManualLogout() {
		LoginManager.getInstance().logOut();
		CommonUtils.logoutFacebook(getBaseContext());
	}

}
