/*
 * Builds and runs the game's overlay windows: talk pages, choice prompts, hint pages, player and
 * area record tables, and a settings panel, with the `mode` field choosing which one. Static
 * factories set the mode, split tab-separated text into pages or items, and for paged modes set up
 * a `TextLayout`. The `show` methods open the result through `openSubForm`. On each frame,
 * `update()` advances animation, counts down `delayTicks`, and reads keys to move the selection,
 * turn pages, change settings or close the form. It ends by setting the soft-key labels from
 * `formTable`. `render()` moves the origin to the centred 240-pixel layout, may draw the form
 * below while this one is delayed, and skips drawing while `hidden` or when other pages cover it.
 * It then draws the mode's window and registers touch areas tagged `0x20000 | index`, the same tag
 * `getSetting` and `setSetting` map onto `selection`.
 */
package form;

import game.Area;

import java.io.IOException;
import java.util.Random;

import ralrarex.android.form.FormBase;
import ralrarex.android.io.RecordStore;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

/**
 * Every instance reports `FORM_TYPE` to its base class, and `render` casts any form with that id
 * to `SubForm`.
 */
public class SubForm extends MyFormBase {
	private static Random random = new Random();
	/**
	 * When set, `render` stacks this page below the parent by `rowIndex` rows instead of using its
	 * own `offsetY`.
	 */
	private SubForm parentForm;
	private int rowIndex;
	public int targetId = -1;
	/**
	 * True from construction until the first `update`, so a page opened mid-frame draws nothing
	 * until it has been updated once.
	 */
	public boolean hidden;
	/**
	 * Must be 0 to 9: it indexes `formTable` and picks the drawing branch in `render` and the
	 * input branch in `update`.
	 */
	public int mode;
	private static final int FORM_TYPE = 8;
	/**
	 * Mode 6 has a row in `formTable` but no constant and no branch in `render` or `update`.
	 */
	private static final int MODE_SINGLE_CHOICE = 1, MODE_YES_NO = 2, MODE_PURCHASE = 3, MODE_YES_NO_VIBRATION = 4, MODE_DIALOGUE = 0, MODE_RECORD_TIPS = 5,
			MODE_PLAYER_RECORD = 7, MODE_AREA_RECORD = 8, MODE_SETTINGS = 9;
	/**
	 * Columns 0 and 1 index `AppData.softKeyLabels` for the two soft keys set at the end of
	 * `update`. Column 2 is added to the vertical offset when the game form is at the bottom of
	 * the stack. Column 3 equal to 1 marks a blocking mode; every row holds 0 there, so
	 * `isBlocked` is false for all modes.
	 */
	private static final int[][] formTable = {
			{ 0, 0, 19, 0 }, // 对白窗口
			{ 0, 1, 19, 0 }, // 单选窗口
			{ 0, 1, 19, 0 }, // 是/否选择窗口
			{ 0, 1, 19, 0 }, // 开始游戏确认窗口
			{ 0, 1, 19, 0 }, // 是/否选择窗口
			{ 0, 1, 19, 0 }, // 一点建议窗口
			{ 0, 1, 19, 0 },
			{ 0, 1, 19, 0 }, // 区域记录窗口
			{ 0, 1, 19, 0 }, // 游戏记录窗口
			{ 0, 1, 19, 0 } // 游戏设定窗口
	};
	public String title;
	/**
	 * Choice labels from a tab-split string; `selection` indexes this array in choice modes.
	 */
	private String[] items;
	/**
	 * Pages of text for talk and hint modes; `lineIndex` is the page currently loaded into
	 * `textLayout`.
	 */
	public String[] lines;
	private int lineIndex;
	private TextLayout textLayout;
	public int characterIndex;
	private int imageIndex;
	private int selectedIndex;
	private int[] slots;
	private int offsetX, offsetY;
	/**
	 * While positive, `update` only counts down, and `render` draws just the form below this one.
	 */
	public int delayTicks;
	private int frameCounter, animTick;
	/**
	 * A nonzero value within 500 ms of now makes `update` clear keys and `render` request another
	 * redraw.
	 */
	public long lastTouchTime;
	private int[][] rows;
	/**
	 * Set to 1 only while the form above draws this one as its backdrop, which bypasses the
	 * visibility checks in `render`.
	 */
	public int renderingFlag;
	private String suffix;
	/**
	 * Pixel pitch of stacked rows; `render` switches it between 26 and 24.
	 */
	private int rowHeight = 26;
	/**
	 * Highlighted item in choice modes or the row in settings mode; reads and writes under tag
	 * `0x20000` reach it.
	 */
	private int selection;

	public SubForm() {
		super(FORM_TYPE);
		hidden = true;
	}

	public SubForm(int mode) {
		super(FORM_TYPE);
		this.mode = mode;
		selection = 0;
		hidden = true;
	}

	/**
	 * Builds a talk page. Tabs in `text` split it into pages, and the first page is loaded into a
	 * 172×60 layout. `characterIndex` is looked up in `GameForm.spareList` only when drawing.
	 */
	public static SubForm newTextForm(int characterIndex, String text) {
		SubForm result = new SubForm();
		result.mode = MODE_DIALOGUE;
		result.offsetX = 0;
		result.offsetY = 0;
		result.selection = 0;
		result.characterIndex = characterIndex;
		result.lines = StringUtil.split(text, "\t");
		result.lineIndex = 0;
		result.textLayout = new TextLayout();
		result.textLayout.setSize(172, 60);
		result.textLayout.initialize();
		result.textLayout.setColor(Graphics.rgb(0x07, 0x07, 0x07));
		result.textLayout.setLineSpacing(4);
		result.textLayout.setText(result.lines[result.lineIndex]);
		return result;
	}

	/**
	 * Builds a choice prompt; `title` is the question and the tab-separated `text` gives the item
	 * labels.
	 */
	public static SubForm newPromptForm(int mode, String title, String text) {
		SubForm result = new SubForm();
		result.mode = mode;
		result.offsetX = 0;
		result.offsetY = 0;
		result.selection = 0;
		result.title = title;
		// An empty item string becomes one default item, so `items` always has at least one entry
		// and `render` uses a full-screen touch.
		if (text.length() == 0) {
			text = "了解";
		}
		// Yes/no and purchase prompts start on item 1. Confirming without moving takes the second
		// branch; for example, in `MODE_YES_NO` that only closes the prompt.
		if (result.mode == MODE_YES_NO || result.mode == MODE_PURCHASE) {
			result.selection = 1;
		}
		result.items = StringUtil.split(text, "\t");
		return result;
	}

	/**
	 * Builds a talk page like `newTextForm`, but formats `endText` into `text` first when given.
	 * It uses a different text colour, sets `selectedIndex` to -1, and calls `TextLayout.resetAll`
	 * once set up.
	 */
	public static SubForm newDialogForm(int characterIndex, String text, String endText) {
		String content = text;
		if (endText != null)
			content = StringUtil.format(text, endText);
		SubForm result = new SubForm();
		result.suffix = endText;
		result.mode = MODE_DIALOGUE;
		result.offsetX = 0;
		result.offsetY = 0;
		result.selection = 0;
		result.characterIndex = characterIndex;
		result.selectedIndex = -1;
		result.lines = StringUtil.split(content, "\t");
		result.lineIndex = 0;
		result.textLayout = new TextLayout();
		result.textLayout.setSize(172, 60);
		result.textLayout.initialize();
		result.textLayout.setColor(Graphics.rgb(0x25, 0x23, 0x36));
		result.textLayout.setLineSpacing(4);
		result.textLayout.setText(result.lines[result.lineIndex]);
		TextLayout.resetAll();
		return result;
	}

	/**
	 * Builds a hint page. `imageIndex` picks the hint sprite image drawn above the text, and the
	 * text is formatted with `endText` when that is not null.
	 */
	public static SubForm newRecordForm(int imageIndex, String text, String endText) {
		String content = text;
		if (endText != null)
			content = StringUtil.format(text, endText);
		SubForm result = new SubForm();
		result.suffix = endText;
		result.mode = MODE_RECORD_TIPS;
		result.offsetX = 0;
		result.offsetY = 0;
		result.selection = 0;
		result.imageIndex = imageIndex;
		result.lines = StringUtil.split(content, "\t");
		result.lineIndex = 0;
		result.textLayout = new TextLayout();
		result.textLayout.setSize(172, 60);
		result.textLayout.initialize();
		result.textLayout.setColor(Graphics.rgb(0x07, 0x07, 0x07));
		result.textLayout.setLineSpacing(4);
		result.textLayout.setText(result.lines[result.lineIndex]);
		result.slots = new int[4];
		return result;
	}

	/**
	 * Uses `text` as the prompt title, with the single default item.
	 */
	public static SubForm newSimpleForm(String text) {
		return newPromptForm(MODE_SINGLE_CHOICE, text, "");
	}

	public static SubForm newTitledForm(String title, String text) {
		return newPromptForm(MODE_SINGLE_CHOICE, title, text);
	}

	/**
	 * Opens a talk page of the character above the current form; true once it is open.
	 */
	public static boolean show(int characterIndex, String text) {
		FormManager fm = FormManager.getInstance();
		// Pages opened in one go show in call order: each goes under the pages already open.
		int i = fm.getFormCount() - 1;
		while (i > 0 && fm.getForm(i) instanceof SubForm) {
			i--;
		}
		return fm.getForm(i).openSubForm(newTextForm(characterIndex, text));
	}

	/**
	 * Opens a prompt of the mode (title, tab-separated items) above the current form; true once
	 * it is open.
	 */
	public static boolean show(int mode, String title, String items) {
		return FormManager.getInstance().getCurrentForm().openSubForm(newPromptForm(mode, title, items));
	}

	/**
	 * Same as `newRecordForm` except `imageIndex` is not set, so it keeps its default of 0.
	 */
	public static SubForm newSummaryForm(String text, String endText) {
		String content = text;
		if (endText != null)
			content = StringUtil.format(text, endText);
		SubForm result = new SubForm();
		result.suffix = endText;
		result.mode = MODE_RECORD_TIPS;
		result.offsetX = 0;
		result.offsetY = 0;
		result.selection = 0;
		result.lines = StringUtil.split(content, "\t");
		result.lineIndex = 0;
		result.textLayout = new TextLayout();
		result.textLayout.setSize(172, 60);
		result.textLayout.initialize();
		result.textLayout.setColor(Graphics.rgb(0x07, 0x07, 0x07));
		result.textLayout.setLineSpacing(4);
		result.textLayout.setText(result.lines[result.lineIndex]);
		result.slots = new int[4];
		return result;
	}

	@Override
	public final int getSetting(int index, int key) {
		int tag = 0xffff0000 & index;
		int mask;
		switch (tag) {
		case 0x20000: {
			mask = selection;
			break;
		}
		default:
			mask = super.getSetting(tag, key);
		}
		return mask;
	}

	@Override
	public final void render(Graphics graphics) {
		super.render(graphics);
		// Stacked layout: this page sits `rowIndex` rows below the parent's top.
		if (parentForm != null) {
			int pageBottom = gameView.getHeight();
			// When the game pad is in state 2, its scaled height plus 10 px is taken off the
			// usable page height.
			if (gamePad.getState() == 2) {
				pageBottom -= 10 + gamePad.getHeight() * 44 / gameView.getBaseHeight();
			}
			int childBottom = offsetY + rows.length * 26;
			// Rows shrink to 24 px when the parent's rows, at 25 px each, would reach past the
			// usable bottom.
			rowHeight = pageBottom < (parentForm != null ? (parentForm.offsetY + parentForm.rows.length * 25 ) : childBottom ) ? 24 : 26;
			if ( parentForm != null ){
				offsetY =  parentForm.offsetY + rowIndex* (rowHeight-1);
			}
		}
		int renderOffsetX = offsetX, renderOffsetY = offsetY;
		// `formTable` column 2 (19 px for every mode) shifts the window down when the game form is
		// the base of the stack.
		if (formManager.getForm(0) == data.gameForm) {
			renderOffsetY += formTable[mode][2];
		}
		// On screens larger than 240 px the 240×240 layout is centred. For example, a width of 480
		// adds 120 to x. Settings is lifted a further 40 px and re-centred as a 216-px panel if
		// its bottom at +213 would fall off screen. Other modes are lifted 25 px; for example, a
		// height of 400 gives -25 + 80 = +55.
		if (gameView.getWidth() > 240 || gameView.getHeight() > 240) {
			if (mode == MODE_SETTINGS) {
				renderOffsetX += (gameView.getWidth() - 240) / 2;
				renderOffsetY += (gameView.getHeight() - 240) / 2 - 40;
				if (renderOffsetY + 213 >= gameView.getHeight()) {
					renderOffsetY = (gameView.getHeight() - 216) / 2;
				}
			} else {
				renderOffsetY -= 25;
				renderOffsetX += (gameView.getWidth() - 240) / 2;
				renderOffsetY += (gameView.getHeight() - 240) / 2;
			}
		}
		graphics.translate(renderOffsetX, renderOffsetY);
		try {
			// Exceptions while drawing the form below are swallowed so this page still gets its
			// turn.
			try {
				// While delayed, the form below is drawn as a backdrop. A `SubForm` below gets
				// `renderingFlag` 1 and `hidden` false for that one call, then its flag is reset
				// to 0.
				if (delayTicks > 0 && renderingFlag == 1) {
					int prevIndex = formManager.indexOf(this);
					if (prevIndex > 0) {
						FormBase prevForm = null;
						prevForm = formManager.getForm(prevIndex - 1);
						SubForm sf = null;
						if (prevForm.getId() == FORM_TYPE) {
							sf = (SubForm) prevForm;
						}
						if (sf != null) {
							sf.renderingFlag = 1;
							sf.hidden = false;
						}
						prevForm.render(graphics);
						if (sf != null)
							sf.renderingFlag = 0;
					}
				}
			} catch (Exception e) {
			}
			if (hidden || delayTicks > 0)
				return;
			// When this page is neither the top form nor drawn as a backdrop, it draws only if the
			// top form is a `SubForm` that is blocking or of the same mode. Every form between the
			// top and this one must also be a blocking `SubForm`.
			if ((renderingFlag == 0 && !isBlocked()) && !AppData.isTopForm(this)) {
				FormBase lastForm = null;
				lastForm = formManager.getCurrentForm();
				if (lastForm.getId() != FORM_TYPE)
					return;
				SubForm sf = (SubForm) lastForm;
				if (sf.isBlocked() || sf.mode == mode) {
				} else
					return;
				for (int c = formManager.getFormCount() - 1 - 1; c >= 0; c--) {
					FormBase curForm = formManager.getForm(c);
					if (curForm == this)
						break;
					else if (curForm.getId() == FORM_TYPE) {
						if (((SubForm) curForm).isBlocked()) {
						} else {
							return;
						}
					} else {
						return;
					}
				}
			}
			// The current font measures item labels so the highlight and touch boxes fit the
			// widest one.
			Font prevFont = graphics.getFont();
			if (mode == MODE_SINGLE_CHOICE || mode == MODE_YES_NO || mode == MODE_PURCHASE || mode == MODE_YES_NO_VIBRATION) {
				// The purchase prompt sits 15 px lower than the other choice prompts and also
				// shows the stamina frame.
				if (mode == MODE_PURCHASE) {
					data.drawTitleWindow(graphics, 210, 125, 0, "文字");
					data.drawFrame(graphics, 26, 105, 213, 153);
					data.systemResources.drawFrame(graphics, 67, 78, 27, data.getStamina());
					TextLayout.drawText(graphics, title, 26, 115, 187, 32, Graphics.rgb(0x06, 0x06, 0x06), 6, 34);
					int maxItemWidth = 0;
					for (int i = 0; i < items.length; i++) {
						int len = prevFont.stringWidth(items[i]);
						if (maxItemWidth < len)
							maxItemWidth = len;
					}
					maxItemWidth += 2;
					int itemWidth = 65;
					// Items are spaced 65 px apart and centred on x=120. For example, two items
					// start at 120 - 65/2 = 88, giving centres at 88 and 153.
					int startX = 120 - (items.length - 1) * itemWidth / 2, y = 160;
					for (int i = 0; i < items.length; i++) {
						int itemX = startX + i * itemWidth;
						if (i == selection) {
							graphics.setColor(AppData.selectedBackColor);
							graphics.fillRect(itemX - maxItemWidth / 2 - 5 - 4, y, maxItemWidth + 7 + 8, 16);
						}
						graphics.setColor(Graphics.rgb(0x07, 0x07, 0x07));
						if (i == selection) {
							graphics.setColor(AppData.selectedTextColor);
						}
						graphics.drawString(this.items[i], itemX, y + 2, 2);
						// A single item makes the whole screen its touch target; otherwise each
						// label gets a box tagged `0x20000 | i`.
						if (this.items.length == 1) {
							GameView.addFullTouch(2);
						} else {
							GameView.addTouchArea(graphics, 2, itemX - maxItemWidth / 2 - 5, y + 1, maxItemWidth + 10, 14, 0x20000 | i);
						}
					}
				} else {
					data.drawTitleWindow(graphics, 210, 110, 0, "文字");
					data.drawFrame(graphics, 26, 90, 213, 148);
					TextLayout.drawText(graphics, title, 26, 105, 187, 32, Graphics.rgb(0x06, 0x06, 0x06), 6, 34);
					int maxItemWidth = 0;
					for (int i = 0; i < items.length; i++) {
						int len = prevFont.stringWidth(items[i]);
						if (maxItemWidth < len)
							maxItemWidth = len;
					}
					maxItemWidth += 2;
					int itemWidth = 65;
					int startX = 120 - (items.length - 1) * itemWidth / 2, y = 153;
					for (int i = 0; i < items.length; i++) {
						int itemX = startX + i * itemWidth;
						if (i == selection) {
							graphics.setColor(AppData.selectedBackColor);
							graphics.fillRect(itemX - maxItemWidth / 2 - 5 - 4, y, maxItemWidth + 10 + 8, 16);
						}
						graphics.setColor(Graphics.rgb(0x07, 0x07, 0x07));
						if (i == selection) {
							graphics.setColor(AppData.selectedTextColor);
						}
						graphics.drawString(this.items[i], itemX, y + 2, 2);
						// The vibration-confirm prompt also shows a two-frame animation that flips
						// every 11 ticks of `animTick`.
						if (mode == MODE_YES_NO_VIBRATION) {
							AppData.drawAnimation(graphics, 189, 147, data.gameResources.animations[1], data.gameResources.images[0], animTick / 11 % 2);
						}
						if (this.items.length == 1) {
							GameView.addFullTouch(2);
						} else {
							GameView.addTouchArea(graphics, 2, itemX - maxItemWidth / 2 - 5, y + 1, maxItemWidth + 10, 14, 0x20000 | i);
						}
					}
				}
			} else if (mode == MODE_DIALOGUE) {
				// The speaker comes from `GameForm.spareList`. Its `type` picks the animation set:
				// 9 uses set 3, and 5 uses set 2, flipping every 20 ticks. Types 0, 6, 7, 8 and 10
				// use set 1, and any other type uses set 0.
				game.Character character = (game.Character) GameForm.spareList.elementAt(this.characterIndex);
				data.drawTitleWindow(graphics, 204, 132, 0, "会话窗口");
				data.drawFrame(graphics, 26, 81, 213, 158);
				data.systemResources.animations[5].draw(graphics, 170, 155, data.systemResources.images);
				int textX = 36, textY = 90;
				textLayout.draw(graphics, textX, textY);
				// The continue marker appears only once the current page has fully appeared.
				if (textLayout.isPageComplete()) {
					data.systemResources.animations[4].draw(graphics, 201, 151, data.systemResources.images);
				}
				graphics.setColor(Graphics.rgb(0x07, 0x07, 0x07));
				if (character.type != 0 && character.type != 6 && character.type != 7 && character.type != 8 && character.type != 10) {
					if (character.type == 9) {
						AppData.drawAnimation(graphics, 189, 180, data.gameResources.animations[3], data.gameResources.images[character.index], animTick / 11 % 2);
					} else if (character.type == 5) {
						AppData.drawAnimation(graphics, 189, 180, data.gameResources.animations[2], data.gameResources.images[character.index], animTick / 20 % 2);
					} else {
						AppData.drawAnimation(graphics, 189, 180, data.gameResources.animations[0], data.gameResources.images[character.index], animTick / 11 % 2);
					}
				} else {
					AppData.drawAnimation(graphics, 189, 180, data.gameResources.animations[1], data.gameResources.images[character.index], animTick / 11 % 2);
				}
				String cname = character.name;
				graphics.setColor(Graphics.rgb(0x07, 0x07, 0x07));
				graphics.drawString(cname, 62 + 42, 166, 2);
				GameView.addFullTouch(2);
			} else if (mode == MODE_RECORD_TIPS) {
				// The hint window is drawn only while this page is the top form.
				if (AppData.isTopForm(this)) {
					data.drawTitleWindow(graphics, 200, 170, 0, Language.translate("一点建议"));
					data.drawFrame(graphics, 27, 54, 212, 199);
					AppData.drawAnimation(graphics, 30, 57, data.hintSprites.animations[0], data.hintSprites.images[this.imageIndex], 0);

					// The layout's current page text is drawn in one call instead of through
					// `textLayout.draw`.
					TextLayout.drawText(graphics, textLayout.getText(), 28, 145, 182, 44, Graphics.rgb(0x25, 0x23, 0x36), 4,
							34);
					if (textLayout.isPageComplete()) {
						data.systemResources.animations[4].draw(graphics, 203, 194, data.systemResources.images);
					}
					graphics.setColor(Graphics.rgb(7, 7, 7));
					GameView.addFullTouch(2);
				}
			} else if (mode == MODE_PLAYER_RECORD) {
				// Shows the area chosen in `SelectStageForm`. The four values in `bestStats` fill
				// the left column and the four in `recentStats` the right.
				int areaIndex = SelectStageForm.areaIndex;
				Area area = this.data.areas[areaIndex];
				data.drawTitleWindow(graphics, 214, 176, 0, Area.areaNames[areaIndex] + "的记录");
				long[] bestStats = { area.startTime, area.score, area.kills, area.coins },
						recentStats = { area.totalTime, area.rank, area.deaths, area.lives };

				// 剩余时间
				long remaining = AppData.getNextResetTime() - this.data.getCurrentTime();
				// The time left until the next reset is split with divisors that treat it as
				// seconds. For example, 7260 gives 0 days, 2 hours and 1 minute, so the
				// hours-and-minutes form is shown; 90000 gives 1 day.
				long tireD = remaining / 86400L;
				long tireH = remaining / 3600L % 24L;
				long tireM = remaining / 60L % 60L;
				graphics.setColor(Graphics.rgb(0x3c, 0x64, 0xC8));
				if (tireD < 1L) {
					graphics.drawString("还有" + tireH + "时间" + tireM + "分", (float) 120, (float) 54, 2);
				} else {
					graphics.drawString("还有" + tireD + "日", (float) 120, (float) 54, 2);
				}

				graphics.setColor(Graphics.rgb(0x67, 187, 255));
				graphics.fillRoundRect(19, 72, 203, 123, 3);

				// 数值区域
				graphics.setColor(Graphics.rgb(0xF7, 0xFF, 0xFF));
				graphics.fillRoundRect(79, 92, 140, 95, 3);

				String[] names = new String[] { "合计分数", "最大连击", "获得硬币", "游戏次数" };

				// 第一个标题
				graphics.setColor(Graphics.rgb(0xF7, 0xFF, 0xFF));
				TextLayout.drawText(graphics, "本周", 87, 77, 50, 9, Graphics.rgb(0xFF, 0xFF, 0xFF),
						0, 34);
				// 第二个标题
				TextLayout.drawText(graphics, "过往", 87 + 76, 77, 50, 9, Graphics.rgb(0xFF, 0xFF, 0xFF),
						0, 34);
				// 两列之间的分割线
				graphics.setColor(Graphics.rgb(0x9F, 0xEA, 0xFF));
				graphics.drawLine(75 + 74, 77, 75 + 74, 77 + 109);
				// 内容
				int startY = 92;
				// Rows are 24 px apart from y=92, with a divider under every row except the last.
				for (int j = 0; j < names.length; j++) {
					int y = startY + (17 + 7) * j;

					TextLayout.drawText(graphics, names[j], 29, y + 5, 45, 12, Graphics.rgb(0xFF, 0xFF, 0xFF),
							0, 33);
					graphics.setColor(Graphics.rgb(0x1E, 0x1E, 0x1E));
					graphics.drawString(formatNumber(bestStats[j]), 141, y + 5, 4);
					graphics.setColor(Graphics.rgb(0x1E, 0x1E, 0x1E));
					graphics.drawString(formatNumber(recentStats[j]), 214, y + 5, 4);
					if (j < names.length - 1) {
						graphics.setColor(Graphics.rgb(0x9F, 0xEA, 0xFF));
						graphics.drawLine(24, y + 17 + 5, 218, y + 17 + 5);
					}

				}

				// 返回
				data.systemResources.draw(graphics, 224, 26, 31);
				// Back button touch area, registered without a tag value.
				GameView.addTouchArea(graphics, 2, 209, 6, 40, 40);
			} else if (mode == MODE_AREA_RECORD) {

				data.drawTitleWindow(graphics, 218, 186, 0, "游戏记录");
				// 分别是 分数 连击 硬币 游戏次数
				long[] bestStats = { Math.max(Math.max(data.areas[0].playTime, data.areas[1].playTime), data.areas[2].playTime),
						Math.max(Math.max(data.areas[0].score, data.areas[1].score), data.areas[2].score),
						Math.max(Math.max(data.areas[0].kills, data.areas[1].kills), data.areas[2].kills),
						Math.max(Math.max(data.areas[0].coins, data.areas[1].coins), data.areas[2].coins) },
						recentStats = { Math.max(Math.max(data.areas[0].bestTime, data.areas[1].bestTime), data.areas[2].bestTime),
								Math.max(Math.max(data.areas[0].rank, data.areas[1].rank), data.areas[2].rank),
								Math.max(Math.max(data.areas[0].deaths, data.areas[1].deaths), data.areas[2].deaths),
								Math.max(Math.max(data.areas[0].lives, data.areas[1].lives), data.areas[2].lives) };

				// 剩余天数
				long tireD = (AppData.getNextResetTime() - this.data.getCurrentTime()) / 86400L;

				graphics.setColor(Graphics.rgb(0x3c, 0x64, 0xC8));
				graphics.drawString("还有" + tireD + "日", (float) 120, (float) 51, 2);

				graphics.setColor(Graphics.rgb(0x67, 182, 255));
				graphics.fillRoundRect(19, 67, 203, 123, 3);

				// 数值区域
				graphics.setColor(Graphics.rgb(0xF7, 0xFF, 0xFF));
				graphics.fillRoundRect(79, 87, 140, 95, 3);

				String[] names = new String[] { "最高分数", "最大连击", "获得硬币", "游戏次数" };

				// 第一个标题
				graphics.setColor(Graphics.rgb(0xF7, 0xFF, 0xFF));
				TextLayout.drawText(graphics, "本周", 87, 72, 50, 9, Graphics.rgb(0xFF, 0xFF, 0xFF),
						0, 34);
				// 第二个标题
				TextLayout.drawText(graphics, "历代", 87 + 76, 72, 50, 9, Graphics.rgb(0xFF, 0xFF, 0xFF),
						0, 34);
				// 两列之间的分割线
				graphics.setColor(Graphics.rgb(0x9F, 0xEA, 0xFF));
				graphics.drawLine(75 + 74, 72, 75 + 74, 72 + 109);
				// 内容
				int startY = 92;
				for (int j = 0; j < names.length; j++) {
					int y = startY + (17 + 7) * j;

					TextLayout.drawText(graphics, names[j], 29, y, 45, 12, Graphics.rgb(0xFF, 0xFF, 0xFF),
							0, 33);
					graphics.setColor(Graphics.rgb(0x1E, 0x1E, 0x1E));
					graphics.drawString(formatNumber(bestStats[j]), 141, y, 4);
					graphics.setColor(Graphics.rgb(0x1E, 0x1E, 0x1E));
					graphics.drawString(formatNumber(recentStats[j]), 214, y, 4);
					if (j < names.length - 1) {
						graphics.setColor(Graphics.rgb(0x9F, 0xEA, 0xFF));
						graphics.drawLine(24, y + 17, 218, y + 17);
					}

				}

				// 返回
				data.systemResources.draw(graphics, 218, 186, 31);
				GameView.addTouchArea(graphics, 2, 218, 186, 40, 40);
			} else if (this.mode == MODE_SETTINGS) {

				// `drawPanelSimple` returns panel positions: `r[9]` is the left edge used here,
				// `r[6]` the first row, `r[7]` the right edge and `r[8]` the help-text line.
				int[] r = this.drawPanelSimple(graphics, 210, 139, Language.translate("设定"), 4, 4, 39);
				int startX = r[9] + 10, dy = r[6] + 10, bStartX = startX + 65, bEndX = r[7] - 15;
				for (int i = 0; i < SubForm.optionNames.length; ++i) {
					int toggleW = 36;
					// Rows 1 and 2 are volume sliders and get a wider label highlight than the
					// on/off row.
					if ((i == 1) || (i == 2)) {
						toggleW = 54;
					}
					if (this.selection == i) {
						graphics.setColor(0x9F, 0xBD, 0xFF);
						if (Language.isEnabled()) {
							toggleW += 2;
							graphics.fillRect(startX - 1, dy - 1, toggleW, 14);
						} else {
							graphics.fillRect(startX - 1, dy - 1, 56, 14);
						}
					}
					// The row's touch box starts off-screen to the left, so tapping anywhere on
					// the label side selects the row through tag `0x20000 | i`.
					GameView.addTouchArea(graphics, 6, -120, dy - 6, startX + 30 + 120, 24, 0x20000 | i);
					graphics.setColor(0x1e, 0x1e, 0x1e);
					graphics.drawString(SubForm.optionNames[i], startX, dy);
					// Toggle rows store the inverse of the shown column. For example, a stored 0
					// gives `handle` 1, which highlights the second label of `optionValues[0]`.
					int handle = this.getSetting(SubForm.optionKeys[i], 0);

					if (SubForm.optionToggles[i]) {
						handle = ((handle + 1)) % 2;
					}
					if ((i != 1) && (i != 2)) {
						for (int j = 0; j < SubForm.optionValues[i].length; ++j) {
							int[] param = data.columnBounds(bStartX, bEndX, j, AppData.layoutColumns(
									SubForm.optionValues[i].length, 2));
							boolean pre = false;
							if (handle == j) {
								pre = true;
							}
							if (pre) {
								// The value highlight is 48 px wide, or 24 px when a row has three
								// values.
								int scoreW = 48;
								if (SubForm.optionValues[i].length == 3) {
									scoreW = 24;
								}
								graphics.setColor(0x9F, 0xBD, 0xFF);
								float p_x = (float) (param[0]
										+ ((param[1] - param[0]) / 2)
										- ((scoreW + 4) / 2) - 1);
								float p_y = (float) (dy - 1);
								graphics.fillRect(p_x, p_y, scoreW + 4 + 2, 14);
							}
							graphics.setColor(0x1e, 0x1e, 0x1e);
							graphics.drawString(SubForm.optionValues[i][j],
									param[0] + ((param[1] - param[0]) / 2), dy,
									2);
							// `k` turns the column back into the stored value with the same
							// inversion, and the touch value is the option key ORed with it. The
							// first box stretches left to the label and the last one to the screen
							// edge.
							int k = 0;
							if (SubForm.optionToggles[i]) {
								k = (j + 1) % 2;
							} else {
								k = j;
							}
							if (j == 0) {
								GameView.addTouchArea(graphics, 6, startX + 30,
										dy - 6,
										(param[1] + 2) - (startX + 30),
										24,
										SubForm.optionKeys[i] | (((short) k) & 0xFFFF),
										TouchOption.create().setId(0x20000 | i));
							} else if (j == SubForm.optionValues[i].length - 1) {
								GameView.addTouchArea(graphics, 6, param[0] - (1 + 1),
										dy - 6, 240,
										24,
										SubForm.optionKeys[i] | (((short) k) & 0xFFFF),
										TouchOption.create().setId(0x20000 | i));
							} else {
								GameView.addTouchArea(graphics, 6, param[0] - (1 + 1),
										dy - 6, param[1] - param[0] + 4,
										24,
										SubForm.optionKeys[i] | (((short) k) & 0xFFFF),
										TouchOption.create().setId(0x20000 | i));
							}
						}
						// The left and right arrows bob outward by 0 to 3 px over a 20-tick cycle.
						this.data.systemResources.drawFrame(graphics, bStartX - 7
								- ((this.animTick % 20) / 5), dy + 4,
								30, 3);
						this.data.systemResources.drawFrame(graphics, bEndX + (0)
								+ ((this.animTick % 20) / 5), dy + 4,
								30, 1);
					} else {
						graphics.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
						graphics.drawValue((long) handle, bStartX - 12, dy);
						// The step arrows and the slider of the touch areas below; the knob marks the level.
						this.data.systemResources.drawFrame(graphics, bStartX + 6, dy + 4, 30, 3);
						this.data.systemResources.drawFrame(graphics, bEndX - 12, dy + 4, 30, 1);
						int trackX = bStartX + 25, trackW = bEndX - bStartX - 50;
						graphics.drawLine(trackX, dy + 6, trackX + trackW, dy + 6);
						// The knob sits at the centre of one of six equal steps. For example, with
						// `trackW` 60, level 0 gives x+5 and level 5 gives x+55, minus 2 to centre
						// the 5-px knob.
						graphics.fillRect(trackX + (2 * handle + 1) * trackW / 12 - 2, dy, 5, 13);
						// Left and right boxes carry ids `0x10010` and `0x10012`. The middle box
						// is a slider over the track, given in screen coordinates through the
						// current translation, and reports under the row's option key.
						GameView.addTouchArea(graphics, 21, startX + 30, dy - 6, bStartX
								+ 20 - (startX + 30), 24, 0x20000 | i,
								TouchOption.create().setId(0x10010));
						GameView.addTouchArea(graphics, 20, bEndX - 20, dy - 6,
								240, 24, 0x20000 | i,
								TouchOption.create().setId(0x10012));
						GameView.addTouchArea(graphics, 19, bStartX + 25, dy - 6, bEndX
								- bStartX - 25 - 25, 24,
								SubForm.optionKeys[i],
								TouchOption.create(graphics.getTranslateX() + bStartX + 25,
										graphics.getTranslateY(), bEndX - bStartX - 25 - 25)
										.setSlider().setId(0x20000 | i));
					}
					dy += 24;
				}
				dy = r[8] + 4;
				// Help text below the rows describes the selected row.
				if (this.selection == 0) {
					graphics.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
					graphics.drawString(Language.translate("震动演出的"), r[9] + 15, dy,
							17);
					graphics.drawString(Language.translate("设定变更"), r[9] + 15, dy + 18,
							17);
				} else if ((this.selection == 1) || (this.selection == 2)) {
					graphics.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
					graphics.drawString(Language.translate("游戏中的音量"),
							r[9] + 15, dy, 17);
					graphics.drawString(Language.translate("设定"), r[9] + 15, dy + 18,
							17);
				}
				boolean pre = (this.selection == 4) ? true : false;
				if (pre) {
					graphics.setColor(0x3c, 0x64, 0xc8);
				} else {
					graphics.setColor(0, 0, 0);
				}
				this.data.systemResources.draw(graphics, r[7], r[6] - 20, 31);
				// Back button in the panel corner, tagged 22.
				GameView.addTouchArea(graphics, 5, r[7] - 20, r[6] - 40, 40, 40,
						22);
			}

		} finally {
			// The translation is reset even when a branch returns early; a touch within the last
			// 500 ms keeps frames coming.
			graphics.translate(0, 0);
			if (lastTouchTime != 0 && System.currentTimeMillis() - lastTouchTime < 500) {
				GameView.requestRedraw(1);
			}
		}
	}

	@Override
	public final boolean onEnter() throws IOException {
		super.onEnter();
		if (mode == MODE_RECORD_TIPS) {
			if (data.hintSprites == null) {
				data.hintSprites = new ResourceManager().initialize();
				data.hintSprites.load(RecordStore.read(1, 7));
			}
		}
		return true;
	}

	public static Object[] prepareLanguage() {
		if (!Language.isEnabled())
			return null;
		return null;
	}

	@Override
	public final boolean onTouch(TouchEvent touchEvent) {
		// Only touch option id 24 with action 5 is acted on; every event reports handled.
		if (touchEvent.option.id == 24) {
			if (touchEvent.action == 5) {
				prepareLanguage();
			}
		}
		return true;
	}

	/**
	 * These are parallel tables indexed by settings row. The keys have zero low 16 bits so a value
	 * can be ORed in. Toggle rows store their value inverted. `optionCounts` gives how many values
	 * left and right cycle through: 2 for the on/off row and 6 levels for each volume.
	 */
	protected static final int[] optionKeys = { 1048576, 524288, 589824 };
	protected static final String[] optionNames = {
			Language.translate("震动"), Language.translate("BGM"), Language.translate("效果音") };
	protected static final String[][] optionValues = { { Language.translate("ON"), Language.translate("OFF") }, new String[] {},
			new String[] {}, };
	protected static final boolean[] optionToggles = { true, false, false };
	protected static final int[] optionCounts = { 2, 6, 6 };

	@Override
	public final void setSetting(int index, int value) {
		int tag = 0xffff0000 & index;
		switch (tag) {
		case 0x20000: {
			selection = value;
			break;
		}
		default: {
			super.setSetting(tag, value);
			break;
		}
		}
	}

	public final boolean isBlocked() {
		return formTable[mode][3] == 1;
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		super.update();
		FormManager fm = FormManager.getInstance();
		// `animTick` wraps back to 0 instead of overflowing into negatives.
		animTick = (animTick + 1) % Integer.MAX_VALUE;
		// Clearing `hidden` here lets `render` draw the page from the next frame on.
		hidden = false;
		// The form manager is refreshed on each delayed tick, and the tick that reaches 0 goes on
		// to normal input handling.
		if (delayTicks > 0) {
			formManager.refresh();
			delayTicks--;
			if (delayTicks > 0)
				return true;
		}
		animTick = (animTick + 1) % Integer.MAX_VALUE;
		data.systemResources.animations[7].update();
		data.systemResources.animations[8].update();

		// Keys are cleared for 500 ms after a touch so the same press is not handled again as a
		// key.
		if (lastTouchTime != 0 && System.currentTimeMillis() - lastTouchTime < 500) {
			canvas.clearKeys();
		}
		// Key 262144 moves to the next item and 65536 to the previous one, both wrapping; key
		// 1048576 confirms.
		if (mode == MODE_SINGLE_CHOICE || mode == MODE_YES_NO || mode == MODE_PURCHASE || mode == MODE_YES_NO_VIBRATION) {
			if (canvas.isKeyRepeated(262144)) {
				selection = (selection + 1) % items.length;
			} else if (canvas.isKeyRepeated(65536)) {
				selection = (selection - 1 + items.length) % items.length;
			} else if (canvas.isKeyPressed(1048576)) {
				// Yes/no: item 0 closes and switches to the title form, and item 1 only closes.
				if (mode == MODE_YES_NO) {
					if (selection == 0) {
						fm.closeForm();
						fm.changeForm(data.titleForm);
						return true;
					} else if (selection == 1) {
						fm.closeForm();
						return true;
					}
				}
				// Purchase item 0 prepares a game, counts a coin for the chosen area, saves, and
				// switches to a new `GameForm`. Save failures are ignored so the game still
				// starts.
				if (mode == MODE_PURCHASE) {
					if (selection == 0) {
						fm.closeForm();
						data.prepareGame();
						data.areas[SelectStageForm.areaIndex].coins++;
						try {
							data.save();
							data.save();
						} catch (Exception exception) {
						}
						fm.changeForm(new GameForm());
						return true;
					} else if (selection == 1) {
						fm.closeForm();
						fm.openSubForm(data.titleForm);
						return true;
					}
				}

				// Like a purchase, but it also clears the selected stage's new and highlight marks
				// and opens the shared `data.gameForm`.
				if (mode == MODE_YES_NO_VIBRATION) {
					if (selection == 0) {
						fm.closeForm();
						data.prepareGame();
						Area a = data.areas[SelectStageForm.areaIndex];
						a.coins++;
						if (a.stages[SelectStageForm.selectedStage].newMark)
							a.stages[SelectStageForm.selectedStage].newMark = false;
						if (a.stages[SelectStageForm.selectedStage].highlighted)
							a.stages[SelectStageForm.selectedStage].highlighted = false;

						try {
							data.save();
							data.save();
						} catch (Exception exception) {
						}
						this.formManager.openSubForm(data.gameForm);
						return true;
					} else if (selection == 1) {
						fm.closeForm();
						return true;
					}
				}
				// Any other confirmation leaves the chosen index in `prevFormId` and closes.
				prevFormId = selection;
				fm.closeForm();
			} else {
				if (AppData.isSoftKey(1))
					fm.closeForm();
			}
		} else if (mode == MODE_DIALOGUE) {
			// Confirming on a partly shown page reveals the rest of it; on a complete page it
			// loads the next one. After the last page, `leaveForm` ends the window.
			textLayout.update();
			data.systemResources.animations[4].update();
			if (canvas.isKeyPressed(1048576)) {
				if (textLayout.isPageComplete()) {
					lineIndex++;
					if (lineIndex >= lines.length) {
						return leaveForm();
					} else
						textLayout.setText(lines[lineIndex]);
				} else {
					textLayout.showAll();
				}
			}
			frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
		} else if (mode == MODE_RECORD_TIPS) {
			textLayout.update();
			data.systemResources.animations[4].update();
			if (canvas.isKeyPressed(1048576)) {
				if (textLayout.isPageComplete()) {
					lineIndex++;
					if (lineIndex >= lines.length) {
						return leaveForm();

					}

					else
						textLayout.setText(lines[lineIndex]);
				} else {
					textLayout.showAll();
				}
			}
			frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
		}
		else if (mode == MODE_PLAYER_RECORD) {
			// Confirming leaves through `leaveForm`, while soft key 1 closes the form directly.
			if (canvas.isKeyPressed(1048576)) {
				return leaveForm();
			} else {
				if (AppData.isSoftKey(1))
					fm.closeForm();
			}
		} else if (mode == MODE_AREA_RECORD) {
			if (canvas.isKeyPressed(1048576)) {
				return leaveForm();
			} else {
				if (AppData.isSoftKey(1))
					fm.closeForm();
			}
		} else if (mode == MODE_SETTINGS) {
			// Key 131072 moves up and 524288 down through the rows, wrapping. Keys 65536 and
			// 262144 step the shown value within `optionCounts`.
			if (canvas.isKeyRepeated(131072)) {
				selection = (selection - 1 + SubForm.optionNames.length)
						% SubForm.optionNames.length;
			}
			if (canvas.isKeyRepeated(524288)) {
				selection = (selection + 1) % SubForm.optionNames.length;
			}
			// The change is worked out on the shown column and then inverted back for toggle rows.
			// For example, on the on/off row a stored 0 shows as 1; right gives k=0, which stores
			// (0+1)%2 = 1.
			int handle = this.getSetting(SubForm.optionKeys[selection], 0), k = 0;
			if (SubForm.optionToggles[selection]) {
				handle = ((handle + 1)) % 2;
			}
			if (canvas.isKeyRepeated(65536)) {
				k = (handle - 1 + SubForm.optionCounts[selection])
						% SubForm.optionCounts[selection];
			} else {
				k = handle;
			}
			if (canvas.isKeyRepeated(262144)) {
				k = (k + 1) % SubForm.optionCounts[selection];
			}
			// The setting is written only when the value actually changed.
			if (handle != k) {
				int value = 0;
				if (SubForm.optionToggles[selection]) {
					value = (k + 1) % 2;
				} else {
					value = k;
				}
				this.setSetting(SubForm.optionKeys[selection], value);
			}
			// Soft key 1 saves settings, ignoring failures, and then leaves.
			if (AppData.isSoftKey(1)) {
				try {
					data.save();
				} catch (Exception exception) {
				}
				return leaveForm();
			}
		}

		// Soft-key labels are reapplied on every tick from the mode's `formTable` row.
		int formId = formTable[mode][0], formIdBack = formTable[mode][1];
		switchForm(AppData.softKeyLabels[formId], AppData.softKeyLabels[formIdBack]);
		return true;
	}

	@Override
	public final boolean allowsBack() {
		return true;
	}

	@Override
	public final boolean onExit() {
		super.onExit();
		if (mode == MODE_RECORD_TIPS) {
			if (data.hintSprites != null) {
				data.hintSprites.release();
			}
			data.hintSprites = null;
		}

		return true;
	}

	@Override
	public String toString() {
		return "SubForm:" + mode;
	}

}
