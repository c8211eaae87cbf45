/*
 * One friend entry, parsed from a server record or read from and written to a save stream, with
 * every field held in SecureString or SecureInt. The record constructor trims the text, splits it
 * on ':' and needs exactly four fields. read and write use the same order, id, name, status and
 * play time, so a stream written by write reads back.
 */
package system.friend.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * Another player in the friend list. The server sends one as "id:name:status:minutes", the name
 * URL-encoded, so a record holds no ',' (the list separator).
 */
public class Friend {
	public SecureString id;
	public SecureString name;
	/** 1 = they applied to me, 2 = I applied to them, 3 = friends. */
	public SecureInt status;
	/** Play time in minutes. */
	public SecureInt playTime;

	public Friend() {
	}

	public Friend(byte[] record) throws IOException {
		// The bytes are decoded as UTF-8 before parsing.
		this(new String(record, StandardCharsets.UTF_8));
	}

	public Friend(String record) throws IOException {
		String[] f = StringUtil.split(record.trim(), ":");
		// A colon inside a name must arrive URL-encoded, e.g. "7:a%3Ab:3:90" gives name "a:b",
		// status 3 and 90 minutes.
		if (f.length != 4) {
			throw new IOException("friend record: " + record);
		}
		id = SecureString.of(f[0]);
		name = SecureString.of(URLDecoder.decode(f[1], "UTF-8"));
		status = new SecureInt(Integer.parseInt(f[2]));
		// A non-numeric status or time throws NumberFormatException, which is not wrapped in an
		// IOException.
		playTime = new SecureInt(Integer.parseInt(f[3]));
	}

	public void read(InputStream in) {
		id = SecureString.of(StreamUtil.readString(in));
		name = SecureString.of(StreamUtil.readString(in));
		status = new SecureInt(StreamUtil.readInt(in));
		playTime = new SecureInt(StreamUtil.readInt(in));
	}

	public void write(OutputStream out) throws IOException {
		StreamUtil.writeString(out, SecureString.stringOf(id));
		StreamUtil.writeString(out, SecureString.stringOf(name));
		StreamUtil.writeInt(out, status.getValue());
		StreamUtil.writeInt(out, playTime.getValue());
	}
}
