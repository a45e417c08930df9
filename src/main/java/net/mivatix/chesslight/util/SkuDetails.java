/*
 * Parses one DETAILS_LIST entry from Google Play's getSkuDetails into product ID and price.
 */
package net.mivatix.chesslight.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's listing, as Google Play gives it
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        // A missing price gives an empty string.
        mPrice = o.optString("price");
    }

    public String getPrice() { return mPrice; }
}
