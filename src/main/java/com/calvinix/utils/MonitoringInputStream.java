/*
 * Wraps a stream so each read or skip first checks the run flag, then adds its byte count to a
 * total that goes to the handler once it has grown by at least stepBytes.
 */
package com.calvinix.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stream wrapper that reports the bytes read so far to a ProgressHandler every stepBytes, and
 * stops with IOUtils.OperationCanceledException once run turns false (the user cancelled).
 */
public class MonitoringInputStream extends FilterInputStream {

	private final ProgressHandler handler;
	private final int stepBytes;
	private final AtomicBoolean run;
	private int bytesRead = 0;
	private int lastReported = 0;

	/**
	 * handler must not be null, because setMax is called on it at once; a null run never cancels.
	 */
	public MonitoringInputStream(InputStream in, int totalSize, ProgressHandler handler, int stepBytes, AtomicBoolean run) {
		super(in);
		this.handler = handler;
		this.stepBytes = stepBytes;
		this.run = run;
		handler.setMax(totalSize);
	}

	@Override
	public int read() throws IOException {
		// The flag is checked before the read, so a read that is already blocked is not stopped.
		checkRunning();
		int b = super.read();
		if (b >= 0) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		checkRunning();
		int n = super.read(buffer, offset, length);
		if (n > 0) {
			count(n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		checkRunning();
		long skipped = super.skip(n);
		if (skipped > 0) {
			count((int) skipped);
		}
		return skipped;
	}

	private void checkRunning() throws IOException {
		if (run != null && !run.get()) {
			throw new IOUtils.OperationCanceledException();
		}
	}

	private void count(int n) {
		bytesRead += n;
		// With stepBytes 1000, reads of 600 then 600 report nothing, then 1200; a last part
		// smaller than a step is never reported.
		if (bytesRead - lastReported >= stepBytes) {
			lastReported = bytesRead;
			handler.setProgress(bytesRead);
		}
	}
}
