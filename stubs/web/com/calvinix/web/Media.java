// Stand-in media for the web stand-ins, made when asked for (no media file is kept): a radio station's endless
// stream (a WAV sine tone, 16-bit mono PCM, sent at the pace it plays) and a video episode's file (an AVI of
// Motion-JPEG frames with a PCM tone), both plain formats that a UPnP renderer's GStreamer plays.
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Media {

	static final int RATE = 22050;

	/** Streams a tone of hz as an endless WAV, in real time after a two-second lead, until the client leaves. */
	public static void stream(HttpExchange ex, String name, int hz) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
		ex.getResponseHeaders().set("icy-name", name);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, 0);
		OutputStream os = ex.getResponseBody();
		try {
			os.write(wavHeader(RATE, 0x7ffff000));
			long start = System.currentTimeMillis();
			for (long sent = 0;; sent += RATE / 4) {
				os.write(tone(hz, RATE, sent, RATE / 4));
				os.flush();
				long ahead = sent * 1000 / RATE - 2000 - (System.currentTimeMillis() - start);
				if (ahead > 0)
					Thread.sleep(ahead);
			}
		} catch (InterruptedException e) {
		} finally {
			ex.close();
		}
	}

	/** PCM samples from..from+count of a sine of hz at rate, 16-bit little-endian. */
	static byte[] tone(int hz, int rate, long from, int count) {
		byte[] b = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			int s = (int) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / rate));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	static byte[] wavHeader(int rate, int dataBytes) {
		Riff r = new Riff();
		r.fourcc("RIFF").i32(dataBytes + 36).fourcc("WAVE").fourcc("fmt ").i32(16);
		r.i16(1).i16(1).i32(rate).i32(rate * 2).i16(2).i16(16).fourcc("data").i32(dataBytes);
		return r.toByteArray();
	}

	/** An AVI of seconds at 4 frames a second, 160x96 Motion-JPEG frames showing caption, and a 440 Hz tone. */
	public static byte[] avi(String caption, int seconds) throws IOException {
		int fps = 4, w = 160, h = 96, rate = 8000, frames = seconds * fps;
		Riff movi = new Riff().fourcc("movi");
		Riff idx = new Riff();
		int maxJpeg = 0;
		for (int k = 0; k < frames; k++) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor(k / (float) frames, 0.6f, 0.8f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.WHITE);
			g.drawString(caption, 8, 40);
			g.drawString((k / fps) + " s", 8, 60);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", jpeg);
			maxJpeg = Math.max(maxJpeg, jpeg.size());
			idx.fourcc("00dc").i32(0x10).i32(movi.size()).i32(jpeg.size());
			movi.chunk("00dc", jpeg.toByteArray());
			byte[] pcm = tone(440, rate, (long) k * rate / fps, rate / fps);
			idx.fourcc("01wb").i32(0x10).i32(movi.size()).i32(pcm.length);
			movi.chunk("01wb", pcm);
		}
		Riff hdrl = new Riff().fourcc("hdrl");
		hdrl.chunk("avih", new Riff().i32(1000000 / fps).i32(maxJpeg * fps + rate * 2).i32(0).i32(0x110).i32(frames).i32(0)
				.i32(2).i32(maxJpeg + 8).i32(w).i32(h).i32(0).i32(0).i32(0).i32(0).toByteArray());
		Riff vids = new Riff().fourcc("strl");
		vids.chunk("strh", new Riff().fourcc("vids").fourcc("MJPG").i32(0).i32(0).i32(0).i32(1).i32(fps).i32(0).i32(frames)
				.i32(maxJpeg).i32(-1).i32(0).i16(0).i16(0).i16(w).i16(h).toByteArray());
		vids.chunk("strf", new Riff().i32(40).i32(w).i32(h).i16(1).i16(24).fourcc("MJPG").i32(w * h * 3).i32(0).i32(0).i32(0).i32(0)
				.toByteArray());
		hdrl.chunk("LIST", vids.toByteArray());
		Riff auds = new Riff().fourcc("strl");
		auds.chunk("strh", new Riff().fourcc("auds").i32(0).i32(0).i32(0).i32(0).i32(2).i32(rate * 2).i32(0).i32(frames * rate / fps)
				.i32(rate / 2).i32(-1).i32(2).i16(0).i16(0).i16(0).i16(0).toByteArray());
		auds.chunk("strf", new Riff().i16(1).i16(1).i32(rate).i32(rate * 2).i16(2).i16(16).toByteArray());
		hdrl.chunk("LIST", auds.toByteArray());
		Riff avi = new Riff().fourcc("AVI ");
		avi.chunk("LIST", hdrl.toByteArray());
		avi.chunk("LIST", movi.toByteArray());
		avi.chunk("idx1", idx.toByteArray());
		return new Riff().chunk("RIFF", avi.toByteArray()).toByteArray();
	}

	/** Sends body, or the part that a "Range: bytes=a-b" header asks for. */
	public static void serve(HttpExchange ex, String type, byte[] body) throws IOException {
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (!m.matches() || m.group(1).length() == 0) {
			AppWebService.reply(ex, 200, type, body);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).length() > 0 ? Math.min(Integer.parseInt(m.group(2)), body.length - 1) : body.length - 1;
		if (from >= body.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			AppWebService.reply(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		byte[] part = new byte[to - from + 1];
		System.arraycopy(body, from, part, 0, part.length);
		AppWebService.reply(ex, 206, type, part);
	}

	/** Little-endian RIFF writing. */
	static class Riff extends ByteArrayOutputStream {
		Riff fourcc(String s) {
			for (int i = 0; i < 4; i++)
				write(s.charAt(i));
			return this;
		}

		Riff i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Riff i16(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		/** A chunk: id, size, data, padded to an even length. */
		Riff chunk(String id, byte[] data) {
			fourcc(id).i32(data.length);
			write(data, 0, data.length);
			if (data.length % 2 != 0)
				write(0);
			return this;
		}
	}
}
