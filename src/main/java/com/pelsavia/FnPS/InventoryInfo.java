package com.pelsavia.FnPS;

/**
 * What the store says of one product: whether it is bought, its price and, once bought, the
 * purchase that consuming it needs.
 */
public class InventoryInfo {
    public enum InventoryStatus {
        AVAILABLE,
        BOUGHT
    }

    /**
     * The defaults describe a product that is not bought and has no known price.
     */
    public InventoryStatus mStatus = InventoryStatus.AVAILABLE;
    public long mPrice = 0;
    public String mPriceString = "";
    public String mType = "";
    /**
     * Empty until the product is bought; consuming it needs these two.
     */
    public String mJsonPurchaseInfo = "";
    public String mPurchaseSignature = "";
}
