/*
 * Sends page views to an analytics tracker, using the primary account for plain pages and the
 * secondary account when a suffix is given. The tracker and currentAccount are shared static
 * state: nothing is tracked until startTrackingDefault creates a tracker, and dispose clears both
 * so tracking stops again. Each page view is dispatched at once.
 */
package analytics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import ralrarex.android.ui.IApplication;

public class AnalyticsTracker {
	private static String primaryAccount = "UA-XXXXXXXX-2";
	private static String secondaryAccount = "UA-XXXXXXXX-1";
	private static String currentAccount;
	private static GoogleAnalyticsTracker tracker;

	private AnalyticsTracker() {
	}

	public static void startTrackingDefault() {
		startTracker(primaryAccount);
	}

	public static void trackPage(String page) {
		trackPageWithSuffix(page, null);
	}

	protected static void trackPageWithSuffix(String page, String suffix) {
		// Returns before startTrackingDefault has run or after dispose, so calls in those periods
		// are dropped.
		if(tracker==null) {
			return;
		}

		IApplication app = IApplication.getInstance();
		String accountCode = primaryAccount;

		if(suffix!=null && suffix.length()>0) {
			accountCode = secondaryAccount;
		}

		// Switching accounts restarts the session, so a suffixed call after a plain one stops the
		// primary session and opens a secondary one.
		if(currentAccount==null || !currentAccount.equals(accountCode)) {
			startTracker(accountCode);
		}

		if (page == null) {
			page = "";
		}

		if (!page.startsWith("/")) {
			page = "/" + page;
		}
		// Page "menu" in package "p" gives "/p/menu", and with suffix "x" it becomes "/p/menu/x".
		String pageUrl = "/" + app.getPackageName() + page;
		if(suffix!=null && suffix.length()>0) {
			tracker.b(suffix);
			pageUrl = pageUrl + "/" + suffix;
		}

		tracker.trackPageView(pageUrl);
		dispatch();
	}

	public static void dispose() {
		if (tracker != null) {
			tracker.stopSession();
		}
		tracker = null;
		currentAccount = null;
	}

	private static void startTracker(String account) {
		if (tracker != null) {
			dispose();
		}
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(account, IApplication.getInstance());
		currentAccount = account;
	}

	public static void dispatch() {
		if (tracker != null) {
			tracker.dispatch();
		}
	}
}
