// The Robolectric host's part: binding to one of the app's own services creates and binds the real service,
// as the phone does (Robolectric alone answers a bind with no service). Other bindings go to Robolectric.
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

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AppServices extends ShadowContextImpl {

	private static final Map<ComponentName, Service> running = new HashMap<ComponentName, Service>();
	private static final Map<ServiceConnection, ComponentName> bound = new HashMap<ServiceConnection, ComponentName>();

	@RealObject
	private Context real;

	@Implementation
	protected boolean bindService(Intent intent, final ServiceConnection conn, int flags) {
		final ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(real.getPackageName()))
			return super.bindService(intent, conn, flags);
		Service s = running.get(cn);
		if (s == null) {
			try {
				s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				return false;
			}
			running.put(cn, s);
		}
		final IBinder b = s.onBind(intent);
		bound.put(conn, cn);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				conn.onServiceConnected(cn, b);
			}
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection conn) {
		ComponentName cn = bound.remove(conn);
		if (cn == null) {
			super.unbindService(conn);
			return;
		}
		if (!bound.containsValue(cn)) {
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
