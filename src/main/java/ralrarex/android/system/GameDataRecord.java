/*
 * Models one record exchange with the server: field names to send back and values to set, both
 * kept in order. write serializes a record into the binary body RalrarexBase posts, and read
 * parses the server's reply in the same layout, where requested fields come back as values. Values
 * are stored as Long, String or byte[], and the getters convert between these where they can.
 */
package ralrarex.android.system;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record on the game server, keyed by its owner's user id (pid) and a record number.
 * request(field) asks for a field back; set(field, value) sets one (a String may be an expression such as
 * "v1+1", which the server evaluates for numeric fields).
 */
public class GameDataRecord {
  /** Owner user id; -1 is the current user (the server fills it in). */
  int pid;
  int number;
  /**
   * Request order as added; a name added twice is sent twice.
   */
  final ArrayList<String> fields = new ArrayList<String>();
  /**
   * Insertion order is the wire order. Setting a field again replaces its value but keeps its
   * first position.
   */
  final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

  /** Record number `number` of the current user. */
  public GameDataRecord(byte number) {
    // The byte widens with its sign, so (byte) 200 gives record number -56.
    this(-1, number);
  }

  public GameDataRecord(int pid, int number) {
    this.pid = pid;
    this.number = number;
  }

  public void request(String field) {
    fields.add(field);
  }

  public void set(String field, String value) {
    // Text is kept as given. getLong parses it later, so reading an expression like "v1+1" back
    // through getLong throws NumberFormatException.
    values.put(field, value);
  }

  public void set(String field, byte[] value) {
    values.put(field, value);
  }

  public void set(String field, long value) {
    values.put(field, Long.valueOf(value));
  }

  /** Owner user id. */
  public int getPid() {
    return pid;
  }

  /** Record number. */
  public int getNumber() {
    return number;
  }

  /** Numeric field; 0 when absent. */
  public long getLong(String field) {
    Object v = values.get(field);
    if (v instanceof Long) {
      return (Long) v;
    }
    // A byte[] value gives 0, just like a missing field.
    return v instanceof String ? Long.parseLong((String) v) : 0L;
  }

  /** Text field; null when absent. */
  public String getString(String field) {
    Object v = values.get(field);
    // Long values come back as decimal text.
    return v == null ? null : String.valueOf(v);
  }

  /** Binary field; null when absent. */
  public byte[] getBytes(String field) {
    Object v = values.get(field);
    return v instanceof byte[] ? (byte[]) v : null;
  }

  /**
   * Wire form: pid, number, the requested field names, then the set values, each a type byte
   * (0 long, 1 text, 2 bytes) and the value.
   */
  public void write(DataOutputStream out) throws IOException {
    out.writeInt(pid);
    out.writeInt(number);
    out.writeInt(fields.size());
    for (String f : fields) {
      // writeUTF limits each name to 65535 encoded bytes and throws UTFDataFormatException beyond
      // that.
      out.writeUTF(f);
    }
    out.writeInt(values.size());
    for (Map.Entry<String, Object> e : values.entrySet()) {
      out.writeUTF(e.getKey());
      Object v = e.getValue();
      if (v instanceof Long) {
        out.writeByte(0);
        out.writeLong((Long) v);
      } else {
        // Text and bytes share one length-prefixed layout and differ only in the type byte.
        byte[] b = v instanceof byte[] ? (byte[]) v : ((String) v).getBytes("UTF-8");
        out.writeByte(v instanceof byte[] ? 2 : 1);
        out.writeInt(b.length);
        out.write(b);
      }
    }
  }

  static GameDataRecord read(DataInputStream in) throws IOException {
    // Arguments are evaluated left to right, so the first int read is the pid and the second the
    // number, matching write.
    GameDataRecord r = new GameDataRecord(in.readInt(), in.readInt());
    for (int i = in.readInt(); i > 0; i--) {
      r.fields.add(in.readUTF());
    }
    for (int i = in.readInt(); i > 0; i--) {
      String name = in.readUTF();
      // Any type byte other than 0 is read as length-prefixed data: bytes for 2, UTF-8 text
      // otherwise.
      int type = in.readByte();
      if (type == 0) {
        r.values.put(name, in.readLong());
      } else {
        // A negative length in a malformed reply throws NegativeArraySizeException.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        r.values.put(name, type == 2 ? (Object) b : new String(b, "UTF-8"));
      }
    }
    return r;
  }
}
