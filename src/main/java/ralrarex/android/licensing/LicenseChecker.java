/*
 * Runs a license check using a StrictPolicy and exposes its outcome through getters that callers
 * poll. check() resets responded to 0, status to 2 and retryLimit to Integer.MAX_VALUE, then
 * passes the inner callback to the checker. When the callback fires, it writes into these outer
 * fields. Callers wait for getResponded() to return 1 before reading getStatus() or
 * getErrorDetail().
 */
package ralrarex.android.licensing;

import android.app.Activity;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;

public class LicenseChecker {

    private com.android.vending.licensing.LicenseChecker checker;

	private LicenseCheckerCallback callback;
	private int responded;
	private int status;
	private String errorDetail;
	private int retryLimit;

    public LicenseChecker(Activity context) {
    	this.callback = new ResultCallback();
    	this.responded = 0;
    	// Status 2 before any reply equals what b() reports, so only responded tells the two
    	// apart.
    	this.status = 2;
    	checker = new com.android.vending.licensing.LicenseChecker(context, new StrictPolicy(), "BASE64_PUBLIC_KEY_PLACEHOLDER");
    }

    public final void check() {
		this.responded = 0;
		this.status = 2;
		// Stays Integer.MAX_VALUE unless a(int) is called during this check.
		this.retryLimit = Integer.MAX_VALUE;
		checker.a(callback);
    }

    public final int getResponded() {
		return this.responded;
	}

	public final int getStatus() {
		return this.status;
	}

	public final String getErrorDetail() {
		return this.errorDetail;
	}

	public final int getRetryLimit() {
		return this.retryLimit;
	}

    private final class ResultCallback implements LicenseCheckerCallback {

		@Override
		public final void a() {
			responded = 1;
			status = 1;
		}

		@Override
		public final void b() {
			responded = 1;
			status = 2;
		}

		@Override
		public final void a(ApplicationErrorCode applicationErrorCode) {
			responded = 1;
			status = 0;
			errorDetail = applicationErrorCode.toString();
		}

		@Override
		public final void a(int retryLimit) {
			// Unlike the other callbacks, this leaves responded and status untouched.
			LicenseChecker.this.retryLimit = retryLimit;
		}
	}
}
