/*
 * Runs one stage of a block-breaking game on a 50 ms step. update() counts pending points into the
 * displayed score, advances fades and warning blinks, and then calls updateGame, which moves the
 * kairokuns, breaks blocks, resolves falling drops and steps through the screen states. render()
 * draws whatever the current state needs and registers the touch areas that onTouch answers: id 25
 * moves the paddle and id 27 aims and launches. onEnter reads the selection from SelectStageForm,
 * lays out the first board and calls resetRound; buildBoard lays out each later board of the same
 * stage. Board, drop and score data live in fields shared by update, render and onTouch, and
 * blocks and blockEffects are kept as parallel lists read with one shared index.
 */
package form;

import android.graphics.Point;
import android.graphics.RectF;

import game.Area;
import game.Block;
import game.BlockEffect;
import game.Fallingobject;
import game.Kairokun;
import game.Stage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import ralrarex.android.graph.Graph;
import ralrarex.android.io.RecordStore;
import ralrarex.android.m3d4.util3d.FastMath;
import ralrarex.android.m3d4.util3d.Vector3D;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.util.FastVector;
import ralrarex.android.util.Log;

import main.AppData;
import main.Util;

import surface.GameView;

/**
 * Block breaking game screen.<br>
 * States: 0 = aiming, 1 = playing, 2 = stage clear, 3 = game over, 4 = result.
 */
public class GameForm extends MyFormBase {
	/**
	 * Retries left, set from the stage's cellX in onEnter. Losing the last kairokun spends one
	 * while time remains, and the clear rank compares what is left with cellX.
	 */
	public static int lives;
	public static boolean hasBattery;
	public static boolean hasFunnel;
	/**
	 * Counts type-7 pickups up to ralrarexMax. Reaching the max raises Kairokun.alert, and
	 * pressing the split key resets it to 0.
	 */
	public static int ralrarexGauge;
	public static int ralrarexMax;
	public static int health;
	public static int maxHealth;
	public static int maxTime;
	public static int timeLeft;
	/**
	 * The countdown in milliseconds. timeLeft is recomputed from it as whole seconds on each play
	 * step, so any change to the time must adjust both, as the funnel pickup does.
	 */
	public static int timeLeftMs;
	public static int powerDuration;
	public static int powerTimeLeft;
	/**
	 * Battery countdown in milliseconds. It only runs down while hasBattery is set, and
	 * powerTimeLeft is derived from it.
	 */
	public static int powerTimeLeftMs;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Raised once per update and wrapped to 0 before it can reach Integer.MAX_VALUE. render copies
	 * it into tick to pick animation frames.
	 */
	public static int frameCount;
	public static int bonusCounter;
	public static int kairokunCount;
	public static boolean hardMode;
	public static boolean paused;
	/** Setting indices applied when a state is entered. */
	private static final int[][] STATE_SETTINGS = {{0, 6}, {7, 4}, {0, 0}, {7, 3}, {7, 8}, {0, 0}};
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int viewWidth = 240;
	/**
	 * The y past which kairokuns and drops count as lost. It starts at 240 and is recomputed from
	 * the view height on every render.
	 */
	public static int viewBottom = 240 - GameForm.offsetY;
	public static Vector spareList = new Vector<>();
	public static boolean[] flags = new boolean[1];
	/**
	 * Parallel to blockEffects. Each add, remove and clear in this class touches both lists at the
	 * same index, and updateGame reads both with one blockIndex, so they must stay aligned.
	 */
	public static List<Block> blocks = new CopyOnWriteArrayList<>();
	public static List<BlockEffect> blockEffects = new CopyOnWriteArrayList<>();
	/**
	 * Stage total computed when the stage is confirmed cleared; state 4 counts it down into score.
	 */
	public int resultTotal;
	public int bonusScore;
	/**
	 * Points earned but not yet shown; update() moves about a quarter per step into displayPoints.
	 * bonusScore receives the same amounts and keeps them for the result screen.
	 */
	public int pendingScore;
	public int score;
	public int displayPoints;
	public int itemTally;
	public int coinBonus;
	public int stageValue;
	public int comboIndex;
	public int areaIndex;
	/**
	 * Counted from blocks whose advanceBurst reports true. Each is worth 500 in the result, and a
	 * count of 3 is needed for rank 4.
	 */
	public int lineCount;
	public int stageIndex;
	/**
	 * Blocks destroyed since the last paddle bounce, not counting kind 4. It is shown as
	 * chainCount - 1, and milestone drops key off it.
	 */
	public int chainCount;
	public int maxChain;
	public int chainTimer;
	public int batteryHits;
	public int rank;
	public boolean dragging;
	public int tickMs;
	public float[] paddlePos;
	public float touchX;
	public float touchY;
	public int idleSpriteId;
	public int hurtSpriteId;
	public int rewardSpriteId;
	public int bonusSpriteId;
	public int stageSpriteId;
	public int blinkCounter;
	public int stateTicks;
	public int animX;
	public int animY;
	public int velocityX;
	public int velocityY;
	/**
	 * Grid cell picked from emptySlotList where the relocated kind-4 block reappears.
	 */
	public int nextBlockIndex;
	/**
	 * Kind 0–3 blocks not yet scored; the board counts as cleared when this reaches 0.
	 */
	public int remainingBlocks;
	public float bonusX;
	public float bonusY;
	/**
	 * Index of the next board to build. Each build increments it, so it is 1 while the first board
	 * is in play.
	 */
	public int boardIndex;
	public int waitTicks;
	public boolean waitingNext;
	public boolean pickupHit;
	public boolean dropCaught;
	public boolean dropHarmful;
	public boolean dropBonus;
	public float lastBlockX;
	public float lastBlockY;
	public int dropType;
	public boolean splitRequested;
	/**
	 * Launch point where each round's kairokun is placed; aiming and the drag hit test are
	 * measured from it.
	 */
	public float[] ballPos;
	public float ballSpeed;
	public int[] restPos;
	public boolean launched;
	private int state;
	private int timerA;
	private int timerB;
	private int debugCounter;
	private int drawPass;
	private boolean hitScore;
	private boolean hitLine;
	private boolean hitTime;
	private boolean hitItem;
	private boolean shuffleTrigger;
	private boolean hitOther;
	private boolean chainActive;
	private boolean chainReached;
	private int tick;
	private int stageCompleteTicks;
	private int countDoneTicks;
	private int rewardBlinkTicks;
	private int scrollProgress;
	private int fillProgress;
	private int clearTicks;
	private int deathTicks;
	public int animPosX;
	public int animPosY;
	public int animVelX;
	public int animVelY;
	public int flyPosX;
	public int flyPosY;
	public int flyVelX;
	public int flyVelY;
	private int fadeTick;
	private int fadeState;
	private int fadeNext;
	private int blinkTick;
	private int blinkState;
	private int blinkCount;
	private float dragPower;
	private float dragX;
	private float dragY;
	private float angle;
	private boolean extraMode;
	private boolean bigHealthMode;
	private Block currentBlock;
	private BlockEffect currentEffect;
	private int blockIndex;
	private Kairokun currentRalrarex;
	private Fallingobject currentDrop;
	private boolean allCleared;
	private boolean lastStageReached;
	public int baseWidth;
	public int baseHeight;
	public int baseX;
	public int baseY;
	public int cacheA;
	public int cacheB;
	public int cacheC;
	public int cacheD;
	public int cacheE;
	public long cacheF;
	public boolean retryFlag;
	public boolean dropPending;
	public boolean shuffleRequested;
	public boolean newRecord;
	public boolean hasSpecialBlock;
	public boolean finished;
	public boolean gameOverFlag;
	public boolean tookDamage;
	public boolean milestoneDropped;
	/**
	 * Free grid cell indices (0–44). It is filled from negative map entries and from broken kind
	 * 0–5 blocks, and relocation takes cells from it.
	 */
	public List<Integer> emptySlotList = new ArrayList<>();
	/**
	 * Score popups stored as int[]{x, y, value, age, counted}. update ages them and drops each one
	 * after 20 steps.
	 */
	public Vector fallingRewards = new Vector<>();
	/**
	 * Top-left pixel of each of the 9×5 grid cells, indexed col * 5 + row, as filled by buildBoard
	 * and onEnter.
	 */
	public int[][] cellPositions;
	public Vector fallingObjects;
	public List<Kairokun> kairokuns;
	/**
	 * Aim vector set in state 0. Kairokuns receive its negation, and render and onTouch both test
	 * it against the launch limits.
	 */
	public float[] velocity;
	protected Vector3D tempVectorA;
	protected Vector3D tempVectorB;
	protected FastVector tempList;
	private int[] sizeBuffer;

	/**
	 * Allocates only the per-game containers. Paddle, ball, board and round state stay unset until
	 * onEnter, which has to run before render or update can use them.
	 */
	public GameForm() {
		super(2);
		cellPositions = new int[45][2];
		fallingObjects = new Vector<>();
		kairokuns = new CopyOnWriteArrayList<>();
		velocity = new float[2];
		tempVectorA = new Vector3D();
		tempVectorB = new Vector3D();
		tempList = new FastVector<>();
		sizeBuffer = new int[2];
		data = AppData.getInstance();
		canvas = Canvas.getInstance();
		formManager = FormManager.getInstance();
	}

	public static void setPaused(boolean pause) {
		GameForm.paused = pause;
	}

	/**
	 * enterState runs before the new code is stored, so while it runs this.state still holds the
	 * previous state.
	 */
	private void setState(int stateCode) {
		enterState(stateCode);
		this.state = stateCode;
	}

	/**
	 * Draws the shared top bar: the gauge, the score, the pause toggle (play only), the lives icon
	 * and the three-tier time gauge. All render states except the result screen call it.
	 */
	private void drawHud(Graphics g) {
		data.sprites.draw(g, 0.0F, 0.0F, 117);
		data.sprites.drawFrame(g, 173.0F, 28.0F, 12, 0);
		if (extraMode) {
			// The gauge is full at 3 in extra mode and 4 otherwise, matching ralrarexMax from
			// onEnter.
			if (ralrarexGauge == 3) {
				data.sprites.drawFrame(g, 3.0F, 1.0F, 94, tick / 2 % 3);
			}
			data.sprites.drawFrame(g, 3.0F, 1.0F, 113, ralrarexGauge);
		} else {
			if (ralrarexGauge == 4) {
				data.sprites.drawFrame(g, 3.0F, 1.0F, 94, tick / 2 % 3);
			}
			data.sprites.drawFrame(g, 3.0F, 1.0F, 95, ralrarexGauge);
		}
		if (100000 <= displayPoints) {
			data.drawNumber(g, 11, displayPoints, 172, 8, -10, 4);
		} else {
			data.drawNumber(g, 11, displayPoints, 172, 8, -5, 4);
		}
		if (state == 1) {
			if (paused) {
				data.sprites.drawFrame(g, 195.0F, 6.0F, 20, 0);
				if (state == 1) {
					GameView.addTouchArea(g, 4, 190, 6, data.sprites.animations[20], 0, 22, TouchOption.create().setMargins(15, 30, 25, 10));
				}
			} else {
				data.sprites.drawFrame(g, 195.0F, 6.0F, 20, 1);
				if (state == 1) {
					GameView.addTouchArea(g, 4, 190, 6, data.sprites.animations[20], 1, 22, TouchOption.create().setMargins(15, 30, 25, 10));
				}
			}
		}
		// The lives sprite frame is lives - 1, so nothing is drawn once no retries remain.
		if (lives > 0) {
			data.sprites.drawFrame(g, 168.0F, 53.0F, 96, lives - 1);
		}
		Area area = data.areas[areaIndex];
		// Example: with cellH 60 (the maxTime set in onEnter), timeLeft 45 draws tier 3 and 20
		// draws tier 1. Tier 1 alternates frames every 8 ticks and lifts the icon 1 px on odd
		// spans. A time outside 0..maxTime shows an empty gauge.
		if (timeLeft >= 0 && timeLeft <= maxTime) {
			if (area.stages[stageIndex].cellH / 2 < timeLeft) {
				data.sprites.drawFrame(g, 17.0F, 42.0F, 28, 10);
				data.drawTimeGauge(g, timeLeft, maxTime, 3);
				data.sprites.drawFrame(g, 5.0F, 39.0F, 116, 0);
			} else if (30 < timeLeft && timeLeft <= area.stages[stageIndex].cellH / 2) {
				data.sprites.drawFrame(g, 17.0F, 42.0F, 28, 10);
				data.drawTimeGauge(g, timeLeft, maxTime, 2);
				data.sprites.drawFrame(g, 5.0F, 39.0F, 116, 0);
			} else if (timeLeft <= 30) {
				int blink = tick / 8 % 2;
				data.sprites.drawFrame(g, 17.0F, 42.0F, 28, tick / 8 % 2 + 10);
				data.drawTimeGauge(g, timeLeft, maxTime, 1);
				data.sprites.drawFrame(g, 5.0F, 39 - blink, 116, 1);
			}
		} else {
			data.sprites.drawFrame(g, 17.0F, 42.0F, 28, 11);
			data.drawTimeGauge(g, 0, maxTime, 1);
			data.sprites.drawFrame(g, 5.0F, 39.0F, 116, 1);
		}
	}

	/**
	 * Applies the soft-key labels only when no fade is running. A setState made during a fade
	 * still records the state, and its labels are applied by the enterState call that ends the
	 * fade in update.
	 */
	private void enterState(int newState) {
		if (fadeState == -1) {
			int[] setting = STATE_SETTINGS[newState];
			if (setting != null) {
				int first = setting[0];
				int second = setting[1];
				switchForm(AppData.softKeyLabels[first], AppData.softKeyLabels[second]);
			}
		}
	}

	/**
	 * Starts a fresh round on the current board. It restores health to 3, or 5 in bigHealthMode,
	 * and clears the chain, battery, funnel and drag state. It also empties the drops and
	 * kairokuns, places one kairokun at the launch point, and returns to aiming. Blocks, lives and
	 * the stage timer are left as they are, so a retry continues the same board.
	 */
	private void resetRound() {
		if (bigHealthMode) {
			maxHealth = 5;
		} else {
			maxHealth = 3;
		}
		rewardBlinkTicks = 0;
		scrollProgress = 0;
		fillProgress = 0;
		stageCompleteTicks = 0;
		countDoneTicks = 0;
		health = maxHealth;
		blinkCounter = 0;
		stateTicks = 0;
		clearTicks = 0;
		deathTicks = 0;
		chainTimer = 0;
		chainCount = 0;
		chainActive = false;
		batteryHits = 0;
		nextBlockIndex = -1;
		launched = false;
		dragging = false;
		ballSpeed = 7.0F;
		blinkTick = 0;
		blinkCount = 0;
		blinkState = -1;
		hasBattery = false;
		finished = false;
		gameOverFlag = false;
		milestoneDropped = false;
		hasFunnel = false;
		dragPower = 0.0F;
		dragX = 0.0F;
		dragY = 0.0F;
		fallingObjects.removeAllElements();
		kairokuns.clear();
		// With screenWidth 240: restPos is (84, 283) and ballPos is (120, 275). The kairokun sits
		// 8 px above the paddle top, at the paddle's centre (84 + 36 = 120).
		restPos = new int[]{screenWidth / 2 - 36, 283};
		paddlePos = new float[]{restPos[0], restPos[1]};
		ballPos = new float[]{screenWidth / 2, restPos[1] - 8};
		kairokuns.add(new Kairokun(ballPos[0], ballPos[1], velocity[0], velocity[1], 8, ballSpeed, 0, false, hardMode));
		hurtSpriteId = Util.nextRandom(7) + 17;
		setState(0);
	}

	/**
	 * Lays out the board at boardIndex after the previous one is cleared. Unlike onEnter, it
	 * passes true as the fifth Block and BlockEffect argument, and it leaves timers, lives and
	 * kairokuns untouched.
	 */
	private void buildBoard() {
		launched = false;
		dragging = false;
		chainTimer = 0;
		chainCount = 0;
		chainActive = false;
		clearTicks = 0;
		hasSpecialBlock = false;
		remainingBlocks = 0;
		finished = false;
		// left centres the 234 px grid (9 columns × 26 px); screenWidth 240 gives left 3. Rows
		// start at y 54, the same line used as the top wall in updateGame.
		int left = (screenWidth - 234) / 2;
		blocks.clear();
		blockEffects.clear();
		emptySlotList.clear();
		int cell = 0;
		// Cells are numbered column-major as col * 5 + row, so col 2, row 3 is cell 13 at (55,
		// 132) when left is 3. Negative map entries become free cells. A value of 4 sets
		// hasSpecialBlock, which decides whether a type-4 drop is let through.
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 5; row++) {
				cellPositions[cell][0] = col * 26 + left;
				cellPositions[cell][1] = row * 26 + 54;
				cell++;
				if (AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col] < 0) {
					emptySlotList.add(Integer.valueOf(cell - 1));
				} else {
					if (AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col] == 4) {
						hasSpecialBlock = true;
					}
					blocks.add(new Block(AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col], areaIndex, cell - 1, false, true,
							new RectF(col * 26 + left, row * 26 + 54, (col + 1) * 26 + left, (row + 1) * 26 + 54)));
					blockEffects.add(new BlockEffect(AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col], areaIndex, cell - 1, false, true,
							new RectF(col * 26 + left, row * 26 + 54, (col + 1) * 26 + left, (row + 1) * 26 + 54)));
				}
			}
		}
		// Only kinds 0–3 count toward remainingBlocks, so other kinds need not be broken to clear
		// the board.
		for (int i = 0; i < blocks.size(); i++) {
			if (blocks.get(i).kind < 4) {
				remainingBlocks++;
			}
		}
		// After this increment boardIndex names the next board, and updateGame compares it with
		// the stage's tileMap length to tell whether more boards remain.
		boardIndex++;
	}

	/**
	 * Advances the game one 50 ms step for the current state; update calls it only while no fade
	 * runs. It returns the pause flag while paused and true otherwise.
	 */
	private boolean updateGame() {
		if (state == 0) {
			// Aiming recomputes the vector on every step from the last touch relative to ballPos.
			// Kairokuns get the negated vector, so dragging one way launches them the opposite
			// way.
			angle = FastMath.atan2Degrees(touchX - ballPos[0], touchY - ballPos[1]);
			dragPower = FastMath.sqrt(dragX * dragX + dragY * dragY) * 0.2F;
			velocity[0] = FastMath.cosDegrees(angle) * ballSpeed;
			velocity[1] = FastMath.sinDegrees(angle) * ballSpeed;
			for (int i = kairokuns.size() - 1; i >= 0; i--) {
				Kairokun kairokun = kairokuns.get(i);
				kairokun.velocity[0] = -velocity[0];
				kairokun.velocity[1] = -velocity[1];
			}
			// onTouch sets launched on release when the aim passes the limits. This is the only
			// path from state 0 into play.
			if (launched) {
				setState(1);
			}
		} else if (state == 1) {
			if (AppData.isSoftKey(4)) {
				data.playSound(13);
				setPaused(!isPaused());
			}
			// While paused, no timer, movement or drop advances. The confirm key (1048576) opens a
			// two-choice dialog, and its return value becomes the new pause state.
			if (isPaused()) {
				if (canvas.isKeyPressed(1048576)) {
					data.playSound(13);
					setPaused(SubForm.show(2,
							"\u8981\u8fd4\u56de\u83dc\u5355\u5417\uff1f<br><co=ff0000>\u4f53\u529b\u65e0\u6cd5\u6062\u590d</co>",
							"\u662f\t\u5426"));
				}
				return isPaused();
			}
			// Each of these three blocks shows a sequence of dialogs while paused and then sets
			// its save flag (256, 512, 1024), so it runs only until that flag is stored. The pause
			// state ends as the last dialog's return value.
			if (Kairokun.alert && !data.hasFlag(256)) {
				setPaused(true);
				setPaused(SubForm.show(2,
						"\u6512\u9f504\u4e2a\u5f00\u7f57\u836f\u4e38\u51fa\u73b0\u4e03\u8272\u5149\u73af\u540e\u5c31\u53ef\u4ee5\u4f7f\u7528\u5fc5\u6740\u6280\u5f00\u7f574\u7684\u6697\u53f7!!"));
				setPaused(SubForm.show(2,
						"\u70b9\u51fb\u5f00\u7f57\u541b\u5c31\u53ef\u4ee5\u5206\u88c2\u62104\u53ea\u5e76\u5927\u5e45\u52a0\u901f\u3002"));
				setPaused(SubForm.show(2,
						"\u800c\u4e14\u78b0\u5230\u98df\u7269\u7816\u5757\u65f6\u6839\u636e\u5f00\u7f57\u541b\u7684\u6570\u91cf\u5206\u6570\u4e5f\u4f1a\u6210\u500d\u589e\u52a0\u7684\u5fc5\u6740\u6280\u3002"));
				setPaused(SubForm.show(2,
						"\u518d\u6512\u4e00\u6b21\u5f00\u7f57\u836f\u4e38\u5c31\u53ef\u4ee5\u518d\u6b21\u4f7f\u7528\u5f00\u7f574\u3002"));
				data.setFlag(256);
			}
			if (hasBattery && !data.hasFlag(512)) {
				setPaused(true);
				setPaused(SubForm.show(2, "\u83b7\u5f97\u4e86\u9053\u5177\u84dd\u8272\u7535\u6c60\u3002"));
				setPaused(SubForm.show(2,
						"\u83b7\u5f97\u84dd\u8272\u7535\u6c60\u65f6\u4f1a\u53d1\u751f\u7535\u6c60\u59a8\u788d\u3002\u8fd9\u6837\u5c31\u53ef\u4ee5\u56de\u907f\u4e00\u6b21\u6b6a\u7f57\u541b\u7684\u7206\u70b8\u653b\u51fb\u3002"));
				setPaused(SubForm.show(2,
						"\u4f46\u662f\u7535\u6c60\u59a8\u788d\u7684\u6548\u679c\u53ea\u670910\u79d2\uff0c\u8981\u5c0f\u5fc3\u54e6!!"));
				data.setFlag(512);
			}
			if (hasFunnel && !data.hasFlag(1024)) {
				setPaused(true);
				setPaused(SubForm.show(2, "\u83b7\u5f97\u4e86\u9053\u5177\u6f0f\u6597\u3002"));
				setPaused(SubForm.show(2, "\u8fd9\u4e2a\u6f0f\u6597\u53ef\u4ee5\u589e\u52a05\u79d2\u5173\u5361\u65f6\u9650\u3002"));
				setPaused(SubForm.show(2,
						"\u901a\u5173\u65f6\u6b8b\u7559\u65f6\u95f4\u8d8a\u957f\u83b7\u5f97\u7684\u5956\u52b1\u8d8a\u591a\uff0c\u52a0\u6cb9\u8282\u7701\u65f6\u95f4\u5427!!"));
				data.setFlag(1024);
			}
			// 50 ms per update; the timers count whole seconds
			if (!finished) {
				// Twenty 50 ms steps reach 1000 and take one second off timeLeftMs and, with an
				// active battery, off powerTimeLeftMs. The equality test works because tickMs
				// starts at 0 and steps by 50. Once finished is set on the last board, the
				// countdown stops.
				tickMs += 50;
				if (tickMs == 1000) {
					tickMs = 0;
					timeLeftMs -= 1000;
					if (hasBattery && powerTimeLeft > 0) {
						powerTimeLeftMs -= 1000;
					}
				}
				timeLeft = timeLeftMs / 1000;
				if (hasBattery) {
					powerTimeLeft = powerTimeLeftMs / 1000;
				}
			}
			// The battery ends when its seconds run out. A new battery pickup refills the timer to
			// powerDuration.
			if (powerTimeLeft <= 0) {
				hasBattery = false;
			}
			// The split key (262144) is read only while the gauge is full and enemyMode is off.
			// Pressing it spends the whole gauge, drops hardMode and queues the split for the
			// movement loop.
			if (!Kairokun.enemyMode && Kairokun.alert) {
				if (canvas.isKeyPressed(262144)) {
					splitRequested = true;
					Kairokun.alert = false;
					ralrarexGauge = 0;
					if (hardMode) {
						hardMode = false;
					}
				}
			} else if (Kairokun.enemyMode && Kairokun.alert) {
				// keep only the highest kairokun
				Kairokun highest = null;
				// The scan keeps the kairokun with the smallest nextY, and a tie keeps the earlier
				// one; since y grows downward, that is the highest on screen. All others are then
				// removed and the speed returns to 7. This runs when alert is raised again while
				// enemyMode is on.
				int i = 0;
				while (i < kairokuns.size()) {
					Kairokun candidate = kairokuns.get(i);
					if (highest != null && !(highest.nextY > candidate.nextY)) {
						candidate = highest;
					}
					i++;
					highest = candidate;
				}
				for (int j = kairokuns.size() - 1; j >= 0; j--) {
					if (highest != kairokuns.get(j)) {
						kairokuns.remove(j);
					}
				}
				ballSpeed = 7.0F;
				Kairokun.enemyMode = false;
			}
			// Movement loop, run from the last kairokun down. It predicts nextX and nextY,
			// resolves block, paddle and wall contacts against that prediction, and then commits
			// the prediction or handles the loss. nextRect is the box at the prediction and
			// currentRect the box at the present position, each with half-width size.
			for (int j = kairokuns.size() - 1; j >= 0; j--) {
				currentRalrarex = kairokuns.get(j);
				kairokunCount = kairokuns.size();
				currentRalrarex.nextX = currentRalrarex.position[0] + currentRalrarex.velocity[0];
				currentRalrarex.nextY = currentRalrarex.position[1] + currentRalrarex.velocity[1];
				RectF nextRect = new RectF(currentRalrarex.nextX - currentRalrarex.size, currentRalrarex.nextY - currentRalrarex.size,
						currentRalrarex.nextX + currentRalrarex.size, currentRalrarex.nextY + currentRalrarex.size);
				RectF currentRect = new RectF(currentRalrarex.position[0] - currentRalrarex.size, currentRalrarex.position[1] - currentRalrarex.size,
						currentRalrarex.position[0] + currentRalrarex.size, currentRalrarex.position[1] + currentRalrarex.size);
				currentRalrarex.update();
				// At 30 seconds or less, startBurst is called on each kairokun on every step.
				if (timeLeft <= 30) {
					currentRalrarex.startBurst();
				}
				// Spawns ralrarexMax copies at this kairokun's position at speed 8.5. Only k from 0
				// to 3 get a diagonal velocity. After the last copy, index 0 is removed and the
				// request is cleared.
				if (splitRequested) {
					ballSpeed = 8.5F;
					for (int k = 0; k < ralrarexMax; k++) {
						switch (k) {
							case 0:
								currentRalrarex.velocity[0] = -6.0F;
								currentRalrarex.velocity[1] = -3.0F;
								break;
							case 1:
								currentRalrarex.velocity[0] = 6.0F;
								currentRalrarex.velocity[1] = -3.0F;
								break;
							case 2:
								currentRalrarex.velocity[0] = -6.0F;
								currentRalrarex.velocity[1] = 3.0F;
								break;
							case 3:
								currentRalrarex.velocity[0] = 6.0F;
								currentRalrarex.velocity[1] = 3.0F;
								break;
							default:
								break;
						}
						kairokuns.add(new Kairokun(currentRalrarex.position[0], currentRalrarex.position[1], currentRalrarex.velocity[0],
								currentRalrarex.velocity[1], 7, ballSpeed, k, true, false));
						if (k == ralrarexMax - 1) {
							kairokuns.remove(0);
							splitRequested = false;
						}
					}
				}
				// The contact side comes from where the current box was: fully left of, right of,
				// above or below the block. The horizontal and vertical tests are independent, so
				// a box that was diagonal to the block is clamped and reflected on both axes. Both
				// boxes are rebuilt after each clamp so the next test sees the corrected position.
				// Kind 9 uses the flip methods instead of reflect.
				blockIndex = 0;
				while (blockIndex < blocks.size()) {
					currentBlock = blocks.get(blockIndex);
					currentEffect = blockEffects.get(blockIndex);
					RectF blockRect = blocks.get(blockIndex).getBounds();
					if (RectF.intersects(blockRect, nextRect) && !gameOverFlag) {
						if (currentRect.right <= blockRect.left) {
							Log.print("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
							currentRalrarex.nextX = blockRect.left - currentRalrarex.size;
							if (currentBlock.kind == 9) {
								currentRalrarex.flipHorizontal();
							} else {
								currentRalrarex.reflectX();
							}
							nextRect = new RectF(currentRalrarex.nextX - currentRalrarex.size, currentRalrarex.nextY - currentRalrarex.size,
									currentRalrarex.nextX + currentRalrarex.size, currentRalrarex.nextY + currentRalrarex.size);
							currentRect = new RectF(currentRalrarex.position[0] - currentRalrarex.size, currentRalrarex.position[1] - currentRalrarex.size,
									currentRalrarex.position[0] + currentRalrarex.size, currentRalrarex.position[1] + currentRalrarex.size);
							// The effect ids follow the outgoing direction: 34 moving left, 33
							// right, 35 up and 36 down, the same ids the walls and paddle use.
							// Here only kinds 4 and 9 play them.
							if (currentBlock.kind == 4 || currentBlock.kind == 9) {
								currentRalrarex.startEffect(34);
							}
						} else if (currentRect.left >= blockRect.right) {
							Log.print("\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2\u25b2");
							currentRalrarex.nextX = blockRect.right + currentRalrarex.size;
							if (currentBlock.kind == 9) {
								currentRalrarex.flipHorizontal();
							} else {
								currentRalrarex.reflectX();
							}
							nextRect = new RectF(currentRalrarex.nextX - currentRalrarex.size, currentRalrarex.nextY - currentRalrarex.size,
									currentRalrarex.nextX + currentRalrarex.size, currentRalrarex.nextY + currentRalrarex.size);
							currentRect = new RectF(currentRalrarex.position[0] - currentRalrarex.size, currentRalrarex.position[1] - currentRalrarex.size,
									currentRalrarex.position[0] + currentRalrarex.size, currentRalrarex.position[1] + currentRalrarex.size);
							if (currentBlock.kind == 4 || currentBlock.kind == 9) {
								currentRalrarex.startEffect(33);
							}
						}
						if (currentRect.bottom <= blockRect.top) {
							Log.print("\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606");
							currentRalrarex.nextY = blockRect.top - currentRalrarex.size;
							if (currentBlock.kind == 9) {
								currentRalrarex.flipVertical();
							} else {
								currentRalrarex.reflectY();
							}
							nextRect = new RectF(currentRalrarex.nextX - currentRalrarex.size, currentRalrarex.nextY - currentRalrarex.size,
									currentRalrarex.nextX + currentRalrarex.size, currentRalrarex.nextY + currentRalrarex.size);
							currentRect = new RectF(currentRalrarex.position[0] - currentRalrarex.size, currentRalrarex.position[1] - currentRalrarex.size,
									currentRalrarex.position[0] + currentRalrarex.size, currentRalrarex.position[1] + currentRalrarex.size);
							if (currentBlock.kind == 4 || currentBlock.kind == 9) {
								currentRalrarex.startEffect(35);
							}
						} else if (currentRect.top >= blockRect.bottom) {
							Log.print("\u25ce\u25ce\u25ce\u25ce\u25ce\u25ce\u25ce\u25ce");
							currentRalrarex.nextY = blockRect.bottom + currentRalrarex.size;
							if (currentBlock.kind == 9) {
								currentRalrarex.flipVertical();
							} else {
								currentRalrarex.reflectY();
							}
							nextRect = new RectF(currentRalrarex.nextX - currentRalrarex.size, currentRalrarex.nextY - currentRalrarex.size,
									currentRalrarex.nextX + currentRalrarex.size, currentRalrarex.nextY + currentRalrarex.size);
							currentRect = new RectF(currentRalrarex.position[0] - currentRalrarex.size, currentRalrarex.position[1] - currentRalrarex.size,
									currentRalrarex.position[0] + currentRalrarex.size, currentRalrarex.position[1] + currentRalrarex.size);
							if (currentBlock.kind == 4 || currentBlock.kind == 9) {
								currentRalrarex.startEffect(36);
							}
						}
						currentBlock.assignState();
						currentEffect.assignState();
						if (currentBlock.kind == 10) {
							data.playSound(6);
						}
						// A contacted kind 0–5 block puts its column value back in emptySlotList
						// if it is not already there, so relocation can pick that cell later.
						if (currentBlock.kind < 6 && currentBlock.kind >= 0) {
							data.playSound(7);
							Log.print("\u25a0\u25a1\u25a0\u8981\u7d20\u4e2d\u6709\u5417\uff1f\u3000\u3010\u3000"
									+ emptySlotList.indexOf(Integer.valueOf(currentBlock.column)) + "\u3000\u3011");
							if (emptySlotList.indexOf(Integer.valueOf(currentBlock.column)) == -1) {
								emptySlotList.add(Integer.valueOf(currentBlock.column));
								Log.print("\u2605\u2606\u2605\u2606\u2605\u8ffd\u52a0\uff01\u3000\u3010\u3000" + currentBlock.column
										+ "\u3000\u3011\u2605\u2606\u2605\u2606\u2605");
							}
						}
						// A block left inactive after assignState sets up at most one pending drop
						// at its position. Kind 4 yields type 8 on a roll above 10, otherwise type
						// 9 with the effect's alternate flag set. Kind 5 yields type 4 +
						// nextRandom(4). Kinds 0–3 also add a score popup worth the block's
						// height. They and kinds 6–8 drop only on a roll above 20, with kindRoll
						// choosing type 0, 1, 2 or a random type from 4; kinds 6–8 use the higher
						// cut-offs 60/80/95 instead of 50/70/90.
						if (!currentBlock.active) {
							lastBlockX = currentBlock.x;
							lastBlockY = currentBlock.y;
							if (currentBlock.kind == 4) {
								int roll = Util.nextRandom(101);
								dropPending = true;
								if (10 < roll) {
									dropType = 8;
									currentEffect.alternate = false;
								} else {
									dropType = 9;
									currentEffect.alternate = true;
								}
							} else if (currentBlock.kind == 5) {
								dropPending = true;
								dropType = Util.nextRandom(4) + 4;
							} else if (currentBlock.kind < 4) {
								fallingRewards.add(new int[]{(int) currentBlock.x, (int) currentBlock.y, currentBlock.height, 0, 0});
								int roll = Util.nextRandom(101);
								int kindRoll = Util.nextRandom(101);
								if (20 < roll) {
									dropPending = true;
									if (50 <= kindRoll && kindRoll < 70) {
										dropType = 0;
									} else if (70 <= kindRoll && kindRoll < 90) {
										dropType = 1;
									} else if (90 <= kindRoll) {
										dropType = 2;
									} else {
										dropType = Util.nextRandom(4) + 4;
									}
								} else {
									dropPending = false;
								}
							} else if (currentBlock.kind < 9 && 5 < currentBlock.kind) {
								int roll = Util.nextRandom(101);
								int kindRoll = Util.nextRandom(101);
								if (20 < roll) {
									dropPending = true;
									if (60 <= kindRoll && kindRoll < 80) {
										dropType = 0;
									} else if (80 <= kindRoll && kindRoll < 95) {
										dropType = 1;
									} else if (95 <= kindRoll) {
										dropType = 2;
									} else {
										dropType = Util.nextRandom(4) + 4;
									}
								} else {
									dropPending = false;
								}
							}
							// Kind-4 breaks neither extend the chain nor move the chain badge.
							if (currentBlock.kind != 4) {
								chainCount++;
								if (chainCount >= 2) {
									chainActive = true;
								}
								bonusX = currentBlock.x;
								bonusY = currentBlock.y;
							}
							// chain milestones drop bonus items
							if (!milestoneDropped) {
								// Every third count from 4 to 28 forces a drop that overrides the
								// random one, alternating type 10 (4, 10, 16, 22, 28) and type 3
								// (7, 13, 19, 25). milestoneDropped stops a later break at the
								// same count from dropping again, and the next break at a
								// non-milestone count clears it. From 31 on, each break forces
								// type 3 without setting the flag.
								if (chainCount == 4) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 10;
									milestoneDropped = true;
								} else if (chainCount == 7) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 3;
									milestoneDropped = true;
								} else if (chainCount == 10) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 10;
									milestoneDropped = true;
								} else if (chainCount == 13) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 3;
									milestoneDropped = true;
								} else if (chainCount == 16) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 10;
									milestoneDropped = true;
								} else if (chainCount == 19) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 3;
									milestoneDropped = true;
								} else if (chainCount == 22) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 10;
									milestoneDropped = true;
								} else if (chainCount == 25) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 3;
									milestoneDropped = true;
								} else if (chainCount == 28) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 10;
									milestoneDropped = true;
								} else if (chainCount >= 31) {
									if (!dropPending) {
										dropPending = true;
									}
									dropType = 3;
								}
							} else if (chainCount != 4 && chainCount != 7 && chainCount != 10 && chainCount != 13
									&& chainCount != 16 && chainCount != 19 && chainCount != 22 && chainCount != 25
									&& chainCount != 28) {
								milestoneDropped = false;
							}
						}
					}
					blockIndex++;
				}
				// At most one drop spawns per kairokun per step, at the last destroyed block's
				// position. A type 4 drop (the battery below) becomes type 5 + nextRandom(3) when
				// the board started with no kind-4 block.
				if (dropPending) {
					if (dropType == 4 && !hasSpecialBlock) {
						dropType = Util.nextRandom(3) + 5;
					}
					fallingObjects.addElement(new Fallingobject(lastBlockX, lastBlockY, dropType));
					dropPending = false;
				}
				// A drop touching the 73×18 paddle box calls showIcon on this kairokun and
				// vanishes. Its points and effects come later, from the drop's own update results.
				for (int k = fallingObjects.size() - 1; k >= 0; k--) {
					currentDrop = (Fallingobject) fallingObjects.elementAt(k);
					if (currentDrop.posY + currentDrop.height > paddlePos[1] && currentDrop.posY < paddlePos[1] + 18.0F
							&& paddlePos[0] <= currentDrop.posX + currentDrop.width && currentDrop.posX <= paddlePos[0] + 73.0F
							&& !gameOverFlag) {
						currentRalrarex.showIcon(currentDrop.type);
						currentDrop.vanish();
					}
				}
				// Wall bounces: left at 0, right at screenWidth, and top at y 54 below the HUD.
				// The predicted centre is clamped inside before reflecting.
				if (currentRalrarex.nextX - currentRalrarex.size <= 0.0F) {
					currentRalrarex.startEffect(33);
					currentRalrarex.nextX = currentRalrarex.size;
					currentRalrarex.reflectX();
				} else if (currentRalrarex.nextX + currentRalrarex.size >= screenWidth) {
					currentRalrarex.startEffect(34);
					currentRalrarex.nextX = screenWidth - currentRalrarex.size;
					currentRalrarex.reflectX();
				}
				if (currentRalrarex.nextY - currentRalrarex.size <= 54.0F) {
					currentRalrarex.startEffect(36);
					currentRalrarex.nextY = currentRalrarex.size + 54;
					currentRalrarex.reflectY();
				} else if (currentRalrarex.nextY + currentRalrarex.size >= paddlePos[1] && currentRalrarex.nextY + currentRalrarex.size < paddlePos[1] + 18.0F) {
					if (paddlePos[0] < currentRalrarex.nextX + currentRalrarex.size && currentRalrarex.nextX - currentRalrarex.size < paddlePos[0] + 73.0F) {
						currentRalrarex.startEffect(35);
						currentRalrarex.nextY = paddlePos[1] - currentRalrarex.size;
						// bounce angle depends on where the paddle was hit
						double radians = Math.atan2(currentRalrarex.nextY - (paddlePos[1] + 9.0F), currentRalrarex.nextX - (paddlePos[0] + 36.0F));
						// Example with size 8 landing at the paddle centre: nextY = paddleY - 8,
						// so dy = -17 and dx = 0, and the kairokun goes straight up at its speed.
						// At the paddle's right end, dx = 37 and atan2(-17, 37) ≈ -24.7°, so speed
						// 7 gives (6.36, -2.92), a shallow rightward bounce.
						currentRalrarex.velocity[0] = (float) (Math.cos(radians) * currentRalrarex.speed);
						currentRalrarex.velocity[1] = (float) (Math.sin(radians) * currentRalrarex.speed);
						// A paddle bounce ends the chain. maxChain keeps the best shown count, so
						// 5 breaks record 4.
						if (maxChain < chainCount - 1) {
							maxChain = chainCount - 1;
						}
						chainCount = 0;
						chainActive = false;
					}
				} else if (currentRalrarex.nextY + currentRalrarex.size > paddlePos[1] + 18.0F) {
					currentRalrarex.startFall();
				}
				// Board cleared. If more boards remain, it waits 40 steps (2 s), adds boardIndex ×
				// 500 to both score counters (500 after the first board) and builds the next one.
				// On the last board, finished stops the timers, and clearTicks rises once per
				// kairokun per step. At 10 drops vanish, and at 20 startFinish is called. When the
				// kairokun's finished flag is set, a full alert adds 5000 and the state becomes 2.
				if (remainingBlocks == 0 || blocks.size() == 0) {
					Area area = data.areas[areaIndex];
					if (boardIndex != area.stages[stageIndex].tileMap.length) {
						waitingNext = true;
						if (waitingNext) {
							waitTicks++;
							if (waitTicks == 40) {
								pendingScore += boardIndex * 500;
								bonusScore += boardIndex * 500;
								waitingNext = false;
								waitTicks = 0;
								buildBoard();
							}
						}
					} else {
						finished = true;
						clearTicks++;
						if (10 <= clearTicks) {
							for (int k = fallingObjects.size() - 1; k >= 0; k--) {
								currentDrop = (Fallingobject) fallingObjects.elementAt(k);
								currentDrop.vanish();
							}
						}
						if (20 <= clearTicks) {
							currentRalrarex.startFinish();
						}
						if (currentRalrarex.finished) {
							if (Kairokun.alert) {
								bonusScore += 5000;
								pendingScore += 5000;
							}
							setState(2);
						}
					}
				}
				// Past viewBottom the kairokun is removed. When none remain, a life is spent if
				// lives and time are left (resetRound); otherwise the state becomes 3. Other
				// kairokuns commit their prediction only while time and health remain. Otherwise
				// gameOverFlag blocks further contacts and the kairokun falls, after 17 deathTicks
				// if health ran out, the same length as render's death animation.
				if (currentRalrarex.nextY >= GameForm.viewBottom) {
					kairokuns.remove(j);
					hardMode = false;
					if (kairokuns.size() == 0) {
						if (lives != 0 && timeLeft > 0) {
							lives--;
							retryFlag = true;
							resetRound();
						} else {
							setState(3);
						}
					}
				} else if (timeLeft > 0 && health > 0) {
					currentRalrarex.position[0] = currentRalrarex.nextX;
					currentRalrarex.position[1] = currentRalrarex.nextY;
				} else {
					gameOverFlag = true;
					if (health <= 0) {
						deathTicks++;
						if (17 <= deathTicks) {
							currentRalrarex.startFall();
						}
					} else {
						currentRalrarex.startFall();
					}
				}
			}
			// Animation pass: each block and its effect advance, and the six block flags report
			// which finish happened on this step. Any finish resets the chain timer and removes
			// the block and its effect at the same index. Because && binds tighter than ||,
			// gameOverFlag only gates hitOther.
			blockIndex = 0;
			while (blockIndex < blocks.size()) {
				currentBlock = blocks.get(blockIndex);
				currentEffect = blockEffects.get(blockIndex);
				hitScore = currentBlock.advanceFlash();
				hitTime = currentBlock.advancePulse();
				hitItem = currentBlock.advanceSpin();
				hitLine = currentBlock.advanceBurst();
				shuffleTrigger = currentBlock.advanceSpark();
				hitOther = currentBlock.advanceGlow();
				currentEffect.advanceFlash();
				currentEffect.advancePulse();
				currentEffect.advanceSpin();
				currentEffect.advanceBurst();
				currentEffect.advanceSpark();
				currentEffect.advanceGlow();
				currentBlock.advanceSpawn();
				currentBlock.advanceRemove();
				currentEffect.advanceSpawn();
				currentEffect.advanceRemove();
				if (hitScore || hitTime || hitItem || shuffleTrigger || hitLine || hitOther && !gameOverFlag) {
					chainTimer = 0;
					// currentRalrarex here is whichever kairokun the movement loop handled last.
					if (hitScore) {
						// In enemyMode the block's height is multiplied by the kairokun count; for
						// example, height 30 with 4 kairokuns adds 120 to each score counter.
						currentRalrarex.startAnimation();
						if (Kairokun.enemyMode) {
							bonusScore += currentBlock.height * kairokunCount;
							pendingScore += currentBlock.height * kairokunCount;
						} else {
							bonusScore += currentBlock.height;
							pendingScore += currentBlock.height;
						}
						remainingBlocks--;
					}
					if (hitLine) {
						lineCount++;
					}
					// Each pass reshuffles the free cells, so the last shuffle decides
					// nextBlockIndex. The block below then reappears at that cell.
					if (shuffleTrigger) {
						shuffleRequested = true;
						for (int k = 0; k < emptySlotList.size(); k++) {
							Log.print("===========\u3010\u3000" + emptySlotList.size() + "\u3000\u3011===============");
							Log.print(k + "\u3000\u79cd\u8981\u7d20\u662f\u3000" + String.valueOf(emptySlotList.get(k)));
							if (shuffleRequested) {
								Collections.shuffle(emptySlotList);
								nextBlockIndex = emptySlotList.get(0).intValue();
								Log.print("\u2606\u2606\u2606\u2606\u6b6a\u7f57\u541b\u7684\u79fb\u52a8\u573a\u6240\u662f\u3000"
										+ nextBlockIndex);
							}
						}
					}
					Log.print("\u4e0d\u6d88\u9664\u65e0\u6cd5\u5230\u8fbe\u7684\u7816\u5757\u3000\u3010\u3000" + remainingBlocks
							+ "\u3000\u3011");
					Log.print("\u25bd\u25b2\u25bd\u65b0\u7684\u79fb\u52a8\u573a\u6240\u7816\u5757\u25bd\u25b2\u25bd\u3000\u3010\u3000"
							+ blocks.get(blockIndex).column + "\u3000\u3011");
					blocks.remove(blockIndex);
					blockEffects.remove(blockIndex);
				}
				// the relocating block reappears in a random empty cell
				if (shuffleRequested) {
					// The relocated kind-4 block is appended with true as its fourth argument, so
					// the indices of the other blocks do not change. Its cell is then taken out of
					// emptySlotList so it cannot be picked again.
					blocks.add(new Block(4, areaIndex, nextBlockIndex, true, false,
							new RectF(cellPositions[nextBlockIndex][0], cellPositions[nextBlockIndex][1],
									cellPositions[nextBlockIndex][0] + 26, cellPositions[nextBlockIndex][1] + 26)));
					blockEffects.add(new BlockEffect(4, areaIndex, nextBlockIndex, true, false,
							new RectF(cellPositions[nextBlockIndex][0], cellPositions[nextBlockIndex][1],
									cellPositions[nextBlockIndex][0] + 26, cellPositions[nextBlockIndex][1] + 26)));
					Log.print("\u2606\u2606\u2606\u2606\u6d88\u9664\u7684\u8981\u7d20\u3000\u3010 "
							+ emptySlotList.remove(0).intValue() + " \u3011");
					shuffleRequested = false;
				}
				blockIndex++;
			}
			// Drops are resolved only while gameOverFlag is off. A harmful drop always plays sound
			// 12 but hurts only before the stage is finished. With a battery, the hit is absorbed
			// and the battery is lost after that single hit. Without one, it costs 30 points and
			// one health. If both counters reach 0 or below, they are clamped to 0 and health is
			// set to 0 before the decrement.
			for (int k = fallingObjects.size() - 1; k >= 0; k--) {
				currentDrop = (Fallingobject) fallingObjects.elementAt(k);
				dropCaught = currentDrop.updateFast();
				dropBonus = currentDrop.updateSlow();
				dropHarmful = currentDrop.update();
				if (!gameOverFlag) {
					if (dropHarmful) {
						data.playSound(12);
						if (!finished) {
							if (hasBattery) {
								batteryHits++;
							} else {
								bonusScore -= 30;
								pendingScore -= 30;
								if (bonusScore <= 0 && pendingScore <= 0) {
									bonusScore = 0;
									pendingScore = 0;
									health = 0;
								}
								health--;
								tookDamage = true;
							}
							if (batteryHits == 1) {
								hasBattery = false;
								batteryHits = 0;
							}
						}
						fallingObjects.removeElementAt(k);
					} else if (dropCaught) {
						// Caught drops by type: 0, 1 and 2 give 100, 300 and 500; 3 adds to
						// itemTally, which later becomes coins; 10 gives 1000.
						switch (currentDrop.type) {
							case 0:
								bonusScore += 100;
								pendingScore += 100;
								break;
							case 1:
								bonusScore += 300;
								pendingScore += 300;
								break;
							case 2:
								bonusScore += 500;
								pendingScore += 500;
								break;
							case 3:
								itemTally++;
								break;
							case 4:
								// A battery caught while one is active gives 500 instead of
								// restarting the power timer.
								if (hasBattery) {
									bonusScore += 500;
									pendingScore += 500;
									break;
								}
								powerTimeLeft = powerDuration;
								powerTimeLeftMs = powerDuration * 1000;
								hasBattery = true;
								break;
							case 5:
								// The funnel adds 5 s, capped at maxTime. For example, maxTime 60
								// and timeLeft 58 gives 63, which is capped to 60 and 60000 ms.
								// tickMs is not reset, so the partial second carries over.
								hasFunnel = true;
								if (timeLeft <= maxTime) {
									timeLeft += 5;
									timeLeftMs += 5000;
									if (maxTime <= timeLeft) {
										timeLeft = maxTime;
										timeLeftMs = maxTime * 1000;
									}
								}
								break;
							case 6:
							case 9:
								// Types 6 and 9 restore one health up to maxHealth; at full health
								// they give 500 instead.
								if (maxHealth <= health) {
									health = maxHealth;
									bonusScore += 500;
									pendingScore += 500;
									break;
								}
								health++;
								break;
							// The gauge rises by one up to ralrarexMax. A full gauge sets alert,
							// which enables the split key. Past full, each pickup gives 500.
							case 7:
								if (ralrarexMax <= ralrarexGauge) {
									ralrarexGauge = ralrarexMax;
									bonusScore += 500;
									pendingScore += 500;
								} else {
									ralrarexGauge++;
								}
								if (ralrarexGauge == ralrarexMax) {
									Kairokun.alert = true;
									break;
								}
								Kairokun.alert = false;
								break;
							case 10:
								bonusScore += 1000;
								pendingScore += 1000;
								break;
							default:
								break;
						}
						fallingObjects.removeElementAt(k);
					} else if (dropBonus) {
						bonusScore += 1000;
						pendingScore += 1000;
						fallingObjects.removeElementAt(k);
					} else if (currentDrop.posY >= GameForm.viewBottom) {
						fallingObjects.removeElementAt(k);
					}
				}
			}
			// chainReached is set once the chain passes 10. The badge hides after 20 steps (1 s)
			// without a block finish, because each finish resets chainTimer.
			if (chainActive && chainCount > 10) {
				chainReached = true;
			}
			if (chainActive) {
				chainTimer++;
				if (chainTimer >= 20) {
					chainActive = false;
					chainTimer = 0;
				}
			}
		} else if (state == 2) {
			// Clear screen: BGM 11 starts on the first step. After 25 steps, and once pendingScore
			// is fully counted, the confirm key computes the result, updates the save and starts
			// the fade to state 4.
			fallingObjects.removeAllElements();
			Area area = data.areas[areaIndex];
			stateTicks++;
			if (stateTicks == 1) {
				data.playBgm(11);
			}
			if (25 < stateTicks && pendingScore == 0 && canvas.isKeyPressed(1048576)) {
				// Example: bonusScore 2400, lineCount 2 and timeLeft 35 give 2400 + 1000 + 3500 =
				// 6900.
				resultTotal = bonusScore + lineCount * 500 + timeLeft * 100;
				// coinBonus is 5 on a first clear (stage still visible) and 1 afterwards. visible
				// is cleared here, so the later check on it does nothing on this path.
				if (area.stages[stageIndex].visible) {
					coinBonus = 5;
					area.stages[stageIndex].visible = false;
				} else {
					coinBonus = 1;
				}
				// cellX is the starting number of lives. Rank 4 means no life lost and lineCount
				// 3, 3 means no life lost, 2 means one lost, and 1 covers the rest. Render uses it
				// as the Stage.levelNames index and as frame rank - 1.
				if (area.stages[stageIndex].cellX == lives && lineCount == 3) {
					rank = 4;
				} else if (area.stages[stageIndex].cellX == lives) {
					rank = 3;
				} else if (area.stages[stageIndex].cellX == lives + 1) {
					rank = 2;
				} else {
					rank = 1;
				}
				// Save records keep high-water marks: playTime and the stage timeStamp keep the
				// best resultTotal, the score fields the best maxChain, and bonus the best rank.
				// area.startTime and saveData.values[8] are running sums of stage bests: the old
				// best is subtracted before the new one is added, so a stage best rising from 3000
				// to 5000 raises startTime by 2000. newRecord is set only when a nonzero earlier
				// best is beaten.
				try {
					area.kills += itemTally + coinBonus;
					if (area.playTime < resultTotal) {
						area.playTime = resultTotal;
					}
					if (area.score < maxChain) {
						area.score = maxChain;
					}
					if (area.stages[stageIndex].timeStamp < resultTotal) {
						if (area.stages[stageIndex].timeStamp != 0L) {
							newRecord = true;
						}
						area.startTime -= area.stages[stageIndex].timeStamp;
						area.stages[stageIndex].timeStamp = resultTotal;
						area.startTime += area.stages[stageIndex].timeStamp;
					}
					if (area.stages[stageIndex].cellY < lineCount) {
						data.saveData.values[8] -= (long) area.stages[stageIndex].cellY;
						area.stages[stageIndex].cellY = lineCount;
						data.saveData.values[8] += (long) area.stages[stageIndex].cellY;
					}
					if (area.stages[stageIndex].score < maxChain) {
						area.stages[stageIndex].score = maxChain;
					}
					if (area.stages[stageIndex].bonus < rank) {
						area.stages[stageIndex].bonus = rank;
					}
					if (area.stages[stageIndex].visible) {
						area.stages[stageIndex].visible = false;
					}
					if (!tookDamage && area.stages[stageIndex].active) {
						area.stages[stageIndex].active = false;
					}
					// Stage index 11 is the area's last. Below it, the next stage unlocks when its
					// cellW threshold is 0 or at most values[8], and is locked otherwise. Clearing
					// stage 11 unlocks the next area while area.id is below 2, and the first time,
					// it sets hidden and lastStageReached for the result screen.
					if (area.stages[stageIndex].index != 11) {
						if (area.stages[stageIndex + 1].cellW == 0) {
							area.stages[stageIndex + 1].unlock();
						} else if (area.stages[stageIndex + 1].cellW <= data.saveData.values[8]) {
							area.stages[stageIndex + 1].unlock();
						} else {
							area.stages[stageIndex + 1].locked = true;
						}
					}
					if (area.stages[stageIndex].index == 11) {
						if (area.id < 2) {
							data.areas[areaIndex + 1].unlock();
						}
						if (!area.hidden) {
							lastStageReached = true;
							area.hidden = true;
						}
					}
					// Raising values[8] can meet thresholds elsewhere, so each locked stage with a
					// nonzero threshold that is now met is unlocked across all areas.
					for (int i = 0; i < data.areas.length; i++) {
						Area other = data.areas[i];
						for (int k = 0; k < other.stages.length; k++) {
							if (other.stages[k].locked && other.stages[k].cellW != 0
									&& other.stages[k].cellW <= data.saveData.values[8]) {
								other.stages[k].unlock();
							}
						}
					}
					// Skipped once flag 4096 is stored. clearedCount accumulates over the areas
					// and, after each area, is compared with that area's stage count times
					// stageMaps.length. A match sets allCleared, which sends state 4 to the
					// ending.
					if (!data.hasFlag(4096)) {
						int clearedCount = 0;
						for (int i = 0; i < data.areas.length; i++) {
							Area other = data.areas[i];
							for (int k = 0; k < other.stages.length; k++) {
								if (!other.stages[k].visible) {
									clearedCount++;
								}
							}
							if (clearedCount == other.stages.length * AppData.stageMaps.length && !data.hasFlag(4096)) {
								allCleared = true;
							}
						}
					}
					// Coins are added and the save is written. Any exception here is caught, and
					// the fade starts either way, so a failed save does not block the result
					// screen.
					data.addCoins(itemTally + coinBonus);
					data.save();
					data.save();
				} catch (Exception e) {}
				startFadeOut();
			}
		} else if (state == 3) {
			// Game over screen: BGM 10 on the first step, and after 70 steps the confirm key
			// returns to area selection.
			fallingObjects.removeAllElements();
			stateTicks++;
			if (stateTicks == 1) {
				data.playBgm(10);
			}
			if (70 < stateTicks && canvas.isKeyPressed(1048576)) {
				formManager.changeForm(data.selectAreaForm);
			}
		} else if (state == 4) {
			// The result counts resultTotal into score a quarter at a time, as update does with
			// pendingScore; 6900 moves 1725, then 1293, and so on. countDoneTicks counts the steps
			// after the total reaches 0 and times the new-record blink. From step 40 fillProgress
			// climbs to 8, from 48 scrollProgress climbs to 47, and from 65 rewardBlinkTicks runs.
			stageCompleteTicks++;
			if (resultTotal <= 0) {
				countDoneTicks++;
			}
			int step = resultTotal / 4;
			if (step == 0) {
				if (resultTotal > 0) {
					step = 1;
				} else {
					step = -1;
				}
			}
			if (resultTotal != 0) {
				resultTotal -= step;
				score = step + score;
			}
			if (stageCompleteTicks >= 65) {
				rewardBlinkTicks++;
			}
			if (stageCompleteTicks >= 40 && fillProgress < 8) {
				fillProgress++;
			}
			if (stageCompleteTicks >= 48 && scrollProgress < 47) {
				scrollProgress++;
			}
			// Confirm goes to the ending when allCleared is set, after unlocking both extras and
			// storing flag 4096. Otherwise it goes to stage selection before stage 11 and to area
			// selection after it.
			if (canvas.isKeyPressed(1048576)) {
				if (allCleared) {
					data.unlockExtra(1);
					data.unlockExtra(2);
					data.setFlag(4096);
					try {
						data.save();
						data.save();
					} catch (Exception e) {}
					formManager.changeForm(data.endingForm);
				} else if (stageIndex < 11) {
					formManager.changeForm(data.selectStageForm);
				} else if (stageIndex == 11) {
					formManager.changeForm(data.selectAreaForm);
				}
			}
		}
		return true;
	}

	/**
	 * Starts a fade to black. update switches to state 4 after 20 steps and fades back in over 20
	 * more. Soft-key label 0 is shown on both keys in the meantime.
	 */
	private void startFadeOut() {
		fadeState = 1;
		fadeTick = 0;
		fadeNext = 4;
		switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[0]);
	}

	private static boolean isPaused() {
		return paused;
	}

	/**
	 * Clears the low 16 bits before delegating; for example, 0x12345 becomes 0x10000. setSetting
	 * masks the same way.
	 */
	@Override
	public final int getSetting(int setting, int track) {
		return super.getSetting(~0xffff & setting, track);
	}

	/**
	 * Recomputes viewWidth and viewBottom on every frame for update's bounds checks, and snapshots
	 * frameCount into tick. It draws the area background and the current state's screen, then lays
	 * the fade overlay on top of everything.
	 */
	@Override
	public final void render(Graphics g) {
		super.render(g);
		viewWidth = gameView.getWidth() - GameForm.offsetX;
		GameForm.viewBottom = gameView.getHeight() - offsetY;
		try {
			drawPass = 1;
			tick = frameCount;
			data.sprites.drawFrame(g, 0.0F, 0.0F, 1, areaIndex);
			// Aiming screen. The arrow appears only for aims that pass the same limits onTouch
			// checks before launching. Touch id 27, over the field below y 54, feeds onTouch's
			// aiming.
			if (this.state == 0) {
				if (!dragging) {
					if (bigHealthMode) {
						data.sprites.drawFrame(g, restPos[0], restPos[1], 0, 3);
					} else {
						data.sprites.drawFrame(g, restPos[0], restPos[1], 0, areaIndex);
					}
				} else if (bigHealthMode) {
					data.sprites.drawFrame(g, restPos[0], restPos[1], 114, health);
				} else {
					switch (areaIndex) {
						case 0:
							AppData.drawAnimation(g, restPos[0], restPos[1], data.sprites.animations[97], data.sprites.images[125], health);
							break;
						case 1:
							AppData.drawAnimation(g, restPos[0], restPos[1], data.sprites.animations[97], data.sprites.images[121], health);
							break;
						case 2:
							AppData.drawAnimation(g, restPos[0], restPos[1], data.sprites.animations[97], data.sprites.images[123], health);
							break;
						default:
							break;
					}
				}
				for (int i = 0; i < blocks.size(); i++) {
					Block block = blocks.get(i);
					block.tier = areaIndex;
					block.draw(g);
				}
				// aiming arrow
				if (velocity[0] >= -6.7F && velocity[1] >= 2.0F) {
					g.setColor(Graphics.rgb(60, 100, 200));
					// The tip is six steps of launch velocity from the ball; velocity (0, 7) puts
					// it 42 px above. Two 20 px arms at ±30° (π/6) run from the tip back toward
					// the ball, forming the arrowhead.
					float tipX = ballPos[0] - velocity[0] * 6.0F;
					float tipY = ballPos[1] - velocity[1] * 6.0F;
					if (dragging) {
						g.drawLine(touchX, touchY, tipX, tipY);
					}
					Point tip = new Point((int) tipX, (int) tipY);
					double radians = Math.toRadians(angle);
					float x1 = (float) (tip.x + 20.0 * Math.cos(radians - 0.5235987755982988));
					float y1 = (float) (tip.y + 20.0 * Math.sin(radians - 0.5235987755982988));
					if (dragging) {
						g.drawLine(tip.x, tip.y, x1, y1);
					}
					float x2 = (float) (tip.x + 20.0 * Math.cos(0.5235987755982988 + radians));
					double tipYd = tip.y;
					float y2 = (float) (Math.sin(radians + 0.5235987755982988) * 20.0 + tipYd);
					if (dragging) {
						g.drawLine(tip.x, tip.y, x2, y2);
					}
				}
				GameView.addTouchArea(g, 27, 0, 54, viewWidth, GameForm.viewBottom);
				if (hasBattery && health > 0) {
					data.sprites.drawFrame(g, paddlePos[0], paddlePos[1], 61, tick / 2 % 3);
				}
				for (int i = 0; i < kairokuns.size(); i++) {
					kairokuns.get(i).draw(g);
				}
				drawHud(g);
				// Before the first drag: after a lost life, the retry banner with the hurt sprite;
				// otherwise the stage intro with the area and stage numbers and the idle sprite.
				if (!dragging) {
					if (retryFlag) {
						data.sprites.draw(g, viewWidth / 2, 190.0F, 66);
						data.drawCharacter(g, ballPos[0], (int) (ballPos[1] - 8.0F - 3.0F - tick / 8 % 2), hurtSpriteId);
					} else {
						data.drawCharacter(g, ballPos[0], (int) (ballPos[1] - 8.0F - 3.0F - tick / 8 % 2), idleSpriteId);
						data.sprites.draw(g, viewWidth / 2, 130.0F, 32);
						data.drawNumber(g, 15, areaIndex + 1, viewWidth / 2 - 20, 190, -3, 4);
						data.systemResources.drawFrame(g, viewWidth / 2 - 20, 190.0F, 15, 10);
						data.drawNumber(g, 15, stageIndex + 1, viewWidth / 2 + 20, 190, -10, 1);
						data.sprites.drawFrame(g, viewWidth / 2, 285.0F, 30, tick / 11 % 2);
					}
				}
			}
			if (this.state == 1) {
				// red warning flash
				if (blinkState != -1 && !paused) {
					int alpha = Graph.interpolate(0, 128, 20, blinkTick, 0);
					if (blinkState == 1) {
						alpha = Graph.interpolate(0, 55, 20, blinkTick, 0);
					} else if (blinkState == 2) {
						alpha = Graph.interpolate(55, 0, 20, blinkTick, 0);
					}
					if (alpha != 0) {
						g.setBlend(1, alpha, 255 - alpha);
						g.setColor(255, 0, 0);
						g.fillRect(0.0F, 0.0F, gameView.getWidth(), gameView.getHeight());
						g.setBlend(0, 255, 0);
					}
				}
				drawHud(g);
				// The death animation uses deathTicks as its frame and stops after 17, the same
				// count at which updateGame starts the fall.
				if (health <= 0) {
					if (deathTicks < 18) {
						switch (areaIndex) {
							case 0:
								AppData.drawAnimation(g, paddlePos[0], paddlePos[1], data.sprites.animations[98], data.sprites.images[126], deathTicks);
								break;
							case 1:
								AppData.drawAnimation(g, paddlePos[0], paddlePos[1], data.sprites.animations[98], data.sprites.images[122], deathTicks);
								break;
							case 2:
								AppData.drawAnimation(g, paddlePos[0], paddlePos[1], data.sprites.animations[98], data.sprites.images[124], deathTicks);
								break;
							default:
								break;
						}
					}
				} else if (bigHealthMode) {
					data.sprites.drawFrame(g, paddlePos[0], paddlePos[1], 114, health);
				} else {
					switch (areaIndex) {
						case 0:
							AppData.drawAnimation(g, paddlePos[0], paddlePos[1], data.sprites.animations[97], data.sprites.images[125], health);
							break;
						case 1:
							AppData.drawAnimation(g, paddlePos[0], paddlePos[1], data.sprites.animations[97], data.sprites.images[121], health);
							break;
						case 2:
							AppData.drawAnimation(g, paddlePos[0], paddlePos[1], data.sprites.animations[97], data.sprites.images[123], health);
							break;
						default:
							break;
					}
				}
				for (int i = 0; i < blocks.size(); i++) {
					Block block = blocks.get(i);
					block.tier = areaIndex;
					block.draw(g);
				}
				for (int i = 0; i < blockEffects.size(); i++) {
					blockEffects.get(i).draw(g);
				}
				// In enemyMode a popup shows its counted value times the kairokun count, moving
				// toward it as update counts; otherwise it shows the block height.
				for (int i = fallingRewards.size() - 1; i >= 0; i--) {
					int[] popup = (int[]) fallingRewards.elementAt(i);
					if (Kairokun.enemyMode) {
						int multiplied = popup[4] * kairokunCount;
						data.drawNumber(g, 29, Graph.interpolate(popup[2] / 2, multiplied, 5, popup[3], 80), popup[0] + 13,
								popup[1] - Graph.interpolate(0, 10, 10, popup[3], 80), -10, 2);
					} else {
						data.drawNumber(g, 28, popup[2], popup[0] + 13, popup[1] - Graph.interpolate(0, 10, 10, popup[3], 80), 1, 2);
					}
				}
				for (int i = 0; i < fallingObjects.size(); i++) {
					((Fallingobject) fallingObjects.elementAt(i)).draw(g);
				}
				if (chainActive) {
					// The badge x is clamped to 40..185 so the chain badge stays on screen near
					// walls.
					if (bonusX >= 185.0F) {
						bonusX = 185.0F;
					} else if (bonusX <= 40.0F) {
						bonusX = 40.0F;
					}
					data.sprites.drawFrame(g, bonusX, bonusY, 62, tick / 2 % 5);
					data.drawNumber(g, 16, chainCount - 1, (int) bonusX, (int) bonusY, -5, 4);
					data.sprites.draw(g, bonusX, bonusY, 45);
					if (chainCount - 1 < 10) {
						data.sprites.drawFrame(g, bonusX, bonusY, 63, tick / 2 % 5);
					} else if (10 <= chainCount - 1) {
						data.sprites.drawFrame(g, bonusX, bonusY, 64, tick / 2 % 5);
					}
				}
				if (timeLeft <= 0) {
					data.sprites.draw(g, viewWidth / 2, 190.0F, 88);
				}
				// The paddle touch area (id 25) exists only while time and health remain and the
				// game is not paused, so onTouch gets no paddle moves otherwise.
				if (timeLeft > 0 && health > 0 && !paused) {
					GameView.addTouchArea(g, 25, 0, 54, viewWidth, GameForm.viewBottom);
				}
				for (int i = 0; i < kairokuns.size(); i++) {
					Kairokun kairokun = kairokuns.get(i);
					kairokun.draw(g);
					int touchLeft = (int) (kairokun.position[0] - kairokun.size * 3);
					int touchTop = (int) (kairokun.position[1] - kairokun.size * 3);
					if (!Kairokun.enemyMode) {
						GameView.addTouchArea(g, 5, touchLeft, touchTop, 54, 57, 18, TouchOption.create(1));
					}
				}
				// Shows the board bonus boardIndex × 500, the same amount updateGame adds when the
				// 40-step wait ends.
				if (waitingNext) {
					data.sprites.drawFrame(g, viewWidth / 2, 170.0F, 102, boardIndex - 1);
					data.sprites.draw(g, viewWidth / 2, 180.0F, 101);
					data.drawNumber(g, 16, boardIndex * 500, viewWidth / 2 + 15, 208, -4, 4);
					data.sprites.draw(g, viewWidth / 2 + 15, 210.0F, 100);
					if (data.areas[areaIndex].stages[stageIndex].tileMap.length == boardIndex + 1) {
						data.sprites.drawFrame(g, viewWidth / 2, 170.0F, 109, boardIndex - 1);
					}
				}
				if (hasBattery && health > 0) {
					data.sprites.drawFrame(g, paddlePos[0], paddlePos[1], 61, tick / 2 % 3);
				}
				if (paused) {
					data.sprites.draw(g, screenWidth / 2, 110.0F, 17);
					data.sprites.drawFrame(g, viewWidth / 2 - 60, 200.0F, 55, 0);
					data.sprites.drawFrame(g, viewWidth / 2 + 60, 200.0F, 55, 3);
					GameView.addTouchArea(g, 4, viewWidth / 2 - 60, 200, data.sprites.animations[55], 0, 20, TouchOption.create().setMargins(10, 10, 10, 10));
					GameView.addTouchArea(g, 4, viewWidth / 2 + 60, 200, data.sprites.animations[55], 0, 22, TouchOption.create().setMargins(10, 10, 10, 10));
				}
			}
			if (this.state == 2) {
				if (bigHealthMode) {
					data.sprites.drawFrame(g, restPos[0], restPos[1], 114, health);
				} else {
					data.sprites.drawFrame(g, paddlePos[0], paddlePos[1], 0, areaIndex);
				}
				for (int i = 0; i < blocks.size(); i++) {
					Block block = blocks.get(i);
					block.tier = areaIndex;
					block.draw(g);
				}
				drawHud(g);
				data.sprites.drawFrame(g, screenWidth / 2 + 60, 210.0F, 23, tick % 30);
				data.sprites.drawFrame(g, screenWidth / 2 - 60, 210.0F, 65, tick % 30);
				data.sprites.drawFrame(g, screenWidth / 2 - 60, 210.0F, 24, tick % 30);
				data.sprites.drawFrame(g, screenWidth / 2, 50.0F, 15, 0);
				for (int i = 0; i < kairokuns.size(); i++) {
					kairokuns.get(i).draw(g);
				}
				// Announces the 5000 alert bonus that updateGame added on leaving the last board.
				if (Kairokun.alert) {
					g.setColor(Graphics.rgb(255, 255, 255));
					g.drawOutlinedString("\u5f00\u7f57" + ralrarexMax + "\u5956\u52b1\u3000+5000Kcal", 120.0F, 54.0F,
							Graphics.rgb(32, 158, 219), 2);
				}
				GameView.addTouchArea(g, 4, 0, 0, viewWidth, GameForm.viewBottom);
			} else if (this.state == 3) {
				if (bigHealthMode) {
					data.sprites.drawFrame(g, restPos[0], restPos[1], 114, health);
				} else {
					data.sprites.drawFrame(g, paddlePos[0], paddlePos[1], 0, areaIndex);
				}
				for (int i = 0; i < blocks.size(); i++) {
					Block block = blocks.get(i);
					block.tier = areaIndex;
					block.draw(g);
				}
				for (int i = 0; i < fallingObjects.size(); i++) {
					((Fallingobject) fallingObjects.elementAt(i)).draw(g);
				}
				drawHud(g);
				data.sprites.drawFrame(g, screenWidth / 2, 50.0F, 14, 0);
				data.sprites.drawFrame(g, screenWidth / 2 + 60, 210.0F, 22, tick % 15);
				data.sprites.drawFrame(g, screenWidth / 2 - 60, 250.0F, 22, tick % 15);
				data.drawPortrait(g, screenWidth / 2, 224 - tick / 10 % 2, bonusSpriteId);
				data.sprites.drawFrame(g, screenWidth / 2, 250.0F, 21, tick % 30);
				GameView.addTouchArea(g, 4, 0, 0, viewWidth, GameForm.viewBottom);
			}
			if (this.state == 4) {
				Area area = data.areas[areaIndex];
				// stageSpriteId 64 marks a first clear, as chosen in onEnter while the stage was
				// still visible.
				if (stageSpriteId == 64 && stageCompleteTicks >= 75) {
					data.sprites.drawFrame(g, screenWidth / 2 + 80, 250.0F, 23, tick % 30);
					data.sprites.drawFrame(g, screenWidth / 2 - 80, 240.0F, 65, tick % 30);
				}
				// On the area's last stage the first time, the tally shows up to step 100 and the
				// area frame from step 101.
				if (area.stages[stageIndex].index == 11 && lastStageReached) {
					if (stageCompleteTicks <= 100) {
						data.sprites.drawFrame(g, 120.0F, 5.0F, 58, 0);
						data.drawNumber(g, 11, score, 120, 35, -2, 2);
						g.setColor(Graphics.rgb(255, 255, 255));
						g.drawOutlinedString("\u5361\u8def\u91cc", 30.0F, 75.0F, Graphics.rgb(32, 158, 219), 1);
						g.drawOutlinedString("\u65f6\u95f4\u5956\u52b1", 30.0F, 95.0F, Graphics.rgb(32, 158, 219), 1);
						g.drawOutlinedString("\u661f\u661f\u5956\u52b1", 30.0F, 115.0F, Graphics.rgb(32, 158, 219), 1);
						g.drawOutlinedString("\u83b7\u5f97\u786c\u5e01", 30.0F, 135.0F, Graphics.rgb(32, 158, 219), 1);
						// blinkCounter rises in render on each frame where countDoneTicks / 10 is
						// odd. After 30 such frames, the new-record badge stops blinking and stays
						// on.
						if (resultTotal <= 0) {
							if (blinkCounter < 30) {
								if (newRecord) {
									data.sprites.drawFrame(g, 150.0F, 0.0F, 103, countDoneTicks / 10 % 2);
								}
								if (countDoneTicks / 10 % 2 == 1) {
									blinkCounter++;
								}
							} else if (30 <= blinkCounter && newRecord) {
								data.sprites.drawFrame(g, 150.0F, 0.0F, 103, 1);
							}
						}
						if (stageCompleteTicks >= 15) {
							data.drawNumber(g, 20, bonusScore, 210, 75, 1, 4);
							data.drawNumber(g, 20, timeLeft * 100, 210, 95, 1, 4);
							data.drawNumber(g, 20, lineCount * 500, 210, 115, 1, 4);
							data.drawNumber(g, 20, itemTally, 210, 135, 1, 4);
						}
					}
					if (stageCompleteTicks >= 101) {
						data.sprites.drawFrame(g, viewWidth / 2, 25.0F, 42, areaIndex);
					}
				} else {
					data.sprites.drawFrame(g, 120.0F, 5.0F, 58, 0);
					data.drawNumber(g, 11, score, 120, 35, -2, 2);
					g.setColor(Graphics.rgb(255, 255, 255));
					g.drawOutlinedString("\u5361\u8def\u91cc", 30.0F, 75.0F, Graphics.rgb(32, 158, 219), 1);
					g.drawOutlinedString("\u65f6\u95f4\u5956\u52b1", 30.0F, 95.0F, Graphics.rgb(32, 158, 219), 1);
					g.drawOutlinedString("\u661f\u661f\u5956\u52b1", 30.0F, 115.0F, Graphics.rgb(32, 158, 219), 1);
					g.drawOutlinedString("\u83b7\u5f97\u786c\u5e01", 30.0F, 135.0F, Graphics.rgb(40, 175, 148), 1);
					if (resultTotal <= 0) {
						if (blinkCounter < 30) {
							if (newRecord) {
								data.sprites.drawFrame(g, 150.0F, 0.0F, 103, countDoneTicks / 10 % 2);
							}
							if (countDoneTicks / 10 % 2 == 1) {
								blinkCounter++;
							}
						} else if (30 <= blinkCounter && newRecord) {
							data.sprites.drawFrame(g, 150.0F, 0.0F, 103, 1);
						}
					}
					if (stageCompleteTicks >= 15) {
						data.drawNumber(g, 20, bonusScore, 210, 75, 1, 4);
						data.drawNumber(g, 20, timeLeft * 100, 210, 95, 1, 4);
						data.drawNumber(g, 20, lineCount * 500, 210, 115, 1, 4);
						data.drawNumber(g, 23, itemTally, 210, 135, 1, 4);
					}
				}
				if (stageCompleteTicks <= 45) {
					data.sprites.drawFrame(g, viewWidth / 2, 140.0F, 44, 0);
				}
				if (stageCompleteTicks >= 46) {
					data.sprites.drawFrame(g, viewWidth / 2, 140.0F, 44, lineCount);
				}
				if (stageCompleteTicks <= 74) {
					AppData.drawAnimation(g, 200, 305, data.sprites.animations[2], data.sprites.images[16], 5);
					data.drawPortrait(g, 35, 305 - tick / 8 % 2, 6);
					data.sprites.drawFrame(g, 35.0F, 331.0F, 48, tick / 11 % 2);
				}
				if (stageCompleteTicks >= 40) {
					data.sprites.drawFrame(g, 200.0F, 305.0F, 67, fillProgress);
				}
				if (stageCompleteTicks >= 46) {
					// Integer projectile motion with vertical speed +1 per frame. From y 300 at
					// -14, it peaks at 195 after 14 frames and reaches 315 after 30, past 305.
					// That ends the arc and shows the rank panel, with a full-screen touch area
					// from step 111.
					if (animY <= 305) {
						animX += velocityX;
						animY += velocityY;
						velocityY++;
						animPosX += animVelX;
						animPosY += animVelY;
						animVelY++;
						if (allCleared) {
							flyPosX += flyVelX;
							flyPosY += flyVelY;
							flyVelY++;
							data.sprites.drawFrame(g, flyPosX, flyPosY, 51, tick / 3 % 8);
						}
						data.sprites.draw(g, animPosX, animPosY, 111);
					} else {
						if (allCleared) {
							if (scrollProgress != 47) {
								data.sprites.drawFrame(g, 35.0F, 335.0F, 54, scrollProgress / 3 % data.sprites.animations[54].getFrameCount());
							} else {
								data.drawPortrait(g, 35, 305 - tick / 10 % 2, rewardSpriteId);
								data.sprites.drawFrame(g, 35.0F, 331.0F, 52, rewardBlinkTicks / 11 % 2);
							}
						} else if (stageCompleteTicks >= 75) {
							data.drawPortrait(g, 35, 305 - tick / 10 % 2, rewardSpriteId);
							data.sprites.drawFrame(g, 35.0F, 331.0F, 49, rewardBlinkTicks % 30);
						}
						data.sprites.drawFrame(g, 120.0F, 290.0F, 50, tick / 11 % 2);
						data.sprites.draw(g, 120.0F, 215.0F, 110);
						g.setColor(Graphics.rgb(255, 255, 255));
						data.systemResources.drawFrame(g, 92.0F, 242.0F, 32, rank - 1);
						g.drawOutlinedString(Stage.levelNames[rank], 107.0F, 246.0F, Graphics.rgb(0, 0, 0), 1);
						data.drawPortrait(g, 213, 300 - tick / 10 % 2, stageSpriteId);
						data.systemResources.drawFrame(g, animX + 2, animY + 13, 12, 10);
						data.systemResources.drawFrame(g, animX + 12, animY + 13, 12, coinBonus);
						if (stageCompleteTicks >= 111) {
							GameView.addTouchArea(g, 4, 0, 0, viewWidth, GameForm.viewBottom);
						}
					}
					data.sprites.drawFrame(g, animX - 3, animY, 26, tick / 3 % 7);
				}
			}
			// fade between states
			if (fadeState != -1) {
				int alpha;
				// fadeState 1 darkens and 2 lightens, with alpha taken from fadeTick, which update
				// advances to 20.
				if (fadeState == 1) {
					alpha = Graph.interpolate(0, 255, 20, fadeTick, 0);
				} else {
					alpha = Graph.interpolate(255, 0, 20, fadeTick, 0);
				}
				if (alpha != 0) {
					g.setBlend(1, alpha, 255 - alpha);
					g.setColor(0, 0, 0);
					g.fillRect(0.0F, 0.0F, gameView.getWidth(), gameView.getHeight());
					g.setBlend(0, 255, 0);
				}
			}
		} catch (Exception exception) {
			throw exception;
		}
	}

	/**
	 * Starts a stage from the SelectStageForm selection. It reloads sprites, reads the area, stage
	 * and three coin options, and resets every score, chain and animation field. It lays out board
	 * 0 the way buildBoard does, but with false as the fifth constructor argument. It sets lives
	 * and time from the stage, picks random sprite ids and calls resetRound.
	 */
	@Override
	public final boolean onEnter() throws IOException {
		super.onEnter();
		if (data.sprites != null) {
			data.sprites.release();
		}
		data.sprites = new ResourceManager().initialize();
		data.sprites.load(RecordStore.read(1, 2));
		AppData.setupResources(data.sprites);
		baseWidth = 100;
		baseHeight = 120;
		baseX = 100;
		this.baseY = 120;
		app.applySetting(data.saveData.values[13]);
		screenWidth = gameView.getWidth();
		screenHeight = gameView.getHeight();
		areaIndex = SelectStageForm.areaIndex;
		// BGM follows the area: 1 for area 1, 2 for area 2, 0 otherwise.
		int areaSound = areaIndex == 1 ? 1 : 0;
		int areaSetting = areaIndex == 2 ? 2 : areaSound;
		data.playBgm(areaSetting);
		data.selectStageForm.clearPending();
		if (baseCounter == 1) {
			baseCounter = 0;
			canvas.clearKeys();
		}
		stageIndex = SelectStageForm.selectedStage;
		hardMode = SelectStageForm.coin1Active;
		extraMode = SelectStageForm.coin2Active;
		bigHealthMode = SelectStageForm.coin3Active;
		newRecord = false;
		fadeState = -1;
		idleSpriteId = -1;
		hurtSpriteId = -1;
		rewardSpriteId = -1;
		bonusSpriteId = -1;
		stageSpriteId = -1;
		bonusCounter = 0;
		allCleared = false;
		lastStageReached = false;
		// extraMode lowers the gauge max to 3; drawHud uses the same 3 or 4 to show the full-gauge
		// effect.
		if (extraMode) {
			ralrarexMax = 3;
			ralrarexGauge = 0;
			Kairokun.alert = false;
		} else {
			ralrarexMax = 4;
			ralrarexGauge = 0;
			Kairokun.alert = false;
		}
		frameCount = 0;
		chainReached = false;
		hitScore = false;
		hitLine = false;
		hitTime = false;
		hitItem = false;
		shuffleTrigger = false;
		hitOther = false;
		paused = false;
		retryFlag = false;
		pickupHit = false;
		dropCaught = false;
		dropHarmful = false;
		resultTotal = 0;
		bonusScore = 0;
		score = 0;
		pendingScore = 0;
		displayPoints = 0;
		remainingBlocks = 0;
		lastBlockX = 0.0F;
		lastBlockY = 0.0F;
		lineCount = 0;
		maxChain = 0;
		animX = 200;
		animY = 300;
		velocityX = -3;
		velocityY = -14;
		animPosX = 200;
		animPosY = 300;
		animVelX = -3;
		animVelY = -17;
		flyPosX = 200;
		flyPosY = 300;
		flyVelX = -6;
		flyVelY = -14;
		itemTally = 0;
		coinBonus = 0;
		shuffleRequested = false;
		hasSpecialBlock = false;
		boardIndex = 0;
		waitTicks = 0;
		waitingNext = false;
		tookDamage = false;
		Area area = data.areas[areaIndex];
		stageValue = area.stages[stageIndex].cellY;
		comboIndex = 0;
		// Lives come from cellX and the time in seconds from cellH; the result's rank later
		// compares the remaining lives with cellX.
		lives = area.stages[stageIndex].cellX;
		timeLeft = maxTime = area.stages[stageIndex].cellH;
		timeLeftMs = maxTime * 1000;
		fallingObjects.removeAllElements();
		blocks.clear();
		blockEffects.clear();
		emptySlotList.clear();
		int cell = 0;
		int left = (screenWidth - 234) / 2;
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 5; row++) {
				cellPositions[cell][0] = col * 26 + left;
				cellPositions[cell][1] = row * 26 + 54;
				cell++;
				if (AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col] < 0) {
					emptySlotList.add(Integer.valueOf(cell - 1));
				} else {
					if (AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col] == 4) {
						hasSpecialBlock = true;
					}
					blocks.add(new Block(AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col], areaIndex, cell - 1, false, false,
							new RectF(col * 26 + left, row * 26 + 54, (col + 1) * 26 + left, (row + 1) * 26 + 54)));
					blockEffects.add(new BlockEffect(AppData.stageMaps[areaIndex][stageIndex][boardIndex][row][col], areaIndex, cell - 1, false, false,
							new RectF(col * 26 + left, row * 26 + 54, (col + 1) * 26 + left, (row + 1) * 26 + 54)));
				}
			}
		}
		for (int i = 0; i < blocks.size(); i++) {
			if (blocks.get(i).kind < 4) {
				remainingBlocks++;
			}
		}
		// A battery lasts 10 seconds.
		powerDuration = 10;
		powerTimeLeft = 10;
		powerTimeLeftMs = powerDuration * 1000;
		tickMs = 0;
		boardIndex++;
		idleSpriteId = Util.nextRandom(17);
		rewardSpriteId = Util.nextRandom(4) + 24;
		bonusSpriteId = Util.nextRandom(3) + 31;
		if (area.stages[stageIndex].visible) {
			stageSpriteId = 64;
		} else {
			stageSpriteId = Util.nextRandom(4) + 60;
		}
		resetRound();
		return true;
	}

	/**
	 * Id 25 centres the 73 px paddle on the touch (evt.x - 36). Actions 4 and 7 clamp it to
	 * 0..viewWidth - 73, and action 0 does not clamp. For example, with viewWidth 240, x 230 gives
	 * 194, and 194 + 73 > 240 clamps it to 167.
	 */
	@Override
	public final boolean onTouch(TouchEvent evt) {
		boolean unhandled = false;
		if (evt.option.id == 25) {
			int action = evt.action;
			int group = evt.option.group;
			switch (action) {
				case 0:
					paddlePos[0] = evt.x - 36;
					break;
				case 4:
					paddlePos[0] = evt.x - 36;
					if (paddlePos[0] < 0.0F) {
						paddlePos[0] = 0.0F;
					} else if (paddlePos[0] + 73.0F > viewWidth) {
						paddlePos[0] = viewWidth - 73;
					}
					break;
				case 7:
					paddlePos[0] = evt.x - 36;
					if (paddlePos[0] < 0.0F) {
						paddlePos[0] = 0.0F;
					} else if (paddlePos[0] + 73.0F > viewWidth) {
						paddlePos[0] = viewWidth - 73;
					}
					break;
				default:
					break;
			}
		} else if (evt.option.id == 27) {
			int action = evt.action;
			int group = evt.option.group;
			// Id 27 aiming: action 7 records the touch and drag delta, starts a drag when the
			// touch lies within 40 px of the ball on both axes, and clears launched. Release
			// actions 1, 3 and 6 launch only when velocity[0] ≥ -6.7 and velocity[1] ≥ 2, so the
			// kairokun moves up at least 2 per step; otherwise the drag is cancelled.
			switch (action) {
				case 1:
				case 3:
				case 6:
					if (dragging) {
						if (velocity[0] >= -6.7F && velocity[1] >= 2.0F) {
							launched = true;
						} else {
							launched = false;
							dragging = false;
						}
					}
					break;
				case 7:
					touchX = evt.x;
					touchY = evt.y;
					dragX = evt.dx;
					dragY = evt.dy;
					if (ballPos[0] - 40.0F < touchX && touchX < ballPos[0] + 40.0F) {
						if (ballPos[1] - 40.0F < touchY && touchY < ballPos[1] + 40.0F) {
							dragging = true;
						}
					} else if (ballPos[1] - 40.0F < touchY && touchY < ballPos[1] + 40.0F && ballPos[0] - 40.0F < touchX && touchX < ballPos[0] + 40.0F) {
						dragging = true;
					}
					launched = false;
					break;
				default:
					break;
			}
		} else {
			unhandled = true;
		}
		// Returns true for touch ids this form does not handle.
		return unhandled;
	}

	public final void resetCounters() {
		timerB = Integer.MAX_VALUE;
		timerA = Integer.MAX_VALUE;
	}

	@Override
	public final void setSetting(int setting, int track) {
		super.setSetting(~0xffff & setting, track);
	}

	/**
	 * One 50 ms step. pendingScore moves a quarter per step into displayPoints, or 1 once less
	 * than 4 remains; 100 moves as 25, 18, 14, 10, 8, 6, 4, 3, 3, 2 and then 1 per step. A
	 * negative remainder counts down the same way.
	 */
	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean keepRunning = true;
		super.update();
		frameCount = (frameCount + 1) % Integer.MAX_VALUE;
		// count pending points into the displayed score
		int step = pendingScore / 4;
		if (step == 0) {
			if (pendingScore > 0) {
				step = 1;
			} else {
				step = -1;
			}
		}
		if (pendingScore != 0) {
			pendingScore -= step;
			displayPoints = step + displayPoints;
		}
		// Popups age one step at a time and are removed after age 20. In enemyMode each one's
		// value is counted into popup[4] by the same quarter rule.
		for (int k = fallingRewards.size() - 1; k >= 0; k--) {
			int[] popup = (int[]) fallingRewards.elementAt(k);
			popup[3]++;
			if (popup[3] > 20) {
				fallingRewards.removeElementAt(k);
			}
			if (Kairokun.enemyMode) {
				int popupStep = popup[2] / 4;
				if (popupStep == 0) {
					if (popup[2] > 0) {
						popupStep = 1;
					} else {
						popupStep = -1;
					}
				}
				if (popup[2] != 0) {
					popup[2] -= popupStep;
					popup[4] = popupStep + popup[4];
				}
			}
		}
		// While fading, updateGame does not run. After 20 darkening steps the state becomes
		// fadeNext, but enterState skips the labels because fadeState is 2. After 20 lightening
		// steps fadeState returns to -1, enterState applies the new state's labels, and update
		// returns false for that step.
		if (fadeState != -1) {
			if (++fadeTick > 20) {
				fadeTick = 0;
				if (fadeState == 1) {
					fadeState = 2;
					setState(fadeNext);
					fadeNext = -1;
				} else {
					fadeState = -1;
					enterState(state);
					keepRunning = false;
				}
			}
		} else {
			// The warning blink toggles between 1 and 2 each time blinkTick passes 20, and stops
			// when timeLeft reaches 0.
			if (blinkState != -1) {
				if (timeLeft == 0) {
					blinkState = -1;
				}
				if (++blinkTick > 20) {
					if (blinkCount < 2) {
						blinkCount++;
						blinkTick = 0;
					}
					if (blinkState == 1) {
						blinkState = 2;
					} else if (blinkState == 2) {
						blinkState = 1;
					}
				}
			}
			updateGame();
		}
		return keepRunning;
	}

	@Override
	public final boolean allowsBack() {
		return true;
	}

	/**
	 * Releases the sprite set that onEnter loaded; the next onEnter loads it again.
	 */
	@Override
	public final boolean onExit() {
		super.onExit();
		if (data.sprites != null) {
			data.sprites.release();
		}
		data.sprites = null;
		return true;
	}

	/**
	 * Replaces the offscreen buffer with one the size of the view and clears it to black. It sets
	 * the cache fields to -1 so nothing cached from the old buffer is reused, then resets the
	 * timers.
	 */
	public final void createBuffer() {
		if (data.bufferImage != null) {
			data.bufferGraphics.release();
			data.bufferImage.dispose();
		}
		data.bufferImage = Image.create(gameView.getWidth(), gameView.getHeight());
		data.bufferGraphics = data.bufferImage.getGraphics();
		cacheB = -1;
		cacheC = -1;
		cacheF = -1L;
		cacheD = -1;
		cacheE = -1;
		cacheA = -1;
		Graphics g = data.bufferGraphics;
		g.setColor(Graphics.rgb(0, 0, 0));
		g.fillRect(0.0F, 0.0F, data.bufferImage.getWidth(), data.bufferImage.getHeight());
		resetCounters();
	}

	@Override
	public String toString() {
		return "GameForm:" + state + "," + debugCounter + "," + drawPass;
	}
}
