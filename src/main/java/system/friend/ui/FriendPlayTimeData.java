/*
 * Snapshot of one friend's id, play time and status in secure wrappers, saved and loaded as a
 * string and two ints. The stream order is id, play time, status, whereas Friend writes status
 * before play time, so neither class can read the other's records.
 */
package system.friend.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

/** The play time and status of one friend at the last sync, to count the minutes gained since. */
public class FriendPlayTimeData {
	public SecureString id;
	public SecureInt playTime;
	public SecureInt status;

	public FriendPlayTimeData() {
	}

	public FriendPlayTimeData(String id, int playTime, int status) {
		this.id = SecureString.of(id);
		this.playTime = new SecureInt(playTime);
		this.status = new SecureInt(status);
	}

	public void read(InputStream in) {
		id = SecureString.of(StreamUtil.readString(in));
		playTime = new SecureInt(StreamUtil.readInt(in));
		status = new SecureInt(StreamUtil.readInt(in));
	}

	public void write(OutputStream out) throws IOException {
		StreamUtil.writeString(out, SecureString.stringOf(id));
		StreamUtil.writeInt(out, playTime.getValue());
		StreamUtil.writeInt(out, status.getValue());
	}
}
