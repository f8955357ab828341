// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// a named logger. The appender list is static, shared by every logger; on the first log event,
// if that list is still empty, a LogCatAppender is added. A logger without its own level uses the
// root logger's level.
package com.google.code.microlog4android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.code.microlog4android.appender.Appender;
import com.google.code.microlog4android.appender.LogCatAppender;
import com.google.code.microlog4android.repository.DefaultLoggerRepository;

public class Logger {

	private static final List<Appender> appenderList = new ArrayList<Appender>();
	private static boolean firstLogEvent = true;
	private static final String CLIENT_ID = "Microlog";
	private static final long startTime = System.currentTimeMillis();

	private final String name;
	private Level level;

	public Logger(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	public Level getEffectiveLevel() {
		if (level != null) {
			return level;
		}
		Level rootLevel = DefaultLoggerRepository.INSTANCE.getRootLogger().level;
		return rootLevel != null ? rootLevel : Level.DEBUG;
	}

	public void addAppender(Appender appender) {
		synchronized (appenderList) {
			if (!appenderList.contains(appender)) {
				appenderList.add(appender);
			}
		}
	}

	public void removeAppender(Appender appender) {
		synchronized (appenderList) {
			appenderList.remove(appender);
		}
	}

	public void removeAllAppenders() {
		synchronized (appenderList) {
			appenderList.clear();
		}
	}

	public int getNumberOfAppenders() {
		synchronized (appenderList) {
			return appenderList.size();
		}
	}

	public void log(Level level, Object message) {
		log(level, message, null);
	}

	public void log(Level level, Object message, Throwable t) {
		if (level.toInt() < getEffectiveLevel().toInt()) {
			return;
		}
		List<Appender> appenders;
		synchronized (appenderList) {
			if (firstLogEvent) {
				if (appenderList.isEmpty()) {
					appenderList.add(new LogCatAppender());
				}
				firstLogEvent = false;
			}
			appenders = new ArrayList<Appender>(appenderList);
		}
		long time = System.currentTimeMillis() - startTime;
		for (Appender appender : appenders) {
			if (!appender.isLogOpen()) {
				try {
					appender.open();
				} catch (IOException e) {
					continue;
				}
			}
			appender.doLog(CLIENT_ID, name, time, level, message, t);
		}
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void warn(Object message) {
		log(Level.WARN, message, null);
	}

	public void error(Object message) {
		log(Level.ERROR, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.ERROR, message, t);
	}

	/** Closes every appender (the list is shared, so this closes them for all loggers). */
	public void close() throws IOException {
		List<Appender> appenders;
		synchronized (appenderList) {
			appenders = new ArrayList<Appender>(appenderList);
		}
		for (Appender appender : appenders) {
			appender.close();
		}
	}

	/** Closes and forgets every appender, and lets the next log event add the default again. */
	static void resetAppenders() {
		List<Appender> appenders;
		synchronized (appenderList) {
			appenders = new ArrayList<Appender>(appenderList);
			appenderList.clear();
			firstLogEvent = true;
		}
		for (Appender appender : appenders) {
			try {
				appender.close();
			} catch (IOException e) {
				// nothing left to do with a failed appender
			}
		}
	}
}
