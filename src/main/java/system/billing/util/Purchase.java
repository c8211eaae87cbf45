/*
 * Immutable holder of the product code that BillingManager attaches to an item it is about to
 * grant.
 */
package system.billing.util;

/** A product owned on Google Play, as the billing service reports it. */
public class Purchase {

    public final String productId;

    public Purchase(String productId) {
        this.productId = productId;
    }
}
