// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// what the shared appender list of Logger holds.
package com.google.code.microlog4android.appender;

import java.io.IOException;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

public interface Appender {

	void open() throws IOException;

	void close() throws IOException;

	void doLog(String clientID, String name, long time, Level level, Object message, Throwable t);

	void clear();

	boolean isLogOpen();

	long getLogSize();

	void setFormatter(Formatter formatter);

	Formatter getFormatter();
}
