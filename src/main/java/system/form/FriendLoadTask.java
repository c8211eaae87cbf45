package system.form;

import ralrarex.android.io.Http;

import system.friend.ui.Friend;

/**
 * Syncs friends and selects the first applicant. With no applicants, reset() runs. finishTask
 * always runs.
 */
final class FriendLoadTask implements Runnable {
	final FriendForm owner;

	FriendLoadTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				// フレンド情報を読み込み
				owner.friendData.syncFriends();
						
				if (owner.friendData.applicants.size() > 0) {
					owner.friend =
						(Friend) owner.friendData.applicants.firstElement();
				}
				else {
					owner.reset();
				}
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
