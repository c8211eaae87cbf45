/*
 * Prepares again each extraResources image listed in AppData.activeIndices. It does nothing while
 * extraResources is unloaded and skips indices beyond its image count.
 */
package main;

import ralrarex.android.ui.ResourceManager;

/**
 * Run by RecordStore when the app comes back to the front: prepares the extra resource entries
 * that the boot prepared (AppData.activeIndices) again.
 */
public class RecordStoreResume implements Runnable {

  @Override
  public void run() {
    ResourceManager extra = AppData.getInstance().extraResources;
    if (extra == null) {
      return;
    }
    for (int i : AppData.activeIndices) {
      if (i < extra.images.length) {
        extra.images[i].prepare();
      }
    }
  }
}
