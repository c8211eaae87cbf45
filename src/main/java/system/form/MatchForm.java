/*
 * Lets the player visit other players' inns. Mode 0 lists up to rowCount randomly picked inns, and
 * mode 1 shows the topCount visitor ranking plus a summary line for the player. startWorker
 * records requestMode, sets state to loading and runs run() on a new thread. That thread uploads
 * any pending thumbnail, fills entries or rankings, or records a visit, then sets state to
 * complete or error. update polls state each frame and returns it to idle: it leaves after a
 * finished visit and shows errors in a sub form. Touch areas write focusIndex and buttonIndex back
 * through setSetting.
 */
package system.form;

import android.graphics.Bitmap;

import form.MyFormBase;
import form.SubForm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.GameDataRecord;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.RalrarexService;

/** 他プレイヤーの旅館を訪問するフォーム */
public class MatchForm extends MyFormBase implements Runnable {
	/**
	 * Indexes layoutOffsets, so only 0 (inn list) and 1 (ranking) are valid. The public
	 * constructor leaves it at 0 and the private one sets 1.
	 */
	public int mode;
	/**
	 * Per mode: two indices into AppData.softKeyLabels for switchForm, and the extra y offset render
	 * adds when the bottom form is data.current.
	 */
	private static final int[][] layoutOffsets;

	/**
	 * Advanced once per update and passed to drawButton. The modulo keeps it within 0 to
	 * Integer.MAX_VALUE - 1 instead of overflowing.
	 */
	private int frameCounter;
	/**
	 * One inn row built by the worker from a GameDataRecord. pid and number identify the record a
	 * visit updates. year, month, score and grade are parsed from the comma-separated s1 field,
	 * and rank is only filled in ranking mode.
	 */
	private final class MatchEntry {
		public int rank;
		public int pid;
		public int number;
		public Image portrait;
		public int year;
		public int month;
		public int score;
		public long grade;
		public String country;
		public String userName;
		public int visitors;
		public String title;
	}
	/**
	 * Number of list rows drawn in mode 0, and the most inns the random pick chooses.
	 */
	final int rowCount;
	/**
	 * render draws group 0 as the ranked rows and the first element of group 1 as a one-line
	 * summary. Both start empty, so nothing is drawn before a load.
	 */
	private MatchEntry[][] rankings;
	/**
	 * Rows drawn in mode 1, and the limit passed to the grouped ranking query.
	 */
	final int topCount;
	/**
	 * Starts empty, so every list row draws as vacant until the worker replaces the whole array.
	 */
	private MatchEntry[] entries = new MatchEntry[0];
	private MatchEntry selectedEntry;
	/**
	 * Values 0 to 2 focus a list row, and 3 focuses the button row, where buttonIndex picks the
	 * button.
	 */
	private int focusIndex;
	private int buttonIndex;
	/**
	 * PNG thumbnail made in onEnter. It is static, so all instances share it, and the worker
	 * clears it once uploaded.
	 */
	private static byte[] screenshot;
	/**
	 * Written by the worker thread and read by update and render each frame. It holds one of the
	 * STATE_ constants.
	 */
	private int state;
	private String errorMessage;
	/**
	 * 0 reloads the list, 1 loads the ranking and 2 records a visit. It chooses both what run does
	 * and how update reacts to completion.
	 */
	private int requestMode;
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_COMPLETE = 2;
	private static final int STATE_ERROR = 3;

	private Thread worker;

	/** 最初の更新が済むまでは true で、その間は描画しない */
	public boolean initialized;

	private int baseX;
	private int baseY;
	/**
	 * Once set on an idle frame, the panel keeps being drawn under the connecting overlay instead
	 * of the connecting screen alone.
	 */
	private boolean drawn;

	static {
		// Both modes use soft-key labels 0 and 1 and a 13-pixel y offset.
		layoutOffsets = new int[][] {
			{ 0, 1, 13 },
			{ 0, 1, 13}
		};
	}

	/**
	 * Builds the inn list (mode 0). rankings starts as two empty groups, so render can index both
	 * before any load.
	 */
	public MatchForm() {
		super(904);
		rowCount = 3;
		topCount = 7;
		rankings = new MatchEntry[2][0];
		initialized = true;
	}

	/**
	 * <p>ランキング表示用のフォーム
	 */
	private MatchForm(byte variant) {
		super(904);
		rowCount = 3;
		topCount = 7;
		rankings = new MatchEntry[2][0];
		// Always builds the ranking view. The list opens it as a sub form from its second button.
		mode = 1;
		focusIndex = 0;
		initialized = true;
	}

	/**
	 * render uses the first four values of the returned array as the button's touch rectangle.
	 */
	private int[] drawButton(
		Graphics g, final String caption, int cx, int cy, final boolean focus, boolean enabled) {
		return data.drawButton(g, caption, cx, cy, focus, 10, enabled, this, frameCounter);
	}

	/**
	 * Labels come from this mode's layoutOffsets row. Both fall back to label 0 while a request is
	 * in flight or its result is still unhandled.
	 */
	private void applyLayoutSelection() {
		int leftKey = layoutOffsets[mode][0], rightKey = layoutOffsets[mode][1];
		if (state != STATE_IDLE) {
			leftKey = 0;
			rightKey = 0;
		}
		switchForm(AppData.softKeyLabels[leftKey], AppData.softKeyLabels[rightKey]);
	}

	/**
	 * Touch-area ids: the bits above the low 16 select the setting, and render puts the row or
	 * button number in the low 16 bits.
	 */
	private static final int ID_ENTRY_FOCUS = 0x20000;
	private static final int ID_ACTION = 0x30000;

	private void startWorker(int type) {
		// Sets loading and clears the old error before the thread starts, so the next update
		// already sees STATE_LOADING.
		requestMode = type;
		state = STATE_LOADING;
		errorMessage = null;
		worker = new Thread(this);
		worker.start();
	}

	@Override
	public final int getSetting(int key, int aux) {
		// Only the high bits select, so 0x20003 and 0x20000 both return focusIndex. Other keys
		// reach the superclass with their low 16 bits cleared.
		switch (key & ~0xFFFF) {
		case ID_ENTRY_FOCUS:
			return focusIndex;
		case ID_ACTION:
			return buttonIndex;
		default:
			return super.getSetting(key & ~0xFFFF, aux);
		}
	}

	/**
	 * mode == 0 では旅館の一覧を、mode == 1 では訪問者ランキングを描画する。
	 */
	@Override
	public final void render(Graphics g) {
		super.render(g);
		int x = baseX, y = baseY;
		if (formManager.getForm(0) == data.selectAreaForm) {
			// Adds the mode's offset (13 in both rows) when the bottom form is
			// data.selectAreaForm.
			y += layoutOffsets[mode][2];
		}

		// ゲーム画面が大きい場合はここで中央に配置する
		if (gameView.getWidth() > 240 || gameView.getHeight() > 240) {
			// Centers the 240x240 panel. A 320x480 view adds 40 and 120, but a dimension under 240
			// gets a negative shift, such as -20 for a width of 200.
			x += (gameView.getWidth() - 240) / 2;
			y += (gameView.getHeight() - 240) / 2;
		}
		g.translate(x, y);

		try {

		if (initialized) return;

		// 上に積まれたフォームがサブフォームだけの場合に限り描画する
		if (! AppData.isTopForm(this)) {
			FormBase f = formManager.getCurrentForm();
			FormBase below = null;
			// Shows through only under a SubForm (id 8) that is blocked or shares this mode. Every
			// form between it and this one must also be a blocked SubForm.
			if (f.getId() != 8) return;

			SubForm topForm = (SubForm) f;
			if (!topForm.isBlocked() && topForm.mode != mode) return;

			for (int i = formManager.getFormCount() - 2; i >= 0; --i) {
				below = formManager.getForm(i);
				if (below == this) break;
				if (below.getId() != 8 || !((SubForm) below).isBlocked()) return;
			}
		}
		if (!isTopForm()) return;

		// Before the first idle frame sets drawn, a busy state shows only the connecting screen.
		if (state == STATE_IDLE || drawn) {

			drawn = true;

			int[] dims;

			if (mode == 0) {
				int sx, sy, rowY;

				// render uses the returned dims as panel edges: [6] content top, [7] right, [8]
				// bottom, [9] left, and [1] for the focus marker's x.
				dims = drawPanelWithFlags(
					g, 226, 220,
					"\u5168\u56fd\u306e\u65c5\u9928", 8, 24, 21, 0);

				g.setColor(60, 100, 200);
				g.drawString("\u8a2a\u554f\u3059\u308b\u65c5\u9928\u3092\u9078\u3073\u307e\u3057\u3087\u3046",
					120.0F, dims[6] - 16, 2);

				// 旅館のリスト
				sx = dims[9];
				sy = dims[6] + 2;
				final int rowWidth = dims[7] - sx;
				// Rows are 51 pixels apart, so three rows span 153 of the 156-pixel background.
				final int rowHeight = 54 - 3;
				g.setColor(51, 25, 18);
				g.fillRect(sx, sy, rowWidth, 156.0F);
				g.setColor(108, 57, 46); // frame
				g.fillRect(sx, sy, rowWidth - 1, 155.0F);
				g.setColor(168, 95, 80);
				g.fillRect(
					sx + 1, sy + 1, rowWidth - 2, 154.0F);

				rowY = sy;
				for (int i = 0; i < rowCount; ++i) {
					// Rows beyond the loaded entries, when fewer than rowCount inns came back,
					// draw as vacant mesh.
					MatchEntry ent = (i < entries.length ? entries[i] : null);
		
					g.setColor(131, 68, 55); // frame
					g.fillRect(sx + 2, rowY + 2, 50.0F, 50.0F);
					if (ent != null) {
						g.drawImage(entries[i].portrait, sx + 3, rowY + 3);
					} else {
						g.setColor(238, 206, 149); // vacancy mesh
						g.fillRect(sx + 3, rowY + 3, 48.0F, 48.0F);
					}

					// テキスト枠
					sx += 54 - 1;
					g.setColor(131, 68, 55); // frame
					g.fillRect(sx, rowY + 2, dims[7] - sx - 2, 50.0F);
					if (ent != null) {
						g.setColor(254, 242, 222); // background
						g.fillRect(sx + 1, rowY + 3, dims[7] - sx - 4, 48.0F);
						sx += 10;
						// Right edge for text drawn with anchor 4. The user name sits 15 pixels
						// left of the country.
						int rx = dims[7] - 4 - 10;
						int ty = rowY + 5;
						g.setColor(60, 100, 200);
						g.drawString(ent.title, sx, ty);
						g.setColor(30, 30, 30);
						g.drawString(ent.userName, rx - 15, ty, 4);
						g.setColor(60, 200, 100);
						g.drawString(ent.country, rx, ty, 4);
						ty += 16;
						g.setColor(30, 30, 30);
						// The worker stores year minus one and Calendar's zero-based month, so
						// both get +1 here. A Calendar month of 2, for example, is shown as 03.
						g.drawString(
							StringUtil.zeroPad(String.valueOf(ent.year + 1)) + "\u5e74"
							+ StringUtil.zeroPad(String.valueOf(ent.month + 1)) + "\u6708", sx, ty);
						g.drawString(formatMoney(ent.grade), rx, ty, 4);
						ty += 16;
						g.setColor(60, 100, 200);
						g.drawString("\u8a2a\u554f\u8005", sx, ty);
						g.setColor(30, 30, 30);
						g.drawString(ent.visitors + " \u4eba", rx, ty, 4);

						if (state == STATE_IDLE) {
							// Touch areas exist only while idle, so taps cannot move focus during
							// a request. Each one covers the full 54-pixel row.
							GameView.addTouchArea(g, 10, dims[9], rowY, rowWidth, 54, ID_ENTRY_FOCUS | i, TouchOption.create(16));
						}
					}
					else {
						g.setColor(238, 206, 149); // vacancy mesh
						g.fillRect(sx + 1, rowY + 3, dims[7] - sx - 4, 48.0F);
					}
					sx = dims[9];
					
					// The focus marker is drawn only while idle.
					if (i == focusIndex && state == STATE_IDLE) {
						data.systemResources.animations[7].draw(g, dims[1] - 12, rowY + 10, data.systemResources.images);
					}
					
					rowY += rowHeight;
				}
				
				rowY = dims[8] + 4;
				
				g.setColor(0, 0, 0);
				// Focus and enabled use the same test, so a button looks enabled only while it is
				// focused and the form is idle.
				int[] btnUpdate = drawButton(g, "\u30ea\u30b9\u30c8\u3092\u66f4\u65b0", 65, rowY,
					(focusIndex == 3 && buttonIndex == 0 && state == STATE_IDLE),
					(focusIndex == 3 && buttonIndex == 0 && state == STATE_IDLE));

				if (state == STATE_IDLE) {
					GameView.addTouchArea(g,
						2, btnUpdate[0], btnUpdate[1], btnUpdate[2], btnUpdate[3],
						ID_ENTRY_FOCUS | 3, TouchOption.create().setId(ID_ACTION | 0));
				}

				int[] btnRanking = drawButton(g, "\u30e9\u30f3\u30ad\u30f3\u30b0", 175, rowY,
					(focusIndex == 3 && buttonIndex == 1 && state == STATE_IDLE),
					(focusIndex == 3 && buttonIndex == 1 && state == STATE_IDLE));

				if (state == STATE_IDLE) {
					GameView.addTouchArea(g,
						2, btnRanking[0], btnRanking[1], btnRanking[2], btnRanking[3],
						ID_ENTRY_FOCUS | 3, TouchOption.create().setId(ID_ACTION | 1));
				}

				if (state != STATE_IDLE) {
					ConnectForm.drawConnecting(g);
				}
			}
			else if (mode == 1) {
				final int rowHeight;
				int sx, rowY;

				rowHeight = 21;

				dims = drawPanelWithFlags(
					g, 226, 220,
					"\u8a2a\u554f\u8005\u30e9\u30f3\u30ad\u30f3\u30b0", 8, 24, 21, 4);
				
				sx = dims[9] + 10;
				rowY = dims[6] - 16;
				g.setColor(60, 100, 200);
				g.drawString("\u4eba\u6c17\u306e\u65c5\u9928TOP7", sx, rowY);
				g.drawString("\u5973\u5c06", sx + 115 + 18, rowY, 2);
				g.drawString("\u8a2a\u554f\u8005", dims[7] - 5, rowY, 4);

				rowY = dims[6] + 11;
				for (int i = 0; i < topCount; ++i) {
					MatchEntry ent = (i < rankings[0].length ? rankings[0][i] : null);

					g.setColor(206, 187, 153); // Earthen Cream
					g.drawLine(sx - 1, rowY + 12, dims[7] - 10, rowY + 12);

					if (ent != null) {
						g.setColor(60, 100, 200);
						// Equal consecutive ranks print their rank label only on the first row of
						// the tie.
						if (i == 0 || rankings[0][i - 1].rank != ent.rank) {
							g.drawString(ent.rank + "\u4f4d", sx, rowY);
						}
						g.setColor(30, 30, 30);
						g.drawString(ent.title, sx + 24 + 42, rowY, 2);
						g.setColor(60, 100, 200);
						g.drawString(ent.userName, sx + 115 + 18, rowY, 2);
						g.setColor(30, 30, 30);
						g.drawString(ent.visitors + "\u4eba", dims[7] - 10, rowY, 4);
					}

					rowY += rowHeight;
				}

				rowY = dims[8] + 4;

				// Shown only when the second group returned at least one entry.
				if (rankings[1].length > 0) {
					MatchEntry ent = rankings[1][0];
					g.setColor(0, 0, 0);
					g.drawCenteredString(
						"\u8cb4\u65b9\u306e\u65c5\u9928\u306f <co=60,100,200>"
						+ formatNumber((long) ent.visitors) + "\u4eba</co>"
						+ "\u306b\u8a2a\u554f\u3055\u308c <co=60,100,200>"
						+ ent.rank + "\u4f4d</co>\u3067\u3059", rowY);
				}

				if (state != STATE_IDLE) {
					ConnectForm.drawConnecting(g);
				}
			}
		}
		else {
			ConnectForm.drawConnecting(g);
		}

		}
		catch (Exception e) { /* 何もせずに無視 */ }
		finally {
			g.translate(0, 0);
		}
	}

	@Override
	public final boolean onEnter() throws IOException {
		super.onEnter();

		// 現在の画面からサムネイルを作成
		if (mode == 0) {
			// Renders every form to a view-sized bitmap, then scales its centered 200x200 square
			// to a 48x48 PNG. On a 240x320 view the source square starts at (20, 60).
			Image back = Image.create(gameView.getWidth(), gameView.getHeight(), false, Bitmap.Config.ARGB_8888);
			Graphics g = back.getGraphics();
			formManager.renderAll(g);
			g.release();

			Image dst = Image.create(48, 48, false, Bitmap.Config.ARGB_8888);
			g = dst.getGraphics();
			g.setFilterBitmap(true);
			g.drawScaledImage(
				back, 0.0F, 0.0F, 48.0F, 48.0F,
				(back.getWidth() - 200) / 2, (back.getHeight() - 200) / 2, 200, 200);
			g.release();

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			dst.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			screenshot = os.toByteArray();
			os.close();
			dst.dispose();
			back.dispose();
			// The stack is rendered before it is cleared, so the thumbnail shows the screen as it
			// was on entry.
			formManager.clearStack();
			
			// リロード
			startWorker(0);
		}

		// ランキングを読み込み
		else if (mode == 1) {
			startWorker(1);
		}

		// A request was just started in either mode, so the soft keys show label 0.
		applyLayoutSelection();
		return true;
	}

	@Override
	public final void setSetting(int key, int value) {
		// Mirrors getSetting: the high bits select the field and the value is stored as given. For
		// example, buttonIndex 1 selects the ranking button.
		switch (key & ~0xFFFF) {
		case ID_ENTRY_FOCUS:
			focusIndex = value; break;
		case ID_ACTION:
			buttonIndex = value; break;
		default:
			super.setSetting(key & ~0xFFFF, value); break;
		}
	}

	
	@Override
	public final boolean update(
	) throws IOException, InterruptedException {

		super.update();

		// Cleared on every update, so render starts drawing after the first frame.
		initialized = false;

		// A finished request is handled once, returning state to idle. A finished visit then
		// leaves the form and a ranking error resets it, while other outcomes fall through to
		// normal input in the same frame.
		if (state != STATE_IDLE) {
			if (state == STATE_LOADING) {

				// 通信中は待機
				applyLayoutSelection();
				// Input is ignored while loading.
				return true;
			}
			// 完了したら待機
			if (state == STATE_COMPLETE) {
				state = STATE_IDLE;
				switch (requestMode) {
				case 2:
					leaveForm();
					applyLayoutSelection();
					return true;
				}
			}
			// エラーが発生した場合
			else if (state == STATE_ERROR) {
				state = STATE_IDLE;

				// The error sub form opens in every mode, but only mode 1 also resets.
				openSubForm(SubForm.newSimpleForm(errorMessage));
				switch (mode) {
				case 1:
					reset();
					applyLayoutSelection();
					return true;
				}
			}
		}

		frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;

		data.systemResources.animations[7].update();
		data.systemResources.animations[8].update();
		
		switch (mode) {
		case 0:
			// リスト項目へのフォーカスの設定
			final int CONTROL_COUNT = 4;
			if (canvas.isKeyRepeated(131072)) {
				// Focus wraps over four controls, rows 0 to 2 and the button row 3. One step back
				// from 0 gives (0 - 1 + 4) % 4 = 3.
				focusIndex = (focusIndex - 1 + CONTROL_COUNT) % CONTROL_COUNT;
			}
			else if (canvas.isKeyRepeated(524288)) {
				focusIndex = (focusIndex + 1 + CONTROL_COUNT) % CONTROL_COUNT;
			}
			if (canvas.isKeyPressed(1048576)) {
				// On the button row, buttonIndex 0 reloads the list and 1 opens the ranking as a
				// sub form.
				if (focusIndex == 3) {
					// ボタン
					if (buttonIndex == 0) {
						startWorker(0);
					}
					else if (buttonIndex == 1) {
						openSubForm(new MatchForm((byte) 0));
					}
				}
				else {
					// A press on a vacant row is ignored. Otherwise the entry is remembered and a
					// visit request starts.
					if (focusIndex < entries.length) {
						selectedEntry = entries[focusIndex];
						startWorker(2);
					}
				}
			}
			else {
				// The soft key is checked only on frames without the action press.
				if (data.isSoftKey(1)) {
					reset();
				}
			}
			break;
		case 1:
			if (data.isSoftKey(1)) {
				reset();
			}
			break;
		}

		// Refreshed last, so a request started this frame shows label 0 at once.
		applyLayoutSelection();

		return true;
	}

	@Override
	public final boolean allowsBack() {
		return true;
	}

	@Override
	public final boolean onExit() {
		super.onExit();
		return true;
	}

	@Override
	public void run() {
		
		// Runs on the worker thread. Results are written to fields that render reads on later
		// frames.
		byte[] otherSave = null;
		
		try {
			RalrarexService service = RalrarexService.getInstance();
			
			// 未接続なら接続する
			if (! service.isConnected()) {
				service.connect(true);
			}

			// カレントのユーザデータをインサート・アップデート
			if (screenshot != null) {
				// The pending thumbnail is uploaded before any request kind, so the list reload
				// started by onEnter publishes the player's record first.
				GameDataRecord data = new GameDataRecord((byte) 0);
				data.set("v0", this.data.saveData.ids[0]);
				data.set("d0", screenshot);
				data.set("d1", RecordStore.read(0, 0));
				data.set("is_alive", 1L);
				// Title and "year,month,score,grade" as the list reads them: nickname, this month, stars, coins.
				java.util.Calendar now = java.util.Calendar.getInstance();
				data.set("s0", ralrarex.android.util.SecureString.stringOf(system.friend.MyFriend.getOrCreate().saveData.secureStrings[0]));
				// s1 is "year-1,month,values[8],values[0]". The list parses the four parts back by
				// position as year, month, score and grade, so their order must not change.
				data.set("s1", (now.get(java.util.Calendar.YEAR) - 1) + "," + now.get(java.util.Calendar.MONTH) + "," + this.data.saveData.values[8] + "," + this.data.saveData.values[0]);
				RalrarexService.saveRecord(data);
				// Cleared only after saveRecord returns, so a failed upload is sent again with the
				// next request.
				screenshot = null;
			}
			
			// 旅館一覧のロード
			if (requestMode == 0) {

				// 既知のフレンドを取得
				GameDataRecord[] omiyas = RalrarexService.queryRecords(
					"friendid, number, v0", "pid=101, ban=0, is_alive=1, reg_friend=1",
						"v0", this.data.saveData.ids[0], this.data.saveData.ids[0], "50,50");
				
				// 自分以外の旅館から最大3件をランダムに選ぶ
				{
					// Records owned by the current user keep weight 0 and are never picked.
					int pid = Integer.parseInt(service.getUserId());
					int[] weights = new int[omiyas.length];
					for (int i = 0; i < omiyas.length; i++) {
						if (omiyas[i].getPid() != pid) {
							weights[i] = 100;
						}
					}
					Vector filt = new Vector();
					// Weighted draw without replacement, where each pick zeroes its weight. With
					// five other inns the first draw is from 0 to 499, and n = 230 lands on the
					// third (cumulative 300). The loop stops once all weights are 0, so fewer than
					// rowCount inns may come back.
					for (int i = 0; i < rowCount; i++) {
						int range = 0;
						for (int j = 0; j < weights.length; j++) {
							range += weights[j];
						}
						if (range > 0) {
							int n = AppData.nextRandom(range);
							range = 0;
							for (int j = 0; j < weights.length; j++) {
								range += weights[j];
								if (n < range) {
									filt.addElement(omiyas[j]);
									weights[j] = 0;
									break;
								}
							}
						}
						else {
							break;
						}
					}
					// Each pick becomes a fresh request for the fields the list needs, carrying
					// over only pid and number.
					GameDataRecord[] filtOmiyas = new GameDataRecord[filt.size()];
					for (int i = 0; i < filt.size(); i++) {
						GameDataRecord o = (GameDataRecord) filt.elementAt(i);
						GameDataRecord d = new GameDataRecord(o.getPid(), o.getNumber());
						d.request("v1");
						d.request("s0");
						d.request("s1");
						d.request("d0");
						d.request("country");
						d.request("t_user.name");
						filtOmiyas[i] = d;
					}
					omiyas = filtOmiyas;
				}
				
				GameDataRecord[] obtained = RalrarexService.loadRecords(omiyas);
				MatchEntry[] top = new MatchEntry[obtained.length];
				for (int i = 0; i < top.length; i++) {
					GameDataRecord ent = obtained[i];
					MatchEntry m = new MatchEntry();
					m.pid = ent.getPid();
					m.number = ent.getNumber();
					m.visitors = (int) ent.getLong("v1");
					m.title = ent.getString("s0");
					m.country = ent.getString("country");
					m.userName = ent.getString("t_user.name");
					m.portrait = Image.createImage(ent.getBytes("d0"));
					// s1 must hold four comma-separated numbers. A shorter or non-numeric value
					// throws, and the load ends in STATE_ERROR.
					String[] dates = StringUtil.split(ent.getString("s1"), ",");
					m.year = Integer.parseInt(dates[0]);
					m.month = Integer.parseInt(dates[1]);
					m.score = Integer.parseInt(dates[2]);
					m.grade = Long.parseLong(dates[3]);
					top[i] = m;
				}
				// Assigned only after every record parsed, so a failed load keeps the previous
				// list.
				entries = top;
			}

			// 旅館ランキングのロード
			else if (requestMode == 1) {
				// Grouped query keyed by the user id, ordered by v1 and limited to topCount. Group
				// 0 feeds the top rows and group 1 the player's summary.
				GameDataRecord[][] omiyas = RalrarexService.queryGroupedRecords(
					service.getUserId(), "friendid, number, v1, t_user.name, s0",
						"pid=101, ban=0, is_alive=1", "v1", String.valueOf(topCount));

				for (int j = 0; j < omiyas.length; j++) {
					rankings[j] = new MatchEntry[omiyas[j].length];

					for (int i = 0; i < rankings[j].length; i++) {
						GameDataRecord ent = omiyas[j][i];
						MatchEntry m = new MatchEntry();
						rankings[j][i] = m;
						m.pid = ent.getPid();
						m.number = ent.getNumber();
						m.visitors = (int) ent.getLong("v1");
						m.userName = ent.getString("t_user.name");
						m.title = ent.getString("s0");
						// _rank comes back with each record, and render merges equal ranks.
						m.rank = (int) ent.getLong("_rank");

						if (m.userName == null)
							m.userName = "--";
					}
				}
			}

			// 訪問数をインクリメント
			else if (requestMode == 2) {
				GameDataRecord qdata = new GameDataRecord(selectedEntry.pid, selectedEntry.number);
				// v1 is set to the expression "v1+1" rather than to a value read here. The
				// returned d1 (the other player's save) is not written over this game's record 0.
				qdata.set("v1", "v1+1");
				qdata.request("d1"); qdata.request("v1");

				GameDataRecord sdata = RalrarexService.saveRecord(qdata);

				otherSave = sdata.getBytes("d1");
			}
			
			// Set only when every step succeeded. Any Throwable becomes STATE_ERROR with Http.getErrorMessage()
			// as the message.
			state = MatchForm.STATE_COMPLETE;
		}
		catch (Throwable e) {
			errorMessage = Http.getErrorMessage();
			state = MatchForm.STATE_ERROR;
			worker = null;
		}
		finally {
			worker = null;
		}
	}

	@Override
	public String toString() {
		// Includes the mode, so the ranking view prints as "MatchForm:1".
		return "MatchForm:" + mode;
	}
}
