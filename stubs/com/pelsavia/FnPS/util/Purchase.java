/*
 * Stand-in for the in-app billing helper's Purchase, which is not to be had here: a purchase as
 * the store reports it in JSON (orderId, productId, purchaseState, token or purchaseToken), kept
 * with its signature. purchaseState 0 means purchased.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final int mPurchaseState;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase (String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        // Reads only these fields; the helper's Purchase also reads packageName, purchaseTime and
        // developerPayload.
        JSONObject o = new JSONObject (jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.optString ("orderId");
        mSku = o.optString ("productId");
        mPurchaseState = o.optInt ("purchaseState");
        mToken = o.optString ("token", o.optString ("purchaseToken"));
    }

    public String getItemType ()
    {
        return mItemType;
    }

    public String getOrderId ()
    {
        return mOrderId;
    }

    public String getSku ()
    {
        return mSku;
    }

    public int getPurchaseState ()
    {
        return mPurchaseState;
    }

    public String getToken ()
    {
        return mToken;
    }

    public String getOriginalJson ()
    {
        return mOriginalJson;
    }

    public String getSignature ()
    {
        return mSignature;
    }

    @Override
    public String toString ()
    {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
