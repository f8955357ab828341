// The Robolectric host's part: starting or binding one of the app's own services creates, starts and binds
// the real service, as the phone does (Robolectric alone only records the call). Others go to Robolectric.
package com.calvinix.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Runs the app's own services in-process: each component's service is built once, kept in a static
 * map, and destroyed once it is neither started nor bound.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AppServices extends ShadowContextImpl {

	private static final Map<ComponentName, Service> running = new HashMap<ComponentName, Service>();
	private static final Map<ServiceConnection, ComponentName> bound = new HashMap<ServiceConnection, ComponentName>();
	private static final Map<ComponentName, Boolean> started = new HashMap<ComponentName, Boolean>();
	private static int startId;

	@RealObject
	private Context real;

	private Class<? extends Service> appService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(real.getPackageName()))
			return null;
		try {
			return Class.forName(cn.getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Service service(Intent intent, Class<? extends Service> cls) {
		Service s = running.get(intent.getComponent());
		if (s == null) {
			s = Robolectric.buildService(cls, intent).create().get();
			running.put(intent.getComponent(), s);
		}
		return s;
	}

	@Implementation
	protected ComponentName startService(final Intent intent) {
		final Class<? extends Service> cls = appService(intent);
		if (cls == null)
			return super.startService(intent);
		// as on the phone, the service is created and started later, on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				started.put(intent.getComponent(), true);
				service(intent, cls).onStartCommand(intent, 0, ++startId);
			}
		});
		return intent.getComponent();
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		if (appService(intent) == null)
			return super.stopService(intent);
		started.remove(intent.getComponent());
		stopIfUnused(intent.getComponent());
		return true;
	}

	@Implementation
	protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		final Class<? extends Service> cls = appService(intent);
		if (cls == null)
			return super.bindService(intent, conn, flags);
		bound.put(conn, intent.getComponent());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The bind flags are ignored, so the service is created even without
				// BIND_AUTO_CREATE. onBind also runs on every bind, unlike Android, which calls it
				// once per intent and reuses the binder.
				conn.onServiceConnected(intent.getComponent(), service(intent, cls).onBind(intent));
			}
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection conn) {
		ComponentName cn = bound.remove(conn);
		if (cn == null)
			super.unbindService(conn);
		else
			stopIfUnused(cn);
	}

	private static void stopIfUnused(ComponentName cn) {
		if (!bound.containsValue(cn) && !started.containsKey(cn)) {
			Service s = running.remove(cn);
			if (s != null)
				s.onDestroy();
		}
	}

	/** The services of the app now running. */
	public static Map<ComponentName, Service> running() {
		return running;
	}
}
