/*
 * Runs each frame's update and draw over the surfaces and turns queued raw touches into
 * TouchEvents for the surface owning the touched component. draw must run before processEvents in
 * a frame, because hit tests use the components registered during draw. A touch is captured on
 * ACTION_DOWN: the surface and component it landed on get every later event of the gesture until
 * it lifts or is cancelled. The last position is kept to compute movement.
 */
package ralrarex.android.surface;

import android.view.MotionEvent;

import java.util.Vector;

import ralrarex.android.panel.FepPanel;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

/**
 * The surfaces, in draw order, and the touches that reach them: a touch goes to the last drawn
 * component under it, on the last surface that has one.
 */
public abstract class SurfaceManagerBase {

  /**
   * Later surfaces draw over earlier ones and are tested first for touches.
   */
  public final Vector<SurfaceBase> surfaces = new Vector<SurfaceBase>();

  /** The surface and component the current touch went down on. */
  private SurfaceBase pressedSurface;

  private TouchComponent pressed;

  private float lastX, lastY;

  protected SurfaceManagerBase() {
  }

  /** Called before the first frame and after every change of the view's size. */
  public abstract void onResize();

  /**
   * Updates and draws every surface in its own units; each registers its touch components anew.
   * Afterwards g draws in px again.
   */
  public void draw(Graphics g) {
    for (SurfaceBase s : surfaces) {
      // Cleared before onUpdate and draw so the list holds only this frame's areas; an inactive
      // surface keeps none.
      s.components.clear();
      s.onUpdate();
      if (s.isActive()) {
        g.setSurface(s.getOriginX(), s.getOriginY(), s.getScale());
        s.draw(g);
      }
    }
    // Restores pixel units for whatever draws after the surfaces, such as drawOverlay.
    g.setSurface(0, 0, 100);
  }

  /** Outlines every touch component, for finding them on screen. */
  public void drawOverlay(Graphics g) {
    g.setColor(255, 0, 0);
    for (SurfaceBase s : surfaces) {
      // Converts content units to px: a component at x 10 on a scale-200 surface with origin 50 is
      // outlined at 70.
      float k = s.getScale() / 100f;
      for (TouchComponent c : s.components) {
        g.drawRect(s.getOriginX() + c.x * k, s.getOriginY() + c.y * k, c.width * k, c.height * k);
      }
    }
  }

  /** True while the text-entry panel is shown over the screen. */
  public boolean isShowing() {
    return FepPanel.Display.isVisible();
  }

  /** Drops every surface's touch components. */
  public void clearTouchComponents() {
    for (SurfaceBase s : surfaces) {
      s.components.clear();
    }
  }

  /** Hands the queued touches to the surfaces' onTouch. */
  public void processEvents() {
    float[] touch;
    // Each queued entry is {action, x, y} with x and y in px.
    while ((touch = Canvas.getInstance().nextTouch()) != null) {
      handleTouch((int) touch[0], touch[1], touch[2]);
    }
  }

  private void handleTouch(int action, float x, float y) {
    if (action == MotionEvent.ACTION_DOWN) {
      pressed = null;
      // Stops at the first surface, searching from the top, that has a component under the point.
      for (int i = surfaces.size() - 1; i >= 0 && pressed == null; i--) {
        pressedSurface = surfaces.get(i);
        pressed = pressedSurface.hit(x, y);
      }
      // A down that hits nothing leaves pressed null, so the rest of that gesture is ignored.
      if (pressed != null) {
        pressed.downTime = System.currentTimeMillis();
        pressedSurface.touchedId = pressed.id;
        // Baseline for the dx and dy of the following move events.
        lastX = x;
        lastY = y;
        send(0, x, y);
      }
    }
    else if (pressed == null) {
      return;
    }
    else if (action == MotionEvent.ACTION_MOVE) {
      // The pressed component gets every move, even after the finger leaves it.
      send(7, x, y);
      TouchComponent over = pressedSurface.hit(x, y);
      // Tracks the finger, so isPressed turns false while it is off the pressed component and true
      // again when it returns.
      pressedSurface.touchedId = over == null ? -1 : over.id;
      if (over != null) {
        // Sent after the 7 event has moved the baseline, so this 13 event carries dx and dy of 0.
        send(over, 13, x, y);
      }
    }
    else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      pressedSurface.touchedId = -1;
      if (action == MotionEvent.ACTION_CANCEL) {
        send(3, x, y);
      }
      else if (pressed.contains(pressedSurface.toLocalX(x), pressedSurface.toLocalY(y))) {
        send(6, x, y);
        send(5, x, y);
      }
      else {
        send(10, x, y);
      }
      // A cancel gets only the 3 event, without the closing 1.
      if (action == MotionEvent.ACTION_UP) {
        send(1, x, y);
      }
      // Clears the duration and releases the capture before the next down.
      pressed.downTime = 0;
      pressed = null;
    }
  }

  private void send(int action, float x, float y) {
    send(pressed, action, x, y);
  }

  private void send(TouchComponent c, int action, float x, float y) {
    TouchEvent e = new TouchEvent();
    e.action = action;
    e.component = e.i = c;
    e.option = c.option;
    // Positions always go through the pressed surface, whichever component the event is for.
    e.x = pressedSurface.toLocalX(x);
    e.y = pressedSurface.toLocalY(y);
    // Movement is scaled to content units: 20 px on a scale-200 surface is 10 units.
    e.dx = (x - lastX) * 100 / pressedSurface.getScale();
    e.dy = (y - lastY) * 100 / pressedSurface.getScale();
    // Only events for the pressed component move the baseline.
    if (c == pressed) {
      lastX = x;
      lastY = y;
    }
    pressedSurface.onTouch(e);
  }
}
