/*
 * Base of every screen on the FormManager stack: it keeps the form's id and entry state and turns
 * stack requests into FormManager calls. A form changes the stack with openSubForm, leaveForm or
 * reset, and sends setSetting calls through sendEvent. FormManager applies these and runs onEnter
 * or onExit on the game thread during process, not inside these calls.
 */
package ralrarex.android.form;

import java.io.IOException;

import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Graphics;

/**
 * A screen on the FormManager stack. Forms are entered (onEnter) and left (onExit) on the game
 * thread; only the top form is updated, every entered form is rendered, bottom to top.
 */
public abstract class FormBase {

  private final int id;

  /** 0 = not entered yet, 1 = entered, 2 = left. */
  int state;

  /** The left and right soft-key labels last set through switchForm. */
  protected String formAddr, subItemAddr;

  protected FormBase(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * FormManager.process sets the state to 1 only after onEnter returns, and to 2 just before
   * onExit runs.
   */
  public int getState() {
    return state;
  }

  /** True from the moment the form is put on the stack until it is taken off. */
  public boolean isActive() {
    // True as soon as the form is on the stack, even before its onEnter has run; use getState to
    // tell whether it has been entered.
    return FormManager.instance.indexOf(this) >= 0;
  }

  /** True while this form is the top form. */
  public boolean isBlocked() {
    return FormManager.instance.getCurrentForm() == this;
  }

  public boolean isModal() {
    return false;
  }

  public abstract void render(Graphics g);

  public abstract boolean update() throws IOException, InterruptedException;

  public abstract boolean onEnter() throws IOException;

  public abstract boolean onExit();

  /** Whether the Back key at the bottom form may ask to end the app. */
  public abstract boolean allowsBack();

  /** A touch on the current form; true = not consumed. */
  public abstract boolean onTouch(TouchEvent e);

  public abstract int getSetting(int key, int def);

  public abstract void setSetting(int key, int value);

  /** Sets the two soft-key labels. */
  public abstract void switchForm(String left, String right);

  /** setSetting(key, value) on the game thread, before the next update; any thread may call it. */
  public void sendEvent(final int key, final int value) {
    // The call is queued and run at the start of FormManager.process, before that frame's form
    // changes, whichever thread posted it.
    FormManager.instance.post(new Runnable() {
      @Override
      public void run() {
        setSetting(key, value);
      }
    });
  }

  /**
   * Opens f directly above this form. Several calls in one update show the forms in call order,
   * the first on top.
   */
  public boolean openSubForm(FormBase f) {
    // Each call inserts directly above this form and pushes earlier inserts up. For example, stack
    // [A] after A opens B and then C becomes [A, C, B].
    FormManager.instance.addForm(this, f);
    return true;
  }

  /** Takes this form off the stack; nothing happens when it is not on it. */
  public boolean leaveForm() {
    // onExit runs later, at the next process, and only if the form was entered and is not back on
    // the stack by then.
    FormManager.instance.remove(this);
    return true;
  }

  public void reset() { leaveForm(); }
}
