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
	protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		final ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(real.getPackageName()))
			return super.bindService(intent, conn, flags);
		final Class<? extends Service> cls;
		try {
			cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			return false;
		}
		bound.put(conn, cn);
		// as on the phone, the service is created and connected later, on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Service s = running.get(cn);
				if (s == null) {
					s = Robolectric.buildService(cls, intent).create().get();
					running.put(cn, s);
				}
				conn.onServiceConnected(cn, s.onBind(intent));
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
