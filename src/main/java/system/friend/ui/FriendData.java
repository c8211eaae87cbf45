/*
 * Keeps a player's friend state and exchanges it with the friend web service through
 * RalrarexService. fetchFriends splits the server reply into approved friends (status 3) and
 * applicants (status 1). syncFriends then compares both lists with the stored play-time records to
 * credit the play time that approved friends gained. The lasting state lives in saveData: its
 * first secure string is the session, its two byte tables hold the serialized play-time records
 * and new friends, and ints 3 and 4 hold the credited play time. toBytes and restoreFromBytes
 * convert this state to and from bytes.
 */
package system.friend.ui;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureProperty;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import lombok.SneakyThrows;

import system.RalrarexService;
import system.RalrarexText;

public abstract class FriendData {
	/**
	 * Template arrays given to every fresh SecureProperty. emptyStrings has one slot, used as
	 * secureStrings[0], and emptyByteTable has two rows, used as bytes[0] and bytes[1].
	 */
	public static final SecureProperty[] emptyProperties = new SecureProperty[0];
	public static final int[] zeroCounts = { 0, 0, 0, 0, 0, 0 };
	public static final long[] emptyLongs = new long[0];
	public static final String[] emptyStrings = { "" };
	public static final byte[][] emptyByteTable = new byte[2][0];
	/**
	 * Stays null until a subclass such as MyFriend stores itself here.
	 */
	protected static FriendData instance;
	/**
	 * Set by syncFriends when a fetched friend had no play-time record. It is cleared at the start
	 * of each sync and when a sync fails.
	 */
	private boolean dirty;
	/**
	 * Sent as the max parameter by applyFriend and approveFriend.
	 */
	public int maxRequests = 5;
	public String title;
	public String body;
	public String shareTitle;
	public String shareText;
	public int secondsPerPoint;
	public int maxPoints;
	public int dailyLimit;
	public Vector friendList;
	public Vector applicants;
	public Vector newFriends;
	public boolean pointsDeclined;
	public boolean newFriendsDeclined;
	public SecureInt pointBalance;
	/**
	 * One FriendPlayTimeData per friend seen, holding the last known play time and status. toBytes
	 * serializes it into saveData.bytes[0].
	 */
	private Vector playTimes;
	private long lastSyncTime;
	public SecureProperty saveData;

	protected FriendData() {
		title = RalrarexText.get("フレンド申請 お住まい夢物語");
		body = RalrarexText.get("お住まい夢物語for Androidで\nフレンド申請したよ!\n承認してね。");
		shareTitle = RalrarexText.get("フレンド申請 お住まい夢物語");
		shareText = RalrarexText
				.get("お住まい夢物語for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n")
				+ "http://games.example/friend/?gm=101&dl=store";
		secondsPerPoint = 40;
		maxPoints = 20;
		dailyLimit = 7;
		friendList = new Vector();
		applicants = new Vector();
		newFriends = new Vector();
		pointsDeclined = false;
		newFriendsDeclined = false;
		pointBalance = new SecureInt(-1);
		playTimes = new Vector();
		lastSyncTime = -1L;
		saveData = new SecureProperty(emptyProperties, zeroCounts,
				emptyLongs, emptyStrings, emptyByteTable);
	}

	/**
	 * A pointBalance of -1 sends an empty m parameter instead of a number. The service response is
	 * ignored.
	 */
	public static void registerFriend(String playerName, long pointBalance)
			throws IOException {
		RalrarexService.request("friend/regist_friend.php"
				+ RalrarexService.param("name", playerName)
				+ RalrarexService.param("m",
						(pointBalance == -1L) ? "" : String
								.valueOf(pointBalance)));
	}

	/**
	 * Sends a SEND intent with MIME type text/Gmail, started through the application instance.
	 */
	public static void shareByMail(String subject, String message) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.SEND");
		intent.setType("text/Gmail");
		intent.putExtra("android.intent.extra.SUBJECT", subject);
		intent.putExtra("android.intent.extra.TEXT", message);
		IApplication.getInstance().startActivity(intent);
	}

	/**
	 * searchFriend, applyFriend, approveFriend and refuseFriend throw when this is false, while
	 * syncFriends just returns.
	 */
	private boolean hasSession() {
		return saveData.secureStrings[0] != null && saveData.secureStrings[0].length() > 0;
	}

	public static FriendData getInstance() {
		return instance;
	}

	/**
	 * Resets the saved state, playTimes and newFriends but keeps the instance, its texts,
	 * friendList and applicants.
	 */
	public static void clearInstance() {
		if (instance != null) {
			instance.saveData = new SecureProperty(emptyProperties, zeroCounts,
					emptyLongs, emptyStrings, emptyByteTable);
			instance.playTimes.clear();
			instance.newFriends.clear();
		}
	}

	public static String getBaseId() {
		RalrarexBase ralrarexBase = RalrarexBase.getInstance();
		return (ralrarexBase == null) ? "" : ralrarexBase.getFriendId();
	}

	/**
	 * Null, empty and whitespace-only input is rejected before encoding, and any encoding
	 * exception also counts as invalid.
	 */
	public static boolean isValidString(String s) {
		if (s == null || s.length() == 0 || s.trim().length() == 0) {
			return false;
		}
		try {
			final String encode = URLEncoder.encode(s, "UTF-8");
			// URLEncoder sends what UTF-8 cannot encode (a lone surrogate) as '?', so ask the encoder.
			return encode != null && encode.length() != 0
					&& encode.trim().length() != 0 && java.nio.charset.StandardCharsets.UTF_8.newEncoder().canEncode(s);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The id is trimmed before sending. An empty response means no match and returns null.
	 */
	public final Friend searchFriend(String friendId) throws Exception {
		if (!hasSession()) {
			throw new Exception();
		}
		final byte[] response = RalrarexService.request("friend/friend_search.php"
				+ RalrarexService.param("friendid", friendId.trim()));
		return (response.length == 0) ? null : new Friend(response);
	}

	/**
	 * Starts from a fresh SecureProperty so nothing from the previous state survives, then loads
	 * data. Each byte table begins with an int count followed by that many records; for example, a
	 * count of 2 yields two entries. Both lists are rebuilt only when table 0 is non-empty.
	 */
	@SneakyThrows
	public final void restoreFromBytes(byte[] data) {
		saveData = new SecureProperty(emptyProperties, zeroCounts,
				emptyLongs, emptyStrings, emptyByteTable);
		saveData.load(data);
		if (saveData.bytes[0] != null && saveData.bytes[0].length != 0) {
			playTimes.clear();
			final ByteArrayInputStream playTimesIn = new ByteArrayInputStream(
					saveData.bytes[0]);
			if (playTimesIn.available() > 0) {
				for (int count = StreamUtil
						.readInt(playTimesIn), i = 0; i < count; ++i) {
					final FriendPlayTimeData friendPlayTimeData = new FriendPlayTimeData();
					friendPlayTimeData.read(playTimesIn);
					playTimes.addElement(friendPlayTimeData);
				}
			}
			playTimesIn.close();
			newFriends.clear();
			final ByteArrayInputStream friendsIn = new ByteArrayInputStream(
					saveData.bytes[1]);
			if (friendsIn.available() > 0) {
				for (int count = StreamUtil
						.readInt(friendsIn), j = 0; j < count; ++j) {
					final Friend friend = new Friend();
					friend.read(friendsIn);
					newFriends.addElement(friend);
				}
			}
			friendsIn.close();
		}
		// After every restore, int 2 takes a copy of int 4, the running total that syncFriends
		// credits.
		saveData.secureInts[2] = new SecureInt(saveData.secureInts[4]);
	}

	/**
	 * Both lists are emptied first, so an empty reply leaves them empty. The method returns the
	 * friendList object itself, not a copy.
	 */
	public Vector fetchFriends() throws IOException {
		friendList.removeAllElements();
		applicants.removeAllElements();
		try {
			final byte[] response = RalrarexService.request("friend/friend_get.php");
			if (response.length == 0) {
				return friendList;
			}
			// Comma-separated entries, each parsed by Friend. For example, entries with statuses
			// 1, 3 and 2 give one applicant and one friend, and status 2 is dropped.
			final String[] entries = StringUtil.split(new String(response), ",");
			for (int i = 0; i < entries.length; ++i) {
				final Friend friend = new Friend(entries[i]);
				if (friend.status.getValue() == 1) {
					applicants.addElement(friend);
				} else if (friend.status.getValue() == 3) {
					friendList.addElement(friend);
				}
			}
			return friendList;
		} catch (Exception ex) {
			friendList.removeAllElements();
			applicants.removeAllElements();
			throw ex;
		}
	}

	public final void applyFriend(String friendId) throws Exception {
		if (!hasSession()) {
			throw new Exception();
		}
		RalrarexService.request("friend/friend_apply.php"
				+ RalrarexService.param("friendid", friendId)
				+ RalrarexService.param("max", String.valueOf(maxRequests)));
	}

	public final void approveFriend(String id) throws Exception {
		if (!hasSession()) {
			throw new Exception();
		}
		RalrarexService.request("friend/friend_approve.php"
				+ RalrarexService.param("friendid", id)
				+ RalrarexService.param("max", String.valueOf(maxRequests)));
	}

	public final void refuseFriend(String id) throws Exception {
		if (!hasSession()) {
			throw new Exception();
		}
		RalrarexService.request("friend/friend_refuse.php"
				+ RalrarexService.param("friendid", id));
	}

	/**
	 * Stored in saveData, so toBytes persists it.
	 */
	public final void setSessionId(String sessionId) {
		saveData.secureStrings[0] = SecureString.of(sessionId);
	}

	/**
	 * Rebuilds both byte tables from playTimes and newFriends before saving, so the saved form
	 * always matches the lists. The layout matches what restoreFromBytes reads.
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			StreamUtil.writeInt(byteArrayOutputStream, playTimes.size());
			for (int i = 0; i < playTimes.size(); ++i) {
				((FriendPlayTimeData) playTimes.elementAt(i))
						.write(byteArrayOutputStream);
			}
			saveData.bytes[0] = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			byteArrayOutputStream = new ByteArrayOutputStream();
			StreamUtil.writeInt(byteArrayOutputStream, newFriends.size());
			for (int j = 0; j < newFriends.size(); ++j) {
				((Friend) newFriends.elementAt(j)).write(byteArrayOutputStream);
			}
			saveData.bytes[1] = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
		} finally {
			// Runs only when an exception skipped the normal close. Closing a
			// ByteArrayOutputStream twice has no effect.
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
		return saveData.save();
	}

	/**
	 * Turns the play time accrued in int 3 into whole points, capped at maxPoints. If either
	 * setting is zero the result is 0, which avoids dividing by zero. Example: 900 at 40 seconds
	 * per point gives 22, capped to 20.
	 */
	public final int getAvailablePoints() {
		int available = 0;
		if (maxPoints != 0 && secondsPerPoint != 0) {
			final int points = saveData.secureInts[3].getValue() / secondsPerPoint;
			available = points >= maxPoints ? maxPoints : points;
		}
		return available;
	}

	public final void syncFriends() throws IOException {
		if (!hasSession()) {
			return;
		}
		try {
			dirty = false;
			fetchFriends();
			// Approved friends and applicants are matched against playTimes together.
			final Vector allFriends = new Vector();
			for (int i = 0; i < friendList.size(); ++i) {
				allFriends.addElement(friendList.elementAt(i));
			}
			for (int j = 0; j < applicants.size(); ++j) {
				allFriends.addElement(applicants.elementAt(j));
			}
			// Play time gained by friends with status 3 since the last sync
			int earned = 0;
			for (int k = 0; k < allFriends.size(); ++k) {
				final Friend friend = (Friend) allFriends.elementAt(k);
				int found = 0;
				int index = 0;
				while (index < playTimes.size()) {
					final FriendPlayTimeData record = (FriendPlayTimeData) playTimes
							.elementAt(index);
					if (friend.id.sameAs(record.id)) {
						// Only status 3 friends credit growth. A drop adds nothing, but the record
						// still takes the new value. Example: record 100 and friend now at 160
						// adds 60.
						if (friend.status.getValue() == 3) {
							final int diff = friend.playTime.getValue()
									- record.playTime.getValue();
							if (diff > 0) {
								earned += diff;
							}
							record.playTime = new SecureInt(friend.playTime);
						}
						// The status is updated whatever it is, so a record can move from approved
						// to applicant.
						record.status = new SecureInt(friend.status);
						found = 1;
						break;
					}
					++index;
				}
				// An unseen approved friend credits its whole play time and is queued in
				// newFriends. An unseen applicant gets no record, so every sync treats it as new
				// and sets dirty again.
				if (found == 0) {
					if (friend.status.getValue() == 3) {
						final FriendPlayTimeData newRecord = new FriendPlayTimeData(
								SecureString.stringOf(friend.id), friend.playTime.getValue(),
								friend.status.getValue());
						playTimes.addElement(newRecord);
						earned += friend.playTime.getValue();
						newFriends.addElement(friend);
					}
					dirty = true;
				}
			}
			// Int 3 is the amount getAvailablePoints converts. Int 4 grows by the same earned
			// value.
			saveData.secureInts[3] = new SecureInt(saveData.secureInts[3].getValue() + earned);
			saveData.secureInts[4] = new SecureInt(earned + saveData.secureInts[4].getValue());
			// Records with status 3 whose friend is no longer listed get status -1
			for (int l = 0; l < playTimes.size(); ++l) {
				final FriendPlayTimeData record = (FriendPlayTimeData) playTimes
						.elementAt(l);
				if (record.status.getValue() == 3) {
					int index = 0;
					int found = 0;
					while (index < friendList.size()) {
						final Friend friend = (Friend) friendList
								.elementAt(index);
						if (record.id.sameAs(friend.id)) {
							found = 1;
							break;
						}
						++index;
					}
					if (found == 0) {
						// Records marked -1 stay in playTimes. If that friend comes back approved,
						// the record matches again and only growth past the stored time is
						// credited.
						record.status = new SecureInt(-1);
					}
				}
			}
			// Persists through RalrarexBase only after all in-memory updates.
			RalrarexBase.getInstance().save();
		} catch (Exception ex) {
			dirty = false;
			throw ex;
		}
	}
}
