package com.calvinix.sharing;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sharePodcastAndUploadedVideo() throws IOException {
		new File(folder.getRoot(), "Movies").mkdirs();
		RandomAccessFile big = new RandomAccessFile(new File(folder.getRoot(), "Movies/big.mp4"), "rw");
		big.setLength(10000000L);
		big.close();
		System.setProperty("calvinix.media", folder.getRoot().getPath());
		Device d = SignedIn.start("share@example.com");
		d.tap("Video podcasts").tap("New").tap("#overlay").tap("#shareHandle").tap("Facebook");
		System.out.println("HANDED " + d.handedOn);
		d.tap("#leftButton").tap("#leftButton").tap("#leftButton").tap("Phone").tap("Videos").settle(1000).row("mainList", 0).tap("Play on " + Build.MODEL);
		d.back().tap("Now Playing").tap("#shareHandle").tap("Email");
		System.out.println("SCREEN1 " + d.screen());
		d.tap("OK");
		System.out.println("SCREEN2 " + d.screen());
		d.settle(3000);
		System.out.println("SCREEN3 " + d.screen());
		System.out.println("HANDED " + d.handedOn);
	}
}
