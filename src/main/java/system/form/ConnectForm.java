/*
 * Blocking overlay form that dims the screen and shows an animated connecting label. update polls
 * the static checked flag every frame and leaves the form once it is true. The flag is volatile,
 * so a write from another thread is seen by the form loop.
 */
package system.form;

import form.MyFormBase;

import java.io.IOException;

import ralrarex.android.ui.Graphics;

import system.RalrarexText;

/**
 * The "connecting" screen shown over the game while the billing check runs. It takes all input
 * and closes once the check sets checked.
 */
public class ConnectForm extends MyFormBase {

	/** Set by the billing check when it is done (cleared when it starts). */
	public static volatile boolean checked;

	public ConnectForm() {
		super(903);
	}

	/** Draws the connecting box over a 240 by 240 frame at the origin. */
	public static void drawConnecting(Graphics g) {
		g.setColor(0x80000000);
		g.fillRect(0, 0, 240, 240);
		g.setColor(Graphics.rgb(40, 40, 64));
		g.fillRoundRect(50, 100, 140, 40, 8);
		g.setColor(Graphics.rgb(255, 255, 255));
		// Cycles 0 to 3 every 300 ms, e.g. 900 ms after a multiple of 1200 ms gives three dots.
		int dots = (int) (System.currentTimeMillis() / 300 % 4);
		g.drawString(RalrarexText.get("通信中") + "...".substring(0, dots), 120, 120, 2 | 32);
	}

	@Override
	public void render(Graphics g) {
		super.render(g);
		// Centres the 240 by 240 frame, e.g. a view 320 units wide gives an x offset of 40.
		g.translate((gameView.getWidth() - 240) / 2, (gameView.getHeight() - 240) / 2);
		drawConnecting(g);
		g.translate(0, 0);
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		super.update();
		if (checked) {
			return leaveForm();
		}
		return true;
	}
}
