/*
 * Ties the Activity lifecycle to the game. onCreate points the shared Canvas at this Activity,
 * installs a Screen view for it and starts a game thread running mainLoop. The Screen passes size
 * changes, touches and mapped keys from the UI thread to the Canvas and draws its back buffer,
 * while the game thread reads them each frame. Other lifecycle callbacks go on to the RalrarexBase
 * instance when there is one, and onDestroy empties the form stack and waits for the game thread.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

import ralrarex.android.form.FormManager;
import ralrarex.android.io.RecordStore;
import ralrarex.android.system.RalrarexBase;

/**
 * The game's Activity: shows the Canvas back buffer in a view that takes touches and keys, and
 * runs mainLoop() on a game thread. As a SoundBase its state is 1 created, 2 paused, 3 resumed,
 * 0 destroyed.
 */
public abstract class IApplication extends Activity implements SoundBase {

  /** Screen orientation for each rotation setting (quarter turns). */
  private static final int[] ORIENTATIONS = {
    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
  };

  /**
   * Set in onCreate to the latest Activity; Dialog and Screen.onDraw read it.
   */
  private static IApplication instance;

  /**
   * On the main looper, for posting UI work from the game thread.
   */
  private Handler handler;

  private View view;

  private int state;

  /** The thread running mainLoop(). */
  private Thread game;

  public static IApplication getInstance() {
    return instance;
  }

  /** The whole game; returns after quit(). */
  protected abstract void mainLoop();

  /** Called on every frame shown. */
  public void onTick() {
  }

  public abstract FormManager getFormManager();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before the game thread starts, so mainLoop already finds this Activity.
    instance = this;
    state = 1;
    handler = new Handler(Looper.getMainLooper());
    final Canvas canvas = Canvas.getInstance();
    // Before the view exists, so that a previous Activity's buffer is dropped first.
    canvas.setApplication(this);
    view = new Screen(this, canvas);
    // Invalidates from the Canvas go to this view.
    canvas.view = view;
    setContentView(view);
    // Focus so that key events reach the Screen.
    view.requestFocus();
    game = new Thread(new Runnable() {
      @Override
      public void run() {
        mainLoop();
      }
    }, "game");
    game.start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    state = 3;
    RecordStore.resume();
  }

  @Override
  protected void onPause() {
    state = 2;
    try {
      if (RalrarexBase.getInstance() != null) {
        RalrarexBase.getInstance().pause();
      }
    } catch (IOException e) {
    }
    super.onPause();
  }

  @Override
  protected void onStop() {
    try {
      if (RalrarexBase.getInstance() != null) {
        RalrarexBase.getInstance().stop();
      }
    } catch (IOException e) {
    }
    super.onStop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // RalrarexBase gets the result first; super sees it only when that instance is missing or does
    // not take it.
    if (RalrarexBase.getInstance() == null
        || !RalrarexBase.getInstance().onActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    state = 0;
    // The game loop ends with its forms, which leave (onExit) before a new Activity starts its own.
    FormManager forms = getFormManager();
    forms.removeAllForms();
    try {
      // Waits up to 2000 ms for the game thread, then runs process once more on this thread; any
      // exception, interruption included, is ignored.
      game.join(2000);
      forms.process();
    } catch (Exception e) {
    }
    if (RalrarexBase.getInstance() != null) {
      RalrarexBase.getInstance().dispose();
    }
    super.onDestroy();
  }

  @Override
  public int getState() {
    return state;
  }

  /** Ends the app. */
  public void quit() {
    // finish is posted to the UI thread, so quit can be called from the game thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    });
  }

  /** A handler on the UI thread. */
  public Handler getHandler() {
    return handler;
  }

  public boolean canShowAds() {
    return true;
  }

  /** Turns the screen to a rotation setting (0..3 quarter turns). */
  public void applySetting(final int rotation) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Only the low two bits are used: rotation 5 selects index 1, landscape.
        setRequestedOrientation(ORIENTATIONS[rotation & 3]);
      }
    });
  }

  /** The display's rotation in quarter turns. */
  public int getRotation() {
    return getWindowManager().getDefaultDisplay().getRotation();
  }

  public boolean isRotated() {
    // Rotations 1 and 3 are the quarter turns of 90 and 270 degrees.
    return getRotation() % 2 == 1;
  }

  /** Width of the view in px (of the display before the view is laid out). */
  public int getScreenWidth() {
    // Display metrics stand in until the view has been laid out.
    return view != null && view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
  }

  public int getScreenHeight() {
    return view != null && view.getHeight() > 0 ? view.getHeight() : getResources().getDisplayMetrics().heightPixels;
  }

  /** Percent that maps the 240-unit logical screen onto the shorter side. */
  public int getScale() {
    // For example a 480 by 800 view gives 480 * 100 / 240 = 200 percent.
    return Math.min(getScreenWidth(), getScreenHeight()) * 100 / 240;
  }

  /** Shows the back buffer and passes touches and keys to the Canvas. */
  private static class Screen extends View {

    /** Android key codes and the key numbers they press. */
    private static final int[][] KEYS = {
      { KeyEvent.KEYCODE_DPAD_LEFT, 16 }, { KeyEvent.KEYCODE_DPAD_UP, 17 },
      { KeyEvent.KEYCODE_DPAD_RIGHT, 18 }, { KeyEvent.KEYCODE_DPAD_DOWN, 19 },
      { KeyEvent.KEYCODE_DPAD_CENTER, 20 }, { KeyEvent.KEYCODE_ENTER, 20 },
      { KeyEvent.KEYCODE_MENU, 21 }, { KeyEvent.KEYCODE_POUND, 11 }, { KeyEvent.KEYCODE_1, 1 }
    };

    private final Canvas canvas;

    Screen(Context context, Canvas canvas) {
      super(context);
      this.canvas = canvas;
      setFocusable(true);
      setFocusableInTouchMode(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // The Canvas only records the size; its next draw lays out again.
      canvas.resize(w, h);
    }

    @Override
    protected void onDraw(android.graphics.Canvas c) {
      canvas.show(c);
      // Runs on the UI thread after each frame is shown, on the latest Activity.
      instance.onTick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      // The masked action has no pointer index, and only the first pointer's position is queued.
      canvas.addTouch(e.getActionMasked(), e.getX(), e.getY());
      // True so the view keeps getting the rest of the gesture.
      return true;
    }

    private static int keyNumber(int keyCode) {
      for (int[] key : KEYS) {
        if (key[0] == keyCode) {
          return key[1];
        }
      }
      return -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // Only the first event of a hold counts, so holding Back gives one press; key repeat is
        // counted by Canvas.updateKeys instead.
        if (e.getRepeatCount() == 0) {
          canvas.pressBack();
        }
        // Back is always consumed, so the system does not act on it; the game reads it through
        // takeBackKey.
        return true;
      }
      int key = keyNumber(keyCode);
      if (key >= 0 && e.getRepeatCount() == 0) {
        canvas.pressKey(key);
      }
      // Unmapped keys go on to the default handling.
      return key >= 0 || super.onKeyDown(keyCode, e);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
      int key = keyNumber(keyCode);
      if (key >= 0) {
        canvas.releaseKey(key);
      }
      // Releasing Back is consumed as well, matching its press.
      return key >= 0 || keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, e);
    }
  }
}
