/*
 * Game-specific friend setup: the protected constructor replaces FriendData's request and share
 * texts according to the device language and sets the request and point limits. getOrCreate builds
 * one instance on first call and stores it in the shared static field, so FriendData.getInstance
 * returns the same object afterwards.
 */
package system.friend;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.util.Language;

import main.AppData;

import system.RalrarexText;
import system.friend.ui.FriendData;

public class MyFriend extends FriendData {
	protected MyFriend() {
		maxRequests = 5;

		// The Japanese branch gives the same texts as the base constructor. Both branches keep the
		// literal <0> placeholder in shareText and pass each text through RalrarexText.get.
		if (Language.isJapanese()) {
			title = shareTitle = RalrarexText.get("フレンド申請 お住まい夢物語");
			body = RalrarexText.get("お住まい夢物語for Androidで\nフレンド申請したよ!\n承認してね。");
			shareText = RalrarexText
					.get("お住まい夢物語for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n")
					+ "http://games.example/friend/?gm=101&dl=store";
		} else {
			title = shareTitle = RalrarexText.get("Friend Request (Dream House Days)");
			body = RalrarexText
					.get("I'd like to be friends in Dream House Days for Android. Please approve my request!");
			shareText = RalrarexText
					.get("Try Dream House Days for Android and search for the ID \"<0>\" to find me.<br><br>You can download the app here:<br>")
					+ "http://games.example/friend/?gm=101&dl=store";
		}

		secondsPerPoint = 40;
		maxPoints = 20;
		dailyLimit = 7;
	}

	/**
	 * Not synchronized. The cast holds only if no other FriendData subclass has filled instance
	 * first.
	 */
	public static MyFriend getOrCreate() {
		if (instance == null) {
			instance = new MyFriend();
		}
		return (MyFriend) instance;
	}

	/**
	 * Adds the points directly as coins in AppData. It leaves pointBalance and saveData unchanged.
	 */
	public static void grantPoints(int points) {
		AppData.getInstance().addCoins(points);
	}

	@Override
	public final Vector fetchFriends() throws IOException {
		return super.fetchFriends();
	}
}
