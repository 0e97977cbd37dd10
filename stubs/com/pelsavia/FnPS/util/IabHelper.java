/*
 * Stand-in for the in-app billing helper (IabHelper), which is not to be had here, nor is the
 * store behind it. It answers unpaid: setup succeeds; an inventory query answers only with what a
 * test has put in the store held in this class's static fields (see the TEST-ONLY entry points
 * below; empty otherwise); a purchase flow always ends in a failure and no purchase; consuming
 * removes purchases from that store. No key, setting or date makes a purchase go through.
 * Callbacks run synchronously on the calling thread.
 */
package com.pelsavia.FnPS.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished (IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished (IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished (IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener
    {
        /** results.get(i) is the outcome for purchases.get(i). */
        void onConsumeMultiFinished (List<Purchase> purchases, List<IabResult> results);
    }

    // ---- The store: TEST-ONLY, filled by tests through the static methods below; main code never
    // calls them. Empty by default.
    private static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails> ();
    private static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase> ();

    /** TEST-ONLY: offers a product; queries requesting its SKU return it. */
    public static synchronized void addProduct (SkuDetails product)
    {
        sProducts.put (product.getSku (), product);
    }

    /** TEST-ONLY: records an owned purchase (by its SKU) until it is consumed. */
    public static synchronized void addPurchase (Purchase purchase)
    {
        sPurchases.put (purchase.getSku (), purchase);
    }

    /** TEST-ONLY: empties the store. */
    public static synchronized void clearStore ()
    {
        sProducts.clear ();
        sPurchases.clear ();
    }

    private String mPublicKey;
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mPurchasePending;
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper (Context ctx, String base64PublicKey)
    {
        mPublicKey = base64PublicKey;
    }

    /** The key is kept but never checks anything: nothing is signed here. */
    public void setPublicKey (String base64PublicKey)
    {
        checkNotDisposed ();
        mPublicKey = base64PublicKey;
    }

    public void startSetup (OnIabSetupFinishedListener listener)
    {
        checkNotDisposed ();
        if (mSetupDone)
        {
            throw new IllegalStateException ("IAB helper is already set up.");
        }
        // Setup succeeds at once, on the calling thread. The sample IabHelper binds the billing
        // service and reports later.
        mSetupDone = true;
        if (listener != null)
        {
            listener.onIabSetupFinished (new IabResult (BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    /**
     * Answers with the store's products among moreSkus and moreSubsSkus (either may be null), product
     * details only when querySkuDetails is set, and the purchases of those SKUs.
     */
    public void queryInventoryAsync (boolean querySkuDetails, List<String> moreSkus, List<String> moreSubsSkus,
                                     QueryInventoryFinishedListener listener)
    {
        // This runs synchronously and takes no async lock. The sample IabHelper queries on a
        // background thread and throws if another async operation is running.
        checkSetupDone ();
        List<String> skus = new ArrayList<String> ();
        if (moreSkus != null)
        {
            skus.addAll (moreSkus);
        }
        if (moreSubsSkus != null)
        {
            skus.addAll (moreSubsSkus);
        }

        Inventory inv = new Inventory ();
        synchronized (IabHelper.class)
        {
            for (String sku : skus)
            {
                SkuDetails details = sProducts.get (sku);
                if (details != null && querySkuDetails)
                {
                    inv.addSkuDetails (details);
                }
                // Only purchases of the requested SKUs are returned, whereas the sample IabHelper
                // returns every owned purchase.
                Purchase purchase = sPurchases.get (sku);
                if (purchase != null)
                {
                    inv.addPurchase (purchase);
                }
            }
        }
        if (listener != null)
        {
            listener.onQueryInventoryFinished (new IabResult (BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
        }
    }

    /**
     * The store cannot be reached here, so the flow fails at once (billing unavailable, no
     * purchase). The listener is kept for the flow's activity result, see handleActivityResult.
     */
    public void launchPurchaseFlow (Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                    String extraData)
    {
        // This fails before any store is reached. The sample helper starts the store's buy intent
        // and reports through handleActivityResult.
        checkSetupDone ();
        mPurchasePending = true;
        mPurchaseRequestCode = requestCode;
        mPurchaseListener = listener;
        if (listener != null)
        {
            listener.onIabPurchaseFinished (new IabResult (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable: cannot buy " + sku), null);
        }
    }

    /**
     * Returns false when no flow awaits its result or the request code is not the last flow's. For the flow's code the result
     * is taken (once) and, whatever the intent holds, reported to the flow's listener as a failure
     * with no purchase: user cancelled when resultCode is RESULT_CANCELED, else billing
     * unavailable.
     */
    public boolean handleActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (!mPurchasePending || requestCode != mPurchaseRequestCode)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchasePending = false;
        mPurchaseListener = null;

        IabResult result;
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult (BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        }
        else
        {
            result = new IabResult (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no purchase made.");
        }
        if (listener != null)
        {
            listener.onIabPurchaseFinished (result, null);
        }
        return true;
    }

    /**
     * Removes from the store each purchase it holds with the same SKU and token; each one not held
     * gets an item-not-owned failure.
     */
    public void consumeAsync (List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
    {
        checkSetupDone ();
        List<IabResult> results = new ArrayList<IabResult> ();
        synchronized (IabHelper.class)
        {
            for (Purchase p : purchases)
            {
                Purchase held = sPurchases.get (p.getSku ());
                if (held != null && held.getToken ().equals (p.getToken ()))
                {
                    sPurchases.remove (p.getSku ());
                    results.add (new IabResult (BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku ()));
                }
                else
                {
                    results.add (new IabResult (BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + p.getSku ()));
                }
            }
        }
        if (listener != null)
        {
            listener.onConsumeMultiFinished (purchases, results);
        }
    }

    /** After this every call throws, except handleActivityResult, which then takes no result. */
    public void dispose ()
    {
        mDisposed = true;
        mSetupDone = false;
        mPurchasePending = false;
        mPurchaseListener = null;
    }

    private void checkNotDisposed ()
    {
        if (mDisposed)
        {
            throw new IllegalStateException ("IabHelper was disposed of.");
        }
    }

    private void checkSetupDone ()
    {
        checkNotDisposed ();
        if (!mSetupDone)
        {
            throw new IllegalStateException ("IAB helper is not set up.");
        }
    }
}
