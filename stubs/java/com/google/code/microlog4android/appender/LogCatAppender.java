// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// writes each formatted event to android.util.Log, at the priority of its level, tagged with the
// logger's simple name.
package com.google.code.microlog4android.appender;

import java.io.IOException;

import android.util.Log;

import com.google.code.microlog4android.Level;

public class LogCatAppender extends AbstractAppender {

	public void open() throws IOException {
		logOpen = true;
	}

	public void close() throws IOException {
		logOpen = false;
	}

	public void doLog(String clientID, String name, long time, Level level, Object message, Throwable t) {
		if (!logOpen) {
			return;
		}
		String tag = name == null || name.length() == 0 ? clientID : name.substring(name.lastIndexOf('.') + 1);
		String text = formatter.format(clientID, name, time, level, message, t);
		if (level == Level.DEBUG) {
			Log.d(tag, text);
		} else if (level == Level.INFO) {
			Log.i(tag, text);
		} else if (level == Level.WARN) {
			Log.w(tag, text);
		} else {
			Log.e(tag, text);
		}
	}

	public void clear() {
	}

	public long getLogSize() {
		return -1;
	}
}
