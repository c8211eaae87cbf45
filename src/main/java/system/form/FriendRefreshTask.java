/*
 * Saves the game and re-registers when the cached pointBalance differs from secureInts[1]. It then
 * syncs friends and opens the new-friend form (mode 14) and the points form (mode 12), each only
 * when it applies. On failure the default form opens and the owner resets, and finishTask always
 * runs.
 */
package system.form;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.SecureInt;

import system.friend.ui.FriendData;

final class FriendRefreshTask implements Runnable {
	final FriendForm owner;
	FriendRefreshTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				RalrarexBase.getInstance().save();
				
				if (owner.friendData.pointBalance.getValue() !=
					owner.friendData.saveData.secureInts[1].getValue()) {
					FriendData.registerFriend(
						null, owner.friendData.saveData.secureInts[1].getValue());
				
					// Rebuilt from the saved value, so the next run skips registration until that
					// saved value changes again.
					owner.friendData.pointBalance = new SecureInt(
						owner.friendData.saveData.secureInts[1]);
				}
				owner.friendData.syncFriends();
				// The bonuses a sync brought, each offered until declined (newFriendsDeclined / pointsDeclined).
				if (owner.friendData.newFriends.size() > 0 && !owner.friendData.newFriendsDeclined) {
					owner.openSubForm(new FriendForm(14));
				}
				if (owner.friendData.getAvailablePoints() > 0 && !owner.friendData.pointsDeclined) {
					owner.openSubForm(new FriendForm(12));
				}
			}
			catch (Exception e) {
				owner.openSubForm(owner.createDefaultForm());
				owner.reset();
			}
		}
		finally {
			owner.finishTask();
		}
	}
}
