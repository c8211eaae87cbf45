/*
 * Runs a set of friend screens inside a 240 by 240 box, and the mode field picks which one: text
 * entry, the paged friend list, ID entry, request and approval confirmations, result animations, a
 * text page and bonus claims. Each screen is its own instance, so a screen that leads to another
 * builds a new instance with the next mode and pushes it with openSubForm. onEnter must run first,
 * because it sets friendData, loads the shared resourceManager and prepares text for some modes.
 * On each frame, update calls updateByMode for keys and state changes and then resets the soft key
 * labels, while render centres the box and calls drawScreen. Slow work runs on a worker thread
 * built from one of the task classes, and until finishTask clears worker the connecting screen is
 * drawn and no mode handling runs.
 */
package system.form;

import form.FormManager;
import form.GameForm;
import form.MyFormBase;
import form.SubForm;

import java.io.IOException;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.RalrarexText;
import system.friend.MyFriend;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;
import system.panel.InputPanel;

/**
 * Within this class, mode is assigned only by the constructor and by createMessageForm, so moving
 * to another screen means pushing a new instance. A new screen needs a row in actionBindings,
 * because onEnter and update index it by mode, plus branches in drawScreen and updateByMode. A
 * mode inside 0..15 that has no branch draws nothing and ignores input.
 */
public class FriendForm extends MyFormBase {

    /**
     * Static, so every FriendForm shares it. The first onEnter loads it from friend.dat. If
     * loading throws, it is reset to null and the next onEnter tries again. drawScreen and
     * drawNumber read animations and images from it.
     */
    static protected ResourceManager resourceManager;
    /**
     * Colors built once with Graphics.rgb. The drawing code uses them for outlines, fills and
     * text, and the mode 10 and mode 11 text layouts use them too.
     */
    public static final int colorWhite = Graphics.rgb(255, 255, 255);
    public static final int colorBlack = Graphics.rgb(0, 0, 0);
    public static final int colorRed = Graphics.rgb(255, 0, 0);
    public static final int colorGreen = Graphics.rgb(0, 255, 0);
    public static final int colorBlue = Graphics.rgb(0, 0, 255);
    public static final int colorSkyBlue = Graphics.rgb(0, 128, 255);
    /**
     * The friend that modes 4 to 9 and 15 show and act on; they read its name and playTime, and
     * mode 8 also reads its status. The creating code assigns it after construction and before
     * openSubForm, as the mode 2, 6, 8 and 14 handlers do. If it is unset, drawScreen throws on
     * these modes and render catches the exception.
     */
    public Friend friend;
    /**
     * The running background task, if any. While it is non-null, drawScreen shows only the
     * connecting screen, updateByMode skips all mode handling, and both soft keys show
     * softKeyLabels[0]. finishTask sets it back to null.
     */
    Thread worker;
    private static int[] tmpRgb = new int[4];
    // soft key label indices per mode
    private static final int[][] actionBindings = new int[][]{
        new int[]{0, 1},
        new int[]{0, 1},
        new int[]{12, 1},
        new int[]{0, 1},
        new int[]{0, 1},
        new int[]{0, 1},
        new int[]{0, 1},
        new int[]{0, 0},
        new int[]{0, 1},
        new int[]{0, 1},
        new int[]{0, 1},
        new int[]{0, 1},
        new int[]{0, 0},
        new int[]{0, 0},
        new int[]{0, 0},
        new int[]{0, 0},};
    /**
     * Screen number from 0 to 15. It picks the branch in drawScreen, updateByMode and onEnter, and
     * it is the row index into actionBindings, so a value outside 0..15 makes onEnter and update
     * throw.
     */
    public int mode;
    /**
     * Selected control. Two-button screens use 0 and 1, where 0 is the field or the left button.
     * In mode 2, values 0 to 4 pick a row on the current page and 5 selects the bottom button
     * pair, with subIndex choosing between the two buttons. getSetting and setSetting expose it
     * under code 131072.
     */
    private int cursor;
    /**
     * Text of the input field in modes 0, 1 and 3, taken from the InputPanel result. onEnter sets
     * it to an empty string or, in mode 1, to the saved name; the checks in updateByMode rely on
     * that, because they call length() on it. In a mode 10 form it holds the grey note instead.
     */
    String inputText;
    /**
     * The mode 3 entry copied from inputText with every comma removed, so an ID grouped with
     * commas the way mode 3 displays it reduces to the bare ID. FriendOpenTask is started right
     * after it is set.
     */
    String searchId;
    /**
     * Prebuilt text for modes 10 and 11; createMessageForm builds it for mode 10 and onEnter
     * builds it for mode 11. drawScreen only calls draw on it, so it must be built before those
     * modes are first rendered.
     */
    private TextLayout textLayout;
    /**
     * Shared friend state from FriendData.getInstance(), assigned at the start of onEnter.
     * drawScreen, updateByMode and createMessageForm all dereference it, so they need onEnter to
     * have run. A mode 10 form built by createMessageForm gets its own reference only when that
     * form's onEnter runs.
     */
    FriendData friendData;
    /**
     * Counts updates in the animated modes 7 and 12 to 15; updateByMode adds one per update.
     * drawScreen stages each part with thresholds such as 8, 24, 30 and 50.
     */
    private int animTick;
    /**
     * Counter advanced on every update. The modulo wraps it to 0 before it reaches
     * Integer.MAX_VALUE. It is passed to drawButton and drives the mode 11 sprites.
     */
    private int frameTick;
    /**
     * Zero-based page of the mode 2 list. Each page shows five slots, so the slot number is
     * pageIndex * 5 + row.
     */
    private int pageIndex;
    /**
     * Second-level choice. In mode 2 it picks the left (0) or right (1) bottom button while cursor
     * is 5. In mode 3 a non-zero value makes the next press of key 1048576 share the ID and reset
     * it to 0. It is exposed under setting code 65536000.
     */
    private int subIndex;
    /**
     * Holds the mode 8 form that mode 6 opens for the current applicant. While it is non-null, the
     * next mode 6 update moves to the next applicant or leaves, and then clears it.
     */
    FriendForm pendingForm;
    /**
     * Point count that a mode 13 form displays and grants. The mode 12 handler copies it from
     * friendData.getAvailablePoints() when it creates that form.
     */
    private int grantedPoints;

    /**
     * Only outlines the rectangle; fillBox does the filling.
     */
    private static void outline(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws a w by h box. The border is drawn with width w - 1 and height h - 1, and the fill
     * starts one pixel in and is two pixels smaller each way, so a one-pixel border stays visible.
     * For frame(g, 12, 60, 216, 128, ...) the border is drawn at 12,60 with size 215 by 127, and
     * the fill covers 13,61 to 226,186.
     */
    private static void frame(Graphics g, int x, int y, int w, int h, int outlineColor,
            int fillColor) {
        outline(g, x, y, w - 1, h - 1, outlineColor);
        fillBox(g, x + 1, y + 1, w - 2, h - 2, fillColor);
    }

    // vertical gradient drawn in 4 pixel strips
    private static void gradient(Graphics g, int x, int y, int w, int h,
            int r1, int g1, int b1, int r2, int g2, int b2) {
        // Paints from y to y + h in strips four pixels tall. Each channel steps from the start
        // color toward the end color by (end - start) / (h / 4 + 1) per strip. Nothing is drawn
        // when w or h is zero or negative.
        if (w > 0 && h > 0) {
            int bottom = y + h;
            // For the common call with h = 124 the divisor is 124 / 4 + 1 = 32, so red rises from
            // 1 by 106 / 32 = 3.3125 per strip. Over the 31 strips, the last one gets red 1 + 30 *
            // 3.3125 = 100.375, which is cast to 100.
            double dr = (double) (r2 - r1) / ((h >> 2) + 1), dg, db;
            dg = (double) (g2 - g1) / ((h >> 2) + 1);
            db = (double) (b2 - b1) / ((h >> 2) + 1);
            double cr = r1, cg = g1, cb = b1;
            for (; y < bottom; y += 4) {
                // Each channel is clamped into 0..255 before the color is built, so start or end
                // values outside that range cannot pass an out-of-range component to Graphics.rgb.
                if (cr > 255) {
                    cr = 255;
                }
                if (cr < 0) {
                    cr = 0;
                }
                if (cg > 255) {
                    cg = 255;
                }
                if (cg < 0) {
                    cg = 0;
                }
                if (cb > 255) {
                    cb = 255;
                }
                if (cb < 0) {
                    cb = 0;
                }
                g.setColor(Graphics.rgb((int) cr, (int) cg, (int) cb));
                // The last strip is cut so it ends exactly at bottom; with h = 6 the strips are 4
                // and then 2 pixels tall.
                g.fillRect(x, y, w, y + 4 > bottom ? bottom - y : 4);
                cg += dg;
                cb += db;
                cr += dr;
            }
        }
    }

    // draws a number centred on cx using the digit sprites
    private static void drawNumber(Graphics g, long num, int cx, int y) {
        // Digit width comes from element 4 of frame 0's data in animation 17, whose frames are
        // drawn below using the digit value as the frame index. This width sets both the spacing
        // between digits and the centring.
        int width = resourceManager.animations[17].getFrameData(0, 0)[4];
        boolean minus;
        // A negative number is drawn as its absolute value after a minus sign. The sign takes up
        // one extra digit width in the centring.
        if ((minus = num < 0)) {
            num *= -1;
        }
        long divisor = 1;
        long count = 1;
        // Counts the digits and builds divisor as the place value of the leading digit. For 305
        // the loop sees 30 and then 3, giving count 3 and divisor 100. For 0 the loop body never
        // runs, so a single digit 0 is drawn.
        for (long n = num; (n = n / 10) > 0;) {
            divisor *= 10;
            ++count;
        }
        // Left edge that centres the digits on cx. With width 8, the number 305 starts at cx - 12
        // and -305 starts at cx - 16.
        int x = (int) (cx - ((minus ? count + 1 : count) * width / 2));
        if (minus) {
            // Frame 45 of animation 17 is used for the sign when the animation has that frame.
            // Otherwise a text minus is drawn in black over a white copy offset one pixel down and
            // right.
            if (45 < resourceManager.animations[17].getFrameCount()) {
                resourceManager.animations[17].drawFrame(g, x, y, resourceManager.images, 45);
            } else {
                g.setColor(colorWhite);
                g.drawString("-", x + 1, y + 1);
                g.setColor(colorBlack);
                g.drawString("-", x, y);
            }
            x += width;
        }
        // Draws the digits from the left. Each pass draws num / divisor, keeps the remainder and
        // moves to the next lower place, so 305 draws frames 3, 0 and 5.
        for (int i = 0; i < count; i++) {
            resourceManager.animations[17]
                    .drawFrame(g, x, y, resourceManager.images,
                            (int) (num / divisor));
            num = num % divisor;
            divisor /= 10;
            x += width;
        }
    }

    /**
     * Delegates to data.drawButton, passing this form and frameTick. Callers use the first four
     * entries of the returned array as the touch rectangle for GameView.addTouchArea.
     */
    private int[] drawButton(Graphics g, String s, int cx, int y,
            boolean centerX, int length, boolean normal) {
        return data.drawButton(g, s, cx, y, centerX, length, normal, this,
                frameTick);
    }

    /**
     * Paints the current mode inside the 240 by 240 box that render sets up; modes 12 and 14
     * instead reset the graphics and lay out against GameForm.viewWidth. While drawing, it
     * registers touch areas whose codes line up with the cursor values the key handlers use:
     * 131072 plus 0, 1 or a row number masks to setting code 131072 in getSetting and setSetting.
     */
    private void drawScreen(Graphics g) {
        ResourceManager res = resourceManager;
        // While a task thread runs, only the connecting screen is drawn and the mode adds no touch
        // areas.
        if (worker != null) {
            ConnectForm.drawConnecting(g);
        } else {
            // Modes 0 and 1 share one entry layout: a framed gradient panel, a tappable field
            // showing inputText or a placeholder, a note line and an OK button. Mode 0 also draws
            // a heading line at y 70, which mode 1 leaves out.
            if (mode == 0) {
                frame(g, 12, 60, 216, 128, Graphics.rgb(149, 149,
                        171), Graphics.rgb(204, 206, 241));
                gradient(g, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
                g.setColor(Graphics.rgb(164, 168, 178));
                g.drawString(RalrarexText
                        .get("\u30b2\u30fc\u30e0\u306e\u524d\u306b"),
                        120.0F, 70.0F, 2);
                g.setColor(Graphics.rgb(207, 245, 255));
                g.drawString(RalrarexText
                        .get("\u3042\u306a\u305f\u306e\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u306d"),
                        120.0F, 88.0F, 2);
                frame(g, 36, 107, 171, 24, Graphics.rgb(184, 184, 184),
                        colorWhite);
                g.setColor(166, 167, 179);
                String str = RalrarexText
                        .get("\u3053\u3053\u3092\u30bf\u30c3\u30c1");
                g.drawString(inputText != null && inputText.length() > 0 ? inputText : str, 120.0F,
                        113.0F, 2);
                // The field's touch code 131072 carries cursor value 0, and the OK button's code
                // 131073 carries 1. These are the values updateByMode tests before opening
                // InputPanel or checking the text.
                GameView.addTouchArea(g, 3, 36, 107, 171, 24, 131072,
                        TouchOption.create().setMargins(5, 5, 10, 10));
                // The marker sprite points at the field only while cursor is 0. The OK button
                // shows its own highlight through drawButton's last argument.
                if (cursor == 0) {
                    data.systemResources.animations[7].draw(g, 207.0F, 119.0F, data.systemResources.images);
                }
                g.setColor(Graphics.rgb(207, 245, 255));
                g.drawString(RalrarexText
                        .get("\u203b\u3042\u3068\u3067\u5909\u66f4\u3067\u304d\u307e\u3059\u203b"),
                        120.0F, 137.0F, 2);
                g.setColor(Graphics.rgb(70, 70, 70));
                int vals[] = drawButton(g, RalrarexText.get("OK"), 120, 163, true,
                        20, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131073, TouchOption.create().setMargins(40, 40, 10, 20));
                resourceManager.animations[2].drawFrame(g, 154.0F, 169.0F, resourceManager.images, 0);
            } else if (mode == 1) {
                frame(g, 12, 60, 216, 128, Graphics.rgb(149, 149,
                        171), Graphics.rgb(204, 206, 241));
                gradient(g, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
                g.setColor(Graphics.rgb(207, 245, 255));
                g.drawString(RalrarexText
                        .get("\u65b0\u3057\u3044\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u306d"),
                        120.0F, 88.0F, 2);
                frame(g, 36, 107, 171, 24, Graphics.rgb(184, 184, 184),
                        colorWhite);
                g.setColor(166, 167, 179);
                String str = RalrarexText
                        .get("\u3053\u3053\u3092\u30bf\u30c3\u30c1");
                g.drawString(inputText != null && inputText.length() > 0 ? inputText : str, 120.0F,
                        113.0F, 2);
                GameView.addTouchArea(g, 3, 36, 107, 171, 24, 131072,
                        TouchOption.create().setMargins(5, 5, 10, 10));

                if (cursor == 0) {
                    data.systemResources.animations[7].draw(g, 207.0F, 119.0F, data.systemResources.images);
                }
                g.setColor(Graphics.rgb(207, 245, 255));
                g.drawString(RalrarexText
                        .get("\u203b\u3042\u3068\u3067\u5909\u66f4\u3067\u304d\u307e\u3059\u203b"),
                        120.0F, 137.0F, 2);
                g.setColor(Graphics.rgb(70, 70, 70));
                int vals[] = drawButton(g, RalrarexText.get("OK"), 120, 163, true,
                        20, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131073, TouchOption.create().setMargins(40, 40, 10, 20));
                resourceManager.animations[2].drawFrame(g, 154.0F, 169.0F, resourceManager.images, 0);
            } else if (mode == 2) {
                int headerY, vals[];
                // Number of five-slot pages, rounded up: maxRequests 12 gives (12 + 4) / 5 = 3
                // pages, and 5 gives 1.
                int pages = (friendData.maxRequests + 5 - 1) / 5;
                // The title combines the saved name in secureStrings[0] with the minute count in
                // secureInts[1], split into hours and minutes; 135 minutes gives 2 and 15. The
                // three values go to RalrarexText.format as one tab-separated string for
                // placeholders <0>, <1> and <2>.
                String title = RalrarexText.format("<0>  <1>\u6642\u9593 <2>\u5206", friendData.saveData.secureStrings[0] + "\t" + friendData.saveData.secureInts[1].getValue() / 60 + "\t" + friendData.saveData.secureInts[1].getValue() % 60);
                // With more than one page, drawPagedPanel is used and receives pageIndex and the
                // page count; a single page uses the plain panel. The code below uses entries 6 to
                // 10 of the returned array as the panel's top, right, bottom, left and width.
                if (pages > 1) {
                    vals = drawPagedPanel(g, title, pageIndex, pages);
                } else {
                    vals = drawPanelWithFlags(g, 224, 224, title, 11, 2, 21, 4);
                }
                // The header row sits 5 pixels below the panel top. List rows start at vals[6] +
                // 20 and are 32 pixels apart.
                headerY = vals[6] + 10 - 5;
                g.setColor(colorBlack);
                g.drawStyledText(toTextFormat("10,,+1"), RalrarexText.get("\u524d\u56de\u8d77\u52d5\u6642"), vals[9] + 3 + 3, headerY);
                g.setColor(colorBlue);
                g.drawStyledText(toTextFormat("10,,+1"), RalrarexText.get("\u7d2f\u8a08"), vals[9] + 91, headerY);
                // secureInts[2] is another minute count, shown as hours and minutes beside the
                // second header label at vals[7] - 5.
                int total = friendData.saveData.secureInts[2].getValue();
                g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.format("<0>\u6642\u9593<1>\u5206", total / 60 + "\t" + total % 60), vals[7] - 3 - 2, headerY, 4);
                // Names are drawn 10 pixels in from the panel's left edge and play times at 10
                // pixels in from its right edge.
                int x = vals[9] + 3 + 7;
                int rightX = vals[7] - 3 - 7;
                int y = vals[6] + 10 * 2;
                for (int i = 0; i < 5; i++) {
                    // Absolute slot number across pages. Rows past maxRequests on the last page
                    // are left blank and get no touch area.
                    int slot = pageIndex * 5 + i;
                    if (slot < friendData.maxRequests) {
                        int requestRow = 0;
                        Friend f = null;
                        // One slot is reserved for the incoming-request row whenever
                        // applicants is non-empty and friendList has room. With
                        // maxRequests of 5 or less it is the last slot (slot == maxRequests - 1).
                        // Otherwise it is slot 0 on the first page, and friendList is read
                        // from slot - 1. updateByMode repeats this rule and must be kept in step with it.
                        if (friendData.applicants.size() > 0 && friendData.friendList.size() < friendData.maxRequests) {
                            if (friendData.maxRequests <= 5) {
                                if (slot == friendData.maxRequests - 1) {
                                    requestRow = 1;
                                } else if (slot < friendData.friendList.size()) {
                                    f = (Friend) friendData.friendList.elementAt(slot);
                                }
                            } else {
                                if (slot == 0) {
                                    requestRow = 1;
                                } else if (slot - 1 < friendData.friendList.size()) {
                                    f = (Friend) friendData.friendList.elementAt(slot - 1);
                                }
                            }
                        } else if (slot < friendData.friendList.size()) {
                            f = (Friend) friendData.friendList.elementAt(slot);
                        }
                        // A friend row shows the name and play time on one line. The request row
                        // uses two lines: the first applicant, a fixed message and, when more
                        // applicants are waiting, the count of the others. Any other slot within
                        // maxRequests is drawn as an empty slot with a different fill.
                        if (f != null) {
                            frame(g, vals[9] + 3, y, 196, 32, Graphics.rgb(31, 80, 75), colorWhite);
                            g.setColor(colorBlack);
                            g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.format("<0>\u3055\u3093", SecureString.stringOf(f.name)), x, y + 2 * 5, 1);
                            g.setColor(colorRed);
                            g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.format("<0>\u6642\u9593<1>\u5206", f.playTime.getValue() / 60 + "\t" + f.playTime.getValue() % 60), rightX, y + 2 * 5, 4);
                        } else if (requestRow != 0) {
                            frame(g, vals[9] + 3, y, 196, 32, Graphics.rgb(31, 80, 75), colorWhite);
                            f = (Friend) friendData.applicants.firstElement();
                            g.setColor(colorBlack);
                            g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.format("<0>\u3055\u3093", SecureString.stringOf(f.name)), x, y + 2, 1);
                            g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.format("<0>\u6642\u9593<1>\u5206", f.playTime.getValue() / 60 + "\t" + f.playTime.getValue() % 60), rightX, y + 2, 4);
                            g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.get("\u304b\u3089\u7533\u8acb\u304c\u3042\u308a\u307e\u3059\u3002"), x, y + 18, 1);
                            // With three applicants, the extra text shows 2, the number beyond the
                            // one named.
                            if (friendData.applicants.size() - 1 > 0) {
                                g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.formatNumber("\u4ed6<0>\u4ef6", friendData.applicants.size() - 1), rightX, y + 18, 4);
                            }
                        } else {
                            frame(g, vals[9] + 3, y, 196, 32, Graphics.rgb(31, 80, 75), Graphics.rgb(89, 167, 153));
                            g.setColor(colorWhite);
                            g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.get("\u30d5\u30ec\u30f3\u30c9\u3092\u63a2\u3059"), 120.0F, y + 2 * 5, 2);
                        }

                        // The slot cursor is drawn only when isTopForm() holds and only for
                        // the slot on the current page.
                        if (isTopForm() && i == cursor) {
                            data.systemResources.animations[7]
                                    .draw(g, vals[9] + 3 + 196, y + 7 * 2, data.systemResources.images);
                        }
                        // Row touch codes are 131072 plus the row number 0 to 4 on this page, so
                        // the low bits equal the cursor value for that row.
                        GameView.addTouchArea(g, 3, vals[9] + 3, y, 196, 32, 131072 | i, TouchOption.create().setMargins(5, 5, 0, 0));
                    }
                    // y advances even for skipped slots, so rows keep fixed positions on a partly
                    // filled last page.
                    y += 32;
                }
                // The two bottom buttons are centred at one third and two thirds of the panel
                // width and pushed 16 pixels further apart. For example, with vals[9] = 8 and
                // vals[10] = 224 they land at x 66 and 173.
                x = vals[9] + vals[10] * 1 / 3 - 8 * 2;
                rightX = vals[9] + vals[10] * 2 / 3 + 8 * 2;
                g.setColor(colorBlack);

                // Each bottom button is highlighted only while cursor is 5 and subIndex matches
                // its side.
                int lines = addPadding(vals[8]);
                vals = drawButton(
                        g,
                        RalrarexText.get("\uff8c\uff9a\uff9d\uff84\uff9e\u8aac\u660e"),
                        x,
                        lines,
                        cursor == 5 && subIndex == 0, 10, cursor == 5
                                && subIndex == 0);
                // Codes 131077 and 131078 mask to setting 131072 with low values 5 and 6. In mode
                // 2, setSetting turns a value of 5 or more into cursor 5 with subIndex 0 or 1, the
                // same state the keys produce.
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131077, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
                vals = drawButton(
                        g,
                        RalrarexText.get("ID\u3092\u6559\u3048\u308b"),
                        rightX,
                        lines,
                        cursor == 5 && subIndex == 1, 10, cursor == 5
                                && subIndex == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131078, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
            } else if (mode == 3) {
                // ID screen: the player's own ID grouped with commas in a grey box, then an entry
                // field and a button that starts the lookup in updateByMode.
                int vals[];
                frame(g, 12, 60, 216, 128, Graphics.rgb(149, 149,
                        171), Graphics.rgb(204, 206, 241));
                gradient(g, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
                g.setColor(Graphics.rgb(207, 245, 255));
                g.drawString(RalrarexText
                        .get("\u3042\u306a\u305f\u306eID\u306f\u3053\u3061\u3089(\uff80\uff6f\uff81\u3057\u3066\u306d)"), 120.0F, 70.0F, 2);
                frame(g, 36, 85, 171, 24, Graphics.rgb(106, 106, 106),
                        Graphics.rgb(152, 152, 152));
                g.setColor(colorWhite);
                String baseId = FriendData.getBaseId();
                String grouped;
                // insert a comma every three digits from the right
                try {
                    grouped = "";
                    for (int i = baseId.length() - 1; i >= 0; i--) {
                        grouped = baseId.substring(i, i + 1) + grouped;
                        int fromRight = baseId.length() - 1 - i;
                        // For 123456789, commas go before the digits at positions 2 and 5 counted
                        // from the right, giving 123,456,789. The i != 0 test keeps a nine-digit
                        // ID from gaining a leading comma.
                        if (i != 0 && fromRight % 3 == 2) {
                            grouped = "," + grouped;
                        }
                    }
                } catch (Exception ex) {
                    grouped = "";
                }
                g.drawString(grouped, 120.0F, 92.0F, 2);
                // The ID box's code 65536001 masks to setting 65536000, which getSetting and
                // setSetting map to subIndex. That is the value the mode 3 handler checks before
                // sharing the ID.
                GameView.addTouchArea(g, 3, 36, 85, 171, 24, 65536001, TouchOption.create().setMargins(40, 40, 10, 10));
                g.setColor(Graphics.rgb(207, 245, 255));
                g.drawString(RalrarexText.get("\u691c\u7d22\u306f\u3053\u3061\u3089"), 120.0F, 116.0F, 2);
                frame(g, 36, 131, 171, 24, Graphics.rgb(184, 184, 184), colorWhite);
                g.setColor(166, 167, 179);
                String str = RalrarexText
                        .get("\u3053\u3053\u306b\u5165\u529b");
                g.drawString(inputText != null && inputText.length() > 0 ? inputText : str, 120.0F,
                        137.0F, 2);
                GameView.addTouchArea(g, 3, 36, 131, 171, 24,
                        131072, TouchOption.create().setMargins(5, 5, 20, 5));
                // The field marker is drawn only while this form is the current form, so it does
                // not show through when a sub form is on top.
                if (formManager.getCurrentForm() == this && cursor == 0) {
                    data.systemResources.animations[7].draw(g, 207.0F, 143.0F, data.systemResources.images);
                }
                g.setColor(Graphics.rgb(70, 70, 70));
                // The button carries code 131073, which matches cursor 1, the value that starts
                // FriendOpenTask in updateByMode.
                vals = drawButton(
                        g,
                        RalrarexText.get("\u691c\u7d22"),
                        120,
                        163,
                        true, 10, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3], 131073,
                        TouchOption.create().setMargins(40, 40, 10, 20));
            } else if (mode == 4) {
                // Modes 4, 6, 8 and 9 are two-button confirmations. Each draws the same animation
                // 3 decoration in both top corners, a grey note and two buttons at vals[8] - 19.
                // Modes 4, 6 and 8 show the friend's name and play time, while mode 9 puts the
                // name into a wrapped question.
                int vals[] = drawPanelWithFlags(g, 212, 118, RalrarexText.get("\u78ba\u8a8d"), 5, 6, 7, 4);
                int y = vals[6] + 10 + 3;
                int x = vals[9] + 7 + 6;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                x = vals[7] - 7 - 27;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                g.setColor(colorBlack);

                y = vals[6] + 10 + 1;
                g.drawString(StringUtil.format(
                        RalrarexText
                                .get("<0>\u3055\u3093"),
                        SecureString.stringOf(this.friend.name)), 120.0F, y, 2);
                y = vals[6] + 27;

                // playTime is a minute count, split into hours and minutes the same way as the
                // list rows.
                g.drawString(StringUtil.format(RalrarexText.get("\uff8c\uff9f\uff9a\uff72 <0>\u6642\u9593<1>\u5206"), friend.playTime.getValue() / 60 + "\t" + friend.playTime.getValue() % 60), 120.0F, y, 2);
                g.setColor(Graphics.rgb(0xB5, 0xB5, 0xBA));
                // The note line sits at vals[6] + 10 + 48 - 9 - 3, which is 46 pixels below the
                // panel top.
                y = vals[6] + 10 + 6 * 8 - 9 - 3;
                g.drawString(RalrarexText.get("\u627f\u8a8d\u307e\u3067\u6642\u9593\u304c\u304b\u304b\u308a\u307e\u3059"), 120.0F, y, 2);

                x = vals[9] + vals[10] * 1 / 3 - 8 * 2;
                int rightX = vals[9] + vals[10] * 2 / 3 + 8 * 2;
                g.setColor(colorBlack);
                // The button row is 19 pixels above the panel bottom that vals[8] gives.
                int lines = vals[8] - 19;
                vals = drawButton(
                        g,
                        RalrarexText.get("\u7533\u8acb\u3059\u308b"),
                        x,
                        lines,
                        cursor == 0, 10, cursor == 0);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131072, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
                vals = drawButton(
                        g,
                        RalrarexText.get("\u3084\u3081\u308b"),
                        rightX,
                        lines,
                        cursor == 1, 10, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131073, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
            } else if (mode == 5) {
                // Report screen shown after a request: the name and a message in styled text, a
                // grey note and two buttons. In updateByMode the left button shares
                // friendData.title and friendData.body through FriendData.shareByMail, and the
                // right button closes the form.
                int vals[] = drawPanelWithFlags(g, 232, 118, RalrarexText.get("\u5831\u544a"), 4, 6, 7, 4);
                g.setColor(colorBlack);
                int y = vals[6] + 10 + 1;
                String name = RalrarexText
                        .format("<0>\u3055\u3093", SecureString.stringOf(friend.name));
                g.drawStyledString(toTextFormat(",,+16"), name, 120.0F, y, 2);
                y = vals[6] + 27;
                g.drawStyledString(toTextFormat(",,-16"), RalrarexText.get("\u306b\u7533\u8acb\u3057\u307e\u3057\u305f\u3002"), 120.0F, y, 2);
                g.setColor(Graphics.rgb(0xB5, 0xB5, 0xBA));
                y = vals[6] + 10 + 6 * 8 - 9 - 3;
                g.drawString(RalrarexText.get("\u8a31\u53ef\u3055\u308c\u308b\u307e\u3067\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"), 120.0F, y, 2);

                // These buttons are spread wider than in the confirmations: the left one sits 8
                // pixels left of the one-third point and the right one 24 pixels right of the
                // two-thirds point.
                int x = vals[9] + vals[10] * 1 / 3 - 16 / 2;
                int rightX = vals[9] + vals[10] * 2 / 3 + 16 + 8;
                g.setColor(colorBlack);
                int lines = vals[8] - 19;
                vals = drawButton(
                        g,
                        RalrarexText.get("\u53cb\u9054\u306b\u77e5\u3089\u305b\u3088\u3046"),
                        x,
                        lines,
                        cursor == 0, 10, cursor == 0);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131072, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
                vals = drawButton(
                        g,
                        RalrarexText.get("\u9589\u3058\u308b"),
                        rightX,
                        lines,
                        cursor == 1, 10, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131073, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
            } else if (mode == 6) {
                // Applicant screen opened from the mode 2 request row. Its left button starts
                // FriendDetailTask, and its right button opens mode 8 for the same applicant.
                int vals[] = drawPanelWithFlags(g, 212, 118, RalrarexText.get("\u78ba\u8a8d"), 5, 6, 7, 4);
                int y = vals[6] + 10 + 3;
                int x = vals[9] + 7 + 6;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                x = vals[7] - 7 - 27;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                g.setColor(colorBlack);

                y = vals[6] + 10 + 1;
                g.drawString(StringUtil.format(
                        RalrarexText
                                .get("<0>\u3055\u3093"),
                        SecureString.stringOf(this.friend.name)), 120.0F, y, 2);
                y = vals[6] + 27;

                g.drawString(StringUtil.format(RalrarexText.get("\uff8c\uff9f\uff9a\uff72 <0>\u6642\u9593<1>\u5206"), friend.playTime.getValue() / 60 + "\t" + friend.playTime.getValue() % 60), 120.0F, y, 2);
                g.setColor(Graphics.rgb(0xB5, 0xB5, 0xBA));
                y = vals[6] + 10 + 6 * 8 - 9 - 3;
                g.drawString(RalrarexText.get("\u53cd\u6620\u307e\u3067\u6642\u9593\u304c\u304b\u304b\u308a\u307e\u3059"), 120.0F, y, 2);

                x = vals[9] + vals[10] * 1 / 3 - 8 * 2;
                int rightX = vals[9] + vals[10] * 2 / 3 + 8 * 2;
                g.setColor(colorBlack);
                int lines = vals[8] - 19;
                vals = drawButton(
                        g,
                        RalrarexText.get("\u627f\u8a8d\u3059\u308b"),
                        x,
                        lines,
                        cursor == 0, 10, cursor == 0);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131072, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
                vals = drawButton(
                        g,
                        RalrarexText.get("\u62d2\u5426\u3059\u308b"),
                        rightX,
                        lines,
                        cursor == 1, 10, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131073, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
            } else if (mode == 7) {
                // Approval result: a card from animation 5, a looping sprite that starts moving at
                // tick 30, a burst from animation 4 between ticks 30 and 45, and a message
                // revealed downward by a growing clip.
                int vals[] = drawPanelWithFlags(g, 212, 132, RalrarexText.get("\u30d5\u30ec\u30f3\u30c9\u306e\u627f\u8a8d"), 5, 6, 21, 4);
                int y = vals[6] + 6;
                int x = vals[9] + 4;
                res.animations[5].drawFrame(g, x, y, res.images, 0);
                x = vals[9] + 46;
                y = vals[6] + 70;
                // Frame 0 is held until tick 30. After that the frame is animTick modulo the frame
                // count, so the loop starts from wherever tick 30 lands.
                int flipFrame = animTick >= 30 ? animTick : 0;
                res.animations[7].drawFrame(g, x, y, res.images,
                        flipFrame % (res.animations[7].getFrameCount()));

                x = vals[9] + 46;
                y = vals[6] + 15;
                // Ticks 30 to 45 map to frames 0 to 3 of animation 4, four ticks per frame; tick
                // 37 gives (37 - 30) / 4 = 1.
                if (animTick >= 30 && animTick < 46) {
                    int frame = (animTick - 30) / 4;
                    res.animations[4].drawFrame(g, x, y + 8, res.images, frame);
                    if (animTick == 30) {
                        data.playSound(6);
                    }
                }
                res.animations[3].drawFrame(g, vals[9] + 94, vals[6] + 13, res.images, 0);

                g.setColor(colorSkyBlue);
                g.drawString(RalrarexText.get("\u30d5\u30ec\u30f3\u30c9\u5897\u52a0"), vals[9] + 124, vals[6] + 19, 1);
                int animY = vals[6] + 41;
                int h = animTick;
                // The clip height equals animTick, so the message grows one pixel per tick
                // downward from animY. The cap keeps the clip from reaching past y 240. At tick
                // 20, the top 20 pixels of the text show.
                g.setClip(0f, animY, 240f, h > 240 - animY ? 240 - animY : h);

                TextLayout.drawText(g,
                        StringUtil.format(RalrarexText
                                .get("<co=0070FF><0>\u3055\u3093</co><br>\u3092\u627f\u8a8d\u3057\u307e\u3057\u305f\u3002"),
                                SecureString.stringOf(friend.name)),
                        vals[9] + 102,
                        animY, 100f, 30f, colorBlack,
                        4,
                        usesLocalizedText() ? 1 : 2);
                g.clearClip();
                // The continue marker appears at tick 24, the same tick from which updateByMode accepts
                // input in this mode.
                if (animTick >= 16 + 8) {
                    data.systemResources.animations[21].draw(g, vals[1] - 8, vals[2] - 8, data.systemResources.images);
                }
                g.setColor(colorBlack);
                int lines = addPadding(vals[8]);
                g.drawString(RalrarexText.get("\uff79\uff9e\uff70\uff91\u3092\u9032\u3081\u308b\u3068\uff8e\uff9e\uff70\uff85\uff7d\u304c\u3042\u308b\u304b\u3082"), 120.0F, lines, 2);

                // Modes 7, 10, 13 and 15 register a full-screen touch with argument 2 instead of
                // button areas. Their handlers leave the form on key 1048576 or soft key 1.
                GameView.addFullTouch(2);
            } else if (mode == 8) {
                // Screen for an existing entry. The left button's label depends on status; status
                // 3 is also the value at which updateByMode opens the mode 9 confirmation instead
                // of starting FriendRefuseTask.
                int vals[] = drawPanelWithFlags(g, 212, 118, RalrarexText.get("\u78ba\u8a8d"), 5, 6, 7, 4);
                int y = vals[6] + 10 + 3;
                int x = vals[9] + 7 + 6;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                x = vals[7] - 7 - 27;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                g.setColor(colorBlack);

                y = vals[6] + 10 + 1;
                g.drawString(StringUtil.format(
                        RalrarexText
                                .get("<0>\u3055\u3093"),
                        SecureString.stringOf(this.friend.name)), 120.0F, y, 2);
                y = vals[6] + 27;

                g.drawString(StringUtil.format(RalrarexText.get("\uff8c\uff9f\uff9a\uff72 <0>\u6642\u9593<1>\u5206"), friend.playTime.getValue() / 60 + "\t" + friend.playTime.getValue() % 60), 120.0F, y, 2);
                g.setColor(Graphics.rgb(0xB5, 0xB5, 0xBA));
                y = vals[6] + 10 + 6 * 8 - 9 - 3;

                g.drawString(RalrarexText.get("\u203b\u76f8\u624b\u306b\u306f\u901a\u77e5\u3055\u308c\u307e\u305b\u3093\u203b"), 120.0F, y, 2);

                x = vals[9] + vals[10] * 1 / 3 - 8 * 2;
                int rightX = vals[9] + vals[10] * 2 / 3 + 8 * 2;
                g.setColor(colorBlack);
                int lines = vals[8] - 19;
                String reject = RalrarexText.get("\u62d2\u5426\u3059\u308b");
                vals = drawButton(
                        g,
                        friend.status.getValue() == 3 ? RalrarexText.get("\u524a\u9664\u3059\u308b") : reject,
                        x,
                        lines,
                        cursor == 0, 10, cursor == 0);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131072, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
                vals = drawButton(
                        g,
                        RalrarexText.get("\u3082\u3069\u308b"),
                        rightX,
                        lines,
                        cursor == 1, 10, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131073, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
            } else if (mode == 9) {
                // Delete confirmation opened from mode 8 when status is 3. The question is laid
                // out by TextLayout.drawText in a 180 by 28 box starting at x 30.
                int vals[] = drawPanelWithFlags(g, 212, 118, RalrarexText.get("\u78ba\u8a8d"), 5, 6, 7, 4);
                int y = vals[6] + 10 + 3;
                int x = vals[9] + 7 + 6;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                x = vals[7] - 7 - 27;
                res.animations[3].drawFrame(g, x, y, res.images, 0);
                g.setColor(colorBlack);
                y = vals[6] + 10 + 1;
                TextLayout.drawText(g, StringUtil.format(localize("<0>\u3055\u3093\n\u3092\u524a\u9664\u3057\u307e\u3059\u304b?"), SecureString
                        .stringOf(this.friend.name)), 30.0F, y, 180.0F, 28.0F,
                        Graphics.rgb(55, 55, 55),
                        4,
                        34);

                y = vals[6] + 10 + 6 * 8 - 9 - 3;
                g.setColor(Graphics.rgb(0xB5, 0xB5, 0xBA));
                g.drawString(RalrarexText.get("\u203b\u76f8\u624b\u306b\u306f\u901a\u77e5\u3055\u308c\u307e\u305b\u3093\u203b"), 120.0F, y, 2);

                x = vals[9] + vals[10] * 1 / 3 - 8 * 2;
                int rightX = vals[9] + vals[10] * 2 / 3 + 8 * 2;
                g.setColor(colorBlack);
                int lines = vals[8] - 19;
                vals = drawButton(
                        g,
                        RalrarexText.get("\u524a\u9664\u3059\u308b"),
                        x,
                        lines,
                        cursor == 0, 10, cursor == 0);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131072, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
                vals = drawButton(
                        g,
                        RalrarexText.get("\u3082\u3069\u308b"),
                        rightX,
                        lines,
                        cursor == 1, 10, cursor == 1);
                GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                        131073, TouchOption.create().setMargins(5 * 4, 5 * 4, 5 * 2, 5 * 2));
            } else if (mode == 10) {
                // Two-part message built by createMessageForm. textLayout holds the boxed part and
                // inputText the grey note, drawn 61 pixels below the panel top. Unlike modes 7, 13
                // and 15, the marker sprite at the lower right is drawn from the first frame.
                int vals[] = drawPanelWithFlags(g, 212, 118, RalrarexText.get("\u5831\u544a"), 5, 6, 7, 4);
                int y = vals[6] + 10 + 3;
                int x = vals[9] + 7 + 6;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                x = vals[7] - 7 - 27;
                res.animations[3].drawFrame(g, x, y, res.images, 0);

                g.setColor(colorBlack);
                x = vals[9] + 34;
                y = vals[6] + 8;
                textLayout.draw(g, x, y);

                g.setColor(Graphics.rgb(0xB5, 0xB5, 0xBA));
                y = vals[6] + 61;
                g.drawStyledString(toTextFormat("10,,+1"), inputText, 120.0F, y, 2);

                data.systemResources.animations[21].draw(g, vals[1] - 11, vals[2] - 11, data.systemResources.images);

                GameView.addFullTouch(2);
            } else if (mode == 11) {
                // Mode 11 shows the text built in onEnter, two sprites looping on frameTick and a
                // single close button that is always drawn highlighted. It adds no button touch
                // area and instead sets a TouchOption created with 2.
                int vals[] = drawPanelWithFlags(g, 224, 224 - 51, RalrarexText.get("\u30d5\u30ec\u30f3\u30c9\u306b\u3064\u3044\u3066"), 10, 5, 25, 4);
                textLayout.draw(g, vals[9], vals[6]);

                int y = vals[8] - 5;
                int x = vals[9] + 10 * 2 - 3;
                res.animations[11].drawFrame(g, x, y, res.images, frameTick % (res.animations[11].getFrameCount()));
                x = vals[7] - 9 * 2 + 1;
                res.animations[8].drawFrame(g, x, y, res.images,
                        frameTick % (res.animations[8].getFrameCount()));

                y = addPadding(vals[8]);
                drawButton(
                        g,
                        RalrarexText.get("\u9589\u3058\u308b"),
                        120, y, true, 10, true);
                GameView.setTouchOption(TouchOption.create(2));
            } else if (mode == 12) {
                // Modes 12 and 14 are full-width claim banners. g.reset() is called and the
                // graphics' own vertical offset is applied again, so layout uses
                // GameForm.viewWidth instead of the 240-pixel box. The band grows first, two
                // panels slide in at ticks 8 and 16, and the buttons appear at tick 24.
                g.reset();
                g.translate(0, g.getOffsetY());
                int viewWidth = GameForm.viewWidth;
                // Vertical centre of the area; with a zero offset it is 120.
                int existentY = (240 - g.getOffsetY()) / 2;
                int bandWidth = viewWidth;
                // The width grows by (viewWidth - 60) / 4 per tick until it would exceed
                // viewWidth. With viewWidth 240 that is 45 per tick, 225 at tick 5, and full width
                // from tick 6.
                int grownWidth = animTick * ((bandWidth - 60) / 4);
                if (grownWidth <= bandWidth) {
                    bandWidth = grownWidth;
                }
                // The height grows by 13 per tick and stops at 66, reached at tick 6 where 78 is
                // capped. y keeps the band centred.
                int bandHeight = animTick * 13;
                if (bandHeight > 66) {
                    bandHeight = 66;
                }
                int y = existentY - bandHeight / 2;
                // Blending is switched on only for the bands and set back with setBlend(0, 255, 0)
                // before the panels are drawn.
                g.setBlend(1, 0xc0, 0x3f);

                drawBands(g, y, bandWidth, bandHeight, Graphics.rgb(241, 178, 50),
                        Graphics.rgb(0xea, 0xd7, 0x0c),
                        Graphics.rgb(0xf6, 0xde, 0x0c));
                g.setBlend(0, 255, 0);
                int x;
                if (animTick >= 8) {
                    // The title panel, drawn by drawPanel about 153 pixels wide, slides from x
                    // -153 toward the centred x through Graph.interpolate, which receives ticks
                    // counted from 8.
                    x = Graph.interpolate(-153, (GameForm.viewWidth - 153) / 2, 8, animTick - 8, 80);
                    y = existentY - 39;
                    drawPanel(g, x, y,
                            Graphics.rgb(255, 210, 25),
                            Graphics.rgb(255, 224, 72),
                            Graphics.rgb(255, 250, 226));
                    g.setColor(colorBlack);
                    String limit;
                    limit = RalrarexText
                            .format("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7d(<0>\u5206\u6bce)",
                                    String.valueOf(friendData.secondsPerPoint));
                    g.drawStyledString(toTextFormat("10,,+1"), limit, x + 2 + 74, y + 3, 2);
                } else {
                    x = 0;
                }
                if (animTick >= 8 + 8) {

                    // A second panel, 204 pixels wide, follows 8 ticks later. Its final x and y
                    // also place the buttons drawn below.
                    x = Graph.interpolate(-153 - 51, (GameForm.viewWidth - (153 + 51)) / 2, 8, animTick - 8 - 8, 80);
                    y = existentY - 16;
                    frame(g, x, y, 204, 30 + 24, Graphics.rgb(7, 56, 158),
                            Graphics.rgb(206, 217, 152));
                    gradient(g, x + 2, y + 2, 204 - 4, 30 + 20, 114,
                            142, 176, 80, 86,
                            155);
                    g.setClip(x + 2, y + 2, 200.0F, 50.0F);
                    // Before tick 24, animations 11 and 8 play from animTick; from tick 24,
                    // animations 15 and 12 play from animTick - 24. All of them are clipped to the
                    // panel interior.
                    if (animTick < 24) {
                        int frames = res.animations[9].getFrameCount();
                        res.animations[11].drawFrame(g, x + 16, y + 57, res.images, animTick % frames);
                        res.animations[8].drawFrame(g, x + 190, y + 57, res.images, animTick % frames);
                    } else {
                        int frames = res.animations[13].getFrameCount();
                        res.animations[15].drawFrame(g, x + 16, y + 57, res.images, (animTick - 24) % frames);
                        res.animations[12].drawFrame(g, x + 190, y + 57, res.images, (animTick - 24) % frames);
                    }
                    g.clearClip();
                    g.setColor(colorWhite);
                    // Shows secureInts[3] as hours and minutes. The mode 12 handler resets this
                    // value to 0 when the points are taken.
                    String text = RalrarexText.format("\uff8c\uff9a\uff9d\uff84\uff9e\u304b\u3089 <co=254,233,1><0></co>\u6642\u9593<co=254,233,1><1></co>\u5206 \u53d6\u5f97", friendData.saveData.secureInts[3].getValue() / 60 + "\t" + friendData.saveData.secureInts[3].getValue() % 60);
                    TextLayout.drawStyled(toTextFormat("10,,+1"), g, text, x + 102, y + 5, colorWhite);

                    res.draw(g, x + 59, y + 9 + 9, 16);
                    // The offered points come from getAvailablePoints, and the extra label is
                    // added once they reach maxPoints.
                    int rewardPoints = friendData.getAvailablePoints();
                    data.drawNumber(
                            g,
                            17,
                            "",
                            rewardPoints,
                            "",
                            x + 80 + 7, y + 12 + 9,
                            0,
                            2);
                    res.animations[18].drawFrame(g, x + 98, y + 11 + 9, res.images, 0);
                    g.setColor(colorWhite);
                    if (friendData.getAvailablePoints() >= friendData.maxPoints) {
                        g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.get("(\u6700\u5927)"), x + 133, y + 12 + 9, 1);
                    }
                }
                // The buttons appear from tick 24, the same tick from which updateByMode accepts
                // the decision. Their codes 131072 and 131073 carry cursor values 0 and 1.
                if (animTick >= 8 + 8 + 8) {
                    g.setColor(colorWhite);
                    int vals[] = drawButton(g,
                            RalrarexText
                                    .get("\u53d7\u3051\u53d6\u308b"),
                            x + 67,
                            y + 37,
                            cursor == 0, 10, cursor == 0);
                    GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                            131072, TouchOption.create().setMargins(20, 10, 15, 15));
                    vals = drawButton(g,
                            RalrarexText
                                    .get("\u307e\u305f\u6b21\u56de"),
                            x + 139,
                            y + 37,
                            cursor == 1, 10, cursor == 1);
                    GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                            131073, TouchOption.create().setMargins(10, 20, 15, 15));
                }
            } else if (mode == 13) {
                // Points result after taking the offer in mode 12. It shows grantedPoints with the
                // digit sprites and reveals the message the same way as mode 7.
                int vals[] = drawPanelWithFlags(g, 214, 118, RalrarexText.get("\u5831\u544a"), 6, 4, 7, 4);
                int y = vals[6] + 6;
                int x = vals[9] + 4;
                res.animations[5].drawFrame(g, x, y, res.images, 0);
                x = vals[9] + 46;
                y = vals[6] + 70;
                int flipFrame = animTick >= 30 ? animTick : 0;
                res.animations[7].drawFrame(g, x, y, res.images,
                        flipFrame % (res.animations[7].getFrameCount()));

                x = vals[9] + 14;
                y = vals[6] + 15;
                res.draw(g, x, y, 16);
                // grantedPoints is drawn with this class's own digit-sprite drawNumber, while mode
                // 12 uses data.drawNumber for the offered amount.
                drawNumber(g, grantedPoints, x + 21 + 3 * 2 + 1, y + 3);
                res.animations[18].drawFrame(g, x + 39, y + 3, res.images, 0);

                if (animTick >= 30 && animTick < 46) {
                    int frame = (animTick - 30) / 4;
                    res.animations[4].drawFrame(g, x + 8, y + 8, res.images, frame);
                    if (animTick == 30) {
                        data.playSound(6);
                    }
                }
                res.animations[3].drawFrame(g, vals[9] + 94, vals[6] + 13, res.images, 0);
                g.setColor(colorSkyBlue);
                g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.get("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7dGET"),
                        vals[9] + 120, vals[6] + 19, 1);
                int animY = vals[6] + 41;
                int h = animTick;
                g.setClip(0f, animY, 240f, h > 240 - animY ? 240 - animY : h);

                TextLayout
                        .drawText(g,
                                StringUtil
                                        .format(RalrarexText
                                                .get("<co=0070FF>\u30c1\u30b1\u30c3\u30c8<0>\u679a</co><br>\u5165\u624b\u3067\u304d\u307e\u3057\u305f\u3002"),
                                                String.valueOf(grantedPoints)),
                                vals[9] + 88,
                                animY, 120f, 30f, colorBlack,
                                4,
                                2);
                g.clearClip();
                // The continue marker appears from tick 50, the same tick from which updateByMode
                // accepts the dismissal and grants the points.
                if (animTick >= 50) {
                    data.systemResources.animations[21].draw(g, vals[1] - 17, vals[2] - 14, data.systemResources.images);
                }

                GameView.addFullTouch(2);
            } else if (mode == 14) {
                // Same banner and timing as mode 12, but the second panel reports the size of
                // friendData.newFriends and the total reward.
                g.reset();
                g.translate(0, g.getOffsetY());
                int viewWidth = GameForm.viewWidth;
                int existentY = (240 - g.getOffsetY()) / 2;
                int bandWidth = viewWidth;
                int grownWidth = animTick * ((bandWidth - 60) / 4);
                if (grownWidth <= bandWidth) {
                    bandWidth = grownWidth;
                }
                int bandHeight = animTick * 13;
                if (bandHeight > 66) {
                    bandHeight = 66;
                }
                int y = existentY - bandHeight / 2;
                g.setBlend(1, 0xc0, 0x3f);

                drawBands(g, y, bandWidth, bandHeight, Graphics.rgb(241, 178, 50),
                        Graphics.rgb(0xea, 0xd7, 0x0c),
                        Graphics.rgb(0xf6, 0xde, 0x0c));
                g.setBlend(0, 255, 0);

                int x;
                if (animTick >= 8) {

                    x = Graph.interpolate(-153, (GameForm.viewWidth - 153) / 2, 8, animTick - 8, 80);
                    y = existentY - 39;
                    drawPanel(g, x, y,
                            Graphics.rgb(255, 210, 25),
                            Graphics.rgb(255, 224, 72),
                            Graphics.rgb(255, 250, 226));
                    g.setColor(colorBlack);
                    g.drawString(RalrarexText.get("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7d"), x + 2 + 74, y + 3, 2);
                } else {
                    x = 0;
                }
                if (animTick >= 8 + 8) {

                    x = Graph.interpolate(-153 - 51, (GameForm.viewWidth - (153 + 51)) / 2, 8, animTick - 8 - 8, 80);
                    y = existentY - 16;
                    frame(g, x, y, 204, 30 + 24, Graphics.rgb(7, 56, 158),
                            Graphics.rgb(206, 217, 152));
                    gradient(g, x + 2, y + 2, 204 - 4, 30 + 20, 114,
                            142, 176, 80, 86,
                            155);
                    g.setClip(x + 2, y + 2, 200.0F, 50.0F);
                    if (animTick < 24) {
                        int frames = res.animations[9].getFrameCount();
                        res.animations[11].drawFrame(g, x + 16, y + 57, res.images, animTick % frames);
                        res.animations[8].drawFrame(g, x + 190, y + 57, res.images, animTick % frames);
                    } else {
                        int frames = res.animations[13].getFrameCount();
                        res.animations[15].drawFrame(g, x + 16, y + 57, res.images, (animTick - 24) % frames);
                        res.animations[12].drawFrame(g, x + 190, y + 57, res.images, (animTick - 24) % frames);
                    }
                    g.clearClip();
                    g.setColor(colorWhite);
                    // The headline reads the current size of friendData.newFriends, which shrinks
                    // as each mode 15 form is dismissed.
                    TextLayout
                            .drawText(g,
                                    RalrarexText
                                            .format("\u30d5\u30ec\u30f3\u30c9\u304c<co=254,233,1><0>\u4eba</co>\u5897\u3048\u307e\u3057\u305f!",
                                                    String.valueOf(friendData.newFriends.size())),
                                    x + 102, y + 5, colorWhite);
                    res.draw(g, x + 59, y + 9 + 9, 16);
                    // The reward shown is dailyLimit for each friend in friendData.newFriends.
                    drawNumber(g, friendData.dailyLimit * friendData.newFriends.size(), x + 80 + 7, y + 12 + 9);
                    res.animations[18].drawFrame(g, x + 98, y + 11 + 9, res.images, 0);
                }
                if (animTick >= 8 + 8 + 8) {
                    g.setColor(colorWhite);
                    int vals[] = drawButton(g,
                            RalrarexText
                                    .get("\u53d7\u3051\u53d6\u308b"),
                            x + 67,
                            y + 37,
                            cursor == 0, 10, cursor == 0);
                    GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                            131072, TouchOption.create().setMargins(20, 10, 15, 15));
                    vals = drawButton(g,
                            RalrarexText
                                    .get("\u307e\u305f\u6b21\u56de"),
                            x + 139,
                            y + 37,
                            cursor == 1, 10, cursor == 1);
                    GameView.addTouchArea(g, 3, vals[0], vals[1], vals[2], vals[3],
                            131073, TouchOption.create().setMargins(10, 20, 15, 15));
                }
            } else if (mode == 15) {
                // Per-friend result pushed by mode 14. It is laid out like mode 13, with the
                // friend's name in the revealed message.
                int vals[] = drawPanelWithFlags(g, 214, 118, RalrarexText.get("\u5831\u544a"), 6, 4, 7, 4);
                int y = vals[6] + 6;
                int x = vals[9] + 4;
                res.animations[5].drawFrame(g, x, y, res.images, 0);
                x = vals[9] + 46;
                y = vals[6] + 70;
                int flipFrame = animTick >= 30 ? animTick : 0;

                res.animations[7].drawFrame(g, x, y, res.images,
                        flipFrame % (res.animations[7].getFrameCount()));

                x = vals[9] + 14;
                y = vals[6] + 15;
                res.draw(g, x, y, 16);
                // Each mode 15 result shows dailyLimit, the amount updateByMode grants when the result
                // is dismissed.
                drawNumber(g, friendData.dailyLimit, x + 21 + 3 * 2 + 1, y + 3);
                res.animations[18].drawFrame(g, x + 39, y + 3, res.images, 0);

                if (animTick >= 30 && animTick < 46) {
                    int frame = (animTick - 30) / 4;
                    res.animations[4].drawFrame(g, x + 8, y + 8, res.images, frame);
                    if (animTick == 30) {
                        data.playSound(6);
                    }
                }
                res.animations[3].drawFrame(g, vals[9] + 94, vals[6] + 13, res.images, 0);
                g.setColor(colorSkyBlue);
                g.drawStyledString(toTextFormat("10,,+1"), RalrarexText.get("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7dGET"),
                        vals[9] + 120, vals[6] + 19, 1);
                int animY = vals[6] + 41;
                int h = animTick;
                g.setClip(0f, animY, 240f, h > 240 - animY ? 240 - animY : h);
                TextLayout.drawText(g,
                        StringUtil.format(RalrarexText
                                .get("<co=0,128,255><0></co>\u3055\u3093\u304c<br>\uff8c\uff9a\uff9d\uff84\uff9e\u306b\u306a\u308a\u307e\u3057\u305f!"),
                                SecureString.stringOf(friend.name)),
                        vals[9] + 88,
                        animY, 120f, 30f, colorBlack,
                        4,
                        usesLocalizedText() ? 1 : 2);
                g.clearClip();
                if (animTick >= 50) {
                    data.systemResources.animations[21].draw(g, vals[1] - 17, vals[2] - 14, data.systemResources.images);
                }

                GameView.addFullTouch(2);
            }
        }
    }

    /**
     * Fills a w by h rectangle at x, y in one color; frame, drawBands and drawPanel are built from
     * it.
     */
    private static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    // horizontal band: outer edges, thin separators and a filled middle
    private static void drawBands(Graphics g, int y, int w, int h, int edgeColor,
            int separatorColor, int middleColor) {
        // Each layer is drawn only when h is large enough. With h = 66 the edges cover y to y + 4
        // and y + 61 to y + 65, the separators y + 5 and y + 60, and the middle y + 6 to y + 59.
        // With h of 5 or less, as when animTick is 0, nothing is drawn.
        if (h > 5) {
            fillBox(g, 0, y, w, 5, edgeColor);
        }
        if (h > 6) {
            fillBox(g, 0, y + 5, w, 1, separatorColor);
        }
        if (h > 12) {
            fillBox(g, 0, y + 6, w, h - 12, middleColor);
        }
        if (h > 6) {
            fillBox(g, 0, y + h - 6, w, 1, separatorColor);
        }
        if (h > 5) {
            fillBox(g, 0, y + h - 5, w, 5, edgeColor);
        }
    }

    /**
     * Title panel about 153 by 19 pixels: an outer border, an inner border one pixel in, and a
     * fill starting at x + 2, y + 2.
     */
    private static void drawPanel(Graphics g, int x, int y, int outerColor,
            int innerColor, int fillColor) {
        outline(g, x, y, 152, 18, outerColor);
        outline(g, x + 1, y + 1, 150, 16, innerColor);
        fillBox(g, x + 2, y + 2, 149, 15, fillColor);
    }

    /**
     * Handles one update for the current mode. It returns true unless a leaveForm call, or an
     * openSubForm call whose result is returned, supplies the value. super.update() and the shared
     * animations run on every call, even while a task thread is busy; mode handling runs only
     * while worker is null.
     */
    private boolean updateByMode() throws IOException, InterruptedException {
        boolean result = true;

        super.update();
        FormManager.getInstance();

        // Wraps to 0 instead of overflowing to a negative value. Drawing takes frameTick modulo
        // frame counts, and a negative value there would give a negative frame index.
        frameTick = (frameTick + 1) % Integer.MAX_VALUE;
        // The marker sprite in animation 7 and animation 8 advance on every update, so they keep
        // moving while a task runs.
        this.data.systemResources.animations[7].update();
        this.data.systemResources.animations[8].update();
        if (worker == null) {
            if (mode == 0) {
                // Key 131072 steps cursor back and key 524288 steps it forward. Adding 2 before %
                // 2 keeps the result non-negative, so going back from 0 gives 1.
                if (canvas.isKeyRepeated(131072)) {
                    cursor = (cursor - 1 + 2) % 2;
                }
                if (canvas.isKeyRepeated(524288)) {
                    cursor = (cursor + 1) % 2;
                }
                // On key 1048576, the field opens the input panel and the OK button checks the
                // entered text.
                if (canvas
                        .isKeyPressed(1048576)) {
                    if (cursor == 0) {
                        // The labels are blanked and the key state cleared before InputPanel.show.
                        // The finally block restores the labels from actionBindings and refreshes
                        // the form even if show throws.
                        switchForm("", "");
                        canvas.clearKeys();
                        try {
                            InputPanel panel = new InputPanel(RalrarexText
                                    .get("\uff86\uff6f\uff78\uff88\uff70\uff91"),
                                    inputText);
                            panel.setLabel(
                                    RalrarexText
                                            .get("\uff86\uff6f\uff78\uff88\uff70\uff91 ").trim());
                            // An empty or null result keeps the previous inputText, so the field
                            // is not wiped.
                            String in_text = panel.show(canvas);
                            if (in_text != null && in_text.length() > 0) {
                                inputText = in_text;
                            }
                        } finally {
                            switchFormByIndex(actionBindings[mode][0],
                                    actionBindings[mode][1]);
                            formManager.refresh();
                        }
                    } else if (cursor == 1) {
                        // Three checks run in order, and each failure ends the update with a
                        // message sub form: empty text, only whitespace, then characters that
                        // FriendData.isValidString rejects. Only text that passes all three starts
                        // FriendSyncTask.
                        if (inputText.length() == 0) {
                            return openSubForm(
                                    SubForm.newSimpleForm(
                                            RalrarexText
                                                    .get("\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));
                        } else if (inputText.trim().length() == 0) {
                            return openSubForm(
                                    SubForm.newSimpleForm(
                                            RalrarexText
                                                    .get("\u7a7a\u767d\u4ee5\u5916\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));
                        } else if (!FriendData.isValidString(inputText)) {
                            return openSubForm(
                                    SubForm.newSimpleForm(
                                            RalrarexText
                                                    .get("\u5229\u7528\u3067\u304d\u306a\u3044\u6587\u5b57\u304c\u3042\u308a\u307e\u3059")));
                        } else {
                            // The task runs on its own thread and the update returns at once. From
                            // then on worker is set, so the connecting screen shows until
                            // finishTask runs.
                            worker = new Thread(new FriendSyncTask(this));
                            worker.start();
                            return true;
                        }
                    }
                }
                // Soft key 1 leaves the form; this check also runs after a press of key 1048576
                // that did not return.
                if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 1) {
                // Handled like mode 0, except that a name equal to the saved secureStrings[0]
                // leaves the form at once, so no FriendNameTask is started for an unchanged name.
                if (canvas.isKeyRepeated(131072)) {
                    cursor = (cursor - 1 + 2) % 2;
                }
                if (canvas.isKeyRepeated(524288)) {
                    cursor = (cursor + 1) % 2;
                }
                if (canvas
                        .isKeyPressed(1048576)) {
                    if (cursor == 0) {
                        switchForm("", "");
                        canvas.clearKeys();
                        try {
                            InputPanel panel = new InputPanel(RalrarexText
                                    .get("\uff86\uff6f\uff78\uff88\uff70\uff91"),
                                    inputText);
                            panel.setLabel(
                                    RalrarexText
                                            .get("\uff86\uff6f\uff78\uff88\uff70\uff91 ").trim());
                            String in_text = panel.show(canvas);
                            if (in_text != null && in_text.length() > 0) {
                                inputText = in_text;
                            }
                        } finally {
                            switchFormByIndex(actionBindings[mode][0],
                                    actionBindings[mode][1]);
                            formManager.refresh();
                        }
                    } else if (cursor == 1) {
                        if (inputText.length() == 0) {
                            return openSubForm(
                                    SubForm.newSimpleForm(
                                            RalrarexText
                                                    .get("\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));
                        } else if (inputText.trim().length() == 0) {
                            return openSubForm(
                                    SubForm.newSimpleForm(
                                            RalrarexText
                                                    .get("\u7a7a\u767d\u4ee5\u5916\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));
                        } else if (!FriendData.isValidString(inputText)) {
                            return openSubForm(
                                    SubForm.newSimpleForm(
                                            RalrarexText
                                                    .get("\u5229\u7528\u3067\u304d\u306a\u3044\u6587\u5b57\u304c\u3042\u308a\u307e\u3059")));
                        } else if (inputText.equals(SecureString
                                .stringOf(friendData.saveData.secureStrings[0]))) {
                            return leaveForm();
                        } else {
                            worker = new Thread(new FriendNameTask(this));
                            worker.start();
                            return true;
                        }
                    }
                }
                if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 2) {
                if (canvas.isKeyPressed(131072)) {
                    // Steps back over six positions: rows 0 to 4 and button row 5. If the new
                    // row's slot is past maxRequests, the cursor moves to the last valid row. With
                    // maxRequests 12 on page 2, going back from 5 gives 4, which is slot 14, so
                    // cursor becomes 11 % 5 = 1.
                    cursor = (cursor - 1 + 6) % 6;
                    if (cursor < 5 && pageIndex * 5 + cursor >= friendData.maxRequests) {
                        cursor = (friendData.maxRequests - 1) % 5;
                    }
                }
                if (canvas.isKeyPressed(524288)) {
                    // (cursor + 1 + 6) % 6 equals (cursor + 1) % 6, so 5 wraps to 0. If the new
                    // row is past maxRequests, the cursor jumps to the button row: on page 2 with
                    // maxRequests 12, going forward from 1 gives 2, which is slot 12, so cursor
                    // becomes 5.
                    cursor = (cursor + 1 + 6) % 6;
                    if (cursor < 5 && pageIndex * 5 + cursor >= friendData.maxRequests) {
                        cursor = 5;
                    }
                }
                // While a row is selected, keys 65536 and 262144 turn pages with wrap-around; with
                // 3 pages, going back from page 0 gives page 2. The row is clamped again
                // afterwards because the new page may be shorter. On the button row, the same keys
                // switch subIndex instead.
                if (cursor < 5) {
                    int pages = (friendData.maxRequests + 5 - 1) / 5;
                    if (canvas.isKeyPressed(65536)) {
                        pageIndex = (pageIndex - 1 + pages) % pages;
                    }
                    if (canvas.isKeyPressed(262144)) {
                        pageIndex = (pageIndex + 1) % pages;
                    }
                    if (cursor < 5 && pageIndex * 5 + cursor >= friendData.maxRequests) {
                        cursor = (friendData.maxRequests - 1) % 5;
                    }
                } else {
                    if (canvas.isKeyPressed(65536)) {
                        subIndex = (subIndex - 1 + 2) % 2;
                    }
                    if (canvas.isKeyPressed(262144)) {
                        subIndex = (subIndex + 1) % 2;
                    }
                }
                if (canvas
                        .isKeyPressed(1048576)) {

                    // Pressing key 1048576 on a row opens mode 8 for a friend, mode 6 for the
                    // first applicant on the request row, or mode 3 for an empty slot within
                    // maxRequests.
                    if (cursor < 5) {
                        int slot = pageIndex * 5 + cursor;
                        Friend f = null;
                        int requestRow = 0;
                        // This slot decision must stay identical to the one in drawScreen for mode
                        // 2; otherwise pressing a row opens a different entry than the one drawn
                        // there. When requests are waiting and the friend list is not full, one
                        // slot is reserved for the request row. It is the last slot if maxRequests
                        // is at most 5, and otherwise the first slot, which shifts every friend
                        // entry down by one.
                        if (friendData.applicants.size() > 0 && friendData.friendList.size() < friendData.maxRequests) {
                            if (friendData.maxRequests <= 5) {
                                if (slot == friendData.maxRequests - 1) {
                                    requestRow = 1;
                                } else if (slot < friendData.friendList.size()) {
                                    f = (Friend) friendData.friendList.elementAt(slot);
                                }
                            } else {
                                if (slot == 0) {
                                    requestRow = 1;
                                } else if (slot - 1 < friendData.friendList.size()) {
                                    f = (Friend) friendData.friendList.elementAt(slot - 1);
                                }
                            }
                        } else if (slot < friendData.friendList.size()) {
                            f = (Friend) friendData.friendList.elementAt(slot);
                        }
                        // The new form's friend is set before openSubForm, so its onEnter and
                        // first draw already see it.
                        if (f != null) {
                            FriendForm ff = new FriendForm(8);
                            ff.friend = f;
                            return openSubForm(ff);
                        } else if (requestRow != 0) {
                            FriendForm ff = new FriendForm(6);
                            ff.friend = (Friend) friendData.applicants.firstElement();
                            return openSubForm(ff);
                        } else if (slot < friendData.maxRequests) {
                            return openSubForm(new FriendForm(3));
                        }
                    } else if (subIndex == 0) {
                        // The left button opens mode 11. The right button shares shareText,
                        // formatted with the base ID, through FriendData.shareByMail; any
                        // exception opens the default message form instead.
                        return openSubForm(new FriendForm(11));
                    } else if (subIndex == 1) {
                        try {
                            FriendData.shareByMail(friendData.shareTitle, StringUtil.format(friendData.shareText, FriendData.getBaseId()));
                        } catch (Exception ex) {
                            return openSubForm(createMessageForm(null, null));
                        }
                    }
                } else if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                } else if (AppData.isSoftKey(12)) {
                    // Soft key 12, which actionBindings puts on the left label only for mode 2,
                    // opens mode 1.
                    return openSubForm(new FriendForm(1));
                }
            } else if (mode == 3) {
                if (canvas.isKeyPressed(131072)) {
                    cursor = (cursor - 1 + 2) % 2;
                }
                if (canvas.isKeyPressed(524288)) {
                    cursor = (cursor + 1) % 2;
                }
                if (canvas
                        .isKeyPressed(1048576)) {

                    // In this mode only setSetting with code 65536000 makes subIndex non-zero. It
                    // is reset to 0 before sharing, so a later press acts on the cursor again.
                    if (subIndex != 0) {
                        subIndex = 0;
                        try {
                            String baseId = FriendData.getBaseId();
                            FriendData.shareByMail(friendData.shareTitle, StringUtil.format(friendData.shareText, baseId));
                        } catch (Exception ex) {
                            return openSubForm(createMessageForm(null, null));
                        }
                    } else if (cursor == 0) {
                        switchForm("", "");
                        canvas.clearKeys();
                        try {
                            // InputPanel receives the title, the current text, the number 9 and a
                            // trimmed label. The result replaces inputText only when it is
                            // non-empty.
                            InputPanel panel = new InputPanel(RalrarexText
                                    .get(
                                            "\u30d5\u30ec\u30f3\u30c9\u306eID"),
                                    inputText,
                                    9,
                                    RalrarexText
                                            .get("\u30d5\u30ec\u30f3\u30c9\u306eID ").trim());
                            String in_text = panel.show(canvas);
                            if (in_text != null && in_text.length() > 0) {
                                inputText = in_text;
                            }
                        } finally {
                            switchFormByIndex(actionBindings[mode][0],
                                    actionBindings[mode][1]);
                            formManager.refresh();
                        }
                    } else if (cursor == 1) {
                        // Commas are stripped before the empty check, so input made only of commas
                        // counts as empty.
                        this.searchId = inputText;
                        this.searchId = StringUtil.replace(this.searchId, ",", "");

                        if (searchId.length() == 0) {
                            return openSubForm(
                                    SubForm.newSimpleForm(RalrarexText
                                            .get("\u30d5\u30ec\u30f3\u30c9ID\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));
                        } else {
                            worker = new Thread(new FriendOpenTask(this));
                            worker.start();
                            return true;
                        }
                    }
                }
                if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 4) {
                if (canvas
                        .isKeyPressed(65536)) {
                    cursor = (cursor - 1 + 2) % 2;
                }
                if (canvas.isKeyPressed(262144)) {
                    cursor = (cursor + 1) % 2;
                }
                if (canvas.isKeyPressed(1048576)) {
                    if (cursor == 0) {
                        // The left button starts FriendAddTask and the form stays open; the
                        // following frames show the connecting screen until the task calls
                        // finishTask.
                        worker = new Thread(new FriendAddTask(this));
                        worker.start();
                    } else {
                        result = leaveForm();
                    }
                } else if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 5) {
                if (canvas
                        .isKeyPressed(65536)) {
                    cursor = (cursor - 1 + 2) % 2;
                }
                if (canvas.isKeyPressed(262144)) {
                    cursor = (cursor + 1) % 2;
                }
                if (canvas
                        .isKeyPressed(1048576)) {
                    if (cursor == 0) {
                        // Sharing keeps the form open; only the right button or soft key 1 closes
                        // it.
                        FriendData.shareByMail(friendData.title, friendData.body);
                    } else {
                        return leaveForm();
                    }
                }
                if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 6) {
                // When pendingForm is set, this branch moves friend to the next queued applicant,
                // or leaves if none remain. It then clears pendingForm so normal key handling
                // resumes on the following update.
                if (pendingForm != null) {
                    if (pendingForm.mode == 8) {
                        if (friendData.applicants.size() > 0) {
                            friend = (Friend) friendData.applicants.firstElement();
                        } else {
                            return leaveForm();
                        }
                    } else {
                        worker = new Thread(new FriendLoadTask(this));
                        worker.start();

                        if (friendData.applicants.size() == 0) {
                            return leaveForm();
                        }
                    }
                    pendingForm = null;
                } else {
                    if (canvas
                            .isKeyPressed(65536)) {
                        cursor = (cursor - 1 + 2) % 2;
                    }
                    if (canvas.isKeyPressed(262144)) {
                        cursor = (cursor + 1) % 2;
                    }
                    if (canvas.isKeyPressed(1048576)) {
                        if (cursor == 0) {
                            // The left button starts FriendDetailTask for this applicant. The
                            // right button opens mode 8 with the same friend and keeps that form
                            // in pendingForm for the branch above.
                            worker = new Thread(new FriendDetailTask(this));
                            worker.start();
                        } else {
                            FriendForm ff = new FriendForm(8);
                            ff.friend = this.friend;
                            pendingForm = ff;
                            return openSubForm(pendingForm);
                        }
                    } else if (AppData.isSoftKey(1)) {
                        result = leaveForm();
                    }
                }
            } else if (mode == 7) {
                // The animation tick advances before the check, so input is ignored until the
                // update on which it reaches 24.
                animTick = (animTick + 1) % Integer.MAX_VALUE;
                if (animTick >= 16 + 8) {
                    data.systemResources.animations[21].update();
                    boolean pressed = false;
                    if (canvas.isKeyPressed(1048576)) {
                        pressed = true;
                    }
                    if (AppData.isSoftKey(1)) {
                        pressed = true;
                    }
                    if (pressed) {
                        return leaveForm();
                    }
                }
            } else if (mode == 8) {
                if (canvas
                        .isKeyPressed(65536)) {
                    cursor = (cursor - 1 + 2) % 2;
                }
                if (canvas.isKeyPressed(262144)) {
                    cursor = (cursor + 1) % 2;
                }
                if (canvas.isKeyPressed(1048576)) {
                    if (cursor == 0) {
                        // For a status other than 3, FriendRefuseTask starts and the form stays
                        // open. Status 3 opens the mode 9 confirmation. Every other press of key
                        // 1048576, including cursor 1 and the status 3 case, falls through to
                        // leaveForm.
                        if (friend.status.getValue() != 3) {
                            worker = new Thread(new FriendRefuseTask(this));
                            worker.start();
                            return result;
                        } else {
                            FriendForm ff = new FriendForm(9);
                            ff.friend = this.friend;
                            openSubForm(ff);
                        }
                    }
                    result = leaveForm();
                } else if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 9) {
                if (canvas.isKeyPressed(65536)) {
                    cursor = (cursor - 1 + 2) % 2;
                }
                if (canvas.isKeyPressed(262144)) {
                    cursor = (cursor + 1) % 2;
                }
                if (canvas.isKeyPressed(1048576)) {
                    if (cursor == 0) {
                        // The left button starts FriendRefuseTask, the same task that mode 8 uses
                        // for other statuses.
                        worker = new Thread(new FriendRefuseTask(this));
                        worker.start();
                    } else {
                        result = leaveForm();
                    }
                } else if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 10) {
                // Only the marker animation advances here; key 1048576 or soft key 1 leaves the
                // form.
                data.systemResources.animations[21].update();
                if (canvas.isKeyPressed(1048576)) {
                    result = leaveForm();
                } else if (AppData.isSoftKey(1)) {
                    result = leaveForm();
                }
            } else if (mode == 11) {
                // Soft key 1 or key 1048576 closes mode 11.
                if (AppData.isSoftKeyOrKey(1, 1048576)) {
                    result = leaveForm();
                }
            } else if (mode == 12) {
                // formManager.refresh() runs on every update of the animated modes 12 to 15 while
                // animTick advances.
                animTick = (animTick + 1) % Integer.MAX_VALUE;
                formManager.refresh();
                if (animTick >= 16 + 8) {
                    boolean yes = false;
                    boolean decided = false;
                    // The else-if chain takes one action per update, so a cursor move and a
                    // decision never happen together. Soft key 1 counts as a decision with yes
                    // still false, which takes the declining branch.
                    if (canvas.isKeyRepeated(65536)) {
                        cursor = (cursor - 1 + 2) % 2;
                    } else if (canvas.isKeyRepeated(262144)) {
                        cursor = (cursor + 1 + 2) % 2;
                    } else if (canvas
                            .isKeyPressed(1048576)) {
                        yes = cursor == 0;
                        decided = true;
                    }
                    if (AppData.isSoftKey(1)) {
                        decided = true;
                    }
                    // Choosing "yes" captures the available points into the mode 13 form before
                    // values[3] is reset to 0 and saved; a failed save is ignored. Any other
                    // decision, including the soft key, only sets friendData.pointsDeclined and leaves.
                    if (decided) {
                        if (yes) {
                            FriendForm ff = new FriendForm(13);
                            // grantedPoints must be read here, before values[3] is replaced two
                            // lines below.
                            ff.grantedPoints = friendData.getAvailablePoints();
                            friendData.saveData.secureInts[3] = new SecureInt(0);
                            try {
                                RalrarexBase.getInstance().save();
                            } catch (Exception ex) {
                            }
                            openSubForm(ff);
                        } else {
                            // Declining does not clear values[3]; it only sets friendData.pointsDeclined.
                            friendData.pointsDeclined = true;
                        }
                        return leaveForm();
                    }
                }
            } else if (mode == 13) {
                // Before tick 50, pressing key 1048576 sets animTick to 50 and skips the rest of
                // the animation. The grant itself needs another press on a later update.
                animTick = (animTick + 1) % Integer.MAX_VALUE;
                formManager.refresh();
                if (animTick >= 50) {
                    data.systemResources.animations[21].update();
                    boolean pressed = false;
                    if (canvas.isKeyPressed(1048576)) {
                        pressed = true;
                    }
                    if (AppData.isSoftKey(1)) {
                        pressed = true;
                    }
                    if (pressed) {
                        // MyFriend.getOrCreate() runs before grantPoints. The grant is saved right
                        // away, and then the form leaves.
                        MyFriend.getOrCreate();
                        MyFriend.grantPoints(grantedPoints);
                        RalrarexBase.getInstance().save();
                        return leaveForm();
                    }
                } else if (canvas.isKeyPressed(1048576)) {
                    animTick = 50;
                }
            } else if (mode == 14) {
                // The decision is taken the same way as in mode 12: from tick 24, one action per
                // update, with soft key 1 counting as declining.
                animTick = (animTick + 1) % Integer.MAX_VALUE;
                formManager.refresh();
                if (animTick >= 16 + 8) {
                    boolean yes = false;
                    boolean decided = false;
                    if (canvas.isKeyRepeated(0x10000)) {
                        cursor = (cursor - 1 + 2) % 2;
                    } else if (canvas.isKeyRepeated(0x40000)) {
                        cursor = (cursor + 1 + 2) % 2;
                    } else if (canvas.isKeyPressed(1048576)) {
                        yes = cursor == 0;
                        decided = true;
                    }
                    if (AppData.isSoftKey(1)) {
                        decided = true;
                    }
                    if (decided) {
                        if (yes) {
                            // Accepting pushes three dialog sub forms and then one mode 15 form
                            // per new friend, all before this form leaves.
                            openSubForm(SubForm.newDialogForm(0, RalrarexText
                                    .get("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059!<br>\u65b0\u3057\u3044"
                                            + "<co=60,100,200>\u30d5\u30ec\u30f3\u30c9</co>\u304c\u767b\u9332\u3055\u308c\u30dc\u30fc\u30ca\u30b9\u304c\u5165\u308a\u307e\u3057\u305f!"), ""));
                            openSubForm(SubForm.newDialogForm(0, RalrarexText
                                    .get("\u4e00\u7dd2\u306b\u30d7\u30ec\u30a4\u3057\u3066\u3044\u308c\u3070\u4eca\u5f8c\u3082\u30dc\u30fc\u30ca\u30b9\u304c\u5165\u3063\u3066\u3044\u304d\u307e\u3059\u3088!"), ""));
                            openSubForm(SubForm.newDialogForm(0, RalrarexText
                                    .get("\u3061\u306a\u307f\u306b<co=255,0,0>\u30a2\u30d7\u30ea\u306f\u524a\u9664\u3057\u306a\u3044\u3067</co>\u4e0b\u3055\u3044\u306d\u3002\u524a\u9664\u3059\u308b\u3068\u30d5\u30ec\u30f3\u30c9\u304c\u5168\u90e8\u6d88\u3048\u3066\u623b\u305b\u306a\u304f\u306a\u3063\u3066\u3057\u307e\u3044\u307e\u3059\u3002"), ""));
                            // One mode 15 form is pushed for each entry in friendData.newFriends, and each
                            // of those removes its own entry when it is dismissed.
                            for (int i = 0; i < friendData.newFriends.size(); i++) {
                                FriendForm ff = new FriendForm(15);
                                ff.friend = (Friend) friendData.newFriends.elementAt(i);
                                openSubForm(ff);
                            }
                        } else {
                            // Declining does not clear friendData.newFriends; it only sets
                            // friendData.newFriendsDeclined.
                            friendData.newFriendsDeclined = true;
                        }
                        return leaveForm();
                    }
                }
            } else if (mode == 15) {
                animTick = (animTick + 1) % Integer.MAX_VALUE;
                formManager.refresh();
                if (animTick >= 50) {
                    data.systemResources.animations[21].update();
                    boolean pressed = false;
                    if (canvas.isKeyPressed(1048576)) {
                        pressed = true;
                    }
                    if (AppData.isSoftKey(1)) {
                        pressed = true;
                    }
                    // The friend is removed from friendData.newFriends after its points are granted, so
                    // each friend pushed by mode 14 is paid out once.
                    if (pressed) {
                        MyFriend.getOrCreate();
                        MyFriend.grantPoints(friendData.dailyLimit);
                        friendData.newFriends.removeElement(friend);
                        try {
                            RalrarexBase.getInstance().save();
                        } catch (Exception ex) {
                        }
                        return leaveForm();
                    }
                } else if (canvas.isKeyPressed(1048576)) {
                    // As in mode 13, pressing key 1048576 early skips to tick 50.
                    animTick = 50;
                }
            }
        }
        return result;
    }

    /**
     * Reads a value by setting code using only the upper 16 bits. 131073 & 0xffff0000 is 131072,
     * which returns cursor; 65536000 returns subIndex. Other codes go to the superclass with the
     * masked code.
     */
    @Override
    public final int getSetting(int code, int def) {
        int var;
        int scode = code & 0xffff0000;
        switch (scode) {
            case 65536000:
                var = subIndex;
                break;
            case 131072:
                var = cursor;
                break;
            default:
                var = super.getSetting(scode, def);
        }
        return var;
    }

    /**
     * Draws the superclass content, then shifts the origin so the 240 by 240 box is centred in
     * gameView; a 480 by 320 view gives an offset of 120, 40. Any exception thrown while drawing
     * the mode is caught, so a frame can end partly drawn.
     */
    @Override
    public final void render(Graphics g) {
        super.render(g);
        g.translate(
                (gameView.getWidth() - 240) / 2,
                (gameView.getHeight() - 240) / 2);
        try {
            drawScreen(g);
        } catch (Exception ex) {
        } finally {
            g.translate(0, 0);
        }
    }

    /**
     * Prepares the form before its first update: friendData, the shared resources, the input text
     * or layout for some modes, and for mode 2 the refresh task. The soft key labels are set last,
     * after any task has started. It returns true.
     */
    @Override
    public final boolean onEnter() throws IOException {
        super.onEnter();
        friendData = FriendData.getInstance();
        switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[0]);
        // friend.dat is read only by the first form that enters, or by the next one after a failed
        // load.
        if (resourceManager == null) {
            try {
                resourceManager = new ResourceManager().initialize();
                resourceManager.load(Storage.readFile("friend.dat"));
            } catch (Exception ex) {
                resourceManager = null;
            }
        }
        // The label indices are read before the mode branches, so an invalid mode throws here.
        int leftKey = actionBindings[mode][0];
        int rightKey = actionBindings[mode][1];
        if (mode == 0) {
            inputText = "";
        } else if (mode == 1) {
            // The field starts from the name in MyFriend.getOrCreate().saveData.secureStrings[0].
            inputText = SecureString.stringOf(MyFriend.getOrCreate().saveData.secureStrings[0]);
        } else if (mode == 2) {
            // The list screen starts FriendRefreshTask on entry, so it shows the connecting screen
            // until the task finishes.
            worker = new Thread(new FriendRefreshTask(this));
            worker.start();
            // On the first visit, flag 1 of secureInts[0] (as BitUtil defines it) is not set. It
            // is set here and mode 11 is pushed on top; later visits find the flag set and skip
            // this.
            if (!BitUtil.isSet(this.friendData.saveData.secureInts[0].getValue(), 1)) {
                this.friendData.saveData.secureInts[0] = new SecureInt(BitUtil.set(
                        this.friendData.saveData.secureInts[0].getValue(), 1));
                openSubForm(new FriendForm(11));
            }
        } else if (mode == 3) {
            inputText = "";
        } else if (mode == 4) {
        } else if (mode == 5) {
        } else if (mode == 6) {
        } else if (mode == 7) {
        } else if (mode == 8) {
        } else if (mode == 9) {
        } else if (mode == 10) {
        } else if (mode == 11) {
            // The <0> in this text is replaced by maxRequests below. The layout is sized 204 by
            // 128 with 4 pixels of line spacing and is built once here.
            String text = RalrarexText
                    .get("\u5168\u56fd\u306b\u6563\u3089\u3070\u308b\u30e6\u30fc\u30b6\u30fc\u3092<br>"
                            + "\u30d5\u30ec\u30f3\u30c9\u3068\u3057\u3066\u6700\u5927<0>\u4eba\u307e\u3067<br>\u767b\u9332\u3067\u304d\u307e\u3059\u3002<br>"
                            + "\u30d5\u30ec\u30f3\u30c9\u306e\u5408\u8a08\uff8c\uff9f\uff9a\uff72\u6642\u9593\u306b<br>"
                            + "\u3088\u3063\u3066\u8d77\u52d5\u6642\u306b\u30dc\u30fc\u30ca\u30b9\u304c<br>"
                            + "\u5165\u308a\u307e\u3059\u3002ID\u3092\u805e\u3044\u3066\u53cb\u9054<br>"
                            + "\u306b\u7533\u8acb\u3057\u3066\u307f\u307e\u3057\u3087\u3046\u3002");
            textLayout = new TextLayout();
            textLayout.setSize(204.0F, 128.0F);
            textLayout.setColor(colorBlack);
            textLayout.initialize();
            textLayout.setLineSpacing(4);
            textLayout.setText(StringUtil.format(text,
                    String.valueOf(friendData.maxRequests)));
            textLayout.build();
        } else if (mode == 12) {
        } else if (mode == 13) {
        }
        // While a background task was started above, both soft keys use softKeyLabels[0], matching
        // update.
        if (worker != null) {
            switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[0]);
        } else {
            switchForm(AppData.softKeyLabels[leftKey], AppData.softKeyLabels[rightKey]);
        }
        return true;
    }

    /**
     * Returns true for every event without reading it.
     */
    @Override
    public final boolean onTouch(TouchEvent evt) {
        return true;
    }

    /** Called by the task threads when they end, so that update takes input again. */
    final void finishTask() {
        worker = null;
    }

    /**
     * Uses the default communication message, so it needs friendData from onEnter.
     */
    public final FormBase createDefaultForm() {
        return createMessageForm(null, null);
    }

    /**
     * Stores a value by setting code, using the same upper-16-bit masking as getSetting.
     */
    @Override
    public final void setSetting(int code, int var) {
        int scode = code & 0xffff0000;
        switch (scode) {
            case 131072:
                cursor = (var);
                // In mode 2 a value of 5 or more is split: 5 gives cursor 5 with subIndex 0, and 6
                // gives cursor 5 with subIndex 1, matching the two bottom buttons.
                if (mode == 2 && cursor >= 5) {
                    subIndex = cursor - 5;
                    cursor = 5;
                }
                break;
            case 65536000:
                subIndex = var;
                break;
            default:
                super.setSetting(scode, var);
                break;
        }
    }

    public final FormBase createMessageForm(String msg, String arg) {
        // A null or empty message falls back to the default text. "<friend_max>" is replaced with
        // friendData.maxRequests, so friendData must already be set by onEnter. A "|" is dropped, and "&"
        // splits the text into a boxed part and a grey note. Only the first two parts are used.
        if (msg == null || msg.length() == 0) {
            msg = RalrarexText
                    .get("\u901a\u4fe1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002|\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u6642\u9593\u3092|\u304a\u3044\u3066\u6311\u6226\u3057\u3066\u4e0b\u3055\u3044\u3002&\uff8c\uff9a\uff9d\uff84\uff9e\u306f<friend_max>\u4eba\u307e\u3067\u767b\u9332\u3067\u304d\u307e\u3059");
        }
        msg = StringUtil.replace(msg, "<friend_max>", String.valueOf(friendData.maxRequests));
        FormBase fb;
        // arg is formatted in after <friend_max> is replaced and before the separators are
        // handled, so a | or & inside arg is treated as a separator too.
        if (arg != null) {
            msg = StringUtil.format(msg, arg);
        }
        msg = StringUtil.replace(msg, "|", "");
        String[] texts = StringUtil.split(msg, "&");
        // Without an &, the whole text becomes a simple sub form. With one, a mode 10 FriendForm
        // shows texts[0] in a 140 by 44 layout and texts[1] as the note. For "A|B&C" the boxed
        // text is "AB" and the note is "C".
        if (texts.length == 1) {
            fb = SubForm.newSimpleForm(texts[0]);
        } else {
            // The no-argument constructor leaves mode at 0, so mode is set to 10 right after.
            FriendForm ff = new FriendForm();
            ff.mode = 10;
            ff.textLayout = new TextLayout();
            ff.textLayout.setSize(140.0F, 44.0F);
            ff.textLayout.setColor(colorBlack);
            ff.textLayout.initialize();
            ff.textLayout.setLineSpacing(4);
            ff.textLayout.setText(texts[0]);
            ff.textLayout.build();
            ff.inputText = texts[1];
            fb = ff;
        }
        return fb;
    }

    /**
     * Maps both indices through AppData.softKeyLabels; the callers pass a row of actionBindings.
     */
    @Override
    public final void switchFormByIndex(int indexForIn, int indexForNotIn) {
        switchForm(AppData.softKeyLabels[indexForIn], AppData.softKeyLabels[indexForNotIn]);
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        try {
            return updateByMode();
        } finally {
            // The soft key labels are reset after every update, even when updateByMode returns early or
            // throws. While a worker thread runs, both labels use softKeyLabels[0]; otherwise they
            // come from the row of actionBindings for the current mode.
            if (worker != null) {
                switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[0]);
            } else {
                switchForm(AppData.softKeyLabels[actionBindings[mode][0]],
                        AppData.softKeyLabels[actionBindings[mode][1]]);
            }
        }
    }

    @Override
    public final boolean allowsBack() {
        return super.allowsBack();
    }

    @Override
    public final boolean onExit() {
        super.onExit();
        return true;
    }

    /**
     * Creates a mode 0 form. createMessageForm uses this constructor and then sets mode itself.
     */
    public FriendForm() {
        super(901);
    }

    /**
     * Creates a form for the given screen. Callers set friend or grantedPoints before openSubForm
     * when that mode needs them.
     */
    public FriendForm(int mode) {
        super(901);
        this.mode = mode;
        cursor = 0;
    }

    @Override
    public String toString() {
        // Includes the mode number in the text, for example FriendForm:12.
        return "FriendForm:" + mode;
    }
}
