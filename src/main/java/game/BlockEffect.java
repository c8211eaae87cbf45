/*
 * Shows the effect animation for one block and mirrors Block's fields, its height table and its
 * state counters. The constructor sets position, height and the spawn or remove state just as
 * Block does. Unlike Block, kind 9 does not start active, and the random icon comes from a range
 * of 13. draw picks a sprite set by state and shows the frame given by that state's counter,
 * drawing nothing once the counter reaches its display limit. The advance methods step the
 * counters without touching active, and assignState uses the same kind-to-state mapping as Block.
 */
package game;

import android.graphics.RectF;

import form.GameForm;

import ralrarex.android.ui.Graphics;

import main.AppData;
import main.Util;

public class BlockEffect {
    protected AppData appData;
    public int spinCounter;
    public int flashCounter;
    public int pulseCounter;
    public int burstCounter;
    public int glowCounter;
    public int sparkCounter;
    public int spawnCounter;
    public int removeCounter;
    /**
     * When true, the spark state draws icon 53 in place of randomValue.
     */
    public boolean alternate;
    public float x;
    public float y;
    public int kind;
    public int column;
    public int tier;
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

    public BlockEffect(int kind, int tier, int column, boolean spawning, boolean reversing, RectF rectF) {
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
            // Kind 4's icon is 39 plus Util.nextRandom(13), a wider draw than Block's 11.
            this.randomValue = Util.nextRandom(13) + 39;
        }
        if (spawning) {
            this.state = 6;
        }
        if (reversing) {
            this.state = 7;
        }
    }

    public final void draw(Graphics graphics) {
        this.appData = AppData.getInstance();
        // Flash frames come from the tier's own image (40, 41 or 39 for tiers 0, 1 and 2), for
        // flash counters 0–7.
        if (this.state == 1) {
            if (this.flashCounter < 8) {
                switch (this.tier) {
                    case 0:
                        this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[3], this.appData.sprites.images[40], this.flashCounter);
                        return;
                    case 1:
                        this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[3], this.appData.sprites.images[41], this.flashCounter);
                        return;
                    case 2:
                        this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[3], this.appData.sprites.images[39], this.flashCounter);
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        // Spin draws frames 0–16, while advanceSpin only completes at 18, so the last step draws
        // nothing.
        if (this.state == 3) {
            if (this.spinCounter < 17) {
                this.appData.sprites.drawFrame(graphics, this.x, this.y, 67, this.spinCounter);
                return;
            }
            return;
        }
        if (this.state == 2) {
            if (this.pulseCounter < 8) {
                this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[3], this.appData.sprites.images[93], this.pulseCounter);
                return;
            }
            return;
        }
        // Glow and pulse share image 93 and the same 8-frame run.
        if (this.state == 8) {
            if (this.glowCounter < 8) {
                this.appData.drawAnimation(graphics, this.x, this.y, this.appData.sprites.animations[3], this.appData.sprites.images[93], this.glowCounter);
                return;
            }
            return;
        }
        // Burst draws two layered frame sets, 104 and 105, for counters 0–12; advanceBurst
        // completes at 16, so steps 13 to 15 show nothing.
        if (this.state == 4) {
            if (this.burstCounter < 13) {
                this.appData.sprites.drawFrame(graphics, this.x, this.y, 104, this.burstCounter);
                this.appData.sprites.drawFrame(graphics, this.x, this.y, 105, this.burstCounter);
                return;
            }
            return;
        }
        if (this.state == 7) {
            if (this.removeCounter < 12) {
                this.appData.sprites.drawFrame(graphics, this.x, this.y, 93, this.removeCounter);
                return;
            }
            return;
        }
        if (this.state == 5) {
            if (this.sparkCounter < 17) {
                this.appData.sprites.drawFrame(graphics, this.x, this.y, 68, this.sparkCounter);
                // Icon above the block bobs by one pixel every 10 frames.
                if (this.alternate) {
                    // The icon sits 3 pixels above the block for sparkCounter 0–9 and 4 pixels
                    // above for 10–16.
                    this.appData.drawIcon(graphics, this.x + 13.0f, (this.y - 3.0f) - ((this.sparkCounter / 10) % 2), 53);
                    return;
                } else {
                    this.appData.drawIcon(graphics, this.x + 13.0f, (this.y - 3.0f) - ((this.sparkCounter / 10) % 2), this.randomValue);
                    return;
                }
            }
            return;
        }
        // Spawn frames 0–11 match the 12 steps of advanceSpawn.
        if (this.state == 6) {
            if (this.spawnCounter < 12) {
                this.appData.sprites.drawFrame(graphics, this.x, this.y, 89, this.spawnCounter);
            }
        }
    }

    public final boolean advanceSpawn() {
        if (this.state != 6) {
            return false;
        }
        this.spawnCounter++;
        return this.spawnCounter >= 12;
    }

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
     * These progress methods use the same limits as Block's but leave active unchanged.
     */
    public final boolean advanceBurst() {
        if (this.state != 4) {
            return false;
        }
        this.burstCounter++;
        return this.burstCounter >= 16;
    }

    public final boolean advanceFlash() {
        if (this.state != 1) {
            return false;
        }
        this.flashCounter++;
        return this.flashCounter >= 8;
    }

    public final boolean advanceSpark() {
        if (this.state != 5) {
            return false;
        }
        this.sparkCounter++;
        return this.sparkCounter >= 17;
    }

    public final boolean advancePulse() {
        if (this.state != 2) {
            return false;
        }
        this.pulseCounter++;
        return this.pulseCounter >= 8;
    }

    public final boolean advanceGlow() {
        if (this.state != 8) {
            return false;
        }
        this.glowCounter++;
        return this.glowCounter >= 8;
    }

    public final boolean advanceSpin() {
        if (this.state != 3) {
            return false;
        }
        this.spinCounter++;
        return this.spinCounter >= 18;
    }

    /**
     * Same mapping as Block.assignState: hard mode sends kinds 7 and 8 to state 2; otherwise kind
     * 8 becomes 7 and kind 7 becomes 6.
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
        if (this.kind == 8) {
            this.kind = 7;
        } else if (this.kind == 7) {
            this.kind = 6;
        }
    }

}
