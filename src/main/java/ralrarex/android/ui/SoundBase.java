package ralrarex.android.ui;

/** Something that plays sound outside the game and reports its state. */
public interface SoundBase {

  /** 0 or 3: that sound has stopped. */
  int getState();
}
