package com.calvinix.activities.myzappo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.network.ws.WebServiceCall;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	/**
	 * Channel favourites are listed with their new counts and the MyCalviNix tab's badge is their sum;
	 * channels deleted in edit mode, one of them added since the last commit, are gone from the account when
	 * the app is left a second time.
	 */
	@Test
	public void channelsListBadgeAndDelete() {
		Device d = SignedIn.start("channels@example.com");
		// favourites set earlier on the account: Orbit Weekly (3 episodes since), Morning Brief (2 since)
		WebServiceCall.addFavorites(Arrays.asList("2;1700000000", "1;1709596800"));
		d.home().reopen();
		VPHistory.addVPFavorite(3, "Field Notes");
		String screen = d.tap("MyCalviNix").tap("Channels").screen();
		assertTrue(screen, screen.contains("TextView \"MyCalviNix\"\n        TextView \"5\""));
		assertTrue(screen, screen.contains("row 0: Field Notes |\n") && screen.contains("row 1: Morning Brief | 2 |")
				&& screen.contains("row 2: Orbit Weekly | 3 |"));

		// Field Notes (not yet sent) and Morning Brief
		d.tap("#channelsEditToggle").tap("#delete").tap("#deleteText").tap("#delete").tap("#deleteText");
		screen = d.screen();
		assertTrue(screen, screen.contains("row 0: Orbit Weekly | 3 |") && !screen.contains("row 1"));
		d.home();
		assertEquals("{2;3;1700000000=Orbit Weekly}", WebServiceCall.getUserListData("favorites").first.toString());
		screen = d.reopen().tap("Channels").screen();
		assertTrue(screen, screen.contains("TextView \"MyCalviNix\"\n        TextView \"3\""));
	}
}
