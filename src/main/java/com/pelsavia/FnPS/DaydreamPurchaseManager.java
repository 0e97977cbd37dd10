/*
 * Wraps a billing helper so a native layer can list, buy and consume in-app items and hear about
 * changes to them. The constructor starts helper setup, and a one-permit semaphore makes inventory
 * queries wait until that setup reports back. Query results fill a map from SKU to InventoryInfo.
 * Purchase and consume callbacks update that map, and each change is pushed to the native side
 * through onPurchaseUpdated. A purchase takes two steps: a handler message goes to the activity,
 * and handleActivityResult then launches the store flow and routes its result back to the helper.
 */
package com.pelsavia.FnPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.IabResult;
import com.pelsavia.FnPS.util.Inventory;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DaydreamPurchaseManager implements IabHelper.OnConsumeMultiFinishedListener {
	private Activity mMainActivity;
	
	private Handler activity_handler_ = null;

	
	private IabHelper mHelper;
	/**
	 * Holds a single fair permit. The constructor takes it and the setup listener gives it back,
	 * so queryPurchases cannot reach the helper before setup has finished.
	 */
	private final Semaphore mSetupSemaphore = new Semaphore(1, true);
	/**
	 * Maps each SKU to its InventoryInfo. getInventory hands out this live map itself.
	 */
	private Map<String, InventoryInfo> mInventory;
	
	public DaydreamPurchaseManager(Activity main_activity, String apiKey, Handler activity_handler) {
		mMainActivity = main_activity;
		activity_handler_ = activity_handler;
		try {
				// The permit is taken before startSetup so that the setup callback is always the
				// one that frees it.
				mSetupSemaphore.acquire();
		}catch (Exception e) {
		}		
		
		mInventory = new HashMap<String, InventoryInfo>();
		mHelper = new IabHelper(mMainActivity, apiKey);
		mHelper.startSetup(new ListenSetupFinished(this));
	}

	public void close() {
		if (mHelper != null) {
			try {
				mHelper.dispose();
			}catch(Exception e) {
			}
			// Once the helper is null, handleActivityResult no longer forwards request 10001
			// results to it.
			mHelper = null;
		}
	}

	public void addInventory(String sku, InventoryInfo purchase_info) {
		FnPLog.v(getClass().getName(), "New inventory item " + sku + " Price " + purchase_info.mPriceString + " status " + purchase_info.mStatus);
		mInventory.put(sku, purchase_info);
	}
	
	public void initialize() {
		FnPLog.v(getClass().getName(), "Initialize");		
		// Can block the calling thread until helper setup completes, because queryPurchases waits
		// on the setup semaphore.
		queryPurchases();
	}
	
	public boolean purchased(String sku) {
		InventoryInfo pi = mInventory.get(sku);
		// A SKU that was never added by a query counts as not purchased.
		return pi != null && pi.mStatus == InventoryInfo.InventoryStatus.BOUGHT;
	}
	
	public void setPublicKey(String public_key) {
		mHelper.setPublicKey(public_key);
	}
	
	public Map<String, InventoryInfo> getInventory() {
		return mInventory;
	}
	
	public InventoryInfo getInventoryInfo(String purch_key) {
		return mInventory.get(purch_key);
	}

	
	/**
	 * Does not buy directly. It posts message what=1, arg1=10002 with the SKU in the "PurchaseKey"
	 * extra, and handleActivityResult expects request code 10002 with that same extra before it
	 * starts the store flow.
	 */
	public void purchase(String purch_key) {
		if (mMainActivity != null) {
			Intent exit_intent = new Intent();
			exit_intent.putExtra("PurchaseKey", purch_key);
			Message m = activity_handler_.obtainMessage(1, 10002, 0, exit_intent);
			m.sendToTarget();
		}else {
			FnPLog.e(getClass().getName(), "Error when trying to purchase " + purch_key + " : MainActivity not set");
		}
	}
	
	public void consume_purchases(List<String> purch_keys) {
		List<Purchase> pis = new ArrayList<Purchase>();
		
		for (String key : purch_keys) {
			InventoryInfo pi = mInventory.get(key);
			// Only BOUGHT entries are consumed; other SKUs are skipped. Each Purchase is rebuilt
			// from the JSON and signature saved when the item was queried or bought.
			if (pi != null && pi.mStatus == InventoryInfo.InventoryStatus.BOUGHT) {
				try {
					Purchase p = new Purchase(pi.mType, pi.mJsonPurchaseInfo, pi.mPurchaseSignature);
					pis.add(p);
				}catch(Exception e) {
					FnPLog.e(getClass().getName(), "Error when consuming purchase for : " + key + ". Error : " + e.getMessage());
				}
			}			
		}
		// With nothing to consume, the helper is not called and onConsumeMultiFinished never runs.
		if (pis.size() > 0) {
			try {
				mHelper.consumeAsync(pis, this);
			} catch(Exception ex) {
				FnPLog.e(getClass().getName(), "Exception in the consumption flow " + ex.getMessage());
			}			
		}
	}
	
	@Override
	protected void finalize() {
		close();
	}
	
	private native List<String> getAllKeys();
	private native void onPurchaseUpdated(String purch_key);
	
	
	
	/**
	 * Acquiring and then releasing in finally turns the permit into a gate: the call waits for
	 * setup, then hands the permit back so later queries do not block. The query asks for item
	 * details for every key that native getAllKeys returns.
	 */
	void queryPurchases() {		
		try {
			mSetupSemaphore.acquire();
			mHelper.queryInventoryAsync(true, getAllKeys(), null, new ListenPurchaseInventory(this));
		}catch(Exception e) {
			FnPLog.e(getClass().getName(), "Error when querying purchase items : " + e.getMessage());
    	}finally {
            mSetupSemaphore.release();
		}
		
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// This is the second step of purchase(). Request code 10002 carries the SKU, and the store
		// flow then runs under request code 10001.
		if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
			//We need to buy !!
			if (data != null && data.hasExtra("PurchaseKey")) {
				String keyToBuy = data.getStringExtra("PurchaseKey");
				try {
					mHelper.launchPurchaseFlow(mMainActivity, keyToBuy, 10001, new ListenPurchaseFinished(this),"");
				} catch(Exception ex) {
					FnPLog.e(getClass().getName(), "Exception in the purchase flow for " + keyToBuy + " : " + ex.getMessage());
				}
			}else {
				FnPLog.e(getClass().getName(), "Unable to purchase, data is invalid");
				
			}
		}else if (requestCode == 10001){
			if (mHelper != null) {
				mHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}
		
	}
	private class ListenSetupFinished implements IabHelper.OnIabSetupFinishedListener  {
		private DaydreamPurchaseManager mPurchaseManager;
		public ListenSetupFinished(DaydreamPurchaseManager purchase_manager) {
			mPurchaseManager = purchase_manager;
		}
		
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				
			}
    		// The permit is released whether or not setup succeeded, so a waiting queryPurchases
    		// is always let through.
    		mPurchaseManager.mSetupSemaphore.release();
		}
		
	}

	public class ListenPurchaseInventory implements IabHelper.QueryInventoryFinishedListener {
		private DaydreamPurchaseManager mPurchaseManager;
		public ListenPurchaseInventory(DaydreamPurchaseManager purchase_manager) {
			mPurchaseManager = purchase_manager;
		}
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				// handle error here
				FnPLog.e(getClass().getName(), "Error when fetching purchase inventory");
			}else {
				List<String> keys = mPurchaseManager.getAllKeys();
				// SKUs without store details are skipped. Each SKU that has details gets a new
				// entry that replaces any earlier one, and the native side is told about it.
				for(String sku : keys) {				
					SkuDetails skuDetails = inv.getSkuDetails(sku);
					if (skuDetails != null) {		
						boolean is_purchased;
						InventoryInfo pi = new InventoryInfo();
						is_purchased = inv.hasPurchase(sku);
						pi.mStatus = is_purchased ? InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
						// For example, 2,990,000 micros becomes a price of 2.
						pi.mPrice = skuDetails.getPriceAmountMicros()/1000000; //TODO : milis parts information is lost here...
						pi.mPriceString = skuDetails.getPrice();
						pi.mType = skuDetails.getType();
						if (is_purchased) {
							Purchase purch_info = inv.getPurchase(sku);
							pi.mJsonPurchaseInfo = purch_info.getOriginalJson();
							pi.mPurchaseSignature = purch_info.getSignature();							
						}		
						mPurchaseManager.addInventory(skuDetails.getSku(), pi);
						onPurchaseUpdated(sku);
					}
				}
			}
		}
	}


	private class ListenPurchaseFinished implements IabHelper.OnIabPurchaseFinishedListener {
		private DaydreamPurchaseManager mPurchaseManager;
		public ListenPurchaseFinished(DaydreamPurchaseManager purchase_manager) {
			mPurchaseManager = purchase_manager;
		}
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				return;
			}
			else if (info.getPurchaseState() == 0) {
				updatePurchaseInventory(info);
				onPurchaseUpdated(info.getSku());
			}
		}
	}
	
	/**
	 * The entry is dereferenced without a check, so the SKU must already be in the map from an
	 * inventory query.
	 */
	private void updatePurchaseInventory(Purchase purchase_info) {
		String purchater = purchase_info.getSku();
		InventoryInfo pi = mInventory.get(purchater);
		boolean is_purchased = purchase_info.getPurchaseState() == 0;
		pi.mStatus = is_purchased ? InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
		if (is_purchased) {
			pi.mJsonPurchaseInfo = purchase_info.getOriginalJson();
			pi.mPurchaseSignature = purchase_info.getSignature();
		}
		mInventory.put(purchater, pi);
	}
	
	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		for (int i=0; i< purchases.size(); i++) {
			Purchase purch = purchases.get(i);
			IabResult result = results.get(i);
			updatePurchaseInventory(purch);
			onPurchaseUpdated(purch.getSku());
		}
	}
	
}
