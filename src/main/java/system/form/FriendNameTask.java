/*
 * Registers owner.inputText with -1 as the second argument, stores it in secureStrings[0], saves
 * and resets the owner. Any failure opens the default form instead, and finishTask runs in every
 * case.
 */
package system.form;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.SecureString;

import system.friend.ui.FriendData;

final class FriendNameTask implements Runnable {
	final FriendForm owner;
	FriendNameTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				FriendData.registerFriend(owner.inputText, -1L);
				owner.friendData.saveData.secureStrings[0] =
					SecureString.of(owner.inputText);
				RalrarexBase.getInstance().save();
				owner.reset();
			}
			catch (Exception e) {
				owner.openSubForm(owner.createDefaultForm());
			}
		}
		finally {
			owner.finishTask();
		}
	}
}
