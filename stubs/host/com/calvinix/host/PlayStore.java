// The Robolectric host's part: stand-in for the Play Store's billing service, bound at com.android.vending.
// It answers every purchase question unpaid: the item is not owned, and the buy intent it offers opens the
// Play Store's purchase screen, which the phone hands on and which never completes a purchase here.
package com.calvinix.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

public class PlayStore extends IInAppBillingService.Stub {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy,
				PendingIntent.FLAG_IMMUTABLE));
		return b;
	}
}
