/*
 * Holds one billing action, built either from a BillingItem or from a text string, and derives its
 * code, key, base name, option and value in init. A text string takes one of two shapes:
 * "id\textra", which fills itemId and extra, or "key[,title]", whose key is split on underscores
 * into base name and option. readFrom and writeTo persist only the item index, the input text, the
 * type and showForm; readFrom then calls init to rebuild every derived field. MyBilling reads
 * baseName and value to pick the effect, with type 0 applying the task and type 1 revoking it.
 */
package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class ApplyTask {

    public BillingItem item;

    public SecureString input;

    public int type;

    public boolean showForm;

    public boolean dismissed;

    public SecureString code;

    public SecureString key;
    public SecureString baseName;
    public SecureString option;
    public int itemId;
    public SecureInt value;
    public SecureString extra;


    /**
     * Only value is set here; input stays null, so hasText and hasItem are both false.
     */
    public ApplyTask() {
        super();
        value = new SecureInt();
    }

    /**
     * Text tasks start as type 0 with showForm set.
     */
    public ApplyTask(String text) {
        super();
        init(null, text, 0, true);
    }

    public ApplyTask(final BillingItem item, final int type, final boolean showForm) {
        super();
        init(item, "", type, showForm);
    }

    /**
     * Every derived field is reset to empty before it is filled, so a task rebuilt by readFrom
     * keeps nothing from its earlier state. From an item, code takes the item's title, key takes
     * the item's code and baseName takes the item's key.
     */
    private void init(final BillingItem item, final String text, final int type,
            final boolean showForm) {
        this.item = item;
        this.input = new SecureString(null == text ? "" : text);
        this.type = type;
        this.showForm = showForm;
        dismissed = false;
        code = new SecureString("");
        key = new SecureString("");
        baseName = new SecureString("");
        option = new SecureString("");
        value = new SecureInt(0);

        if (this.item != null) {
            code = new SecureString(this.item.getTitle());
            key = new SecureString(this.item.getCode());
            baseName = new SecureString(this.item.getKey());
            option = new SecureString(this.item.getOption());
            value = new SecureInt(this.item.getQuantity());
        } else if (input.length() > 0) {
            String[] codes;

            // Character 9 is a tab; for example "5\tHello" gives itemId 5 and extra "Hello", while
            // key and baseName stay empty.
            if (input.indexOf(9) != -1) {
                // id and extra
                codes = StringUtil.split(input.toString(), "\t");
                itemId = Integer.parseInt(codes[0]);
                extra = new SecureString(codes[1]);
            } else {
                // For example "ticket_10,Tickets" gives key "ticket_10" and code "Tickets", then
                // baseName "ticket", option "10" and value 10.
                codes = StringUtil.split(input.toString(), ",");
                // The first code is setting key.
                key = new SecureString(codes[0]);
                if (1 < codes.length) {
                    code = new SecureString(codes[1]);
                }

                codes = StringUtil.split(key.getValue(), "_");
                if (0 < codes.length) {
                    // The 1 key is base name.
                    baseName = new SecureString(codes[0]);
                }
                if (1 < codes.length) {
                    // The 2 key is option.
                    option = new SecureString(codes[1]);
                }

                // If the option is neither on nor off and is not a number, value keeps the 0 set
                // at the start of init.
                try {
                    if (option.matches("on"))
                        value = new SecureInt(1);
                    else if (option.matches("off"))
                        value = new SecureInt(0);
                    else
                        value = new SecureInt(Integer.parseInt(option.getValue()));
                } catch (Exception e) {
                }

                // With no title given, the title is taken from the items. The loop does not break,
                // so in each category the last match wins; the s category needs both the item
                // quantity and the parsed value above 1.
                if (code.length() == 0) {
                    BillingItem[] items = BillingManager.getInstance().getItems();
                    BillingItem n = null;
                    BillingItem s = null;
                    BillingItem other = null;
                    // Take the title from an item with the same base name,
                    // preferring an exact option match, then a multi-quantity item.
                    for (int i = 0; i < items.length; i++) {

                        if (items[i] != null
                                && items[i].getKey().equals(SecureString.stringOf(baseName))) {

                            if (items[i].getOption().equals(
                                    SecureString.stringOf(option))) {
                                n = items[i];

                            } else if (items[i].getQuantity() > 1
                                    && value.getValue() > 1) {

                                s = items[i];

                            } else {
                                other = items[i];
                            }

                        }
                    }

                    if (n != null) {
                        code = new SecureString(n.getTitle());

                    } else if (s != null) {
                        code = new SecureString(s.getTitle());

                    } else if (other != null) {
                        code = new SecureString(other.getTitle());
                    }
                }
            }
        }

    }

    /**
     * Reads in the order writeTo writes: item index, input text, type byte, showForm. An index of
     * -1, or any index outside the item array, leaves the task without an item.
     */
    public final void readFrom(InputStream in) {

        final BillingItem[] items = BillingManager.getInstance().getItems();
        item = null;
        int itemId = StreamUtil.readInt(in);
        if (itemId >= 0 && itemId < items.length)
            item = items[itemId];

        input = new SecureString(StreamUtil.readString(in));
        type = StreamUtil.readByte(in);
        showForm = StreamUtil.readBoolean(in);

        init(item, SecureString.stringOf(input), type,
                showForm);

    }

    public final void writeTo(OutputStream out) throws IOException {

        // The item's itemId is written, and readFrom uses it as an index into getItems.
        StreamUtil.writeInt(out, item != null ? item.itemId : -1);

        StreamUtil.writeString(out, input != null ? input.getValue() : "");
        // Type is stored as one byte, so only values that fit a byte survive the round trip.
        StreamUtil.writeByte(out, (byte) type);
        StreamUtil.writeBoolean(out, showForm);
    }

    public final boolean hasContent() {
        return hasItem() || hasText();
    }

    /**
     * Item tasks match when they hold the same item instance and the same type, and text tasks
     * match when their inputs are the same. An item task never matches a text-only task, and two
     * tasks match when neither has an item or text.
     */
    public final boolean matches(final ApplyTask task) {
        boolean s = true;

        if (hasItem() && task.hasItem())
            s = item == task.item && type == task.type;
        else if (hasText() && task.hasText())
            s = input.sameAs(task.input);
        else
            s = !hasText() && !hasItem()
                    && !task.hasText() && !task.hasItem();

        return s;
    }

    public final boolean hasItem() {
        return item != null;
    }

    public final boolean hasText() {
        return input != null && input.length() > 0;
    }

    /**
     * Because && binds tighter than ||, a text task is always active, while an item task is active
     * only if its item has flag bit 2 set.
     */
    public final boolean isActive() {
        return hasText() || hasItem() && item.hasFlag(2);
    }
}
