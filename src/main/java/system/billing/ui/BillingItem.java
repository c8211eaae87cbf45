/*
 * Describes one billable item. The constructor splits its underscore-separated code into a base
 * name key, an option, a numeric quantity and, for four-part codes, an extra prefix and a limit.
 * Apart from the constructor arguments, the state is level, flags, hidden and active: writeTo
 * stores these, and readFrom restores them, taking only bit 8 of the flags from the stream. The
 * purchase object is attached separately through setPurchase.
 */
package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import system.billing.util.Purchase;

public class BillingItem {

    /**
     * ApplyTask.writeTo stores this id, and readFrom uses it as an index into BillingManager's
     * item array.
     */
    protected int itemId;

    protected SecureString code;
    protected String title;
    protected String summary;
    protected String note;

    protected SecureString key;
    protected SecureString option;
    protected boolean baseFlag;
    /**
     * Keeps this default when the code yields no option; for example "ad_case0" has its marker at
     * index 1.
     */
    protected SecureInt quantity = new SecureInt();
    protected SecureString extra;
    /**
     * Stays -1 unless the code has at least four segments.
     */
    protected SecureInt limit = new SecureInt();

    protected SecureInt flags = new SecureInt();
    protected int type;
    protected SecureInt level = new SecureInt();
    protected boolean selected;

    protected boolean hidden;
    protected boolean active;
    protected Purchase purchase;

    /**
     * Worked example: "ad_off_case0" splits into ad, off and case0. The marker case0 is at index
     * 2, so baseFlag is false, key is "ad", option is "off" and quantity is 0.
     */
    public BillingItem(
            final int id, final int flags, final String code, final String title, final String summary,
            final int type, final String note) {
        super();
        this.itemId = id;
        this.flags = new SecureInt(flags);
        this.code = SecureString.of(code);
        this.title = title;
        this.type = type;
        this.summary = summary == null ? "" : summary;
        this.note = note == null ? "" : note;

        this.level = new SecureInt(0);
        this.hidden = false;
        this.active = false;
        this.extra = null;
        this.limit = new SecureInt(-1);

        if (code != null) {
            String[] matKey = StringUtil.split(code, "_");
            int i = matKey.length;
            // Finds the first segment that starts with "base" or "case". If none does, i stays at
            // the segment count, so any code with two or more segments still gets an option.
            for (int j = 0; j < matKey.length; j++) {
                if (!matKey[j].startsWith("base") && !matKey[j].startsWith("case")) {
                    continue;
                }
                i = j;
                this.baseFlag = matKey[j].startsWith("base");
                break;
            }
            if (0 < matKey.length) {
                // set base name.
                this.key = SecureString.of(matKey[0]);
            }
            // Option is taken from the second segment only when the marker sits at index 2 or
            // later.
            if (i >= 2) {
                // set option.
                this.option = SecureString.of(matKey[1]);
            }
            if (this.option != null) {
                // set action quantity.
                this.quantity = new SecureInt(0);
                if (this.option.matches("on")) {
                    this.quantity = new SecureInt(1);
                } else if (this.option.matches("off")) {
                    this.quantity = new SecureInt(0);
                } else {
                    // A non-numeric option leaves quantity at the 0 set just above.
                    try {
                        this.quantity = new SecureInt(
                                Integer.parseInt(SecureString.stringOf(this.option)));
                    } catch (Exception e) {
                    }
                }
            }
            // For example "ticket_10_case0_00" gives extra "ticket_10_case0" and limit 0; a fourth
            // segment that is not numeric makes parseInt throw out of the constructor.
            if (3 < matKey.length) {
                this.extra = SecureString.of(matKey[0] + "_"
                        + matKey[1] + "_" + matKey[2]);
                this.limit =
                        new SecureInt(Integer.parseInt(matKey[3]));
            }
        }

    }

    public final int getItemId() {
        return itemId;
    }

    protected final void setLevel(final int level) {
        this.level = new SecureInt(level);
    }

    public final void readFrom(InputStream in) {

        this.level = new SecureInt(StreamUtil.readByte(in));
        // With stored bits 1010 and current bits 0101, the result is 8 | 0101, which is 1101, or
        // 13.
        final byte flags = StreamUtil.readByte(in);
        this.hidden = StreamUtil.readBoolean(in);
        this.active = StreamUtil.readBoolean(in);

        // Only bit 8 is taken from the stream; the other bits keep their current values.
        this.flags = new SecureInt(
                (flags & 8)
                        | BitUtil.clear(
                                this.flags.getValue()
                                , 8));
    }

    public final void writeTo(OutputStream out) throws IOException {

        // Level and flags are each cast to one byte, so bits above the low eight are lost on save.
        StreamUtil.writeByte(out, (byte) this.level.getValue());
        StreamUtil.writeByte(out, (byte) this.flags.getValue());
        StreamUtil.writeBoolean(out, this.hidden);
        StreamUtil.writeBoolean(out, this.active);
    }

    public final void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final String getCode() {
        return SecureString.stringOf(this.code);
    }

    /**
     * True when any bit of the mask is set, not only when all of them are.
     */
    public final boolean hasFlag(final int mask) {
        return (flags.getValue() & mask) != 0;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSummary() {
        return summary;
    }

    public final String getNote() {
        return note;
    }

    public final int getLevel() {
        return level.getValue();
    }

    public final String getKey() {
        return SecureString.stringOf(key);
    }

    public final int getQuantity() {
        return quantity.getValue();
    }

    public final String getOption() {
        return SecureString.stringOf(option);
    }

    public final String getExtra() {
        return SecureString.stringOf(extra);
    }

    public final int getLimit() {
        return limit.getValue();
    }

    public final boolean isBase() {
        return baseFlag;
    }

    public final Purchase getPurchase() {
        return purchase;
    }

}
