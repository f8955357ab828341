// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// hands out loggers from the DefaultLoggerRepository; getLogger() is the root logger.
package com.google.code.microlog4android;

import com.google.code.microlog4android.repository.DefaultLoggerRepository;

public class LoggerFactory {

	public static Logger getLogger() {
		return DefaultLoggerRepository.INSTANCE.getRootLogger();
	}

	public static Logger getLogger(String name) {
		return DefaultLoggerRepository.INSTANCE.getLogger(name);
	}

	public static Logger getLogger(Class<?> clazz) {
		return DefaultLoggerRepository.INSTANCE.getLogger(clazz.getName());
	}

	/** Closes all appenders and empties the shared appender list. */
	public static void shutdown() {
		Logger.resetAppenders();
	}
}
