// The device runner (the Robolectric host's part): starts the app's launcher activity as a phone would and
// takes commands from standard input, one a line, printing the screen as text after each:
//   tap TARGET | row LIST N | type TARGET TEXT | key enter | back | home | reclaim | reopen | menu ITEM | wait MS
//   push JSON | notification | shot FILE.png | screen | quit
// TARGET is a view's id name ("#id" for an id only) or its text. Run by stubs/run.
package com.calvinix.host;

import android.app.Notification;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNotification;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceRunner {

	/** The action PayloadReceiver is registered for in the manifest. */
	public static final String PUSH_ACTION = "com.calvinix.action.PUSH_MESSAGE";

	@Test
	public void run() throws Exception {
		Device d = new Device().start();
		System.out.println(d.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			String[] w = line.split(" ", 2);
			String arg = w.length > 1 ? w[1] : "";
			try {
				if (w[0].equals("quit"))
					break;
				else if (w[0].equals("tap"))
					d.tap(arg);
				else if (w[0].equals("row")) {
					String[] a = arg.split(" ");
					d.row(a[0], Integer.parseInt(a[1]));
				} else if (w[0].equals("type")) {
					String[] a = arg.split(" ", 2);
					d.type(a[0], a.length > 1 ? a[1] : "");
				} else if (w[0].equals("key") && arg.equals("enter"))
					d.key(KeyEvent.KEYCODE_ENTER);
				else if (w[0].equals("back"))
					d.back();
				else if (w[0].equals("home"))
					d.home();
				else if (w[0].equals("reclaim"))
					d.reclaim();
				else if (w[0].equals("reopen"))
					d.reopen();
				else if (w[0].equals("menu"))
					d.menu(arg);
				else if (w[0].equals("wait"))
					d.settle(Long.parseLong(arg));
				else if (w[0].equals("push"))
					d.push(PUSH_ACTION, arg);
				else if (w[0].equals("notification")) {
					Notification n = d.notification();
					if (n == null)
						System.out.println("no notification");
					else {
						ShadowNotification sn = shadowOf(n);
						System.out.println("notification: " + sn.getContentTitle() + " / " + sn.getContentText());
						d.tapNotification();
					}
				} else if (w[0].equals("shot")) {
					d.shot(new File(arg));
					System.out.println("saved " + arg);
				} else if (!w[0].equals("screen"))
					System.out.println("unknown command: " + w[0]);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
				e.printStackTrace();
			} catch (Device.ProcessEnded e) {
				System.out.println(e.getMessage());
			}
			if (d.ended()) {
				// the phone: an ended process is gone; the alarm the app set, if any, starts it again
				System.out.println("the app's process ended");
				try {
					d.relaunch();
				} catch (IllegalStateException e) {
					System.out.println(e.getMessage());
				}
			}
			System.out.println(d.screen());
		}
	}
}
