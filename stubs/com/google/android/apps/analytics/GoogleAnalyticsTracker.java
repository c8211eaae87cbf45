/*
 * Stand-in for the Google Analytics tracker library. It sends nothing: the page views it is given
 * are written to the log and kept in pages, where a run or a test can read them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

  private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

  /**
   * This list is not part of the library, and nothing here clears it, so it grows for the life of
   * the process.
   */
  public static final List<String> pages = new ArrayList<String>();

  private String account;

  public static GoogleAnalyticsTracker getInstance() {
    return instance;
  }

  public void startNewSession(String account, Context context) {
    this.account = account;
  }

  /** Records one page view. */
  public void trackPageView(String pageUrl) {
    if (account != null) {
      pages.add(pageUrl);
      Log.i("GoogleAnalyticsTracker", account + " " + pageUrl);
    }
  }

  /** Names the custom value of the next page view; the stand-in only logs it. */
  public void b(String suffix) {
    Log.i("GoogleAnalyticsTracker", "suffix " + suffix);
  }

  /** Dispatches the recorded views; there is nowhere to send them. */
  public boolean dispatch() {
    return false;
  }

  /** Stops the session. */
  public void stopSession() {
    account = null;
  }
}
