/*
 * Applies to befriend owner.friend by id, then opens a mode-5 FriendForm for that friend and
 * resets the owner. On failure it shows an error message naming the friend, and finishTask runs in
 * every case.
 */
package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

final class FriendAddTask implements Runnable {
	final FriendForm owner;
	FriendAddTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				owner.friendData.applyFriend(SecureString.stringOf(owner.friend.id));
						
				FriendForm form =
					new FriendForm(5);
				form.friend = owner.friend;
				owner.openSubForm(form);
				owner.reset();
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
