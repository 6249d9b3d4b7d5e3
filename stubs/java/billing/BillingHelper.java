// Stand-in for the app's in-app billing helper (an IAB client for Google Play, not usable here):
// there is no store and no payment, so every user is unpaid. SKU details are made from the SKU
// ids the app asks for, purchase and replace flows fail with BILLING_UNAVAILABLE, and the only
// purchases are those a test sets with setTestPurchases. Callbacks come on the main thread.
package billing;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Map<String, Purchase> testPurchases = new LinkedHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean autoConnect;
    private boolean setupDone;
    private boolean disposed;
    private Service socketService;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** The public key would check the store's signatures; with no store there are none. */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: replaces the purchases the store holds for this user (none by default; no
     * arguments clears them). They stay for the process, so a test that sets some clears them.
     */
    public static void setTestPurchases(Purchase... purchases) {
        synchronized (testPurchases) {
            testPurchases.clear();
            for (Purchase purchase : purchases)
                testPurchases.put(purchase.getSku(), purchase);
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setSocketService(Service socketService) {
        this.socketService = socketService;
    }

    public boolean needsSetup() {
        return !setupDone && !disposed;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        checkNotDisposed();
        setupDone = true;
        mainHandler.post(() -> listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    /** Every SKU asked for is offered; the inventory holds the test purchases. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases.values())
                inventory.addPurchase(purchase);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                String title = sku.replace('_', ' ');
                inventory.addSkuDetails(new SkuDetails(sku, title, title, ""));
            }
        }
        mainHandler.post(() -> listener.onQueryInventoryFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        failFlow(listener);
    }

    public void launchReplaceFlow(Activity activity, List<String> oldSkus, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        checkSetupDone("launchReplaceFlow");
        failFlow(listener);
    }

    private void failFlow(OnPurchaseFinishedListener listener) {
        BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        mainHandler.post(() -> listener.onPurchaseFinished(result, null));
    }

    /** Consuming removes the purchase from the store; listener may be null. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        synchronized (testPurchases) {
            testPurchases.remove(purchase.getSku());
        }
        if (listener != null)
            mainHandler.post(() -> listener.onConsumeFinished(purchase, new BillingResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
    }

    /** No flow ever starts a store screen here, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
        socketService = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
}
