/*
 * A multi-screen modal shop form whose screen is picked by an integer mode from 0 to 5. Each
 * frame, update() calls updateState(), which either reacts to a background worker's result or
 * handles keys for the current mode, and render() draws that mode's screen. The volatile state
 * field (0 idle, 1 running, 2 finished, 3 failed) is the only handshake between threads: startTask
 * sets taskType and state before starting the thread, run() writes state last, and updateState
 * resets it to 0 after acting on it. From the item list (mode 2), choosing an item opens a mode 3
 * child form that can fetch or purchase. Mode 4 animates a result and applies an ApplyTask, and
 * mode 5 chooses between two destinations.
 */
package system.form;

import form.FormManager;
import form.MyFormBase;
import form.SubForm;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.Http;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Language;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.RalrarexText;
import system.billing.MyBilling;
import system.billing.ui.ApplyTask;
import system.billing.ui.BillingItem;
import system.billing.ui.BillingManager;
import system.panel.InputPanel;

/**
 * The form is its own Runnable, so the worker thread and the update thread share every field; only
 * state is volatile, and run() writes it after its other results so readers of state also see
 * them.
 */
public class BillingForm extends MyFormBase implements Runnable {

	/**
	 * Shared by all instances and loaded once from "billing.dat" in onEnter; if loading throws it
	 * stays null, and render's drawing then throws into its catch, so the mode's content is
	 * skipped for that frame.
	 */
	protected static ResourceManager resources;

	// per mode: left soft key, right soft key, vertical offset on the main form
	private static final int[][] softKeyTable = new int[][] { { 0, 1, 13 }, { 0, 1, 13 },
			{ 11, 1, 13 }, { 0, 1, 13 }, { 0, 1, 13 }, { 0, 1, 13 } };

	private static int[] workBuffer = new int[4];

	/**
	 * Set only by onExit of a mode 3 form whose item has id 0; while true, a later mode 3 form for
	 * an item with id 0 starts the purchase task as soon as it is entered.
	 */
	public static boolean sessionArmed;

	/**
	 * Written by the worker at the start of run(); updateState measures from it to keep a finished
	 * item fetch on screen for at least 350 ms.
	 */
	private long startTime;

	/**
	 * Frames counted while the worker runs: render refreshes the form manager on the first and
	 * draws the connecting indicator from the second on.
	 */
	private int waitFrames;

	public int mode;
	public int lastIndex;
	public int hoverIndex;

	/**
	 * True from construction until the first updateState, so render draws nothing before the form
	 * has been updated once.
	 */
	public boolean busy;

	// 0: idle, 1: worker running, 2: worker finished, 3: worker failed
	private volatile int state;
	/**
	 * Chooses the worker's job: 0 fetches the item list (plus purchases in mode 2), 1 purchases
	 * selectedItem, 2 sends inputText to requestCoupon.
	 */
	private int taskType;

	/**
	 * Selected row in mode 2, or selected button (0 or 1) in modes 3 and 5; read and written
	 * through the opcode 131072 setting.
	 */
	private int cursor;
	/**
	 * First visible row of the six-row list in mode 2; read and written through the opcode 262144
	 * setting and kept in range by adjustScroll.
	 */
	private int scrollTop;

	private int offsetX;
	private int offsetY;

	private int pressY;

	/**
	 * Ids returned by the worker for task 2; updateState turns each into an ApplyTask.
	 */
	private String[] pendingIds;
	/**
	 * Text typed into the InputPanel in mode 2; task 2 starts only if it is non-null and
	 * non-empty.
	 */
	private String inputText;

	/**
	 * Laid-out text for mode 1's message and mode 0's current tip; setText must be followed by
	 * layout() before drawing.
	 */
	private TextLayout messageLayout;

	/**
	 * Animation clock, reset to 0 by onEnter; in mode 4 it drives every timed step of the result
	 * screen and is jumped to 50 to skip.
	 */
	private int animTick;
	private int tipIndex;

	public String[] tipTexts;

	/**
	 * Sequences mode 2 across updates: 0 shows greeting dialogs, 1 starts the item fetch unless
	 * terms were accepted, and 2 or more handles list input.
	 */
	private int stepCount;

	/**
	 * Built by buildItemList; null until the first fetch completes, and mode 2 ignores list input
	 * until then.
	 */
	public BillingItem[] items;

	/**
	 * Set on the mode 3 child opened from the list; it skips the item fetch in onEnter and chooses
	 * the shorter buy label.
	 */
	private boolean termsAccepted;

	/**
	 * Item shown and bought by a mode 3 form; onEnter, render and onExit call it without a null
	 * check, so it must be set before a mode 3 form is entered.
	 */
	public BillingItem selectedItem;

	/** The key input: the game's Canvas. */
	private final Canvas input = Canvas.getInstance();

	private int tick;

	/**
	 * The mode 3 child last opened from the list; once it is non-null the next update of this form
	 * rebuilds the list and clears it.
	 */
	private BillingForm nextForm;

	/**
	 * Thread running run(); it clears this reference when it finishes.
	 */
	private Thread worker;

	private String errorMessage;

	/**
	 * Task described and applied by the mode 4 result screen; render reads its code and value.
	 */
	public ApplyTask applyTask;

	/**
	 * Leaves mode at 0 and cursor at its default; busy keeps render idle until the first update.
	 */
	public BillingForm() {
		super(900);

		this.lastIndex = -1;
		this.hoverIndex = -1;
		this.busy = true;

	}

	public BillingForm(int mode) {
		super(900);

		this.lastIndex = -1;
		this.hoverIndex = -1;

		this.mode = mode;
		this.cursor = 0;
		this.busy = true;

	}

	/**
	 * Builds a mode 4 result screen that will apply the given task when confirmed.
	 */
	public BillingForm(ApplyTask task) {
		this(4);

		this.applyTask = task;

	}

	/**
	 * Fills a 52-pixel band in 4-pixel strips, 13 in all: blue stays 255, red starts at 12 and
	 * green at 175, rising about 9.14 and 3.79 per strip, so the last strip is about (121, 220,
	 * 255); the clamps keep each channel within 0..255.
	 */
	private static void drawGradient(Graphics graphics, int x, int y, int width) {
		if (width <= 0)
			return;

		int bottom = y + 52;

		double red = 12.0D;
		double green = 175.0D;

		while (y < bottom) {
			red = red > 255 ? 255 : red;
			red = red < 0 ? 0 : red;

			green = green > 255 ? 255 : green;
			green = green < 0 ? 0 : green;

			graphics.setColor(Graphics.rgb((int) red, (int) green, 0xFF));

			int rectHeight = 4;
			if (y + rectHeight > bottom)
				rectHeight = bottom - y;
			graphics.fillRect(x, y, width, rectHeight);
			y += rectHeight;

			green += 3.7857142857142856D;
			red += 9.142857142857142D;

		}

	}

	/**
	 * Draws a short line from x every 3 pixels; the list passes equal y and bottom, so each
	 * becomes a 2-pixel dash and together they form a dotted separator.
	 */
	private static void drawStripes(Graphics graphics, int x, int y, int right,
			int bottom, int color) {
		graphics.setColor(color);

		for (int i = x; i < right; i += 3) {
			graphics.drawLine(i, y, i + 1, bottom);

		}

	}

	/**
	 * Two nested 1-pixel outlines (outer at the edge, middle one pixel in), then the interior
	 * filled 2 pixels in on every side.
	 */
	private static void drawFrame(Graphics graphics, int x, int y, int w, int h,
			int outer, int middle, int inner) {
		strokeRect(graphics, x, y, w - 1, h - 1, outer);
		strokeRect(graphics, x + 1, y + 1, w - 3, h - 3, middle);
		fillRect(graphics, x + 2, y + 2, w - 4, h - 4, inner);

	}

	/**
	 * Returns the button's bounds as x, y, width, height at indices 0 to 3, which callers pass
	 * straight to touch-area registration.
	 */
	private int[] drawTextButton(Graphics g, String text, int x, int y, boolean selected,
			int align, boolean frame) {

		return this.data.drawButton(g, text, x, y, selected, align, frame, this,
				this.tick);

	}

	/**
	 * taskType and state are set before the thread starts, so run() reads the right job and
	 * updateState sees the running state on its next call; stale error text and frame counts are
	 * cleared first.
	 */
	private void startTask(int taskType) {
		this.taskType = taskType;
		this.state = 1;

		this.errorMessage = null;
		this.waitFrames = 0;

		this.worker = new Thread(this);
		this.worker.start();

	}

	private static void strokeRect(Graphics graphics, int x, int y, int width,
			int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);

	}

	/**
	 * Per-frame logic. While a worker result is pending it consumes that first, otherwise it
	 * handles input for the current mode; the return value is whatever leaveForm or openSubForm
	 * returned, or true.
	 */
	private boolean updateState() throws IOException, InterruptedException {
		boolean result = true;

		RalrarexService service = RalrarexService.getInstance();

		this.busy = false;
		if (this.state != 0) {
			// Only a finished or failed fetch (task 0) is held; for example, a result that arrived
			// 120 ms after startTime makes the update thread sleep the remaining 230 ms.
			long elapsed = System.currentTimeMillis() - this.startTime;
			long minWait = 350L;
			// keep the connecting screen visible for a moment
			if ((this.state != 1) && (this.taskType == 0))
				if (elapsed < minWait)
					Thread.sleep(minWait - elapsed);
			BillingManager manager;
			// While the worker is running, input is not read; only the wait frames are counted.
			if (this.state == 1) {
				this.waitFrames += 1;
				return result;
			}
			// State goes back to 0 first, so the next frame handles input again whatever this
			// branch returns.
			if (this.state == 2) {
				this.state = 0;
				// A fetch rebuilds the list only in mode 2; a fetch started by a mode 3 form just
				// returns to idle, and a finished purchase (task 1) closes the form.
				if (this.taskType == 0) {
					if (this.mode == 2)
						buildItemList();
				} else if (this.taskType == 1)
					return leaveForm();
				else if (this.taskType == 2) {
					// Ids are walked from last to first, and only tasks with content are queued;
					// the service is saved before the manager commits.
					manager = BillingManager.getInstance();
					for (int i = this.pendingIds.length - 1; i >= 0; i--) {

						ApplyTask task = new ApplyTask(this.pendingIds[i]);
						if (task.hasContent()) {

							manager.add(task);

						}
					}
					service.save();

					manager.commit(true);

					return result;
				}
			} else if (this.state == 3) {
				this.state = 0;

				// The four dialogs below appear only for a failed mode 2 fetch while flag 65536 is
				// unset. Otherwise: task 2 with last HTTP status 210 shows the server's message;
				// task 1 leaves; task 0 leaves and then opens a mode 1 message form; other task 2
				// failures open that form without leaving.
				if ((this.taskType != 0) || (this.mode != 2)
						|| (service.hasFlag(65536))) {
					if ((this.taskType == 2)
							&& (Http.getLastStatus() == 210))
						return openSubForm(SubForm.newSimpleForm(Http
								.getErrorMessage()));

					if (this.taskType == 0) {
						leaveForm();

					}
					if (this.taskType == 1)
						return leaveForm();
					return openSubForm(new BillingForm(1));
				}

				// Four dialogs are queued in order, then flag 65536 is set so later failures take
				// the shorter path above, and the form closes.
				openSubForm(SubForm.newDialogForm(4,

						RalrarexText.get("\u304a\u3063\u3068\u2026<br>\u672c\u90e8\u3068\u306e<co=60,100,200>\u901a\u4fe1\u306b\u5931\u6557</co>\u3057\u3066\u3057\u307e\u3044\u307e\u3057\u305f\u3002"),

						""));
				openSubForm(SubForm.newDialogForm(4,

						RalrarexText.get("\u96fb\u6ce2\u3084\u901a\u4fe1\u306e\u72b6\u614b\u3092\u78ba\u8a8d\u3057\u3066<br>\u3082\u3046\u4e00\u56de\u304a\u5e97\u306b\u6765\u308b\u3068\u2026"),

						""));
				openSubForm(SubForm.newDialogForm(4,

						RalrarexText.get("\u672c\u6765\u306e\u30b9\u30c6\u30ad\u306a\u5546\u54c1\u304c\u9673\u5217\u3055\u308c\u307e\u3059\u3088\u3002"),

						""));
				openSubForm(SubForm.newDialogForm(4,

						RalrarexText.get("\u3068\u3044\u3046\u308f\u3051\u3067\u2026<br>\u307e\u305f\u304a\u5f85\u3061\u3057\u3066\u3044\u307e\u3059\u3002"),

						""));
				service.setFlag(65536);

				return leaveForm();
			}
		}

		// Counts how many of four direction-style keys are held at once.
		int buttonsPressed = 0;

		if (this.input.isDown(131072))
			buttonsPressed++;
		if (this.input.isDown(524288))
			buttonsPressed++;
		if (this.input.isDown(65536))
			buttonsPressed++;
		if (this.input.isDown(262144))
			buttonsPressed++;

		// ignore simultaneous direction keys
		if (buttonsPressed > 1) {
			this.input.clearKeys();

		}
		// The modulo wraps the counter to 0 when it reaches Integer.MAX_VALUE instead of
		// overflowing; the same holds for animTick.
		this.tick = ((this.tick + 1) % 2147483647);

		this.data.systemResources.animations[7].update();
		this.data.systemResources.animations[8].update();
		// Tips wrap both ways; with 3 tips, stepping back from index 0 gives (0 - 1 + 3) % 3 = 2.
		if (this.mode == 0) {
			this.animTick = ((this.animTick + 1) % 2147483647);

			int lastTip = this.tipIndex;

			if ((this.input.isKeyPressed(1048576)) || (this.input.isKeyRepeated(262144))) {
				this.tipIndex = ((this.tipIndex + 1) % this.tipTexts.length);

			}
			if (this.input.isKeyRepeated(65536))
				this.tipIndex = ((this.tipIndex - 1 + this.tipTexts.length) % this.tipTexts.length);
			if (lastTip != this.tipIndex) {

				// The layout is redone only when the index changed, not every frame.
				this.messageLayout.setText(this.tipTexts[this.tipIndex]);
				this.messageLayout.layout();

			}

			if (AppData.isSoftKeyOrKey(1, 1048576))
				return leaveForm();
		} else {
			// Mode 1 only waits for confirm or right soft key 1 and leaves; nothing else is
			// handled.
			if (this.mode == 1) {
				if ((this.input.isKeyPressed(1048576)) || (AppData.isSoftKey(1))) {
					result = leaveForm();

				}
				return result;
			}
			if (this.mode == 2) {
				// Non-null means the mode 3 child was opened and this form is updating again, so
				// the list is rebuilt to reflect any purchase.
				if (this.nextForm != null) {
					buildItemList();
					this.nextForm = null;
				}

				// First mode 2 update: flag 131072 chooses between the three-dialog first-visit
				// greeting (flag then saved, save errors ignored) and a single short greeting.
				if (this.stepCount == 0) {
					this.stepCount += 1;

					if (!service.hasFlag(131072)) {

						openSubForm(SubForm.newDialogForm(4,

								RalrarexText.get("\u3053\u3053\u306f\u3001\u4e16\u754c\u7684\u306b\u898b\u3066\u8d85\u30ec\u30a2\u306a<br>\uff62\u30c1\u30b1\u30c3\u30c8\uff63\u3092\u58f2\u308b\u304a\u5e97\u3067\u3059\u3088\u3002"),

								""));
						openSubForm(SubForm.newDialogForm(4,

								RalrarexText.get("\u306a\u304b\u306a\u304b\u306e\u91d1\u984d\u3060\u304b\u3089\u3088\u304f\u8003\u3048\u3066\u8cb7\u3063\u3066\u3044\u3063\u3066\u304f\u3060\u3055\u3044\u306d\u3002"),

								""));

						openSubForm(SubForm.newDialogForm(4,

								RalrarexText.get("\u30d5\u30d5\u30d5\u3002"), ""));

						service.setFlag(131072);
						try {
							service.save();
						} catch (Exception e) {

						}

					} else {
						openSubForm(SubForm
								.newDialogForm(4,

										RalrarexText.get("\u30d5\u30d5\u30d5<br>\u3044\u3089\u3063\u3057\u3083\u3044\u3002"), ""));

					}
				} else {
					// Second update: starts the item fetch unless the terms were already accepted,
					// and returns so the worker state is handled next frame.
					if (this.stepCount == 1) {
						this.stepCount += 1;

						if (!this.termsAccepted) {
							startTask(0);
							return true;

						}
					}
					if (this.items == null)
						return true;

					// The cursor wraps; with 4 items, moving up from 0 gives (0 - 1 + 4) % 4 = 3,
					// and the scroll window then follows it.
					int length = this.items.length;
					if (length > 0) {
						if (this.input.isKeyRepeated(131072))
							this.cursor = ((this.cursor - 1 + length) % length);
						else if (this.input.isKeyRepeated(524288)) {
							this.cursor = ((this.cursor + 1) % length);
						}
						adjustScroll(length, this.cursor);
					}

					if (this.input.isKeyPressed(1048576)) {
						// The range check covers an empty list, where buildItemList leaves the
						// cursor at -1.
						if (0 <= this.cursor && this.cursor < this.items.length) {
							BillingItem item = this.items[this.cursor];

							// A level 1 item opens a dialog instead of the purchase screen.
							if (item.getLevel() == 1) {

								return openSubForm(SubForm.newDialogForm(4,

										RalrarexText.get("\u3042\u30fc\u3001\u6b8b\u5ff5\u306a\u304c\u3089<br>\u305d\u3061\u3089\u306f<co=60,100,200>\u58f2\u308a\u5207\u308c</co>\u3067\u3059\u3002<br>\u4ed6\u306e\u5546\u54c1\u3082\u3054\u89a7\u4e0b\u3055\u3044\u307e\u305b\u3002"),

										String.valueOf(999)));
							}
							// Ticket purchases are refused when the current count plus the item's
							// quantity would pass 999; holding 950 and buying 100 gives 1050, so
							// the dialog shows instead.
							if ((item.getKey().equals("ticket"))
									&& (this.data.saveData.values[0]
											+ item.getQuantity() > 999)) {

								return openSubForm(SubForm
										.newDialogForm(
												0,

												RalrarexText.get("\u30c1\u30b1\u30c3\u30c8\u304c\u6700\u5927\u306e<0>\u679a\u3092\u8d85\u3048\u3066\u3057\u307e\u3044\u307e\u3059\u3002"),

												String.valueOf(999L)));
							}

							// Three dialogs appear before the first purchase only; flag 524288 is
							// saved (errors ignored) so later purchases skip them.
							if (!service.hasFlag(524288)) {
								openSubForm(SubForm
										.newDialogForm(4,

												RalrarexText.get("\u304a\u3084\u3001\u304a\u76ee\u304c\u9ad8\u3044\u3067\u3059\u306d\u3002"),

												""));

								openSubForm(SubForm
										.newDialogForm(4,

												RalrarexText.get("\u3053\u3061\u3089\u306f<co=60,100,200>\u73fe\u5b9f\u306e\u304a\u91d1\u3067\u8cfc\u5165\u3059\u308b</co>\u30b9\u30c6\u30ad\u306a\u5546\u54c1\u3067\u3059\u3002"),

												""));

								openSubForm(SubForm
										.newDialogForm(4,

												RalrarexText.get("\u3061\u3073\u3063\u3053\u306f\u3001<co=60,100,200>\u4fdd\u8b77\u8005\u306e\u65b9</co>\u306b\u78ba\u8a8d\u3057\u3066\u304b\u3089\u8cfc\u5165\u3059\u308b\u3088\u3046\u306b\u3057\u3066\u4e0b\u3055\u3044\u306d\u3002\u30d5\u30d5\u30d5\u3002"),

												""));

								service.setFlag(524288);
								try {
									service.save();
								} catch (Exception e) {

								}

							}

							// The child is marked as having accepted the terms so its onEnter
							// skips the fetch, and it is kept in nextForm so the list is rebuilt
							// when control returns.
							this.nextForm = new BillingForm(3);
							this.nextForm.selectedItem = item;
							this.nextForm.termsAccepted = true;

							return openSubForm(this.nextForm);
						}
					} else {
						// Right soft key 1 leaves the shop, with a longer farewell dialog the
						// first time (flag 262144) and a short one after.
						if (AppData.isSoftKey(1)) {
							if (!service.hasFlag(262144)) {

								openSubForm(SubForm
										.newDialogForm(4,

												RalrarexText.get("\u3053\u308c\u304b\u3089\u3044\u3064\u3067\u3082\u304a\u5e97\u306f\u3042\u308a\u307e\u3059\u304b\u3089\u3044\u3064\u3067\u3082\u6765\u3066\u4e0b\u3055\u3044\u306d\u3002"),

												""));
								service.setFlag(262144);
								try {
									service.save();
								} catch (Exception e) {

								}

							} else {
								openSubForm(SubForm
										.newDialogForm(4,

												RalrarexText.get("\u30d5\u30d5\u30d5<br>\u307e\u305f\u6765\u3066\u304f\u3060\u3055\u3044\u306d\u3002"),

												""));

							}

							return leaveForm();
						}

						// Soft key 11 is mode 2's left key in softKeyTable. Soft key labels are
						// cleared while the blocking InputPanel is shown, and the finally block
						// restores them even if the panel throws.
						if (AppData.isSoftKey(11)) {

							switchForm("", "");

							this.input.clearKeys();

							this.inputText = null;
							try {
								this.inputText = new InputPanel(
										RalrarexText.get("\u30b5\u30dd\u30fc\u30c8\u5c02\u7528\n\uff7c\uff6e\uff6f\uff8c\uff9f\uff7a\uff70\uff84\uff9e\u3092\u5165\u529b\u3057\u3066\u4e0b\u3055\u3044"),

										"", 12,
										RalrarexText.get("\uff7c\uff6e\uff6f\uff8c\uff9f\uff7a\uff70\uff84\uff9e")).show(this.input);

							} finally {

								switchForm(
										AppData.softKeyLabels[softKeyTable[this.mode][0]],
										AppData.softKeyLabels[softKeyTable[this.mode][1]]);

							}

							if ((this.inputText != null)
									&& (this.inputText.length() > 0))
								startTask(2);
						}
					}
				}
			} else if (this.mode == 3) {
				// Two buttons: adding 2 keeps the wrap non-negative, so the cursor toggles between
				// 0 and 1 in either direction.
				if (this.input.isKeyRepeated(131072))
					this.cursor = ((this.cursor - 1 + 2) % 2);
				else if (this.input.isKeyRepeated(524288)) {
					this.cursor = ((this.cursor + 1 + 2) % 2);
				}
				// Button 0 opens a mode 0 form for the terms; button 1 starts the purchase task.
				if (this.input.isKeyPressed(1048576)) {
					if (this.cursor == 0)
						return openSubForm(new BillingForm(0));
					if (this.cursor == 1)
						startTask(1);
				} else if (AppData.isSoftKey(1)) {
					result = leaveForm();
				}
			} else if (this.mode == 4) {

				// The sound plays on the first update, and from tick 50 the animation that render
				// draws at that point advances.
				if (this.animTick == 0) {

					this.data.playSound(6);
				}

				this.animTick = ((this.animTick + 1) % 2147483647);

				if (this.animTick >= 50) {

					this.data.systemResources.animations[21].update();
				}

				if (AppData.isSoftKeyOrKey(1, 1048576)) {

					// the first press skips the animation
					if (this.animTick < 50) {

						// The first confirm only jumps to tick 50 so the full result shows; the
						// second applies the task through MyBilling and closes the form.
						this.animTick = 50;
					} else {

						MyBilling.getInstance().applyTask(this.applyTask);

						return leaveForm();

					}

				}
			} else if (this.mode == 5) {
				if (this.input.isKeyRepeated(131072))
					this.cursor = ((this.cursor - 1 + 2) % 2);
				else if (this.input.isKeyRepeated(524288)) {
					this.cursor = ((this.cursor + 1 + 2) % 2);
				}
				// Either choice opens its destination first and then closes this chooser, so the
				// new form takes its place.
				if (this.input.isKeyPressed(1048576)) {
					if (this.cursor == 0)
						openSubForm(new SubForm(6));
					else {
						openSubForm(new BillingForm(2));

					}
					result = leaveForm();
				} else if (AppData.isSoftKey(1)) {
					result = leaveForm();
				}

			}
		}
		return result;
	}

	private static void fillRect(Graphics g, int x, int y, int width, int height,
			int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);

	}

	/**
	 * Keeps index inside the six-row window, then pulls the window back so it does not run past
	 * the end. With 10 items, top 0 and index 7, the top becomes 2 (rows 2 to 7); with 4 items and
	 * top 3, the loop lowers it to 0.
	 */
	private void adjustScroll(int count, int index) {
		if (count <= 0)
			return;

		if (index >= scrollTop + 6)
			scrollTop = (index - 5);

		if (index < scrollTop)
			scrollTop = index;

		while ((scrollTop > 0) && (count < scrollTop + 6))
			scrollTop -= 1;

	}

	/**
	 * While the worker is busy or its result is still unhandled, both labels fall back to entry 0
	 * of the label table.
	 */
	private void updateSoftKeys() {
		int leftKey = softKeyTable[this.mode][0];
		int rightKey = softKeyTable[this.mode][1];

		if (this.state != 0) {
			leftKey = 0;
			rightKey = 0;
		}
		switchForm(AppData.softKeyLabels[leftKey], AppData.softKeyLabels[rightKey]);

	}

	/**
	 * Items whose limit is not -1 and whose extra values are equal share the group of the first
	 * such item; every item with limit -1 gets its own group. For each group, the level 0 item
	 * with the smallest limit is kept, or failing that the non-zero-level item with the largest
	 * limit. For example, a group with limits 1, 3 and 5, where the limit-1 item has level 1,
	 * keeps the limit-3 item.
	 */
	private void buildItemList() {
		BillingItem[] billingItems = MyBilling.getInstance().getItems();
		int[] groups = new int[billingItems.length];
		for (int i = 0; i < groups.length; i++)
			groups[i] = -1;

		// items with a limit and the same extra value share one group
		int nextGroup = 0;
		for (int i = 0; i < billingItems.length; i++) {
			if (groups[i] == -1) {
				if (billingItems[i].getLimit() != -1) {
					for (int j = i + 1; j < billingItems.length; j++) {
						if (billingItems[j].getLimit() != -1) {
							if (billingItems[i].getExtra().equals(
									billingItems[j].getExtra())) {
								groups[j] = nextGroup;
							}

						}
					}
				}
				groups[i] = nextGroup;

				nextGroup++;

			}

		}

		Vector<BillingItem> grouped = new Vector<BillingItem>();

		for (int group = 0; group < nextGroup; group++) {
			int minLimit = 2147483647;
			int maxLimit = -2147483648;

			BillingItem selectedSmall = null;
			BillingItem selectedLarge = null;

			for (int i = 0; i < groups.length; i++) {
				if (groups[i] == group) {
					BillingItem item = billingItems[i];

					if ((item.getLevel() == 0)
							&& (item.getLimit() < minLimit)) {
						minLimit = item.getLimit();
						selectedSmall = item;

					}

					if ((item.getLevel() != 0)
							&& (item.getLimit() > maxLimit)) {
						maxLimit = item.getLimit();

						selectedLarge = item;

					}
				}
			}
			if (selectedSmall != null) {

				grouped.addElement(selectedSmall);
			} else if (selectedLarge != null) {

				grouped.addElement(selectedLarge);
			}
		}

		this.items = new BillingItem[grouped.size()];
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = grouped.elementAt(i);

		}
		// With an empty list the second clamp sets the cursor to -1, which the input and render
		// range checks expect.
		if (this.cursor < 0)
			this.cursor = 0;

		if (this.cursor > this.items.length - 1)
			this.cursor = (this.items.length - 1);

		adjustScroll(this.items.length, this.cursor);

	}

	/**
	 * Only the upper 16 bits choose the setting, so low bits such as a row index are ignored;
	 * 131072 reads the cursor and 262144 reads scrollTop.
	 */
	@Override
	public final int getSetting(int opcode, int arg) {
		opcode &= -65536;

		switch (opcode) {
		case 131072:
			arg = this.cursor;

			break;
		case 262144:
			arg = scrollTop;

			break;
		default:
			arg = super.getSetting(opcode, arg);

		}

		return arg;
	}

	/**
	 * The origin adds the mode's vertical offset when the bottom form is the select-area form, and
	 * centers a 240x240 area on larger screens; a 480x320 view adds 120 to x and 40 to y.
	 */
	@Override
	public final void render(Graphics g) {
		super.render(g);

		int x = this.offsetX;
		int y = this.offsetY;

		if (this.formManager.getForm(0) == this.data.selectAreaForm) {
			y += softKeyTable[this.mode][2];
		}
		if ((this.gameView.getWidth() > 240)
				|| (this.gameView.getHeight() > 240)) {
			x += (this.gameView.getWidth() - 240)
					/ 2;
			y += (this.gameView.getHeight() - 240)
					/ 2;

		}
		g.translate(x, y);
		try {
			try {
				if (this.busy) {
					return;
				}
				// When this form is not on top, it still draws only if the top form is a SubForm
				// (id 8) that is blocked or shares this mode, and every form between that one and
				// this is a blocked SubForm.
				if (!AppData.isTopForm(this)) {
					FormBase top = this.formManager.getCurrentForm();
					if (top.getId() != 8) {
						return;
					}
					SubForm subForm = (SubForm) top;
					if (!subForm.isBlocked() && subForm.mode != this.mode) {
						return;
					}
					for (int i = this.formManager.getFormCount() - 2; i >= 0; i--) {
						FormBase f = this.formManager.getForm(i);
						if (f == this)
							break;
						if ((f.getId() != 8)
								|| (!((SubForm) f).isBlocked())) {
							return;
						}
					}
				}

				if (!isTopForm())
					return;

				// Only the idle state draws the mode's screen; a running or unhandled task falls
				// through to the connecting indicator below.
				if (this.state == 0) {
					int[] panel;
					String itemTitle;
					String itemNote;
					int[] buttonBounds;
					int i;
					int j;
					int k;
					String str;
					if (this.mode == 0) {
						drawPanelWithFlags(g, 180, 180,
								RalrarexText.get("\u8cfc\u5165\u306e\u6ce8\u610f\u70b9") + " "
										+ (this.tipIndex + 1) + "/"
										+ this.tipTexts.length, 7, 25, 9, 3);

						this.data.drawFrame(g, 37, 55, 203, 202);

						this.messageLayout.draw(g, 48.0F, 70.0F);

					} else if (this.mode == 1) {
						this.data.drawTitleWindow(g, 190, 180, 0,
								RalrarexText.get("\u30e1\u30c3\u30bb\u30fc\u30b8"));
						this.data.drawFrame(g, 34, 54, 206, 181);

						this.messageLayout.draw(g, 40.0F, 68.0F);

						String buttonText = RalrarexText.get("\u4e86\u89e3");
						drawTextButton(g, buttonText, 120, 189,
								true, 1, true);

						GameView.requestRedraw(4);

					} else if (this.mode == 2) {
						panel = drawPanelWithFlags(g, 222, 191,
								RalrarexText.get("\u30c1\u30b1\u30c3\u30c8\u30b7\u30e7\u30c3\u30d7"), 9,
								21, 23, 0);

						drawFrame(g, panel[3] + 9, panel[0] + 4, 204, 18, Graphics.rgb(28, 64, 0),
								Graphics.rgb(115, 196, 1), Graphics
										.rgb(55, 123, 0));

						String welcome = RalrarexText.get("\u3044\u3089\u3063\u3057\u3083\u3044\u307e\u305b");
						g.setColor(255, 251, 240);
						g.drawString(welcome, 120.0F,
								panel[0] + 7, 2);

						// prices are hidden while any available item lacks one
						int missingSummary = 0;

						// Any level 0 item with an empty summary sets the flag, which hides every
						// price.
						if (this.items != null) {
							for (k = 0; k < this.items.length; k++) {
								BillingItem item = this.items[k];
								if ((item.getLevel() != 0)
										|| (item.getSummary().length() != 0))
									continue;
								missingSummary = 1;
							}

						}

						drawFrame(g, panel[3] + 8, panel[0] + 23, 206, 110, Graphics.rgb(212, 216,
								231), Graphics.rgb(176, 185, 206),
								Graphics.rgb(255, 255, 255));
						fillRect(g, panel[3] + 133, panel[0] + 25, 77, 106, Graphics
								.rgb(221, 224, 228));
						// A scroll touch area is registered only for a non-empty list, passing the
						// item count, the six visible rows and the cursor opcode.
						k = this.items != null ? this.items.length : 0;

						if (k > 0) {
							GameView.addTouchArea(g, 12, panel[1] - 6, panel[0] + 25, 3, 107, 262144,
									TouchOption.ofScroll(new int[] { k, 6, 131072 }));
						}

						j = panel[0] + 27;
						// Six rows, 17 pixels apart, starting at scrollTop; the loop stops early
						// when the list runs out.
						for (int n = scrollTop; n < scrollTop + 6; n++) {
							if (n == this.cursor) {

								fillRect(g, panel[3] + 12, j, 198, 16, Graphics
										.rgb(144, 229, 201));
							}

							if ((this.items == null) || (n >= this.items.length))
								break;

							BillingItem item = this.items[n];

							// Ticket titles are split on "|" into the text before and after the
							// quantity. Non-Japanese layouts move the number to 15 pixels left of
							// the Japanese spot (+20 then -35) and the trailing text 20 pixels
							// right.
							if (item.getKey().equals("ticket")) {
								int m = Language.isJapanese() ? 0 : 20;

								BillingForm.resources.drawFrame(g, panel[3] + 20,
										j, 2, 0);

								String[] values = StringUtil.split(item.getTitle(), "|");

								g.setColor(79, 79, 79);
								g.drawStyledString(
										TextFormat.parse(",+40,"), values[0],
										panel[3] + 22 + 20, j + 2, 1);
								this.data.drawNumber(g, 13,
										item.getQuantity(),
										panel[3] + 121 - 73 + 22 + 20 + m + (Language.isJapanese() ? 0 : -35),
										j + 3, 0, 4);

								g.setColor(79, 79, 79);
								g.drawString(values[1], m +
										(panel[3] + 50 + 22 + 20), j + 2, 1);
							} else {
								g.setColor(79, 79, 79);
								g.drawString(item.getTitle(), panel[3] + 22 + 20,
										j + 2, 1);
							}

							// Items whose level is not 0 show a fixed red label instead of a
							// price.
							if (item.getLevel() != 0) {
								g.setColor(255, 0, 0);

								str = RalrarexText.get("\u58f2\u308a\u5207\u308c");
								g.drawString(str, panel[3] + 192, j + 3, 4);
							} else {
								g.setColor(248, 248, 251);
								if ((item.getSummary().length() > 0)
										&& (missingSummary == 0)) {
									str = item.getSummary();
									i = Graphics.rgb(29,
											73, 156);
									g.drawOutlinedString(str, panel[3] + 192, j + 3, i, 4);
								} else {
									str = "\uff65\uff65\uff65";
									i = Graphics.rgb(29, 73,
											156);
									g.drawOutlinedString(str, panel[3]
											+ 192, j + 3, i, 4);
								}

							}

							// Each row's touch id carries its row index in the low 16 bits.
							GameView.addTouchArea(g, 11, panel[3] + 12, j, 198,
									16, 0x20000 | n, TouchOption.create(16).setMargins(40,
											0, 10, 10));

							if (n == this.cursor) {

								this.data.systemResources.animations[7]
										.draw(g, panel[1] - 12, j + 10,
												this.data.systemResources.images);
							}

							// Separators are drawn under the first five rows only, so none sits
							// below the sixth.
							if (n < 5) {

								drawStripes(g, panel[3] + 12, j + 16, panel[1] - 13,
										j + 16, Graphics.rgb(178, 198,
												213));
							}

							j += 17;
						}

						this.data.drawFrame(g, panel[3] + 8, panel[0] + 117 + 17,
								panel[3] + 8 + 205, panel[0] + 117 + 37 + 17);

						str = RalrarexText
								.get("\uff8c\uff8c\uff8c\uff8c\u3002\n\u3069\u308c\u306b\u3057\u307e\u3059");
						// The note falls back to the fixed text when there is no list, the cursor
						// is out of range or the item's note is empty.
						if (this.items == null)
							itemNote = str;
						else if ((this.cursor < 0) || (this.cursor >= this.items.length)
								|| (this.items[this.cursor].getNote()
										.length() <= 0))
							itemNote = str;
						else {
							itemNote = this.items[this.cursor]
									.getNote();
						}
						TextLayout.drawText(g, itemNote, panel[3] + 8,
								panel[0] + 117 + 17, 190.0F, 38.0F, Graphics
										.rgb(37, 35, 54), 5,
								34);

						g.setClip(0.0F, panel[0], this.gameView
								.getWidth(), 168.0F);
						BillingForm.resources.drawFrame(g, panel[3] + 200,
								panel[0] + 159 + 16, 0, 1);
						g.clearClip();

					} else if (this.mode == 3) {
						// Two buttons, cursor 0 above and cursor 1 below, registered with touch
						// ids 131072 and 131073; the box width and left edge depend on the
						// language (197 and 21, or 193 and 23).
						panel = drawPanelWithFlags(g, 222, 191,
								RalrarexText.get("\u30a2\u30a4\u30c6\u30e0\u306e\u8cfc\u5165"), 9,
								21, 25, 4);

						g.setColor(55, 55, 55);

						k = panel[0] + 5;

						itemNote = RalrarexText.get("\u5229\u7528\u898f\u7d04\u3092\u8aad\u3080(\u5fc5\u8aad)");
						buttonBounds = drawTextButton(g, itemNote, 120, k,
								this.cursor == 0, 10,
								this.cursor == 0);

						GameView.addTouchArea(g, 3, buttonBounds[0],
								buttonBounds[1], buttonBounds[2],
								buttonBounds[3], 131072,
								TouchOption.create(256).bounds(new int[] { buttonBounds[0], buttonBounds[1],
										buttonBounds[2], buttonBounds[3] }).setMargins(20, 20, 20, 20));

						k = panel[6] + 4 + 8;

						if (!Language.isJapanese()) {
							j = 197;
							i = 21;
						} else {
							j = 193;
							i = 23;
						}

						g.setColor(Graphics.rgb(19, 73, 130));
						g.drawRect(i, k, j - 1, 53.0F);

						i++;
						// The gradient starts one pixel inside the outline and is two pixels
						// narrower, so the border stays visible.
						drawGradient(g, i, k + 1, j - 2);

						g.setClip(0.0F, 0.0F, this.gameView.getWidth(), k + 1 + 54 - 2);
						BillingForm.resources.draw(g, panel[9] + 68,
								panel[6] + 64 + 10, 4);
						BillingForm.resources.draw(g, panel[9] + 84, panel[6] + 64 + 10, 3);
						BillingForm.resources.drawFrame(g, panel[3] + 128,
								panel[6] + 64 + 9, 0, 1);
						g.clearClip();

						int boxX = panel[9] + 35;
						int border = Graphics.rgb(79, 79, 79);
						int fill = Graphics.rgb(236, 241, 249);
						strokeRect(g, boxX, 87, 131, 20, border);
						fillRect(g, boxX + 1, 88, 130, 19, fill);

						// For tickets, the third piece of the title follows the quantity, shifted
						// 9 pixels per digit; a quantity of 100 moves it 27 pixels.
						if (this.selectedItem.getKey().equals("ticket")) {
							BillingForm.resources.drawFrame(g, boxX + 4,
									k + 6 + 9, 2, 0);

							String[] values = StringUtil.split(this.selectedItem
											.getTitle(), "|");

							this.data.drawNumber(g, 13,
									this.selectedItem.getQuantity(),
									boxX + 4 + 18 + 3,
									k + 3 + 6 + 9 + 1, 0, 1);

							g.setColor(79, 79, 79);
							TextFormat f = TextFormat.parse("10,,+2");
							itemTitle = values[2];
							int textX = String
									.valueOf(this.selectedItem
											.getQuantity())
									.length() * 9 + (boxX + 4 + 18);
							g.drawStyledString(f, itemTitle, (Language.isJapanese() ? 3 : 5) + textX,
									k + 3 + 6 + 9, 1);
						} else {
							g.setColor(79, 79, 79);
							itemTitle = this.selectedItem.getTitle();

							g.drawStyledString(TextFormat.parse("10,+70,+3"), itemTitle, boxX + 4,
									k + 3 + 6 + 9, 1);
						}

						g.setColor(248, 248, 251);
						if (this.selectedItem.getSummary().length() > 0) {
							itemTitle = this.selectedItem.getSummary();
							g.drawOutlinedString(itemTitle, panel[9] + 162,
									k + 3 + 6 + 9, Graphics.rgb(29, 73, 156), 4);
						}

						int buttonY = panel[6] + 59 + 8;

						drawFrame(g, 23, buttonY, j, 46,
								Graphics.rgb(7, 57, 159), Graphics.rgb(
										206, 217, 152), Graphics
										.rgb(114, 140, 174));

						String marketLabel = RalrarexText.get("\u898f\u7d04\u306b\u540c\u610f\u3057\u3066\uff8f\uff70\uff79\uff6f\uff84\u3078\u79fb\u52d5");
						g.setColor(255, 251, 240);

						g.drawStyledString(TextFormat.parse("10,,+1"),
								marketLabel, 120.0F, buttonY + 8 + 14, 2);

						g.setColor(55, 55, 55);

						k = panel[8] + 4;

						String buyLabel = this.termsAccepted ? RalrarexText.get("\u8cb7\u3044\u306b\u884c\u304f")
								: RalrarexText.get("\u898f\u7d04\u306b\u540c\u610f\u3057\u3066\u8cb7\u3044\u306b\u884c\u304f");

						buttonBounds = drawTextButton(g, buyLabel, 120, k + 2, this.cursor == 1, 10,
								this.cursor == 1);
						GameView.addTouchArea(g, 3, buttonBounds[0],
								buttonBounds[1], buttonBounds[2],
								buttonBounds[3], 131073,
								TouchOption.create(256).bounds(new int[] { buttonBounds[0], buttonBounds[1],
										buttonBounds[2], buttonBounds[3] }).setMargins(20, 20, 20, 20));

					} else if (this.mode == 4) {
						// animTick drives the sequence: the name slides in from -80 over the first
						// 10 ticks, the overlay frame (tick - 4) / 4 runs from 0 to 3 between
						// ticks 4 and 19, the message is revealed 1 pixel per tick from tick 25,
						// and the confirm icon appears at 50.
						panel = drawPanelWithFlags(g, 214, 118,
								RalrarexText.get("\u5831\u544a"), 6, 4, 7, 4);

						BillingForm.resources.drawFrame(g, panel[9] + 4, panel[6] + 6, 5, 0);

						i = panel[9] + 46;
						k = panel[6] + 70;

						// The animation holds frame 0 until tick 20, then uses the tick modulo the
						// frame count.
						int frame = this.animTick >= 20 ? this.animTick : 0;
						j = BillingForm.resources.animations[7].getFrameCount();

						BillingForm.resources.animations[7].drawFrame(g, i, k,
								BillingForm.resources.images, frame % j);

						i = panel[9] + 14 + 10;
						k = panel[6] + 15;
						BillingForm.resources.draw(g, i, k, 2);
						BillingForm.resources.draw(g, i + 20, k + 3, 8);

						if ((this.animTick >= 4) && (this.animTick < 20)) {
							int n = (this.animTick - 4) / 4;
							i += 8;
							BillingForm.resources.drawFrame(g, i, k + 8, 9, n);

							if (this.animTick == 4) {
								this.data.playSound(6);
							}
						}

						int dispOfs = 0;
						k = panel[6] + 41 - 25;

						g.setColor(0, 128, 255);

						// the item name slides in during the first frames
						if (this.animTick < 10) {
							dispOfs = Graph.interpolate(-80, 0, 10,
									this.animTick, -80);
						}
						g.setClip(117.0F, k, 100.0F, 16.0F);

						// A code with one "|"-separated part is drawn as it is; with two parts,
						// the text looked up for the first, the task's value and the text looked
						// up for the second are joined.
						String[] keys = StringUtil.split(SecureString.stringOf(this.applyTask.code), "|");

						if (keys.length == 1) {
							itemNote = keys[0];
							dispOfs += 167;
							g.drawString(itemNote, dispOfs, k, 2);
						} else {
							itemTitle = RalrarexText.get(keys[0]);

							itemNote = itemTitle
									+ this.applyTask.value
									+ RalrarexText.get(keys[1]);

							dispOfs += 167;
							g.drawString(itemNote, dispOfs, k, 2);
						}

						g.clearClip();

						if (this.animTick >= 25) {
							k = panel[6] + 41;

							j = this.animTick - 25;

							if (j > this.gameView.getHeight() - k) {
								j = this.gameView.getHeight() - k;
							}
							g.setClip(0.0F, k, this.gameView.getWidth(), j);

							itemNote = RalrarexText.get("\u30a2\u30a4\u30c6\u30e0\u304c\u7121\u4e8b\u306b\n\u5c4a\u304d\u307e\u3057\u305f");

							TextLayout.drawText(g, itemNote, panel[9] + 102 - 4,
									k, 100.0F, 30.0F, Graphics.rgb(55, 55, 55), 4, 1);
							g.clearClip();

						}

						if (this.animTick >= 50) {
							this.data.systemResources.animations[21].draw(g, panel[1] - 17,
									panel[2] - 14, this.data.systemResources.images);

						}

						GameView.requestRedraw(2);

					} else if (this.mode == 5) {
						drawFrame(g, 33, 67, 174, 107, Graphics.rgb(150, 153, 225), Graphics
								.rgb(85, 87, 171), Graphics.rgb(253, 253, 253));

						this.data.drawFrame(g, 42, 57 + 34, 174 + 24, 141 + 27);

						g.setColor(55, 55, 55);

						itemNote = RalrarexText.get("\u3069\u3061\u3089\u306b\u5165\u5e97\u3057\u307e\u3059\u304b");
						g.drawString(itemNote, 120.0F, 75.0F, 2);

						String[] labels = { RalrarexText.get("\u30d1\u30f3\u30d7\u30ad\u30f3\u5546\u4f1a"),
								RalrarexText.get("\u30c1\u30b1\u30c3\u30c8\u30b7\u30e7\u30c3\u30d7") };
						k = 102;

						for (j = 0; j < labels.length; j++) {
							g.setColor(55, 55, 55);
							itemTitle = labels[j];
							buttonBounds = drawTextButton(g, itemTitle, 125, k + 2, this.cursor == j, 1,
									this.cursor == j);

							GameView.addTouchArea(g, 3, buttonBounds[0],
									buttonBounds[1], buttonBounds[2],
									buttonBounds[3], 0x20000 | j);

							g.setClip(0.0F, 0.0F, this.gameView.getWidth(), k
									+ 16);

							if (j == 0)
								BillingForm.resources.drawFrame(g, 55.0F,
										k + 16 + 9 - 1, 1, 0);
							else {
								BillingForm.resources.drawFrame(g, 55.0F,
										k + 16 + 9 - 2, 1, 1);

							}

							g.clearClip();

							k += 37;
						}

					}
					return;
				}

				// Idle frames have already returned. Here the first wait frame only refreshes the
				// manager, and later frames draw the connecting indicator and return without the
				// 50 ms sleep below.
				if (this.waitFrames == 1)
					FormManager.getInstance().refresh();
				else if (this.waitFrames > 1) {
					ConnectForm.drawConnecting(g);

				}

				if (this.waitFrames > 1)
					return;
			} catch (Exception e) {
				return;

			}
			try {
				Thread.yield();

				Thread.sleep(50L);
			} catch (Exception e) {

			}
		} finally {
			g.translate(0, 0);
		}
	}

	/**
	 * Resources load once per process, and animTick and state are reset on every entry. Mode 0
	 * opens the external terms page, shows an error dialog if that fails, and always leaves at
	 * once. Mode 1 lays out its fixed message. Mode 3 may start the purchase directly, or fetch
	 * items and preselect the buy button.
	 */
	@Override
	public final boolean onEnter() throws IOException {
		boolean result = true;

		super.onEnter();
		if (BillingForm.resources == null) {
			try {
				(BillingForm.resources = new ResourceManager().initialize()).load(Storage.readFile("billing.dat"));
			} catch (Exception e) {
				BillingForm.resources = null;
			}

		}
		this.animTick = 0;
		this.state = 0;

		int leftKey = softKeyTable[this.mode][0];
		int rightKey = softKeyTable[this.mode][1];

		switchForm(AppData.softKeyLabels[leftKey], AppData.softKeyLabels[rightKey]);

		if (this.mode == 0) {

			boolean connected = Canvas.openUrl(Language
					.isJapanese() ? "http://terms.example/android/policy/app_gm101_kiyaku.html" : "http://terms.example/android/policy/en/app_gm101_kiyaku.html");

			if (!connected)

				openSubForm(SubForm
						.newSimpleForm(RalrarexText.get("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f")));
			result = leaveForm();
		} else {
			if (this.mode == 1) {
				String text = RalrarexText
						.get("\u901a\u4fe1\u3092\u8a31\u53ef\u3057\u96fb\u6ce2\u3092\u78ba\u8a8d\u3057\u3066\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\u901a\u4fe1OFF\u306e\u5834\u5408\u306f\u4e00\u90e8\u306e\u6a5f\u80fd\u304c\u3054\u5229\u7528\u9802\u3051\u306a\u3044\u5834\u5408\u304c\u3054\u3056\u3044\u307e\u3059\u3002");
				this.messageLayout = new TextLayout();
				this.messageLayout.setSize(166.0F, 124.0F);

				this.messageLayout.setLineSpacing(6);

				this.messageLayout.setColor(Graphics.rgb(30, 30, 30));
				this.messageLayout.setText(text);
				this.messageLayout.layout();

			} else {
				if (this.mode == 3) {
					RalrarexService service = RalrarexService.getInstance();
					MyBilling billing = MyBilling.getInstance();
					// When the billing form is reported open and flag 1048576 is already set, the
					// purchase starts at once; otherwise the flag is set and saved, and an
					// IOException from save escapes onEnter.
					if (billing.isFormOpen()) {
						if (service.hasFlag(1048576)) {
							startTask(1);
							updateSoftKeys();
							return result;
						}
						service.setFlag(1048576);
						service.save();

					}

					if ((this.selectedItem.getItemId() == 0)
							&& (sessionArmed)) {
						startTask(1);
					} else {
						if (!this.termsAccepted) {
							startTask(0);
						}
						// The cursor starts on the buy button rather than the terms button.
						this.cursor = 1;
					}

				}
			}
			updateSoftKeys();

		}
		return result;
	}

	@Override
	public final boolean onTouch(TouchEvent event) {
		TouchComponent target = event.component;
		// Only the mode 2 list component with id 4 is handled: actions 1 and 2 record its y, and
		// action 1 also triggers input code 2048; every other event returns true.
		if ((this.mode == 2) && (target.id == 4)) {

			switch (event.action) {
			case 2:
			case 1:
				this.pressY = target.y;

				if (event.action == 1) {

					this.input.trigger(2048);
				}
			}
			return false;
		}

		return true;
	}

	@Override
	public final void setSetting(int opcode, int arg) {
		// Mirrors getSetting, masking the low 16 bits before choosing between the cursor and
		// scrollTop.
		opcode &= -65536;

		switch (opcode) {
		case 131072:
			this.cursor = arg;

			break;
		case 262144:
			scrollTop = arg;

			break;
		default:
			super.setSetting(opcode, arg);

		}
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		super.update();

		boolean result = updateState();

		// Soft keys are refreshed after updateState so the labels follow any task started or
		// finished in this frame.
		updateSoftKeys();

		return result;
	}

	@Override
	public final boolean isModal() {
		return true;
	}

	@Override
	public final boolean onExit() {
		super.onExit();

		// Leaving a mode 3 form for an item with id 0 arms sessionArmed for the next such form.
		if ((this.mode == 3) && (this.selectedItem.getItemId() == 0)) {
			sessionArmed = true;
		}

		return true;
	}

	/**
	 * Runs on the worker thread. Any Throwable, including one from the purchase or code request,
	 * is stored as text with state 3; a failed purchase-history request during a mode 2 fetch is
	 * ignored. state is written last so updateState sees pendingIds and errorMessage once it reads
	 * the new state.
	 */
	@Override
	public void run() {
		this.startTime = System.currentTimeMillis();
		try {
			RalrarexService.getInstance();
			MyBilling billing = MyBilling.getInstance();
			if (this.taskType == 0) {
				billing.requestItems(true);
				if (this.mode == 2) {
					try {
						billing.requestPurchases(true);
					} catch (Exception e) {
					}
				}
			} else if (this.taskType == 1) {
				billing.purchase(this.selectedItem);
			} else if (this.taskType == 2) {
				this.pendingIds = RalrarexService.requestCoupon(this.inputText);
			}
			this.state = 2;
		} catch (Throwable e) {
			this.errorMessage = e.toString();
			this.state = 3;
			this.worker = null;
		} finally {
			this.worker = null;
		}
	}

	@Override
	public String toString() {
		return "BillingForm:" + this.mode;
	}

}
