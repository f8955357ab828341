/*
 * Runs a SOAP call on a worker thread while the caller blocks on it, and turns each timeout into a
 * yes/no prompt on the UI thread. The worker loops on WebServiceCall.callWebMethodStep2. On a
 * TIMEOUT it posts HANDLER_RETRY through whichever activity handler exists, then polls the shared
 * action field until the prompt calls retry() or finish(). The prompt may double timeout before a
 * retry, so later attempts wait longer. The caller gets the last response once the worker ends,
 * which happens on a non-timeout result, a cleared keepWorking flag or a FINISH answer.
 */
package com.calvinix.network.ws;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.os.SystemClock;

import com.google.code.microlog4android.Level;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.activities.CalviNixActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.concurrent.atomic.AtomicBoolean;

import org.ksoap2.serialization.SoapObject;

public class WebServiceCallUIWrapper
{
    protected static final Class<?> clazz = WebServiceCallUIWrapper.class;

    public static final int HANDLER_CLEAR = Integer.MIN_VALUE + 1;
    public static final int HANDLER_RETRY = Integer.MIN_VALUE;
    
    /**
     * Values of action: WAIT while the prompt is open, then RETRY or FINISH once the user answers.
     */
    private static final int WAIT   = 0;
    private static final int RETRY  = 1;
    private static final int FINISH = 2;
    
    /**
     * Written by the worker thread and read by callWebMethod after join(), which makes the
     * worker's last write visible to the caller.
     */
    Pair<SoapObject, WebServiceCall.CallStatus> response = null;
    
    /**
     * Passed to each call attempt; showWSTimeoutDialog may raise it between attempts.
     */
    public int timeout;

    private int action;
    
    /**
     * Lets the anonymous Thread below pass the wrapper itself, since this inside run() would be
     * the thread.
     */
    public WebServiceCallUIWrapper instance = this; 
    
    public WebServiceCallUIWrapper(int timeout)
    {
        this.timeout = timeout;
    }
    
    /**
     * Blocks the calling thread until the worker ends. If the loop stops on FINISH or a cleared
     * keepWorking flag, the returned pair still carries TIMEOUT status. If the caller is
     * interrupted, the wait ends early and whatever response holds then is returned, which is null
     * if no attempt has finished.
     */
    public Pair<SoapObject, WebServiceCall.CallStatus> callWebMethod(final SoapObject request, final String directory, final AtomicBoolean keepWorking)
    {
        Thread t = new Thread("WebServiceCallUIWrapper | Thread") {
            @Override
            public void run()
            {
                // Prefers MainTabActivity's handler and falls back to CalviNixActivity's when the
                // first is null.
                Handler connectionRetryHandler = (MainTabActivity.connectionRetryHandler != null) ? MainTabActivity.connectionRetryHandler : CalviNixActivity.connectionRetryHandler;
                
                // Each pass makes a fresh attempt with the current timeout; any status other than
                // TIMEOUT ends the loop with that response.
                while ((response = WebServiceCall.callWebMethodStep2(request, directory, timeout, keepWorking)).second == WebServiceCall.CallStatus.TIMEOUT)
                {
                    LoggerWrap.getLogger(clazz).log(Level.INFO, "Timeout in callWebMethod: " + request.toString());
                    
                    // Reset before the prompt is posted, so an answer given quickly is not
                    // overwritten afterwards.
                    action = WAIT;
                    
                    // A cleared keepWorking stops retries without prompting.
                    if ( ! keepWorking.get()) break;

                    // Posts to the handler's thread, where handleMessage shows the prompt for this
                    // wrapper.
                    connectionRetryHandler.sendEmptyMessage(instance, HANDLER_RETRY);

                    // Wait until the user decides to retry or to give up
                    while (action == WAIT)
                    {
                        // Polls every 100 ms; retry() or finish() from the prompt changes action
                        // and releases the loop.
                        SystemClock.sleep(100);
                    }

                    // RETRY falls through to the loop condition, which repeats the call.
                    if (action == FINISH)
                        break;
                }
            }
        };
        
        t.start();
        
        try          { t.join(); }
        catch (InterruptedException e) {}

        return response;
    }
    
    /**
     * Called from the prompt's positive button; it lets the worker make another attempt.
     */
    public void retry()
    {
        action = RETRY;
    }
    
    /**
     * Ends the worker's loop and tells the handler to drop its stored wrapper; when neither
     * activity has a handler, the resulting exception is ignored.
     */
    public void finish()
    {
        action = FINISH;
        
        Handler connectionRetryHandler = (MainTabActivity.connectionRetryHandler != null) ? MainTabActivity.connectionRetryHandler : CalviNixActivity.connectionRetryHandler;

        try { connectionRetryHandler.sendEmptyMessage(instance, HANDLER_CLEAR); }
        catch (Exception e) {}
    }

    /**
     * Shows the timeout prompt only when a network is connected; otherwise it finishes the call at
     * once. Before the prompt is shown, a timeout of 20000 or less is doubled: for example, 10000
     * becomes 20000, then 40000, and after that it stays the same.
     */
    public static void showWSTimeoutDialog(Context context, final WebServiceCallUIWrapper wscWrapper)
    {
        if (CommonUtils.isConnectedToNetwork(context))
        {
            String title = CommonUtils.getStringFromRes("WSLongResponse");
            if (wscWrapper.timeout <= 20000)
                wscWrapper.timeout *= 2;
            String message = CommonUtils.getStringFromRes("WSTryAgain");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null)
                builder.setTitle(title);
            // Not cancelable, so the worker is released only through one of the two buttons.
            builder.setMessage(message)
                   .setCancelable(false)
                   .setNegativeButton(CommonUtils.getStringFromRes("WSNo"), new NoFastClick.DialogInterfaceOnClickListener()
                   {
                       public void doOnClick(DialogInterface dialog, int id)
                       {
                           dialog.cancel();
                           wscWrapper.finish();
                       }
                   })
                   .setPositiveButton(CommonUtils.getStringFromRes("WSYes"), new NoFastClick.DialogInterfaceOnClickListener()
                   {
                       public void doOnClick(DialogInterface dialog, int id)
                       {
                           dialog.cancel();
                           wscWrapper.retry();
                       }
                   });

            
            // A prompt that cannot be shown gives up the call, so the worker does not wait for an
            // answer that never comes.
            try     { builder.create().show(); }
            catch (Exception e) { wscWrapper.finish(); }            
        }
        else
        {
            if (wscWrapper != null)
                wscWrapper.finish();
        }
    }
    
    /**
     * Holds the most recent wrapper. Each message carries its own sender, so every prompt acts on
     * the wrapper that posted it.
     */
    public static class Handler extends android.os.Handler
    {
        Context                 c;
        /**
         * Overwritten on every send and nulled on HANDLER_CLEAR.
         */
        private WebServiceCallUIWrapper wscWrapper = null;
        
        public Handler(Context context) {
            this.c = context;
        }
        
        /**
         * Stores the wrapper and posts a message whose obj is that wrapper, so handleMessage can
         * act on it later on the handler's thread.
         */
        public void sendEmptyMessage(WebServiceCallUIWrapper wscWrapper, int what)
        {
            this.wscWrapper = wscWrapper;
            
            sendMessage(obtainMessage(what, wscWrapper));
        }
        
        /**
         * Message codes other than the two constants are ignored.
         */
        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what)
            {
                case HANDLER_RETRY:
                    showWSTimeoutDialog(c, (WebServiceCallUIWrapper) msg.obj);
                    break;
                    
                case HANDLER_CLEAR:
                    wscWrapper = null;
                    break;
            }
        }
    }
}
