/*
 * Checks that Area.save and Area.load round-trip. An area's counters and one stage's fields are
 * set to edge values and saved into a byte buffer. They are then read back into a fresh area built
 * with the same constructor arguments, so load finds the same stages to fill. The test checks that
 * every written byte was consumed and that each value came back unchanged.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AreaSaveTest {

  /**
   * Both the saved and the loaded area come from here, so the loaded one has the same two stages
   * and cell rows before load runs.
   */
  private static Area newArea() {
    return new Area(3, new int[2][1][1][1], new int[][] {{1, 2, 3, 4}, {5, 6, 7, 8}});
  }

  @Test
  public void areaAndStagesLoadWhatSaveWrote() throws Exception {
    Area area = newArea();
    // 1L << 40 needs more than 32 bits, and the negative totalTime and lives check that signs
    // survive the format.
    area.playTime = 1L << 40;
    area.totalTime = -5;
    area.score = 123456;
    area.lives = -1;
    area.hidden = true;
    Stage stage = area.stages[1];
    stage.timeStamp = 99L;
    stage.score = 700;
    stage.level = 3;
    stage.visible = false;
    stage.cellH = 42;
    stage.bonus = -9;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    area.save(out);

    Area loaded = newArea();
    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
    loaded.load(in);
    // No bytes left over means load read exactly what save wrote, no more and no less.
    assertEquals(0, in.available());
    assertEquals(1L << 40, loaded.playTime);
    assertEquals(-5, loaded.totalTime);
    assertEquals(123456, loaded.score);
    assertEquals(-1, loaded.lives);
    assertTrue(loaded.hidden);
    Stage s = loaded.stages[1];
    assertEquals(99L, s.timeStamp);
    assertEquals(700, s.score);
    assertEquals(3, s.level);
    assertFalse(s.visible);
    assertEquals(42, s.cellH);
    assertEquals(-9, s.bonus);
    // Stage 0 was never changed, so its four cell values must still match the first row given to
    // the constructor.
    assertArrayEquals(new int[] {1, 2, 3, 4},
        new int[] {loaded.stages[0].cellX, loaded.stages[0].cellY, loaded.stages[0].cellW,
            loaded.stages[0].cellH});
  }
}
