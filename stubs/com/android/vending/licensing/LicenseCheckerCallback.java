/*
 * Stand-in for the Google Play licensing library's callback (com.android.vending.licensing), with
 * the member names the project calls: a() allow, b() don't allow, a(code) error, a(n) retry limit.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

  enum ApplicationErrorCode {
    INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
  }

  void a();

  void b();

  void a(ApplicationErrorCode applicationErrorCode);

  void a(int retryLimit);
}
