/*
 * Describes one screen region with a position, size and scale, plus the touch rectangles it
 * registered while drawing. Each frame the manager clears components, calls onUpdate and draw,
 * then routes touches in content units through hit and toLocalX/Y. The manager writes touchedId so
 * isPressed can show a pressed state. Subclasses override the hooks and may move the content
 * origin by overriding getOriginX/Y.
 */
package ralrarex.android.surface;

import java.util.Vector;

import ralrarex.android.ui.Graphics;

/**
 * A rectangle of the screen (x, y, size in px) drawn by the SurfaceManagerBase. Its content is in
 * units of getScale() percent from getOriginX/Y; touch components are registered in those units
 * while drawing, each frame anew.
 */
public abstract class SurfaceBase {

  private int x, y, width, height;

  private int scale = 100;

  /**
   * The manager clears this every frame, so only components added during the latest draw can be
   * hit.
   */
  final Vector<TouchComponent> components = new Vector<TouchComponent>();

  /** Id of the component under the finger while a touch is down, or -1. */
  int touchedId = -1;

  protected SurfaceBase() {
  }

  public abstract void draw(Graphics g);

  /** A touch on one of this surface's components. */
  protected abstract void onTouch(TouchEvent ev);

  /** Called each frame before draw. */
  public void onUpdate() {
  }

  public boolean isOpaque() {
    return true;
  }

  public boolean isReleasable() {
    return true;
  }

  /** Builds shape data for the current size. */
  public void createShape() {
  }

  /** Lays out the content again after a size change. */
  public void layout() {
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void setSize(int w, int h) {
    width = w;
    height = h;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int percent) {
    scale = percent;
  }

  /** Screen position of the content's (0, 0). */
  public int getOriginX() {
    // Defaults to the surface's own position. Hit testing and the manager's drawing use this, not
    // getX.
    return x;
  }

  public int getOriginY() {
    return y;
  }

  public boolean isActive() {
    // A surface with zero or negative size is not drawn, and since its components stay empty it
    // cannot be touched.
    return width > 0 && height > 0;
  }

  /** True while a touch is down on the component with this id. */
  public boolean isPressed(int id) {
    return touchedId == id;
  }

  /** Registers a hit rectangle for this frame. With no option, one whose id is the given id. */
  public void addTouchComponent(int id, int x, int y, int w, int h, int value, TouchOption option) {
    TouchComponent c = new TouchComponent();
    // The type starts equal to the id.
    c.id = c.type = id;
    c.x = x;
    c.y = y;
    c.width = w;
    c.height = h;
    c.value = value;
    // A missing option becomes a fresh default, so contains never sees null.
    c.option = option != null ? option : TouchOption.create();
    // This changes the option passed in. An option reused for several areas keeps the id of the
    // first area added with it, because its id is no longer 0.
    if (c.option.id == 0) {
      c.option.id = id;
    }
    components.add(c);
  }

  /** The last registered component at screen point (px, py), or null. */
  TouchComponent hit(float px, float py) {
    float lx = toLocalX(px), ly = toLocalY(py);
    // Scans from the end, so where rectangles overlap the component registered last, drawn on top,
    // wins.
    for (int i = components.size() - 1; i >= 0; i--) {
      if (components.get(i).contains(lx, ly)) {
        return components.get(i);
      }
    }
    return null;
  }

  float toLocalX(float px) {
    // Example: origin x 100, scale 200 and a touch at px 300 give (300 - 100) * 100 / 200 = 100
    // units.
    return (px - getOriginX()) * 100 / scale;
  }

  float toLocalY(float py) {
    return (py - getOriginY()) * 100 / scale;
  }
}
