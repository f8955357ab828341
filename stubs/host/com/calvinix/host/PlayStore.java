// The Robolectric host's part: stand-in for the Play Store's billing service, bound at com.android.vending.
// It answers every purchase question unpaid.
package com.calvinix.host;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

public class PlayStore extends IInAppBillingService.Stub {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		return b;
	}
}
