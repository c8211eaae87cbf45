/*
 * Keeps numbered byte records in two kinds of store. Store 0 is writable files rs0/<n>.dat under
 * the app's files directory; every other store is read-only assets under rs/<store>/. The static
 * read and write do the work. An instance from open only remembers its store number, so count,
 * getRecord and setRecord can route to them. A resume hook is also kept here for the activity to
 * run.
 */
package ralrarex.android.io;

import android.app.ActivityThread;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Numbered records. Store 0 holds the save records as files in the app's private files, so they
 * survive a restart; store 1 holds the read-only resource records bundled as assets rs/1/n.dat.
 */
public class RecordStore {

  /**
   * Only the most recent open is kept; closeAll drops it.
   */
  private static RecordStore opened;
  private static Runnable resume;

  private final int store;

  private RecordStore(int store) {
    this.store = store;
  }

  private static Context context() {
    return ActivityThread.currentApplication();
  }

  private static File file(int record) {
    // One file per record, named by its number: record 3 is rs0/3.dat.
    return new File(new File(context().getFilesDir(), "rs0"), record + ".dat");
  }

  /** Bytes of a record. */
  public static byte[] read(int store, int record) throws IOException {
    // A missing record of store 0 makes Files.readAllBytes throw NoSuchFileException.
    if (store == 0) {
      return Files.readAllBytes(file(record).toPath());
    }
    try (InputStream in = context().getAssets().open("rs/" + store + "/" + record + ".dat")) {
      return in.readAllBytes();
    }
  }

  /** Writes one record of store 0. */
  public static void write(int record, byte[] data) throws IOException {
    File f = file(record);
    // Creates rs0 on the first write; when it already exists mkdirs just returns false.
    f.getParentFile().mkdirs();
    // A null record is stored as an empty file, so it reads back as zero bytes.
    Files.write(f.toPath(), data == null ? new byte[0] : data);
  }

  /** Empties store 0 (first run). */
  public static void initialize() throws IOException {
    // Gets the rs0 directory. listFiles returns null when it does not exist yet, which leaves
    // nothing to delete.
    File[] files = file(0).getParentFile().listFiles();
    if (files != null) {
      for (File f : files) {
        f.delete();
      }
    }
  }

  /** Opens a store to count and change its records; closeAll ends it. */
  public static RecordStore open(int store) throws IOException {
    opened = new RecordStore(store);
    return opened;
  }

  public static void closeAll() {
    opened = null;
  }

  /** Registers what runs when the app comes back to the front. */
  public static void setResume(Runnable hook) {
    resume = hook;
  }

  /** Called by the Activity on resume. */
  public static void resume() {
    if (resume != null) {
      resume.run();
    }
  }

  /** Number of records in this store. */
  public int count() throws IOException {
    if (store == 0) {
      // Counts the files in rs0. This equals the record count only while records are numbered
      // 0..n-1 without gaps.
      String[] names = file(0).getParentFile().list();
      return names == null ? 0 : names.length;
    }
    return context().getAssets().list("rs/" + store).length;
  }

  /** Appends an empty record. */
  public void addRecord() throws IOException {
    // The new record takes the next number: with records 0, 1 and 2 present it writes 3.dat.
    write(count(), new byte[0]);
  }

  public int getSize(int index) throws IOException {
    // Reads the whole record just to learn its length.
    return getRecord(index).length;
  }

  public byte[] getRecord(int index) throws IOException {
    return read(store, index);
  }

  public void setRecord(int index, byte[] data) throws IOException {
    // Only store 0 can be written; the other stores are packaged assets.
    if (store != 0) {
      throw new IOException("store " + store + " is read-only");
    }
    write(index, data);
  }
}
