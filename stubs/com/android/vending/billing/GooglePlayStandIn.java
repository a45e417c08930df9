// Stand-in for Google Play's billing service, which is not rebuilt here. It sells what its caller lists and
// answers unpaid: the buy screen comes back cancelled unless a test's own call to pay() makes the product paid.
// It has no store key: it signs its purchases with a key of its own, which the app's check never accepts.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GooglePlayStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, String> mPrices = new HashMap<>();
    private final Set<String> mPaid = new HashSet<>();
    private final Map<String, String> mOwned = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final PrivateKey mKey;

    public GooglePlayStandIn(Context context) throws GeneralSecurityException {
        mContext = context;
        mKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    }

    public void list(String sku, String price) {
        mPrices.put(sku, price);
    }

    public void pay(String sku) {
        mPaid.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku)) {
                // Each listing has only productId, type and price, while Google Play also sends
                // fields such as title and description.
                details.add(json("productId", sku, "type", type, "price", mPrices.get(sku)));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mPrices.containsKey(sku)) return response(4);
        if (mOwned.containsKey(sku)) return response(7);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    // The buy screen's answer to the intent that BUY_INTENT started; a paid product becomes owned
    public Intent buyScreenResult(Intent buyScreen) {
        String sku = buyScreen.getStringExtra("productId");
        if (!mPaid.contains(sku)) return new Intent().putExtra("RESPONSE_CODE", 1);
        String token = UUID.randomUUID().toString();
        String data = json("productId", sku, "purchaseToken", token,
                "developerPayload", buyScreen.getStringExtra("developerPayload"), "packageName", mContext.getPackageName());
        mOwned.put(sku, data);
        mTokens.put(token, sku);
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : mOwned.values()) signatures.add(sign(data));
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(mTokens.remove(purchaseToken)) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(o).toString();
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(mKey);
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
