/*
 * Lets game code take text input by showing a dialog on the UI thread while the game thread waits.
 * show loops, and each pass calls Display.ask. ask posts the dialog through the application's
 * handler, then waits on the Display class monitor until a button calls reply with the edited text
 * and the pressed component. The subclass's onComponentEvent receives every answer and ends the
 * loop by calling Display.hide. The visible flag is shared by all panels.
 */
package ralrarex.android.panel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ralrarex.android.ui.IApplication;

/**
 * Text entry through an Android input dialog. show() blocks the calling (game) thread; OK fires
 * onComponentEvent(okButton, 1), cancel fires it with another button, and the dialog comes back
 * until the panel calls Display.hide().
 */
public abstract class FepPanel {

  protected final TextBox textBox = new TextBox();

  protected final Button okButton = new Button();

  /** A component fired: eventType 1 = pressed. */
  public abstract void onComponentEvent(Component c, int eventType);

  /** Length with full-width characters counted as 2. */
  public int getTextLength(String s) {
    int n = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Characters below 0x100 and those from 0xFF61 to 0xFF9F count 1, all others 2, so "aあ"
      // gives 3.
      n += c < 0x100 || c >= 0xff61 && c <= 0xff9f ? 1 : 2;
    }
    return n;
  }

  /** Shows the dialog with text in its field until Display.hide(). */
  public void show(String title, String text) throws InterruptedException {
    textBox.text = text;
    // Set before the loop, so a hide() called inside onComponentEvent ends it after that event.
    Display.visible = true;
    while (Display.visible) {
      // Cancel answers also arrive with event type 1; the subclass tells them apart by comparing
      // the component with okButton.
      onComponentEvent(Display.ask(title, textBox, okButton), 1);
    }
  }

  /** The input dialog shown. */
  public static class Display {

    /**
     * Volatile because hide may run on another thread while the game thread's loop reads the flag.
     */
    static volatile boolean visible;

    private static Component answer;

    /** Ends the panel being shown. */
    public static void hide() {
      visible = false;
    }

    public static boolean isVisible() {
      return visible;
    }

    /** Shows the dialog on the UI thread and waits for OK (ok) or cancel (another button). */
    static synchronized Component ask(final String title, final TextBox box, final Button ok) throws InterruptedException {
      // Cleared under the lock so the wait below ends only on this dialog's answer.
      answer = null;
      final IApplication app = IApplication.getInstance();
      // The dialog is built on the handler's thread, where Android views must be created, while
      // this thread waits.
      app.getHandler().post(new Runnable() {
        @Override
        public void run() {
          final EditText edit = new EditText(app);
          edit.setText(box.text);
          // Not cancelable, so Back cannot close the dialog without a reply, which would leave the
          // caller waiting.
          new AlertDialog.Builder(app).setTitle(title).setView(edit).setCancelable(false)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                  reply(box, edit, ok);
                }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                  // A fresh Button per cancel, so it never equals okButton.
                  reply(box, edit, new Button());
                }
              }).show();
        }
      });
      // Looping guards against spurious wakeups. wait releases the Display.class monitor so that
      // reply, synchronized on the same class, can run.
      while (answer == null) {
        Display.class.wait();
      }
      return answer;
    }

    /**
     * Copies the field's text into the box before waking the waiter, so the panel sees the edited
     * text when ask returns.
     */
    private static synchronized void reply(TextBox box, EditText edit, Component c) {
      box.text = edit.getText().toString();
      answer = c;
      Display.class.notifyAll();
    }
  }
}
