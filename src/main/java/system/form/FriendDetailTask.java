package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

/**
 * Approves owner.friend and shows a mode-7 FriendForm kept in owner.nextForm. On failure the error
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
				owner.data.approveFriend(SecureString.b(owner.friend.id));

				owner.nextForm =
					new FriendForm(7);
						owner.nextForm.friend = owner.friend;
				owner.show(owner.nextForm);
			}
			catch (Exception e) {
				owner.show(owner.connectionErrorForm(
					Http.e(), SecureString.b(owner.friend.name)));
			}
		}
		finally {
			owner.finishTask();
		}
	}
}
