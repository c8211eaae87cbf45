/*
 * Draws every entered form each frame and turns touches into form settings, key clicks and press
 * effects. draw() clears the sprite-area list and renders the forms bottom to top. It switches
 * registering on only for the last form, so the static addTouchArea helpers called from render()
 * record areas of the top form alone, shifted by the Graphics translation. onTouch lets the
 * current form accept the event first. It then applies the touched area's value and, for a tap on
 * a registered sprite area, starts a press effect through TouchEffectManager. Areas are valid only
 * for the frame that registered them.
 */
package surface;

import java.util.ArrayList;

import android.content.Context;

import form.FormManager;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Seb;
import ralrarex.android.util.JarInflater;

import main.AppData;

/**
 * Singleton game surface: draws the form stack and passes touches on its areas to the current
 * form. Forms register their touch areas from render() through the static helpers, in the
 * coordinates of the Graphics' current translation.
 */
public class GameView extends SurfaceBase {

	/** Key number of SELECT, sent by areas registered without a value. */
	protected static final int KEY_SELECT = 20;

	/** Area types whose tap also chooses the entry its press selected (title rows, list rows, stages, areas). */
	protected static final int[] CHOOSER_TYPES = { 0, 2, 3, 11, 28, 29, 30 };

	/**
	 * Created lazily by getInstance; every static helper reaches the view through it.
	 */
	protected static GameView instance;

	protected Canvas canvas;

	/** Read by the toast tasks. */
	Context context;

	String toastMessage;

	/** True while the top form renders; only its areas are registered. */
	protected boolean registering;

	/** Sprite areas of this frame: {Seb, Integer frame, int[]{type, value, x, y}}, for press effects. */
	protected final ArrayList<Object[]> spriteAreas = new ArrayList<Object[]>();

	/**
	 * system.dat holds nothing for the game view: the forms draw from their own resource sets.
	 */
	public static void loadImages(JarInflater jar) {
	}

	/**
	 * Private, so getInstance is the only way to create the view; the scale is read from the
	 * application once, here.
	 */
	private GameView() {
		IApplication application = IApplication.getInstance();
		context = application;
		canvas = Canvas.getInstance();
		setScale(application.getScale());
	}

	/**
	 * Created on first call and reused afterwards.
	 */
	public static GameView getInstance() {
		if (instance == null) {
			instance = new GameView();
		}
		return instance;
	}

	/** An area without a value sends SELECT. */
	public static void addTouchArea(Graphics g, int type, int x, int y, int w, int h) {
		addTouchArea(g, type, x, y, w, h, KEY_SELECT, null);
	}

	public static void addTouchArea(Graphics g, int type, int x, int y, int w, int h, int value) {
		addTouchArea(g, type, x, y, w, h, value, null);
	}

	/**
	 * value below 0x10000 is a key number, otherwise a setting id (tag | index) for the form's
	 * setSetting.
	 */
	public static void addTouchArea(Graphics g, int type, int x, int y, int w, int h, int value, TouchOption option) {
		GameView view = getInstance();
		// Outside the top form's render, registering is false and the call is dropped, so lower
		// forms may call these helpers without receiving input.
		if (view.registering) {
			if (option != null && option.bounds != null) {
				// The clip rectangle is in the form's units too.
				int[] b = option.bounds;
				// The shifted bounds are stored back into the caller's option, e.g. bounds {5, 5,
				// 50, 20} under a translation of (40, 0) become {45, 5, 50, 20}.
				option.bounds = new int[] { g.getTranslateX() + b[0], g.getTranslateY() + b[1], b[2], b[3] };
			}
			// The area is kept in view coordinates: e.g. x 20 drawn under a translation of 40 is
			// registered at 60.
			view.addTouchComponent(type, g.getTranslateX() + x, g.getTranslateY() + y, w, h, value, option);
		}
	}

	public static void addTouchArea(Graphics g, int type, int x, int y, Seb seb, int frame, int value) {
		addTouchArea(g, type, x, y, seb, frame, value, null);
	}

	/**
	 * The area is the bounds of the sprite frame drawn at (x, y); a tap on it shows the frame as a
	 * press effect.
	 */
	public static void addTouchArea(Graphics g, int type, int x, int y, Seb seb, int frame, int value, TouchOption option) {
		// getRect gives the frame's offset from the draw point and its size as {dx, dy, w, h}, so
		// the area covers only the frame's drawn rectangle.
		short[] rect = seb.getRect(frame);
		addTouchArea(g, type, x + rect[0], y + rect[1], rect[2], rect[3], value, option);
		GameView view = getInstance();
		if (view.registering) {
			// Stores the draw point rather than the rect origin, together with type and value;
			// onTouch finds this entry by type and value and draws the frame at that point.
			view.spriteAreas.add(new Object[] { seb, Integer.valueOf(frame),
					new int[] { type, value, g.getTranslateX() + x, g.getTranslateY() + y } });
		}
	}

	/**
	 * Draws the sprite frame at (x, y) and makes it a touch area.
	 */
	public static void drawSprite(Graphics g, int type, int x, int y, Seb seb, int frame, int value) {
		short[] rect = seb.getRect(frame);
		// Drawn at the rect origin with the rect size; the untouched (x, y) then goes to
		// addTouchArea, which adds the rect offset itself.
		AppData.getInstance().drawSeb(g, x + rect[0], y + rect[1], seb, frame, rect[2], rect[3]);
		addTouchArea(g, type, x, y, seb, frame, value, null);
	}

	/**
	 * The whole view sends SELECT, e.g. to advance a message.
	 */
	public static void addFullTouch(int type) {
		GameView view = getInstance();
		if (view.registering) {
			// Covers (0, 0) to the layout width and height in view units, ignoring any current
			// translation.
			view.addTouchComponent(type, 0, 0, view.getWidth(), view.getHeight(), KEY_SELECT, null);
		}
	}

	/** The whole view with the option's flags as its type. */
	public static void setTouchOption(TouchOption option) { addFullTouch(option.flags); }

	/**
	 * Asks for the forms to be drawn again for some frames; the view is drawn every frame, so the
	 * request is always met.
	 */
	public static void requestRedraw(int frames) {
	}

	/** Reference height of the 240 x 240 layout. */
	public final int getBaseHeight() {
		return 240;
	}

	/**
	 * Width in layout units (the surface's px at its scale); forms lay out against this.
	 */
	@Override
	public final int getWidth() {
		// E.g. a 480 px surface at scale 200 gives 240 units; integer division drops any
		// remainder.
		return super.getWidth() * 100 / getScale();
	}

	@Override
	public final int getHeight() {
		return super.getHeight() * 100 / getScale();
	}

	/** Leftmost x of the view: it starts at the screen's left edge. */
	public final int getMinX() {
		return 0;
	}

	/**
	 * Renders every entered form, bottom to top; each form decides itself whether it shows under
	 * the one above.
	 */
	@Override
	public final void draw(Graphics g) {
		FormManager fm = FormManager.getInstance();
		// Cleared before rendering, so onTouch matches only sprite areas of the most recently
		// drawn frame.
		spriteAreas.clear();
		int count = fm.getFormCount();
		for (int i = 0; i < count; ++i) {
			FormBase form = fm.getForm(i);
			// Forms in any state other than 1 are neither rendered nor allowed to register areas.
			if (form != null && form.getState() == 1) {
				// Only index count - 1, the top of the stack, registers touch areas.
				registering = (i == count - 1);
				try {
					form.render(g);
				} finally {
					// Reset in finally so an exception thrown from render cannot leave registering
					// on for later helper calls.
					registering = false;
				}
			}
		}
	}

	/**
	 * The current form sees the touch first; when it returns true the area's value applies: a
	 * press on a setting id sets it, a tap on a key number clicks that key, and a tap on a
	 * chooser area clicks SELECT.
	 */
	@Override
	protected final void onTouch(TouchEvent evt) {
		FormBase form = FormManager.getInstance().getCurrentForm();
		// With no current form, or when the form declines the event, nothing below is applied.
		if (form == null || !form.onTouch(evt)) {
			return;
		}
		TouchComponent component = evt.component;
		TouchOption option = evt.option;
		int value = component.value;
		// On action 0 an option id of 0x10000 or more is set first, with its low 16 bits as the
		// value, e.g. 0x20003 sets 3.
		if (evt.action == 0 && option.id >= 0x10000) {
			form.setSetting(option.id, option.id & 0xFFFF);
		}
		if (option.slider) {
			// The slider reports a level 0..5 from the touch position on its track.
			int level = Math.max(0, Math.min(5, ((int) evt.x - option.trackX) * 6 / Math.max(1, option.trackWidth)));
			// Only actions 0 and 7 send the level, OR-ed into the area value as the key; slider
			// touches never reach the key or effect handling below.
			if (evt.action == 0 || evt.action == 7) {
				form.setSetting(value | level, level);
			}
			return;
		}
		if (evt.action == 0) {
			// Action 0 applies only setting ids; key numbers are clicked on action 5.
			if (value >= 0x10000) {
				form.setSetting(value, value & 0xFFFF);
			}
		} else if (evt.action == 5) {
			if (value < 0x10000) {
				canvas.clickKey(value);
			} else {
				// A setting-id tap on a chooser type also clicks SELECT, so the press selects the
				// entry and the tap confirms it; LineupForm's rows (type 2) rely on this.
				for (int i = 0; i < CHOOSER_TYPES.length; ++i) {
					if (CHOOSER_TYPES[i] == component.id) {
						canvas.clickKey(KEY_SELECT);
					}
				}
			}
			// The first sprite area with the same type and value gets press effect type 4 at its
			// stored draw point, carrying the sprite and frame.
			for (int i = 0; i < spriteAreas.size(); ++i) {
				Object[] area = spriteAreas.get(i);
				int[] spec = (int[]) area[2];
				if (spec[0] == component.id && spec[1] == value) {
					TouchEffectManager.getInstance().addEffect(this, 4, spec[2], spec[3], component,
							new Object[] { area[0], area[1] });
					break;
				}
			}
		}
	}
}
