package com.calvinix.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.appender.AbstractAppender;
import com.calvinix.CalviNixApplication;

/**
 * Microlog appender that writes the formatted events to a file in the app's internal files
 * folder (CalviNixApplication.APP_HOME_DIR), where the log sender reads and clears it.
 */
public class BuiltInFileAppender extends AbstractAppender {

	private String fileName;
	private boolean append = false;
	private File file;
	private PrintWriter writer;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	@Override
	public synchronized void open() throws IOException {
		file = new File(CalviNixApplication.APP_HOME_DIR + fileName);
		writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append)));
		logOpen = true;
	}

	@Override
	public synchronized void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
		logOpen = false;
	}

	@Override
	public synchronized void doLog(String clientID, String name, long time, Level level, Object message, Throwable t) {
		if (logOpen && writer != null) {
			writer.println(formatter.format(clientID, name, time, level, message, t));
			writer.flush();
		}
	}

	/**
	 * Empties the log file; an open log goes on writing to the emptied file.
	 */
	@Override
	public synchronized void clear() {
		if (file == null) {
			return;
		}
		try {
			new FileOutputStream(file, false).close();
			if (writer != null) {
				writer.close();
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
			}
		} catch (IOException e) {
		}
	}

	@Override
	public synchronized long getLogSize() {
		return file == null ? -1 : file.length();
	}
}
