/*
 * Replaces the process-wide uncaught-exception handler with one that records a crash and restarts
 * the app. On an uncaught throwable it logs a description, stores a short trace, classifies the
 * cause and saves it through LoggingUtils, where the next launch picks it up. The handler it
 * displaced is kept so it can be put back.
 */
package com.calvinix.reports;

import android.app.Activity;

import com.google.code.microlog4android.Logger;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;

public class ProblemHandler implements Thread.UncaughtExceptionHandler, Runnable
{
   private static final Class<?> clazz = ProblemHandler.class;

   /**
    * Captured when the object is built, before setAsHandler installs this one, so it holds the
    * handler in place at that moment.
    */
   private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
   private Logger logger;
   private Activity activity;
   
   public ProblemHandler(Activity activity, Logger logger)
   {
      if (defaultUEH == null)
      {
         System.out.println("Could not get the default UncaughtExceptionHandler");
      }
      
      this.activity = activity;
      this.logger   = logger;
   }
   
   /**
    * Requires an activity because the crash path restarts through it.
    */
   public void setAsHandler()
   {
      if (activity == null)
         throw new NullPointerException();
      
      Thread.setDefaultUncaughtExceptionHandler(this);
   }
   
   public void restoreDefaultHandler()
   {
      if (defaultUEH != null)
      {
         Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
      }
   }
   
   public void setActivity(Activity activity)
   {
      this.activity = activity;
   }
   
   /**
    * Puts the captured handler back if this object is collected.
    */
   @Override
   protected void finalize() throws Throwable
   {
      restoreDefaultHandler();
      super.finalize();
   }

   @Override
   public void run() {}
   
   /**
    * The trace and cause are written with commit() before restartNow is called. OutOfMemoryError
    * is tested first, so a description naming both it and an org.jupnp. class counts as OOM.
    */
   @Override
   public void uncaughtException(Thread thread, Throwable ex)
   {
      String description = getDescription(ex);
      logger.error("CalviNix has crashed: " +ex.toString());
      LoggerWrap.getLogger(clazz).error(description);
      
      LoggingUtils.storeCrashTrace(ex);

      int cause = LoggingUtils.CRASH_CAUSE_OTHER;
      if (description.contains("java.lang.OutOfMemoryError"))
         cause = LoggingUtils.CRASH_CAUSE_OOM;
      else if (description.contains("org.jupnp."))
         cause = LoggingUtils.CRASH_CAUSE_CLING;
      
      LoggingUtils.markAsCrashed(cause);
      
      // The exception is not passed on to the captured default handler.
      CommonUtils.restartNow(activity, false);
   }

   /**
    * Returns null for null input; otherwise returns a header with the process and thread ids,
    * followed by the printed throwable when throwableToString gives one.
    */
   public static String getDescription( Throwable t )
   {
      if ( t == null )
      {
         return null;
      }
      
      String error = "[PID " + android.os.Process.myPid() + ", TID " + android.os.Process.myTid() + "] Uncaught exception:\n";

      String exception = IOUtils.throwableToString(t);
      if ( exception != null )
      {
         error += exception;
      }
      
      return error;
   }
}
