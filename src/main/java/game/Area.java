package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.StreamUtil;

public class Area {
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
     * Each entry of iArr makes one Stage. iArr2 must have at least as many entries, or indexing it
     * fails.
     */
    public Area(int i, int[][][][] iArr, int[][] iArr2) {
        this.hidden = false;
        this.locked = true;
        this.id = i;
        this.stages = new Stage[iArr.length];
        for (int i2 = 0; i2 < this.stages.length; i2++) {
            this.stages[i2] = new Stage(this, i2, iArr[i2], iArr2[i2]);
        }
    }

    /**
     * This needs at least one stage, because stages[0] is used without a check.
     */
    public final void start() {
        this.locked = false;
        this.stages[0].deactivate();
    }

    /**
     * Fields are read in exactly the order save writes them, so both methods must change together.
     */
    public final void load(InputStream inputStream) {
        this.playTime = StreamUtil.f(inputStream);
        this.bestTime = StreamUtil.f(inputStream);
        this.startTime = StreamUtil.f(inputStream);
        this.totalTime = StreamUtil.f(inputStream);
        this.score = StreamUtil.e(inputStream);
        this.rank = StreamUtil.e(inputStream);
        this.kills = StreamUtil.e(inputStream);
        this.deaths = StreamUtil.e(inputStream);
        this.coins = StreamUtil.e(inputStream);
        this.lives = StreamUtil.e(inputStream);
        this.locked = StreamUtil.readBoolean(inputStream);
        this.hidden = StreamUtil.g(inputStream);
        // The stage count comes from the stream. A count above stages.length overruns the array,
        // and a smaller count leaves later stages unchanged.
        byte count = StreamUtil.c(inputStream);
        for (int i = 0; i < count; i++) {
            this.stages[i].load(inputStream);
        }
    }

    public final void save(OutputStream outputStream) throws IOException {
        StreamUtil.a(outputStream, this.playTime);
        StreamUtil.a(outputStream, this.bestTime);
        StreamUtil.a(outputStream, this.startTime);
        StreamUtil.a(outputStream, this.totalTime);
        StreamUtil.a(outputStream, this.score);
        StreamUtil.a(outputStream, this.rank);
        StreamUtil.a(outputStream, this.kills);
        StreamUtil.a(outputStream, this.deaths);
        StreamUtil.a(outputStream, this.coins);
        StreamUtil.a(outputStream, this.lives);
        StreamUtil.writeBoolean(outputStream, this.locked);
        StreamUtil.a(outputStream, this.hidden);
        // The count is stored as one byte, so more than 127 stages would wrap negative and load
        // would read no stages.
        StreamUtil.a(outputStream, (byte) this.stages.length);
        for (int i = 0; i < this.stages.length; i++) {
            this.stages[i].save(outputStream);
        }
    }

    public final void unlock() { start(); }
}
