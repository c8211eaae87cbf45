package system.form;

import ralrarex.android.io.Http;

import system.friend.ui.Friend;

/**
 * Looks up owner.searchId and shows the result in a mode-4 FriendForm. Failure shows a
 * connection error.
 */
final class FriendOpenTask implements Runnable {
	final FriendForm owner;
	FriendOpenTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				Friend fr = owner.friendData.searchFriend(owner.searchId);
				
				FriendForm form = new FriendForm(4);
				form.friend = fr;
				owner.openSubForm(form);
			}
			catch (Exception e) {
				owner.openSubForm(owner.createMessageForm(Http.getErrorMessage(), null));
			}
		}
		finally {
			owner.finishTask();
		}
	}
}
