/*
 * Keeps the ordered form stack and runs one frame at a time from update: input, queued events,
 * entering and leaving forms, the top form's update, then drawing. Methods that change the stack
 * only edit the lists under the object's lock, whatever thread calls them. onEnter and onExit run
 * later, when process compares the stack with each form's state. Forms taken off are left in the
 * order they were removed, then any stack form not yet entered is entered, bottom first. exit and
 * removeAllForms both empty the stack this way; exit also sets state to 0.
 */
package ralrarex.android.form;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

/**
 * The form stack (index 0 = bottom) and the frame. Stack changes may come from any thread; the
 * forms are entered and left on the game thread, in update().
 */
public class FormManager {

  /**
   * Set by the constructor; FormBase reaches the manager only through this field.
   */
  static FormManager instance;

  private final Vector<FormBase> forms = new Vector<FormBase>();

  /** Forms taken off the stack whose onExit has not run yet. */
  private final Vector<FormBase> removed = new Vector<FormBase>();

  /** Work for the game thread, such as FormBase.sendEvent. */
  private final Vector<Runnable> events = new Vector<Runnable>();

  /** 1 while running, 0 once exit() was called. */
  private int state = 1;

  protected FormManager() {
    instance = this;
  }

  /** Called by the application on every frame shown. */
  public void tick() {
  }

  /** Called each frame after the top form's update. */
  protected void checkSubForm() {
  }

  /** Per-frame input step: hands out the touches, handles the Back key, latches the keys. */
  protected void frameLoop() {
    // Touches are handed out before the Back key is read, and keys are latched last, so the update
    // that follows sees this frame's input.
    Canvas canvas = Canvas.getInstance();
    SurfaceManagerBase manager = canvas.getSurfaceManager();
    if (manager != null) {
      manager.processEvents();
    }
    if (canvas.takeBackKey()) {
      FormBase bottom = getForm(0);
      // A form showing only a right soft key (the opening's and ending's skip) takes Back as it.
      String left = canvas.getSoftKeyLabel(21), right = canvas.getSoftKeyLabel(22);
      boolean rightOnly = (left == null || left.isEmpty()) && right != null && !right.isEmpty();
      // getFormCount() is checked first, so bottom is never null when allowsBack is asked.
      // Whenever the app may not end here, Back becomes a press of the right soft key (22).
      if (getFormCount() == 1 && bottom.allowsBack() && !rightOnly) {
        // When confirmExit returns false, Back is dropped.
        if (confirmExit()) {
          exit();
        }
      }
      else {
        canvas.clickKey(22);
      }
    }
    canvas.updateKeys();
  }

  /** Asked on Back at the bottom form; true ends the app. */
  protected boolean confirmExit() {
    return true;
  }

  /** One frame: input, the top form's update, then the drawing. */
  public void update() throws IOException, InterruptedException {
    frameLoop();
    // process runs before the update so that forms opened since the last frame are entered and the
    // top form has state 1. It runs again afterwards so that forms opened or left by this update
    // are handled before checkSubForm and drawing.
    process();
    FormBase top = getCurrentForm();
    if (top != null && top.state == 1) {
      top.update();
      process();
      if (getFormCount() > 0) {
        checkSubForm();
        RalrarexBase service = RalrarexBase.getInstance();
        if (service != null) {
          service.process();
        }
      }
    }
    Canvas.getInstance().draw();
  }

  /** Runs queued events, then onExit of the forms taken off and onEnter of the forms put on. */
  public void process() throws IOException {
    Runnable event;
    // Events are drained first; events posted during onEnter or onExit wait for the next process.
    while ((event = nextEvent()) != null) {
      event.run();
    }
    FormBase f;
    while ((f = nextChangedForm()) != null) {
      // State 1 here means a removed form that must be left. Any other state means a form to
      // enter, either new (0) or left earlier and put back (2).
      if (f.state == 1) {
        f.state = 2;
        f.onExit();
      }
      else {
        // The state is set only after onEnter returns, so nextChangedForm keeps offering the form
        // until it has been entered.
        f.onEnter();
        f.state = 1;
      }
    }
  }

  private synchronized Runnable nextEvent() {
    return events.isEmpty() ? null : events.remove(0);
  }

  private synchronized FormBase nextChangedForm() {
    while (!removed.isEmpty()) {
      FormBase f = removed.remove(0);
      // A removed form that was never entered, or that is back on the stack, is dropped without
      // onExit; a form put back keeps its entered state.
      if (f.state == 1 && !forms.contains(f)) {
        return f;
      }
    }
    // The scan runs from the bottom, so forms are entered bottom first.
    for (FormBase f : forms) {
      if (f.state != 1) {
        return f;
      }
    }
    return null;
  }

  synchronized void post(Runnable event) {
    events.add(event);
  }

  public int getFps() {
    return 20;
  }

  public int getState() {
    return state;
  }

  /** The form at index i (0 = bottom), or null. */
  public synchronized FormBase getForm(int i) {
    return i >= 0 && i < forms.size() ? forms.get(i) : null;
  }

  public synchronized int getFormCount() {
    return forms.size();
  }

  public synchronized FormBase getCurrentForm() {
    // On an empty stack the index is -1, which getForm answers with null.
    return getForm(forms.size() - 1);
  }

  public synchronized int indexOf(FormBase f) {
    return forms.indexOf(f);
  }

  /** Puts f on top of the stack. */
  public synchronized boolean openSubForm(FormBase f) {
    forms.add(f);
    return true;
  }

  /** Puts f directly above `after` (on top when `after` is not on the stack). */
  public synchronized void addForm(FormBase after, FormBase f) {
    int i = forms.indexOf(after);
    forms.add(i < 0 ? forms.size() : i + 1, f);
  }

  /** Replaces every form on the stack with f. */
  public synchronized boolean changeForm(FormBase f) {
    // The old forms are queued for onExit, top first, before f is added, so process leaves them
    // all before entering f.
    removeAll();
    forms.add(f);
    return true;
  }

  /** Takes the top form off the stack. */
  public synchronized boolean closeForm() {
    if (!forms.isEmpty()) {
      // An empty stack is left as it is.
      removed.add(forms.remove(forms.size() - 1));
    }
    return true;
  }

  synchronized void remove(FormBase f) {
    // Only a form actually on the stack is queued, so removing a form twice queues it once.
    if (forms.remove(f)) {
      removed.add(f);
    }
  }

  /** Empties the stack, which ends the main loop. */
  public synchronized void exit() {
    // getState returns 0 from now until restart.
    state = 0;
    removeAll();
  }

  /** Running again after exit(): a new Activity starts its main loop. */
  public synchronized void restart() {
    state = 1;
  }

  /** Takes every form off without ending the app (the Activity goes; the main loop ends). */
  public synchronized void removeAllForms() {
    removeAll();
  }

  /** Takes every form off, the top one first. */
  private void removeAll() {
    while (!forms.isEmpty()) {
      // Top first, so onExit runs from the top form down.
      removed.add(forms.remove(forms.size() - 1));
    }
  }

  /** Drops the touch areas the forms registered while rendering, e.g. after renderAll. */
  public void clearStack() {
    SurfaceManagerBase manager = Canvas.getInstance().getSurfaceManager();
    if (manager != null) {
      manager.clearTouchComponents();
    }
  }

  /** Asks for the screen to be shown again. */
  public void refresh() {
    Canvas.getInstance().requestRedraw();
  }

  /** Renders every entered form, bottom to top. */
  public void renderAll(Graphics g) {
    // The count and each form are read under the lock one call at a time, so the null check covers
    // a stack that shrinks during the loop. Forms not yet entered, or already left, are not drawn.
    for (int i = 0; i < getFormCount(); i++) {
      FormBase f = getForm(i);
      if (f != null && f.state == 1) {
        f.render(g);
      }
    }
  }
}
