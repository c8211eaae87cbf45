/*
 * Runs a screen that uploads the device's save records to a server, or downloads a save from it
 * and writes it back into local storage. onEnter builds a menu of String[] entries. update moves
 * the cursor and asks for confirmation. When a confirmation comes back with prevFormId 0, update
 * switches mode and starts a worker thread on run(). In send mode run() posts the chunks that
 * buildPayload queued in pending; in receive mode it fetches byte ranges into receivedData. The
 * worker and the UI thread share mode, pending, finished, receivedData and the error fields.
 * update polls for worker becoming null, then applies the result or offers a retry, while render
 * draws the menu or a progress percentage taken from pending and totalChunks.
 */
package form;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import ralrarex.android.io.ByteListOutputStream;
import ralrarex.android.io.ConnectionException;
import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.ScratchPad;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.UIException;
import ralrarex.android.util.Property;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.RalrarexText;
import system.billing.ui.BillingManager;
import system.billing.ui.PurchaseRecord;

/**
 * A form screen that also serves as the Runnable for its own transfer thread. update owns the UI
 * state, and run() fills in the transfer results.
 */
public class SpForm extends MyFormBase implements Runnable {
   private static final int MODE_NORMAL     = 0;
   private static final int MODE_SEND       = 1;
   private static final int MODE_RECEIVE    = 2;
   /**
    * One row per mode, indexed by mode in setMode. Each row holds two indexes into
    * AppData.softKeyLabels for the soft key labels, so a new mode needs a new row here.
    */
   private static final int[][] SETTINGS      = { { 0, 1 }, { 0, 0 }, { 0, 0 } };
   private static final int SPREAD_X = 0;
   private static final int SPREAD_Y = 0;
   /**
    * MY_WIDTH and MY_HEIGHT are the size of the area that render centres in the view.
    * Panel-relative x values such as 120f are taken inside this 240-pixel area.
    */
   private static final int MY_WIDTH = 240;
   private static final int MY_HEIGHT = 240;
   private static final int WIDTH_PANEL = 220;
   private int                 mode;
   /**
    * Counts update calls and drives the progress dots. tick % 16 values 0 to 4 give no dot, 5 to 8
    * give one, 9 to 12 give two, and 13 to 15 give three.
    */
   private int                 tick;
   /**
    * Each element is String[]{id, label, size}, and render and update parse the id and size back
    * with Integer.parseInt. Id -1 sends everything and -3 shows the error report. Non-negative ids
    * encode a slot, with id / 10 choosing the kind and id % 10 the number.
    */
   private Vector              entries;
   /**
    * cursor is the highlighted row. selected freezes the row when a transfer starts, so
    * buildPayload uses the confirmed entry even if cursor changes later.
    */
   private int                 cursor, selected;
   /**
    * Non-null while run() is active. It is volatile because update reads it from the UI thread to
    * learn that the worker has ended.
    */
   private volatile Thread     worker;
   private String                errorMessage;
   /**
    * -2 while a run is in progress. When the server refuses, it holds the code from the refusal,
    * where -200 means there is no data. After an exception it holds Http.getLastStatus().
    */
   private int                    errorCode;
   /**
    * Stays null unless the Throwable constructor got an error. Any non-null value, even an empty
    * one, adds the "show error" menu entry.
    */
   private String             report;

   /**
    * A queue of work still to do, consumed from the front. In send mode it holds Object[]{bytes,
    * file name, index string}, and in receive mode it holds int[]{offset, length}. A retry that
    * keeps this queue resumes with the unfinished items.
    */
   private Vector             pending;
   /**
    * The outcome of the last run(), which update reads once the worker has cleared.
    */
   private boolean            finished;
   private byte[]             receivedData;
   /**
    * The size of the queue when it was built, used for the percentage. With 4 chunks and 1 left,
    * the display shows (4-1)*100/4 = 75%.
    */
   private int                totalChunks;
   /**
    * When empty, the receive side loads "save.bin" and deletes nothing. Otherwise it loads
    * loadName + ".bin" and asks the server to delete that file afterwards.
    */
   private String             loadName = "";
   /**
    * The timestamp built in onEnter, sent as the date parameter of every upload request.
    */
   private String             stamp;

   /**
    * Leaves report null, so the menu offers no error entry.
    */
   public SpForm()
   {                        super(7);
   }

   /**
    * Builds a short report from the failure and the last HTTP request. A last URL ending in
    * ".../foo.php" with status 404 gives the first line "foo,404".
    */
   public SpForm(Throwable te)
   {                        super(7);
        report = null;
        if (te != null) {
            // Set to empty before anything is appended, so the error entry appears even when no
            // details are available.
            report = "";
            if (Http.getLastUrl() != null) {
                String text = Http.getLastUrl();
                // Keeps only the file name of the URL and removes the part from the last dot
                // onward.
                int offset = text.lastIndexOf('/');
                if (offset != -1)
                    text = text.substring(offset+1);
                offset = text.lastIndexOf('.');
                if (offset != -1)
                    text = text.substring(0, offset);
                report += text+","+Http.getLastStatus()+"\n";
            }
            // The Throwable's string usually starts with the full class name. Cutting from the
            // simple name, "java.io.IOException: x" becomes "IOException: x".
            String text = ""+ te;
            String name = te.getClass().getName();
            int offset = name.lastIndexOf('.');
            if (offset != -1)
                name = name.substring(offset+1);
            offset = text.indexOf(name);
            if (offset != -1)
                text = text.substring(offset);
            // These two exception types keep extra detail in static fields, and that detail is
            // appended after a comma.
            if (te instanceof ConnectionException)
                text += ","+ ConnectionException.getLastDetail();
            if (te instanceof UIException)
                text += ","+ UIException.getLastDetail();
            report += text;
        }
   }

   @Override
   public  final boolean   allowsBack()
   {
                return true;
   }

   @Override
   public  final int       getSetting(int var, int def)
   {
        // Only the high bits select the setting. For 0x20000 the low 16 bits are ignored and the
        // current cursor is returned. Other keys go to the base class with the low bits cleared.
        int key = var & ~0xffff;
        switch (key) {
        case 0x20000:
            def = cursor;
            break;

        default:
                def = super.getSetting(key, def);
                break;
        }
        return def;
   }

   @Override
   public  final boolean   onEnter()
                        throws IOException
   {                    super.onEnter();
        // Each entry into the form resets to the menu and rebuilds the entries, so the stored
        // record sizes are recomputed.
        setMode(MODE_NORMAL);
        entries = new Vector();
        // The -1 entry also sums the sizes of every record in store 0 (see addEntry).
        addEntry(-1, "发送全部资料");
        if (report != null)
            addEntry(-3, "显示错误内容");
        // Builds stamp in the form year.MM.dd_HH.mm.ss. Each field below ten gets a leading zero,
        // so month index 2 becomes "03".
        Calendar    calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        String      hostname = ""+ calendar.get(Calendar.YEAR);
        String      text = ""+ (1+ calendar.get(Calendar.MONTH));
        hostname += "."+ (text.length()==1? "0"+ text: text);
        text = ""+ calendar.get(Calendar.DATE);
        hostname += "."+ (text.length()==1? "0"+ text: text);
        text = ""+ calendar.get(Calendar.HOUR_OF_DAY);
        hostname += "_"+ (text.length()==1? "0"+ text: text);
        text = ""+ calendar.get(Calendar.MINUTE);
        hostname += "."+ (text.length()==1? "0"+ text: text);
        text = ""+ calendar.get(Calendar.SECOND);
        hostname += "."+ (text.length()==1? "0"+ text: text);
        stamp = hostname;
        return true;
   }

   @Override
   public  final boolean   onExit()
   {                        super.onExit();
        return true;
   }

   @Override
   public  final void      render(Graphics g)
   {                    super.render(g);
        // Centres the fixed 240x240 area, so a view 480 pixels wide shifts everything right by
        // 120.
        g.translate(SPREAD_X + (gameView.getWidth() - MY_WIDTH) / 2, SPREAD_Y + (gameView.getHeight() - MY_HEIGHT) / 2);
        try {
        if (AppData.isTopForm(this)) {
            // The panel height grows per entry: 35 pixels for a non-negative id (two lines) and 19
            // for the others. The entries -1 and -3 give 48+19+19 = 86.
            int height = 48;
            for (int i = 0; i < entries.size(); ++i) {
                String[]    e = (String[]) entries.elementAt(i);
                int         id = Integer.parseInt(e[0]);
                height += id >= 0? 19+ 16: 19;
            }
            int[]       a;
            try {
                // The panel drawer returns its rectangle in the array. Below, indexes 9, 7, 6 and
                // 8 serve as inner left, right, top and bottom.
                a = drawPanelSimple(g, WIDTH_PANEL, height, "发送存档", 6, 6, 21);
            } catch (Exception ex) {
                // The fallback builds the same rectangle by hand and insets the inner box by 6
                // pixels, and by 21 at the bottom. For height 86 the outer top is 120-43+15 = 92.
                a = new int[12];

                a[0] = MY_HEIGHT / 2 - height / 2 + 15;
                a[3] = 10;
                a[1] = a[3] + WIDTH_PANEL;
                a[2] = a[0] + height - 15;
                a[9] = a[3] + 6;
                a[7] = a[1] - 6;
                a[6] = a[0] + 6;
                a[8] = a[2] - 21;
            }
            int     x = a[9] + 5*2;
            int     y = a[6] + 6;
        switch (mode) {
        case MODE_NORMAL:
            for (int i = 0; i < entries.size(); ++i) {
                String[]    e = (String[]) entries.elementAt(i);
                // Entries with more than two fields are drawn dark and can be chosen with the
                // select key in update. Other entries are drawn grey.
                boolean     selectable = e.length > 2;
                int         id = Integer.parseInt(e[0]);
                String      text = e[1];
                int x1 = a[9] + 5*2;
                int w = a[7] - a[9] - 5*4;
                // Two-line entries reserve 16 extra pixels for the highlight bar and the touch
                // margin.
                int h = id >= 0? 16: 0;
                if (cursor == i) {
                    g.setColor(200, 200, 255);
                    g.fillRect(x1 - 6, y - 2, w + 12, h + 16);
                }

                // touch area selects the entry through setSetting(0x20000 | index)
                GameView.addTouchArea(g, 3, x1-6, y-2, w+12, 16
                    , 0x20000 | i
                    , TouchOption.create().setMargins(0, 0, 10, 10+ h));
                if (selectable)
                        g.setColor(30, 30, 30);
                else
                    g.setColor(128, 128, 128);
                if (id >= 0) {
                    g.drawString(text, x + 20, y + (selectable? 0: 10));
                } else {
                    // Labels of negative-id entries are drawn at x 120, the middle of the 240-wide
                    // area.
                    g.drawString(text, 120f, y, 2);
                }
                // A size of -1 means none was computed, and no size is shown. Otherwise the size
                // is rounded up to kilobytes, so 1 byte shows as 1k and 1025 bytes as 2k.
                if (selectable && Integer.parseInt(e[2]) != -1) {
                    g.drawString(((Integer.parseInt(e[2])+ 1023) / 1024)+ "k", a[7] - 5*2, y, 4);
                }
                if (id >= 0) {
                    g.drawString(selectable? e[3]: "", x+2, y, 1);
                }

                int cursorY = y - 2;
                if (id >= 0)
                    cursorY += 8;
                if (id >= 0)
                    y += 16;
                // The cursor animation is drawn and then advanced only for the highlighted row
                // while this form is on top. A missing resource is ignored so drawing goes on.
                if (cursor == i && isTopForm()) {
                        try {
                            Seb seb = data.systemResources.animations[8];
                            seb.draw(g, x1-8, cursorY + 9, data.systemResources.images);
                        } catch (Exception ex) { }
                        try {
                            data.systemResources.animations[8].update();
                        } catch (Exception ex) { }
                }
                // A separator line goes between rows but not after the last one.
                if (i < entries.size()-1) {
                    g.setColor(Graphics.rgb(206, 187, 153));
                    g.drawLine(a[9] + 2, y + 15, a[7] - 3, y + 15);
                    y += 3;
                }
                y += 16;
            }
            y = a[8] + 4;
            g.setColor(60, 100, 200);
            g.drawString("请选择发送内容", 120f, y, 2);

            // Draws animation 31 near the top-right corner and registers it as touch area 4 with a
            // 10-pixel margin all round.
            data.systemResources.draw(g, a[7], a[6] - 25, 31);
            GameView.addTouchArea(g, 4, a[7] - 10, a[6] - 25 - 10, data.systemResources.animations[31], 0, 22
                , TouchOption.create().setMargins(10, 10, 10, 10));
            break;

        case MODE_SEND:
            // Centres the two status lines vertically in the inner box, leaving 28 pixels for
            // them.
            height = a[6] + (a[8] - a[6] - 28) / 2;
            Font        font = g.getFont();
            g.setColor(30, 30, 30);
            String s = "";
            for (int i = 4; i < tick % 16; i += 4)
                s += ".";
            int progress = 0;
            // totalChunks is 0 until run() has built the queue, so the percentage stays 0 instead
            // of dividing by zero. In send mode the info block counts as one chunk.
            if (totalChunks != 0)
                    progress = (totalChunks- (pending == null? 0: pending.size())) * 100 / totalChunks;
            g.drawString(RalrarexText.get("资料发送中")+ s, 105f - font.stringWidth(RalrarexText.get("资料发送中")) / 2f, height);
            g.drawString(progress+ "%", 105f + font.stringWidth(RalrarexText.get("资料发送中")) / 2f + 19f, height);
            height += 16;
            g.drawString("请不要关闭电源。", 120f, height, 2);
            break;

        case MODE_RECEIVE:
            height = a[6] + (a[8] - a[6] - 28) / 2;
            font = g.getFont();
            g.setColor(30, 30, 30);
            s = "";
            for (int i = 4; i < tick % 16; i += 4)
                s += ".";
            progress = 0;
            if (totalChunks != 0)
                    progress = (totalChunks- (pending == null? 0: pending.size())) * 100 / totalChunks;
            g.drawString("资料接收中"+ s, 105f - font.stringWidth("资料接收中") / 2f, height);
            g.drawString(progress+ "%", 105f + font.stringWidth("资料接收中") / 2f + 19f, height);
            height += 16;
            g.drawString("请不要关闭电源。", 120f, height, 2);
            break;
        }
        }
        }
        finally {
            g.translate(0, 0);
        }
   }

   @Override
   public  final void      setSetting(int var, int val)
   {
        // For 0x20000 the cursor is set to val, not to the low bits of var. Other keys are
        // forwarded with the low 16 bits cleared.
        int key = var & ~0xffff;
        switch (key) {
        case 0x20000:
            cursor = val;
            break;

        default:
            super.setSetting(key, val);
            break;
        }
        return ;
   }

   @Override
   public  final boolean   update()
                        throws IOException, InterruptedException
   {
        super.update();
        // A non-null subForm is the answer to the last confirmation. prevFormId 0 is the first
        // button, and any other value declines.
        if (subForm != null) {
            if (mode == MODE_NORMAL  && subForm.prevFormId == 0) {
                String[]    e = (String[]) entries.elementAt(cursor);
                int         id = Integer.parseInt(e[0]);
                // Resets the queue so run() builds a fresh payload or asks for a fresh size. Only
                // id -4 starts a download; every other entry uploads.
                selected = cursor;
                pending = null;
                totalChunks = 0;

                if (id == -4)
                                setMode(MODE_RECEIVE);
                else
                        setMode(MODE_SEND);
                worker = new Thread(this);
                worker.start();
            } else if (mode == MODE_SEND || mode == MODE_RECEIVE) {
                if (subForm.prevFormId == 0) {
                    worker = new Thread(this);
                    worker.start();
                } else {
                    if (pending != null)
                        pending.removeAllElements();
                    pending = null;
                    setMode(MODE_NORMAL);
                }
            }
            // Cleared so each answer is handled only once.
            subForm = null;
        }
        ++tick;
        // Wraps to 0 on reaching Integer.MAX_VALUE, so tick never overflows into negative values
        // that would break tick % 16.
        tick %= Integer.MAX_VALUE;
        switch (mode) {
        case MODE_NORMAL:
            if (canvas.isKeyRepeated(131072)) {
                // Adding size-1 modulo size steps back one row with wraparound. With two entries,
                // cursor 0 becomes 1.
                cursor += entries.size() - 1;
                cursor %= entries.size();
            } else if (canvas.isKeyRepeated(524288)) {
                cursor += 1;
                cursor %= entries.size();
            } else if (canvas.isKeyPressed(1048576)) {
                String[]    e = (String[]) entries.elementAt(cursor);
                if (e.length > 2) {
                    int         id = Integer.parseInt(e[0]);
                    // Ids -3 and -4 return right away. The other branches fall through to the
                    // shared return below.
                    if (id == -3) {
                        canvas.showText(report);
                        return true;
                    } else if (id == -4) {
                                showConfirm("要接收存档吗", "是\t否");
                                return true;
                    } else if (id == -1) {
                        showConfirm("要发送全部资料吗", "是\t否");
                    } else if (id == -2) {
                        showConfirm("要全部发送吗", "是\t否");
                    } else {
                        // For a slot id, the number shown is id % 10 + 1, and id / 10 == 1 picks
                        // the other message. Id 12 asks about item "3" with the first message.
                        String  str = ""+ ((id % 10) + 1);
                        if ((id / 10) == 1)
                            showConfirm(RalrarexText.format("要发送终端数据<0> 吗", str), "是\t否");
                        else
                            showConfirm(RalrarexText.format("要发送存档<0> 吗", str), "是\t否");
                    }
                    return true;
                }
            } else if (AppData.isSoftKey(1)) {
                return leaveForm();
            }
            break;

        case MODE_SEND:
            // Nothing is decided while the worker runs. The worker clears the field itself when it
            // ends.
            if (worker != null)
                return true;
            if (finished) {
                // On success the stored error text is emptied, since buildPayload sends it in the
                // err= line. A failed save is ignored so the success dialog still appears.
                data.saveData.texts[6] = "";
                try {
                    data.save();
                } catch (Exception ex) {}
                Dialog  dialog = new Dialog(0, "结束");
                dialog.setMessage("发送完毕。\n"+ "感谢您的帮助。\n"+ "请您联系客服。\n");
                dialog.show();
                return leaveForm();
            }
                        // Failure without a refusal code: asks to retry, and the next update
                        // handles the answer through subForm.
                        showConfirm("发生错误\n要重新尝试吗？", "是\t否");
                        return true;

        case MODE_RECEIVE:
            if (worker != null)
                return true;
            if (finished) {
                boolean br = false;
                try {
                    // Data shorter than 7 bytes or without the "save" magic is taken as a raw
                    // record. Empty data means the server had nothing to give.
                    if (7 > receivedData.length || receivedData[0] != 's' || receivedData[1] != 'a' || receivedData[2] != 'v' || receivedData[3] != 'e') {
                            if (receivedData.length == 0) {
                                Dialog  dialog = new Dialog(0, "失败");
                                dialog.setMessage("没有文件。");
                                dialog.show();
                                setMode(MODE_NORMAL);
                                return true;
                            }
                            // raw system record without the "save" header
                            RecordStore.write(1, receivedData);
                            // Reads record fields 0 and 8 into the summary texts 2 and 3 and
                            // stamps numbers[6] with the current time.
                            Property    property = new Property(AppData.propertyKeys, AppData.propertyTypes, AppData.propertySizes, AppData.propertyOffsets, AppData.propertyDefaults);
                            property.load(receivedData);
                            data.saveData.numbers[6] = (int) AppData.getCurrentTime();
                            data.saveData.texts[2] = String.valueOf(property.numbers[0]);
                            data.saveData.texts[3] = String.valueOf(property.numbers[8]);
                            data.save();
                    } else {
                    ByteArrayInputStream    in = new ByteArrayInputStream(receivedData);
                    // Header layout as written by buildPayload: four magic bytes, one skipped
                    // byte, the format byte, then a tag. A tag of 0 or more is a single slot, -1 a
                    // full store and -2 the scratch pad.
                    in.skip(4);
                    StreamUtil.readByte(in);
                    int  format = StreamUtil.readByte(in);
                    int  tag = StreamUtil.readByte(in);

                    if (tag >= 0) {
                        byte[]  bytes = StreamUtil.readBytes(in);
                        RecordStore.write(1, bytes);
                        try {
                            Property    property = new Property(AppData.propertyKeys, AppData.propertyTypes, AppData.propertySizes, AppData.propertyOffsets, AppData.propertyDefaults);
                            // A record that fails to parse still stays written. Only the summary
                            // fields and the flag in numbers[17] are skipped.
                            property.load(bytes);
                            data.saveData.numbers[6] = (int) AppData.getCurrentTime();
                            data.saveData.texts[0] = String.valueOf(property.numbers[0]);
                            data.saveData.texts[1] = String.valueOf(property.numbers[8]);
                            data.saveData.numbers[17] = 1;
                            data.save();
                        } catch (Exception ex) { }
                    }

                    if (tag == -1) {
                        // A full store is accepted only in format 2, the format buildPayload
                        // writes.
                        if (format != 2) {
                                   Dialog  dialog = new Dialog(2, "错误");
                                   dialog.setMessage("资料没有互换性");
                                   dialog.show();
                                   setMode(MODE_NORMAL);
                                   return true;
                        }
                        Dialog  dialog = new Dialog(4, "文字ﾞ");
                        dialog.setMessage("要在系统文件上保存吗？");
                        // Result 2 cancels the whole restore. Result 4 also agrees to overwrite
                        // record 0 once the other records are written.
                        int     result = dialog.show();
                        if (result == 2) {
                            setMode(MODE_NORMAL);
                            return true;
                        }
                        boolean load = result == 4;
                        RecordStore     store = null;
                        try {
                            store = RecordStore.open(0);
                            // The number of blocks read from the stream comes from the local
                            // store's record count, in the same order buildPayload wrote them.
                            int       count = store.count();
                            byte[]    bytes = null;
                            for (int index = 0; index < count; ++index) {
                                if (index == 0) {
                                    // record 0 is only written when the user agrees
                                    bytes = StreamUtil.readBytes(in);
                                } else {
                                    byte[]  record = StreamUtil.readBytes(in);
                                    store.setRecord(index, record);
                                    try {
                                            Property    property = new Property(AppData.propertyKeys, AppData.propertyTypes
                                                    , AppData.propertySizes, AppData.propertyOffsets, AppData.propertyDefaults);
                                                property.load(record);
                                                // Picks the summary slots from the record index.
                                                // Index 1 fills numbers[6] and texts[2] and [3].
                                                // Index 2 fills numbers[8] and texts[4] and [5].
                                                boolean auto = index == 2 || index == 3;
                                                int     shift = index != 2 && index != 1? 1: 0;
                                            data.saveData.numbers[(auto? 8: 6) + shift] = (int) AppData.getCurrentTime();
                                            data.saveData.texts[(auto? 4: 2) + shift] = String.valueOf(property.numbers[0]);
                                            data.saveData.texts[(auto? 5: 3) + shift] = String.valueOf(property.numbers[8]);
                                    } catch (Exception ex) { }
                                }
                            }
                            try {
                                data.save();
                            } catch (Exception ex) {}
                            // Writing record 0 sets br, which ends the game through BootForm
                            // instead of going back.
                            if (load == true) {
                                store.setRecord(0, bytes);
                                br = true;
                            }
                        }
                        finally {
                            // The store is closed through closeAll only when open() succeeded.
                            if (store != null)
                                RecordStore.closeAll();
                        }
                    }

                    if (tag == -2) {
                        // Two blocks, matching the two ScratchPad reads in buildPayload. Writing
                        // them also forces a restart.
                        ScratchPad.write(StreamUtil.readBytes(in));
                        ScratchPad.write(StreamUtil.readBytes(in));
                        br = true;
                    }
                    try {
                    in.close();
                    } catch (Exception ex) { }
                    }
                } catch (Exception ex) {
                    Dialog  dialog = new Dialog(0, "失败");
                    dialog.setMessage("接收失败。");
                    dialog.show();
                    setMode(MODE_NORMAL);
                    return true;
                }
                // An exception while applying the data ends above with a failure dialog. Only br
                // decides between restart and goBack.
                Dialog  dialog = new Dialog(0, "结束");
                dialog.setMessage("接收完毕。"+ (br == true? "\n结束游戏": ""));
                dialog.show();
                // br is true after record 0 or the scratch pad is rewritten, and then the app
                // restarts through BootForm. Otherwise the form just closes.
                return br == true? formManager.changeForm(new BootForm()): leaveForm();
            } else {
                // -200 comes from the server's refusal and means there is no such data. It ends
                // the attempt without offering a retry.
                if (errorCode == -200) {
                    Dialog  dialog = new Dialog(0, "失败");
                    dialog.setMessage("没有相关资料。");
                    dialog.show();
                    setMode(MODE_NORMAL);
                    return true;
                }
                showConfirm("发生错误\n要重新尝试吗？", "是\t否");
                return true;
            }
        }
        return true;
   }

   /**
    * With system resources loaded, the prompt is a sub-form whose answer arrives later. Otherwise
    * a blocking Dialog runs, and its result is turned into a subForm here.
    */
   private void    showConfirm(String text, String button)
   {                        if (data.systemResources != null) {
                openSubForm(text, button);
            } else {
                int     i;
                // A tab in the button string means two buttons, and so dialog type 3. A one-button
                // dialog produces no subForm and so no follow-up.
                if (button.indexOf('\t') != -1) {
                    i = 3;
                } else {
                    i = 0;
                }
                Dialog      dialog = new Dialog(i, "文字");
                dialog.setMessage(text);
                int     result = dialog.show();
                if (i == 3) {
                    subForm = new SubForm(1);
                    // Result 4 maps to prevFormId 0, the same value update treats as yes. Any
                    // other result maps to 1.
                    if (result == 4)
                        subForm.prevFormId = 0;
                    else
                        subForm.prevFormId = 1;
                }
            }
   }

   private void    addEntry(int id, String str)
   {                        int     size = -1;
        if (id == -1) {
                RecordStore     store = null;
                size = 0;
                try {
                    store = RecordStore.open(0);
                    int       count = store.count();
                    for (int i = 0; i < count; ++i)
                        size += store.getSize(i);
                } catch (Exception ex) {
                } finally {
                    try {
                        if (store != null)
                            RecordStore.closeAll();
                    } catch (Exception ex) {}
                }
        }
        entries.addElement(new String[] { ""+ id, str, ""+ size});
   }

   /**
    * The parameter data hides the field of the same name, so inside this method data is the new
    * mode.
    */
   private void    setMode(int data)
   {
        mode = data;
        int[]       setting = SETTINGS[mode];
        if (setting != null)
            switchForm(AppData.softKeyLabels[setting[0]], AppData.softKeyLabels[setting[1]]);
        return ;
   }

   @Override
   public  void      run()
   {
        try {
            // A short pause before any network work. An interrupt only ends the pause early.
            Thread.sleep(100);
        } catch (InterruptedException ex) { }
        boolean     b = false;
        boolean     rejected = false;
        // Reset before each run, so a stale error from the last attempt is not reported.
        errorCode = -2;
        errorMessage = null;
        try {
            if (mode == MODE_SEND) {
                String      uri = Config.saveUrl + "&ver=100";
                // Built only once per transfer. A retry reuses the remaining queue, so chunks
                // already sent are not sent again.
                if (pending == null)
                    buildPayload();
                RalrarexService    ucs = RalrarexService.getInstance();
                BillingManager  billing = BillingManager.getInstance();
                if (!ucs.isConnected())
                    ucs.connect(true);
                billing.sync();
                // A chunk leaves the queue only after its request returns. If a request throws,
                // that chunk stays at the front for the retry. Clearing a[0] releases its bytes
                // right away.
                while (pending.size() > 0) {
                    Object[]        a = (Object[]) pending.elementAt(0);
                    Http.request(
                        uri+ "&file="+ a[1]+ "&index="+ a[2]+ "&date=("+ stamp+ ")"
                        , (byte[]) a[0], true);
                    a[0] = null;
                    pending.removeElementAt(0);
                }
            } else if (mode == MODE_RECEIVE) {
                String      uri = Config.saveUrl+ "&ver=100", str;
                if (loadName.length() == 0)
                    str = uri+ "&load="+ "save.bin";
                else
                    str = uri+ "&load="+ loadName+ ".bin";
                if (pending == null) {
                    // The size=1 request returns the total length as text, which sets how many
                    // ranges are fetched.
                    byte[]      bytes = Http.request(str+ "&size=1", null, false);
                    // a refusal reads "NG\n<code>\n<message>"
                    if (1 < bytes.length && bytes[0] == 'N' && bytes[1] == 'G') {
                        String[]    a = StringUtil.split(new String(bytes), "\n");
                        if (1 < a.length)
                            errorCode = Integer.parseInt(a[1]);
                        if (2 < a.length)
                            errorMessage = a[2];
                        rejected = true;
                        return ;
                    }
                    // A reply that is not a number throws here and ends the run as a failure. trim
                    // removes a trailing newline.
                    int     total = Integer.parseInt(new String(bytes).trim());
                    if (total < 0)
                        throw new IOException("invalid size: "+ total);
                    pending = new Vector();
                    // A total of 120000 gives (0,51200), (51200,51200), (102400,17600). A total of
                    // 0 queues nothing, and receivedData stays empty.
                    for (int offset = 0; offset < total; offset += 51200) {
                        int     len = offset + 51200 > total? total - offset: 51200;
                        pending.add(new int[] { offset, len});
                    }
                    totalChunks = pending.size();
                    receivedData = new byte[total];
                }
                while (pending.size() > 0) {
                    int[]       range = (int[]) pending.elementAt(0);
                    byte[]      bytes = Http.request(str+ "&pos="+ range[0]+ "&len="+ range[1], null, false);
                    if (1 < bytes.length && bytes[0] == 'N' && bytes[1] == 'G') {
                        String[]    a = StringUtil.split(new String(bytes), "\n");
                        if (1 < a.length)
                            errorCode = Integer.parseInt(a[1]);
                        if (2 < a.length)
                            errorMessage = a[2];
                        rejected = true;
                        return ;
                    }
                    // A reply of another length than its range, or one that would run past receivedData,
                    // is rejected, so the arraycopy below stays in bounds and no chunk is left short.
                    if (bytes.length != range[1] || range[0] + bytes.length > receivedData.length)
                        throw new IOException("invalid length: "+ bytes.length);
                    System.arraycopy(bytes, 0, receivedData, range[0], bytes.length);
                    pending.removeElementAt(0);
                }
                // A named file is deleted on the server only after every range has arrived.
                if (loadName.length() > 0) {
                    str = Config.saveUrl+ "&ver=100"+ "&delete="+ loadName+ ".bin";
                    Http.request(str, null, true);
                }
            }
            // Reached only when every step finished without a refusal or exception.
            b = true;
        } catch (Throwable te) {
            b = false;
        } finally {
            // The refusal paths return from inside try, so this block still runs and keeps their
            // code and message. Exceptions fall back to the last HTTP status and URL. worker is
            // cleared last; as a volatile write, it makes the earlier fields visible to update.
            finished = b;
            if (!b && !rejected) {
                errorCode = Http.getLastStatus();
                errorMessage = Http.getLastUrl();
            }
            worker = null;
        }
   }

   /**
    * The id comes from the entry fixed in selected. versions becomes "100," followed by field 18
    * of record 1, or "100,e" if reading or decoding fails.
    */
   private void    buildPayload()
                        throws IOException
   {                    int               id = Integer.parseInt(((String[]) entries.elementAt(selected))[0]);
        String      versions = String.valueOf(100);
        try {
            if (versions.length() > 0)
                versions += ",";
            byte[] bytes = RecordStore.read(0, 1);
                Property    property = new Property(AppData.propertyKeys, AppData.propertyTypes, AppData.propertySizes, AppData.propertyOffsets, AppData.propertyDefaults);
                property.load(bytes);
                property.decode();
            versions += property.strings[18];
        } catch (Throwable ex) { versions += "e"; }
        // The info text has one field per line: the device, versions, the last error, the kind of
        // data, user and friend ids, and each purchase record.
        String      info = "dev="+ data.machineCode+ "\n"
            + "ver"+ versions+ "\n"
            + "err="+ data.saveData.texts[6]+ "\n";
        if (id == -1)
            info += "system";
        else if (id == -2)
            info += "all";
        else {
            if ((id / 10) == 1)
                info += "auto"+ ((id % 10)+1);
            else
                info += "save"+ ((id % 10)+1);
        }
        RalrarexService    ucs = RalrarexService.getInstance();
        info += "\nuserId="+ ucs.getUserId();
        info += "\nfriendId="+ ucs.getFriendId();

        BillingManager  billing = BillingManager.getInstance();
        Vector          v = billing.getPurchases();
        for (int i = 0; i < v.size(); ++i) {
            info += "\n"+ ((PurchaseRecord) v.elementAt(i));
        }

        // header: "save", '0', format 2, then the kind of data
        ByteListOutputStream out = new ByteListOutputStream();
        StreamUtil.writeByte(out, (byte)'s');
        StreamUtil.writeByte(out, (byte)'a');
        StreamUtil.writeByte(out, (byte)'v');
        StreamUtil.writeByte(out, (byte)'e');
        StreamUtil.writeByte(out, (byte)'0');
        StreamUtil.writeByte(out, (byte)2);

        if (id >= 0) {
            // Maps a slot id to a record of store 0. Id 3 gives 3+1 = record 4, and id 12 gives
            // 2+2 = record 4.
            int             file = (id / 10) == 1? 2: 1;
            file = id % 10 + file;
            try {
                byte[]     bytes = RecordStore.read(0, file);
                // The tag is written only after the read succeeded. On failure the reason goes
                // into the info text and id becomes -1, so the whole store is sent instead.
                StreamUtil.writeByte(out, (byte)id);
                StreamUtil.writeBytes(out, bytes, true);
            } catch (Exception ex) {
                String  s = "failed-read["+ ex.toString()+ "]";
                info += "\n"+ s;
                id = -1;
            }
        }
        if (id == -1) {
            StreamUtil.writeByte(out, (byte)id);
                RecordStore     store = null;
                try {
                    store = RecordStore.open(0);
                    int       count = store.count();
                    for (int i = 0; i < count; ++i) {
                        byte[]        bytes = store.getRecord(i);
                        StreamUtil.writeBytes(out, bytes, true);
                    }
                }
                finally {
                        if (store != null)
                            RecordStore.closeAll();
                }
        }
        if (id == -2) {
            StreamUtil.writeByte(out, (byte)id);
            ScratchPad.open();
            StreamUtil.writeBytes(out, ScratchPad.read(), true);
            ScratchPad.open();
            StreamUtil.writeBytes(out, ScratchPad.read(), true);
        }

        // The info block goes first as file "info" index 0, then the data in 51200-byte pieces.
        // 120000 bytes give save indexes 0, 1 and 2, and totalChunks is 4.
        pending = new Vector();
        pending.add(new Object[] { info.getBytes(), "info", "0"});
        int  index = 0;
        for (int offset = 0; offset < out.length(); offset += 51200) {
            int     len = out.length()- offset;
            len = len > 51200? 51200: len;
            pending.add(new Object[] { out.getBytes(offset, len), "save", ""+ index});
            ++index;
        }
        totalChunks = pending.size();
   }

   @Override
   public  String    toString()
   {
        // Gives the class name and the current mode number.
        return "SpForm:"+ mode;
   }
}
