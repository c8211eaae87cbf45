/*
 * Holds one stage's progress flags, score, level, bonus and grid cell. It writes and reads them as
 * a fixed sequence of 14 values, so a saved stage can be restored. The area, index and tile map
 * are given at construction and are not part of that sequence.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.StreamUtil;

public class Stage {
    public long timeStamp;
    public int score;
    public int cellY;
    public int bonus;
    public int cellX;
    public int cellH;
    public int cellW;
    public static final String[] levelNames = {"", "初级", "中级", "专业级", "达人级"};
    public boolean highlighted = false;
    public boolean locked = false;
    /**
     * A new stage starts active, enabled, visible and marked new, and neither locked nor
     * highlighted, until load overwrites these.
     */
    public boolean newMark = true;
    public boolean enabled = true;
    public boolean active = true;
    public Area area;
    public int index;
    public int level;
    public int[][][] tileMap;
    public boolean visible = true;

    /**
     * cell must hold at least four values, read in the order x, y, w, h.
     */
    protected Stage(Area area, int index, int[][][] tileMap, int[] cell) {
        this.area = area;
        this.index = index;
        this.tileMap = tileMap;
        cellX = cell[0];
        cellY = cell[1];
        cellW = cell[2];
        cellH = cell[3];
    }

    /**
     * Opens the stage: clears enabled (not yet reached) and locked (waiting for stars).
     */
    public final void unlock() {
        enabled = false;
        locked = false;
    }

    // the read order must match save()
    protected final void load(InputStream stream) {
        timeStamp = StreamUtil.readLong(stream);
        score = StreamUtil.readInt(stream);
        level = StreamUtil.readInt(stream);
        active = StreamUtil.readBoolean(stream);
        newMark = StreamUtil.readBoolean(stream);
        locked = StreamUtil.readBoolean(stream);
        enabled = StreamUtil.readBoolean(stream);
        visible = StreamUtil.readBoolean(stream);
        highlighted = StreamUtil.readBoolean(stream);
        // The cell values are part of the saved data, so load replaces the layout given to the
        // constructor.
        cellX = StreamUtil.readInt(stream);
        cellY = StreamUtil.readInt(stream);
        cellW = StreamUtil.readInt(stream);
        cellH = StreamUtil.readInt(stream);
        bonus = StreamUtil.readInt(stream);
    }

    /**
     * Writes a long, two ints, six booleans and five ints. Any change here needs the same change
     * in load, or every later field is read shifted.
     */
    protected final void save(OutputStream editstate) throws IOException {
        StreamUtil.writeLong(editstate, timeStamp);
        StreamUtil.writeInt(editstate, score);
        StreamUtil.writeInt(editstate, level);
        StreamUtil.writeBoolean(editstate, active);
        StreamUtil.writeBoolean(editstate, newMark);
        StreamUtil.writeBoolean(editstate, locked);
        StreamUtil.writeBoolean(editstate, enabled);
        StreamUtil.writeBoolean(editstate, visible);
        StreamUtil.writeBoolean(editstate, highlighted);
        StreamUtil.writeInt(editstate, cellX);
        StreamUtil.writeInt(editstate, cellY);
        StreamUtil.writeInt(editstate, cellW);
        StreamUtil.writeInt(editstate, cellH);
        StreamUtil.writeInt(editstate, bonus);
    }

}
