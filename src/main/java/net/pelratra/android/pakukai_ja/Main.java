/*
 * Runs the application: it sets up the canvas and surfaces, opens the boot form, then loads
 * softkey labels and UI texts from an archive held in the record store. It then drives the form
 * manager frame by frame until no forms remain. While a sound is set, player volume 0 is held at
 * zero, and some frames after the sound stops the saved volume is restored. Any Throwable escaping
 * the loop shows an error dialog and exits; if save data exists, the error and the open forms are
 * first appended to a saved text slot.
 */
package net.pelratra.android.pakukai_ja;

import android.os.Bundle;

import form.BootForm;
import form.FormManager;

import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundBase;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.UIException;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.SurfaceManager;

public class Main extends IApplication {

  /**
   * Passing the application itself marks a sound as active, so volume 0 starts at zero and the
   * countdown at 20.
   */
  public Main() {
    setSound(this);
  }

  @Override
  protected final void mainLoop() {
    AppData data = AppData.getInstance();
    Canvas canvas = Canvas.getInstance();
    canvas.setBackgroundColor(Graphics.rgb(70, 28, 142));

    FormManager fm = FormManager.getInstance();
    canvas.setApplication(this);
    SurfaceManager.init();
    fm.openSubForm(new BootForm());

    JarInflater jar = null;
    try {
      // Any failure while loading the archive is swallowed, so Language keeps its previous
      // softkeys and texts.
      jar = new JarInflater(RecordStore.read(1, 8));

      String[] mainSoftkeys = StringUtil.readLines(jar, "softkey.txt");
      if (mainSoftkeys != null) {
        String[][] mainSoftkeysString = new String[mainSoftkeys.length][];
        for (int i = 0; i < mainSoftkeysString.length; ++i) {
          // Each line becomes one row of tab-separated columns.
          mainSoftkeysString[i] = StringUtil.split(mainSoftkeys[i], "\t");
        }

        Language.setSoftkeys(mainSoftkeysString);
      }

      String[] mainText = StringUtil.readLines(jar, "text.txt");
      if (mainText != null) {
        String[][] mainTextString = new String[mainText.length][];
        for (int i = 0; i < mainTextString.length; ++i) {
          // Two-character backslash-n sequences become real newlines before splitting, so
          // "A\\nB\tC" yields ["A\nB", "C"].
          mainText[i] = StringUtil.replace(mainText[i], "\\n", "\n");
          mainTextString[i] = StringUtil.split(mainText[i], "\t");
        }

        Language.setTexts(mainTextString);
      }
    }
    catch (Exception ex) {
    }
    finally {
      if (jar != null) {
        jar.close();
      }
    }

    try {
      while (fm.getFormCount() > 0) {
        try {
          // The rate read before update is written back afterwards, so a target rate changed
          // during update is replaced by the earlier value.
          int fps = fm.getFps();
          fm.update();
          fm.setTargetFps(fps);
        }
        catch (UIException ex) {
        }

        // once the sound has stopped, wait a few frames before restoring the volume
        if (getSound() != null && (getSound().getState() == 3 || getSound().getState() == 0)) {
          // The countdown compares its old value, so from 20 the volume is restored on the 21st
          // frame after the sound stops.
          if (soundCountdown-- <= 0) {
            setSound(null);
          }
        }
      }
    }
    catch (Throwable t) {
      // Without save data there is nowhere to record the error, so it only shows the dialog and
      // exits.
      if (!data.hasSaveData()) {
        Dialog dlg = new Dialog(0, "\uff74\uff97\uff70");
        dlg.setMessage("エラーが発生しました。");
        dlg.show();

        canvas.exit();
      }
      else {
        String formString = "";
        for (int i = 0; i < fm.getFormCount(); ++i) {
          // Lists every open form, one per line, using its string form.
          formString += fm.getForm(i) + "\n";
        }

        data.saveData.texts[6] += t.toString() + ":" + formString;

        if (data.saveData.texts[6].length() > 1024) {
          // Keeps only the last 1024 characters; a log of 1300 characters becomes substring(276).
          data.saveData.texts[6] = data.saveData.texts[6].substring(data.saveData.texts[6].length() - 1024);
        }

        try {
          // A failed save is ignored so the dialog is still shown.
          data.save();
        }
        catch (Exception ex) {
        }

        Dialog dlg = new Dialog(0, "\uff74\uff97\uff70");
        dlg.setMessage("エラーが発生しました。");
        dlg.show();

        canvas.exit();
      }
    }

    quit();
  }

  @Override
  public final void onTick() {
    FormManager.getInstance().tick();
  }

  @Override
  public final ralrarex.android.form.FormManager getFormManager() {
    return FormManager.getInstance();
  }

  public static SoundBase sound;

  public static int soundCountdown;

  /**
   * Clearing the sound restores volume 0 from saved value 3 times 51, so 5 gives 255; setting a
   * sound mutes it. Both restart the 20-frame countdown.
   */
  public static void setSound(SoundBase sound) {
    AppData data = AppData.getInstance();
    SoundPlayer player = SoundPlayer.getInstance();

    Main.sound = sound;
    soundCountdown = 20;

    if (sound == null) {
      player.setVolume(0, data.saveData.values[3] * 51);
    }
    else {
      player.setVolume(0, 0);
    }
  }

  public static SoundBase getSound() {
    return sound;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A new Activity in a running process starts like a cold start: from the save, forms running.
    AppData.getInstance().reload();
    FormManager.getInstance().restart();
    super.onCreate(savedInstanceState);

  }
}
