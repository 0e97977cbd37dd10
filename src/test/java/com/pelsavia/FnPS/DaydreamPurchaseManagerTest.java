/*
 * Checks DaydreamPurchaseManager against the in-memory store that IabHelper keeps, with
 * Robolectric replacing the manager's engine callbacks by ShadowManager. setUp seeds two products
 * and one purchase, builds an activity and a main-looper handler that collects messages, then
 * creates and initializes the manager, so each test starts from an inventory already queried. The
 * tests cover the inventory and purchased answers, the purchase flow through the handler and
 * handleActivityResult, and consumption. ShadowManager.updates is static and shared between tests,
 * so it is cleared in setUp and again right before the step a test checks.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 26: the engine's keys against the store stand-in, which answers unpaid; the only purchase is the one
 * this test puts in the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DaydreamPurchaseManagerTest.ShadowManager.class)
public class DaydreamPurchaseManagerTest {

    /** The engine: hands in its keys and records each update it is told of. */
    @Implements(DaydreamPurchaseManager.class)
    public static class ShadowManager {
        /**
         * Static because Robolectric creates the shadow instance itself; a list, so order and
         * repeats of the reported keys both show.
         */
        static final List<String> updates = new ArrayList<>();

        @Implementation
        protected List<String> getAllKeys() {
            // "unsold" has no product in the store, so the manager keeps no inventory entry for it
            // and reports no update for it.
            return List.of("coin", "level2", "unsold");
        }

        @Implementation
        protected void onPurchaseUpdated(String key) {
            // Replaces the engine notification; each call appends its key.
            updates.add(key);
        }
    }

    /**
     * Message.obtain copies each message, because the looper recycles the original once
     * handleMessage returns.
     */
    private final List<Message> messages = new ArrayList<>();
    private DaydreamPurchaseManager manager;

    @Before
    public void setUp() throws JSONException {
        // Both lists are static and outlive a test, so they are reset before seeding.
        ShadowManager.updates.clear();
        IabHelper.clearStore();
        // The test expects price_amount_micros divided by one million as the price: 2,000,000
        // becomes 2.
        IabHelper.addProduct(new SkuDetails(IabHelper.ITEM_TYPE_INAPP,
                "{\"productId\":\"coin\",\"price\":\"2,00 €\",\"price_amount_micros\":2000000}"));
        IabHelper.addProduct(new SkuDetails(IabHelper.ITEM_TYPE_INAPP,
                "{\"productId\":\"level2\",\"price\":\"5,00 €\",\"price_amount_micros\":5000000}"));
        // This purchase makes level2 report BOUGHT with signature "sig"; coin stays AVAILABLE.
        IabHelper.addPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP,
                "{\"orderId\":\"o1\",\"productId\":\"level2\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "sig"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs only when the main looper is idled, which the purchase test does
                // explicitly.
                messages.add(Message.obtain(msg));
            }
        };
        manager = new DaydreamPurchaseManager(activity, "public-key", handler);
        // Queries the store for the keys from getAllKeys, filling the inventory and the update
        // list.
        manager.initialize();
    }

    @After
    public void tearDown() {
        // Empties the static store so this class's purchase cannot show up in other tests.
        IabHelper.clearStore();
    }

    @Test
    public void initializeRecordsTheStoresAnswerForTheEnginesKeys() {
        assertEquals(List.of("coin", "level2"), ShadowManager.updates);
        InventoryInfo coin = manager.getInventoryInfo("coin");
        assertEquals(InventoryInfo.InventoryStatus.AVAILABLE, coin.mStatus);
        assertEquals(2, coin.mPrice);
        assertEquals("2,00 €", coin.mPriceString);
        InventoryInfo level2 = manager.getInventoryInfo("level2");
        assertEquals(InventoryInfo.InventoryStatus.BOUGHT, level2.mStatus);
        assertEquals(5, level2.mPrice);
        assertEquals("sig", level2.mPurchaseSignature);
        assertNull(manager.getInventoryInfo("unsold"));

        assertTrue(manager.purchased("level2"));
        assertFalse(manager.purchased("coin"));
        assertFalse(manager.purchased("unsold"));
    }

    @Test
    public void purchaseGoesThroughTheHandlerAndTheUnpaidStoreBuysNothing() {
        ShadowManager.updates.clear();
        manager.purchase("coin");
        // purchase only posts a message; idling the looper delivers it to the collecting handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        Message m = messages.get(0);
        assertEquals(1, m.what);
        // Request code 10002 comes back in arg1, and the Intent in obj carries the key under
        // "PurchaseKey".
        assertEquals(10002, m.arg1);
        Intent data = (Intent) m.obj;
        assertEquals("coin", data.getStringExtra("PurchaseKey"));

        // The helper is read reflectively so the test can watch its mPurchasePending flag.
        IabHelper store = ReflectionHelpers.getField(manager, "mHelper");
        // A cancelled result, or an OK result whose Intent has no PurchaseKey, starts no flow.
        manager.handleActivityResult(10002, Activity.RESULT_CANCELED, data);
        manager.handleActivityResult(10002, Activity.RESULT_OK, new Intent());
        assertFalse(ReflectionHelpers.<Boolean>getField(store, "mPurchasePending"));

        // The activity passes the result back; the flow is started with code 10001 and its result handed on.
        manager.handleActivityResult(10002, Activity.RESULT_OK, data);
        // An OK result with the key starts the store flow, which stays pending until a result with
        // code 10001 arrives.
        assertTrue(ReflectionHelpers.<Boolean>getField(store, "mPurchasePending"));
        manager.handleActivityResult(10001, Activity.RESULT_OK, new Intent());
        assertFalse(ReflectionHelpers.<Boolean>getField(store, "mPurchasePending"));

        assertFalse(manager.purchased("coin"));
        // The store answers unpaid, so coin stays unbought and the engine is told nothing.
        assertTrue(ShadowManager.updates.isEmpty());
    }

    @Test
    public void consumePurchasesConsumesOnlyBoughtItems() {
        ShadowManager.updates.clear();
        // Neither key is bought, so nothing is consumed or reported.
        manager.consume_purchases(List.of("coin", "unsold"));
        assertTrue(ShadowManager.updates.isEmpty());

        manager.consume_purchases(List.of("coin", "level2", "unsold"));
        // Only the bought key is consumed and reported; the others in the list are skipped.
        assertEquals(List.of("level2"), ShadowManager.updates);

        // The store no longer holds it: the next query finds it available again.
        manager.initialize();
        // Re-initializing queries the store again, and level2 is no longer among its purchases.
        assertEquals(InventoryInfo.InventoryStatus.AVAILABLE, manager.getInventoryInfo("level2").mStatus);
    }
}
