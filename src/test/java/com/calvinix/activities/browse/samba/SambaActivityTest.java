/*
 * Drives a signed-in device into the Samba browser and waits for the MEDIABOX server to be
 * discovered. It then lists the server's shares and one share's files. Next it plays a WAV and
 * reads it back over HTTP from the player's URL with a Range header, comparing the bytes with the
 * file on disk. Finally it opens a share that refuses the guest and checks the toast and the
 * title.
 */
package com.calvinix.activities.browse.samba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SambaActivityTest {

	/** Workgroup → server → shares → files; a WAV plays in the app's player through the proxy (a Range request);
	 *  the share that refuses the guest gives "Server denied access.". The test LAN's samba host serves them. */
	@Test
	public void browseSharesPlayThroughProxyAndDeniedShare() throws Exception {
		Device d = SignedIn.start("j18@calvi.org");
		d.tap("Samba");
		// Discovery is asynchronous, so this polls up to 30 times at 500 ms each, at most about 15
		// s, and stops as soon as MEDIABOX appears.
		for (int i = 0; i < 30 && d.find("MEDIABOX") == null; i++)
			d.settle(500);
		d.tap("MEDIABOX").settle(2000);
		String screen = d.screen();
		// The administrative share IPC$ is left out of the list.
		assertTrue(screen, screen.contains("row 0: private/") && screen.contains("row 1: media/") && !screen.contains("IPC$"));
		d.tap("media/").settle(2000);
		screen = d.screen();
		assertTrue(screen, screen.contains("row 0: holiday/ |\n") && screen.matches("(?s).*row 1: tone.wav \\| Created: \\d\\d/\\d\\d/\\d{4} \\| Size: 0.02MB.*"));
		assertFalse(screen, screen.contains("row 2"));
		d.tap("tone.wav").tap("Play on " + Build.MODEL);
		VideoView vv = (VideoView) ((ViewGroup) d.find("#videoViewContainer")).getChildAt(0);
		// The player's path is the proxy's local URL, so this request goes straight to the proxy.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(vv).getVideoPath()).openConnection();
		// The range "bytes=100-" asks for everything from offset 100 to the end, so the expected
		// answer is 206 with the file's bytes from index 100 on.
		c.setRequestProperty("Range", "bytes=100-");
		byte[] file = Files.readAllBytes(new File("target/lan/samba/media/tone.wav").toPath());
		// The buffer is sized from the Content-Length, so readFully fails if the proxy sends fewer
		// bytes than it declared.
		byte[] got = new byte[c.getContentLength()];
		new DataInputStream(c.getInputStream()).readFully(got);
		assertEquals(206, c.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(file, 100, file.length), got);
		// A -1 after the full read shows the proxy sent nothing beyond the declared range.
		assertEquals(-1, c.getInputStream().read());
		d.back().back().tap("private/").settle(2000);
		screen = d.screen();
		// The title stays "MEDIABOX/", so a refused share leaves the list at the server level.
		assertTrue(screen, screen.contains("toast: Server denied access.") && screen.contains("#titleText \"MEDIABOX/\""));
	}
}
