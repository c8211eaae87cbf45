/*
 * Checks that Dialog.show() blocks the game thread until a button is pressed on the UI thread, and
 * then returns that button's code. The activity's mainLoop asks the question. The test thread
 * polls the main looper for the dialog, clicks it, and reads the answer from a queue.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ralrarex.android.form.FormManager;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

  /**
   * Hands the single answer from the game thread to the test thread; a capacity of 1 fits the
   * single question.
   */
  static final BlockingQueue<Integer> answers = new ArrayBlockingQueue<>(1);

  /** Asks a yes/no question on the game thread, as Main.mainLoop does. */
  public static class App extends IApplication {
    @Override
    protected void mainLoop() {
      answers.add(new Dialog(3, "t").show());
    }

    @Override
    public FormManager getFormManager() {
      return null;
    }
  }

  @Test
  public void showBlocksUntilAButtonIsPressedAndReturnsItsCode() throws Exception {
    Robolectric.buildActivity(App.class).setup();
    AlertDialog dialog = null;
    // Allows up to 200 rounds of 10 ms, about 2 s, for the game thread to get its dialog shown
    // through the main looper.
    for (int i = 0; i < 200 && dialog == null; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
      dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
    // Nothing has been answered yet, so show() must still be blocked.
    assertEquals(null, answers.poll());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Waits up to 5 s for the game thread to return from show() after the click.
    assertEquals(Integer.valueOf(4), answers.poll(5, TimeUnit.SECONDS));
  }
}
