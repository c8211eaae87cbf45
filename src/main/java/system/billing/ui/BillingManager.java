/*
 * Keeps the billing item table, a queue of pending grants and revokes, and purchase counts per
 * product. requestPurchases compares Play's owned list with each item's level and queues
 * ApplyTasks. check passes each task to the subclass's checkTask and drops the handled ones, and
 * commit follows that with a save. connect binds the service on demand and turns an unsupported
 * service into an IOException, so every Play call can fail that way. connectRequired and formOpen
 * carry state from purchase through onActivityResult to the next update.
 */
package system.billing.ui;

import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

import system.billing.util.Purchase;

/**
 * Google Play in-app billing. Products bought (or refunded) on Play become ApplyTasks in a queue;
 * check hands each queued task to checkTask, which grants or revokes it. Item states, the queue
 * and the purchase counts are kept in the service save (getData/readData).
 */
public abstract class BillingManager {

    protected static BillingManager instance;

    protected SecureString publicKey;

    /**
     * Built by the subclass's initItems through setItems; getItems builds it on first use.
     */
    private BillingItem[] items;

    /**
     * Pending ApplyTasks, with no two equal by ApplyTask.matches.
     */
    private final Vector tasks = new Vector();

    /**
     * One PurchaseRecord per product code, saved by getData.
     */
    private final Vector purchases = new Vector();

    private InAppBillingService service;

    /**
     * Set by load from isBillingSupported; false until the first load.
     */
    private boolean supported;

    /**
     * Starts true so the first check asks Play; cleared only after an update that did not throw.
     */
    private boolean connectRequired = true;

    private boolean formOpen;

    public static BillingManager getInstance() {
        return instance;
    }

    public abstract void initItems();

    /** Grants or revokes a task; false keeps it queued for a later check. */
    public abstract boolean checkTask(ApplyTask task);

    /** Rows of {id, flags (binary digits), code, title, summary, type, note}; the row index is the item id. */
    protected void setItems(String[][] rows) {
        // Flags are parsed in base 2, e.g. "1000" gives 8, the flag that applyTask and
        // requestPurchases test; column 5 is parsed in base 10.
        items = new BillingItem[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            items[i] = new BillingItem(i, Integer.parseInt(r[1], 2), r[2], r[3], r[4],
                    Integer.parseInt(r[5]), r[6]);
        }
    }

    public BillingItem[] getItems() {
        if (items == null) {
            initItems();
        }
        return items;
    }

    public void add(ApplyTask task) {
        // A task equal by matches to a queued one is dropped, so repeated requestPurchases calls
        // do not queue a product twice.
        for (int i = 0; i < tasks.size(); i++) {
            if (((ApplyTask) tasks.elementAt(i)).matches(task)) {
                return;
            }
        }
        tasks.addElement(task);
    }

    /** Hands the queued tasks to checkTask; with waitForForm only while isFormOpen(). */
    public void check(boolean waitForForm) {
        if (waitForForm && !isFormOpen()) {
            return;
        }
        // The index advances only when a task is kept, because a removal shifts the next task into
        // slot i.
        for (int i = 0; i < tasks.size();) {
            if (checkTask((ApplyTask) tasks.elementAt(i))) {
                tasks.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    public void commit(boolean waitForForm) throws IOException {
        check(waitForForm);
        // Saving after check stores the queue as it stands once handled tasks are removed.
        RalrarexBase.getInstance().save();
    }

    /** A bought product counts as purchased once granted; a repeatable one is used up on Play. */
    public void applyTask(ApplyTask task) {
        BillingItem item = task.item;
        // Does nothing unless requestPurchases left a Purchase on the item; clearing it at the end
        // makes a second call for the same task a no-op.
        if (item == null || item.getPurchase() == null) {
            return;
        }
        PurchaseRecord record = null;
        // With several records for one code the last one wins; a new code starts a record at 0
        // before the increment.
        for (int i = 0; i < purchases.size(); i++) {
            if (((PurchaseRecord) purchases.elementAt(i)).code.equals(item.getCode())) {
                record = (PurchaseRecord) purchases.elementAt(i);
            }
        }
        if (record == null) {
            record = new PurchaseRecord(item.getCode(), 0);
            purchases.addElement(record);
        }
        record.count++;
        // Flag 8 items are consumed on Play and set back to level 0, so a later requestPurchases
        // can grant them again; without a bound service they stay at level 1.
        if (item.hasFlag(8) && service != null) {
            service.consumePurchase(item.getCode());
            item.setLevel(0);
        }
        item.setPurchase(null);
    }

    public void revokeTask(ApplyTask task) {
        if (task.item != null) {
            task.item.setPurchase(null);
        }
    }

    /** True while the Play purchase screen is open. */
    public boolean isFormOpen() {
        return formOpen;
    }

    /** Binds the billing service (again when reconnect is set). */
    public void load(boolean reconnect) {
        // Binds once unless reconnect forces a new binding; supported is refreshed on every bind.
        if (reconnect || service == null) {
            service = InAppBillingService.bind(IApplication.getInstance());
            supported = service.isBillingSupported() == InAppBillingService.RESULT_OK;
        }
    }

    private InAppBillingService connect(boolean reconnect) throws IOException {
        load(reconnect);
        if (!supported) {
            throw new IOException("in-app billing is not available");
        }
        return service;
    }

    public void update(boolean showForm) throws IOException {
        requestPurchases(showForm);
        // Not reached when requestPurchases throws, so connectRequired stays set and the update is
        // retried.
        connectRequired = false;
    }

    public void sync() throws IOException {
        update(false);
    }

    /** The server's data changed: the next check asks Play again. */
    public void refresh() {
        connectRequired = true;
    }

    /** True when billing is not available here, so there is nothing left to check. */
    public boolean isCompleted() {
        return !supported;
    }

    public boolean isConnectRequired() {
        return connectRequired;
    }

    /** Fills each item's summary with its price text, when Play knows it. */
    public void requestItems(boolean reconnect) throws IOException {
        // Items whose price Play does not report keep their existing summary.
        InAppBillingService s = connect(reconnect);
        BillingItem[] list = getItems();
        for (int i = 0; i < list.length; i++) {
            String price = s.getPrice(list[i].getCode());
            if (price != null) {
                list[i].summary = price;
            }
        }
    }

    /**
     * Queues a grant for each product newly owned (level 0 becomes 1) and a revoke for each
     * one-time product no longer owned.
     */
    public void requestPurchases(boolean showForm) throws IOException {
        List<String> owned = connect(false).getPurchases();
        BillingItem[] list = getItems();
        for (int i = 0; i < list.length; i++) {
            BillingItem item = list[i];
            boolean has = owned.contains(item.getCode());
            // Level 0 to 1 marks the product as owned and attaches a Purchase keyed by its code;
            // the grant task carries showForm.
            if (has && item.getLevel() == 0) {
                item.setPurchase(new Purchase(item.getCode()));
                item.setLevel(1);
                add(new ApplyTask(item, 0, showForm));
            } else if (!has && item.getLevel() == 1 && !item.hasFlag(8)) {
                item.setLevel(0);
                add(new ApplyTask(item, 1, false));
            }
        }
    }

    /** Opens the Play purchase screen; a refusal throws. The result comes to onActivityResult. */
    public void purchase(BillingItem item) throws IOException {
        int response = connect(false).getBuyIntent(item.getCode());
        if (response != InAppBillingService.RESULT_OK) {
            throw new IOException("purchase refused: " + response);
        }
        // Set only after Play accepted the request; onActivityResult clears it.
        formOpen = true;
    }

    /** The purchase screen closed: the next check asks Play what is owned. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, a cancel included, forces a fresh ask on the next update; the result is
        // always reported as handled.
        formOpen = false;
        connectRequired = true;
        return true;
    }

    /** All purchases together. */
    public PurchaseRecord getRecord() {
        int n = 0;
        for (int i = 0; i < purchases.size(); i++) {
            n += ((PurchaseRecord) purchases.elementAt(i)).count;
        }
        // A new record, not a stored one; its count is the sum, e.g. records of 2 and 3 give a
        // total of 5.
        return new PurchaseRecord("total", n);
    }

    public Vector getPurchases() {
        // Returns the live vector, so changes made by the caller reach the next save.
        return purchases;
    }

    public byte[] getData() throws IOException {
        // Layout: item count and items, task count and tasks, then record count and (code, count)
        // pairs; readData reads in the same order.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BillingItem[] list = getItems();
        StreamUtil.writeInt(out, list.length);
        for (int i = 0; i < list.length; i++) {
            list[i].writeTo(out);
        }
        StreamUtil.writeInt(out, tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            ((ApplyTask) tasks.elementAt(i)).writeTo(out);
        }
        StreamUtil.writeInt(out, purchases.size());
        for (int i = 0; i < purchases.size(); i++) {
            PurchaseRecord p = (PurchaseRecord) purchases.elementAt(i);
            StreamUtil.writeString(out, p.code);
            StreamUtil.writeInt(out, p.count);
        }
        return out.toByteArray();
    }

    public void readData(byte[] data) {
        // Items are rebuilt and the queue and records emptied first, so empty data yields a fresh
        // state.
        initItems();
        tasks.removeAllElements();
        purchases.removeAllElements();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        if (in.available() == 0) {
            return;
        }
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            // Saved item states are read into the current table by index, so its order must match
            // the saved one.
            items[i].readFrom(in);
        }
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            ApplyTask task = new ApplyTask();
            task.readFrom(in);
            tasks.addElement(task);
        }
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            purchases.addElement(new PurchaseRecord(StreamUtil.readString(in), StreamUtil.readInt(in)));
        }
    }

    public void dispose() {
        // Only drops the reference; load binds again on the next use.
        service = null;
    }
}
