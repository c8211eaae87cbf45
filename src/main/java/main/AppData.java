/*
 * Keeps the single game state that every form reaches through getInstance: the save data, the six
 * screens, the resource sets, and the helpers for drawing, sound, input and numbers. A static
 * block turns the BOARDS strings into stageMaps and stageCells once per class load, and
 * createAreas hands them to one Area per area. The constructor calls reload, which builds fresh
 * areas and then fills them and saveData from record 1 (SaveData) and record 0 (areas). save
 * writes the same fields back in the order load reads them. Stamina, coins, flags and the weekly
 * reset all live in SaveData.values, so changes to them persist only after save.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import form.EndingForm;
import form.FormManager;
import form.GameForm;
import form.OpeningForm;
import form.SelectAreaForm;
import form.SelectStageForm;
import form.TitleForm;

import game.Area;

import ralrarex.android.form.FormBase;
import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.common.cfg.Config;

/**
 * The game state: save data (store 0 record 1, areas in record 0), the screens, the loaded
 * resource sets, the level data and the drawing and sound helpers the forms share.
 */
public class AppData {

  /** The save record. values: 0 coins, 1 flag bits, 2 stamina, 3 BGM and 4 SE volume (0..5),
   * 5 auth countdown, 6 stamina clock (s), 7 start of the stored week (s), 8 stars, 9 opening/ending
   * variant, 10 boot count, 13 rotation, 14 extras, 15 pad layout, 16 vibration, 19 next tip.
   * texts: 0..5 received slot summaries, 6 error log, 18 version. numbers: received slot stamps. */
  public static class SaveData {
    /**
     * load overwrites every slot of these arrays, so their sizes fix the record layout and must
     * match between save and load.
     */
    public int[] values = new int[20];
    public int[] numbers = new int[18];
    public String[] texts = new String[19];
    public long[] ids = new long[2];

    /**
     * Defaults of a new save: full stamina with its recovery clock started now, both volumes at 3
     * of 5, values[16] at 1, every text empty and the version text "100". load also starts from
     * this object but overwrites every field, so these defaults survive only in a new save.
     */
    SaveData() {
      values[2] = MAX_STAMINA;
      values[3] = 3;
      values[4] = 3;
      values[6] = (int) getCurrentTime();
      values[16] = 1;
      java.util.Arrays.fill(texts, "");
      texts[18] = "100";
    }
  }

  private static final int MAX_STAMINA = 5;

  /** Seconds for one stamina point. */
  private static final int STAMINA_SECONDS = 600;

  /** Soft-key labels, picked by index by every form. */
  public static final String[] softKeyLabels = {"", "返回", "确定", "继续", "暂停", "网站", "发射",
      "菜单", "下一步", "跳过", "取消", "优惠码", "更改昵称", "设置"};

  /** The area names, as SelectAreaForm counts them. */
  public static final String[] areaTable = Area.areaNames;

  public static final int selectedBackColor = Graphics.rgb(0x9F, 0xBD, 0xFF);

  public static final int selectedTextColor = Graphics.rgb(0x1E, 0x1E, 0x1E);

  /** Assets of the store-1 resource records; [1][n] is record n. */
  public static final String[][] resourceNames = {{}, {"rs/1/0.dat", "rs/1/1.dat", "rs/1/2.dat",
      "rs/1/3.dat", "rs/1/4.dat", "rs/1/5.dat", "rs/1/6.dat", "rs/1/7.dat", "rs/1/8.dat", "rs/1/9.dat"}};

  /** Entries of extraResources prepared at boot and again on resume. */
  public static final int[] activeIndices = {0};

  /**
   * Boards of the 3 x 12 stages: 5 rows of 9 cells split by '/', boards split by ' '. A cell is
   * '.' (empty), a block kind 0..9, or 'a' (kind 10, star): 0..3 food, 4 Wairo, 5 item,
   * 6..8 number, 9 ice.
   */
  private static final String[] BOARDS = {
    "a...0...a/........./........./........./.........",
    "..a...a../.1111111./.0000000./..11111../.........",
    "a.......a/.2222222./.1155511./.0000000./.........",
    ".a.....a./.3333333./.6667666./.2222222./....a....",
    "a...4...a/.0011100./.2288822./.1111111./.........",
    "..a...a../.0000000./.1151511./........./......... ....a..../.2222222./.3333333./.6666666./.........",
    ".a..a..a./9.00000.9/9.11511.9/9.22222.9/.........",
    "a...9...a/.3333333./.9.777.9./.0000000./....a....",
    "a.......a/..00000../.4.111.4./..22222../......... ....a..../.3838383./.0000000./........./.........",
    ".a.....a./.0000000./.1111111./.2222222./.3333333. ....a..../.9.555.9./.6666666./.7777777./..00000..",
    "a...a...a/0.1.2.3.0/.6.7.8.6./3.2.1.0.3/....4....",
    "a.......a/.0011100./.2255522./.3333333./......... ....4..../.8888888./.0000000./........./........."
        + " ....a..../.1111111./9.22222.9/.3333333./.........",
    "....a..../.1111111./.2222222./........./.........",
    "a...a...a/.0000000./.3333333./..00000../.........",
    ".a.....a./.1555551./.2222222./.0000000./....a....",
    "a...4...a/.6666666./.1111111./.7777777./.........",
    "..a...a../.3838383./.0000000./.2222222./....4....",
    "a.......a/.0000000./.1111111./........./......... ....a..../.2222222./.5.333.5./.6666666./.........",
    ".a..a..a./9.11111.9/9.00000.9/9.33333.9/....4....",
    "a...9...a/.2222222./.9.888.9./.1111111./....a....",
    "a.......a/..33333../.4.000.4./..11111../......... ....a..../.7272727./.2222222./........./.........",
    ".a.....a./.3333333./.2222222./.1111111./.0000000. ....a..../.9.555.9./.7777777./.8888888./..11111..",
    "a...a...a/3.2.1.0.3/.8.7.6.8./0.1.2.3.0/....4....",
    "a.......a/.3311133./.0055500./.2222222./......... ....4..../.6666666./.1111111./........./........."
        + " ....a..../.0000000./9.33333.9/.2222222./.........",
    "....a..../.2222222./.3333333./........./.........",
    "a...a...a/.1111111./.0000000./..22222../.........",
    ".a.....a./.3555553./.1111111./.2222222./....a....",
    "a...4...a/.7777777./.0000000./.8888888./.........",
    "..a...a../.2626262./.1111111./.3333333./....4....",
    "a.......a/.1111111./.2222222./........./......... ....a..../.3333333./.5.000.5./.7777777./.........",
    ".a..a..a./9.22222.9/9.11111.9/9.00000.9/....4....",
    "a...9...a/.3333333./.9.666.9./.2222222./....a....",
    "a.......a/..00000../.4.222.4./..33333../......... ....a..../.8181818./.3333333./........./.........",
    ".a.....a./.2222222./.3333333./.0000000./.1111111. ....a..../.9.555.9./.8888888./.6666666./..22222..",
    "a...a...a/2.3.0.1.2/.7.8.6.7./1.0.3.2.1/....4....",
    "a.......a/.2200022./.3355533./.1111111./......... ....4..../.7777777./.3333333./........./........."
        + " ....a..../.2222222./9.00000.9/.1111111./.........",
  };

  /** Stars needed to open stage s of area 0; later areas need 12 more per area. */
  private static final int[] STARS_NEEDED = {0, 0, 0, 0, 0, 3, 0, 0, 8, 0, 0, 12};

  /** [area][stage][board][row][col]: block kind, or -1 for an empty cell. */
  public static final int[][][][][] stageMaps = new int[3][12][][][];

  /** [area][stage] = {extra lives, stars earned (0), stars needed, time limit (s)}. */
  public static final int[][][] stageCells = new int[3][12][];

  static {
    // Entry i is stage i % 12 of area i / 12, so the 36 entries fill 3 areas of 12 stages. A space
    // inside an entry starts another board, which makes that stage a multi-board stage.
    for (int i = 0; i < BOARDS.length; i++) {
      int a = i / 12, s = i % 12;
      String[] boards = BOARDS[i].split(" ");
      // Every board is 5 x 9; a row shorter than 9 characters or a board with fewer than 5 rows
      // throws here and class loading fails.
      int[][][] maps = new int[boards.length][5][9];
      for (int b = 0; b < boards.length; b++) {
        String[] rows = boards[b].split("/");
        for (int r = 0; r < 5; r++) {
          for (int c = 0; c < 9; c++) {
            char ch = rows[r].charAt(c);
            // Character.digit with radix 11 reads '0'..'9' as 0..9 and 'a' as 10. For example, the
            // row "a...0...a" gives 10, -1, -1, -1, 0, -1, -1, -1, 10.
            maps[b][r][c] = ch == '.' ? -1 : Character.digit(ch, 11);
          }
        }
      }
      stageMaps[a][s] = maps;
      // Extra lives are always 2 and stars earned start at 0. A need of 0 stays 0 in every area;
      // any other need grows by 12 per area, so stage 8 needs 8, 20 and 32 in areas 0..2. The time
      // limit is 30 s plus 60 s per board, so the three-board stage 11 gets 210 s.
      stageCells[a][s] = new int[] {2, 0, STARS_NEEDED[s] == 0 ? 0 : STARS_NEEDED[s] + 12 * a,
          30 + 60 * boards.length};
    }
  }

  private static AppData instance;

  /**
   * Replaced as a whole by initialize and load rather than changed in place, so read it through
   * this field instead of keeping the old object.
   */
  public SaveData saveData = new SaveData();

  /**
   * Rebuilt by reload and initialize; index is the area number, filled in place by load from
   * record 0.
   */
  public Area[] areas;

  public TitleForm titleForm;
  public OpeningForm openingForm;
  public SelectAreaForm selectAreaForm;
  public SelectStageForm selectStageForm;
  public GameForm gameForm;
  public EndingForm endingForm;

  /** rs/1/1: the common UI sheet (windows, number fonts, icons, buttons). */
  public ResourceManager systemResources;
  /** rs/1/0: the character portraits. */
  public ResourceManager gameResources;
  /**
   * Its entries listed in activeIndices are prepared again by RecordStoreResume when the app
   * returns to the front.
   */
  public ResourceManager extraResources;
  /** rs/1/2: the stage sheet, loaded while GameForm is shown. */
  public ResourceManager sprites;
  /** rs/1/3, for SelectAreaForm (areaSprites) and SelectStageForm (resource). */
  public ResourceManager areaSprites;
  public ResourceManager resource;
  public ResourceManager formImages;
  public ResourceManager openingSprites;
  /** rs/1/6: the ending. */
  public ResourceManager images;
  public ResourceManager hintSprites;

  public Image bufferImage;
  public Graphics bufferGraphics;

  /** Id of the scene last shown (setActiveForm). */
  public int formIndex;

  /**
   * The device model string from android.os.Build.
   */
  public String machineCode = android.os.Build.MODEL;

  /**
   * Private, so the only instance comes from getInstance, and creating it already reads the save.
   */
  private AppData() {
    reload();
  }

  /** Reads the save (also when a new Activity starts in a running process, as after a cold start). */
  public void reload() {
    // The areas are built before load so that load can fill them. If load fails, saveData keeps
    // what it held (the defaults on first creation) and the areas keep their fresh state.
    areas = createAreas();
    try {
      load();
    }
    catch (Exception ex) {
      // no or unreadable save: BootForm makes a new one
    }
  }

  /**
   * Creates the instance on the first call. The forms are built right after it, in this order, so
   * a form constructor sees the instance but not the forms created after its own.
   */
  public static AppData getInstance() {
    if (instance == null) {
      instance = new AppData();
      // The form constructors ask for the instance, so they come after it is set.
      instance.titleForm = new TitleForm();
      instance.openingForm = new OpeningForm();
      instance.selectAreaForm = new SelectAreaForm();
      instance.selectStageForm = new SelectStageForm();
      instance.gameForm = new GameForm();
      instance.endingForm = new EndingForm();
    }
    return instance;
  }

  /**
   * One Area per area of stageMaps, with its parsed boards and cells. Each stage gets level s / 3,
   * so stages 0-2 are level 0 and stages 9-11 are level 3.
   */
  private static Area[] createAreas() {
    Area[] a = new Area[stageMaps.length];
    for (int i = 0; i < a.length; i++) {
      a[i] = new Area(i, stageMaps[i], stageCells[i]);
      for (int s = 0; s < a[i].stages.length; s++) {
        a[i].stages[s].level = s / 3;
      }
    }
    return a;
  }

  // ---- save data ----

  public boolean hasSaveData() {
    // True when record 1 holds any bytes; a read error counts as no save.
    try {
      return RecordStore.read(0, 1).length > 0;
    }
    catch (IOException ex) {
      return false;
    }
  }

  /** Fresh save data: area 0 and its first stage open. */
  public void initialize() {
    // Resets both saveData and the areas in memory; nothing reaches storage until save is called.
    saveData = new SaveData();
    areas = createAreas();
    areas[0].unlock();
    // The week starts now, so the first week's records are not wiped as a new week.
    isNewWeek();
  }

  private void load() throws IOException {
    // Fields are read in exactly the order save writes them: 20 ints, the 16 version bytes, 18
    // ints, 2 longs, then 19 UTF strings.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.read(0, 1)));
    SaveData d = new SaveData();
    for (int k = 0; k < d.values.length; k++) {
      d.values[k] = in.readInt();
    }
    // The fixed version block is skipped because texts[18] is read again from its UTF copy further
    // on.
    in.skipBytes(VERSION_SIZE);
    for (int k = 0; k < d.numbers.length; k++) {
      d.numbers[k] = in.readInt();
    }
    for (int k = 0; k < d.ids.length; k++) {
      d.ids[k] = in.readLong();
    }
    for (int k = 0; k < d.texts.length; k++) {
      d.texts[k] = in.readUTF();
    }
    // Every Area reads its own part of the one record-0 stream, in array order, so the area order
    // must match the order save used.
    ByteArrayInputStream areaIn = new ByteArrayInputStream(RecordStore.read(0, 0));
    for (Area area : areas) {
      area.load(areaIn);
    }
    // saveData is swapped in only after every read has succeeded, so a short or broken record 1
    // leaves the previous data in place.
    saveData = d;
  }

  /** Record 1 starts with values (4 bytes each) and the version string; the rest follows. */
  private static final int VERSION_SIZE = 16;

  /** Layout of the start of record 1 for util.Property: values[i] and, as string 18, the version. */
  public static final String[] propertyKeys = new String[20];
  public static final int[] propertyTypes = new int[20];
  public static final int[] propertySizes = new int[20];
  public static final int[] propertyOffsets = new int[20];
  public static final String[] propertyDefaults = new String[20];

  static {
    // Entry i (0..19) is named "v" + i and describes a 4-byte int at offset i * 4.
    for (int i = 0; i < 20; i++) {
      propertyKeys[i] = "v" + i;
      propertySizes[i] = 4;
      propertyOffsets[i] = i * 4;
      propertyDefaults[i] = "0";
    }
    // Entry 18 is then redefined as the 16-byte string (type 1) at offset 80, where the version
    // block starts after the 20 * 4 bytes of values.
    propertyTypes[18] = 1;
    propertySizes[18] = VERSION_SIZE;
    propertyOffsets[18] = 80;
    propertyDefaults[18] = "";
  }

  /** Writes the save record and the areas. */
  public synchronized void save() throws IOException {
    // Synchronized, so concurrent save calls run one at a time instead of interleaving their
    // writes to the two records.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    SaveData d = saveData;
    for (int v : d.values) {
      out.writeInt(v);
    }
    // The version always takes exactly 16 bytes: "100" gives 3 bytes plus 13 zero bytes, and a
    // longer text is cut to 16 with no padding.
    byte[] version = d.texts[18].getBytes(StandardCharsets.UTF_8);
    out.write(version, 0, Math.min(version.length, VERSION_SIZE));
    out.write(new byte[Math.max(0, VERSION_SIZE - version.length)]);
    for (int v : d.numbers) {
      out.writeInt(v);
    }
    for (long v : d.ids) {
      out.writeLong(v);
    }
    for (String t : d.texts) {
      // A null text is written as an empty string, so load never has to handle a null.
      out.writeUTF(t == null ? "" : t);
    }
    out.flush();
    RecordStore.write(1, bytes.toByteArray());
    // The same buffer is reused for the areas once record 1 has been written.
    bytes.reset();
    for (Area area : areas) {
      area.save(bytes);
    }
    RecordStore.write(0, bytes.toByteArray());
  }

  /**
   * Flags are bit masks in values[1]. For example, setFlag(4) sets bit 2, hasFlag(4) is then true,
   * and clearFlag(4) clears only that bit. With a mask of several bits, hasFlag is true if any one
   * of them is set.
   */
  public boolean hasFlag(int flag) {
    return (saveData.values[1] & flag) != 0;
  }

  public void setFlag(int flag) {
    saveData.values[1] |= flag;
  }

  public void clearFlag(int flag) {
    saveData.values[1] &= ~flag;
  }

  /** Per frame: stamina recovery. */
  public void updateFrame() {
    int[] v = saveData.values;
    int now = (int) getCurrentTime();
    // When stamina is full, or the clock reads earlier than the stored time, the recovery clock
    // restarts at now, so no recovery time is banked.
    if (v[2] >= MAX_STAMINA || now < v[6]) {
      v[6] = now;
    }
    else if (now - v[6] >= STAMINA_SECONDS) {
      // Only whole 600 s steps are added, and the clock advances by the same steps so the
      // remainder carries over. For example, stamina 2, clock 1000 and now 2500 give 2 points,
      // stamina 4 and clock 2200, with 300 s already counted toward the next point.
      int points = (now - v[6]) / STAMINA_SECONDS;
      v[2] = Math.min(MAX_STAMINA, v[2] + points);
      v[6] += points * STAMINA_SECONDS;
    }
  }

  public static int getMaxStamina() {
    return MAX_STAMINA;
  }

  public int getStamina() {
    return saveData.values[2];
  }

  public boolean isStaminaFull() {
    return saveData.values[2] >= MAX_STAMINA;
  }

  /** Seconds until the next stamina point; 0 when full. */
  public int getStaminaRecoverySeconds() {
    if (isStaminaFull()) {
      return 0;
    }
    // For example, 450 s since the clock gives 150. The result stays at 0 until updateFrame adds
    // the point.
    return Math.max(0, STAMINA_SECONDS - ((int) getCurrentTime() - saveData.values[6]));
  }

  public void useStamina() {
    // While stamina was full, updateFrame kept resetting the clock, so spending from full starts
    // it at now and the first point returns 600 s later.
    if (isStaminaFull()) {
      saveData.values[6] = (int) getCurrentTime();
    }
    saveData.values[2]--;
  }

  public boolean hasCoins(long coins) {
    return saveData.values[0] >= coins;
  }

  public void spendCoins(int coins) {
    saveData.values[0] -= coins;
  }

  public void addCoins(int coins) {
    saveData.values[0] += coins;
  }

  /** Marks an extra (1, 2) as unlocked, as after the all clear. */
  public void unlockExtra(int extra) {
    // Extra n sets bit n of values[14]: extra 1 adds 2 and extra 2 adds 4.
    saveData.values[14] |= 1 << extra;
  }

  /** Before play starts: the first area is open. */
  public void prepareGame() {
    if (areas[0].locked) {
      areas[0].unlock();
    }
  }

  /** True once per week (from Monday 0:00), when the weekly records are due to be reset. */
  public boolean isNewWeek() {
    // The current week starts 7 days before the next reset, stored as int seconds. Saving it in
    // values[7] makes every later call in the same week return false.
    int week = (int) (getNextResetTime() - 7 * 86400L);
    if (saveData.values[7] == week) {
      return false;
    }
    saveData.values[7] = week;
    return true;
  }

  /** Now, in seconds. */
  public static long getCurrentTime() {
    return System.currentTimeMillis() / 1000L;
  }

  /** The next Monday 0:00 (local time), in seconds. */
  public static long getNextResetTime() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    // Starting from local midnight today, this moves forward to Monday, for example 5 days from
    // Wednesday and 1 from Sunday. On a Monday the count is 0 and becomes 7, because today's
    // midnight has already passed.
    int days = (Calendar.MONDAY - c.get(Calendar.DAY_OF_WEEK) + 7) % 7;
    c.add(Calendar.DAY_OF_MONTH, days == 0 ? 7 : days);
    return c.getTimeInMillis() / 1000L;
  }

  public void setActiveForm(int id) {
    formIndex = id;
  }

  /** The registration request of the boot (server reply). */
  public static byte[] request(String id, String version) throws Exception {
    // The id and version are appended to Config.searchUrl as the id and ver parameters; the raw
    // reply bytes are returned to the caller.
    return Http.request(Config.searchUrl + "&id=" + id + "&ver=" + version, null, false);
  }

  public static String getErrorMessage() { return Http.getErrorMessage(); }

  // ---- input ----

  /** True if the form is the top one. */
  public static boolean isTopForm(FormBase form) {
    return FormManager.getInstance().getCurrentForm() == form;
  }

  /** True on the frame the soft key showing label softKeyLabels[label] is pressed. */
  public static boolean isSoftKey(int label) {
    Canvas canvas = Canvas.getInstance();
    String text = softKeyLabels[label];
    // Key codes 21 and 22 are the left and right soft keys, tested as bits 1 << 21 and 1 << 22.
    // The pressed key must currently show the same text, so the label may sit on either side.
    return canvas.isKeyPressed(1 << 21) && text.equals(canvas.getSoftKeyLabel(21))
        || canvas.isKeyPressed(1 << 22) && text.equals(canvas.getSoftKeyLabel(22));
  }

  /** isSoftKey, or a key of mask pressed. */
  public static boolean isSoftKeyOrKey(int label, int mask) {
    return isSoftKey(label) || Canvas.getInstance().isKeyPressed(mask);
  }

  /** Soft keys are read per frame (isSoftKey), so no press stays pending to be cleared. */
  public void clearRequest(int label) {
  }

  // ---- sound ----

  public void playSound(int id) {
    SoundPlayer.getInstance().playSe(id);
  }

  public void playBgm(int id) {
    SoundPlayer.getInstance().playBgm(id);
  }

  // ---- numbers ----

  public static int atLeast(int value, int min) {
    return Math.max(value, min);
  }

  public static int atMost(int value, int max) {
    return Math.min(value, max);
  }

  public static int atLeastZero(long value) { return (int) Math.max(value, 0); }
  public static int atMostLong(long value, long max) { return (int) Math.min(value, max); }
  public static int nextRandom(int range) { return Util.nextRandom(range); }

  // ---- drawing ----

  /** Called after a set is loaded; ResourceManager.load already builds the whole set. */
  public static void setupResources(ResourceManager resources) {
  }

  /** Draws frame of seb cut from image (the frame's own image index is not used). */
  public static void drawAnimation(Graphics g, float x, float y, Seb seb, Image image, int frame) {
    // A Seb with no frames draws nothing.
    if (seb.getFrameCount() == 0) {
      return;
    }
    int[] f = seb.getFrameData(frame, 0);
    // The frame data is read the way drawClipped and drawNumber also use it: f[0], f[1] the corner
    // in the image, f[2], f[3] the offset from (x, y), and f[4], f[5] the size. Source and target
    // keep the same size here.
    g.drawScaledImage(image, x + f[2], y + f[3], f[4], f[5], f[0], f[1], f[4], f[5]);
  }

  /** Loading gauge: frame 0 (the bar), then frame 1 (the fill) cut to permille of its width. */
  public static void drawGauge(Graphics g, Seb seb, Image[] images, int permille) {
    seb.drawFrame(g, 0, 0, images, 0);
    drawClipped(g, 0, 0, seb, images, 1, permille, 1000);
  }

  private static void drawClipped(Graphics g, float x, float y, Seb seb, Image[] images, int frame, int part, int whole) {
    int[] f = seb.getFrameData(frame, 0);
    // The clip width is the frame width times part / whole. For example, a 200 px frame at 250
    // permille is 200 * 250 / 1000 = 50 px. A whole of 0 or less gives a zero-width clip, so none
    // of the frame shows. The clip is cleared afterwards so later drawing is not cut.
    g.setClip(x + f[2], y + f[3], whole <= 0 ? 0 : f[4] * part / whole, f[5]);
    seb.drawFrame(g, x, y, images, frame);
    g.clearClip();
  }

  /** Stage time bar (UI set 43): the empty bar, then the fill of colour level (1..3) for left / max. */
  public void drawTimeGauge(Graphics g, int left, int max, int level) {
    ResourceManager r = systemResources;
    // Frame 0 is the empty bar, and level doubles as the fill frame. For example, 45 left of 90
    // shows half of that frame.
    r.drawFrame(g, 0, 0, 43, 0);
    drawClipped(g, 0, 0, r.animations[43], r.images, level, left, max);
  }

  /** Digits of value from UI set anim (frames 0-9). A digit advances its width plus spacing;
   * align 1 puts the left edge, 2 the centre and 4 the right edge at x. */
  public void drawNumber(Graphics g, int anim, long value, int x, int y, int spacing, int align) {
    Seb seb = systemResources.animations[anim];
    String digits = Long.toString(Math.abs(value));
    int width = 0;
    for (int i = 0; i < digits.length(); i++) {
      // Only the absolute value is drawn, so -42 shows as 42. The width adds each digit's frame
      // width f[4] plus spacing, including after the last digit. For example, "120" with 8 px
      // digits and spacing 2 is 30 px wide.
      width += seb.getFrameData(digits.charAt(i) - '0', 0)[4] + spacing;
    }
    // With that 30 px width at x 100, align 2 starts at 85, align 4 at 70, and any other align at
    // 100.
    int left = align == 4 ? x - width : align == 2 ? x - width / 2 : x;
    for (int i = 0; i < digits.length(); i++) {
      int d = digits.charAt(i) - '0';
      seb.drawFrame(g, left, y, systemResources.images, d);
      left += seb.getFrameData(d, 0)[4] + spacing;
    }
  }

  public void drawNumber(Graphics g, int anim, String prefix, int value, String suffix, int x, int y, int spacing, int align) {
    // prefix and suffix are text around the digits
    int w = g.getFont().stringWidth(prefix);
    int s = g.getFont().stringWidth(suffix);
    int digitsWidth = 0;
    Seb seb = systemResources.animations[anim];
    String digits = Integer.toString(Math.abs(value));
    for (int i = 0; i < digits.length(); i++) {
      digitsWidth += seb.getFrameData(digits.charAt(i) - '0', 0)[4] + spacing;
    }
    // Prefix, digits and suffix are measured by the same rule and aligned as one block. The digits
    // are then drawn left-aligned (align 1) right after the prefix, and the suffix follows the
    // digit width, trailing spacing included.
    int total = w + digitsWidth + s;
    int left = align == 4 ? x - total : align == 2 ? x - total / 2 : x;
    g.drawString(prefix, left, y);
    drawNumber(g, anim, value, left + w, y, spacing, 1);
    g.drawString(suffix, left + w + digitsWidth, y);
  }

  /** Bubble icon (UI set 40). */
  public void drawIcon(Graphics g, float x, float y, int icon) {
    systemResources.drawFrame(g, x, y, 40, icon);
  }

  /** Portrait (UI set 41). */
  public void drawPortrait(Graphics g, int x, int y, int id) {
    systemResources.drawFrame(g, x, y, 41, id);
  }

  /** Character over the ball (UI set 42). */
  public void drawCharacter(Graphics g, float x, int y, int id) {
    systemResources.drawFrame(g, x, y, 42, id);
  }

  /** Window w x h centred on (120, 120 + posY) of the 240 x 240 panel, with a 16 px title band. */
  public void drawTitleWindow(Graphics g, int w, int h, int posY, String title) {
    // For example, w 200, h 100 and posY 0 give a dark fill at (20, 70) of 200 x 100 and a light
    // body at (22, 86) of 196 x 82. That leaves a 2 px border and the band above for the title.
    int x = 120 - w / 2, y = 120 - h / 2 + posY;
    g.setColor(Graphics.rgb(40, 40, 90));
    g.fillRect(x, y, w, h);
    g.setColor(Graphics.rgb(250, 250, 240));
    g.fillRect(x + 2, y + 16, w - 4, h - 18);
    g.setColor(Graphics.rgb(255, 255, 255));
    g.drawString(title, 120, y + 2, 2 | 16);
  }

  /** Inset box with inclusive corners. */
  public void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
    g.setColor(Graphics.rgb(120, 150, 200));
    g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    g.setColor(Graphics.rgb(230, 240, 255));
    g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);
  }

  /** Text button centred on x with its top at y; pad px each side. Returns {x, y, w, h}. */
  public int[] drawButton(Graphics g, String text, int x, int y, boolean selected, int pad, boolean highlighted,
      FormBase form, int tick) {
    // The button is the text width plus pad on each side, and the font height plus 8.
    int w = g.getFont().stringWidth(text) + pad * 2, h = g.getFont().getHeight() + 8;
    int left = x - w / 2;
    // A highlighted button blinks with tick while its form is on top, lit for ticks 0-7 and unlit
    // for 8-15 of each 16. Under another form it stays lit.
    boolean lit = highlighted && (!isTopForm(form) || tick / 8 % 2 == 0);
    g.setColor(selected ? Graphics.rgb(60, 100, 200) : Graphics.rgb(120, 120, 120));
    g.fillRect(left, y, w, h);
    g.setColor(lit ? Graphics.rgb(159, 189, 255) : Graphics.rgb(230, 230, 230));
    g.fillRect(left + 2, y + 2, w - 4, h - 4);
    g.setColor(Graphics.rgb(30, 30, 30));
    g.drawString(text, x, y + h / 2, 2 | 32);
    // Returns the drawn rectangle as left, top, width, height.
    return new int[] {left, y, w, h};
  }

  /** A Seb frame stretched to w x h, with the images of the set that holds the Seb. */
  public void drawSeb(Graphics g, int x, int y, Seb seb, int frame, int w, int h) {
    for (ResourceManager r : new ResourceManager[] {systemResources, gameResources, sprites, areaSprites,
        formImages, openingSprites, images, hintSprites, extraResources}) {
      // Searches the sets in this order for the one whose animations hold seb, skipping sets not
      // loaded. A Seb held by no set draws nothing.
      if (r != null && java.util.Arrays.asList(r.animations).contains(seb)) {
        int[] f = seb.getFrameData(frame, 0);
        // f[6] picks the image within the set that holds the Seb; the frame's source rectangle is
        // stretched to w x h.
        g.drawScaledImage(r.images[f[6]], x, y, w, h, f[0], f[1], f[4], f[5]);
        return;
      }
    }
  }

  /** {count, gap} of a row of columns, for columnBounds. */
  public static int[] layoutColumns(int count, int gap) {
    return new int[] {count, gap};
  }

  /** {left, right} of column col when x1..x2 is split by layout {count, gap}. */
  public int[] columnBounds(int x1, int x2, int col, int[] layout) {
    // The column width is the span minus count - 1 gaps, divided by count and rounded down. For
    // example, x1 0, x2 230 and layout {3, 10} give w 70, and column 1 runs from 80 to 150.
    int w = (x2 - x1 - layout[1] * (layout[0] - 1)) / layout[0];
    int left = x1 + col * (w + layout[1]);
    return new int[] {left, left + w};
  }
}
