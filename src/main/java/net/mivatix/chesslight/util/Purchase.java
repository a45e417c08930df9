package net.mivatix.chesslight.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase, read from the purchase data that Google Play signed
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() { return mSku; }
}
