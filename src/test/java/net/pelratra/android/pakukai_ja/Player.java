/*
 * Drives Main in Robolectric as a user would. start builds the activity and, when the
 * pakukai.server property is unset, starts the game server once for the JVM. step turns one script
 * line into touches, key events, dialog clicks or waits, and always ends with report. The main
 * looper only runs when idled, so each UI action goes through onMain, which posts it and then
 * idles. idle alternates looper time with real sleeps so the separate game thread keeps running.
 * The fields keep the activity, the last toast and the last started intent across steps.
 */
package net.pelratra.android.pakukai_ja;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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
  /**
   * The screenshot folder: play.out, or target/play by default.
   */
  File out = new File(System.getProperty("play.out", "target/play"));
  /**
   * Every step line and report line is printed here.
   */
  PrintStream log = System.out;
  /**
   * Lets report print each new toast text once instead of on every later step.
   */
  String lastToast;
  /** The last activity the game started (e.g. a URL's ACTION_VIEW), as report() saw it. */
  Intent lastIntent;

  /**
   * Static, so all Players and tests in one JVM share a single server.
   */
  static gameserver.GameServer server;

  /** The game-server stand-in, started on first use; tests seed it before start(). */
  static gameserver.GameServer server() throws java.io.IOException {
    if (server == null) {
      server = gameserver.GameServer.start(0);
    }
    return server;
  }

  /** Builds Main as the launcher does; its onCreate starts the game thread. */
  void start() throws Exception {
    // A server address given as a system property is used as it is, and no server is started.
    if (System.getProperty("pakukai.server") == null) {
      server();
    }
    // setup takes the activity through create, start, resume and visible.
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    // Half a second for the game thread's first frames.
    idle(500);
  }

  void stop() {
    // Takes the activity through the rest of its lifecycle; start must have run first, or
    // controller is null.
    controller.pause().stop().destroy();
  }

  View view() {
    // The content frame, which receives the touches and is drawn by shot.
    return main.findViewById(android.R.id.content);
  }

  /** One script line: tap, drag, back, key, button, type, wait, restart or shot. */
  void step(String line) throws Exception {
    log.println("> " + line);
    // Waits up to 5 s for the top form to finish entering, so its onEnter does not clear the keys
    // this step presses.
    waitFor(Player::entered, 5000);
    // Splits off the command. The rest is kept whole in w[1] for type and button, and split again
    // into a for the numbers.
    String[] w = line.split("\\s+", 2);
    String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
    switch (w[0]) {
      case "tap":
        // Down, 80 ms, then up, followed by 300 ms for the game to react.
        touch(MotionEvent.ACTION_DOWN, f(a[0]), f(a[1]));
        idle(80);
        touch(MotionEvent.ACTION_UP, f(a[0]), f(a[1]));
        idle(300);
        break;
      case "drag": {
        float x0 = f(a[0]), y0 = f(a[1]), x1 = f(a[2]), y1 = f(a[3]);
        // An optional fifth value gives the duration; the default is 400 ms.
        int ms = a.length > 4 ? Integer.parseInt(a[4]) : 400;
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Ten even moves; for example, going from y 367 to 440 adds 7.3 to y each time.
        for (int i = 1; i <= 10; ++i) {
          idle(ms / 10);
          touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle(300);
        break;
      }
      case "back":
      case "menu": {
        // The Menu key is the left soft key, Back the right one (or leaving, at the bottom form).
        int code = w[0].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
        onMain(() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        idle(80);
        onMain(() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
        idle(300);
        break;
      }
      case "button": {
        // yes / no / ok / neutral, or the text on the button
        AlertDialog dialog = dialog();
        if (dialog == null) {
          log.println("  no dialog");
          break;
        }
        String which = w[1];
        // yes, ok and any label text start as the positive button; a label matching one of the
        // buttons then overrides that.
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
        // Only the most recent showing AlertDialog is searched for a text field.
        EditText edit = dialog == null ? null : find(dialog.getWindow().getDecorView(), EditText.class);
        if (edit == null) {
          log.println("  no input dialog");
          break;
        }
        // w[1] keeps the inner spaces. A line of only spaces after type ends up as the empty
        // string, because the whitespace split swallows them.
        String text = w.length > 1 ? w[1] : "";
        onMain(() -> edit.setText(text));
        idle(100);
        break;
      }
      case "key": {
        // a pad key by its Android name: key 1, key POUND, key DPAD_LEFT, key DPAD_CENTER
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[0]);
        onMain(() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        // An optional second value holds the key down longer than the default 80 ms.
        idle(a.length > 1 ? Integer.parseInt(a[1]) : 80);
        onMain(() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
        idle(300);
        break;
      }
      case "wait":
        // Counted in real milliseconds, and each 10 ms slice also moves the looper clock.
        idle(Integer.parseInt(a[0]));
        break;
      case "restart":
        // the user leaves the app and launches it again (same process)
        stop();
        start();
        break;
      case "shot":
        shot(a[0]);
        break;
      default:
        log.println("  unknown step");
    }
    // Every step, known or not, ends with a report.
    report();
  }

  static float f(String s) {
    return Float.parseFloat(s);
  }

  void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // A single-pointer event at view coordinates, with its down time and event time both now.
    MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
    onMain(() -> view().dispatchTouchEvent(e));
  }

  void onMain(Runnable r) {
    // Called on the main thread, runOnUiThread runs r at once; the idle then runs whatever r
    // posted.
    main.runOnUiThread(r);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the game thread run for ms while the main looper handles what it posts, and Android's clock moves on. */
  void idle(int ms) {
    // Wall time bounds the loop, so the game thread gets about ms of real time; the loop runs at
    // least once, even for 0.
    long end = System.currentTimeMillis() + ms;
    do {
      // Moves SystemClock 10 ms ahead and runs the messages that fall due.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        return;
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Plays on until the condition holds, for at most ms; true when it does. */
  boolean waitFor(java.util.function.BooleanSupplier condition, int ms) {
    long end = System.currentTimeMillis() + ms;
    // The condition is checked before each idle, so a condition that already holds costs no time.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      idle(50);
    }
    return true;
  }

  /** Plays on until the top form is of type and entered, for at most ms; true when it is. */
  boolean waitForm(Class<?> type, int ms) {
    return waitFor(() -> type.isInstance(FormManager.getInstance().getCurrentForm()) && entered(), ms);
  }

  /** True when the top form has run its onEnter, which clears the keys pressed before it. */
  static boolean entered() {
    ralrarex.android.form.FormBase top = FormManager.getInstance().getCurrentForm();
    // An empty stack counts as entered, and state 1 is what a form holds after its onEnter.
    return top == null || top.getState() == 1;
  }

  /** Taps talk and tip windows (SubForm modes 0 and 5) away; returns their first lines in order. */
  java.util.List<String> readTalk() throws Exception {
    java.util.List<String> seen = new java.util.ArrayList<>();
    Object last = null;
    idle(300);
    for (int i = 0; i < 120; i++) {
      Object top = FormManager.getInstance().getCurrentForm();
      // Stops at the first form that is not a SubForm or whose mode is not a multiple of 5.
      if (!(top instanceof form.SubForm) || ((form.SubForm) top).mode % 5 != 0) {
        break;
      }
      // A window that needs several taps is recorded only once.
      if (top != last) {
        seen.add(((form.SubForm) top).lines[0]);
      }
      last = top;
      // step also waits for entered(), and the loop stops after at most 120 taps.
      step("tap 160 200");
    }
    return seen;
  }

  AlertDialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Only the latest dialog is checked, and one that is no longer showing gives null.
    return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
  }

  /**
   * Searches depth first and returns the first match in child order, or null.
   */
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
    // Width and height are at least 1, because createBitmap rejects zero sizes when the view has
    // not been laid out.
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
    // Drawn on the main thread through onMain.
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
      // Bottom form first, for example TitleForm > GameForm > SubForm.
      forms.append(i == 0 ? "" : " > ").append(fm.getForm(i).getClass().getSimpleName());
    }
    log.println("  forms: " + forms);
    AlertDialog dialog = dialog();
    if (dialog != null) {
      TextView message = dialog.findViewById(android.R.id.message);
      // A dialog without a standard message view prints an empty message.
      log.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + (message == null ? "" : message.getText()));
    }
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null && !toast.equals(lastToast)) {
      log.println("  toast: " + toast);
      lastToast = toast;
    }
    // getNextStartedActivity takes the intent off Robolectric's queue, so each one is logged and
    // stored once.
    Intent started = shadowOf(main).getNextStartedActivity();
    if (started != null) {
      log.println("  intent: " + started.getAction() + " " + started.getData());
      lastIntent = started;
    }
  }
}
