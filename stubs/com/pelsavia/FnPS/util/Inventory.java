/*
 * Stand-in for the in-app billing helper's Inventory, which is not to be had here: the products
 * and purchases one inventory query answered, by SKU.
 */
package com.pelsavia.FnPS.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails> ();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase> ();

    Inventory ()
    {
    }

    /** Null when the query did not return that product. */
    public SkuDetails getSkuDetails (String sku)
    {
        return mSkuMap.get (sku);
    }

    /** Null when that product is not owned. */
    public Purchase getPurchase (String sku)
    {
        return mPurchaseMap.get (sku);
    }

    public boolean hasPurchase (String sku)
    {
        return mPurchaseMap.containsKey (sku);
    }

    void addSkuDetails (SkuDetails d)
    {
        mSkuMap.put (d.getSku (), d);
    }

    void addPurchase (Purchase p)
    {
        mPurchaseMap.put (p.getSku (), p);
    }
}
