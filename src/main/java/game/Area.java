/*
 * Holds one area's progress counters and flags along with its stages, and writes them to and reads
 * them from a stream. save writes four longs, six ints and two booleans, then a one-byte stage
 * count followed by each stage's own data. load must read in exactly that order, or every later
 * field goes out of step. A new area starts locked and not hidden; unlock clears the lock and also
 * unlocks the first stage.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.StreamUtil;

public class Area {
    /**
     * Display names for three areas, shared by all instances.
     */
    public static final String[] areaNames = {"おすしエリア", "ファーストフードエリア", "おかしエリア"};
    public long playTime;
    public long bestTime;
    public long startTime;
    public long totalTime;
    public int score;
    public int rank;
    public int kills;
    public int deaths;
    public int coins;
    public int lives;
    public boolean hidden;
    public boolean locked;
    public int id;
    public Stage[] stages;

    /**
     * Each entry of tileMaps makes one Stage. cells must have at least as many entries, or indexing it
     * fails.
     */
    public Area(int id, int[][][][] tileMaps, int[][] cells) {
        this.hidden = false;
        // Areas start locked until unlock() is called.
        this.locked = true;
        this.id = id;
        this.stages = new Stage[tileMaps.length];
        for (int i = 0; i < this.stages.length; i++) {
            this.stages[i] = new Stage(this, i, tileMaps[i], cells[i]);
        }
    }

    public final void unlock() {
        this.locked = false;
        this.stages[0].unlock();
    }

    public final void load(InputStream inputStream) {
        this.playTime = StreamUtil.readLong(inputStream);
        this.bestTime = StreamUtil.readLong(inputStream);
        this.startTime = StreamUtil.readLong(inputStream);
        this.totalTime = StreamUtil.readLong(inputStream);
        this.score = StreamUtil.readInt(inputStream);
        this.rank = StreamUtil.readInt(inputStream);
        this.kills = StreamUtil.readInt(inputStream);
        this.deaths = StreamUtil.readInt(inputStream);
        this.coins = StreamUtil.readInt(inputStream);
        this.lives = StreamUtil.readInt(inputStream);
        this.locked = StreamUtil.readBoolean(inputStream);
        this.hidden = StreamUtil.readBoolean(inputStream);
        // The stage count is read from the stream, not taken from stages.length. A smaller count
        // leaves the remaining stages untouched; a larger count indexes past the array.
        byte count = StreamUtil.readByte(inputStream);
        for (int i = 0; i < count; i++) {
            this.stages[i].load(inputStream);
        }
    }

    public final void save(OutputStream outputStream) throws IOException {
        StreamUtil.writeLong(outputStream, this.playTime);
        StreamUtil.writeLong(outputStream, this.bestTime);
        StreamUtil.writeLong(outputStream, this.startTime);
        StreamUtil.writeLong(outputStream, this.totalTime);
        StreamUtil.writeInt(outputStream, this.score);
        StreamUtil.writeInt(outputStream, this.rank);
        StreamUtil.writeInt(outputStream, this.kills);
        StreamUtil.writeInt(outputStream, this.deaths);
        StreamUtil.writeInt(outputStream, this.coins);
        StreamUtil.writeInt(outputStream, this.lives);
        StreamUtil.writeBoolean(outputStream, this.locked);
        StreamUtil.writeBoolean(outputStream, this.hidden);
        // The count is written as a single byte, which load reads back as the byte value.
        StreamUtil.writeByte(outputStream, (byte) this.stages.length);
        for (int i = 0; i < this.stages.length; i++) {
            this.stages[i].save(outputStream);
        }
    }

}
