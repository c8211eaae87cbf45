/*
 * Runs the title screen: a logo that drops in and then bobs, a three-row menu driven by keys or
 * touch, and entry points to the friends screen, a sub form, the game and two web pages. onEnter
 * loads the form images if they are absent, applies the saved sound levels and plays a sound.
 * render draws with those images and with the offsetY and selectedIndex that update maintains.
 * onExit releases the images, so the next entry loads them again. Touch rows report through
 * setSetting, where ids in the 0x30000 band become selectedIndex.
 */
package form;

import java.io.IOException;

import ralrarex.android.graph.Graph;
import ralrarex.android.io.RecordStore;
import ralrarex.android.m3d4.util3d.FastMath;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.common.cfg.Config;

import main.AppData;
import main.Util;

import surface.GameView;

public class TitleForm extends MyFormBase {
    /**
     * onEnter reads only the first pair, as the indexes of the two soft key labels passed to
     * switchForm.
     */
    private static final int[][] stageIndexPairs = {new int[]{13, 0}};
    public int frame;
    public int offsetY;
    private int phase;
    private boolean subShown;
    public int timer;
    /**
     * Static, so every TitleForm shares it; onEnter resets it to 0 and update wraps it within
     * 0..2.
     */
    public static int selectedIndex = 0;

    public TitleForm() {
        super(1);
    }

    @Override // form.MyFormBase
    public final void render(Graphics graphics) {
        super.render(graphics);
        this.data.formImages.drawFrame(graphics, 0.0f, 0.0f, 0, 0);
        // The logo's vertical position comes from offsetY, which update animates.
        this.data.formImages.draw(graphics, gameView.getWidth() / 2, this.offsetY, 3);
        this.data.formImages.draw(graphics, gameView.getWidth() / 2, 215.0f, 1);
        // frame % 30 steps this animation through 30 frames and then repeats.
        this.data.formImages.drawFrame(graphics, (gameView.getWidth() / 2) + 30, 215.0f, 2, this.frame % 30);
        // subShown is true only on frames where update opened the sub form, which hides this icon.
        if (!this.subShown) {
            this.data.formImages.drawFrame(graphics, 200.0f, 8.0f, 4, 0);
        }
        String[] options = {"开始游戏", "游戏方法", "网站"};
        for (int i = 0; i < options.length; i++) {
            int centerX = gameView.getWidth() / 2;
            // Rows are 30 pixels apart: rows 0, 1 and 2 sit at y 235, 265 and 295.
            int rowY = (i * 30) + 235;
            if (i == selectedIndex) {
                graphics.setColor(255, 255, 255);
                this.data.formImages.drawFrame(graphics, centerX, rowY + 6, 1, 1);
                graphics.drawOutlinedString(options[i], centerX, rowY, Graphics.rgb(255, 0, 119), 2);
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(options[i], centerX, rowY, 2);
            }
            // Each row's 100×30 touch area is centred on the screen and starts 10 pixels above the
            // text. Its id 0x30000 | i carries the row for selectedIndex.
            GameView.addTouchArea(graphics, 0, centerX - 50, rowY - 10, 100, 30, 0x30000 | i, TouchOption.create().setMargins(30, 30, 10, 10));
        }
        // Touch area over the icon drawn at (200, 8) above.
        GameView.addTouchArea(graphics, 4, 200, 8, this.data.formImages.animations[4], 0, 21, TouchOption.create().setMargins(10, 10, 10, 10));
    }

    @Override // form.MyFormBase, form.FormBase
    public final boolean onEnter() throws IOException {
        super.onEnter();
        this.frame = 0;
        this.timer = 0;
        // -200 matches the starting value of the drop interpolation in update.
        this.offsetY = -200;
        selectedIndex = 0;
        canvas.setBackgroundColor(Graphics.rgb(255, 255, 255));
        // Images are loaded only when absent; onExit releases them and sets the field to null.
        if (this.data.formImages == null) {
            this.data.formImages = new ResourceManager().initialize();
            this.data.formImages.load(RecordStore.read(1, 4));
        }
        int[] iArr = stageIndexPairs[0];
        if (iArr != null) {
            switchForm(AppData.softKeyLabels[iArr[0]], AppData.softKeyLabels[iArr[1]]);
        }
        this.phase = 0;
        SoundPlayer player = SoundPlayer.getInstance();
        // Saved levels are scaled by 51 for the two channels, so a level of 2 gives volume 102; a
        // level of 0 also mutes the channel.
        player.setVolume(0, this.data.saveData.values[3] * 51);
        player.setMute(0, this.data.saveData.values[3] == 0);
        player.setVolume(1, this.data.saveData.values[4] * 51);
        player.setMute(1, this.data.saveData.values[4] == 0);
        this.data.playSound(14);
        // Each entry to this form appends eleven more characters to the roster list.
        game.Character.addAllToRoster();
        return true;
    }

    @Override // form.MyFormBase, form.FormBase
    public final boolean onExit() {
        super.onExit();
        if (this.data.formImages != null) {
            this.data.formImages.release();
        }
        this.data.formImages = null;
        return true;
    }

    @Override // form.FormBase
    public final boolean allowsBack() {
        return true;
    }

    @Override // form.MyFormBase, form.FormBase
    public final boolean update() throws IOException, InterruptedException {
        boolean z = true;
        super.update();
        this.frame++;
        this.timer++;
        // Timer 1000 marks the end of the drop. From then on offsetY is 0 plus four times
        // FastMath.sinDegrees of four times the frames since then.
        if (this.timer >= 1000) {
            int i = this.timer - 1000;
            this.offsetY = 0;
            if (i > 0) {
                this.offsetY += Util.round(FastMath.sinDegrees(i * 4) * 4.0f);
            }
        } else if (2 <= this.timer) {
            int ticks = this.timer - 2;
            if (ticks < 40) {
                this.offsetY = Graph.interpolate(-200, -100, 40, ticks, -80);
            } else {
                this.offsetY = Graph.interpolate(-100, 0, 40, ticks - 40, 80);
            }
            if (ticks >= 80) {
                this.offsetY = 0;
                this.timer = 1000;
            }
        }
        if (canvas.isKeyRepeated(131072)) {
            // Adding 3 keeps the value non-negative before the modulo: going up from row 0 gives
            // (−1 + 3) % 3 = 2.
            selectedIndex = ((selectedIndex - 1) + 3) % 3;
        }
        if (canvas.isKeyRepeated(524288)) {
            // Going down from row 2 gives (3 + 3) % 3 = 0, wrapping to the top.
            selectedIndex = ((selectedIndex + 1) + 3) % 3;
        }
        // Left opens the friends: the nickname entry first, the list once a nickname is set.
        if (canvas.isKeyPressed(65536)) {
            openSubForm(new system.form.FriendForm(system.friend.MyFriend.getOrCreate().saveData.secureStrings[0].length() > 0 ? 2 : 0));
        }
        // While soft key 13 is requested, the request is cleared and the sub form opens; on any
        // other frame subShown goes back to false.
        if (AppData.isSoftKey(13)) {
            this.subShown = true;
            this.data.clearRequest(13);
            openSubForm(new SubForm(9));
        } else {
            this.subShown = false;
        }
        // The confirm key acts on the selected row. Row 0 prepares a game; the first time, flag 1
        // is still unset, so it is set and the opening form is shown. Later starts go to the area
        // select form. z carries changeForm's result, which update returns.
        if (canvas.isKeyPressed(1048576)) {
            this.data.clearRequest(13);
            if (selectedIndex == 0) {
                this.data.prepareGame();
                if (this.data.hasFlag(1)) {
                    z = formManager.changeForm(this.data.selectAreaForm);
                } else {
                    this.data.setFlag(1);
                    z = formManager.changeForm(this.data.openingForm);
                }
            } else if (selectedIndex == 1) {
                Canvas.openUrl(Config.helpUrl);
            } else if (selectedIndex == 2) {
                Canvas.openUrl(Config.siteUrl);
            }
        }
        return z;
    }

    /**
     * phase is only ever set to 0, by onEnter.
     */
    public String toString() {
        return "TitleForm:" + this.phase;
    }

    @Override // form.MyFormBase, form.FormBase
    public final void setSetting(int id, int value) {
        // The upper bits select the setting; the masked key is what gets passed on.
        int key = ~0xffff & id;
        switch (key) {
            case 196608:
                selectedIndex = value;
                return;
            default:
                super.setSetting(key, value);
                return;
        }
    }

    @Override // form.MyFormBase, form.FormBase
    public final int getSetting(int id, int def) {
        int key = ~0xffff & id;
        switch (key) {
            case 196608:
                return selectedIndex;
            default:
                return super.getSetting(key, def);
        }
    }
}
