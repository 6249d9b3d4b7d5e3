// Stand-in for the app's in-app billing purchase (part of the billing helper stand-in): made only
// by tests, through BillingHelper.setTestPurchases. Purchase state 0 = purchased.
package billing;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final int purchaseState;

    public Purchase(String sku, String orderId, int purchaseState) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase " + sku + " order " + orderId + " state " + purchaseState;
    }
}
