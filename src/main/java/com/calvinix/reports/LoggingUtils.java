/*
 * Gathers diagnostics for problem reports and keeps crash bookkeeping across launches. The logcat
 * main and events buffers are dumped to files or merged line by line into a compressed report
 * stream. A private preferences file holds the crash cause, a running flag, the last launched
 * revision and a short crash trace. The uncaught-exception path writes the cause and trace, and
 * properShutdownVerification reads and clears the cause on the next start to pick a report prompt.
 * The crashMe methods raise failures on demand.
 */
package com.calvinix.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;

import com.calvinix.CalviNixApplication;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

public class LoggingUtils {
	static final String KEY_CRASHTRACE = "CrashTrace";
	static final String KEY_APPCRASHED = "AppCrashed";
	static final String KEY_LASTVERSION = "LastLaunchedVersion";
	static final String KEY_APPRUNNING = "AppRunning";
	
	private static final String LOGCAT_MAIN_FILTERSPEC =
		"MillennialMediaAdSDK:S GoogleAnalyticsTracker:S inmobiandroidwebsdk:S StatusBar:S AlarmManager:S " +
		"Sensors:E Microlog.FileAppender:E KeyguardViewMediator:W BatteryService:S Tethering:S dalvikvm:I WifiStateTracker:I WifiService:I global:W *:D";
	
	private static final String LOGCAT_MAIN_COMMAND_CONTINUOUS = "logcat -v time -b main " + LOGCAT_MAIN_FILTERSPEC;
	/**
	 * -d dumps and exits instead of following the log; -t 1000 limits the dump to the last 1000
	 * lines and is added only on SDK versions above 7.
	 */
	private static final String LOGCAT_MAIN_COMMAND = "logcat -d -v time -b main " + ((Build.VERSION.SDK_INT > 7)?"-t 1000 ":"") + LOGCAT_MAIN_FILTERSPEC;

	private static final String LOGCAT_EVENTS_FILTERSPEC =
		"battery_level:S notification_cancel:S sync:S sync_details:S google_http_request:S " +
		"power_screen_broadcast_send:S power_screen_state:S dvm_gc_info:S force_gc:S dvm_gc_madvise_info:S *:D";
	
	private static final String LOGCAT_EVENTS_COMMAND_CONTINUOUS = "logcat -v time -b events " + LOGCAT_EVENTS_FILTERSPEC;
	/**
	 * Same layout for the events buffer, capped at 2000 lines.
	 */
	private static final String LOGCAT_EVENTS_COMMAND = "logcat -d -v time -b events " + ((Build.VERSION.SDK_INT > 7)?"-t 2000 ":"") + LOGCAT_EVENTS_FILTERSPEC;

	
	/**
	 * Writes both dumps to storage under one timestamped prefix and returns a wildcard naming
	 * them; for example, prefix logcat123 yields logcat123main.txt and logcat123events.txt, and
	 * the method returns logcat123*.txt.
	 */
	public static String dumpLogCat()
	{
		String logName = "logcat" + System.currentTimeMillis();
		IOUtils.writeToSD(logName + "main.txt", IOUtils.getNativeCommandInputStream(LOGCAT_MAIN_COMMAND));
		IOUtils.writeToSD(logName + "events.txt", IOUtils.getNativeCommandInputStream(LOGCAT_EVENTS_COMMAND));

		return logName + "*.txt";
	}

	/**
	 * A Reader only in type: callers use readLine, which merges the two dumps, while read(char[],
	 * int, int) always throws.
	 */
	private static class FilteredCombinedLogCatReader extends Reader
	{
		BufferedReader mainReader;
		BufferedReader eventsReader;
		
		/**
		 * One buffered line per stream; null means the next call must read a new line from that
		 * stream.
		 */
		String lastMainLine = null;
		String lastEventsLine = null;

		public FilteredCombinedLogCatReader()
		{
			mainReader = new BufferedReader(new InputStreamReader(IOUtils.getNativeCommandInputStream(LOGCAT_MAIN_COMMAND)));
			eventsReader = new BufferedReader(new InputStreamReader(IOUtils.getNativeCommandInputStream(LOGCAT_EVENTS_COMMAND)));
		}

		@Override
		public void close() throws IOException
		{
			mainReader.close();
			eventsReader.close();
		}

		@Override
		public int read(char[] buf, int offset, int count)
				throws IOException
		{
			throw new IOException("read is not implemented in FilteredCombinedLogCatReader!");
		}
		
		// Merges both logs, returning the line that sorts first
		public String readLine() throws IOException
		{
			String result = null;

			if (lastMainLine == null)
				lastMainLine = mainReader.readLine();
			
			if (lastEventsLine == null)
				lastEventsLine = eventsReader.readLine();
			
			// With -v time each line starts with its timestamp, so string order follows time
			// order. If a main line is one second later than the pending events line, the events
			// line is returned and the main line stays buffered for the next call.
			if (lastMainLine == null)
			{
				if (lastEventsLine == null)
					return null;
				else
					result = lastEventsLine;
			}
			else
			{
				if (lastEventsLine == null)
					result = lastMainLine;
				else
					result = (lastMainLine.compareTo(lastEventsLine) < 0) ? lastMainLine : lastEventsLine;
			}

			// Reference comparison tells which stream supplied result; on equal text compareTo
			// picked the events line, so that buffer is the one cleared.
			if (result == lastMainLine)
				lastMainLine = null;
			else
				lastEventsLine = null;

			return result;
		}
	}
	
	/**
	 * Appends a LogCat section to the caller's stream and flushes it without closing it. A read
	 * error ends the listing early, and any other failure is swallowed.
	 */
	public static void dumpReportForSubmission(DeflaterOutputStream dos)
	{
		try
		{
			FilteredCombinedLogCatReader logCatReader;

			dos.write("\n===== LogCat =====\n".getBytes());
			
			logCatReader = new FilteredCombinedLogCatReader();
			
			try
			{
				// The PID lets a reader pick this process's lines out of the merged log.
				dos.write(("PID: " + android.os.Process.myPid() + "\n").getBytes());
				
				byte[] newline = "\n".getBytes();
				
				while (true)
				{
					String line = logCatReader.readLine();
					
					if (line == null)
						break;

					dos.write(line.getBytes());					
					dos.write(newline);
				}
			}
			catch (IOException e)
			{}
			finally
			{
				try { logCatReader.close(); }
				catch (IOException e0) {}
			}
			
			dos.flush();
		}
		catch (Exception e) {}
	}

	/**
	 * Crash cause values stored under KEY_APPCRASHED; CRASH_ABSENT is also the default when
	 * nothing is stored.
	 */
	static final int CRASH_ABSENT = -1;
	static final int CRASH_CAUSE_OTHER = 0;
	static final int CRASH_CAUSE_CLING = 1;
	static final int CRASH_CAUSE_OOM = 2;
	
	/**
	 * Writes to a file in the logcat folder on external storage, creating parent folders first;
	 * write(String) flushes after each call.
	 */
	private static class LogcatFileWriter extends Writer
	{
		File file = null;
		FileWriter filewriter = null;
		
		public LogcatFileWriter(String filename) throws IOException
		{
			file = new File(IOUtils.EXTERNAL_PATH + "logcat/" + filename);
			
			if (! file.exists())
				file.getParentFile().mkdirs();
			
			filewriter = new FileWriter(file);
		}

		@Override
		public void close() throws IOException
		{
			flush();
			filewriter.close();
		}

		@Override
		public void flush() throws IOException
		{
			filewriter.flush();
		}
		
		@Override
		public void write(char[] buf, int offset, int count) throws IOException
		{
			filewriter.write(buf, offset, count);
		}

		@Override
		public void write(String str) throws IOException
		{
			filewriter.write(str);
			filewriter.flush();
		}
	}
	
	/**
	 * Creates or truncates the file logcat/main and closes it straight away.
	 */
	public static void startWritingLogcatOutputToFiles() throws IOException
	{
		new LogcatFileWriter("main").close();
	}
	
	/**
	 * true stores CRASH_CAUSE_OTHER and false clears the cause; returns whether any crash cause
	 * was stored before.
	 */
	public static boolean markAsCrashed(boolean crashed)
	{
		int result = crashed ? markAsCrashed(CRASH_CAUSE_OTHER) : markAsCrashed(CRASH_ABSENT);
		
		return result != CRASH_ABSENT;
	}
	
	/**
	 * Writes the new cause with commit() and returns the value it replaced, or CRASH_ABSENT if
	 * none was stored.
	 */
	public static int markAsCrashed(int crashcause)
	{
		SharedPreferences sp = CalviNixApplication.instance.getSharedPreferences("CalviNix-Security", Context.MODE_PRIVATE);
		int oldValue = sp.getInt(KEY_APPCRASHED, CRASH_ABSENT);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(KEY_APPCRASHED, crashcause);
		ed.commit();
		
		return oldValue;
	}
	
	public static boolean markAppRunning(boolean running)
	{
		SharedPreferences sp = CalviNixApplication.instance.getSharedPreferences("CalviNix-Security", Context.MODE_PRIVATE);
		boolean oldValue = sp.getBoolean(KEY_APPRUNNING, false);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(KEY_APPRUNNING, running);
		ed.commit();
		
		return oldValue;
	}

	/**
	 * Compares the stored revision with CommonUtils.revision and saves the current one when they
	 * differ, so only the first call after a change returns true; with nothing stored, the default
	 * "0" is compared.
	 */
	public static boolean hasAppRevisionChanged()
	{
		SharedPreferences sp = CalviNixApplication.instance.getSharedPreferences("CalviNix-Security", Context.MODE_PRIVATE);
		String oldValue = sp.getString(KEY_LASTVERSION, "0");

		boolean result = ! oldValue.equals(CommonUtils.revision);
		
		if (result)
		{
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(KEY_LASTVERSION, CommonUtils.revision);
			ed.commit();
		}
		
		return result;
	}
	
	/**
	 * Called at start-up: clears the running flag, records the current revision, and reads and
	 * clears the crash cause so its report prompt is shown once. The causes other, CLING and OOM
	 * map to prompt codes 1, 2 and 3.
	 */
	public static boolean properShutdownVerification(Activity activity)
	{
		// The running flag is reset, but its previous value is not evaluated
		markAppRunning(false);
		boolean lastShutdownProper = true;
		boolean revisionChanged = hasAppRevisionChanged();

		boolean result = lastShutdownProper || revisionChanged;
		
		// Passing CRASH_ABSENT both clears the stored cause and returns the one left by the
		// previous run.
		switch (markAsCrashed(CRASH_ABSENT))
		{
			case CRASH_CAUSE_OTHER:
				ProblemReporter.showReportSubmissionPrompt(activity, 1);
				break;
				
			case CRASH_CAUSE_CLING:
				ProblemReporter.showReportSubmissionPrompt(activity, 2);
				break;
				
			case CRASH_CAUSE_OOM:
				ProblemReporter.showReportSubmissionPrompt(activity, 3);
				break;
				
			case CRASH_ABSENT:
			default:
				break;
		}
		
		// Prompt 0 is shown only when result is false.
		if (! result)
			ProblemReporter.showReportSubmissionPrompt(activity, 0);
		
		return result;
	}

	/**
	 * Prefixes the trace with the top activity's simple name, or with the current tab tag when no
	 * activity is on top; if that lookup throws, the prefix is left out.
	 */
	public static String getShortStackTrace(Throwable t)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
	        Activity topActivity = CommonUtils.getTopActivity();
	        if (topActivity != null)
	        {
	            sb.append( topActivity.getClass().getSimpleName() + ": ");
	        }
	        else
	        {
           sb.append( MainTabActivity.tabHost.getCurrentTabTag() + ": ");
	        }
        
		}
		catch (Exception e) {}

		// Walks the cause chain so that only the innermost throwable is printed.
		for (Throwable tt = t.getCause(); tt != null; tt = t.getCause()) { t = tt; }
		sb.append(IOUtils.throwableToString(t));
		
		return sb.toString();
	}
	
	/**
	 * Overwrites any trace from an earlier crash; restoreStackTrace returns null until one is
	 * stored.
	 */
	public static void storeCrashTrace(Throwable t)
	{
		SharedPreferences sp = CalviNixApplication.instance.getSharedPreferences("CalviNix-Security", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(KEY_CRASHTRACE, getShortStackTrace(t));
		ed.commit();
	}
	
	public static String restoreStackTrace()
	{
		SharedPreferences sp = CalviNixApplication.instance.getSharedPreferences("CalviNix-Security", Context.MODE_PRIVATE);
		return sp.getString(KEY_CRASHTRACE, null);
	}
	
	/**
	 * Throws ArithmeticException on the calling thread through integer division by zero.
	 */
	public static void crashMe()
	{
		@SuppressWarnings("unused")
		int i = 1 / 0;
	}

	/**
	 * Same failure after 1.5 s on a new thread, so it reaches the uncaught-exception handling of
	 * that thread.
	 */
	public static void crashMeInThread()
	{
		new Thread() {
			@Override
			public void run()
			{
				SystemClock.sleep(1500);
				int i = 1 / 0;
			}
		}.start();
	}

	
	/**
	 * Downloads the same image 100 times and keeps every bitmap in the list, so none of them can
	 * be collected while the thread runs.
	 */
	public static void crashMeWithBitmaps()
	{
		new Thread() {
			@Override
			public void run()
			{
				ArrayList<Bitmap> bms = new ArrayList<Bitmap>(100);
				
				for (int i = 0; i < 100; i++)
				{
					bms.add(IOUtils.getBitmapFromUrl("http://images.example/photos/sample.jpg", 0, 0));
				}
				
			}
		}.start();
	}
}
