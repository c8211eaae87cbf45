package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.TitleForm;

/** Job: boot and load. Launching Main loads the resources and reaches the title. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

  @Test
  public void launchReachesTitle() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    player.stop();
  }
}
