package system.form;

import form.FormManager;

import ralrarex.android.system.RalrarexBase;

import system.friend.ui.FriendData;

/**
 * owner.reset() runs only when every step succeeds. Failure shows createDefaultForm, and finishTask always
 * runs.
 */
final class FriendSyncTask implements Runnable {
	final FriendForm owner;
	FriendSyncTask(FriendForm owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			try {
				FriendData.registerFriend(
					owner.inputText, owner.friendData.saveData.secureInts[1].getValue());
				owner.friendData.setSessionId(owner.inputText);
				RalrarexBase.getInstance().save();
				
				// Open a FriendForm if none is on the stack.
				boolean found = false;
				FormManager formBack = FormManager.getInstance();
				for (int i = 0; i < formBack.getFormCount(); i++) {
					if (formBack.getForm(i).getId() == 0) {
						found = true;
						break;
					}
				}
				if (! found) {
					owner.openSubForm(new FriendForm(2));
				}
				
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
