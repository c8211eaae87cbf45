/*
 * Runs the boot screen. onEnter creates save records on first run, loads the loading-screen art
 * and starts a loader thread. That thread (run) does save bookkeeping, loads resources, connects
 * the service, optionally waits, then sets state 4. update, on the frame loop, shows errors in
 * state 3, decides on an interstitial ad in state 4 and opens the title form in state 5. render
 * draws the loading screen. state, frame, progress and waitFrames are shared between the loader
 * thread and the frame loop.
 */
package form;

import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;
import main.RecordStoreResume;
import main.Util;

import system.RalrarexService;

public class BootForm extends MyFormBase implements Runnable {
	/**
	 * Set from Util.nextRandom(101) in onEnter; an ad is only considered when it is at least 35.
	 */
	public static int adChance = 0;

	/**
	 * Indexed by state (0 to 5); each pair picks the two soft-key labels that enterState passes to
	 * switchForm.
	 */
	private static final int[][] stagePairs = new int[][] {
			{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, };
	private static String[] marketUrls = new String[] {
			"market://details?id=com.example.game1&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dschool1_ja_title%26utm_campaign%3Dbanner",
			"market://details?id=com.example.game2&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dschool1_ja_title%26utm_campaign%3Dbanner",
			"market://details?id=com.example.game3&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dschool1_ja_title%26utm_campaign%3Dbanner",
			"market://details?id=com.example.game4&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dschool1_ja_title%26utm_campaign%3Dbanner",
			"market://details?id=com.example.game5&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dschool1_ja_title%26utm_campaign%3Dbanner",
			"market://details?id=com.example.game6&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dschool1_ja_title%26utm_campaign%3Dbanner", };
	/**
	 * 0 boot bookkeeping, 1 loading, 2 authenticating, 3 error, 4 ad decision, 5 waiting for the
	 * ad before the title form.
	 */
	private int state;
	/**
	 * Cycles 0 to 15 in update and sets how many dots render adds to the loading text.
	 */
	private int frame;
	boolean adDone = false;
	private ResourceManager resources;
	private int drawCount;
	/**
	 * Countdown of 50 ms steps after loading; while it is above zero, render shows no dots and a
	 * fixed character frame.
	 */
	private int waitFrames;
	private int progressMax;
	private int progress;
	private SubForm errorForm;
	private byte[] bootData;
	private String errorMessage;
	private Exception error;
	private Thread loaderThread;

	public BootForm() {
		super(0);
	}

	private void drawLoading(Graphics graphics, String str) {
		// The modulo keeps the counter from wrapping to a negative value, which would break the
		// frame alternation below.
		drawCount = (drawCount + 1) % Integer.MAX_VALUE;
		graphics.setColor(Graphics.rgb(208, 217, 240));
		graphics.fillRect(0.0F, 0.0F, gameView.getWidth(), gameView.getHeight());
		for (int x = 0; x < gameView.getWidth(); x += 30) {
			resources.draw(graphics, x, 0.0F, 0);
		}
		for (int x = 0; x < gameView.getWidth(); x += 62) {
			resources.draw(graphics, x, 40.0F, 3);
			resources.draw(graphics, x, gameView.getHeight() - 71, 3);
		}
		if (formManager.getState() == 1) {
			if (waitFrames > 0) {
				resources.drawFrame(graphics, 120.0F, 180.0F, 2, 2);
			} else {
				// Alternates frames 0 and 1 every four draws.
				resources.drawFrame(graphics, 120.0F, 180.0F, 2, (drawCount / 4) % 2);
			}
			resources.drawFrame(graphics, 120.0F, 105.0F, 5, 0);
			// Progress is scaled to 0 to 1000, so 3 of 5 steps gives 600.
			AppData.drawGauge(graphics, resources.animations[4], resources.images, AppData.atMost(
					(progress * 1000) / progressMax, 1000));
			graphics.setColor(Graphics.rgb(32, 158, 219));
			graphics.drawOutlinedString(str, 90.0F, 90.0F, Graphics.rgb(255, 255, 255), 1);
		}
		resources.drawFrame(graphics, 120.0F, gameView.getHeight() - 100, 1, 0);
	}

	private void enterState(int newState) {
		int[] pair = BootForm.stagePairs[newState];
		// Resetting frame here restarts the dot animation for each new state.
		switchForm(AppData.softKeyLabels[pair[0]], AppData.softKeyLabels[pair[1]]);
		this.state = newState;
		this.frame = 0;
	}

	@Override
	public final void render(Graphics g) {
		super.render(g);
		if (this.state != 0) {
			if (this.state == 1) {
				String message = Language.translate("汉化组卖萌中");
				int l = 4;
				// One dot per four frames past 4, so frame 13 adds dots at l = 4, 8 and 12 for
				// three dots; frame tops out at 15, so three is the most.
				while (l < this.frame && this.waitFrames == 0) {
					message += ".";
					l += 4;
				}
				this.drawLoading(g, message);
			} else if (this.state == 2) {
				String str = Language.translate("認証中");
				int j = 4;
				while (j < this.frame && this.waitFrames == 0) {
					str += ".";
					j += 4;
				}
				this.drawLoading(g, str);
			}
		}
		g.translate(0, 0);
	}

	@Override
	public final boolean allowsBack() {
		return true;
	}

	@Override
	public final boolean onEnter() throws IOException {
		super.onEnter();
		this.data = AppData.getInstance();
		this.canvas = Canvas.getInstance();
		this.formManager = FormManager.getInstance();
		// On first run, creates five empty records in store 0, then initializes and saves the
		// data.
		if (!this.data.hasSaveData()) {
			RecordStore.initialize();
			RecordStore store = null;
			try {
				store = RecordStore.open(0);
				store.addRecord();
				store.addRecord();
				store.addRecord();
				store.addRecord();
				store.addRecord();
			} finally {
				// closeAll only runs if open succeeded.
				if (store != null) {
					RecordStore.closeAll();
				}
			}
			this.data.initialize();
			this.data.save();
		}
		// Drawn once per boot, so every ad check in this boot uses the same value.
		BootForm.adChance = Util.nextRandom(101);
		RalrarexService.getInstance().init("primary.example",
				"secondary.example", this.data.saveData.ids[1]);

		this.canvas.resetState();
		this.canvas.clearKeys();
		this.canvas.resetView();
		this.resources = new ResourceManager().initialize();
		this.resources.load(Storage.readFile("load.dat"));
		this.drawCount = 0;
		this.waitFrames = 0;
		this.canvas.requestRedraw();
		this.enterState(0);
		this.errorMessage = null;
		bootData = null;
		// The thread runs run(), which reads state set just above by enterState(0).
		loaderThread = new Thread(this);
		loaderThread.start();
		return true;
	}

	@Override
	public final boolean onExit() {
		super.onExit();
		if (resources != null) {
			resources.release();
		}
		resources = null;
		return true;
	}

	@Override
	public void run() {
		// Six steps is the initial gauge size; the loading branch resets it to five.
		progressMax = 6;
		progress = 0;
		try {
			if (state == 0) {
				try {
					// Raises values[0] to at least 100.
					if (data.saveData.values[0] < 100) {
						data.saveData.values[0] = 100;
						data.save();
					}
					// Flag 8192 marks that the first boot was counted. Later boots increment
					// values[10] modulo 2147483647 to stay in int range, and they count a boot
					// when the old value is a multiple of 10, such as 0, 10 or 20.
					if (!data.hasFlag(8192)) {
						Config.trackCount("first_boot_100");
						data.setFlag(8192);
					} else {
						long l = data.saveData.values[10];
						data.saveData.values[10] = (int) ((data.saveData.values[10] + 1L) % 2147483647L);
						if (l % 10L == 0L) {
							Config.trackCount("boot_par_10_100");
						}
					}

					data.save();
					enterState(1);
				} catch (Exception e) {
					error = e;
					errorMessage = "読み込みに失敗しました。";
					enterState(3);
					return;
				}
			}
			// Stores the server reply in bootData for the wait check below and sets values[5] to
			// 30.
			if (state == 2) {
				try {
					bootData = AppData.request("-1", "0");
					data.saveData.values[5] = 30;
					data.save();
					enterState(1);
				} catch (Exception e) {
					error = e;
					errorMessage = AppData.getErrorMessage();
					enterState(3);
					return;
				}
			}
			if (state == 1) {
				try {
					progressMax = 5;
					progress = 0;

					// Each resource set is released before it is replaced, so a repeated boot does
					// not keep the old set loaded.
					if (data.systemResources != null) {
						data.systemResources.release();
					}
					data.systemResources = new ResourceManager().initialize();
					data.systemResources.load(RecordStore.read(1, 1));
					AppData.setupResources(data.systemResources);

					progress++;
					if (data.gameResources != null) {
						data.gameResources.release();
					}
					data.gameResources = new ResourceManager().initialize();
					data.gameResources.load(RecordStore.read(1, 0));
					AppData.setupResources(data.gameResources);
					progress++;

					RecordStore.read(1, 8);
					progress++;

					if (data.extraResources != null) {
						data.extraResources.release();
					}
					data.extraResources = null;
					data.extraResources = new ResourceManager().initialize();

					data.extraResources.load(AppData.resourceNames[1][9]);
					progress++;
					// Images whose index is in activeIndices get mode 0 and are prepared at once;
					// all others get mode 1.
					for (int i = 0; i < data.extraResources.images.length; i++) {
						if (Util.indexOf(AppData.activeIndices, i) == -1) {
							data.extraResources.images[i].setMode(1);
						} else {
							data.extraResources.images[i].setMode(0);
							data.extraResources.images[i].prepare();
						}
					}
					progress++;
					RecordStore.setResume(new RecordStoreResume());

					// Decrements the counter that the authentication branch sets to 30.
					data.saveData.values[5] = data.saveData.values[5] - 1;
					data.save();
				} catch (Exception e) {
					error = e;
					Log.print(error + "");
					errorMessage = "読み込みに失敗しました。";
					enterState(3);
					return;
				}
			}

			try {
				RalrarexService.getInstance().connect();
				// If the form manager reports state 0 after connecting, the thread ends without
				// reaching state 4.
				if (formManager.getState() == 0) {
					return;
				}
			} catch (Exception e) {
				error = e;
				errorMessage = Http.getErrorMessage();
				enterState(3);
				return;
			}
			try {
				// Ten 50 ms steps is about half a second. A second line of bootData above 100, for
				// example "150", skips the wait, and a parse failure also skips it.
				waitFrames = 10;
				if (bootData != null) {
					int len = Integer
							.parseInt(StringUtil.split(new String(bootData), "\n")[1]);
					if (len > 100) {
						waitFrames = 0;
					}
				}
			} catch (Exception e) {
				waitFrames = 0;
			}
			while (waitFrames > 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				waitFrames--;
				// Pressing key 1048576 ends the wait early.
				if ((canvas.isKeyPressed(1048576))) {
					waitFrames = 0;
				}
			}
			enterState(4);
		} finally {
			// Cleared on every exit path, including the early returns on error.
			loaderThread = null;
		}
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean ret = true;
		// update super
		super.update();
		// 调试功能开启关闭开关
		if (this.canvas.isKeyPressed(2)) {
			// Key 2 toggles the debug flag on every frame where it reads as pressed.
			Config.debugEnabled = !Config.debugEnabled;
		}
		this.frame = (this.frame + 1) % 16;
		// Without system resources, the error is shown in a plain dialog. Otherwise a sub-form is
		// opened once, later frames pass input to the form manager, and key 0x800 opens a form
		// built from the stored exception.
		if (this.state == 3) {
			if (this.errorForm == null) {
				if (this.data.systemResources == null) {
					Dialog dialog = new Dialog(0, "ｴﾗｰ");
					dialog.setMessage(this.errorMessage);
					dialog.show();
					return ret;
				}
				this.errorForm = SubForm.newSimpleForm(this.errorMessage);
				ret = this.formManager.openSubForm(this.errorForm);
				return ret;
			}
			this.formManager.process();
			if ((this.canvas.getKeyState() & 0x800) != 0) {
				this.formManager.openSubForm(new SpForm(this.error));
				return ret;
			}

			return ret;
		}

		if (this.state == 4) {
			// Ads need flag 65536, which is only set once a boot reaches the title form, so the
			// first boot shows none; they also need adChance of at least 35, the app's permission
			// and a zero from nextRandom(1).
			if (this.data.hasFlag(65536)&& 35 <= BootForm.adChance&& this.app.canShowAds() && Util.nextRandom(1) == 0) {
				interstitialAd = new InterstitialAd(this.app);
				interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				interstitialAd.setAdListener(new AdCallback(new AdLoader(this)));
				interstitialAd.loadAd();
				// runs on the UI thread and lets the boot sequence continue
				IApplication.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						showInterstitial();
						adDone = true;
					}
				});
			} else {
				adDone = true;
			}
			// State 5 waits for adDone, which the posted runnable sets after showInterstitial
			// returns, and the ad listener on a failed load or a close.
			enterState(5);
		} else if (this.state == 5
				&& adDone ) {
			// Setting the flag here lets later boots pass the first ad condition.
			if (!this.data.hasFlag(65536)) {
				this.data.setFlag(65536);
			}
			this.formManager.changeForm(this.data.titleForm);
		}
		// Paces the frame loop at roughly 50 ms per update.
		Thread.sleep(50L);

		return ret;
	}

	/**
	 * Shows the ad only if it has finished loading when the posted runnable runs; otherwise
	 * nothing is shown.
	 */
	public void showInterstitial() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	public String toString() {
		return "BootForm:" + this.state;
	}

	/**
	 * Created in update when state 4 decides to show an ad.
	 */
	InterstitialAd interstitialAd;
}
