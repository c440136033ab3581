/*
 * Robolectric tests that drive MainActivity through its lifecycle, either with the billing field
 * bound as Play's billing service or with no binder. They check the rate prompt, setup, prices,
 * purchases, upgrades and teardown. SubPurchaseManager and VIPManager are singletons shared by all
 * tests, so setUp adds the recording listener and tearDown removes it and resets the VIP state.
 * Callbacks append strings to events, so each test compares the whole ordered list. Work posted to
 * the main looper runs when idle() is called.
 */
package com.dalrerio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.dalrerio.browser.other.purchase.manager.SubPurchaseManager;
import com.dalrerio.browser.other.purchase.manager.VIPManager;
import com.dalrerio.browser.other.purchase.manager.iap.OnInventoryLoadListener;
import com.dalrerio.browser.other.purchase.manager.iap.OnPurchaseListener;
import com.dalrerio.browser.other.purchase.manager.iap.Purchase;
import com.dalrerio.browser.other.rate.RateUsDialog;
import com.dalrerio.browser.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Starts the launcher as Android does, with the billing stand-in bound or nothing bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SKU = SubPurchaseManager.SKU_THEME_SUB_ONE_MONTH;
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInBillingService billing = new StandInBillingService(app);
    private final SubPurchaseManager manager = SubPurchaseManager.getInstance();
    private final List<String> events = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    private final OnInventoryLoadListener inventoryListener = new OnInventoryLoadListener() {
        public void onInventoryLoad() { events.add("loaded"); }
        public void onFailed() { events.add("failed"); }
    };
    private final OnPurchaseListener purchaseListener = new OnPurchaseListener() {
        public void onSuccess(Purchase purchase) { events.add("success " + purchase.getSku()); }
        public void onFailure(String message, int code) { events.add("failure " + code); }
    };

    @Before
    public void setUp() throws Exception {
        // Lists the product at "$4.99", 4990000 micros (4.99 × 1,000,000), in USD, before any
        // launch asks for prices.
        billing.addProduct(SKU, "$4.99", 4990000, "USD");
        // Added before launch so the inventory outcome of setup is recorded.
        manager.addInventoryListener(inventoryListener);
    }

    @After
    public void tearDown() {
        manager.removeInventoryListener(inventoryListener);
        // Skipped when a test has already destroyed the activity, so it isn't destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) controller.destroy();
        // VIPManager outlives each test, so its theme sku and sync flag are reset for the next
        // one.
        VIPManager.getInstance().setThemeSku("");
        VIPManager.getInstance().setSynchronizationCompleted(false);
    }

    private MainActivity launch(boolean bindStandIn) {
        if (bindStandIn) {
            // Hands billing to bindService for the Play billing component; without this the
            // helper's setup fails, as one test checks.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "InAppBillingService"), billing);
        }
        // setup() runs create, start and resume; idle() then runs what those steps posted, such as
        // the query results.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult subscribe(String sku) {
        manager.subscription(controller.get(), sku, purchaseListener);
        // Returns the screen the purchase flow started, or null when the flow failed before
        // starting one.
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    @Test
    public void startShowsPromptAndSyncsBilling() {
        MainActivity activity = launch(true);
        RateUsDialog prompt = (RateUsDialog) activity.getSupportFragmentManager().findFragmentByTag("rate_us");
        assertTrue(prompt.getDialog().isShowing());
        assertTrue(manager.subscriptionsSupported());
        assertTrue(VIPManager.getInstance().isSynchronizationCompleted());
        assertFalse(VIPManager.getInstance().isVIP());
        assertTrue(shadowOf(app).getRegisteredReceivers().size() > 0);
    }

    @Test
    public void promptStaysHiddenOnceGuideFlagIsOff() {
        // Written before launch, so onCreate reads false and adds no prompt fragment.
        Preferences.setBoolean("key_is_show_star_us_dialog_guide", false);
        assertNull(launch(true).getSupportFragmentManager().findFragmentByTag("rate_us"));
    }

    @Test
    public void withoutBillingServiceSetupFailsAndSubscribeToastsFailure() {
        MainActivity activity = launch(false);
        // Setup fails without a bound service, so only the failure callback is recorded.
        assertEquals(List.of("failed"), events);
        assertFalse(manager.subscriptionsSupported());
        activity.findViewById(R.id.btn_subscribe).performClick();
        // The helper reports that it is not set up, and the toast begins with the failure text
        // followed by the code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.subscribe_failure)));
    }

    @Test
    public void pricesComeFromTheBillingService() {
        // Registered before launch so that the price load after setup is recorded; exactly one
        // event is expected.
        manager.registerLoadPriceListener(() -> events.add("prices"));
        launch(true);
        assertEquals(List.of("prices"), events);
        assertEquals("$4.99", manager.getSkyPrice(SKU));
        assertEquals("USD", manager.getSkyPriceSymbol(SKU));
        // The values come from addProduct: the display price, the currency code through
        // getSkyPriceSymbol, and 4990000 micros. An unlisted sku gives null.
        assertEquals(4990000, manager.getSkyPriceAmountMicros(SKU));
        assertNull(manager.getSkyPrice("sub_unknown"));
    }

    @Test
    public void subscribeButtonRunsThePurchaseFlow() throws Exception {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.btn_subscribe).performClick();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // 10001 is the request code the manager passes to the purchase flow, and
        // handleActivityResult must match it.
        assertEquals(10001, screen.requestCode);
        // billing.pay gives the result intent holding the purchase JSON, which reaches IabHelper
        // through onActivityResult.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, billing.pay(SKU));
        assertEquals(activity.getString(R.string.subscribe_success), ShadowToast.getTextOfLatestToast());
        assertTrue(VIPManager.getInstance().isVIP());
    }

    @Test
    public void purchaseScreenFailuresReachTheListener() throws Exception {
        launch(true);
        ShadowActivity.IntentForResult screen = subscribe(SKU);
        // A cancel gives -1005, and the next line's RESULT_OK without data gives -1002.
        shadowOf(controller.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        shadowOf(controller.get()).receiveResult(subscribe(SKU).intent, Activity.RESULT_OK, null);
        // Extras with unparsable purchase JSON and no code give -1002 from the parse failure.
        shadowOf(controller.get()).receiveResult(subscribe(SKU).intent, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{not json"));
        // The billing service answers code 4 for an unlisted sku, so no screen starts and the
        // listener hears failure 4.
        assertNull(subscribe("sub_unknown"));
        // Flags "refresh inventory". The flag clears only when the posted result runs, and nothing
        // idles the looper here.
        manager.queryInventoryAsync();
        // This purchase therefore finds another operation in progress, no screen starts, and the
        // test expects code 1.
        assertNull(subscribe(SKU));
        assertEquals(List.of("failure -1005", "failure -1002", "failure -1002", "failure 4", "failure 1"), events);
        assertFalse(VIPManager.getInstance().isVIP());
    }

    @Test
    public void ownerOfAnotherSkuIsOfferedAnUpgrade() {
        launch(true);
        // Marks another sku as owned, so the manager asks for a buy that replaces it.
        VIPManager.getInstance().setThemeSku("sub_old");
        Intent screen = subscribe(SKU).intent;
        // The replace-skus call received the old sku list, which the returned intent carries.
        assertEquals(List.of("sub_old"), screen.getStringArrayListExtra("skusToReplace"));
    }

    @Test
    public void paidSubscriptionIsFoundAtLaunchAndOnPurchasesUpdated() throws Exception {
        // Paid before launch, so the launch-time inventory query finds the subscription.
        billing.pay(SKU);
        launch(true);
        assertEquals(List.of("loaded"), events);
        assertTrue(VIPManager.getInstance().isVIP());
        // Clears VIP so that only the query run after the broadcast can set it again.
        VIPManager.getInstance().setThemeSku("");
        // IabBroadcastReceiver forwards this broadcast to the manager, which queries again; idle()
        // runs the posted result.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertTrue(VIPManager.getInstance().isVIP());
    }

    @Test
    public void destroyUnbindsAndUnregisters() {
        launch(true);
        // Runs MainActivity.onDestroy, which releases the manager's billing.
        controller.destroy();
        // Exactly one connection is unbound: the one startSetup bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
