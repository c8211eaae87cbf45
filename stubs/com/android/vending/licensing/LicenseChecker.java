/*
 * Stand-in for the Google Play licensing library's LicenseChecker. There is no licence server
 * here, so every check is refused: a(callback) answers through the not-licensed callback b().
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

  public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey) {
  }

  public synchronized void a(LicenseCheckerCallback callback) {
    // Answers at once on the caller's thread, whereas the library answers later, after asking the
    // licensing service.
    callback.b();
  }
}
