package net.pelratra.android.pakukai_ja;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import form.FormManager;

/**
 * Plays Main as a user does: builds it through Robolectric, feeds it taps, drags, keys and dialog
 * presses, and reports the form stack. Used by the Play start and by the job tests.
 */
public class Player {

  ActivityController<Main> controller;
  Main main;
  File out = new File(System.getProperty("play.out", "target/play"));
  PrintStream log = System.out;
  String lastToast;

  /** Builds Main as the launcher does; its onCreate starts the game thread. */
  void start() throws Exception {
    if (System.getProperty("pakukai.server") == null) {
      gameserver.GameServer.start(0);
    }
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    idle(500);
  }

  void stop() {
    controller.pause().stop().destroy();
  }

  View view() {
    return main.findViewById(android.R.id.content);
  }

  /** One script line: tap, drag, back, button, type, wait or shot. */
  void step(String line) throws Exception {
    log.println("> " + line);
    String[] w = line.split("\\s+", 2);
    String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
    switch (w[0]) {
      case "tap":
        touch(MotionEvent.ACTION_DOWN, f(a[0]), f(a[1]));
        idle(80);
        touch(MotionEvent.ACTION_UP, f(a[0]), f(a[1]));
        idle(300);
        break;
      case "drag": {
        float x0 = f(a[0]), y0 = f(a[1]), x1 = f(a[2]), y1 = f(a[3]);
        int ms = a.length > 4 ? Integer.parseInt(a[4]) : 400;
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; ++i) {
          idle(ms / 10);
          touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle(300);
        break;
      }
      case "back":
        onMain(() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(80);
        onMain(() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        idle(300);
        break;
      case "button": {
        // yes / no / ok / neutral, or the text on the button
        AlertDialog dialog = dialog();
        if (dialog == null) {
          log.println("  no dialog");
          break;
        }
        String which = w[1];
        int id = which.equals("no") ? AlertDialog.BUTTON_NEGATIVE
            : which.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
        if (!which.matches("yes|no|ok|neutral")) {
          for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(b) != null && which.contentEquals(dialog.getButton(b).getText())) {
              id = b;
            }
          }
        }
        final int button = id;
        onMain(() -> dialog.getButton(button).performClick());
        idle(300);
        break;
      }
      case "type": {
        AlertDialog dialog = dialog();
        EditText edit = dialog == null ? null : find(dialog.getWindow().getDecorView(), EditText.class);
        if (edit == null) {
          log.println("  no input dialog");
          break;
        }
        String text = w.length > 1 ? w[1] : "";
        onMain(() -> edit.setText(text));
        idle(100);
        break;
      }
      case "wait":
        idle(Integer.parseInt(a[0]));
        break;
      case "shot":
        shot(a[0]);
        break;
      default:
        log.println("  unknown step");
    }
    report();
  }

  static float f(String s) {
    return Float.parseFloat(s);
  }

  void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
    onMain(() -> view().dispatchTouchEvent(e));
  }

  void onMain(Runnable r) {
    main.runOnUiThread(r);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the game thread run for ms while the main looper handles what it posts. */
  void idle(int ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        return;
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Plays on until the top form is of type, for at most ms; true when it is. */
  boolean waitForm(Class<?> type, int ms) {
    long end = System.currentTimeMillis() + ms;
    while (!type.isInstance(FormManager.getInstance().getCurrentForm())) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      idle(50);
    }
    return true;
  }

  AlertDialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
  }

  static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) {
      return type.cast(v);
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
        T t = find(((ViewGroup) v).getChildAt(i), type);
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }

  void shot(String name) throws Exception {
    View v = view();
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
    onMain(() -> v.draw(new android.graphics.Canvas(bmp)));
    try (FileOutputStream f = new FileOutputStream(new File(out, name + ".png"))) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
    }
    log.println("  screenshot " + new File(out, name + ".png"));
  }

  /** Prints the form stack and any dialog or toast text. */
  void report() {
    FormManager fm = FormManager.getInstance();
    StringBuilder forms = new StringBuilder();
    for (int i = 0; i < fm.getFormCount(); ++i) {
      forms.append(i == 0 ? "" : " > ").append(fm.getForm(i).getClass().getSimpleName());
    }
    log.println("  forms: " + forms);
    AlertDialog dialog = dialog();
    if (dialog != null) {
      TextView message = dialog.findViewById(android.R.id.message);
      log.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + (message == null ? "" : message.getText()));
    }
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null && !toast.equals(lastToast)) {
      log.println("  toast: " + toast);
      lastToast = toast;
    }
  }
}
