/*
 * Maintains the app's single service object and its connection to the game server. init stores the
 * hosts and key, then reads service.dat: flags, boot count, user and friend ids, then the
 * subclass's data. It bumps the boot count and writes the file back. connect logs in, keeps the
 * returned ids and runs boot. The static helpers build "path&param..." strings, add the instance's
 * uid and try each host in turn through Http; record calls post and parse count-prefixed
 * GameDataRecord lists. init must run, and instance must be set, before any static server call.
 */
package ralrarex.android.system;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import ralrarex.android.io.Http;
import ralrarex.common.cfg.Config;

/**
 * The game's service: one instance (the subclass fills `instance`), its user ids on the game
 * server, flags and boot count kept in the private file service.dat together with the subclass's
 * data, and the static calls to the game server.
 */
public abstract class RalrarexBase {
  /**
   * Read by call() for the uid. dispose sets it to null, after which server calls throw
   * NullPointerException.
   */
  protected static RalrarexBase instance;
  /**
   * Static and shared by every call; null until init.
   */
  private static String[] hosts;

  protected int versionCode;
  protected int bootCount;
  protected boolean started;
  protected boolean updated;
  private int flags;
  private int latestVersion;
  /**
   * Sent as the key parameter of the login request.
   */
  private long key;
  private String userId = "";
  private String friendId = "";
  private boolean connected;
  private File file;

  protected RalrarexBase() {
  }

  public static RalrarexBase getInstance() {
    return instance;
  }

  /** Reads the subclass's data in the order save(OutputStream) wrote it. */
  protected abstract void load(InputStream in) throws IOException;

  protected abstract void save(OutputStream out) throws IOException;

  /** Sets the subclass's data to its first state, when there is no stored data or it is broken. */
  protected abstract void resetData();

  /** Start-up tasks; runs on the thread that calls connect(), never the main loop. */
  public abstract void boot() throws InterruptedException;

  /** Sets the server hosts (the second is tried when the first cannot be reached) and loads the stored data. */
  public void init(String host1, String host2, long key) {
    hosts = new String[] {host1, host2};
    this.key = key;
    Config.initUrls();
    Context context = ActivityThread.currentApplication();
    try {
      // If the package lookup fails, versionCode stays 0 and login reports version 0.
      versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (Exception e) {
    }
    file = new File(context.getFilesDir(), "service.dat");
    try {
      // The read order must match save(): flags, boot count, user id, friend id, then the
      // subclass's data.
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      try {
        flags = in.readInt();
        bootCount = in.readInt();
        userId = in.readUTF();
        friendId = in.readUTF();
        load(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      // No file yet, or one that cannot be read back.
      resetData();
    }
    // Counts every init, the first included, so a fresh install stores 1.
    bootCount++;
    try {
      // A failed save is ignored here; the next save writes the count again.
      save();
    } catch (IOException e) {
    }
  }

  /** Writes flags, boot count, ids and the subclass's data to service.dat. */
  public void save() throws IOException {
    // Built in memory first, so an exception from the subclass's save leaves the old file
    // untouched. The file is truncated only once all its bytes are ready.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    out.writeInt(flags);
    out.writeInt(bootCount);
    out.writeUTF(userId);
    out.writeUTF(friendId);
    save(out);
    out.flush();
    FileOutputStream f = new FileOutputStream(file);
    try {
      f.write(buf.toByteArray());
    } finally {
      f.close();
    }
  }

  /** Logs in, then runs the start-up tasks; after that process() starts its checks. */
  public void connect() throws IOException, InterruptedException {
    // boot runs only after a successful login, and started is set only when boot returns; an
    // exception from either leaves it false.
    connect(true);
    boot();
    started = true;
  }

  /**
   * true logs in: the server answers "userId\nfriendId\nlatestVersion" and makes a new user when
   * the uid sent is empty. false only marks the service as not connected.
   */
  public void connect(boolean on) throws IOException {
    // Cleared first so any failure below leaves the service not connected.
    connected = false;
    if (!on) {
      return;
    }
    // Starts the params with '&', which call() turns into "?uid=<userId>&key=...", so the path is
    // "user/login.php".
    String path = "user/login.php" + param("key", String.valueOf(key))
        + param("ver", String.valueOf(versionCode)) + param("country", Locale.getDefault().getCountry());
    byte[] reply;
    try {
      reply = request(path);
    } catch (IOException e) {
      // Reports the failed download before rethrowing, which sets updated to false in the default
      // onDownload.
      onDownload(path, null, true);
      throw e;
    }
    // A reply of fewer than three lines throws ArrayIndexOutOfBoundsException, and a non-number
    // third line throws NumberFormatException. Either way connected stays false and nothing is
    // saved.
    String[] lines = new String(reply, "UTF-8").split("\n");
    userId = lines[0];
    friendId = lines[1];
    // Trimmed so a trailing "\r" or space does not break parseInt.
    latestVersion = Integer.parseInt(lines[2].trim());
    connected = true;
    // Saved at once so the next start sends this uid instead of an empty one.
    save();
    onDownload(path, reply, false);
  }

  public boolean isConnected() {
    return connected;
  }

  /** Called with each server reply the service downloads (null and internetError when none came). */
  protected void onDownload(String url, byte[] data, boolean internetError) {
    // True only after a reply with data; a failed login sets it false.
    updated = !internetError && data != null;
  }

  public String getUserId() {
    return userId;
  }

  /** The id other players search for. */
  public String getFriendId() {
    return friendId;
  }

  public int getLatestVersion() {
    return latestVersion;
  }

  public boolean hasFlag(int bit) {
    return (flags & bit) != 0;
  }

  public void setFlag(int bit) {
    // Changes only memory; the flag reaches service.dat with the next save, pause or stop.
    flags |= bit;
  }

  /** Activity result forwarded by the application; true when handled. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /** Called once a frame by the form manager. */
  public void process() {
  }

  public void pause() throws IOException {
    save();
  }

  public void stop() throws IOException {
    save();
  }

  public void dispose() {
    connected = false;
    // Clears the shared instance; hosts stays set.
    instance = null;
  }

  /** "&key=value", the value URL-encoded; null is sent empty. */
  public static String param(String key, String value) {
    try {
      // A null value is sent as "key=", and spaces are encoded as '+'.
      return "&" + key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
    } catch (IOException e) {
      // UnsupportedEncodingException is an IOException; UTF-8 is always supported.
      throw new IllegalStateException(e);
    }
  }

  /** GET of "path" plus params (as param() builds them) on the game server, signed with the user id. */
  public static byte[] request(String pathAndParams) throws IOException {
    return call(pathAndParams, null);
  }

  private static byte[] call(String pathAndParams, byte[] body) throws IOException {
    // Splits at the first '&': "coupon/coupon.php&code=AB" gives path "coupon/coupon.php" and
    // query "?uid=U&code=AB". A string without '&' sends only the uid.
    int i = pathAndParams.indexOf('&');
    String path = i < 0 ? pathAndParams : pathAndParams.substring(0, i);
    // The user id goes in as stored, without URL encoding.
    String query = "?uid=" + instance.userId + (i < 0 ? "" : pathAndParams.substring(i));
    IOException error = null;
    // Tries host1, then host2. Before init, hosts is null and this throws NullPointerException.
    for (String host : hosts) {
      try {
        return Http.request("http://" + host + "/" + path + query, body, body != null);
      } catch (IOException e) {
        // Only an unreachable host moves on to the next one; a server's answer is final.
        if (Http.getLastStatus() > 0) {
          throw e;
        }
        error = e;
      }
    }
    // The last host's error, thrown when every host was unreachable.
    throw error;
  }

  /** The reply lists what the code grants, one task string a line. A refusal is HTTP status 210 with its text. */
  public static String[] requestCoupon(String code) throws IOException {
    String text = new String(request("coupon/coupon.php" + param("code", code)), "UTF-8");
    // A refusal throws here, because Http accepts only status 200; its text is in
    // Http.getErrorMessage. An empty body gives an empty array rather than one empty string.
    return text.length() == 0 ? new String[0] : text.split("\n");
  }

  /** Sets the record's values and returns its requested fields as they are after the update. */
  public static GameDataRecord saveRecord(GameDataRecord r) throws IOException {
    // Wraps the record in a one-element list; a reply with no records throws
    // ArrayIndexOutOfBoundsException.
    return post("record/save.php", new GameDataRecord[] {r})[0];
  }

  public static GameDataRecord[] loadRecords(GameDataRecord[] refs) throws IOException {
    return post("record/load.php", refs);
  }

  /**
   * Records matching `where` ("field=value, ..."), ordered by `order`. A limit "m,n" gives the m
   * records just below `below` and the n records from `from` up; a limit "n" the first n.
   */
  public static GameDataRecord[] queryRecords(String fields, String where, String order, long below,
      long from, String limit) throws IOException {
    // below and from are always sent, even when the limit does not use them. The reply is a
    // count-prefixed record list.
    return read(new DataInputStream(new ByteArrayInputStream(request("record/query.php"
        + param("fields", fields) + param("where", where) + param("order", order)
        + param("below", String.valueOf(below)) + param("from", String.valueOf(from))
        + param("limit", limit)))));
  }

  /** Group 0: the top `limit` records by `order`, highest first; group 1: the user's own. Each has "_rank". */
  public static GameDataRecord[][] queryGroupedRecords(String userId, String fields, String where,
      String order, String limit) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(request("record/ranking.php"
        + param("user", userId) + param("fields", fields) + param("where", where)
        + param("order", order) + param("limit", limit))));
    // Reply layout: the group count, then each group as its own count-prefixed record list.
    GameDataRecord[][] groups = new GameDataRecord[in.readInt()][];
    for (int i = 0; i < groups.length; i++) {
      groups[i] = read(in);
    }
    return groups;
  }

  private static GameDataRecord[] post(String path, GameDataRecord[] records) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    // Body layout: the record count, then each record in GameDataRecord.write form. Because a body
    // is given, call() sends a POST.
    out.writeInt(records.length);
    for (GameDataRecord r : records) {
      r.write(out);
    }
    return read(new DataInputStream(new ByteArrayInputStream(call(path, buf.toByteArray()))));
  }

  private static GameDataRecord[] read(DataInputStream in) throws IOException {
    // The count read from the reply sizes the array, so a malformed reply can fail with a negative
    // size or an EOFException.
    GameDataRecord[] records = new GameDataRecord[in.readInt()];
    for (int i = 0; i < records.length; i++) {
      records[i] = GameDataRecord.read(in);
    }
    return records;
  }
}
