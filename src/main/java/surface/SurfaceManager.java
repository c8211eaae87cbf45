/*
 * Owns the game view, gamepad and banner surfaces and sizes them whenever the screen changes. init
 * runs once: it records the screen shape, loads surface images from an archive and registers the
 * three surfaces. onResize prepares the canvas, scales the view and pad, marks the pad ready, lays
 * it out, refreshes the forms and fixes the layout. It then fits the view and pad to the final
 * view size and docks the banner at the bottom. Drawing clears to black, draws the surfaces and
 * then the touch effects, and draws the overlay only while the pad's toggle is on.
 */
package surface;

import form.FormManager;

import ralrarex.android.io.Storage;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.JarInflater;

import main.AppData;

import system.surface.GameBanner;

public class SurfaceManager extends SurfaceManagerBase {

	static protected SurfaceManager instance;

	static public GameView        gameView;

	static public GamePad         gamePad;

	static public GameBanner      gameBanner;

	protected boolean portrait;

	public static void init() {
		if (instance == null) {
			instance = new SurfaceManager();
			IApplication app = IApplication.getInstance();
			if (!app.isRotated()) {
					// The flag is true when an unrotated screen is wider than tall, or a rotated
					// one is taller than wide.
					instance.portrait = (app.getScreenWidth() <= app.getScreenHeight()) ? false : true;
			} else {
					instance.portrait = (app.getScreenWidth() >= app.getScreenHeight()) ? false : true;
			}
			Canvas.getInstance().setSurfaceManager(instance);
			JarInflater jar = null;
			try {
				// A failed archive load is swallowed, and the surfaces are still registered below.
				jar = new JarInflater(Storage.readFile("system.dat"));
				GameView.loadImages(jar);
				GamePad.loadImages(jar);
			} catch (Exception ex) {
				;
			} finally {
				if (jar != null) {
					jar.close();
				}
			}
			instance.surfaces.add(gameView = GameView.getInstance());
			instance.surfaces.add(gamePad  = GamePad.getInstance());
			// The house-ad / AdMob strip goes last, over the bottom of the view.
			instance.surfaces.add(gameBanner = GameBanner.getInstance());
		}
	}

	private SurfaceManager() {
	}

	@Override
	public final void onResize() {
		AppData data = AppData.getInstance();
		Canvas canvas = Canvas.getInstance();
		TouchEffectManager effectManager = TouchEffectManager.getInstance();

		FormManager fm = FormManager.getInstance();
		fm.getForm(0);

		if (!canvas.isSurfaceReady()) {
			canvas.prepareSurface();
		}

		if (!canvas.isBufferReady()) {
			canvas.prepareBuffer();
		}

		IApplication app = IApplication.getInstance();
		int w = app.getScreenWidth();
		int h = app.getScreenHeight();
		int aw = Canvas.getViewWidth();
		int ah = canvas.getViewHeight();
		// True when the screen shape differs from the one recorded at init; ah then takes the view
		// width, otherwise w takes the screen height.
		if (!portrait && (!app.isRotated() ? w > h : w < h) || portrait && (!app.isRotated() ? w < h : w > h)) {
			ah = aw;
		} else {
			w = h;
		}
		int std = app.getScale();
		// Scale 200 gives padW 480 and a pad scale of 150, matching the GamePad constructor.
		int padW = std * 240 / 100;
		gameView.setScale(std);
		gamePad.setScale(padW * 100 / 320);

		// Sizes from before this resize, compared at the end to decide which touch effects to
		// reset.
		int vw = gameView.getWidth();
		int vh = gameView.getHeight();
		int pw = gamePad.getWidth();
		int ph = gamePad.getHeight();

		int gvd = gameView.getScale();
		int gpd = gamePad.getScale();
		gameView.setSize(240*gvd/100, 240*gvd/100);
		gamePad.setSize(gameView.getWidth(), ah);

		// A pad scale of 150 gives thresholds of 240 and 60, so flat needs at least 240 pixels
		// beside the view.
		int flatPadCondition = gpd * 160 / 100;
		int flatLayoutCondition = gpd * 40 / 100;
		boolean flat = (w - gameView.getHeight()) >= flatLayoutCondition;
		flat = ((w - gameView.getHeight()) >= flatPadCondition && flat);
		gamePad.getState();
		if (flat && data.saveData != null && data.saveData.values != null) {
			int[] values = data.saveData.values;
		}

		// The pad must be in state 2 before it is laid out.
		if ( 2 != gamePad.getState() ) {
			gamePad.setStateReady();
		}
		gamePad.layout();
		fm.refresh();
		if (true != canvas.isLayoutFixed()) {
			canvas.fixLayout();
		}

		// These sizes, from the fixed view, replace the earlier provisional ones.
		w = Canvas.getViewWidth();
		h = canvas.getViewHeight();
		gameView.setSize(w, h);
		gameView.setX(0);
		gamePad.setSize(w, h);
		gamePad.setX((w - gamePad.getWidth()) / 2);
		if (gameView.getY() < 0) {
			gameView.setX(gameView.getMinX());
		}
		// 320x50 banners, scaled to the view width, at the bottom.
		gameBanner.setSize(w, w * 50 / 320);
		gameBanner.setY(h - gameBanner.getHeight());


		// Touch effects belonging to a surface are reset only when that surface's size changed.
		if (pw != gamePad.getWidth() || ph != gamePad.getHeight()) {
			effectManager.reset(gamePad);
		}
		if (vw != gameView.getWidth() || vh != gameView.getHeight()) {
			effectManager.reset(gameView);
		}
	}

	@Override
    public final void draw(Graphics g) {
		Canvas canvas = Canvas.getInstance();
		TouchEffectManager effectManager = TouchEffectManager.getInstance();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, Canvas.getViewWidth(), canvas.getViewHeight());
		super.draw(g);
		// Effects are drawn over all surfaces, then advanced one step.
		effectManager.draw(g);
		effectManager.update();
	}
	@Override
	public final void drawOverlay(Graphics g) {
		// The overlay draws only while the pad toggle is on and either the pad or the view is
		// active.
		if (gamePad.toggled) {
			if (gamePad.isActive()) {
				super.drawOverlay(g);
			} else if (gameView.isActive()) {
				super.drawOverlay(g);
			}
		}
	}
}
