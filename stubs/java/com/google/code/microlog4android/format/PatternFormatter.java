// Stand-in for microlog4android (com.google.code.microlog4android, not served on Maven Central):
// a Formatter driven by a pattern. Conversions: %d (date; {ISO8601} = yyyy-MM-dd HH:mm:ss,SSS,
// also {ABSOLUTE}, {DATE} or a SimpleDateFormat pattern), %P level, %c logger name ({n} = last n
// parts), %i client id, %m message, %T throwable with its stack trace, %t thread name,
// %r time since start in ms, %% a percent sign. Other text is copied.
package com.google.code.microlog4android.format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.code.microlog4android.Level;

public class PatternFormatter implements Formatter {

	public static final String DEFAULT_CONVERSION_PATTERN = "%r %c{1} [%P] %m %T";

	private String pattern = DEFAULT_CONVERSION_PATTERN;

	public void setPattern(String pattern) {
		if (pattern == null) {
			throw new IllegalArgumentException("The pattern must not be null.");
		}
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}

	public String format(String clientID, String name, long time, Level level, Object message, Throwable t) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int n = pattern.length();
		while (i < n) {
			char c = pattern.charAt(i);
			if (c != '%' || i + 1 >= n) {
				sb.append(c);
				i++;
				continue;
			}
			char conv = pattern.charAt(i + 1);
			i += 2;
			String option = null;
			if (i < n && pattern.charAt(i) == '{') {
				int end = pattern.indexOf('}', i);
				if (end > 0) {
					option = pattern.substring(i + 1, end);
					i = end + 1;
				}
			}
			switch (conv) {
				case 'd':
					sb.append(formatDate(option));
					break;
				case 'P':
					sb.append(level);
					break;
				case 'c':
					sb.append(formatName(name, option));
					break;
				case 'i':
					sb.append(clientID);
					break;
				case 'm':
					sb.append(message);
					break;
				case 'T':
					if (t != null) {
						StringWriter sw = new StringWriter();
						t.printStackTrace(new PrintWriter(sw));
						sb.append(sw.toString());
					}
					break;
				case 't':
					sb.append(Thread.currentThread().getName());
					break;
				case 'r':
					sb.append(time);
					break;
				case '%':
					sb.append('%');
					break;
				default:
					sb.append('%').append(conv);
					if (option != null) {
						sb.append('{').append(option).append('}');
					}
			}
		}
		return sb.toString();
	}

	private static String formatDate(String option) {
		String format;
		if (option == null || option.equals("ISO8601")) {
			format = "yyyy-MM-dd HH:mm:ss,SSS";
		} else if (option.equals("ABSOLUTE")) {
			format = "HH:mm:ss,SSS";
		} else if (option.equals("DATE")) {
			format = "dd MMM yyyy HH:mm:ss,SSS";
		} else {
			format = option;
		}
		return new SimpleDateFormat(format).format(new Date());
	}

	private static String formatName(String name, String option) {
		if (name == null || option == null) {
			return name;
		}
		int parts;
		try {
			parts = Integer.parseInt(option);
		} catch (NumberFormatException e) {
			return name;
		}
		int pos = name.length();
		for (int k = 0; k < parts && pos > 0; k++) {
			pos = name.lastIndexOf('.', pos - 1);
			if (pos < 0) {
				return name;
			}
		}
		return name.substring(pos + 1);
	}
}
