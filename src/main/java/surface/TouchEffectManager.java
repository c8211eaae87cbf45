/*
 * Keeps one list of live TouchEffect objects shared by all surfaces. Every method is synchronized,
 * so adding from touch handling and drawing or updating each frame never see the list mid-change.
 * addEffect creates and initialises an effect, and draw paints effects in insertion order. update
 * advances the effects and drops those that report they are done, and reset drops one surface's
 * effects.
 */
package surface;

import java.util.ArrayList;

import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.ui.Graphics;

/**
 * Holds the running touch effects of all surfaces; touch handlers add them, SurfaceManager.draw
 * draws and advances them every frame.
 */
public class TouchEffectManager {

	protected static TouchEffectManager instance;

	protected final ArrayList<TouchEffect> effects = new ArrayList<TouchEffect>();

	private TouchEffectManager() {
	}

	public static synchronized TouchEffectManager getInstance() {
		if (instance == null) {
			instance = new TouchEffectManager();
		}
		return instance;
	}

	/**
	 * Drops every effect shown on the given surface.
	 */
	public final synchronized void reset(SurfaceBase surface) {
		// Walked from the end so a removal does not shift entries still to be visited.
		for (int i = effects.size() - 1; i >= 0; --i) {
			if (effects.get(i).surfaceBase == surface) {
				effects.remove(i);
			}
		}
	}

	public final synchronized void addEffect(SurfaceBase surface, int type, float offsetX, float offsetY,
			TouchComponent component, Object data) {
		TouchEffect effect = new TouchEffect();
		effect.init(surface, type, offsetX, offsetY, component, data);
		effects.add(effect);
	}

	public final synchronized void draw(Graphics g) {
		for (int i = 0; i < effects.size(); ++i) {
			effects.get(i).draw(g);
		}
	}

	/**
	 * Advances every effect and removes those that have ended.
	 */
	public final synchronized void update() {
		for (int i = effects.size() - 1; i >= 0; --i) {
			// An update result of true marks the effect as finished.
			if (effects.get(i).update()) {
				effects.remove(i);
			}
		}
	}
}
