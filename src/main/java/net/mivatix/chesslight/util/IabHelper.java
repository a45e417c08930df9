/*
 * Wraps Google Play's in-app billing service for the app. startSetup binds the service and checks
 * support. Inventory queries and consumption then run on worker threads and post their listeners
 * to the main thread, while a purchase goes through the buy screen and comes back through
 * handleActivityResult. Only one worker operation may run at a time; flagStartAsync and
 * flagEndAsync track it in mAsyncOperation. A service call that throws is reported to the listener
 * as IABHELPER_REMOTE_EXCEPTION instead of reaching the caller.
 */
package net.mivatix.chesslight.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Talks to Google Play's In-app Billing v3 service: setup, inventory, purchases and consumption.
// Every purchase has its signature verified with the app's public key; one that fails is refused.
public class IabHelper {
    /**
     * Codes 0, 1 and 3 are Google Play's own; the negative ones are made only inside this class,
     * for a thrown service call, a refused signature or a cancelled buy screen.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final String TAG = "IabHelper";
    /**
     * Passed as the type to every service call, so only one-time in-app products are checked,
     * listed, bought or queried.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so every posted listener call runs on the main thread, whichever
     * worker thread posted it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // The async operation running, if any
    String mAsyncOperation = null;

    // The purchase flow waiting for the buy screen's result
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the Context
        // passed in, and the service is bound for the application.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    // Binds Google Play's billing service and checks that it supports in-app billing
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no installed service answers the bind intent, setup fails at once on the caller's
        // thread with code 3. mServiceConn then stays null, so disposeWhenFinished has nothing to
        // unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then meet a null mService. The exception it throws is caught in each
                // operation and becomes IABHELPER_REMOTE_EXCEPTION.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks for API version 3, the version every call here passes. Any exception
                    // becomes IABHELPER_REMOTE_EXCEPTION, so the setup listener is still called
                    // once the service has connected.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // The setup listener is called later, from onServiceConnected, not from this call.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    // Unbinds the service; an operation still running ends in error, and its listener is still called
    public void disposeWhenFinished() {
        // A second call, or one after setup failed before binding, finds mServiceConn null and
        // skips the unbind.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener dropped, a later handleActivityResult returns false instead of calling
        // it.
        mPurchaseListener = null;
    }

    /**
     * Synchronized with flagEndAsync, so two threads cannot both pass the null check. For example,
     * consumeAsync during a running inventory refresh throws.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " runs.");
        }
        mAsyncOperation = operation;
        if (mDebugLog) Log.d(TAG, "Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    // Queries the owned purchases and, with querySkuDetails, the details of those and of moreItemSkus
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Runs on the caller's thread before the worker starts, so a clash throws to the caller
        // and no thread is started.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // Details are fetched only after a successful purchase query; a failed
                    // getPurchases code is reported as it stands.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreItemSkus);
                    }
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                // Cleared before posting, so the listener, running on the main thread, can start
                // the next operation such as consumeAsync without getting
                // IabAsyncInProgressException.
                flagEndAsync();
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    // Adds the owned purchases whose signatures pass the check
    int queryPurchases(Inventory inv) throws Exception {
        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(ownedItems);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel: the signature at index i belongs to the data at index i. A
        // purchase whose signature fails is left out silently. A Purchase that fails to parse
        // throws, and the caller reports the whole refresh as IABHELPER_REMOTE_EXCEPTION.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                Purchase purchase = new Purchase(purchaseDataList.get(i));
                // Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
                inv.mPurchaseMap.put(purchase.mSku, purchase);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
        // Starts from the owned SKUs and adds each extra one not already present. For example,
        // owned hints1 with extras [hints1, hints2] asks for [hints1, hints2].
        ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With nothing to look up, the service is not called and the details map stays empty.
        if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            SkuDetails details = new SkuDetails(json);
            inv.mSkuMap.put(details.mSku, details);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // Google Play finds the purchase by its token; the SKU is used only in the
                    // result message.
                    response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.mSku : "Error consuming sku " + purchase.mSku);
                // Cleared before posting for the same reason as in queryInventoryAsync.
                flagEndAsync();
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    // Starts Google Play's buy screen for the SKU; its answer comes back through handleActivityResult
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        IabResult result;
        try {
            // Not guarded by flagStartAsync, so a purchase can start while an inventory query or
            // consume runs. Without a bound service, mService is null and the exception is
            // reported as IABHELPER_REMOTE_EXCEPTION.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Saved before the buy screen starts, since its answer arrives later through
                // handleActivityResult. A second launch before that answer replaces the first
                // listener.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item.");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the buy screen.");
        }
        // Any failure before the buy screen starts is reported at once, with a null purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    // Reads the buy screen's answer; false when the result isn't for the purchase flow waiting for it
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode starts at 0, and a null mPurchaseListener means no flow is waiting. A
        // result with another code, or a repeated result, is ignored and the waiting flow is kept.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each flow reports once and the listener may launch
        // another purchase.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A null Intent counts as a remote failure. An Intent without extras or without
        // RESPONSE_CODE counts as OK through getResponseCode.
        int response = data == null ? IABHELPER_REMOTE_EXCEPTION : getResponseCode(data.getExtras());
        // A cancelled activity wins over any code, and RESULT_OK with RESPONSE_CODE 1 still gives
        // IABHELPER_USER_CANCELLED (-1005).
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // Missing data or signature makes verifyPurchase return false through its catch,
                // and malformed JSON is swallowed here. Both end as IABHELPER_VERIFICATION_FAILED
                // with a null purchase.
                if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) purchase = new Purchase(purchaseData);
            } catch (JSONException e) { }
            result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase data or signature refused.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // RESPONSE_CODE, which Google Play gives as an Integer or a Long; none means OK
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // A missing or non-numeric value counts as OK. For example, a Long 7 gives 7, and a null
        // Bundle gives 0.
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    // Checks the purchase data's SHA1withRSA signature with the app's Base64 X.509 public key
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is rebuilt from mSignatureBase64 on each call. A key that fails to decode or
            // parse throws, and the catch turns that into a refusal.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes());
            // A null or badly encoded signature also throws and is refused like a mismatch, so
            // callers only ever see true or false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }
}
