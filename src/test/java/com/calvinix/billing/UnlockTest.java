package com.calvinix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calvinix.SignedIn;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	/** Unpaid, tapping a media server offers the purchase, whose buy intent goes to the Play Store; a purchase
	 *  result that the app's key did not sign unlocks nothing, and the servers stay locked. */
	@Test
	public void unpaidMediaServersOfferThePurchaseAndStayLocked() {
		Device d = SignedIn.start("unlock@example.com");
		String screen = d.tap("Media servers").tap("Home media").screen();
		assertTrue(screen, screen.contains("a paid feature") && !screen.contains("Browse Folders"));
		d.tap("Yes");
		assertEquals("com.android.vending.billing.PURCHASE", d.handedOn.get(d.handedOn.size() - 1).getAction());

		ShadowActivity group = Shadow.extract(BrowseActivityGroup.instance);
		Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"media_server_unlock\"}");
		group.callOnActivityResult(group.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, bought);
		screen = d.settle(500).tap("Home media").screen();
		assertTrue(screen, screen.contains("toast: Bad server response.") && screen.contains("a paid feature"));
		assertFalse(UnlockHelper.isUnlocked());
	}
}
