/*
 * Reaches stage 1-1 through the UI, then uses reflection to read TouchEffectManager's private
 * effects list and GamePad's private onTouch and toggled. Tapping the pause button must pause the
 * game and add an effect that is gone 3 seconds later. Synthetic TouchEvents then press and
 * release the key of component 3, switch the pad state and toggle its overlay. Every onTouch call
 * goes through onGame, so it runs between frames on the game thread.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.GameForm;
import main.AppData;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import surface.GamePad;
import surface.TouchEffectManager;

/** Job: pad and touch effects. A tapped sprite button (pause) shows a press effect that ends; the pad keys press, switch layout, toggle overlays. */
@RunWith(RobolectricTestRunner.class)
public class GamePadTest {

  @Test
  public void tapShowsPressEffect() throws Exception {
    Player p = new Player();
    p.start();
    PlayStageTest.toGame(p);
    p.step("drag 160 367 200 440");
    Field f = TouchEffectManager.class.getDeclaredField("effects");
    f.setAccessible(true);
    // The live list object is kept, so the later checks see the manager's current contents.
    List<?> effects = (List<?>) f.get(TouchEffectManager.getInstance());
    p.step("tap 265 15");
    assertTrue(GameForm.paused);
    assertTrue(!effects.isEmpty());
    p.idle(3000);
    assertTrue(effects.isEmpty());
    // The pad's own keys (no layout of the first commit registers them): press/release, layout, overlay.
    GamePad pad = GamePad.getInstance();
    Method touch = GamePad.class.getDeclaredMethod("onTouch", TouchEvent.class);
    touch.setAccessible(true);
    Field toggled = GamePad.class.getDeclaredField("toggled");
    toggled.setAccessible(true);
    touch(pad, touch, 3, 0);
    p.idle(300);
    // event() gives key code 16, and the canvas must report that key as down in bit 1 << 16
    // (65536).
    assertTrue(Canvas.getInstance().isDown(1 << 16));
    // Action 6 on the same component must end the press that action 0 began.
    touch(pad, touch, 3, 6);
    p.idle(300);
    assertTrue(!Canvas.getInstance().isDown(1 << 16));
    PlayStageTest.onGame(() -> {
      try {
        // Component 13 with action 5 must set the pad state to 1, and save value 15 must record
        // the same 1.
        touch.invoke(pad, event(13, 5));
        assertEquals(1, pad.getState());
        assertEquals(1, AppData.getInstance().saveData.values[15]);
        // Component 11 must flip toggled and also add a touch effect.
        touch.invoke(pad, event(11, 5));
        assertTrue(toggled.getBoolean(pad));
        assertTrue(!effects.isEmpty());
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    });
    p.stop();
  }

  static void touch(GamePad pad, Method touch, int id, int action) throws Exception {
    PlayStageTest.onGame(() -> {
      try {
        touch.invoke(pad, event(id, action));
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Only the action, the component id and key code 16 are filled in; every other field keeps
   * TouchEvent's default.
   */
  static TouchEvent event(int id, int action) {
    TouchEvent e = new TouchEvent();
    e.action = action;
    e.component = new TouchComponent();
    e.component.id = id;
    e.component.keyCode = 16;
    return e;
  }
}
