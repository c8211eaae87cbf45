/*
 * Runs the game's frame loop as a singleton: each frame waits out a time budget while pumping
 * surface events, updates the fps count and a short vibration state machine, then hands over to
 * the base loop. Between checkSubForm() calls it also remembers the previous form id and SubForm
 * state, which it uses to delay or time-stamp SubForm input.
 */
package form;

import android.os.Vibrator;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;

import main.AppData;

public class FormManager extends ralrarex.android.form.FormManager
{
	private static FormManager instance = null;
	private long lastFrameTime = System.currentTimeMillis();
	private long lastFpsTime;
	private int targetFps;
	private int fps;
	private boolean skipFrameLimit;
	private int frameCount;
	private int vibrateTicks;
	private int vibrateState;
	private int lastFormId;
	private int lastSubId;
	private int lastSubState;
	public int frameCounter;
	
	protected FormManager(){
		targetFps = 21;
		fps = 1;
		lastFormId = -1;
		lastSubId = -1;
	}

	public static FormManager getInstance() {
		if(instance == null)
			instance = new FormManager();
		return instance;
	}
	public final void setTargetFps(int p) {
		// targetFps holds one more than requested, so the default 21 reports as 20 through
		// getTargetFps() and gives a 47 ms budget (1000 / 21).
		targetFps = p + 1;
	}
	@Override
	public final void tick() {
		super.tick();
	}
	@Override
	protected final void checkSubForm() {
		super.checkSubForm();
		FormBase current = getCurrentForm();
		SubForm sub;
		switch(current.getId()){
		case 8:
			sub = (SubForm)current;
			// A SubForm that stays current in mode 0 but changes characterIndex gets a 5-tick
			// delay; arriving from form 2 in mode 0 resets lastTouchTime.
			if(current.getId() == lastFormId && sub.mode == 0 && sub.mode == lastSubId && sub.characterIndex != lastSubState)
				sub.delayTicks = 5;
			if(lastFormId == 2 && sub.mode == 0)
				sub.lastTouchTime = System.currentTimeMillis();
			lastSubId = sub.mode;
			lastSubState = sub.characterIndex;
			break;
		default:
			break;
		}
		lastFormId = current.getId();
	}
	@Override
	protected final void frameLoop()
	{
		AppData data = AppData.getInstance();
		long p = targetFps;
		data.updateFrame();
		int i = (int)(1000 / p);
		if(!skipFrameLimit)
		{
			try
			{
				SurfaceManagerBase surfacemanagerbase = Canvas.getInstance().getSurfaceManager();
				// Loops, pumping events, until the frame budget has passed; a clock that runs
				// backwards ends the wait, and any exception skips it.
				for(; 0 <= System.currentTimeMillis() - lastFrameTime && System.currentTimeMillis() - lastFrameTime < i; surfacemanagerbase.processEvents())
					Thread.sleep(0);
			}
			catch(Exception _ex) { }
		}
		long elapsed = System.currentTimeMillis() - lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		// Negative elapsed time counts as one full budget, so the vibration timer still runs down.
		if(elapsed < 0L)
			elapsed = i;
		if(System.currentTimeMillis() - lastFpsTime >= 1000L)
		{
			fps = frameCount;
			if(fps <= 0)
				fps = 1;
			frameCount = 0;
			lastFpsTime = System.currentTimeMillis();
		} else
		{
			frameCount++;
		}
		// vibrate() sets state 1; the next frame toggles vibration, then state 2 subtracts elapsed
		// ms from 30 and toggles again at zero or below.
		if(vibrateState == 1)
		{
			Canvas.toggleVibration();
			vibrateState = 2;
		} else
		if(vibrateState == 2)
		{
			vibrateTicks -= elapsed;
			if(vibrateTicks <= 0)
			{
				Canvas.toggleVibration();
				vibrateState = 0;
				vibrateTicks = 0;
			}
		}
		frameCounter = (frameCounter + 1) % 0x7fffffff;
		super.frameLoop();
	}
	public final void vibrate()
	{
		vibrateState = 1;
		vibrateTicks = 30;
		((Vibrator)IApplication.getInstance().getSystemService("vibrator")).vibrate(30L);
	}
	public final int getTargetFps() {
		return targetFps - 1;
	}
	@Override
	protected final boolean confirmExit() {
		Dialog d = new Dialog(3, "确认");
		d.setMessage("结束游戏");
		return d.show() == 4;
	}
	
	
}
