// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// the one repository of named loggers, with the root logger.
package com.google.code.microlog4android.repository;

import java.util.HashMap;
import java.util.Map;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;

public class DefaultLoggerRepository {

	public static final DefaultLoggerRepository INSTANCE = new DefaultLoggerRepository();

	private final Logger rootLogger;
	private final Map<String, Logger> loggers = new HashMap<String, Logger>();

	private DefaultLoggerRepository() {
		rootLogger = new Logger("");
		rootLogger.setLevel(Level.DEBUG);
	}

	public Logger getRootLogger() {
		return rootLogger;
	}

	public synchronized Logger getLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			logger = new Logger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
}
