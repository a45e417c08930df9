/*
 * Lets the user type a promotional code, sends it to a redeem server as an HTTP GET, and records
 * each code the server accepts along with its hint count. onCreate must run first: it builds
 * mCodes from a JSON object kept in the "AppActivity" shared preferences, and redeemCode,
 * redeemParse and promoRedeemedHintsCount all use that map. The native side calls promoRedeemCode,
 * which shows the dialog on the UI thread. The entered code goes through redeemCode,
 * RedeemAsyncTask fetches the reply off the main thread, and onPostExecute hands it to redeemParse
 * or redeemFailed. Each outcome is reported to native code on the GL thread, where the last amount
 * or error can then be read back.
 */
package net.mivatix.chesslight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoManager {
    // Promo URL, app name and OS name sent with the promo code
    private static final String PROMO_URL = System.getProperty("chesslight.promo.url", "http://promo.example/chesslight/promo/promo.php");
    private static final String PROMO_APP_NAME = "chesslight";
    private static final String PROMO_OS_NAME = "android";
    /**
     * Preference key holding a JSON object that maps each redeemed code to its hint count, for
     * example {"AB12C":5}.
     */
    private static final String PROMO_MANAGER_REDEEMED_CODES_KEY = "PromoManagerRedeemedCodes";

    // Static instance of the promo manager
    private static PromoManager mPromoManager = null;
    // Last redeemed amount and last error when failed
    public int mLastSucceededAmount = 0;
    /**
     * Holds either one of the local codes below or the nonzero status returned by the server,
     * copied by redeemParse; a later success does not reset it.
     */
    public int mLastErrorCode = PromoManagerErrorNone;

    // Redeem error codes
    private static final int PromoManagerErrorNone = 0;
    /**
     * The only positive local code, used when nothing is left of the input after filtering; the
     * negative codes mark local network or parse failures.
     */
    private static final int PromoManagerErrorInvalid = 1;
    private static final int PromoManagerErrorServerConnection = -2;
    private static final int PromoManagerErrorParse = -3;
    private static final int PromoManagerErrorUnknown = -1;

    // Store redeemed codes
    public Map<String, Integer> mCodes;

    // Log tag
    private static final String TAG = PromoManager.class.getSimpleName();

    /**
     * Not synchronized; the static C++ API methods read mPromoManager directly, so this must have
     * been called before any of them.
     */
    public static PromoManager getInstance() {
        if (mPromoManager == null) {
            mPromoManager = new PromoManager();
        }
        return mPromoManager;
    }

    public void onCreate() {
        // Each call replaces the map; if the stored JSON is malformed, entries read before the
        // JSONException stay and the rest are dropped.
        mCodes = new HashMap<String, Integer>();
        // Parse any previous redeemed codes stored as a JSON
        SharedPreferences sp = AppActivity.getInstance().getSharedPreferences("AppActivity", Context.MODE_PRIVATE);
        String codesStr = sp.getString(PROMO_MANAGER_REDEEMED_CODES_KEY, null);
        if (codesStr != null) {
            try {
                JSONObject json = new JSONObject(codesStr);
                Iterator<?> keys = json.keys();
                while(keys.hasNext() ) {
                    String key = (String)keys.next();
                    int value = json.getInt(key);
                    mCodes.put(key, value);
                }
            } catch (JSONException e) { }
        }
    }

    // Callbacks for when each type of redeem occurs
    public void onRedeemSucceeded()  {
        // Posting through runOnGLThread makes the native callback run on the Cocos2d-x GL thread
        // rather than on the UI thread that calls this method.
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRedeemSucceeded();
            }
        });
    }
    public void onRedeemCancelled() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRedeemCancelled();
            }
        });
    }
    public void onRedeemDuplicated() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRedeemDuplicated();
            }
        });
    }
    public void onRedeemFailed() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRedeemFailed();
            }
        });
    }

    /**
     * Must run on the UI thread because it builds views; the Redeem button passes the raw text on,
     * and Cancel reports a cancellation.
     */
    private void redeemCodePopup() {
        // Set an EditText view to get user input
        final EditText input = new EditText(AppActivity.getInstance());

        new AlertDialog.Builder(AppActivity.getInstance())
                .setTitle("Redeem")
                .setMessage("Redeem a Chess Light promotional code for extra hints.")
                .setView(input)
                .setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        redeemCode(value.toString());
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onRedeemCancelled();
            }
        }).show();
    }

    /**
     * Only urls[0] is fetched; any exception during the request, such as a network error, leaves
     * the result null.
     */
    private class RedeemAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }
        public String GET(String url) {
            String result = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
                InputStream inputStream = httpResponse.getEntity().getContent();
                if (inputStream != null)
                    result = convertInputStreamToString(inputStream);
            }
            catch (Exception e) { }
            return result;
        }
        /**
         * Lines are joined without separators, which is enough for a JSON reply.
         */
        private String convertInputStreamToString(InputStream inputStream) throws IOException {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            String result = "";
            while((line = bufferedReader.readLine()) != null)
                result += line;
            inputStream.close();
            return result;
        }
        /**
         * Runs on the UI thread once the request ends; a null result becomes the server-connection
         * error code.
         */
        protected void onPostExecute(String result) {
            if (result == null) {
                mPromoManager.redeemFailed(PromoManagerErrorServerConnection);
            }
            else {
                mPromoManager.redeemParse(result);
            }
        }
    }

    private void redeemCode(String code) {
        // Ensure the code contains only capital letters and numbers by removing invalid ones
        code = code.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (code.length() == 0) {
            redeemFailed(PromoManagerErrorInvalid);
        }
        else if (mCodes.containsKey(code)) {
            // Only redeem each code once
            onRedeemDuplicated();
        }
        else {
            // Build the url of the redeem script
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(PROMO_URL);
            // Append promo code and app
            sbUrl.append("?code=");
            // The filtered code contains only A-Z and 0-9, so it is appended without URL escaping.
            sbUrl.append(code);
            sbUrl.append("&");
            sbUrl.append("app=");
            sbUrl.append(PROMO_APP_NAME);
            // Append app version
            try {
                String app_version =
                        AppActivity.getInstance().getPackageManager()
                        .getPackageInfo(AppActivity.getInstance().getPackageName(), 0)
                        .versionName;
                sbUrl.append("&app_version=");
                sbUrl.append(app_version);
            }
            catch (Exception e) { }
            // Append OS version
            sbUrl.append("&");
            sbUrl.append("os=");
            sbUrl.append(PROMO_OS_NAME);
            sbUrl.append("&");
            sbUrl.append("os_version=");
            sbUrl.append(Build.VERSION.RELEASE);
            // Request the redeem in the background
            String sUrl = sbUrl.toString();
            // A resulting URL looks like
            // PROMO_URL?code=AB12C&app=chesslight&app_version=V&os=android&os_version=R.
            new RedeemAsyncTask().execute(sUrl);
        }
    }
    /**
     * Expects {"status":0,"code":"...","hints":n}; a missing or mistyped field throws
     * JSONException and is reported as a parse error.
     */
    private void redeemParse(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int status = json.getInt("status");
            if (status != PromoManagerErrorNone) {
                // An error occurred, abort
                redeemFailed(status);
            } else {
                String code = json.getString("code");
                // The duplicate check is repeated with the code the server echoes back, since that
                // string, not the typed one, becomes the stored key.
                if (mCodes.containsKey(code)) {
                    // Only redeem each code once
                    onRedeemDuplicated();
                } else {
                    int hints = json.getInt("hints");
                    // Store code as redeemed
                    mCodes.put(code, hints);
                    // The whole map is serialized and rewritten each time; apply() commits in
                    // memory at once and writes to disk in the background.
                    JSONObject codesJson = new JSONObject(mCodes);
                    String codesStr = codesJson.toString();
                    SharedPreferences sp = AppActivity.getInstance().getSharedPreferences("AppActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putString(PROMO_MANAGER_REDEEMED_CODES_KEY, codesStr);
                    spe.apply();
                    // Store the amount of hints added
                    mLastSucceededAmount = hints;
                    onRedeemSucceeded();
                }
            }
        } catch (JSONException e) {
            redeemFailed(PromoManagerErrorParse);
        }
    }
    private void redeemFailed(int error) {
        // Stored before the callback so promoLastFailedError returns this value when native code
        // handles the failure.
        mLastErrorCode = error;
        onRedeemFailed();
    }

    //============== C++ API ==============//

    public static void promoRedeemCode() {
        // The dialog must be shown on the UI thread
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPromoManager.redeemCodePopup();
            }
        });
    }

    /**
     * Sums the hints of every redeemed code: with {"A":5,"B":10} the result is 15, and an empty
     * map gives 0.
     */
    public static int promoRedeemedHintsCount() {
        int count = 0;
        for (int v : mPromoManager.mCodes.values()) {
            count += v;
        }
        return count;
    }
    public static int promoLastSucceededAmount() { return mPromoManager.mLastSucceededAmount; }
    public static int promoLastFailedError() { return mPromoManager.mLastErrorCode; }


    //============== Native Method Declarations ==============//

    private static native void nativeOnRedeemSucceeded();
    /**
     * Implemented in the native library; each is invoked only from the GL-thread runnables above.
     */
    private static native void nativeOnRedeemCancelled();
    private static native void nativeOnRedeemDuplicated();
    private static native void nativeOnRedeemFailed();
}
