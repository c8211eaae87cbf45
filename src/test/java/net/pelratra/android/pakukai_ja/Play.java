/*
 * Runs one Player through a text script. Each trimmed line that is not empty and does not start
 * with # becomes one step. The script path comes from play.script, and screenshots go to the
 * play.out folder, which is created before the game starts.
 */
package net.pelratra.android.pakukai_ja;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs Main as a phone would, fed by a script of user input (see the README).
 * mvn test -Dtest=Play -Dplay.script=FILE -Dplay.out=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

  @Test
  public void play() throws Exception {
    Player player = new Player();
    player.out.mkdirs();
    player.start();
    // The default path is relative to the working directory that the test runs in.
    try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("play.script", "play/example.txt")))) {
      for (String line; (line = in.readLine()) != null;) {
        line = line.trim();
        if (!line.isEmpty() && !line.startsWith("#")) {
          player.step(line);
        }
      }
    }
    player.stop();
  }
}
