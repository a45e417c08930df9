package net.mivatix.chesslight;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.mivatix.chesslight.util.IabBroadcastReceiver;
import net.mivatix.chesslight.util.IabHelper;
import net.mivatix.chesslight.util.IabResult;
import net.mivatix.chesslight.util.Inventory;
import net.mivatix.chesslight.util.Purchase;
import net.mivatix.chesslight.util.SkuDetails;

public class StoreManager implements IabBroadcastReceiver.IabBroadcastListener {

    // Debug tag, for logging
    static final String TAG = "StoreManager";

    // Request code for in-app purchasing
    static final int RC_REQUEST = 10001;

    // SKU for our product: a pack of hints
    static final String SKU_HINTS1 = "hints1";

    // Static instance of the store manager
    private static StoreManager mStoreManager = null;

    // The loaded inventory of the app at startup
    private static Inventory mInventory = null;

    // Can make purchases once products are fetched
    private static boolean mCanMakePurchases = false;

    // Purchased data count
    private static int mPurchasedHints1 = 0;

    // Handles in-app billing purchases
    IabHelper mHelper = null;
    IabBroadcastReceiver mBroadcastReceiver = null;

    public static StoreManager getInstance() {
        if (mStoreManager == null) {
            mStoreManager = new StoreManager();
        }
        return mStoreManager;
    }

    public void onCreate() {
        try {
            setupBilling();
        } catch (Exception e) {
            // Output errors to Log
            Log.d(TAG, "Exception: Problem setting up in-app billing! " + e);
        }
    }

    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            AppActivity.getInstance().unregisterReceiver(mBroadcastReceiver);
        }

        // Release the billing helper
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean value = false;
        try {
            if (mHelper != null) {
                value = mHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
        catch (Exception e) { Log.d(TAG, "Exception: Problem handling activity result. " + e); }
        return value;
    }

    // Create the in-app purchasing helper to handle product detail query and purchases
    private void setupBilling() {

        loadData();

        // The public key split into pieces, joined in order 000 to 111

        // public key 001
        final String b64epk001 = "EpqtrwUkMqjbuCeLBamiytuUrLKR2F6ZeXbMKWJpaxTTtArOk";

        // public key 111
        final String b64epk111 = "7Zc/9hnqNRQcMIoDLExAH2gTuk7T1DMZ4S8Y3T2+etQIDAQAB";

        // public key 101
        final String b64epk101 = "RzRt+OXC/k1oyZYEZZLYIPPs/Uscm5IsEz9G1VnzPmlP92DXr";

        // public key 011
        final String b64epk011 = "0Ni1JbI9IDiXw72NvQvG2BpUmS4jKovlZ41IC5ieA46HokUcv";

        // public key 110
        final String b64epk110 = "XTEQ3g8YmKyf3sbr0XMnsg3QzCG+eqC8Z4PrHHiVJl89oq1tr";

        // public key 000
        final String b64epk000 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoWmKi";

        // public key 100
        final String b64epk100 = "XAsHgM9TrfCNcSGupP6Do2Lv++Fy0F7BHE1PdpY/ihsp8e0vZ";

        // public key 010
        final String b64epk010 = "5Mo8F3Ti7bT3H4c6Wq6MDbihkcEHnfFGeJGrYzBNdZ70ReHMz";

        final String base64EncodedPublicKey = b64epk000 + b64epk001 + b64epk010 + b64epk011 + b64epk100 + b64epk101 + b64epk110 + b64epk111;

        // Set up the helper object
        mHelper = new IabHelper(AppActivity.getInstance(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        // Set up the helper and have it communicate with the Google Play service on the device
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Check for empty helper and exit
                if (mHelper == null) return;

                // NOTE: This receiver is for handling broadcasts sent from Google Play.
                mBroadcastReceiver = new IabBroadcastReceiver(StoreManager.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                AppActivity.getInstance().registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                List<String> moreSkus = new ArrayList<>();
                moreSkus.add(SKU_HINTS1);
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(true, moreSkus, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Query failed
                if (result.isFailure()) {
                    Log.d(TAG, "Failed to query inventory: " + result);
                    return;
                }

                // Was able to fetch in-app purchase information
                mCanMakePurchases = true;
                mInventory = inventory;

                // Notify products fetched
                onProductsFetchedSucceeded();

                // Consume any owned consumable purchases
                List<String> consumableSkus = new ArrayList<>();
                consumableSkus.add(SKU_HINTS1);
                for (String sku : consumableSkus) {
                    Purchase purchase = inventory.getPurchase(sku);
                    if (purchase != null && verifyDeveloperPayload(purchase)) {
                        mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                    }
                }
            } catch (Exception e) { Log.d(TAG, "Exception: onQueryInventoryFinished: " + e); }
        }
    };

    // Called when we receive a broadcast from Google Play when purchases are updated.
    // We need to query Google Play to see what's purchased for notification.
    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try { mHelper.queryInventoryAsync(mGotInventoryListener); }
        catch (IabHelper.IabAsyncInProgressException e) { Log.d(TAG, "Error querying inventory. Another async operation in progress."); }
    }

    // Listener that's called when the in-app purchase request finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {

                if (mHelper == null) return;

                if (result.isFailure()) {

                    // Check if the purchase was cancelled by the user
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        // Notify cancellation
                        onPurchaseCancelled();
                    } else {
                        // Notify purchase failed
                        onPurchaseFailed();
                    }
                    return;
                }

                if (!verifyDeveloperPayload(purchase)) {
                    Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                    // Notify purchase failed
                    onPurchaseFailed();
                    return;
                }

                if (purchase.getSku().equals(SKU_HINTS1)) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }

            } catch (Exception e) { Log.d(TAG, "Exception: onIabPurchaseFinished: " + e); }
        }
    };

    // The developer payload is not checked; every purchase is accepted.
    boolean verifyDeveloperPayload(Purchase p) { return true; }

    // Launches the purchase flow for a product
    public void launchPurchase(final String inApp) {
        try {
            if (mHelper != null) {
                // Make the purchase
                String payload = "";
                mHelper.launchPurchaseFlow(AppActivity.getInstance(), inApp, RC_REQUEST, mPurchaseFinishedListener, payload);
            }
        }
        catch (Exception e) { Log.d(TAG, "Exception: launchPurchase: " + e); }
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            try {
                if (mHelper == null) return;

                // Was the attempt to consume successful?
                if (result.isSuccess()) {
                    // Successfully consumed, so store that user owns the product
                    // and save the data
                    if (purchase.getSku().equals(SKU_HINTS1)) {
                        mPurchasedHints1 += 1;
                    }
                    saveData();
                    // Notify purchase succeeded
                    onPurchaseSucceeded();
                } else {
                    // Notify purchase failed
                    onPurchaseFailed();
                }
            } catch (Exception e) { Log.d(TAG, "Exception: onConsumeFinished: " + e); }
        }
    };

    // Store data and saved data
    final static String IAB_SP_NAME = "AppActivity";
    void saveData() {
        // Clear the data stored in the old location
        SharedPreferences spOld = AppActivity.getInstance().getSharedPreferences("ChessLight", Context.MODE_PRIVATE);
        SharedPreferences.Editor speOld = spOld.edit();
        speOld.putInt(SKU_HINTS1, 0);
        speOld.apply();

        // Save the new data to storage
        SharedPreferences spNew = AppActivity.getInstance().getSharedPreferences(IAB_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor speNew = spNew.edit();
        speNew.putInt(SKU_HINTS1, mPurchasedHints1);
        speNew.apply();
    }

    // Load the data from the new location and add any from the old location
    void loadData() {
        SharedPreferences spNew = AppActivity.getInstance().getSharedPreferences(IAB_SP_NAME, Context.MODE_PRIVATE);
        mPurchasedHints1 = Math.max(spNew.getInt(SKU_HINTS1, 0), 0);

        // Add hints stored in the old location
        SharedPreferences spOld = AppActivity.getInstance().getSharedPreferences("ChessLight", Context.MODE_PRIVATE);
        mPurchasedHints1 += Math.max(spOld.getInt(SKU_HINTS1, 0), 0);
    }

    //============== Native Callbacks ==============//

    public void onProductsFetchedSucceeded() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnProductsFetchedSucceeded();
            }
        });
    }

    public void onPurchaseSucceeded() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchaseSucceeded();
            }
        });
    }

    public void onPurchaseFailed() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchaseFailed();
            }
        });
    }

    public void onPurchaseCancelled() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchaseCancelled();
            }
        });
    }

    public static boolean canMakePurchases() {
        return mCanMakePurchases;
    }

    public static void makePurchase(String inApp) {
        mStoreManager.launchPurchase(inApp);
    }

    public static String getPurchasePrice(String inApp) {
        try {
            if (mInventory != null) {
                SkuDetails details = mInventory.getSkuDetails(inApp);
                if (details != null) return details.getPrice();
            }
        } catch (Exception e) { Log.d(TAG, "Exception: Problem getting purchase price! " + e); }
        return "";
    }

    public static int getPurchasedHints() {
        return mPurchasedHints1 * 20;
    }

    private static native void nativeOnProductsFetchedSucceeded();

    private static native void nativeOnPurchaseSucceeded();
    private static native void nativeOnPurchaseFailed();
    private static native void nativeOnPurchaseCancelled();
}
