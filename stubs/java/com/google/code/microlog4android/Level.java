// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// the log levels, ordered from DEBUG to FATAL.
package com.google.code.microlog4android;

public final class Level {

	public static final Level DEBUG = new Level(1, "DEBUG");
	public static final Level INFO = new Level(2, "INFO");
	public static final Level WARN = new Level(3, "WARN");
	public static final Level ERROR = new Level(4, "ERROR");
	public static final Level FATAL = new Level(5, "FATAL");

	private final int intValue;
	private final String name;

	private Level(int intValue, String name) {
		this.intValue = intValue;
		this.name = name;
	}

	public int toInt() {
		return intValue;
	}

	public String toString() {
		return name;
	}
}
