/*
 * Stands in for the game's server (the *.example hosts in Config, FriendData, RalrarexBase.init
 * and BootForm): log-in and version check, friends, shared records (MatchForm), coupons, the
 * lineup and the support upload/download of SpForm. Plain HTTP on 127.0.0.1; everything it answers
 * comes from what it holds in memory. start() sets the system property pakukai.server, which
 * points the game's requests here (Http rewrites the *.example hosts).
 * By hand: java -cp target/classes gameserver.GameServer PORT [latest=N] [coupon=CODE:line;line]
 * [lineup=id|title|url], then run the game with -Dpakukai.server=127.0.0.1:PORT.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class GameServer {
  private final HttpServer http;
  private final Random random = new Random();
  private final Map<String, User> users = new LinkedHashMap<String, User>();
  /** Records by "owner:number"; each maps field to Long, String or byte[]. */
  private final Map<String, Map<String, Object>> records = new LinkedHashMap<String, Map<String, Object>>();
  private final Map<String, String> coupons = new HashMap<String, String>();
  private final List<String> lineup = new ArrayList<String>();
  /** Support uploads by "date/file", chunks by index. */
  private final Map<String, TreeMap<Integer, byte[]>> uploads = new LinkedHashMap<String, TreeMap<Integer, byte[]>>();
  /** Files a player can download through SpForm, by name ("save.bin" is the newest uploaded save). */
  private final Map<String, byte[]> files = new HashMap<String, byte[]>();
  private int latestVersion;
  private final int productId = 101;

  static final class User {
    String id, friendId, country, name;
    long minutes;
    final Set<User> applied = new HashSet<User>();
    final Set<User> friends = new HashSet<User>();
    final Set<String> coupons = new HashSet<String>();
  }

  /** Refusal: the status and text the client shows. */
  static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String text) {
      super(text);
      this.status = status;
    }
  }

  private GameServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  /** Starts a server (port 0 = any free port) and points the game's requests at it. */
  public static GameServer start(int port) throws IOException {
    GameServer s = new GameServer(port);
    System.setProperty("pakukai.server", "127.0.0.1:" + s.getPort());
    return s;
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public synchronized void setLatestVersion(int version) {
    latestVersion = version;
  }

  /** A coupon code and what it grants, one task string a line (e.g. "ticket_10,Tickets"). */
  public synchronized void addCoupon(String code, String grants) {
    coupons.put(code, grants);
  }

  /** One lineup line: id, title and url separated by tabs. */
  public synchronized void addLineup(String line) {
    lineup.add(line);
  }

  public synchronized void clearLineup() {
    lineup.clear();
  }

  public static void main(String[] args) throws IOException {
    GameServer s = start(Integer.parseInt(args[0]));
    for (int i = 1; i < args.length; i++) {
      String[] kv = args[i].split("=", 2);
      if (kv[0].equals("latest")) {
        s.setLatestVersion(Integer.parseInt(kv[1]));
      } else if (kv[0].equals("coupon")) {
        String[] c = kv[1].split(":", 2);
        s.addCoupon(c[0], c[1].replace(';', '\n'));
      } else if (kv[0].equals("lineup")) {
        s.addLineup(kv[1].replace('|', '\t'));
      }
    }
    System.out.println("game server on 127.0.0.1:" + s.getPort());
  }

  private void handle(HttpExchange ex) throws IOException {
    int status = 200;
    byte[] reply;
    try {
      Map<String, String> q = new HashMap<String, String>();
      String raw = ex.getRequestURI().getRawQuery();
      for (String part : raw == null ? new String[0] : raw.split("&")) {
        int i = part.indexOf('=');
        q.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8"),
            i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
      }
      byte[] body = ex.getRequestBody().readAllBytes();
      synchronized (this) {
        reply = answer(ex.getRequestURI().getPath(), q, body);
      }
    } catch (Refusal r) {
      status = r.status;
      reply = r.getMessage().getBytes("UTF-8");
    } catch (Exception e) {
      status = 400;
      reply = String.valueOf(e).getBytes("UTF-8");
    }
    ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
    OutputStream out = ex.getResponseBody();
    out.write(reply);
    out.close();
  }

  private byte[] answer(String path, Map<String, String> q, byte[] body) throws Exception {
    String name = path.substring(path.lastIndexOf('/') + 1);
    if (name.equals("save.php") && !path.contains("/record/")) {
      return support(q, body);
    }
    if (name.equals("login.php")) {
      User u = users.get(q.get("uid"));
      if (u == null) {
        u = new User();
        u.id = String.valueOf(users.size() + 1);
        do {
          u.friendId = String.valueOf(100000000 + random.nextInt(900000000));
        } while (byFriendId(u.friendId) != null);
        users.put(u.id, u);
      }
      u.country = q.get("country");
      return text(u.id + "\n" + u.friendId + "\n" + latestVersion);
    }
    User me = users.get(q.get("uid"));
    if (me == null) {
      throw new Refusal(403, "ログインしていません");
    }
    if (name.equals("lineup.php")) {
      return text(String.join("\n", lineup));
    }
    if (name.equals("coupon.php")) {
      String grants = coupons.get(q.get("code"));
      if (grants == null) {
        throw new Refusal(210, "このコードは使えません");
      }
      if (!me.coupons.add(q.get("code"))) {
        throw new Refusal(210, "このコードは使用済みです");
      }
      return text(grants);
    }
    if (path.contains("/record/")) {
      return records(name, me, q, body);
    }
    return friends(name, me, q);
  }

  private byte[] friends(String name, User me, Map<String, String> q) throws Refusal, IOException {
    if (name.equals("regist_friend.php")) {
      if (q.get("name").length() > 0) {
        me.name = q.get("name");
      }
      if (q.get("m").length() > 0) {
        me.minutes = Long.parseLong(q.get("m"));
      }
      return new byte[0];
    }
    if (name.equals("friend_get.php")) {
      StringBuilder sb = new StringBuilder();
      for (User u : users.values()) {
        int status = relation(me, u);
        if (status != 0) {
          sb.append(sb.length() > 0 ? "," : "").append(friendRecord(u, status));
        }
      }
      return text(sb.toString());
    }
    User other = byFriendId(q.get("friendid"));
    if (name.equals("friend_search.php")) {
      // Only players who registered a name can be found; otherwise a refusal the game shows.
      if (other == null || other.name == null) {
        throw new Refusal(404, "IDが見つかりませんでした");
      }
      return text(friendRecord(other, relation(me, other)));
    }
    if (other == null) {
      throw new Refusal(404, "IDが見つかりませんでした");
    }
    if (name.equals("friend_apply.php") || name.equals("friend_approve.php")) {
      if (me.friends.size() >= Integer.parseInt(q.get("max"))) {
        throw new Refusal(403, "ﾌﾚﾝﾄﾞは<friend_max>人まで登録できます");
      }
      if (name.equals("friend_apply.php")) {
        if (!me.friends.contains(other)) {
          me.applied.add(other);
        }
        return new byte[0];
      }
      if (!other.applied.remove(me)) {
        throw new Refusal(404, "申請がありません");
      }
      me.applied.remove(other);
      me.friends.add(other);
      other.friends.add(me);
      return new byte[0];
    }
    if (name.equals("friend_refuse.php")) {
      other.applied.remove(me);
      me.applied.remove(other);
      me.friends.remove(other);
      other.friends.remove(me);
      return new byte[0];
    }
    throw new Refusal(404, "not found: " + name);
  }

  /** 1 they applied to me, 2 I applied to them, 3 friends, 0 none. */
  private static int relation(User me, User u) {
    return me.friends.contains(u) ? 3 : u.applied.contains(me) ? 1 : me.applied.contains(u) ? 2 : 0;
  }

  /** friendId:name:status:minutes, the name URL-encoded so the record holds no ',' or ':'. */
  private static String friendRecord(User u, int status) throws IOException {
    return u.friendId + ":" + URLEncoder.encode(u.name == null ? "" : u.name, "UTF-8") + ":" + status
        + ":" + u.minutes;
  }

  private User byFriendId(String friendId) {
    for (User u : users.values()) {
      if (u.friendId.equals(friendId)) {
        return u;
      }
    }
    return null;
  }

  /** One record of a save/load request: its key, the fields asked back and the values to set. */
  static final class Req {
    String key;
    final List<String> fields = new ArrayList<String>();
    final Map<String, Object> values = new LinkedHashMap<String, Object>();
  }

  private byte[] records(String name, User me, Map<String, String> q, byte[] body) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    if (name.equals("query.php")) {
      String order = q.get("order");
      List<String> keys = select(q.get("where"));
      keys.sort((a, b) -> Long.compare(number(a, order), number(b, order)));
      String[] limit = q.get("limit").split(",");
      List<String> picked = new ArrayList<String>();
      if (limit.length == 1) {
        picked.addAll(keys.subList(0, Math.min(keys.size(), Integer.parseInt(limit[0].trim()))));
      } else {
        // The m records just below `below` and the n records from `from` up.
        int m = Integer.parseInt(limit[0].trim());
        int n = Integer.parseInt(limit[1].trim());
        List<String> lower = new ArrayList<String>();
        for (String k : keys) {
          if (number(k, order) < Long.parseLong(q.get("below"))) {
            lower.add(k);
          } else if (number(k, order) >= Long.parseLong(q.get("from")) && picked.size() < n) {
            picked.add(k);
          }
        }
        picked.addAll(0, lower.subList(Math.max(0, lower.size() - m), lower.size()));
      }
      writeRecords(out, picked, fields(q.get("fields")), null);
    } else if (name.equals("ranking.php")) {
      String order = q.get("order");
      List<String> keys = select(q.get("where"));
      keys.sort((a, b) -> Long.compare(number(b, order), number(a, order)));
      List<String> own = new ArrayList<String>();
      for (String k : keys) {
        if (k.startsWith(q.get("user") + ":")) {
          own.add(k);
        }
      }
      out.writeInt(2);
      int top = Math.min(keys.size(), Integer.parseInt(q.get("limit").trim()));
      writeRecords(out, keys.subList(0, top), fields(q.get("fields")), keys);
      writeRecords(out, own, fields(q.get("fields")), keys);
    } else {
      // save.php sets each record's values (creating it), load.php only reads; both answer
      // every record with the fields it asked for, in GameDataRecord's wire form.
      List<Req> reqs = readRequests(body, me);
      out.writeInt(reqs.size());
      for (Req r : reqs) {
        if (name.equals("save.php")) {
          Map<String, Object> rec = records.computeIfAbsent(r.key, k -> new HashMap<String, Object>());
          for (Map.Entry<String, Object> e : r.values.entrySet()) {
            Object v = e.getValue();
            rec.put(e.getKey(), v instanceof String && !isText(e.getKey()) ? (Object) evaluate(r.key, (String) v) : v);
          }
        }
        writeRecord(out, r.key, r.fields, null);
      }
    }
    out.flush();
    return buf.toByteArray();
  }

  private static List<Req> readRequests(byte[] body, User me) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    List<Req> reqs = new ArrayList<Req>();
    for (int i = in.readInt(); i > 0; i--) {
      Req r = new Req();
      int pid = in.readInt();
      r.key = (pid == -1 ? me.id : String.valueOf(pid)) + ":" + in.readInt();
      for (int n = in.readInt(); n > 0; n--) {
        r.fields.add(in.readUTF());
      }
      for (int n = in.readInt(); n > 0; n--) {
        String field = in.readUTF();
        int type = in.readByte();
        if (type == 0) {
          r.values.put(field, in.readLong());
        } else {
          byte[] b = new byte[in.readInt()];
          in.readFully(b);
          r.values.put(field, type == 2 ? (Object) b : new String(b, "UTF-8"));
        }
      }
      reqs.add(r);
    }
    return reqs;
  }

  /** Text fields are s0, s1, ... and the joined ones; d0, d1, ... hold bytes; the rest are numbers. */
  private static boolean isText(String field) {
    return field.startsWith("s") || field.equals("country") || field.equals("friendid") || field.startsWith("t_user.");
  }

  /** A number, or a sum such as "v1+1" or "v1-2" of numbers and the record's fields. */
  private long evaluate(String key, String expr) {
    long sum = 0;
    int sign = 1;
    int start = 0;
    String e = expr.replace(" ", "") + "+";
    for (int i = 0; i < e.length(); i++) {
      char c = e.charAt(i);
      if ((c == '+' || c == '-') && i > start) {
        String term = e.substring(start, i);
        sum += sign * (Character.isDigit(term.charAt(0)) ? Long.parseLong(term) : number(key, term));
        sign = c == '+' ? 1 : -1;
        start = i + 1;
      }
    }
    return sum;
  }

  /** Keys of the records matching every "field=value" of a comma-separated list. */
  private List<String> select(String where) {
    List<String> keys = new ArrayList<String>();
    for (String key : records.keySet()) {
      boolean match = true;
      for (String cond : where.split(",")) {
        String[] kv = cond.split("=", 2);
        if (kv.length == 2 && !kv[1].trim().equals(String.valueOf(value(key, kv[0].trim())))) {
          match = false;
        }
      }
      if (match) {
        keys.add(key);
      }
    }
    return keys;
  }

  private static List<String> fields(String list) {
    List<String> f = new ArrayList<String>();
    for (String s : list.split(",")) {
      f.add(s.trim());
    }
    return f;
  }

  /** A field of a record, with the owner's columns joined in; null when it has none. */
  private Object value(String key, String field) {
    User owner = users.get(key.substring(0, key.indexOf(':')));
    Map<String, Object> r = records.get(key);
    switch (field) {
      case "pid":
        return (long) productId;
      case "number":
        return Long.parseLong(key.substring(key.indexOf(':') + 1));
      case "friendid":
        return owner == null ? null : owner.friendId;
      case "country":
        return owner == null ? null : owner.country;
      case "t_user.name":
        return owner == null ? null : owner.name;
      case "reg_friend":
        return owner != null && owner.name != null ? 1L : 0L;
      case "ban":
        return r != null && r.containsKey("ban") ? r.get("ban") : (Object) 0L;
      default:
        return r == null ? null : r.get(field);
    }
  }

  private long number(String key, String field) {
    Object v = value(key, field);
    return v instanceof Long ? (Long) v : 0L;
  }

  /** rankOf, when given, adds "_rank": the 1-based place of the record in that list. */
  private void writeRecords(DataOutputStream out, List<String> keys, List<String> fields, List<String> rankOf)
      throws IOException {
    out.writeInt(keys.size());
    for (String key : keys) {
      writeRecord(out, key, fields, rankOf);
    }
  }

  private void writeRecord(DataOutputStream out, String key, List<String> fields, List<String> rankOf)
      throws IOException {
    int colon = key.indexOf(':');
    out.writeInt(Integer.parseInt(key.substring(0, colon)));
    out.writeInt(Integer.parseInt(key.substring(colon + 1)));
    out.writeInt(0);
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    for (String f : fields) {
      if (value(key, f) != null) {
        values.put(f, value(key, f));
      }
    }
    if (rankOf != null) {
      values.put("_rank", (long) rankOf.indexOf(key) + 1);
    }
    out.writeInt(values.size());
    for (Map.Entry<String, Object> e : values.entrySet()) {
      out.writeUTF(e.getKey());
      Object v = e.getValue();
      if (v instanceof Long) {
        out.writeByte(0);
        out.writeLong((Long) v);
      } else {
        byte[] b = v instanceof byte[] ? (byte[]) v : ((String) v).getBytes("UTF-8");
        out.writeByte(v instanceof byte[] ? 2 : 1);
        out.writeInt(b.length);
        out.write(b);
      }
    }
  }

  /**
   * SpForm: file=info|save&index=n&date=(stamp) with a body stores a chunk, and the save chunks of
   * the newest upload become "save.bin"; load=NAME&size=1 answers the size, load=NAME&pos=p&len=l
   * a part, delete=NAME removes it. A missing file answers "NG\n-200\n<text>".
   */
  private byte[] support(Map<String, String> q, byte[] body) throws IOException {
    if (q.containsKey("file")) {
      TreeMap<Integer, byte[]> chunks = uploads.computeIfAbsent(q.get("date") + "/" + q.get("file"), k -> new TreeMap<Integer, byte[]>());
      chunks.put(Integer.parseInt(q.get("index")), body);
      if (q.get("file").equals("save")) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] c : chunks.values()) {
          all.write(c);
        }
        files.put("save.bin", all.toByteArray());
      }
      return text("OK");
    }
    if (q.containsKey("delete")) {
      files.remove(q.get("delete"));
      return text("OK");
    }
    byte[] data = files.get(q.get("load"));
    if (data == null) {
      return text("NG\n-200\nno data");
    }
    if (q.containsKey("size")) {
      return text(String.valueOf(data.length));
    }
    int pos = Integer.parseInt(q.get("pos"));
    int end = Math.min(data.length, pos + Integer.parseInt(q.get("len")));
    byte[] part = new byte[end - pos];
    System.arraycopy(data, pos, part, 0, part.length);
    return part;
  }

  private static byte[] text(String s) throws IOException {
    return s.getBytes("UTF-8");
  }
}
