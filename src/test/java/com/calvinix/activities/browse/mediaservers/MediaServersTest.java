package com.calvinix.activities.browse.mediaservers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.calvinix.R;
import com.calvinix.SignedIn;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.billing.UnlockHelper;
import com.calvinix.host.Device;
import com.calvinix.host.PlayStore;
import com.calvinix.model.DeviceForMediaServer;
import com.calvinix.utils.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaServersTest {

	/** With the unlock bought, the LAN's minidlna is listed by name with its icon, browsed by containers and
	 *  pages of 25, its items show size, type, duration and thumbnail, and a video plays in the app's player. */
	@Test
	public void boughtMediaServerIsBrowsedAndPlayed() {
		Device d = SignedIn.start("servers@example.com");
		bought();
		d.tap("Media servers").tap("Refresh").settle(1000);
		ListView list = (ListView) d.find("#mainList");
		assertEquals("Home media", ((DeviceForMediaServer) list.getAdapter().getItem(0)).getName());
		assertNotSame(UIUtils.icon, ((DeviceForMediaServer) list.getAdapter().getItem(0)).getImage());

		String screen = d.tap("Home media").tap("Browse Folders").settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: Clips |\n") && screen.contains("Morning tune | Size: 0.05MB | audio/x-wav | 0:00:03 |"));
		list = (ListView) d.find("#mainList");
		ImageView thumb = (ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.image);
		// the photo's 160x120 thumbnail (/Thumbnails/), not the placeholder
		assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		screen = d.tap("Clips").screen();
		assertTrue(screen, screen.contains("row 24: Clip 25 |") && screen.contains("row 25: More... |"));
		screen = d.row("mainList", 25).settle(1000).screen();
		assertTrue(screen, screen.contains("row 29: Clip 30 |") && !screen.contains("More..."));

		d.back().tap("Blue sky").tap("Play on " + android.os.Build.MODEL);
		VideoView vv = (VideoView) ((ViewGroup) d.top().findViewById(R.id.videoViewContainer)).getChildAt(0);
		assertTrue(shadowOf(vv).getVideoPath(), shadowOf(vv).getVideoPath().endsWith(".mp4") && vv.isPlaying());
	}

	/** The Play Store as it answers once the unlock is bought: only tests set it so. */
	public static void bought() {
		MainTabActivity.mService = new PlayStore() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", UnlockHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
				return b;
			}
		};
	}
}
