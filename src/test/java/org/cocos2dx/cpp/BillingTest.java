package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;

/**
 * Plays the native game: it calls AppActivity's static methods and reads what reaches Callback.
 * The billing stand-in keeps its owned purchases for the whole run, so each test buys its own ids.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The shadow's static list, shared by every test in the run; clearCalls empties it before each
     * test so earlier calls cannot satisfy a later assertion.
     */
    private static final List<String> calls = ShadowAppActivity.calls;

    @Before
    public void clearCalls() {
        calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the game screen; the native code adds its ids before the connection is up. */
    private static ActivityController<AppActivity> startGame(String... skus) {
        // Only create() is called; onCreate sets the static app and builds the wrapper, and the
        // static addSKU calls below go through that app.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).create();
        for (String sku : skus) {
            AppActivity.addSKU(sku);
        }
        idle();
        return game;
    }

    /**
     * Example: buy("coins_100", "order-1") expects a last call such as "100 coins_100 T order-1",
     * and split(" ")[2] returns T, the purchase token.
     */
    private static String buy(String sku, String orderId) {
        BillingClient.pay(sku);
        AppActivity.purchase(sku, orderId);
        idle();
        String call = calls.get(calls.size() - 1);
        assertTrue(call, call.startsWith("100 " + sku + " "));
        assertTrue(call, call.endsWith(" " + orderId));
        return call.split(" ")[2];
    }

    @Test
    public void catalogueHoldsEveryAddedId() {
        // gem_small is added twice but the expected key set holds two ids, so a repeated id must
        // not add a second entry.
        AppActivity game = startGame("gem_small", "gem_big", "gem_small").get();
        assertEquals(Set.of("gem_small", "gem_big"), game.billingClientWrapper.skusWithProductDetails.getValue().keySet());
    }

    @Test
    public void catalogueIsKeptOnErrorAndReplacedOnOk() {
        BillingClientWrapper wrapper = startGame("map_pack").get().billingClientWrapper;
        // An ERROR answer must leave the catalogue as it was, while the OK answer with a null list
        // below must empty it.
        wrapper.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.ERROR, ""), null);
        idle();
        assertEquals(Set.of("map_pack"), wrapper.skusWithProductDetails.getValue().keySet());
        wrapper.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.OK, ""), null);
        idle();
        assertTrue(wrapper.skusWithProductDetails.getValue().isEmpty());
    }

    @Test
    public void paidPurchaseReportsSkuTokenAndOrderId() {
        startGame("coins_100");
        assertTrue(buy("coins_100", "order-1").length() > 0);
    }

    @Test
    public void failedPurchasesReportTheirNames() {
        AppActivity game = startGame("coins_500").get();
        calls.clear();
        AppActivity.purchase("coins_500", "order-2");
        idle();
        assertEquals(List.of("101 USER_CANCELED "), calls);

        buy("coins_500", "order-3");
        calls.clear();
        AppActivity.purchase("coins_500", "order-4");
        idle();
        assertEquals(List.of("101 ITEM_ALREADY_OWNED "), calls);

        calls.clear();
        BillingClientWrapper wrapper = game.billingClientWrapper;
        // Of these three updates only DEVELOPER_ERROR is expected to reach Callback; ERROR and an
        // OK carrying a PENDING purchase give no call.
        wrapper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, ""), null);
        wrapper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, ""), null);
        wrapper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                List.of(new Purchase("coins_900", "token-9", "order-9", Purchase.PurchaseState.PENDING)));
        assertEquals(List.of("101 DEVELOPER_ERROR "), calls);
    }

    @Test
    public void purchaseWithoutDetailsReportsNothingAndQueriesAgain() {
        startGame();
        AppActivity.addSKU("late_pack");
        // The id is added after the connection is up, so the first purchase is expected to give no
        // call; after idling, buy must then succeed for the same id.
        BillingClient.pay("late_pack");
        AppActivity.purchase("late_pack", "order-5");
        idle();
        assertTrue(calls.isEmpty());
        buy("late_pack", "order-6");
    }

    @Test
    public void newGameRestoresOwnedPurchase() {
        ActivityController<AppActivity> game = startGame("no_ads");
        String token = buy("no_ads", "order-7");
        game.destroy();
        calls.clear();
        startGame();
        assertTrue(calls.contains("100 no_ads " + token + " order-7"));
    }

    @Test
    public void consumedItemCanBeBoughtAgain() {
        startGame("potion");
        AppActivity.consume(buy("potion", "order-8"));
        idle();
        buy("potion", "order-9");
    }

    @Test
    public void destroyEndsTheConnection() {
        ActivityController<AppActivity> game = startGame("elixir");
        String token = buy("elixir", "order-10");
        game.destroy();
        // After destroy, this consume is expected to have no effect, so elixir stays owned and the
        // next purchase is refused.
        AppActivity.consume(token);
        idle();
        calls.clear();
        AppActivity.purchase("elixir", "order-11");
        idle();
        assertEquals(List.of("101 ITEM_ALREADY_OWNED "), calls);
    }
}
