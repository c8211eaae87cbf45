/*
 * Drives an InputPanel from a separate game thread while the test thread plays the user on the
 * main looper. Each rejected entry brings up an error dialog, and its OK leads to a fresh input
 * dialog. A valid entry ends show() with the text. next() finds each new dialog, and enter() types
 * into one and reads the error.
 */
package system.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.form.FormManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class InputPanelTest {

  public static class App extends IApplication {
    @Override
    protected void mainLoop() {
    }

    @Override
    public FormManager getFormManager() {
      return null;
    }
  }

  /**
   * Holds the last dialog that next() returned, so the same dialog is never handed out twice.
   */
  private AlertDialog shown;

  /** Idles the UI thread until a new dialog shows. */
  private AlertDialog next() throws InterruptedException {
    // Allows up to 500 rounds of 10 ms, about 5 s. The dialog is raised from the game thread, so
    // the main looper has to run and the test has to wait.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      // A dismissed dialog can still be the latest one, so the dialog must also be showing.
      if (d != null && d != shown && d.isShowing()) {
        return shown = d;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no dialog");
  }

  /** Types text into the input dialog, presses OK and returns the error message shown. */
  private String enter(String text) throws InterruptedException {
    AlertDialog input = next();
    ((EditText) shadowOf(input).getView()).setText(text);
    input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // A rejected entry answers with an error dialog, and pressing its OK lets the panel ask again.
    AlertDialog error = next();
    String message = shadowOf(error).getMessage().toString();
    error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return message;
  }

  @Test
  public void checksEntryThenReturnsIt() throws Exception {
    Robolectric.buildActivity(App.class).setup();
    final InputPanel panel = new InputPanel("Code", "", 12, "Code");
    final AtomicReference<String> result = new AtomicReference<>();
    Thread game = new Thread(() -> {
      try {
        // show() blocks until an entry is accepted, so it cannot run on the test thread, which has
        // to click the dialogs.
        result.set(panel.show(Canvas.getInstance()));
      } catch (InterruptedException e) {
      }
    });
    game.start();
    assertEquals("请输入Code", enter(""));
    // An entry containing '|' is refused, and the message lists the reserved characters.
    assertEquals("因为系统原因 / | < > 无法使用", enter("ab|c"));
    // Thirteen letters are refused as too long, while the six characters of ABC123 pass below.
    assertEquals("全角6文字以内", enter("ABCDEFGHIJKLM"));
    AlertDialog input = next();
    ((EditText) shadowOf(input).getView()).setText("ABC123");
    input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Keeps the main looper running while waiting up to 5 s for show() to return and the thread to
    // end.
    for (int i = 0; i < 500 && game.isAlive(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      game.join(10);
    }
    assertEquals("ABC123", result.get());
  }
}
