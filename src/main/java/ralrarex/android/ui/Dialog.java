/*
 * Shows a native AlertDialog as a message box and hands the pressed button back to the calling
 * thread. show() posts the building to the main looper, then blocks on a latch; each button
 * listener writes its result code into a shared one-element array and counts the latch down, which
 * wakes the caller.
 */
package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A native modal message box. Types: 0 information, 1 warning, 2 error (all with OK), 3 yes/no,
 * 4 yes/no/cancel. show() returns the button pressed: 1 OK, 2 cancel, 4 yes, 8 no.
 */
public class Dialog {

  private final int type;
  private final String title;
  private String message = "";

  public Dialog(int type, String title) {
    this.type = type;
    this.title = title;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Shows the box on the UI thread and blocks until a button is pressed. Called on the UI thread
   * itself, it cannot wait there: it shows the box and returns 0 (no answer) at once.
   */
  public int show() {
    // A one-element array so the listener lambdas can write to it; it stays 0 when no button sets
    // it.
    final int[] result = {0};
    final CountDownLatch answered = new CountDownLatch(1);
    Runnable open = () -> {
      AlertDialog.Builder b = new AlertDialog.Builder(IApplication.getInstance())
          .setTitle(title).setMessage(message).setCancelable(false);
      // Types 3 and 4 get the yes button (4) and the no button (8), type 4 also the cancel button
      // (2); any other type gets OK (1).
      if (type == 3 || type == 4) {
        b.setPositiveButton("\u306f\u3044", answer(result, 4, answered));
        b.setNegativeButton("\u3044\u3044\u3048", answer(result, 8, answered));
        if (type == 4) {
          b.setNeutralButton("\u30ad\u30e3\u30f3\u30bb\u30eb", answer(result, 2, answered));
        }
      } else {
        b.setPositiveButton("OK", answer(result, 1, answered));
      }
      b.show();
    };
    // Waiting on the main thread would block the looper that has to show the box, so it returns at
    // once.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      open.run();
      return 0;
    }
    new Handler(Looper.getMainLooper()).post(open);
    try {
      answered.await();
    } catch (InterruptedException e) {
      // Keeps the interrupt flag and returns the code set so far, 0 if none.
      Thread.currentThread().interrupt();
    }
    return result[0];
  }

  private static DialogInterface.OnClickListener answer(int[] result, int code, CountDownLatch answered) {
    return (dialog, which) -> {
      result[0] = code;
      answered.countDown();
    };
  }
}
