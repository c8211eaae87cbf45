/*
 * Keeps one screen state shared by the game thread and the UI thread. Each frame the game thread
 * calls updateKeys to latch input, then draw: on a pending resize it asks the surface manager to
 * lay out again, then it remakes the back buffer if needed, paints the frame into it under
 * frameLock and posts an invalidate. The view's onDraw then calls show, which copies the buffer
 * under the same lock. Keys, Back presses and touches come from the UI thread and wait here until
 * the game thread takes them, so a press shorter than a frame is still seen.
 */
package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

import java.util.Vector;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.surface.SurfaceManagerBase;

/**
 * The screen: a back buffer the size of the view, drawn each frame through the surface manager,
 * and the input that reaches it. Keys are masks (1 << key number) in the queries and key numbers
 * in pressKey/releaseKey/clickKey.
 */
public class Canvas {

  /** Frames a key is held before it repeats, and frames between repeats. */
  private static final int REPEAT_DELAY = 8, REPEAT_INTERVAL = 2;

  /**
   * Made by getInstance and kept across Activities, which is why setApplication drops the buffer
   * when the application changes.
   */
  private static Canvas instance;

  /**
   * Whether the vibrator was last started; toggleVibration flips it even when no vibrator is
   * found.
   */
  private static boolean vibrating;

  private IApplication app;

  /** The view showing the back buffer; null until the application made it. */
  View view;

  private SurfaceManagerBase surfaceManager;

  private AdMobView adMobView;

  /**
   * Guards buffer and graphics, which draw writes on the game thread while show reads them on the
   * UI thread.
   */
  private final Object frameLock = new Object();

  private Bitmap buffer;

  private Graphics graphics;

  /**
   * View size in px, written by resize on the UI thread and read on the game thread, hence
   * volatile.
   */
  private volatile int width, height;

  private int backgroundColor = 0xFF000000;

  /**
   * Set by resize, setSurfaceManager and resetView, and consumed by draw; it starts true so the
   * first frame lays the surfaces out.
   */
  private volatile boolean resized = true;

  /**
   * All three are cleared together by draw on a resize; prepareSurface, prepareBuffer and
   * fixLayout each set one of them again.
   */
  private boolean surfaceReady, bufferReady, layoutFixed;

  /** Keys held now, and keys pressed since the last frame. */
  private int held, pending;

  /** This frame's keys: down, pressed this frame, and pressed or repeating this frame. */
  private int down, triggered, repeated;

  /**
   * Frames each key number has been down, counted by updateKeys for auto-repeat: 1 on the press
   * frame, 0 while the key is up.
   */
  private final int[] heldFrames = new int[32];

  private boolean backPressed;

  /** Touches from the view: {MotionEvent action, x, y}. */
  private final Vector<float[]> touches = new Vector<float[]>();

  /** Left and right soft-key labels. */
  private String[] softKeys = new String[2];

  /**
   * Synchronized so that two threads asking at once still get the same instance.
   */
  public static synchronized Canvas getInstance() {
    if (instance == null) {
      instance = new Canvas();
    }
    return instance;
  }

  public void setApplication(IApplication app) {
    // A new Activity draws on a new back buffer (the old one's bitmap went with the old one).
    synchronized (frameLock) {
      // Only a different application drops the buffer; the next draw or prepareBuffer then makes a
      // new one.
      if (this.app != app) {
        buffer = null;
        bufferReady = false;
      }
    }
    this.app = app;
  }

  public void setBackgroundColor(int color) {
    backgroundColor = color;
  }

  /** Ends the game: the application's form stack is emptied. */
  public void exit() {
    if (app != null) {
      app.getFormManager().exit();
    }
  }

  /** Opens url in a browser or the market; false when no activity takes it. */
  public static boolean openUrl(String url) {
    // Any exception, including no activity for the intent or no application yet, gives false.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getInstance().app.startActivity(intent);
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /** Starts the vibrator, or stops it when it runs. */
  public static void toggleVibration() {
    vibrating = !vibrating;
    IApplication app = getInstance().app;
    // Without an application or a vibrator the flag still flips, so the next call acts on the
    // opposite state.
    Vibrator vibrator = app == null ? null : (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null) {
      return;
    }
    if (vibrating) {
      vibrator.vibrate(1000);
    }
    else {
      vibrator.cancel();
    }
  }

  public SurfaceManagerBase getSurfaceManager() {
    return surfaceManager;
  }

  public void setSurfaceManager(SurfaceManagerBase manager) {
    surfaceManager = manager;
    resized = true;
  }

  /** The AdMob banner, made on first use; null before the application runs. */
  public AdMobView getAdMobView() {
    if (adMobView == null && app != null) {
      adMobView = new AdMobView(app);
    }
    return adMobView;
  }

  public boolean isSurfaceReady() {
    return surfaceReady;
  }

  /** Lets every surface build its shape data for the new size. */
  public void prepareSurface() {
    // The null check sits in the loop condition, so with no manager nothing is built but the
    // surface is still marked ready.
    for (int i = 0; surfaceManager != null && i < surfaceManager.surfaces.size(); i++) {
      surfaceManager.surfaces.get(i).createShape();
    }
    surfaceReady = true;
  }

  public boolean isBufferReady() {
    return bufferReady;
  }

  /** Makes the back buffer the size of the view. */
  public void prepareBuffer() {
    synchronized (frameLock) {
      // The bitmap and its Graphics are remade only when missing or of another size; otherwise
      // both are kept as they are.
      if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
        // Math.max keeps the bitmap at least 1×1, since createBitmap refuses a zero size.
        buffer = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        graphics = new Graphics(buffer);
      }
    }
    bufferReady = true;
  }

  public boolean isLayoutFixed() {
    return layoutFixed;
  }

  public void fixLayout() {
    layoutFixed = true;
    // Redraws so that the fixed layout is shown.
    requestRedraw();
  }

  public static int getViewWidth() {
    return getInstance().width;
  }

  public int getViewHeight() {
    return height;
  }

  /** Sets the soft-key labels. */
  public void switchForm(String left, String right) {
    softKeys = new String[] { left, right };
  }

  /** The label of soft key 21 (left) or 22 (right). */
  public String getSoftKeyLabel(int key) {
    // Key 21 reads index 0 and key 22 index 1; any other number falls outside the two labels.
    return softKeys[key - 21];
  }

  /** Shows text in a window with an OK button. */
  public void showText(final String text) {
    // Posted to the UI thread, where dialogs are built; this call returns without waiting for the
    // window.
    app.getHandler().post(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(app).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
      }
    });
  }

  /** Shows the back buffer again. */
  public void requestRedraw() {
    if (view != null) {
      // postInvalidate may be called from any thread; the view's onDraw then calls show.
      view.postInvalidate();
    }
  }

  /** Drops touches and a Back press not handled yet. */
  public void resetState() {
    touches.clear();
    backPressed = false;
  }

  /** Lays the surfaces out again before the next frame. */
  public void resetView() {
    resized = true;
  }

  public synchronized void clearKeys() {
    // heldFrames is left as it is; the next press sets its count back to 1.
    held = pending = down = triggered = repeated = 0;
  }

  /** Mask of the keys down this frame. */
  public synchronized int getKeyState() {
    return down;
  }

  public synchronized void pressKey(int key) {
    held |= 1 << key;
    // The press goes into pending as well as held, so a key released before the next frame still
    // counts as pressed once.
    pending |= 1 << key;
  }

  public synchronized void releaseKey(int key) {
    held &= ~(1 << key);
  }

  /** A press and release, seen as a press on the next frame. */
  public synchronized void clickKey(int key) {
    // Only pending is set, so the key is down and pressed for just the next frame.
    pending |= 1 << key;
  }

  /**
   * Clicks the lowest key in the mask.
   */
  public void trigger(int mask) { clickKey(Integer.numberOfTrailingZeros(mask)); }

  /** True on the frame a key of mask was pressed. */
  public synchronized boolean isKeyPressed(int mask) {
    return (triggered & mask) != 0;
  }

  /** True on the frame a key of mask was pressed, then every few frames while it is held. */
  public synchronized boolean isKeyRepeated(int mask) {
    return (repeated & mask) != 0;
  }

  /** True while a key of mask is down. */
  public synchronized boolean isDown(int mask) {
    return (down & mask) != 0;
  }

  /** Latches the key state for a new frame. */
  public synchronized void updateKeys() {
    triggered = pending;
    // Adding pending makes a click (press and release between frames) count as down for one frame.
    down = held | pending;
    pending = 0;
    repeated = 0;
    for (int i = 0; i < 32; i++) {
      int bit = 1 << i;
      // With REPEAT_DELAY 8 and REPEAT_INTERVAL 2 a held key repeats at counts 1 (the press), 10,
      // 12, 14 and so on: 9 frames after the press, then every 2nd frame.
      if ((triggered & bit) != 0) {
        heldFrames[i] = 1;
        repeated |= bit;
      }
      else if ((down & bit) != 0) {
        if (++heldFrames[i] > REPEAT_DELAY && (heldFrames[i] - REPEAT_DELAY) % REPEAT_INTERVAL == 0) {
          repeated |= bit;
        }
      }
      else {
        heldFrames[i] = 0;
      }
    }
  }

  /** The Android Back key was pressed (UI thread). */
  public synchronized void pressBack() {
    backPressed = true;
  }

  /** True once for each Back press. */
  public synchronized boolean takeBackKey() {
    boolean pressed = backPressed;
    // Read and cleared under the lock, so each press is reported once even if Back arrives between
    // the two steps.
    backPressed = false;
    return pressed;
  }

  /** Queues a touch from the view (UI thread). */
  void addTouch(int action, float x, float y) {
    // Vector.add locks the vector itself, the same lock nextTouch takes.
    touches.add(new float[] { action, x, y });
  }

  /** The next queued touch {MotionEvent action, x, y}, or null. */
  public float[] nextTouch() {
    synchronized (touches) {
      // Oldest touch first.
      return touches.isEmpty() ? null : touches.remove(0);
    }
  }

  /** The view's size changed (UI thread). */
  void resize(int w, int h) {
    width = w;
    height = h;
    resized = true;
  }

  /** Draws a frame into the back buffer through the surface manager and shows it. */
  public void draw() {
    // A local copy keeps the same manager for the whole frame even if setSurfaceManager runs
    // meanwhile.
    SurfaceManagerBase manager = surfaceManager;
    // Nothing is drawn before the view has a size.
    if (manager == null || width <= 0 || height <= 0) {
      return;
    }
    if (resized) {
      // Cleared before onResize, so a resize arriving during the relayout sets it again and causes
      // another one.
      resized = false;
      // isSurfaceReady and isLayoutFixed read false until prepareSurface and fixLayout run again
      // for the new size.
      surfaceReady = bufferReady = layoutFixed = false;
      manager.onResize();
    }
    if (!bufferReady) {
      prepareBuffer();
    }
    synchronized (frameLock) {
      // Erase first, then the surfaces, then the overlay on top of them.
      buffer.eraseColor(backgroundColor);
      manager.draw(graphics);
      manager.drawOverlay(graphics);
    }
    requestRedraw();
  }

  /** Draws the back buffer onto the view (UI thread). */
  void show(android.graphics.Canvas c) {
    synchronized (frameLock) {
      // The buffer is null before the first frame and after the application changed.
      if (buffer != null) {
        c.drawBitmap(buffer, 0, 0, null);
      }
    }
  }
}
