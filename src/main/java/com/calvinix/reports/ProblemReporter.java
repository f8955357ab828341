/*
 * Shows a dialog after a crash or an improper shutdown and, when the user agrees, sends a log with
 * the stored stack trace through CommonUtils.sendLog. Callers use a static
 * showReportSubmissionPrompt, which posts a new instance to the activity's UI thread, and run then
 * builds the dialog from the event code. The constructor writes the activity into a static field
 * that the dialog and its button handlers read later, so each new instance replaces the activity
 * for any earlier instance still waiting to run.
 */
package com.calvinix.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;

/**
 * Handles errors in Zappo and allows the user to voluntarily send
 * an error report for developers to see.
 */
public class ProblemReporter implements Runnable {
    /**
     * Event codes passed to the constructor. The message switch maps them to text, and any value
     * outside 1 to 3, including EVENT_BAD_SHUTDOWN, gets the improper-shutdown text.
     */
    public static final int EVENT_BAD_SHUTDOWN = 0;
    public static final int EVENT_CRASH = 1;
    public static final int EVENT_CRASH_CLING = 2;
    public static final int EVENT_CRASH_OOM = 3;
    /**
     * Static, so the activity from the most recently constructed reporter is the one the dialog,
     * its handlers and the email launcher use.
     */
    static Activity activity = null;
    private int event;

    public ProblemReporter(Activity activity, int event) {
        ProblemReporter.activity = activity;
        this.event = event;
    }

    /**
     * Do not call this directly. Use showReportSubmissionPrompt
     */
    @Override
    public void run() {
        // Reached on the UI thread because both public helpers post this object through
        // runOnUiThread, and building and showing a dialog has to happen there.
        showSendReportPrompt();
    }

    /**
     * Shows the report prompt for the given event on the UI thread.
     */
    public static void showReportSubmissionPrompt(Activity activity, int event) {
        activity.runOnUiThread(new ProblemReporter(activity, event));
    }

    /**
     * Shows the report prompt for an improper shutdown on the UI thread.
     */
    public static void showReportSubmissionPrompt(Activity activity) {
        // Same as the two-argument form with EVENT_BAD_SHUTDOWN, which lands in the default branch
        // of the message switch.
        activity.runOnUiThread(new ProblemReporter(activity, EVENT_BAD_SHUTDOWN));
    }

    private void launchEmailActivity(String filename) {
        if (filename != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crashreports@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crash Report for CalviNix for Android");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Here is a crash report from my " + Build.MODEL);
            emailIntent.setType("message/rfc822");

            if (filename != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
            }

            try {
                // If no app can take the chooser intent, the ActivityNotFoundException is caught
                // and a long toast asks the user to set up email, so nothing is thrown to the
                // caller.
                activity.startActivity(Intent.createChooser(emailIntent, CommonUtils.getStringFromRes("PRChooseEmailApp")));
                Thread.yield();
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(activity, CommonUtils.getStringFromRes("PRConfigureEmail"), Toast.LENGTH_LONG).show();
            }

            int index = filename.lastIndexOf('/');
            if (index >= 0) {
                String oldFilename = filename.substring(index + 1);
            }
        }
    }

    /**
     * Shows a dialog describing the event. Except for out-of-memory crashes, the OK button
     * sends the log together with the stored stack trace.
     */
    private void showSendReportPrompt() {
        // Wrapping the activity in a ContextThemeWrapper makes the builder use Theme_Dialog rather
        // than the activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Dialog));
        builder.setTitle(CommonUtils.getStringFromRes("PRHelpImprove"));
        final String message;

        switch (event) {
            case EVENT_CRASH:
                message = CommonUtils.getStringFromRes("PRAppCrashed");
                break;

            // EVENT_CRASH_CLING shows the same generic crash text as EVENT_CRASH.
            case EVENT_CRASH_CLING:
                message = CommonUtils.getStringFromRes("PRAppCrashed");
                break;

            case EVENT_CRASH_OOM:
                message = CommonUtils.getStringFromRes("PRCrashedOOM");
                break;

            default:
                message = CommonUtils.getStringFromRes("PRImproperShutdown");
        }

        builder.setMessage(message)
                .setCancelable(true);

        // Out-of-memory crashes get only a dismiss button, so no log is sent for them. All other
        // events get OK, which sends the log, and Cancel.
        if (event == EVENT_CRASH_OOM) {
            builder.setNegativeButton(CommonUtils.getStringFromRes("PROk"), new NoFastClick.DialogInterfaceOnClickListener() {
                @Override
                public void doOnClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        else {
            builder.setPositiveButton(CommonUtils.getStringFromRes("PROk"), new NoFastClick.DialogInterfaceOnClickListener() {
                @Override
                public void doOnClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // The header holds the first element of the array from loadUser, the device
                    // model and CommonUtils.revision, followed by the stack trace restored by
                    // LoggingUtils. The dialog is cancelled first, so it is closed before the log
                    // is built.
                    final String logMsg = String.format("Log after crash report from user %1$s (device: %2$s, revision: %3$s).\n\n",
                            CommonUtils.loadUser(activity)[0],
                            Build.MODEL,
                            CommonUtils.revision) + "Cause:\n" + LoggingUtils.restoreStackTrace();
                    CommonUtils.sendLog(logMsg, activity, "both");
                }
            });
            builder.setNegativeButton(CommonUtils.getStringFromRes("PRCancel"), new NoFastClick.DialogInterfaceOnClickListener() {
                @Override
                public void doOnClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        builder.create().show();
    }
}
