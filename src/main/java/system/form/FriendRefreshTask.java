package system.form;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.SecureInt;

import system.friend.ui.FriendData;

/**
 * If the held point balance differs from the saved one, this registers the saved value and copies
 * it before syncing friends. finishTask always runs.
 */
final class FriendRefreshTask implements Runnable {
	final FriendForm owner;
	FriendRefreshTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				RalrarexBase.a().l();
				
				if (owner.data3.pointBalance.a() !=
					owner.data3.saveData.secureInts[1].a()) {
					FriendData.registerFriend(
						null, owner.data3.saveData.secureInts[1].a());
				
					owner.data3.pointBalance = new SecureInt(
						owner.data3.saveData.secureInts[1]);
				}
				owner.data3.syncFriends();
				// The bonuses a sync brought, each offered until declined (refreshing / loading).
				if (owner.data3.friends.size() > 0 && !owner.data3.refreshing) {
					owner.show(new FriendForm(14));
				}
				if (owner.data3.getAvailablePoints() > 0 && !owner.data3.loading) {
					owner.show(new FriendForm(12));
				}
			}
			catch (Exception e) {
				owner.show(owner.errorForm());
				owner.reset();
			}
		}
		finally {
			owner.finishTask();
		}
	}
}
