/*
 * Models one falling object: a numeric type chooses its sprite and movement, and a state field
 * chooses which updater advances it and what draw renders. In state 0 the object moves each tick.
 * Types 8 and 9 move diagonally in update() and bounce off the side edges of the screen. Other
 * types fall straight down in updateSlow() and updateFast(). vanish() moves the object to state 1,
 * 2 or 3. From then on, exactly one updater advances its animation counters and returns true once
 * they run out; draw() stops rendering at the same limits.
 */
package game;

import form.FormManager;
import form.GameForm;

import ralrarex.android.ui.Graphics;

import main.AppData;
import main.Util;

public class Fallingobject {
    /**
     * Null until the first draw(), which sets this and formManager from their singletons on every
     * call.
     */
    protected AppData appData;
    protected FormManager formManager;

    /**
     * Animation counters start at zero. update() advances deathFrame in state 3, updateSlow()
     * advances animFrameType10 and hitFrame in state 2, and updateFast() advances the rest in
     * state 1.
     */
    public int deathFrame;
    public int hitFrame;
    public int animFrameType0;
    public int animFrameType1;
    public int animFrameType2;
    public int animFrameType10;
    public int ticks;
    /**
     * Only width is read in the shown code, in the edge check that bounces types 8 and 9.
     */
    public int width = 16;
    public int height = 16;
    public float posX;
    public float posY;
    public int type;
    public int velocityX;
    public int spawnOffset;
    public int bounceSpeed;
    public int fallSpeedFast;
    public int fallSpeed;
    public int state;

    public Fallingobject(float posX, float posY, int type) {
        this.posX = posX;
        this.posY = posY;
        this.type = type;
        this.velocityX = Util.nextRandom(7);
        this.spawnOffset = Util.nextRandom(3);
        // Vertical step per update() call for types 8 and 9, so these fall faster than the 1 or 4
        // pixels per slow or fast step used by other types.
        this.bounceSpeed = 8;
        this.fallSpeedFast = 4;
        this.fallSpeed = 1;
        this.state = 0;
    }

    public final void draw(Graphics graphics) {
        this.appData = AppData.getInstance();
        this.formManager = FormManager.getInstance();

        // Render the state-specific animation first, then the plain falling frame
        if (state == 3) {
            // The death animation has frames 0 to 5, so nothing is drawn once update() has pushed
            // deathFrame to 6.
            if (deathFrame >= 6) return;
            // Vibrates on every frame the death animation is drawn, but only when the game is not
            // paused and the saved setting at index 16 equals 1.
            if (!GameForm.paused && this.appData.saveData.values[16] == 1) {
                formManager.vibrate();
            }
            AppData.drawAnimation(graphics, posX, posY, this.appData.sprites.animations[3], this.appData.sprites.images[50], deathFrame);
        } else if (state == 1) {
            // The generic hit effect is drawn on top for the first six hitFrame steps, whichever
            // type branch follows.
            if (hitFrame < 6) AppData.drawAnimation(graphics, posX, posY, this.appData.sprites.animations[3], this.appData.sprites.images[51], hitFrame);

            // Type 0
            if (type == 0) {
                if (animFrameType0 >= 8) return;
                this.appData.sprites.drawFrame(graphics, posX, posY, 106, animFrameType0);
            }
            // Type 1
            else if (type == 1) {
                if (animFrameType1 >= 8) return;
                this.appData.sprites.drawFrame(graphics, posX, posY, 115, animFrameType1);
            }
            // Type 2
            else if (type == 2) {
                if (animFrameType2 >= 8) return;
                this.appData.sprites.drawFrame(graphics, posX, posY, 107, animFrameType2);
            }
            // Type 10
            else if (type == 10) {
                if (animFrameType10 >= 9) return;
                // Objects near the right side are drawn 7 pixels further left. For example, posX
                // 215 renders at 208, while posX 210 renders unchanged.
                int offset = (210.0F < posX) ? -7 : 0;
                this.appData.sprites.drawFrame(graphics, posX + offset, posY, 108, animFrameType10);
            }
            // Type 4, hasBattery=true
            else if (type == 4 && GameForm.hasBattery) {
                if (animFrameType2 >= 8) return;
                this.appData.sprites.drawFrame(graphics, posX, posY, 107, animFrameType2);
            }
            // Type 6, health == 3
            else if (type == 6 && GameForm.health == 3) {
                if (animFrameType2 >= 8) return;
                this.appData.sprites.drawFrame(graphics, posX, posY, 107, animFrameType2);
            }
            // Type 9, health == 3
            else if (type == 9 && GameForm.health == 3) {
                if (animFrameType2 >= 8) return;
                this.appData.sprites.drawFrame(graphics, posX, posY, 107, animFrameType2);
            }
            // Type 7, gauge at its maximum
            else if (type == 7 && GameForm.ralrarexGauge == GameForm.ralrarexMax) {
                if (animFrameType2 >= 8) return;
                this.appData.sprites.drawFrame(graphics, posX, posY, 107, animFrameType2);
            }

        } else if (state == 2) {
            if (animFrameType10 >= 9) return;
            int offset = (210.0F < posX) ? -7 : 0;
            this.appData.sprites.drawFrame(graphics, posX + offset, posY, 108, animFrameType10);
        }

        // Falling normal frame (state == 0)
        if (state == 0) {
            switch (type) {
                case 0:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 39, 4);
                    break;
                case 1:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 39, 5);
                    break;
                case 2:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 39, 6);
                    break;
                case 3:
                    // Cycles through seven frames using ticks. In state 0, each call to any of the
                    // three updaters increments ticks.
                    this.appData.sprites.drawFrame(graphics, posX, posY, 26, ticks % 7);
                    break;
                case 4:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 39, 0);
                    break;
                case 5:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 39, 3);
                    break;
                case 6:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 39, 1);
                    break;
                case 7:
                    // Gauge values 0 to 3 map to frames 8 to 11, and 4 maps back to frame 8. Any
                    // other gauge value draws nothing for this type.
                    switch (GameForm.ralrarexGauge) {
                        case 0:
                            this.appData.sprites.drawFrame(graphics, posX, posY, 39, 8);
                            break;
                        case 1:
                            this.appData.sprites.drawFrame(graphics, posX, posY, 39, 9);
                            break;
                        case 2:
                            this.appData.sprites.drawFrame(graphics, posX, posY, 39, 10);
                            break;
                        case 3:
                            this.appData.sprites.drawFrame(graphics, posX, posY, 39, 11);
                            break;
                        case 4:
                            this.appData.sprites.drawFrame(graphics, posX, posY, 39, 8);
                            break;
                    }
                    break;
                case 8:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 38, 0);
                    break;
                case 9:
                    this.appData.sprites.drawFrame(graphics, posX, posY, 39, 1);
                    break;
                case 10:
                    this.appData.sprites.draw(graphics, posX, posY, 112);
                    break;
            }
        }
    }

    /**
     * Runs per tick. In state 0 it moves types 8 and 9. In state 3 it advances the death animation
     * and returns true when deathFrame reaches 6. In every other case it returns false.
     */
    public final boolean update() {
        if (state == 0) {
            ticks++;
            if (type == 8 || type == 9) {
                posX += velocityX;
                posY += bounceSpeed;
                // The sign of velocityX flips when the left edge reaches 0 or the right edge, posX
                // + width, reaches the screen width. posX is not clamped, so it can overshoot by
                // one step before turning back.
                if (posX <= 0 || posX + width >= GameForm.screenWidth) {
                    velocityX = -velocityX;
                }
            }
            return false;
        } else if (state == 3) {
            deathFrame++;
            if (deathFrame >= 6) return true;
            return false;
        }
        return false;
    }

    public final boolean updateSlow() {
        if (state == 0) {
            ticks++;
            // Types 8 and 9 are moved only by update(), so here they just tick.
            if (type == 8 || type == 9) return false;
            posY += fallSpeed;
            return false;
        } else if (state == 2) {
            animFrameType10++;
            hitFrame++;
            // Nine frames (0 to 8) for the state-2 animation, matching the 9 limit checked in
            // draw().
            if (animFrameType10 >= 9) return true;
            return false;
        }
        return false;
    }

    public final boolean updateFast() {
        // Falling general frame (state == 0)
        if (state == 0) {
            ticks++;
            if (type == 8 || type == 9) return false;
            posY += fallSpeedFast;
            return false;
        }
        // Hit animation (state == 1)
        else if (state == 1) {
            // Each matched branch finishes when its own counter ends: 8 frames for most types, 9
            // for type 10. The conditions are re-checked on every call, so if the game state
            // changes mid-animation, the object can switch to the generic hitFrame branch.
            if (type == 0) {
                animFrameType0++;
                hitFrame++;
                if (animFrameType0 >= 8) return true;
            } else if (type == 1) {
                animFrameType1++;
                hitFrame++;
                if (animFrameType1 >= 8) return true;
            } else if (type == 2) {
                animFrameType2++;
                hitFrame++;
                if (animFrameType2 >= 8) return true;
            } else if (type == 10) {
                animFrameType10++;
                hitFrame++;
                if (animFrameType10 >= 9) return true;
            } else if (type == 4 && GameForm.hasBattery) {
                hitFrame++;
                animFrameType2++;
                if (animFrameType2 >= 8) return true;
            } else if (type == 6 && GameForm.health == 3) {
                hitFrame++;
                animFrameType2++;
                if (animFrameType2 >= 8) return true;
            } else if (type == 9 && GameForm.health == 3) {
                hitFrame++;
                animFrameType2++;
                if (animFrameType2 >= 8) return true;
            } else if (type == 7 && GameForm.ralrarexGauge == GameForm.ralrarexMax) {
                hitFrame++;
                animFrameType2++;
                if (animFrameType2 >= 8) return true;
            } else {
                hitFrame++;
                // The generic branch ends after six hitFrame steps, the same limit draw() uses for
                // the hit effect.
                if (hitFrame >= 6) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Chooses the state and, with it, which updater finishes the object: type 8 goes to state 3
     * (update), type 10 to state 2 (updateSlow), and all other types to state 1 (updateFast).
     */
    public final void vanish() {
        if (type == 8) {
            state = 3;
        } else if (type == 10) {
            state = 2;
        } else {
            state = 1;
        }
    }

}
