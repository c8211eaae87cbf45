/*
 * Pairs a product code with a purchase count; BillingManager increments count directly, and
 * toString gives "code,count", e.g. "abc,2".
 */
package system.billing.ui;

/** How many times one product was bought; one line of the support report. */
public class PurchaseRecord {

    final String code;

    int count;

    PurchaseRecord(String code, int count) {
        this.code = code;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return code + "," + count;
    }
}
