package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

/**
 * Approves owner.friend and shows a mode-7 FriendForm kept in owner.pendingForm. On failure the error
 * names the friend.
 */
final class FriendDetailTask implements Runnable {
	final FriendForm owner;
	FriendDetailTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				owner.friendData.approveFriend(SecureString.stringOf(owner.friend.id));

				owner.pendingForm =
					new FriendForm(7);
						owner.pendingForm.friend = owner.friend;
				owner.openSubForm(owner.pendingForm);
			}
			catch (Exception e) {
				owner.openSubForm(owner.createMessageForm(
					Http.getErrorMessage(), SecureString.stringOf(owner.friend.name)));
			}
		}
		finally {
			owner.finishTask();
		}
	}
}
