/*
 * Keeps one shared player for the app's sounds, reached through getInstance, with every method
 * synchronized on it. Background music is a single MediaPlayer that each playBgm releases and
 * rebuilds, and its volume follows setVolume and setMute through apply. Effects share one
 * SoundPool made on first use: each sound loads once, the load listener plays it when ready, and
 * later calls replay the cached sample id.
 */
package ralrarex.android.ui;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the bundled sounds `sound/<id>.wav`: channel 0 is the BGM (one looping track),
 * channel 1 the sound effects. Each channel has a volume 0..255 and a mute switch.
 */
public class SoundPlayer {

  private static SoundPlayer instance;

  private final int[] volumes = {255, 255};
  private final boolean[] muted = new boolean[2];
  private MediaPlayer bgm;
  private SoundPool se;
  /** Sound id -> SoundPool sample id. */
  private final Map<Integer, Integer> samples = new HashMap<>();

  public static synchronized SoundPlayer getInstance() {
    if (instance == null) {
      instance = new SoundPlayer();
    }
    return instance;
  }

  /** Sets a channel's volume (0..255); it takes effect at once. */
  public synchronized void setVolume(int channel, int volume) {
    volumes[channel] = volume;
    apply();
  }

  public synchronized void setMute(int channel, boolean mute) {
    muted[channel] = mute;
    apply();
  }

  /** Applies the volumes and mutes to what is playing. */
  public synchronized void apply() {
    if (bgm != null) {
      // Only the BGM changes here. An effect takes channel 1's level when it starts, so later
      // changes do not reach effects already playing.
      bgm.setVolume(level(0), level(0));
    }
  }

  private float level(int channel) {
    // Maps 0..255 onto 0..1, so volume 128 gives about 0.502.
    return muted[channel] ? 0 : volumes[channel] / 255f;
  }

  /** Loops sound id on channel 0 in place of the current BGM. */
  public synchronized void playBgm(int id) {
    // The old track stops even when the new one cannot be loaded or there is no application.
    if (bgm != null) {
      bgm.release();
      bgm = null;
    }
    IApplication app = IApplication.getInstance();
    if (app == null) {
      return;
    }
    try (AssetFileDescriptor fd = app.getAssets().openFd("sound/" + id + ".wav")) {
      bgm = new MediaPlayer();
      bgm.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      bgm.setLooping(true);
      bgm.prepare();
      // Sets the level before start so the track never begins at full volume.
      apply();
      bgm.start();
    } catch (Exception e) {
      // A sound that cannot play leaves the game silent, not stopped.
      android.util.Log.w("SoundPlayer", "bgm " + id, e);
    }
  }

  /** Plays sound effect id once on channel 1. */
  public synchronized void playSe(int id) {
    IApplication app = IApplication.getInstance();
    if (app == null) {
      return;
    }
    if (se == null) {
      // At most four effects sound at once.
      se = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME).build()).build();
      // A sample plays once it has loaded.
      se.setOnLoadCompleteListener((pool, sample, status) -> pool.play(sample, level(1), level(1), 1, 0, 1));
    }
    Integer sample = samples.get(id);
    if (sample != null) {
      // Priority 1, loop 0 so it plays once, rate 1 for normal speed.
      se.play(sample, level(1), level(1), 1, 0, 1);
      return;
    }
    try (AssetFileDescriptor fd = app.getAssets().openFd("sound/" + id + ".wav")) {
      // The sample id is cached as soon as loading begins, so this call's sound is left to the
      // load listener and later calls play directly.
      samples.put(id, se.load(fd, 1));
    } catch (Exception e) {
      android.util.Log.w("SoundPlayer", "se " + id, e);
    }
  }
}
