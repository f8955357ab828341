// The Robolectric host's part: plays the phone around the app. It connects Wi-Fi with the test LAN's
// address, launches the manifest's launcher activity, starts the activities the app asks for (and prints
// the intents that no activity of the app handles, as the phone would hand them on), runs the main looper
// until the app is idle, and prints the screen as text. Used by the device runner and by the tests.
package com.calvinix.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

import com.calvinix.web.YouTube;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class Device {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final List<Intent> intents = new ArrayList<Intent>();
	/** The saved instance states of the activities the phone reclaimed, until each is created again. */
	private final Map<ActivityController<? extends Activity>, Bundle> reclaimed = new HashMap<ActivityController<? extends Activity>, Bundle>();
	private boolean left;
	/** Intents the app started that no activity of the app handles. */
	public final List<Intent> handedOn = new ArrayList<Intent>();
	private final StringBuilder events = new StringBuilder();

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The phone's side: the app installed signed, a device id, the Play Store's billing service, Wi-Fi connected with the test LAN's address, the MediaStore. */
	public static void phone(Context c) {
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures =
				new Signature[] { new Signature("30820122300d06092a864886f70d01010105000382010f00") };
		shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		shadowOf((Application) c.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new PlayStore());
		// the first Google account of stubs/data/google.txt (HostShadows.OneAccountStore gives its tokens)
		shadowOf(AccountManager.get(c)).addAccount(new Account(YouTube.users.get(0)[1], "com.google"));
		connectWifi(c);
		MediaStoreProvider.register(c);
		// the Facebook app is installed (Twitter's and Google+'s are not: HostShadows refuses what is sent to them)
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(c.getPackageManager()).installPackage(facebook);
	}

	/** Wi-Fi connected, with the address of the test LAN's app namespace (or 127.0.0.1 outside it). */
	public static void connectWifi(Context c) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(lanAddress());
		shadowOf(info).setSSID("CalviNixLAN");
		shadowOf(wm).setConnectionInfo(info);
	}

	public static InetAddress lanAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (!ni.isLoopback() && ni.isUp())
					for (InetAddress a : Collections.list(ni.getInetAddresses()))
						if (a instanceof Inet4Address)
							return a;
			return InetAddress.getByName("127.0.0.1");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Launches the manifest's launcher activity. */
	public Device start() {
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	public Device start(Intent intent) {
		StandIns.start();
		// a tapped phone is in touch mode (Robolectric only with native graphics): focus stays in the shown tab page
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		phone(app());
		launch(intent, -1);
		settle(1500);
		return this;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null && app().getPackageName().equals(ri.activityInfo.packageName))
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		Class<? extends Activity> cls = null;
		if (cn != null && app().getPackageName().equals(cn.getPackageName())) {
			try {
				cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			} catch (ClassNotFoundException e) {
				cls = null;
			}
		}
		if (cls == null) {
			handedOn.add(intent);
			events.append("handed on: ").append(intent).append(intent.getExtras() != null ? " extras " + intent.getExtras() : "");
			// what a chooser offers and where a browser goes, in full
			Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			events.append(offered != null && offered.getExtras() != null ? " offers " + offered.getExtras() : "")
					.append(intent.getData() != null ? " data " + intent.getDataString() : "").append('\n');
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i + 1)
						pop();
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						ActivityController<? extends Activity> c = stack.get(i);
						c.newIntent(intent);
						c.resume();
						return;
					}
					// a standard activity is closed and made anew
					pop();
					break;
				}
			}
		}
		if (top() != null)
			stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		requestCodes.add(requestCode);
		intents.add(intent);
		events.append("started: ").append(cls.getSimpleName()).append('\n');
		c.setup();
	}

	private void pop() {
		pop(stack.size() - 1);
	}

	private void pop(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		int rq = requestCodes.remove(i);
		Intent started = intents.remove(i);
		ShadowActivity sa = shadowOf(c.get());
		events.append("finished: ").append(c.get().getClass().getSimpleName()).append('\n');
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			events.append("destroy failed: ").append(e).append('\n');
		}
		if (rq >= 0 && i > 0)
			shadowOf(stack.get(i - 1).get()).receiveResult(started, sa.getResultCode(), sa.getResultIntent());
	}

	/** Runs the main looper, starts what the app asked for, closes what it finished, for about ms. */
	public Device settle(long ms) {
		try {
			loop(ms);
		} catch (RuntimeException e) {
			return uncaught(e);
		}
		return this;
	}

	private void loop(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = true;
			while (changed) {
				changed = false;
				// each start is kept twice, with and without its request code
				ShadowActivity.IntentForResult next = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
				Intent plain = shadowOf(app()).getNextStartedActivity();
				if (next != null || plain != null) {
					launch(next != null ? next.intent : plain, next != null ? next.requestCode : -1);
					changed = true;
				}
				for (int i = stack.size() - 1; i >= 0; i--) {
					if (stack.get(i).get().isFinishing()) {
						boolean wasTop = i == stack.size() - 1;
						pop(i);
						if (wasTop && top() != null && !recreated(stack.size() - 1))
							stack.get(stack.size() - 1).resume();
						changed = true;
					}
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (System.currentTimeMillis() >= end)
				break;
			// as the phone's main thread, wake for what other threads post (the app's service messages); its
			// clock runs meanwhile, so what the app posted for later (a drawer's animation) comes due
			long waited = System.currentTimeMillis();
			((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(25);
			ShadowSystemClock.advanceBy(System.currentTimeMillis() - waited, TimeUnit.MILLISECONDS);
		} while (true);
	}

	// ---- what is on the screen

	public List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<Dialog>();
		// a dialog shown again is listed once, where it was shown last
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) {
				shown.remove(d);
				shown.add(d);
			}
		return shown;
	}

	/** The views the user sees: the top dialog's, else the top activity's. */
	public View root() {
		List<Dialog> ds = dialogs();
		if (!ds.isEmpty())
			return ds.get(ds.size() - 1).getWindow().getDecorView();
		return top() == null ? null : top().getWindow().getDecorView();
	}

	public String screen() {
		StringBuilder sb = new StringBuilder();
		sb.append(events);
		events.setLength(0);
		Toast t = ShadowToast.getLatestToast();
		if (t != null) {
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			ShadowToast.reset();
		}
		sb.append("== ").append(top() == null ? "(no activity)" : top().getClass().getSimpleName()).append('\n');
		if (top() != null)
			print(top().getWindow().getDecorView(), sb, 1);
		for (Dialog d : dialogs()) {
			sb.append("== dialog\n");
			print(d.getWindow().getDecorView(), sb, 1);
		}
		return sb.toString();
	}

	private void print(View v, StringBuilder sb, int depth) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String line = describe(v);
		if (line != null) {
			for (int i = 0; i < depth; i++)
				sb.append("  ");
			sb.append(line).append('\n');
		}
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter a = av.getAdapter();
			int n = a == null ? 0 : a.getCount();
			for (int i = 0; i < n && i < 40; i++) {
				for (int k = 0; k <= depth; k++)
					sb.append("  ");
				sb.append("row ").append(i).append(": ").append(texts(a.getView(i, null, av))).append('\n');
			}
			if (n > 40)
				sb.append("  ... ").append(n).append(" rows\n");
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				print(g.getChildAt(i), sb, line == null ? depth : depth + 1);
		}
	}

	private String describe(View v) {
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		if (id == null && (text == null || text.length() == 0) && !(v instanceof AdapterView) && !(v instanceof EditText) && !(v instanceof VideoView))
			return null;
		StringBuilder s = new StringBuilder(v.getClass().getSimpleName());
		if (id != null)
			s.append(" #").append(id);
		if (text != null && text.length() > 0)
			s.append(" \"").append(text.replace('\n', ' ')).append('"');
		if (v instanceof Checkable)
			s.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		if (!v.isEnabled())
			s.append(" (disabled)");
		if (v instanceof VideoView)
			s.append(" plays ").append(shadowOf((VideoView) v).getVideoPath());
		return s.toString();
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The first visible view whose id name or text is the target ("#id" for an id only). */
	public View find(String target) {
		View r = root();
		View v = r == null ? null : find(r, target);
		if (v == null && !dialogs().isEmpty() && top() != null)
			v = find(top().getWindow().getDecorView(), target);
		return v;
	}

	private View find(View v, String target) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		boolean idOnly = target.startsWith("#");
		String t = idOnly ? target.substring(1) : target;
		if (t.equals(idName(v)))
			return v;
		if (!idOnly && v instanceof TextView && t.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
			return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), target);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	private View need(String target) {
		View v = find(target);
		if (v == null)
			throw new IllegalArgumentException("no view \"" + target + "\" on the screen");
		return v;
	}

	// ---- commands

	public Device tap(String target) {
		View v = need(target);
		View c = v;
		while (c != null && !c.hasOnClickListeners() && !(c.getParent() instanceof AdapterView) && c.getParent() instanceof View)
			c = (View) c.getParent();
		try {
			if (c != null && c.getParent() instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) c.getParent();
				int pos = av.getPositionForView(c);
				av.performItemClick(c, pos, av.getItemIdAtPosition(pos));
			} else {
				(c != null && c.hasOnClickListeners() ? c : v).performClick();
			}
		} catch (RuntimeException e) {
			return uncaught(e);
		}
		return settle(1000);
	}

	/** Taps row n of the list with the given id (or of the first list on the screen with "list"). */
	public Device row(String list, int n) {
		return tapRow((AdapterView<?>) ("list".equals(list) ? firstList(root()) : need("#" + list)), n);
	}

	/** Scrolls the list LIST ("list" for the first list on the screen) to its last row, as a swipe would. */
	public Device scroll(String list) {
		AbsListView lv = (AbsListView) ("list".equals(list) ? firstList(root()) : need("#" + list));
		lv.setSelection(lv.getCount() - 1);
		return settle(1000);
	}

	/** A row with a click listener of its own (a list's footer) takes the tap itself, as on the phone. */
	private Device tapRow(AdapterView<?> av, int n) {
		if (n >= av.getCount())
			throw new IllegalArgumentException("no row " + n + " in the list");
		try {
			View row = av.getAdapter().getView(n, null, av);
			if (row.hasOnClickListeners())
				row.performClick();
			else
				av.performItemClick(row, n, av.getAdapter().getItemId(n));
		} catch (RuntimeException e) {
			return uncaught(e);
		}
		return settle(1000);
	}

	private EditText firstField(View v) {
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText f = firstField(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	/** Taps row n of the first list inside the view with this id (a list made in code has no id of its own). */
	public Device rowIn(String container, int n) {
		return tapRow(firstList(need("#" + container)), n);
	}

	private AdapterView<?> firstList(View v) {
		if (v instanceof AdapterView && v.getVisibility() == View.VISIBLE)
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> f = firstList(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	/** Drags the seek bar TARGET to n, as the user's finger would. */
	public Device slide(String target, int n) {
		SeekBar sb = (SeekBar) need(target);
		SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(sb);
		sb.setProgress(n);
		l.onProgressChanged(sb, n, true);
		l.onStopTrackingTouch(sb);
		return settle(1000);
	}

	/** Types into the field TARGET ("field" for the first field on the screen). */
	public Device type(String target, String text) {
		EditText e = (EditText) ("field".equals(target) ? firstField(root()) : need(target));
		try {
			e.requestFocus();
			e.setText(text);
		} catch (RuntimeException x) {
			return uncaught(x);
		}
		return settle(200);
	}

	public Device key(int keyCode) {
		List<Dialog> ds = dialogs();
		try {
			if (!ds.isEmpty()) {
				Dialog d = ds.get(ds.size() - 1);
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			} else {
				Activity a = top();
				View f = a.getCurrentFocus();
				if (f != null && keyCode == KeyEvent.KEYCODE_ENTER) {
					f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
					f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
				} else {
					a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
					a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
				}
			}
		} catch (RuntimeException e) {
			return uncaught(e);
		}
		return settle(1000);
	}

	public Device back() {
		return key(KeyEvent.KEYCODE_BACK);
	}

	/** Opens the options menu of the top activity and selects the item with this title or id name. */
	public Device menu(String item) {
		Activity a = top();
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem mi = m.getItem(i);
			String id = mi.getItemId() > 0 ? a.getResources().getResourceEntryName(mi.getItemId()) : null;
			if (item.equalsIgnoreCase(String.valueOf(mi.getTitle())) || item.equals(id)) {
				try {
					a.onOptionsItemSelected(mi);
				} catch (RuntimeException e) {
					return uncaught(e);
				}
				return settle(1000);
			}
		}
		throw new IllegalArgumentException("no menu item \"" + item + "\"");
	}

	/** The user leaves the app with the home key: the top activity is paused and stopped. */
	public Device home() {
		try {
			stack.get(stack.size() - 1).pause().stop();
		} catch (RuntimeException e) {
			return uncaught(e);
		}
		left = true;
		return settle(1000);
	}

	/** While the app is left with home(), the phone reclaims its process: the activities' instance states are saved
	 *  and the activities are gone (no callbacks run in an ended process). Each is created again from its state when it
	 *  comes back on top (reopen, back), in a new process, as Android does. */
	public Device reclaim() {
		if (!left)
			throw new IllegalStateException("the app is not left with home");
		for (ActivityController<? extends Activity> c : stack) {
			Bundle state = new Bundle();
			c.saveInstanceState(state);
			reclaimed.put(c, state);
			forget(c.get());
		}
		events.append("process reclaimed\n");
		return this;
	}

	/** A new process holds none of the ended one's activities: this JVM keeps the app's classes, so the app's static
	 *  fields that point at one of them are cleared (its other statics stay). */
	private static void forget(Activity a) {
		for (Class<?> k = a.getClass(); k.getName().startsWith("com.calvinix."); k = k.getSuperclass())
			for (Field f : k.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
					try {
						f.setAccessible(true);
						if (f.get(null) == a)
							f.set(null, null);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
	}

	/** The user comes back to the app left with home(): the top activity is restarted and resumed, or created again. */
	public Device reopen() {
		left = false;
		try {
			if (!recreated(stack.size() - 1))
				stack.get(stack.size() - 1).restart().resume();
		} catch (RuntimeException e) {
			return uncaught(e);
		}
		return settle(1000);
	}

	private boolean recreated(int i) {
		Bundle state = reclaimed.remove(stack.get(i));
		if (state == null)
			return false;
		ActivityController<? extends Activity> c = Robolectric.buildActivity(stack.get(i).get().getClass(), intents.get(i));
		stack.set(i, c);
		events.append("created again: ").append(c.get().getClass().getSimpleName()).append('\n');
		c.setup(state);
		return true;
	}

	/** Delivers a push message as the push service would: a broadcast with the payload as JSON. */
	public Device push(String action, String json) {
		Intent i = new Intent(action);
		i.setPackage(app().getPackageName());
		i.putExtra("com.parse.Channel", "");
		i.putExtra("com.parse.Data", json);
		app().sendBroadcast(i);
		return settle(500);
	}

	/** The latest notification the app posted. */
	public Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/** Taps the latest notification: its content intent is started. */
	public Device tapNotification() {
		Notification n = notification();
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		launch(i, -1);
		return settle(1000);
	}

	// ---- the app's process: this JVM is one process, so an exit of the app ends the app and not the JVM

	/** What the thread that called System.exit from the app's code gets: on the phone nothing after the exit runs. */
	public static class ProcessEnded extends Error {
		ProcessEnded(int status) {
			super("the app ended its process (status " + status + ")");
		}
	}

	private static volatile boolean exited;

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				if (inApp(Thread.currentThread().getStackTrace())) {
					exited = true;
					throw new ProcessEnded(status);
				}
			}
		});
	}

	private static boolean inApp(StackTraceElement[] trace) {
		for (StackTraceElement e : trace)
			if (e.getClassName().startsWith("com.calvinix.") && !e.getClassName().startsWith("com.calvinix.host."))
				return true;
		return false;
	}

	/** The phone: an exception that the app's code throws on the main thread goes to the thread's uncaught-exception
	 *  handler (the app's own, if it set one) and the app's process ends. Any other is the host's own and is thrown on. */
	private Device uncaught(RuntimeException e) {
		if (!inApp(e.getStackTrace()))
			throw e;
		Thread main = Thread.currentThread();
		try {
			main.getUncaughtExceptionHandler().uncaughtException(main, e);
		} catch (ProcessEnded end) {
		}
		exited = true;
		return this;
	}

	/** Whether the app ended its process (System.exit or Process.killProcess). */
	public boolean ended() {
		return exited || ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	/** The phone after the app ended its process: the app's activities and dialogs are gone (no callbacks run in an
	 *  ended process), and the alarm the app set, if any, fires and starts its intent. The app's statics stay (one JVM). */
	public Device relaunch() {
		if (!ended())
			throw new IllegalStateException("the app did not end its process");
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		stack.clear();
		requestCodes.clear();
		intents.clear();
		reclaimed.clear();
		ShadowDialog.reset();
		exited = false;
		ShadowProcess.clearKilledProcesses();
		if (alarm == null) {
			events.append("process ended\n");
			return this;
		}
		events.append("process ended, alarm fired\n");
		am.cancel(alarm.operation);
		launch(shadowOf(alarm.operation).getSavedIntent(), -1);
		return settle(1500);
	}

	/** A PNG of the screen. */
	public void shot(File file) throws IOException {
		View v = root();
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(file);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
