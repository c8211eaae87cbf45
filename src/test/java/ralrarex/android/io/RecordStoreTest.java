/*
 * Creates store 0 with five records, as the first run does, and closes it. It writes record 1
 * through the static write, then reopens the store. Reading the same bytes back, both through the
 * store and through the static read, shows the data comes from the files, not memory.
 */
package ralrarex.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

  @Test
  public void savedRecordIsReadBackAfterRestart() throws Exception {
    // first run, as BootForm does it: an empty store 0 with five records
    RecordStore.initialize();
    RecordStore store = RecordStore.open(0);
    for (int i = 0; i < 5; i++) {
      store.addRecord();
    }
    RecordStore.closeAll();
    // Called after closeAll, the static write takes a record index; the reads below show that it
    // goes to store 0.
    RecordStore.write(1, new byte[] {1, 2, 3});

    // a fresh start keeps nothing in memory: the record comes from the files
    store = RecordStore.open(0);
    assertEquals(5, store.count());
    assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord(1));
    RecordStore.closeAll();
    assertArrayEquals(new byte[] {1, 2, 3}, RecordStore.read(0, 1));
    // Record 4 was added but never written, so it reads back as an empty array.
    assertEquals(0, RecordStore.read(0, 4).length);
  }
}
