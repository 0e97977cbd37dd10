/*
 * Stand-in for the in-app billing helper's SkuDetails, which is not to be had here: a product as
 * the store describes it in JSON (productId, type, price, price_amount_micros).
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mJson;

    /** A JSON without "type" takes itemType (IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS). */
    public SkuDetails (String itemType, String jsonSkuDetails) throws JSONException
    {
        JSONObject o = new JSONObject (jsonSkuDetails);
        mJson = jsonSkuDetails;
        mSku = o.optString ("productId");
        mType = o.optString ("type", itemType);
        mPrice = o.optString ("price");
        mPriceAmountMicros = o.optLong ("price_amount_micros");
    }

    public String getSku ()
    {
        return mSku;
    }

    public String getType ()
    {
        return mType;
    }

    public String getPrice ()
    {
        return mPrice;
    }

    public long getPriceAmountMicros ()
    {
        return mPriceAmountMicros;
    }

    @Override
    public String toString ()
    {
        return "SkuDetails:" + mJson;
    }
}
