/*
 * Background job for FriendForm that refuses the shown friend's request on the server, reloads the
 * friend list and closes the form. Any failure opens an error message naming that friend instead,
 * and finishTask runs in every case.
 */
package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

final class FriendRefuseTask implements Runnable {
	final FriendForm form;

	FriendRefuseTask(FriendForm form) {
		this.form = form;
	}

	@Override
	public final void run() {
		try {
			form.friendData.refuseFriend(SecureString.stringOf(form.friend.id));
			// Synced after the refusal so the reloaded list reflects it.
			form.friendData.syncFriends();
			form.leaveForm();
		} catch (Exception e) {
			form.openSubForm(form.createMessageForm(Http.getErrorMessage(), SecureString.stringOf(form.friend.name)));
		} finally {
			form.finishTask();
		}
	}
}
