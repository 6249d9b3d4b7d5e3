/*
 * Shows the subscription store and keeps the licensed camera count in sync with the billing
 * inventory. onCreateView injects dependencies, wires the spinner and buy button, then calls
 * loadInventory, which queries the five monthly SKUs. The query callback rebuilds the shared skus
 * list and the skuDetails map, posts the UI refresh to the UI thread, stores the computed camera
 * count in preferences with a timestamp and sends it to MainActivity. The spinner listener reads
 * both collections to set purchaseMode. The buy handler launches a purchase or replace flow, and
 * their completion callbacks notify the socket service and reload the inventory.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment {
    /**
     * Test SKU whose purchase is consumed on every successful inventory query.
     */
    private final String purchasedSku = "android.test.purchased";
    /**
     * Maps SKU to owned purchase; it is rebuilt on each inventory query, and its key set supplies
     * the old SKUs for a replace flow.
     */
    private final HashMap<String, billing.Purchase> skuDetails = new HashMap<>();
    private Spinner spinner;
    private TextView ownedText;
    private TextView descriptionText;
    private TextView priceText;
    private PurchaseMode purchaseMode = PurchaseMode.BUY;
    private Tracker tracker;

    billing.BillingHelper billingHelper;

    /**
     * Injected list that is cleared and refilled per query; index i matches spinner position i
     * because both are filled in the same loop.
     */
    List<billing.SkuDetails> skus;

    SharedPreferences preferences;

    /**
     * Returns the cached count only if it was stored less than 24 h (86,400,000 ms) ago, otherwise
     * 1. Stored 3 at time T gives 3 at T+23h and 1 at T+25h. A missing timestamp defaults to 0 and
     * so always counts as stale.
     */
    public static int getCachedLicenseCount(SharedPreferences preferences) {
        long currentTime = new Date().getTime();
        int licensedCameras = 1;

        //check if cached number is not older than one day
        long licensedCountTime = preferences.getLong("licensed_cameras_time", 0);
        if (currentTime - licensedCountTime < 24 * 60 * 60 * 1000) {
            licensedCameras = preferences.getInt("licensed_cameras", 1);
            Log.d("StoreFragment", "using cached license number: " + licensedCameras);
        } else
            Log.d("StoreFragment", "cached licensed number too old: " + (currentTime - licensedCountTime));

        return licensedCameras;
    }

    /**
     * Sends an iab_statechange message through the socket service
     */
    private void sendPurchaseStateChange() {
        // A JSONException is only printed, so the message may be sent without its type field.
        JSONObject update = new JSONObject();
        try {
            update.put("message_type", "iab_statechange");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Silently does nothing when the fragment is detached or the activity has no socket
        // service.
        if (getActivity() == null) return;
        SocketIOService socketService = ((MainActivity) getActivity()).getSocketService();
        if (socketService == null) return;

        socketService.sendMessage(update);
    }

    /**
     * On failure the error is reported and tracked, and the inventory is not reloaded. On success
     * other clients are notified and the inventory is queried again so the UI and license count
     * update.
     */
    private void onPurchaseFinished(billing.BillingResult result, billing.Purchase info) {
        Log.d("StoreFragment", "purchase finished: " + result + ", info: " + info);

        if (result.isFailure()) {
            Log.w("StoreFragment", "purchase failed");
            //noinspection ConstantConditions
            ACRA.getErrorReporter().handleException(null);
            tracker.send(new HitBuilders.EventBuilder().setCategory("StoreFragment").setAction("buyFailed").build());
            return;
        }
        tracker.send(new HitBuilders.EventBuilder().setCategory("StoreFragment").setAction("buyFinished").build());
        sendPurchaseStateChange();

        loadInventory();
    }

    /**
     * Same flow as onPurchaseFinished for the replace path, without the error report.
     */
    private void onReplaceFinished(billing.BillingResult result, billing.Purchase info) {
        Log.d("StoreFragment", "replace finished: " + result + ", info: " + info);
        if (result.isFailure()) {
            Log.w("StoreFragment", "replace failed");
            tracker.send(new HitBuilders.EventBuilder().setCategory("StoreFragment").setAction("replaceFailure").build());
            return;
        }
        tracker.send(new HitBuilders.EventBuilder().setCategory("StoreFragment").setAction("replaceFinished").build());
        sendPurchaseStateChange();

        loadInventory();
    }

    private void onBuyClicked(View button) {
        // The position indexes skus, whose order matches the spinner's adapter.
        int position = spinner.getSelectedItemPosition();
        if (position == AdapterView.INVALID_POSITION) {
            Log.e("StoreFragment", "buy button pressed with INVALID_POSITION");

            //noinspection ConstantConditions
            ACRA.getErrorReporter().handleException(null);
            return;
        }
        if (purchaseMode == PurchaseMode.BUY) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("StoreFragment").setAction("buyLaunch").build());
            // 10001 is the request code passed to the billing helper for both flows.
            billingHelper.launchPurchaseFlow(getActivity(), skus.get(position).getSku(), 10001,
                    this::onPurchaseFinished);
        } else {
            // Every SKU in skuDetails is treated as an old subscription, whatever its purchase
            // state. The loop variable hides the purchasedSku field inside this loop.
            List<String> oldSkus = new ArrayList<>();
            for (String purchasedSku : skuDetails.keySet())
                oldSkus.add(skuDetails.get(purchasedSku).getSku());

            tracker.send(new HitBuilders.EventBuilder().setCategory("StoreFragment").setAction("replaceLaunch").build());
            billingHelper.launchReplaceFlow(getActivity(), oldSkus, skus.get(position).getSku(), 10001,
                    this::onReplaceFinished);
        }
    }

    /**
     * Must run on the UI thread. The first SKU's description and price are shown only when the
     * list is not empty.
     */
    private void populateSubscriptions(List<String> displaySkus, String ownedSubscriptions) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, displaySkus);
        spinner.setAdapter(adapter);

        ownedText.setText(ownedSubscriptions);

        if (skus.size() > 0) {
            descriptionText.setText(skus.get(0).getDescription());
            priceText.setText(skus.get(0).getPrice());
        }
    }

    /**
     * Billing callback. On failure the activity still gets a count, taken from the cache through
     * getCachedLicenseCount.
     */
    private void onSkuListQueried(final List<String> skuList, billing.BillingResult result, final billing.Inventory inv) {
        if (result.isFailure()) {
            Log.e("StoreFragment", "failed to get sku list: " + result);
            ((MainActivity) getActivity()).sendLicensedCameras(getCachedLicenseCount(preferences), preferences.getInt("number_of_invites", 0));
            return;
        }

        // consume the test purchase
        if (inv != null && inv.hasPurchase(purchasedSku))
            billingHelper.consumeAsync(inv.getPurchase(purchasedSku), null);

        String ownedSubscriptions = "";
        List<String> displaySkus = new ArrayList<>();

        skuDetails.clear();
        skus.clear();

        // Only the five monthly SKUs pass this switch; any other SKU is skipped by the default
        // continue.
        for (String sku : skuList) {
            switch (sku) {
                case "2_camera_one_month":
                case "3_camera_one_month":
                case "4_camera_one_month":
                case "5_camera_one_month":
                case "10_camera_one_month":
                    break;
                default:
                    continue;
            }
            // Every owned SKU goes into skuDetails, but its title is added to the owned text only
            // when the purchase state is 0.
            if (inv.hasPurchase(sku)) {
                skuDetails.put(sku, inv.getPurchase(sku));

                if (inv.getPurchase(sku).getPurchaseState() == 0)
                    ownedSubscriptions += inv.getSkuDetails(sku).getTitle() + "\n";
            }

            // Unavailable SKUs are left out of the spinner, but an owned one stays in skuDetails
            // and so still counts as an old SKU for replace.
            if (inv.isUnavailable(sku))
                continue;

            skus.add(inv.getSkuDetails(sku));
            displaySkus.add(inv.getSkuDetails(sku).getTitle());
        }

        // Copied into an effectively final variable so the lambda can capture it.
        final String ownedSubscriptions_r = ownedSubscriptions;
        getActivity().runOnUiThread(() -> populateSubscriptions(displaySkus, ownedSubscriptions_r));

        // Runs on the callback's thread after the UI update is posted, so the update to the
        // preferences and the activity does not wait for the UI refresh.
        int licensedCameras = storeLicensedCameras(skuList, inv, preferences);
        ((MainActivity) getActivity()).sendLicensedCameras(licensedCameras, preferences.getInt("number_of_invites", 0));
        Log.d("StoreFragment", "query inventory done - licensedCameras " + licensedCameras);
    }

    /**
     * If the helper throws IllegalStateException, the error is logged and no callback follows, so
     * neither the UI nor the license count is refreshed.
     */
    private void queryInventory(List<String> skuList) {
        try {
            billingHelper.queryInventoryAsync(true, skuList,
                    (result, inv) -> onSkuListQueried(skuList, result, inv));
        } catch (IllegalStateException exc) {
            Log.e("StoreFragment", exc.getMessage());
        }
    }

    /**
     * Takes the largest camera count among SKUs whose purchase state is 0 or 1, with 1 as the
     * floor. For example, owning 3_camera in state 0 and 5_camera in state 2 gives 3. The result
     * and the current time are always written to preferences, even when the result is 1.
     */
    public static int storeLicensedCameras(List<String> skuList, billing.Inventory inv, SharedPreferences prefs) {
        int licensedCameras = 1;

        for (String sku : skuList) {
            if (!inv.hasPurchase(sku)) continue;
            int purchaseState = inv.getPurchase(sku).getPurchaseState();
            if (purchaseState != 0 && purchaseState != 1)
                continue;

            switch (sku) {
                case "2_camera_one_month":
                    if (licensedCameras < 2) licensedCameras = 2;
                    break;
                case "3_camera_one_month":
                    if (licensedCameras < 3) licensedCameras = 3;
                    break;
                case "4_camera_one_month":
                    if (licensedCameras < 4) licensedCameras = 4;
                    break;
                case "5_camera_one_month":
                    if (licensedCameras < 5) licensedCameras = 5;
                    break;
                case "10_camera_one_month":
                    if (licensedCameras < 10) licensedCameras = 10;
                    break;
                default:
                    continue;
            }
        }

        // also write the number of licensed cameras to the preferences for later use
        long currentTime = new Date().getTime();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("licensed_cameras", licensedCameras);
        editor.putLong("licensed_cameras_time", currentTime);
        editor.apply();

        return licensedCameras;
    }

    /**
     * The last SKU in list order that has a purchase supplies the order id; "-" is returned when
     * none has one.
     */
    public static String getOrderId(List<String> skuList, billing.Inventory inv) {
        String orderId = "-";

        for (String sku : skuList) {
            if (inv.hasPurchase(sku)) {
                orderId = inv.getPurchase(sku).getOrderId();
                Log.d("StoreFragment", "orderId: " + orderId);
            }
        }
        Log.d("StoreFragment", "final orderId: " + orderId);
        return orderId;
    }

    /**
     * A fresh list in a fixed order on each call, so callers may modify it.
     */
    public static List<String> getSubscriptionSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add("2_camera_one_month");
        skuList.add("3_camera_one_month");
        skuList.add("4_camera_one_month");
        skuList.add("5_camera_one_month");
        skuList.add("10_camera_one_month");
        return skuList;
    }

    /**
     * Does nothing when detached; otherwise posts the inventory query to the UI thread.
     */
    public void loadInventory() {
        final List<String> skus = getSubscriptionSkus();

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> queryInventory(skus));
    }

    enum PurchaseMode {
        BUY, REPLACE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getAppComponent().visit(this);

        final View rootView = inflater.inflate(R.layout.fragment_store, container, false);
        final Button buyButton = rootView.findViewById(R.id.buy_button);
        spinner = rootView.findViewById(R.id.subscription_spinner);
        ownedText = rootView.findViewById(R.id.subscription_owned);
        descriptionText = rootView.findViewById(R.id.subscription_description);
        priceText = rootView.findViewById(R.id.subscription_price);

        // Must be set before loadInventory, because its callbacks send tracker events.
        tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                descriptionText.setText(skus.get(pos).getDescription());
                priceText.setText(skus.get(pos).getPrice());

                if (skuDetails.size() > 0) {
                    if (skuDetails.containsKey(skus.get(pos).getSku())) {
                        buyButton.setText(R.string.store_buy);
                        if (skuDetails.get(skus.get(pos).getSku()).getPurchaseState() == 0)
                            purchaseMode = PurchaseMode.BUY;
                        else
                            purchaseMode = PurchaseMode.REPLACE;
                    } else {
                        buyButton.setText(R.string.store_replace);
                        purchaseMode = PurchaseMode.REPLACE;
                    }
                } else {
                    buyButton.setText(R.string.store_buy);
                    purchaseMode = PurchaseMode.BUY;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buyButton.setOnClickListener(this::onBuyClicked);

        // Called after the listeners are attached, so an inventory result can update the views.
        loadInventory();

        tracker.send(new HitBuilders.EventBuilder().setCategory("StoreFragment").setAction("open").build());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).setDetailVisible(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getActivity()).setDetailVisible(false);
    }
}
