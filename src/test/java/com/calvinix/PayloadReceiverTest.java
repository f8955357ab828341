package com.calvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.calvinix.host.Device;
import com.calvinix.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the device runner: the phone is in touch mode
public class PayloadReceiverTest {

	/** A push message posts a notification; tapping it opens the app with the message, whose Open button hands the link on. */
	@Test
	public void pushNotificationOpensMessageWithLink() {
		Device d = new Device().start().back();
		d.push(DeviceRunner.PUSH_ACTION, "{\"A\":\"1\",\"H\":\"CalviNix news\",\"D\":\"New channels today\",\"T\":\"Hello\",\"L\":\"http://www.vendor-site.example/news\"}");
		ShadowNotification n = shadowOf(d.notification());
		assertEquals("CalviNix news", n.getContentTitle());
		assertEquals("New channels today", n.getContentText());
		d.tapNotification();
		assertNotNull(d.screen(), d.find("Hello"));
		assertNotNull(d.find("New channels today"));
		d.tap("Open");
		assertEquals("http://www.vendor-site.example/news", d.handedOn.get(d.handedOn.size() - 1).getDataString());
	}
}
