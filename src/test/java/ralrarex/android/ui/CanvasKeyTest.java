/*
 * Checks the per-frame key state of the shared Canvas. clickKey, pressKey and releaseKey take a
 * key code, and each updateKeys call advances one frame. After that, isKeyPressed, isKeyRepeated
 * and isDown are read by key bit.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasKeyTest {

  /**
   * The bit of key code 20, the code every call below uses.
   */
  private static final int SELECT = 1 << 20;

  private final Canvas canvas = Canvas.getInstance();

  @Before
  public void setUp() {
    // Canvas is a singleton, so keys left by an earlier test would otherwise carry into this one.
    canvas.clearKeys();
  }

  @Test
  public void aClickIsPressedOnOneFrameOnly() {
    canvas.clickKey(20);
    canvas.updateKeys();
    assertTrue(canvas.isKeyPressed(SELECT));
    canvas.updateKeys();
    assertFalse(canvas.isKeyPressed(SELECT));
    assertFalse(canvas.isDown(SELECT));
  }

  @Test
  public void aHeldKeyRepeatsAfterADelayUntilReleased() {
    canvas.pressKey(20);
    canvas.updateKeys();
    // The first frame of a hold already counts as a repeat.
    assertTrue(canvas.isKeyRepeated(SELECT));
    canvas.updateKeys();
    assertFalse(canvas.isKeyPressed(SELECT));
    assertFalse(canvas.isKeyRepeated(SELECT));
    assertTrue(canvas.isDown(SELECT));

    boolean repeated = false;
    // The repeat delay is not pinned down here; it only has to end within ten frames.
    for (int i = 0; i < 10; i++) {
      canvas.updateKeys();
      repeated |= canvas.isKeyRepeated(SELECT);
    }
    assertTrue(repeated);

    canvas.releaseKey(20);
    canvas.updateKeys();
    assertFalse(canvas.isDown(SELECT));
    assertFalse(canvas.isKeyRepeated(SELECT));
  }
}
