/*
 * Models one block on the board. The block has a kind, a tier, a column, a position taken from its
 * bounds, and a height looked up from tier and kind. state decides which advance method may
 * progress. Each advance method increments only its own counter while state matches and reports
 * true once that counter reaches its limit. assignState maps the kind, and the hard mode flag, to
 * the next state. draw picks the sprite image by tier and hides a spawning block for its first six
 * spawn steps.
 */
package game;

import android.graphics.RectF;

import form.GameForm;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SoundPlayer;

import main.AppData;
import main.Util;

public class Block {
    protected AppData appData;
    public int spinCounter;
    public int flashCounter;
    public int pulseCounter;
    public int burstCounter;
    public int glowCounter;
    public int sparkCounter;
    public int spawnCounter;
    public int removeCounter;
    public float x;
    public float y;
    public int kind;
    public int column;
    public int tier;
    /**
     * The same RectF passed to the constructor, handed back by getBounds; x and y are copied from
     * its top-left once.
     */
    private RectF bounds;
    public int state;
    public boolean reversing;
    public boolean hitChecked;
    public boolean landed;
    public boolean cleared;
    public boolean active;
    public boolean spawning;
    public int randomValue;
    public int height;

    public Block(int kind, int tier, int column, boolean spawning, boolean reversing, RectF rectF) {
        this.x = rectF.left;
        this.y = rectF.top;
        this.kind = kind;
        this.column = column;
        this.tier = tier;
        this.bounds = rectF;
        this.state = 0;
        this.reversing = reversing;
        this.hitChecked = false;
        this.landed = false;
        this.cleared = false;
        this.active = false;
        this.spawning = spawning;
        // Height table by tier: tier 0 gives kinds 0–3 the heights 80, 60, 40, 20; tier 1 gives
        // 90, 60, 40, 10; tier 2 gives 110, 40, 30, 20. Any other tier or kind leaves height at 0.
        switch (this.tier) {
            case 0:
                if (kind == 0) {
                    this.height = 80;
                }
                if (kind == 1) {
                    this.height = 60;
                }
                if (kind == 2) {
                    this.height = 40;
                }
                if (kind == 3) {
                    this.height = 20;
                    break;
                }
                break;
            case 1:
                if (kind == 0) {
                    this.height = 90;
                }
                if (kind == 1) {
                    this.height = 60;
                }
                if (kind == 2) {
                    this.height = 40;
                }
                if (kind == 3) {
                    this.height = 10;
                    break;
                }
                break;
            case 2:
                if (kind == 0) {
                    this.height = 110;
                }
                if (kind == 1) {
                    this.height = 40;
                }
                if (kind == 2) {
                    this.height = 30;
                }
                if (kind == 3) {
                    this.height = 20;
                    break;
                }
                break;
        }
        if (kind == 4) {
            // Only kind 4 gets a random value, 39 plus Util.nextRandom(11).
            this.randomValue = Util.nextRandom(11) + 39;
        }
        if (kind == 9) {
            this.active = true;
        }
        // reversing is checked after spawning, so when both are true the state ends as 7.
        if (spawning) {
            this.state = 6;
        }
        if (reversing) {
            this.state = 7;
        }
    }

    public final void draw(Graphics graphics) {
        this.appData = AppData.getInstance();
        // Every draw sets channel 1 to volume 70.
        SoundPlayer.getInstance().setVolume(1, 70);
        int i = this.kind;
        // Kinds 4 and 10 alternate to a second image every 10 frames.
        if (this.kind == 4 && (GameForm.frameCount / 10) % 2 == 1) {
            // Kind 4 draws frame 104 and kind 10 draws frame 105 while frameCount is in 10–19,
            // 30–39 and so on.
            i += 100;
        }
        if (this.kind == 10 && (GameForm.frameCount / 10) % 2 == 1) {
            i += 95;
        }
        // Tier 0, 1 and 2 draw from images 16, 17 and 15. In state 6 the block stays invisible
        // until spawnCounter reaches 6, half of the 12 spawn steps. Any other tier draws nothing.
        switch (this.tier) {
            case 0:
                if (this.state != 6) {
                    this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[2], this.appData.sprites.images[16], i);
                    break;
                } else if (this.spawnCounter >= 6) {
                    this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[2], this.appData.sprites.images[16], i);
                    break;
                }
                break;
            case 1:
                if (this.state != 6) {
                    this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[2], this.appData.sprites.images[17], i);
                    break;
                } else if (this.spawnCounter >= 6) {
                    this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[2], this.appData.sprites.images[17], i);
                    break;
                }
                break;
            case 2:
                if (this.state != 6) {
                    this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[2], this.appData.sprites.images[15], i);
                    break;
                } else if (this.spawnCounter >= 6) {
                    this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[2], this.appData.sprites.images[15], i);
                    break;
                }
                break;
        }
    }

    /**
     * The counter is not reset and the state is not changed here, so each call after the twelfth
     * also returns true.
     */
    public final boolean advanceSpawn() {
        if (this.state != 6) {
            return false;
        }
        this.spawnCounter++;
        return this.spawnCounter >= 12;
    }

    /**
     * Only removal returns the block to state 0, once its twelfth step completes.
     */
    public final boolean advanceRemove() {
        if (this.state != 7) {
            return false;
        }
        this.removeCounter++;
        if (this.removeCounter < 12) {
            return false;
        }
        this.state = 0;
        return true;
    }

    /**
     * Each progress method apart from spawn and remove sets active while its state holds. Their
     * limits are: burst 16, flash 8, spark 17, pulse 8, glow 8, spin 18.
     */
    public final boolean advanceBurst() {
        if (this.state != 4) {
            return false;
        }
        this.active = true;
        this.burstCounter++;
        return this.burstCounter >= 16;
    }

    public final boolean advanceFlash() {
        if (this.state != 1) {
            return false;
        }
        this.active = true;
        this.flashCounter++;
        return this.flashCounter >= 8;
    }

    public final boolean advanceSpark() {
        if (this.state != 5) {
            return false;
        }
        this.active = true;
        this.sparkCounter++;
        return this.sparkCounter >= 17;
    }

    public final boolean advancePulse() {
        if (this.state != 2) {
            return false;
        }
        this.active = true;
        this.pulseCounter++;
        return this.pulseCounter >= 8;
    }

    public final boolean advanceGlow() {
        if (this.state != 8) {
            return false;
        }
        this.active = true;
        this.glowCounter++;
        return this.glowCounter >= 8;
    }

    public final boolean advanceSpin() {
        if (this.state != 3) {
            return false;
        }
        this.active = true;
        this.spinCounter++;
        return this.spinCounter >= 18;
    }

    /**
     * Kinds 0–3 go to state 1, kind 4 to 5, kind 5 to 3, kind 6 to 2 and kind 10 to 4. Kind 9 goes
     * to 8 in hard mode and to 0 otherwise. In hard mode, kinds 7 and 8 go to 2, and any other
     * kind keeps its state.
     */
    public final void assignState() {
        if (this.kind < 4) {
            this.state = 1;
            return;
        }
        if (this.kind == 4) {
            this.state = 5;
            return;
        }
        if (this.kind == 5) {
            this.state = 3;
            return;
        }
        if (this.kind == 6) {
            this.state = 2;
            return;
        }
        if (this.kind == 10) {
            this.state = 4;
            return;
        }
        if (this.kind == 9) {
            if (GameForm.hardMode) {
                this.state = 8;
                return;
            } else {
                this.state = 0;
                return;
            }
        }
        if (GameForm.hardMode) {
            if (this.kind == 8) {
                this.state = 2;
                return;
            } else {
                if (this.kind == 7) {
                    this.state = 2;
                    return;
                }
                return;
            }
        }
        // Otherwise kinds 8 and 7 step down one kind instead of changing state.
        if (this.kind == 8) {
            this.kind = 7;
        } else if (this.kind == 7) {
            this.kind = 6;
        }
    }

    /**
     * Returns the stored reference itself, so changes made through it affect this block's bounds.
     */
    public final RectF getBounds() {
        return this.bounds;
    }

}
