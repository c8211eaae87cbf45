/*
 * Feeds raw touches through the Canvas singleton to a SurfaceManagerBase that holds one surface,
 * and checks the log of TouchEvents that surface receives. addTouch only queues a touch;
 * processEvents delivers the queued touches in order, scaled to surface units.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.surface.TouchEvent;

@RunWith(RobolectricTestRunner.class)
public class TouchDispatchTest {

  private final List<String> log = new ArrayList<String>();

  /** A surface at scale 200 with one component at (10, 10), 50 x 50 units. */
  private final SurfaceBase surface = new SurfaceBase() {
    @Override
    public void draw(Graphics g) {
    }

    @Override
    protected void onTouch(TouchEvent e) {
      // Logs the action, then x and y cut to whole units, so the whole run can be compared as one
      // string.
      log.add(e.action + " " + (int) e.x + "," + (int) e.y);
    }
  };

  private final SurfaceManagerBase manager = new SurfaceManagerBase() {
    @Override
    public void onResize() {
    }
  };

  private void touch(int action, float x, float y) {
    Canvas.getInstance().addTouch(action, x, y);
  }

  @Test
  public void aTapClicksAndALiftOutsideDoesNot() {
    // At scale 200, screen pixels halve into units: (40, 40) arrives as (20, 20).
    surface.setScale(200);
    surface.addTouchComponent(3, 10, 10, 50, 50, 0, null);
    manager.surfaces.add(surface);

    // The first tap lifts inside the component at (30, 30) units. The down at (0, 0) misses the
    // component and leaves no entry. The last touch lifts at (150, 150), outside the component.
    touch(MotionEvent.ACTION_DOWN, 40, 40);
    touch(MotionEvent.ACTION_UP, 60, 60);
    touch(MotionEvent.ACTION_DOWN, 0, 0);
    touch(MotionEvent.ACTION_DOWN, 40, 40);
    touch(MotionEvent.ACTION_UP, 300, 300);
    manager.processEvents();

    // A lift inside the component logs 6 and 5 before the up, and a lift outside logs 10 instead.
    assertEquals("[0 20,20, 6 30,30, 5 30,30, 1 30,30, 0 20,20, 10 150,150, 1 150,150]", log.toString());
  }
}
