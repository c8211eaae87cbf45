package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

final class FriendListRefreshTask implements Runnable {
	final FriendForm form;

	FriendListRefreshTask(FriendForm form) {
		this.form = form;
	}

	@Override
	public final void run() {
		try {
			form.data3.refuseFriend(SecureString.decode(form.friend.id));
			form.data3.syncFriends();
			form.refreshList();
		} catch (Exception e) {
			form.showMessage(form.buildErrorMessage(Http.getLastError(), SecureString.decode(form.friend.name)));
		} finally {
			FriendForm.access$200(form);
		}
	}
}
