/*
 * Models one on-screen character that moves with a velocity, runs a small state machine and draws
 * itself with sprites from the shared AppData. The start methods set state. update advances the
 * timers for that state once per tick and returns to state 0 when a timed state runs out. draw
 * picks sprites from state, facing and the static enemyMode and altSprite flags, so every instance
 * draws with the values passed to the most recent constructor. Position is the sprite centre:
 * bodies are drawn with their corner at position minus size, and icons are centred above the head.
 */
package game;

import form.GameForm;

import ralrarex.android.m3d4.util3d.FastMath;
import ralrarex.android.ui.Graphics;

import main.AppData;
import main.Util;

public class Kairokun {
    /**
     * Shared AppData singleton used for icons, sprite frames and animations; draw fetches it again
     * if it is null.
     */
    protected AppData appData;
    /**
     * Copy of GameForm.frameCount taken at the start of each draw, so bobbing icons and looping
     * animations follow the global frame clock rather than a per-instance counter.
     */
    private int frame;
    /**
     * Static: set by every constructor and read by draw and update, so all instances switch
     * between enemy and player drawing together.
     */
    public static boolean enemyMode;
    /**
     * Static like enemyMode: each new instance overwrites it for every other one.
     */
    public static boolean altSprite;
    /**
     * Sprite set drawn over the body while state is 2, at frame hitFrame; set by startEffect.
     */
    public int effectSprite;
    /**
     * Two-element x,y step. The sign of x chooses the facing in draw, and reflectX and reflectY
     * rebuild it with length speed.
     */
    public float[] velocity;
    /**
     * Two-element x,y centre of the sprite; update only moves y, and only during the fall state 7.
     */
    public float[] position;
    /**
     * Set once in the constructor to position plus velocity; nothing in this class updates it
     * afterwards.
     */
    public float nextX;
    public float nextY;
    /**
     * Values used: 1 from startAnimation, 2 from startEffect, 3 from startCharge, 5 from
     * startFinish, 7 from startFall, 8 from startBurst, and 0, which update returns to only from 1
     * and 2. Values with no case in draw draw no body.
     */
    public int state;
    /**
     * Length that reflectX and reflectY give the velocity; the constructor does not scale the
     * given velocity to it.
     */
    public float speed;
    /**
     * Offset from the centre: bodies are drawn with their corner at position minus size, and icons
     * sit 3 units above position[1] minus size.
     */
    public int size;
    /**
     * Frame within the enemy body sprites, and an offset into the image table for enemy animations
     * (images 102 + kind and 109 + kind).
     */
    public int kind;
    /**
     * Set by update once state is 5 and never cleared in this class.
     */
    public boolean finished;
    /**
     * Counts ticks in state 1, where reaching 18 ends it. It is reset to 0 by update in state 0,
     * not by startAnimation.
     */
    public int animFrame;
    /**
     * Counts ticks in state 2 and is also the effect sprite frame; reaching 3 ends the state.
     */
    public int hitFrame;
    public int spawnCount;
    /**
     * Counts ticks in state 7; the drop begins once it reaches 20.
     */
    public int fallTimer;
    /**
     * Drives the single enemy flash: it starts at 0, and the flash runs while update raises it
     * from 1 to 6.
     */
    public int flashTimer;
    /**
     * Distance of the next fall step; starts at 5, grows by 1 per step and is never reset in this
     * class.
     */
    private int fallSpeed;
    public boolean flashing;
    /**
     * Each bubble timer counts the ticks its flag stays shown. Nothing in this class resets them,
     * so a flag raised again after its timer passed 20 clears on the next tick that counts it.
     */
    public int bubbleTwoTimer;
    public int bubbleOneTimer;
    public int bubbleThreeTimer;
    public int bubbleFourTimer;
    public boolean bubbleOne;
    public boolean bubbleTwo;
    public boolean bubbleFour;
    public boolean bubbleThree;
    /**
     * Static and shared by all instances. While it is set, update raises bubbleFour and player
     * drawing adds the overlay frames.
     */
    public static boolean alert;
    /**
     * Icon ids picked once per instance at construction, so the icon stays the same from frame to
     * frame; chargeIcon is drawn in state 3 and finishIcon in state 5.
     */
    public int chargeIcon;
    public int finishIcon;

    /**
     * Copies the inputs, precomputes nextX and nextY one velocity step ahead, and picks the two
     * random icons; every counter starts at 0 except fallSpeed.
     */
    public Kairokun(float posX, float posY, float velX, float velY, int size, float speed, int kind, boolean isEnemy,
                    boolean altSprite) {
        position = new float[2];
        velocity = new float[2];
        position[0] = posX;
        position[1] = posY;
        velocity[0] = velX;
        velocity[1] = velY;
        nextX = position[0] + velocity[0];
        nextY = position[1] + velocity[1];
        state = 0;
        this.speed = speed;
        this.size = size;
        this.kind = kind;
        Kairokun.altSprite = altSprite;
        // Like altSprite, this write reaches every instance: creating one enemy makes all of them
        // draw in enemy mode.
        Kairokun.enemyMode = isEnemy;
        finished = false;
        animFrame = 0;
        hitFrame = 0;
        spawnCount = 0;
        fallTimer = 0;
        flashTimer = 0;
        fallSpeed = 5;
        appData = AppData.getInstance();
        chargeIcon = Util.nextRandom(8) + 31;
        finishIcon = Util.nextRandom(7) + 24;
    }

    /**
     * Enters state 2 without resetting hitFrame. If no tick in state 0 has run since the last
     * effect, hitFrame is still 3, so the next tick raises it to 4 and ends the effect at once.
     */
    public final void startEffect(int effectSprite) {
        state = 2;
        this.effectSprite = effectSprite;
    }

    /**
     * Draws the bubble icons first. Enemies then get the flash and a body chosen by the sign of
     * velocity x and by state. Players get the alert overlay and a body chosen with a dead zone of
     * 0.1 around zero.
     */
    public final void draw(Graphics g) {
        if (appData == null) {
            appData = AppData.getInstance();
        }
        // Example: frame/10%2 is 0 for frames 0 to 9 and 1 for frames 10 to 19, so bubble and
        // finish icons bob by one unit every ten frames.
        frame = GameForm.frameCount;
        // At most one of these bubbles is drawn, in the same priority update counts them down;
        // bubbleFour has its own icon in player drawing.
        if (bubbleOne) {
            appData.drawIcon(g, position[0],
                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), 54);
        } else if (bubbleTwo) {
            appData.drawIcon(g, position[0],
                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), 56);
        } else if (bubbleThree) {
            appData.drawIcon(g, position[0],
                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), 55);
        }
        if (enemyMode) {
            // The flash overlay frame is flashTimer/2%3, so flashTimer values 1 to 5 give frames
            // 0, 1, 1, 2, 2.
            if (flashing) {
                AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                        appData.sprites.animations[3], appData.sprites.images[106], flashTimer / 2 % 3);
            }
            // the facing is picked from the horizontal velocity
            if (velocity[0] < 0.0f) {
                // Left-facing enemy body: sprite 70 resting, 73 under the effect and 76 charging,
                // each with kind as the frame.
                switch (state) {
                    case 0:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 70,
                                kind);
                        break;
                    case 1:
                        // animFrame runs 0 to 17 over the animation; past that, draw returns
                        // without drawing anything else.
                        if (animFrame <= 17) {
                            AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                    appData.sprites.animations[83], appData.sprites.images[kind + 102], animFrame);
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 73,
                                kind);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size,
                                effectSprite, hitFrame);
                        break;
                    case 3:
                        appData.drawIcon(g, position[0], position[1] - (float) size - 3.0f, chargeIcon);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 76,
                                kind);
                        break;
                    case 5:
                        // The finish icon is drawn only while x lies within 20 to 220 inclusive;
                        // the finish animation loops at frame%30 wherever the character is.
                        if (20.0f <= position[0] && position[0] <= 220.0f) {
                            appData.drawIcon(g, position[0],
                                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), finishIcon);
                        }
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[87], appData.sprites.images[kind + 109], frame % 30);
                        break;
                    case 7:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 75,
                                kind);
                        break;
                    case 8:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 73,
                                kind);
                        // The burst overlay has its corner at position itself, not position minus
                        // size, and cycles frames 0 to 2 every three frames; frame 7 gives 7/3%3 =
                        // 2.
                        appData.sprites.drawFrame(g, position[0], position[1], 40, frame / 3 % 3);
                        break;
                }
            }
            // Exactly zero x velocity gives the front-facing sprites 69, 72 and 75.
            if (velocity[0] == 0.0f) {
                switch (state) {
                    case 0:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 69,
                                kind);
                        break;
                    case 1:
                        if (animFrame <= 17) {
                            AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                    appData.sprites.animations[82], appData.sprites.images[kind + 102], animFrame);
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 72,
                                kind);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size,
                                effectSprite, hitFrame);
                        break;
                    case 3:
                        appData.drawIcon(g, position[0], position[1] - (float) size - 3.0f, chargeIcon);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 75,
                                kind);
                        break;
                    case 5:
                        if (20.0f <= position[0] && position[0] <= 220.0f) {
                            appData.drawIcon(g, position[0],
                                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), finishIcon);
                        }
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[87], appData.sprites.images[kind + 109], frame % 30);
                        break;
                    case 7:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 75,
                                kind);
                        break;
                    case 8:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 72,
                                kind);
                        appData.sprites.drawFrame(g, position[0], position[1], 40, frame / 3 % 3);
                        break;
                }
            }
            // Positive x gives the right-facing sprites 71, 74 and 77, and the burst overlay uses
            // sprite set 91 instead of 40.
            if (0.0f < velocity[0]) {
                switch (state) {
                    case 0:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 71,
                                kind);
                        break;
                    case 1:
                        if (animFrame <= 17) {
                            AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                    appData.sprites.animations[84], appData.sprites.images[kind + 102], animFrame);
                        }
                        break;
                    case 2:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 74,
                                kind);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size,
                                effectSprite, hitFrame);
                        break;
                    case 3:
                        appData.drawIcon(g, position[0], position[1] - (float) size - 3.0f, chargeIcon);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 77,
                                kind);
                        break;
                    case 5:
                        if (20.0f <= position[0] && position[0] <= 220.0f) {
                            appData.drawIcon(g, position[0],
                                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), finishIcon);
                        }
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[87], appData.sprites.images[kind + 109], frame % 30);
                        break;
                    case 7:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 75,
                                kind);
                        break;
                    case 8:
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 74,
                                kind);
                        appData.sprites.drawFrame(g, position[0], position[1], 91, frame / 3 % 3);
                        break;
                }
            }
        } else {
            // While the static alert is set, frame 99 cycles 0 to 2 every two frames, and the icon
            // 58 bubble is drawn only then.
            if (alert) {
                appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size, 99,
                        frame / 2 % 3);
                if (bubbleFour) {
                    appData.drawIcon(g, position[0],
                            position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), 58);
                }
            }
            // Facing uses a dead zone: x of -0.1 or below faces left, strictly between -0.1 and
            // 0.1 faces front, and 0.1 or above faces right, so a drift of 0.05 still draws the
            // front pose.
            if (velocity[0] <= -0.1f) {
                switch (state) {
                    // Poses come from animation 5 at fixed frames: resting is 0 left, 1 front and
                    // 2 right; charging 3 to 5; effect and burst 6 to 8; falling always 4.
                    case 0:
                        // altSprite moves the body images from 146 and 147 to 148 and 149.
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 0);
                        break;
                    case 1:
                        if (animFrame <= 17) {
                            AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                    appData.sprites.animations[59], appData.sprites.images[(altSprite ? 2 : 0) + 147],
                                    animFrame);
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 6);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size,
                                effectSprite, hitFrame);
                        break;
                    case 3:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 3);
                        // Here the charge icon is drawn after the body, so it stays on top.
                        appData.drawIcon(g, position[0], position[1] - (float) size - 3.0f, chargeIcon);
                        break;
                    case 5:
                        if (20.0f <= position[0] && position[0] <= 220.0f) {
                            appData.drawIcon(g, position[0],
                                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), finishIcon);
                        }
                        // The finish animation uses image 23, or 150 with altSprite, since 127 +
                        // 23 = 150.
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[25], appData.sprites.images[(altSprite ? 127 : 0) + 23],
                                frame % 30);
                        break;
                    case 7:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 4);
                        break;
                    case 8:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 6);
                        appData.sprites.drawFrame(g, position[0], position[1], 40, frame / 3 % 3);
                        break;
                }
            }
            if (velocity[0] < 0.1f && velocity[0] > -0.1f) {
                switch (state) {
                    case 0:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 1);
                        break;
                    case 1:
                        if (animFrame <= 17) {
                            AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                    appData.sprites.animations[79], appData.sprites.images[(altSprite ? 2 : 0) + 147],
                                    animFrame);
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 7);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size,
                                effectSprite, hitFrame);
                        break;
                    case 3:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 4);
                        appData.drawIcon(g, position[0], position[1] - (float) size - 3.0f, chargeIcon);
                        break;
                    case 5:
                        if (20.0f <= position[0] && position[0] <= 220.0f) {
                            appData.drawIcon(g, position[0],
                                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), finishIcon);
                        }
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[25], appData.sprites.images[(altSprite ? 127 : 0) + 23],
                                frame % 30);
                        break;
                    case 7:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 4);
                        break;
                    case 8:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 7);
                        appData.sprites.drawFrame(g, position[0], position[1], 40, frame / 3 % 3);
                        break;
                }
            }
            if (0.1f <= velocity[0]) {
                switch (state) {
                    case 0:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 2);
                        break;
                    case 1:
                        if (animFrame <= 17) {
                            AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                    appData.sprites.animations[60], appData.sprites.images[(altSprite ? 2 : 0) + 147],
                                    animFrame);
                        }
                        break;
                    case 2:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 8);
                        appData.sprites.drawFrame(g, position[0] - (float) size, position[1] - (float) size,
                                effectSprite, hitFrame);
                        break;
                    case 3:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 5);
                        appData.drawIcon(g, position[0], position[1] - (float) size - 3.0f, chargeIcon);
                        break;
                    case 5:
                        if (20.0f <= position[0] && position[0] <= 220.0f) {
                            appData.drawIcon(g, position[0],
                                    position[1] - (float) size - 3.0f - (float) (frame / 10 % 2), finishIcon);
                        }
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[25], appData.sprites.images[(altSprite ? 127 : 0) + 23],
                                frame % 30);
                        break;
                    case 7:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 4);
                        break;
                    case 8:
                        AppData.drawAnimation(g, position[0] - (float) size, position[1] - (float) size,
                                appData.sprites.animations[5], appData.sprites.images[(altSprite ? 2 : 0) + 146], 8);
                        appData.sprites.drawFrame(g, position[0], position[1], 91, frame / 3 % 3);
                        break;
                }
            }
        }
    }

    /**
     * Advances one tick: first the flash, then at most one bubble timer, then the state. The
     * return value is always true.
     */
    public final boolean update() {
        // flashTimer is 0 only before the first flash and nothing in this class resets it, so each
        // instance flashes at most once, for the ticks that take flashTimer from 1 to 6.
        if (enemyMode && flashTimer == 0) {
            flashing = true;
        }
        // While alert holds, bubbleFour is raised again on every tick.
        if (alert) {
            bubbleFour = true;
        }
        if (flashing) {
            flashTimer++;
            if (flashTimer > 5) {
                flashing = false;
            }
        }
        // In this else-if chain only the first raised flag counts down per tick, so a later bubble
        // waits until earlier ones clear. A timer starting at 0 keeps its flag for 21 counted
        // ticks.
        if (bubbleOne) {
            bubbleOneTimer++;
            if (bubbleOneTimer > 20) {
                bubbleOne = false;
            }
        } else if (bubbleTwo) {
            bubbleTwoTimer++;
            if (bubbleTwoTimer > 20) {
                bubbleTwo = false;
            }
        } else if (bubbleFour) {
            bubbleFourTimer++;
            if (bubbleFourTimer > 20) {
                bubbleFour = false;
            }
        } else if (bubbleThree) {
            bubbleThreeTimer++;
            if (bubbleThreeTimer > 20) {
                bubbleThree = false;
            }
        }
        // State 1 lasts 18 ticks from animFrame 0, since the tick that raises it to 18 returns
        // state to 0. State 2 lasts 3 ticks of hitFrame in the same way.
        if (state == 1) {
            animFrame++;
            if (animFrame > 17) {
                state = 0;
            }
        } else if (state == 2) {
            hitFrame++;
            if (hitFrame > 2) {
                state = 0;
            }
        } else if (state == 5) {
            finished = true;
        } else if (state != 3) {
            if (state == 7) {
                fallTimer++;
                // after a short pause, drop with increasing speed
                if (20 <= fallTimer) {
                    // Example: the ticks where fallTimer becomes 20, 21 and 22 move y by 5, 6 and
                    // 7, which is 18 in all.
                    position[1] += (float) fallSpeed;
                    fallSpeed++;
                }
            } else if (state == 0) {
                animFrame = 0;
                hitFrame = 0;
            }
        }
        return true;
    }

    /**
     * Enters state 1 with animFrame as it stands, which is 0 after any tick in state 0.
     */
    public final void startAnimation() {
        state = 1;
    }

    /**
     * Type 4 is ignored while GameForm.hasBattery is set, and type 6 while GameForm.health is 3.
     * Any other type has no effect.
     */
    public final void showIcon(int type) {
        // Raising a flag that is already set changes nothing, and a flag whose timer already
        // passed 20 clears on the next tick that counts it.
        if (type == 4 && !GameForm.hasBattery) {
            bubbleOne = true;
        } else if (type == 5) {
            bubbleTwo = true;
        } else if (type == 6 && GameForm.health != 3) {
            bubbleThree = true;
        }
    }

    public final void startCharge() {
        state = 3;
    }

    public final void startBurst() {
        state = 8;
    }

    /**
     * fallTimer and fallSpeed carry over from an earlier fall, so a second fall skips the pause
     * and goes on at the speed already reached.
     */
    public final void startFall() {
        state = 7;
    }

    /**
     * update sets finished on the next tick.
     */
    public final void startFinish() {
        state = 5;
    }

    /**
     * Mirrors x exactly and keeps the length; reflectX does the same flip and then adds a random
     * turn.
     */
    public final void flipHorizontal() {
        velocity[0] = -velocity[0];
    }

    public final void flipVertical() {
        velocity[1] = -velocity[1];
    }

    /**
     * Negates x, takes the heading from FastMath.atan2Degrees of the two components, and turns it
     * by -5 + nextRandom(11) degrees. It then rebuilds the velocity from cos and sin times speed.
     * Example: if nextRandom gives 5 the turn is 0, and if it gives 0 the heading turns by -5.
     */
    public final void reflectX() {
        velocity[0] = -velocity[0];
        float angle = FastMath.atan2Degrees(velocity[0], velocity[1]);
        angle = angle - 5.0f + (float) Util.nextRandom(11);
        velocity[0] = FastMath.cosDegrees(angle) * speed;
        velocity[1] = FastMath.sinDegrees(angle) * speed;
    }

    /**
     * Same steps as reflectX after negating y; the result takes speed as its length rather than
     * the old one.
     */
    public final void reflectY() {
        velocity[1] = -velocity[1];
        float angle = FastMath.atan2Degrees(velocity[0], velocity[1]);
        angle = angle - 5.0f + (float) Util.nextRandom(11);
        velocity[0] = FastMath.cosDegrees(angle) * speed;
        velocity[1] = FastMath.sinDegrees(angle) * speed;
    }

}
