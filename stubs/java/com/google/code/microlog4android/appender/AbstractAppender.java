// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// the base of appenders. It holds the formatter (a PatternFormatter with its default pattern until
// setFormatter) and the open flag; subclasses write the formatted events.
package com.google.code.microlog4android.appender;

import java.io.IOException;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;
import com.google.code.microlog4android.format.PatternFormatter;

public abstract class AbstractAppender implements Appender {

	protected Formatter formatter = new PatternFormatter();

	protected boolean logOpen;

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract void doLog(String clientID, String name, long time, Level level, Object message, Throwable t);

	public abstract void clear();

	public abstract long getLogSize();

	public boolean isLogOpen() {
		return logOpen;
	}

	public void setFormatter(Formatter formatter) {
		if (formatter == null) {
			throw new IllegalArgumentException("The formatter must not be null.");
		}
		this.formatter = formatter;
	}

	public Formatter getFormatter() {
		return formatter;
	}
}
