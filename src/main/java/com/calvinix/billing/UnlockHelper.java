/*
 * Tracks whether one in-app item has been bought and runs its purchase flow through the billing
 * service held in MainTabActivity.mService. A check asks that service for a buy intent and keeps
 * the returned bundle in a static field. launchBillingIntent later takes the pending intent from
 * that same bundle, so a check must run before a launch. The purchase activity's result goes to
 * handleResult, which verifies the signed purchase data locally with an RSA public key, then marks
 * the item unlocked and reports the purchase to a web service. Unlock state is static, and
 * setUnlocked also keeps the ad flag in CommonUtils in step with it.
 */
package com.calvinix.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.Pair;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

public class UnlockHelper {
    /**
     * Item id passed to getBuyIntent when checking ownership.
     */
    public static final String itemName = "media_server_unlock";
    /**
     * Base64 public key, expected in X.509 encoding, used by verifyPurchase and also sent with the
     * purchase report to the server.
     */
    public static final String licenceKeyBase64 = "MIIBIjANBgkqhkiG9w0ZBZDEOVFYSK7QRLAILhPAXPDVrfMalMSyHNTZfeCQwYBeDqqfRrX/x/yLj8Lk+uq0S6xMC5srIalEurbz4V77Q1BjQCpNW9Eaa0Ymv4Ma2r56Ha863M2N0LAxLi9UdqZD0HsPokNmBw/a958GssvHVjd3nTfG0Vo1bK2Tmk3qHqDjv2ksaPyEmPAfff78ijAvNXusCwJGsQAw+bkerIS1tgULqA+GPiGkBgBboOBWdkw03QucPgpgiQ7dLOmsl36oKe9VdiqAvWG2s78lVm7Y2RTkRzvqqWlrymz+bpU5+iCQezbj9QVj0DekGPq/V0jKo/3pkFWhnJS6FhiXOdn5RpMrErkB5fm50eypbOeHq662wIOOVOAJ";

    /**
     * Empty until setPackageName is called, and getBuyIntent receives whatever value is here, so
     * it should be set before any check.
     */
    private static String packageName = "";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Replaced by each successful getBuyIntent call; it stays null until a check has run.
     */
    private static Bundle buyIntentBundle = null;

    /**
     * Starts locked and changes only through setUnlocked.
     */
    private static boolean unlocked = false;

    static final Class<?> clazz = UnlockHelper.class;

    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";


    /*
    Checks whether the unlock item is already owned, using the response code of the billing service's buy intent.
     */
    public static void checkMediaServerUnlockProper() {
        try {
            // Uses billing API version 3 and item type "inapp"; the last argument is a fixed
            // payload string.
            buyIntentBundle = MainTabActivity.mService.getBuyIntent(3, getPackageName(), itemName,
                    "inapp", "bGoa+V7g/yqDXvKRqq+qfsfvzxvds42JTFn4uQZbPiQJo4pf9RzJ");

            // A missing code is read as OK, so a bundle without a code leaves the item locked.
            int response = getResponseCodeFromBundle(buyIntentBundle);

            // A buy intent could be created for the item, which means it is not owned yet.
            if (response == BILLING_RESPONSE_RESULT_OK) {

                LoggerWrap.getLogger(clazz).info("Media servers not unlocked.");
                setUnlocked(false);
            } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {

                LoggerWrap.getLogger(clazz).info("Media servers unlocked.");
                setUnlocked(true);
            } else {

                LoggerWrap.getLogger(clazz).info("Strange response from buyIntent: " + response);
                setUnlocked(false);
            }
        } catch (Exception e) {

            LoggerWrap.getLogger(clazz).error("Exception in unlock media servers.", e);
            e.printStackTrace();
        }

    }

    /**
     * Marks the item unlocked without asking the billing service.
     */
    public static void checkMediaServerUnlockFree() {
        setUnlocked(true);
    }

    /**
     * Single entry point for callers, so the check used can be swapped in one place.
     */
    public static void checkMediaServerUnlock() {
        checkMediaServerUnlockProper();
    }

    public static void unlockMediaServers(final Activity parent) {
        // Re-checking first also refreshes buyIntentBundle for launchBillingIntent; the dialog
        // appears only when the item is still locked.
        checkMediaServerUnlock();

        if (!isUnlocked()) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Other button values, such as neutral, fall through and do nothing.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            LoggerWrap.getLogger(clazz).info("Starting unlock procedure.");
                            launchBillingIntent(parent);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            LoggerWrap.getLogger(clazz).info("Unlock procedure canceled.");
                            break;
                    }
                }

            };

            // Title and body are looked up by resource name.
            UIUtils.showYesNoDialog(CommonUtils.getStringFromRes("UIUUnlockTitle"),
                    CommonUtils.getStringFromRes("UIUUnlockBody"),
                    dialogClickListener);
        }
    }

    public static void launchBillingIntent(Activity parent) {
        try {

            // If no check has run, buyIntentBundle is null and the exception is caught below, so
            // nothing is launched.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // The result comes back to parent with request code 4242 and should be passed on to
            // handleResult. The zero values mean no fill-in intent flags and no extra flags.
            parent.startIntentSenderForResult(pendingIntent.getIntentSender(),
               4242, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
               Integer.valueOf(0));
        } catch (Exception e) {
            LoggerWrap.getLogger(clazz).error("Exception in launching billing intent.", e);
        }
    }

    public static void handleResult(int requestCode, int resultCode, Intent data) {
        // Without data there are no extras to read, so the method stops before reading them.
        if (data == null) {

            UIUtils.showToast("Something went wrong...");
            LoggerWrap.getLogger(clazz).info("Null data on media unlock purchase");
            return;
        }

        // Throws a RuntimeException for a code of unexpected type, and this method does not catch
        // it.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        LoggerWrap.getLogger(clazz).info("Unlock codes: (" + requestCode +" => " + resultCode + "), response: " + responseCode);

        // resultCode == RESULT_OK == -1 and responseCode == BILLING_RESPONSE_RESULT_OK == 0

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Either value missing stops the flow before verification.
            if (purchaseData == null || dataSignature == null) {

                UIUtils.showToast("Bad server response. Please try again later.");
                LoggerWrap.getLogger(clazz).info("Some null info on media unlock purchase");
                LoggerWrap.getLogger(clazz).info("purchaseData (" + purchaseData + ")");
                LoggerWrap.getLogger(clazz).info("dataSignature (" + dataSignature + ")");
                return;
            } else {
                // Checks the signature over the exact purchaseData string with the embedded key.
                if (!verifyPurchase(licenceKeyBase64, dataSignature, purchaseData)) {

                    LoggerWrap.getLogger(clazz).info("Local verification failed.");
                    UIUtils.showToast("Bad server response. Please try again later.");
                } else {

                    UIUtils.showDialog("Status", "Media servers unlocked!");

                    // Set before the server report, so the local unlock does not depend on the
                    // server's answer.
                    setUnlocked(true);

                    // The server result is only logged and never changes the unlock state.
                    savePurchaseOnZappoServer(licenceKeyBase64, dataSignature, purchaseData);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            LoggerWrap.getLogger(clazz).info("Partially bad response from billing");
            UIUtils.showToast("Bad server response. Please try again later.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            LoggerWrap.getLogger(clazz).info("Payment canceled.");
            UIUtils.showToast("Payment canceled!");
        } else {
            LoggerWrap.getLogger(clazz).info("Unknown problem");
            UIUtils.showToast("Unknown problem. Please try again later.");
        }
    }

    private static void savePurchaseOnZappoServer(String key, String sign, String data) {
        // first holds the server's reply body and second holds the call status.
        Pair<String, WebServiceCall.CallStatus> unlockResponse = WebServiceCall.unlockMediaServers(key, sign, data);

        if (unlockResponse.second == WebServiceCall.CallStatus.OK) {
            // Only the body "1" counts as accepted; any other body is just logged.
            if ("1".equals(unlockResponse.first)) {
                LoggerWrap.getLogger(clazz).info("Zappo server response ok");
            } else {
                LoggerWrap.getLogger(clazz).info("Zappo server response nok.");
            }
        } else {
            LoggerWrap.getLogger(clazz).info("Zappo server error.");
        }
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void setPackageName(String packageName) {
        UnlockHelper.packageName = packageName;
    }

    public static boolean isUnlocked() {
        return unlocked;
    }

    public static void setUnlocked(boolean unlocked) {
        UnlockHelper.unlocked = unlocked;
        // Ads are shown exactly when the item is locked.
        CommonUtils.showAds = !isUnlocked();
    }

    /**
     * Reads the code whether it was boxed as an int or a long. For example, Long 7 gives 7 and a
     * missing value gives 0. Any other type throws, which the catch in
     * checkMediaServerUnlockProper turns into a logged error.
     */
    private static int getResponseCodeFromBundle(Bundle bundle) {
        Object o = bundle.get(RESPONSE_CODE);
        int response;
        if (o == null) {
            LoggerWrap.getLogger(clazz).info("Bundle with null response code, assuming OK (known issue)");
            response = BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) response = ((Integer) o).intValue();
        else if (o instanceof Long) response = (int) ((Long) o).longValue();
        else {
            LoggerWrap.getLogger(clazz).error("Unexpected type for bundle response code.");
            LoggerWrap.getLogger(clazz).error(o.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
        }

        return response;
    }

    private static int getResponseCodeFromIntent(Intent intent) {

        // Follows the same rules as getResponseCodeFromBundle, applied to the result intent's
        // extras.
        Object o = intent.getExtras().get(RESPONSE_CODE);
        int response;
        if (o == null) {
            LoggerWrap.getLogger(clazz).info("Intent with no response code, assuming OK (known issue)");
            response = BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) response = ((Integer) o).intValue();
        else if (o instanceof Long) response = (int) ((Long) o).longValue();
        else {
            LoggerWrap.getLogger(clazz).error("Unexpected type for intent response code.");
            LoggerWrap.getLogger(clazz).error(o.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
        }
        return response;
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param dataSignature   the base64-encoded signature for the data.
     * @param signedData      the signed string (signed, not encrypted)
     * @return true if the signature is valid
     */
    private static boolean verifyPurchase(String base64PublicKey, String dataSignature, String signedData) {
        // Stays false unless verification succeeds, so each caught exception below yields false.
        boolean result = false;

        try {
            // Uses the platform default charset, which is enough for base64 text.
            byte[] keyBytes = Base64.decodeBase64(base64PublicKey.getBytes());

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
            // Signature type SHA1withRSA is used to check the purchase signature.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The exact received string is hashed, so any change to purchaseData makes
            // verification fail.
            signature.update(signedData.getBytes());
            byte[] signatureBytes = Base64.decodeBase64(dataSignature.getBytes());
            // A mismatch returns false at once and is logged as a warning.
            if (!signature.verify(signatureBytes)) {
                LoggerWrap.getLogger(clazz).warn("Signature verification failed.");
                return false;
            }
            result = true;
        } catch (NoSuchAlgorithmException e) {
            LoggerWrap.getLogger(clazz).error("NoSuchAlgorithmException.", e);
        } catch (InvalidKeyException e) {
            LoggerWrap.getLogger(clazz).error("Invalid key specification.", e);
        } catch (SignatureException e) {
            LoggerWrap.getLogger(clazz).error("Signature exception.", e);
        } catch (InvalidKeySpecException e) {
            LoggerWrap.getLogger(clazz).error("InvalidKeySpec exception.", e);
        }
        return result;
    }
}
