/*
 * Shows up to six lineup apps as rows and lets the keys move a wrapping cursor over them. A touch
 * on a row sets the cursor through setSetting, with the row index in the low bits of its 0x20000
 * setting id. Key bit 20 opens the store URL in the app's third column, and soft key 1 leaves the
 * form.
 */
package system.form;

import form.MyFormBase;

import java.io.IOException;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

import main.AppData;

import surface.GameView;

import system.RalrarexText;
import system.lineup.MyLineup;

/**
 * The house-ad lineup at boot: a list of the maker's other apps. Choosing one opens its store
 * page; the back soft key closes the list.
 */
public class LineupForm extends MyFormBase {

	/**
	 * Used only by toString.
	 */
	private final int mode;

	private int cursor;

	public LineupForm(byte mode) {
		super(902);
		this.mode = mode;
	}

	@Override
	public boolean onEnter() throws IOException {
		super.onEnter();
		switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[1]);
		return true;
	}

	@Override
	public void render(Graphics g) {
		super.render(g);
		String[][] apps = MyLineup.getInstance().apps;
		g.translate((gameView.getWidth() - 240) / 2, (gameView.getHeight() - 240) / 2);
		g.setColor(Graphics.rgb(250, 244, 220));
		g.fillRect(10, 10, 220, 220);
		g.setColor(Graphics.rgb(60, 40, 20));
		g.drawString(RalrarexText.get("おすすめアプリ"), 120, 20, 2);
		// At most six rows, 30 apart from y 44, so the last ends at 44 + 5 * 30 + 26 = 220, inside
		// the panel.
		for (int i = 0; i < apps.length && i < 6; i++) {
			int y = 44 + i * 30;
			g.setColor(i == cursor ? Graphics.rgb(255, 200, 80) : Graphics.rgb(255, 255, 255));
			g.fillRect(20, y, 200, 26);
			g.setColor(Graphics.rgb(60, 40, 20));
			g.drawString(apps[i][1], 28, y + 13, 1 | 32);
			// Row type 2 is a chooser type in GameView, so a tap also clicks SELECT after the
			// press has moved the cursor.
			GameView.addTouchArea(g, 2, 20, y, 200, 26, 0x20000 | i);
		}
		g.translate(0, 0);
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		super.update();
		// Same cap of six as render, so the cursor stays on a drawn row.
		int n = Math.min(MyLineup.getInstance().apps.length, 6);
		if (canvas.isKeyRepeated(1 << 17)) {
			// Adding n - 1 instead of subtracting 1 keeps the result non-negative, e.g. cursor 0
			// of 4 rows goes to 3.
			cursor = (cursor + n - 1) % n;
		}
		if (canvas.isKeyRepeated(1 << 19)) {
			cursor = (cursor + 1) % n;
		}
		if (canvas.isKeyPressed(1 << 20)) {
			Canvas.openUrl(MyLineup.getInstance().apps[cursor][2]);
		}
		if (AppData.isSoftKey(1)) {
			return leaveForm();
		}
		return true;
	}

	@Override
	public void setSetting(int key, int value) {
		// The high 16 bits pick out the lineup rows; any other id goes to the base form.
		if ((key & 0xFFFF0000) == 0x20000) {
			cursor = value;
		} else {
			super.setSetting(key, value);
		}
	}

	@Override
	public String toString() {
		return "LineupForm:" + mode;
	}
}
