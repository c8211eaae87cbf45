/*
 * Tests FormManager's form stack with TestForm, which records enter, update and exit in a shared
 * log and runs an optional step inside update. setUp builds a manager whose confirmExit only
 * records that it was asked. It also resets the Canvas singleton's keys and soft-key labels,
 * because these carry over between tests. The tests cover four rules. Forms opened in one update
 * are entered only after their opener exits. changeForm exits every form from the top down.
 * closeForm pops only the top form. Back either becomes a key press or asks to exit, depending on
 * the stack.
 */
package ralrarex.android.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

@RunWith(RobolectricTestRunner.class)
public class FormManagerTest {

  /**
   * Shared by every TestForm, so the order of calls across forms can be checked as one list.
   */
  private final List<String> log = new ArrayList<String>();

  /**
   * Set only by the overridden confirmExit.
   */
  private boolean exitAsked;

  private FormManager fm;

  /** A form that logs its lifecycle and runs `step` on update. */
  private class TestForm extends FormBase {
    /**
     * Appears in the log entries.
     */
    final String name;
    /**
     * Runs inside update after it is logged, so it can open, change or close forms in the middle
     * of a frame.
     */
    Runnable step;

    TestForm(String name) {
      super(0);
      this.name = name;
    }

    @Override public void render(Graphics g) { }
    @Override public boolean update() {
      log.add("update " + name);
      if (step != null) {
        step.run();
      }
      return true;
    }
    @Override public boolean onEnter() { log.add("enter " + name); return true; }
    @Override public boolean onExit() { log.add("exit " + name); return true; }
    @Override public boolean allowsBack() { return true; }
    @Override public boolean onTouch(TouchEvent e) { return true; }
    @Override public int getSetting(int key, int def) { return def; }
    @Override public void setSetting(int key, int value) { }
    @Override public void switchForm(String left, String right) { }
  }

  @Before
  public void setUp() {
    // Returning false keeps the manager running after an exit request, so the test can inspect it.
    fm = new FormManager() {
      @Override
      protected boolean confirmExit() {
        exitAsked = true;
        return false;
      }
    };
    // The Canvas is a singleton, so pending keys, a held back key and soft-key labels from an
    // earlier test are cleared here.
    Canvas.getInstance().clearKeys();
    Canvas.getInstance().takeBackKey();
    Canvas.getInstance().switchForm(null, null);
  }

  @Test
  public void formsOpenedInOneUpdateShowInCallOrderAfterTheOpenerLeaves() throws Exception {
    final TestForm base = new TestForm("base");
    final TestForm a = new TestForm("a");
    final TestForm b = new TestForm("b");
    final TestForm c = new TestForm("c");
    fm.openSubForm(base);
    // This first update lets base enter before a is pushed above it.
    fm.update();
    fm.openSubForm(a);
    a.step = new Runnable() {
      @Override
      public void run() {
        a.openSubForm(b);
        a.openSubForm(c);
        a.leaveForm();
      }
    };
    log.clear();
    fm.update();

    assertEquals(3, fm.getFormCount());
    // The form opened first, b, ends up on top, with c below it; it shows first, and c shows when
    // b closes.
    assertTrue(fm.getForm(0) == base && fm.getForm(1) == c && fm.getForm(2) == b);
    // a enters and updates before its exit, and the new forms enter only after a has exited.
    assertEquals("[enter a, update a, exit a, enter c, enter b]", log.toString());
    assertFalse(a.isActive());

    log.clear();
    fm.update();
    assertEquals("[update b]", log.toString());
  }

  @Test
  public void changeFormLeavesEveryFormAndCloseFormPopsTheTop() throws Exception {
    TestForm a = new TestForm("a");
    TestForm b = new TestForm("b");
    final TestForm next = new TestForm("next");
    final TestForm sub = new TestForm("sub");
    fm.openSubForm(a);
    fm.openSubForm(b);
    fm.update();
    b.step = new Runnable() {
      @Override
      public void run() {
        fm.changeForm(next);
      }
    };
    log.clear();
    fm.update();
    // changeForm exits the forms from the top down, b then a, before next enters.
    assertEquals("[update b, exit b, exit a, enter next]", log.toString());
    assertTrue(fm.getFormCount() == 1 && fm.getCurrentForm() == next);

    fm.openSubForm(sub);
    fm.update();
    sub.step = new Runnable() {
      @Override
      public void run() {
        fm.closeForm();
      }
    };
    log.clear();
    fm.update();
    // The first update runs sub, which closes itself; the second reaches next, now on top.
    fm.update();
    assertEquals("[update sub, exit sub, update next]", log.toString());
  }

  @Test
  public void backAsksToExitOnlyAtTheBottomForm() throws Exception {
    Canvas canvas = Canvas.getInstance();
    fm.openSubForm(new TestForm("base"));
    fm.openSubForm(new TestForm("top"));
    fm.update();

    // With two forms, back is passed on as key bit 22 instead of asking to exit.
    canvas.pressBack();
    fm.update();
    assertFalse(exitAsked);
    assertTrue(canvas.isKeyPressed(1 << 22));

    fm.closeForm();
    canvas.pressBack();
    fm.update();
    // With only the bottom form left, back asks to exit, and no key bit is set.
    assertTrue(exitAsked);
    assertFalse(canvas.isKeyPressed(1 << 22));
  }

  @Test
  public void backIsTheSkipKeyOfABottomFormShowingOnlyARightSoftKey() throws Exception {
    Canvas canvas = Canvas.getInstance();
    fm.openSubForm(new TestForm("opening"));
    fm.update();
    // An empty left label with only a right soft-key label makes back act as that key even at the
    // bottom, so no exit is asked.
    canvas.switchForm("", "跳过");
    canvas.pressBack();
    fm.update();
    assertFalse(exitAsked);
    assertTrue(canvas.isKeyPressed(1 << 22));
  }
}
