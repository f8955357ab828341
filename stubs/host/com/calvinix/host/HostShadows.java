// The Robolectric host's part (stand-in for the phone's framework where Robolectric's own fakes break the
// app's frame): pass-through shadows that let the real TabHost, TabSpec, TabActivity, ActivityGroup and
// LocalActivityManager run, children that know their parent, one account store with a token of each type asked, and no SDK-sandbox check on SDK 35.
package com.calvinix.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

public class HostShadows {

	/** The real TabHost runs: no @Implementation here. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The real TabSpec runs. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Activities started by a LocalActivityManager return their real parent. */
	@Implements(Activity.class)
	public static class ChildAwareActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}

		/** As the phone: an intent sent to an app that isn't installed finds no activity. */
		@Implementation
		protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
			try {
				if (intent.getPackage() != null)
					real.getPackageManager().getPackageInfo(intent.getPackage(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new ActivityNotFoundException("No app " + intent.getPackage());
			}
			reflector(DirectStart.class, real).startActivityForResult(intent, requestCode, options);
		}
	}

	@ForType(Activity.class)
	interface DirectStart {
		@Direct
		void startActivityForResult(Intent intent, int requestCode, Bundle options);
	}

	/** The real ActivityGroup runs (getCurrentActivity asks its LocalActivityManager). */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ChildAwareActivity {
	}

	/** The real TabActivity runs. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** The phone keeps one store of accounts: every context's AccountManager is the application's. */
	@Implements(AccountManager.class)
	public static class OneAccountStore extends ShadowAccountManager {
		@Implementation
		protected static AccountManager get(Context context) {
			return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
		}

		/** The sign-in stand-in: an account gets a token of each type that it is asked for, anew after an invalidation. */
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options, boolean notifyAuthFailure,
				AccountManagerCallback<Bundle> callback, Handler handler) {
			setAuthToken(account, type, account.name + "/" + type);
			return super.getAuthToken(account, type, options, notifyAuthFailure, callback, handler);
		}
	}

	/** No activity of the app is an SDK-sandbox activity. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
