/*
 * Picks a device account for a YouTube or Picasa service, fetches an auth token for it and reports
 * the outcome to a caller's Handler as a success, failure, canceled or connection-failure message
 * code. prepareAccount stores the caller's activities, handler and codes in static fields,
 * invalidates the old token, then tries the account name saved in shared preferences; if none
 * matches, AccountSelectDialog is shown and its OK button posts the chosen account back through
 * MyHandler. The token request runs on a background thread and may launch a login screen, whose
 * result must be passed to onActivityResult to resume. All state is static, so one request is
 * tracked at a time.
 */
package com.calvinix.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.code.microlog4android.Level;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.io.IOException;

public class Accounts {

    private static final Class<?> clazz = Accounts.class;
    /**
     * Activity that launches the authenticator's login intent; it must forward its result to
     * onActivityResult.
     */
    private static Activity activityForStartForResult;
    /**
     * Context for preferences, AccountManager and the selection dialog.
     */
    private static Activity activityForDialog;
    private static Service service;
    /**
     * Created on the first prepareAccount call; a Handler binds to the looper of the thread that
     * creates it, so that first call should come from a looper thread such as the UI thread.
     */
    private static MyHandler handler = null;
    /**
     * Caller's handler and the what codes sent to it; they are replaced on every prepareAccount
     * call, so a new call redirects the outcome of a fetch already running.
     */
    private static Handler handlerToNotify = null;
    private static int handlerToNotifySuccessCode;
    private static int handlerToNotifyFailureCode;
    private static int handlerToNotifyCanceledCode;
    private static int handlerToNotifyConnectionFailureCode;
    private static boolean goBackOnFail = true;

    /**
     * Per-service settings read from string resources when the enum is first used;
     * accountSelectMessage is null for Picasa, which makes the dialog leave out its message line.
     */
    public enum Service {
        YouTube(CommonUtils.getStringFromRes("AccYouTube"), CommonUtils.getStringFromRes("AccComGoogle"), CommonUtils.getStringFromRes("Accyoutube"), CommonUtils.getStringFromRes("AccYTAccountName"), CommonUtils.getStringFromRes(
                "AccChooseYTAccount"), CommonUtils.getStringFromRes("AccMayUse")),
        Picasa(CommonUtils.getStringFromRes("AccPicasa"), CommonUtils.getStringFromRes("AccComGoogle"), CommonUtils.getStringFromRes("Acclh2"), CommonUtils.getStringFromRes("AccPicasaAccountName"),
                CommonUtils.getStringFromRes("AccChoosePicasaAccount"), null);

        public final String name, accountType, authTokenType, accountNameKey, accountSelectTitle, accountSelectMessage;

        Service(String _name, String _accountType, String _authTokenType, String _accountNameKey, String _accountSelectTitle, String _accountSelectMessage) {
            name = _name;
            accountType = _accountType;
            authTokenType = _authTokenType;
            accountNameKey = _accountNameKey;
            accountSelectTitle = _accountSelectTitle;
            accountSelectMessage = _accountSelectMessage;
        }

        /**
         * Mutable results shared by every user of the constant: userName is set when an account is
         * chosen, authToken when a token arrives, and authToken is cleared before the chooser is
         * shown.
         */
        public String userName = null;
        public String authToken = null;
    }

    public static void prepareAccount(Activity _activityForStartForResult, Activity _activityForDialog, Service _service, Handler _handlerToNotify, int _handlerToNotifySuccessCode, int _handlerToNotifyFailureCode,
            int _handlerToNotifyCanceledCode, int _handlerToNotifyConnectionFailureCode) {
        prepareAccount(_activityForStartForResult, _activityForDialog, _service, _handlerToNotify, _handlerToNotifySuccessCode, _handlerToNotifyFailureCode, _handlerToNotifyCanceledCode,
                _handlerToNotifyConnectionFailureCode, true);
    }

    /**
     * The old token is invalidated before anything else so the following getAuthToken asks the
     * authenticator for a new token instead of returning the cached one.
     */
    public static void prepareAccount(Activity _activityForStartForResult, Activity _activityForDialog, Service _service, Handler _handlerToNotify, int _handlerToNotifySuccessCode, int _handlerToNotifyFailureCode,
            int _handlerToNotifyCanceledCode, int _handlerToNotifyConnectionFailureCode, boolean _goBackOnFail) {
        activityForStartForResult = _activityForStartForResult;
        activityForDialog = _activityForDialog;
        // invalidate auth token
        AccountManager.get(activityForDialog).invalidateAuthToken(_service.accountType, _service.authToken);
        service = _service;
        if (handler == null)
            handler = new MyHandler();
        handlerToNotify = _handlerToNotify;
        handlerToNotifySuccessCode = _handlerToNotifySuccessCode;
        handlerToNotifyFailureCode = _handlerToNotifyFailureCode;
        handlerToNotifyCanceledCode = _handlerToNotifyCanceledCode;
        handlerToNotifyConnectionFailureCode = _handlerToNotifyConnectionFailureCode;
        goBackOnFail = _goBackOnFail;
        loadOrChooseAccount();
    }

    /**
     * With a saved account the flow goes straight to the token fetch. Otherwise the chooser's OK
     * button sends what -1 with the Account to MyHandler, which resumes at setAccountInThread.
     */
    private static void loadOrChooseAccount() {
        Account acc = loadAccountFromPrefs();
        if (acc != null) {
            setAccountInThread(acc);
        } else {
            // clear current tokens
            service.authToken = null;
            new AccountSelectDialog(activityForDialog, service.accountType, service.authTokenType, service.accountSelectTitle, service.accountSelectMessage, handler, -1).show();
        }
    }

    /**
     * Returns the account of the service's type whose name equals the one stored under
     * accountNameKey, or null when nothing is stored or that account is no longer on the device.
     */
    private static Account loadAccountFromPrefs() {
        String accName = CommonUtils.getSharedPreferences(activityForDialog).getString(service.accountNameKey, null);
        if (accName != null) {
            AccountManager mgr = AccountManager.get(activityForDialog);
            Account[] accs = mgr.getAccountsByType(service.accountType);
            for (int i = 0; i < accs.length; i++) {
                Account acc = accs[i];
                if (accName.equals(acc.name)) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * The name is saved before the token fetch, so after a login screen returns OK,
     * loadOrChooseAccount finds this account again and retries. getResult blocks until the
     * authenticator answers, which is why this runs on the thread from setAccountInThread. Each
     * exception sends one matching code; success is sent only when a token is present, and nothing
     * is sent while a login screen is open.
     */
    private static void setAccount(Account acc) {
        SharedPreferences.Editor prefsEditor = CommonUtils.getSharedPreferences(activityForDialog).edit();
        service.userName = acc.name;
        prefsEditor.putString(service.accountNameKey, service.userName);
        prefsEditor.commit();
        AccountManager mgr = AccountManager.get(activityForDialog);
        Bundle result;
        try {
            // With notifyAuthFailure false, a needed login comes back as KEY_INTENT in the bundle
            // instead of as a notification.
            result = mgr.getAuthToken(acc, service.authTokenType, false, null, null).getResult();
        } catch (OperationCanceledException e) {
            handlerToNotify.sendEmptyMessage(handlerToNotifyCanceledCode);
            e.printStackTrace();
            return;
        } catch (AuthenticatorException e) {
            // authentication problem
            handlerToNotify.sendEmptyMessage(handlerToNotifyFailureCode);
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
            return;
        } catch (IOException e) {
            // connection error
            handlerToNotify.sendEmptyMessage(handlerToNotifyConnectionFailureCode);
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
            return;
        }
        try {
            if (result.containsKey(AccountManager.KEY_INTENT)) {
                // show login dialog
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                // Clearing FLAG_ACTIVITY_NEW_TASK matters because a result-requesting start with
                // that flag returns a cancel at once instead of the login screen's real result.
                int flags = intent.getFlags();
                flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                intent.setFlags(flags);
                // Request code 0 is the one onActivityResult checks for.
                activityForStartForResult.startActivityForResult(intent, 0);
            } else if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                service.authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                handlerToNotify.sendEmptyMessage(handlerToNotifySuccessCode);
            }
        } catch (Exception e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
        }
    }

    /**
     * Moves the blocking token fetch off the calling thread, at the background priority from
     * CommonUtils.
     */
    private static void setAccountInThread(final Account acc) {
        new Thread("Accounts | thread") {
            @Override
            public void run() {
                setPriority(CommonUtils.THREAD_PRIORITY_BG);
                setAccount(acc);
            }
        }.start();
    }

    /**
     * The activity passed as activityForStartForResult calls this with its own result. RESULT_OK
     * from the login screen restarts the flow from the saved name; any other result reopens the
     * chooser. The service argument is used only for the dialog texts and types; the static
     * service stays the one from prepareAccount.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Service service) {
        try {
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    loadOrChooseAccount();
                } else {
                    new AccountSelectDialog(activity, service.accountType, service.authTokenType, service.accountSelectTitle, service.accountSelectMessage, handler, -1).show();
                }
            }
        } catch (Exception e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
        }
    }

    /**
     * Receives the dialog's selection (what -1, Account in obj) on the handler's looper and hands
     * the account to a worker thread; other codes are ignored.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    setAccountInThread((Account) msg.obj);
                    break;
            }
        }
    }

    /**
     * Non-cancelable chooser listing the accounts of one type as radio buttons, with OK,
     * add-account and cancel buttons; OK sends sendCode with the chosen Account to the given
     * handler.
     */
    static class AccountSelectDialog extends AlertDialog {

        protected static final Class<?> clazz = AccountSelectDialog.class;
        private Activity activity;
        private Button okButton, addButton, cancelButton;
        private Handler handler;
        private int sendCode;
        /**
         * Index into accounts taken from the checked radio id; -1 until the user picks one, while
         * OK stays disabled.
         */
        private int selectedAccount = -1;
        private RadioGroup radioGroup;
        private Account[] accounts;
        private AccountManager manager;
        private String title, message;
        private String accountType, authTokenType;
        /**
         * Lets click listeners, whose own this is the listener object, dismiss the dialog.
         */
        private AccountSelectDialog instance = this;
        private boolean goBackOnFail;

        public AccountSelectDialog(Activity _activity, String _accountType, String _authTokenType, String _title, String _message, Handler _handler, int _sendCode) {
            super(_activity);
            activity = _activity;
            accountType = _accountType;
            authTokenType = _authTokenType;
            title = _title;
            message = _message;
            handler = _handler;
            sendCode = _sendCode;
            manager = AccountManager.get(_activity);
        }

        @Override
        protected void onStop() {
            super.onStop();
        }

        /**
         * The whole content view is built before super.onCreate, because AlertDialog installs the
         * view given to setView during its own onCreate.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // A vertical layout: message, scrolling account list, then the button row.
            LinearLayout mainLayout = new LinearLayout(getContext());
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            ScrollView sv = new ScrollView(getContext());
            radioGroup = new RadioGroup(getContext());
            sv.addView(radioGroup);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    // Radio ids equal account indexes (see refreshAccountList), so the id indexes
                    // accounts directly.
                    selectedAccount = id;
                    okButton.setEnabled(true);
                }
            });
            if (message != null) {
                TextView messageTV = new TextView(getContext());
                messageTV.setText(message);
                messageTV.setSingleLine(false);
                messageTV.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams messageLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                messageLP.weight = 0;
                mainLayout.addView(messageTV, messageLP);
            }
            int margin = UIUtils.dip(5);
            // buttons
            LinearLayout llh = new LinearLayout(getContext());
            llh.setBackgroundColor(Color.GRAY);
            okButton = new Button(getContext());
            addButton = new Button(getContext());
            cancelButton = new Button(getContext());
            okButton.setText(CommonUtils.getStringFromRes("AccOK"));
            // Width 1 with weight 1 on all three buttons shares the row width equally among them.
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
            lllp.weight = 1;
            lllp.setMargins(margin, margin, margin, margin);
            llh.addView(okButton, lllp);
            addButton.setText(CommonUtils.getStringFromRes("AccAddNew"));
            LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
            lllp1.weight = 1;
            lllp1.setMargins(margin, margin, margin, margin);
            llh.addView(addButton, lllp1);
            cancelButton.setText(CommonUtils.getStringFromRes("AccCancel"));
            LinearLayout.LayoutParams lllp2 = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
            lllp2.weight = 1;
            lllp2.setMargins(margin, margin, margin, margin);
            llh.addView(cancelButton, lllp2);

            // Fills the radio group so accounts is loaded before OK can ever be pressed.
            refreshAccountList();
            setInverseBackgroundForced(true);
            // Height 0 with weight 1 gives the list all space left after the message and button
            // row, so a long list scrolls while the buttons stay visible.
            LinearLayout.LayoutParams svLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
            svLP.weight = 1;
            mainLayout.addView(sv, svLP);
            LinearLayout.LayoutParams llhLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llhLP.weight = 0;
            mainLayout.addView(llh, llhLP);
            RelativeLayout wrapperLayout = new RelativeLayout(getContext());
            wrapperLayout.addView(mainLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            wrapperLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setView(wrapperLayout);
            setTitle(title);
            // The back key and outside taps cannot dismiss it; it closes through OK or cancel.
            setCancelable(false);
            okButton.setOnClickListener(new NoFastClick.ViewOnClickListener() {
                @Override
                public void doOnClick(View v) {

                    Message msg = new Message();
                    msg.what = sendCode;
                    LoggerWrap.getLogger(AccountSelectDialog.clazz).info("click: id=" + selectedAccount);
                    // selectedAccount indexes the accounts array as of the latest refresh.
                    msg.obj = accounts[selectedAccount];
                    handler.sendMessage(msg);
                    instance.cancel();
                }
            });
            okButton.setEnabled(false);
            addButton.setOnClickListener(new NoFastClick.ViewOnClickListener() {
                @Override
                public void doOnClick(final View v) {
                    // The progress dialog stays up until the AccountManager callback runs,
                    // whatever the outcome.
                    final ProgressDialog pd = ProgressDialog.show(activity, "", CommonUtils.getStringFromRes("AccProcessing_"), true);
                    AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            Bundle out = null;
                            try {
                                out = future.getResult();
                            } catch (OperationCanceledException e) {
                                // do nothing
                            } catch (AuthenticatorException e) {
                                LoggerWrap.getLogger(AccountSelectDialog.clazz).error("Error: " + e.getMessage());
                                CommonUtils.logException(LoggerWrap.getLogger(AccountSelectDialog.clazz), e, Level.ERROR);
                            } catch (IOException e) {
                                LoggerWrap.getLogger(AccountSelectDialog.clazz).error("Error: " + e.getMessage());
                                CommonUtils.logException(LoggerWrap.getLogger(AccountSelectDialog.clazz), e, Level.ERROR);
                            }
                            if (out != null) {
                                refreshAccountList();
                            }
                            pd.cancel();
                        }
                    };
                    // Passing the activity lets AccountManager start the authenticator's
                    // add-account screen itself.
                    manager.addAccount(accountType, authTokenType, null, null, activity, callback, null);
                }
            });
            cancelButton.setOnClickListener(new NoFastClick.ViewOnClickListener() {
                @Override
                public void doOnClick(View v) {
                    // After dismissing, either the browse group goes back a page after its current
                    // page is made navigable again, or cancellation is reported to the outer
                    // handler, swallowing a NullPointerException when no handler is set.
                    instance.cancel();
                    if (goBackOnFail) {
                        BrowseActivityGroup.instance.getCurrentActivity().setNavigable(true);
                        BrowseActivityGroup.back();
                    } else {
                        try {
                            handlerToNotify.sendEmptyMessage(handlerToNotifyCanceledCode);
                        } catch (NullPointerException e) {
                            // nothing
                        }
                    }
                }
            });
            super.onCreate(savedInstanceState);
        }

        /**
         * Rebuilds one radio button per shown account from a fresh account list, each with id
         * equal to its array index, so the OK lookup stays aligned.
         */
        private void refreshAccountList() {
            accounts = manager.getAccountsByType(accountType);
            radioGroup.removeAllViews();
            for (int i = 0; i < accounts.length; i++) {
                boolean isYTAccount = accounts[i].name.endsWith("@youtube.com");
                // YouTube account names are listed only for the YouTube service and only without a matching Gmail account
                if (!isYTAccount || (authTokenType.equals("youtube") && !existsAccount(accounts[i].name.replace("@youtube.com", "@gmail.com")))) {
                    RadioButton temprb = new RadioButton(activity);
                    temprb.setText(accounts[i].name.replace("@gmail.com", ""));
                    temprb.setId(i);
                    radioGroup.addView(temprb);
                }
            }
            radioGroup.invalidate();
        }

        /**
         * Exact name match against the accounts array loaded by the current refresh.
         */
        private boolean existsAccount(String name) {
            boolean found = false;
            for (Account account : accounts) {
                if (account.name.equals(name)) {
                    found = true;
                    break;
                }
            }
            return found;
        }

    }

}
