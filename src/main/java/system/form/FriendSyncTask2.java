package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

final class FriendSyncTask2 implements Runnable {
	final FriendForm form;

	FriendSyncTask2(FriendForm form) {
		this.form = form;
	}

	@Override
	public final void run() {
		try {
			form.friendData.refuseFriend(SecureString.decode(form.selectedFriend.id));
			form.friendData.syncFriends();
			form.refreshList();
		} catch (Exception e) {
			form.showMessage(form.buildErrorMessage(Http.getLastError(), SecureString.decode(form.selectedFriend.name)));
		} finally {
			FriendForm.access$200(form);
		}
	}
}
