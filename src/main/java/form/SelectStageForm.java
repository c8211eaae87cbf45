/*
 * Shows the stage-selection screen for one area: tab 0 is a 3×4 grid of stage buttons with three
 * buttons along the bottom, and tab 1 shows details for the chosen stage, with three coin-bought
 * items and an enter button. Each frame, render registers touch areas whose codes carry a kind in
 * the high 16 bits and a value in the low bits, using the same kinds that getSetting and
 * setSetting switch on: 0xd0000 for the stage, 0xe0000 for a coin, 0xf0000 for the record and
 * 0x110000 for enter. update handles the weekly score reset, one-time dialogs, soft keys and tab
 * changes, and starts the game. Static fields share the selection with other forms, and onEnter
 * must run before render or update because it sets area, touchView, the screen size and
 * data.resource.
 */
package form;

import data.EventString;

import game.Area;
import game.Stage;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.io.RecordStore;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.GameView;

/**
 * 选择关卡游戏界面.
 * 
 */
public class SelectStageForm extends MyFormBase {
	/** 显示活动信息标志 */
	public static boolean showEvent;
	/** 选择关卡区域ID */
	public static int areaIndex;
	/** 选择关卡编号ID */
	public static int selectedStage;
	/** 选择关卡编号 */
	public int stageNumber;
	/** 选择硬币ID */
	public static int coinSlot;
	/** 记录位置ID */
	public static int recordSlot;
	/** 进入位置ID */
	public static int enterSlot;
	/** 第1个硬币选择标志.
	 * 选中值为true, 没选中为false */
	public static boolean coin1Active;
	/** 第1个硬币购买标志.
	 * 0为关闭硬币，1为使用硬币. */
	public int coin1Bought;
	/** 第1个硬币购买后经过的帧数 */
	public int coin1Timer;
	/** 第2个硬币选择标志.
	 * 选中值为true, 没选中为false */
	public static boolean coin2Active;
	/** 第2个硬币购买标志.
	 * 0为关闭硬币，1为使用硬币. */
	public int coin2Bought;
	/** 第2个硬币购买后经过的帧数 */
	public int coin2Timer;
	/** 第3个硬币选择标志.
	 * 选中值为true, 没选中为false */
	public static boolean coin3Active;
	/** 第3个硬币购买标志.
	 * 0为关闭硬币，1为使用硬币. */
	public int coin3Bought;
	/** 第3个硬币购买后经过的帧数 */
	public int coin3Timer;
	/** 当前区域数据 */
	private Area area;
	/** 信息窗口显示中标记 */
	public boolean infoShown;
	/** 硬币被使用过标记 */
	private boolean coinUsed;
	/** 当前标签页编号(0:关卡一览, 1:关卡详情) */
	private int tab;

	/** 各标签页切换时传给setSetting的设定索引 */
	private static final int[][] tabMusic = {
		{ 1, 5 },
		{ 1, 6 }
	};

	/** 运行次数，每次运行该值就+1 */
	public int frameCount;
	/** 动画用帧计数 */
	private int tick;

	/**
	 * Set to zero on each onEnter.
	 */
	private int scrollPos;
	/** 本机的画面宽度 */
	private int screenWidth;
	/** 本机的画面高度 */
	private int screenHeight;

	/** 关卡详情显示中标记, 为true时不登记关卡按钮 */
	private boolean pendingSwitch;
	/** GameView实例管理器 */
	private GameView touchView;

	public Vector selectedStages = new Vector();


	/**
	 * 初始化表单.
	 */
	public SelectStageForm() {
		super(4);
		// Only the shared singletons are cached here; the area, resources and screen size are set
		// in onEnter.
		this.data = AppData.getInstance();
		this.canvas = Canvas.getInstance();
		this.formManager = FormManager.getInstance();
	}

	/**
	 * 切换显示内容.
	 */
	private void switchTab(int tabId) {
		// Row tabId of tabMusic supplies two indexes into AppData.softKeyLabels; for example, tab
		// 1 passes labels 1 and 6 to switchForm. Only 0 and 1 are valid tab ids.
		int[] p = tabMusic[tabId];
		if (p != null) {
			switchForm(AppData.softKeyLabels[p[0]], AppData.softKeyLabels[p[1]]);
		}
		tab = tabId;
	}

	/**
	 * 用于获取用户选择的地图ID.
	 * 
	 * @param stage 地图指定.
	 * @param p 传给父类的参数.
	 * 
	 * @return 成功获取用户指定的地图ID或其它信息.
	 */
	@Override
	public final int getSetting(int stage, int p) {
		// Only the kind in the high half is compared, so a code such as 0xd0003 matches 851968
		// (0xd0000) and returns selectedStage no matter what the low half holds.
		switch (stage & 0xFFFF0000) {
		case 786432:
			return areaIndex;
		
		case 851968:
			return selectedStage;
		
		case 917504:
			return coinSlot;
		
		case 983040:
			return recordSlot;
			
		case 1114112:
			return enterSlot;
			
		}
		// Kinds not handled here go to the parent with the low half cleared.
		return super.getSetting(stage & 0xFFFF0000, p);
	}

	/**
	 * 重置显示.
	 * 
	 * @param graphics 图形系统实例.
	 */
	@Override
	public final void render(Graphics graphics) {
		// The frame count is copied once per frame, so every animation phase below uses the same
		// value. tick / 10 % 2 flips between 0 and 1 every 10 frames, and tick % 30 cycles through
		// 30 frames.
		tick = frameCount;
		super.render(graphics);

		//背景部分
		for (int i = 0; i < gameView.getWidth(); i += 30) {
			data.resource.drawFrame(graphics, i, 0.0F, 3, areaIndex);
		}
		data.resource.drawFrame(graphics, 120.0F, 50.0F, 1, areaIndex);	//区颜色背景

		//文字背景
		graphics.setColor(Graphics.rgb(255, 255, 255));
		graphics.fillRoundRect(20.0F, 95.0F, 200.0F, 18.0F, 3.0F);
		// The weekly total shown here is area.startTime, the field that the weekly reset in update
		// zeroes.
		TextLayout.drawText(graphics, "本周的总分　" + formatNumber(area.startTime),
				30.0F, 95.0F, 190.0F, 18.0F, Graphics.rgb(60, 100, 200), 0, 34);
		
		//按钮部分
		int left = (screenWidth - 228 + 12) / 2;
		int index = 0;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				// Buttons are numbered row by row from 0 to 11, so area.stages needs at least 12
				// entries. A button is only touchable when its stage is not enabled or is locked,
				// and never while the detail tab has set pendingSwitch. Its code 0xd0000|index
				// makes setSetting store the index.
				if ((!area.stages[index].enabled || area.stages[index].locked) && !pendingSwitch) {
					GameView.addTouchArea(graphics, 28, left + col * 57, row * 58 + 120,
							data.resource.animations[4], areaIndex, 0xd0000 | index);
				}
				index++;
			}
		}
		
		// This second pass walks the same row-major order, so id matches the index used for the
		// touch codes above.
		int id = 0;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				if (area.stages[id].enabled) {
					if (area.stages[id].locked) {
						data.resource.drawFrame(graphics, col * 57 + left, row * 58 + 120, 4, areaIndex);
						data.resource.draw(graphics, col * 57 + left, row * 58 + 120, 33);
					} else {
						data.resource.drawFrame(graphics, col * 57 + left, row * 58 + 120, 4, 3);
					}
					// 开放所需的星星数
					if (area.stages[id].cellW != 0) {
						data.resource.draw(graphics, col * 57 + left, row * 58 + 120, 31);
						data.systemResources.drawFrame(graphics, col * 57 + left + 20 - 6, row * 58 + 120 + 30, 12, 10);
						data.drawNumber(graphics, 12, area.stages[id].cellW,
								col * 57 + left + 20 + 15 - 4, row * 58 + 120 + 30, 1, 2);
					}
				} else {
					// The twelfth button (id 11) uses frame 5 instead of the area's color frame.
					if (id == 11) {
						data.resource.drawFrame(graphics, col * 57 + left, row * 58 + 120, 4, 5);
					} else {
						data.resource.drawFrame(graphics, col * 57 + left, row * 58 + 120, 4, areaIndex);
					}
					// 在每个按钮上写上数字
					data.drawNumber(graphics, 19, id + 1, col * 57 + left + 20, row * 58 + 120 + 2, -8, 2);
					data.resource.drawFrame(graphics, col * 57 + left, row * 58 + 120, 6, area.stages[id].level);
					if (!area.stages[id].active) {
						data.resource.draw(graphics, col * 57 + left, row * 58 + 120, 22);	// 灰显
					}
					if (!area.stages[id].visible) {
						data.resource.draw(graphics, col * 57 + left, row * 58 + 120, 34);
					}
				}
				
				// While button group 28 is pressed, the selected button is drawn again in additive
				// blend to brighten it, and the blend is then restored to normal.
				if (touchView.isPressed(28) && selectedStage == id) {
					graphics.setBlend(1, 128, 255);
					// 选中的按钮的背景变亮
					data.resource.drawFrame(graphics, col * 57 + left, row * 58 + 120, 4, areaIndex);
					graphics.setBlend(0, 255, 0);
				}
	
				id++;
			}
		}
		

		// The three bottom buttons exist only in the list tab while no info window is open. The
		// middle one sends 983040 (record kind, value 0), and the outer two send the plain codes
		// 21 and 22.
		if (!infoShown && tab == 0) {
			data.resource.drawFrame(graphics, 40.0F, 302.0F, 5, 0);	//左下角选择框
			data.resource.drawFrame(graphics, 120.0F, 302.0F, 5, 2);	//中下角选择框
			data.resource.drawFrame(graphics, 200.0F, 302.0F, 5, 1);	//右下角选择框

			GameView.addTouchArea(graphics, 4, 40, 302,
					data.resource.animations[5], 0, 21,
					TouchOption.create().setMargins(10, 10, 0, 10));
			GameView.addTouchArea(graphics, 4, 120, 302,
					data.resource.animations[5], 0, 983040,
					TouchOption.create().setMargins(10, 10, 0, 10));
			GameView.addTouchArea(graphics, 4, 200, 302,
					data.resource.animations[5], 0, 22,
					TouchOption.create().setMargins(10, 10, 0, 10));
	
		} else if (tab == 1) {
			
			data.resource.drawFrame(graphics, screenWidth / 2, 180.0F, 12, 0);
	
			graphics.setColor(Graphics.rgb(0, 180, 190));
			graphics.fillRoundRect(70.0F, 117.0F, 100.0F, 20.0F, 2.0F);
			TextLayout.drawText(graphics, "关卡 " + stageNumber,
					70.0F, 117.0F, 100.0F, 20.0F, Graphics.rgb(255, 255, 255), 0, 34);

			// Unlocked stages show level art and records; locked ones take the else branch, which
			// shows the star requirement.
			if (!area.stages[selectedStage].locked) {
				data.resource.drawFrame(graphics, screenWidth / 2, 142.0F, 13,
						  area.stages[selectedStage].level);
	
				// 显示具体难度界面
				switch(area.stages[selectedStage].level) {
					case 0:
						data.resource.drawFrame(graphics, 26.0F, 142.0F, 14, tick / 10 % 2);
						data.resource.drawFrame(graphics, 180.0F, 142.0F, 18, tick / 10 % 2);
						break;
					case 1:
						data.resource.drawFrame(graphics, 26.0F, 142.0F, 15, tick / 10 % 2);
						data.resource.drawFrame(graphics, 180.0F, 142.0F, 18, tick / 10 % 2);
	
						data.resource.drawFrame(graphics, 172.0F, 135.0F, 21, tick / 10 % 2);
						data.drawIcon(graphics, 38, 142 - tick / 10 % 2, 24);
						break;
					case 2:
						data.resource.drawFrame(graphics, 26.0F, 142.0F, 16, tick / 10 % 2);
						data.resource.drawFrame(graphics, 180.0F, 142.0F, 19, tick / 10 % 2);
	
						data.drawIcon(graphics, 38, 142 - tick / 10 % 2, 26);
						break;
					case 3:
						data.resource.drawFrame(graphics, 26.0F, 142.0F, 17, tick % 30);
						data.resource.drawFrame(graphics, 183.0F, 143.0F, 20, tick % 30);
						break;
					default:
						break;
				}
	
				//分数部分
				data.systemResources.drawFrame(graphics, 48.0F, 159.0F, 12, 10);
				// cellX is displayed plus one.
				data.drawNumber(graphics, 12, area.stages[selectedStage].cellX + 1, 61, 159, 1, 2);
				
				// 显示表格内容
				if (area.stages[selectedStage].bonus > 0) {
					int diff = area.stages[selectedStage].bonus;
					// 最高分等信息
					graphics.setColor(Graphics.rgb(0, 180, 190));
					graphics.drawString("称号", 45.0F, 180.0F, 1);
					graphics.drawString("最高分", 45.0F, 200.0F, 1);
					graphics.drawString("最大连击数", 45.0F, 220.0F, 1);
					
					data.systemResources.drawFrame(graphics, 85.0F, 174.0F, 32, diff - 1);
					
					graphics.drawString(Stage.levelNames[area.stages[selectedStage].bonus], 
								195.0F, 180.0F, 4);
					graphics.drawString(formatNumber(area.stages[selectedStage].timeStamp), 
								195.0F, 200.0F, 4);
					graphics.drawValue(area.stages[selectedStage].score, 195.0F, 220.0F);
				} else {
					// 最高分等信息
					graphics.setColor(Graphics.rgb(0, 180, 190));
					graphics.drawString("最高分", 45.0F, 185.0F, 1);
					graphics.drawString("最大连击数", 45.0F, 210.0F, 1);
					
					graphics.drawString(formatNumber(area.stages[selectedStage].timeStamp), 
								195.0F, 185.0F, 4);
					graphics.drawValue(area.stages[selectedStage].score, 195.0F, 210.0F);
				}
	
				// Three 47-pixel coin buttons start at x = 80, 127 and 174. Code 0xe0000|j reaches
				// the coin case of setSetting with p = j.
				for (int j = 0; j < 3; j++) {
					GameView.addTouchArea(graphics, 5,
									 j * 47 + 80, 213, 47, 80,
									 0xe0000 | j);
				}
				
				// The bounce icon shows only during the first 20 frames after buying, because
				// update in tab 1 counts each timer up while its item is bought.
				if (coin1Bought == 1 && coin1Timer < 20) {
					data.drawIcon(graphics, 105, 235 - tick / 10 % 2, 65);
				}
				if (coin2Bought == 1 && coin2Timer < 20) {
					data.drawIcon(graphics, 150, 235 - tick / 10 % 2, 66);
				}
				if (coin3Bought == 1 && coin3Timer < 20) {
					data.drawIcon(graphics, 195, 235 - tick / 10 % 2, 67);
				}
				
				// Frame 0 or 1 is picked directly by the bought flag.
				data.resource.drawFrame(graphics, 85.0F, 238.0F, 24, coin1Bought);
				data.resource.drawFrame(graphics, 130.0F, 238.0F, 25, coin2Bought);
				data.resource.drawFrame(graphics, 175.0F, 238.0F, 26, coin3Bought);
				
				if (area.stages[selectedStage].newMark) {
					data.resource.draw(graphics, 12.0F, 100.0F, 27);
				}
	
			} else {
				graphics.setColor(Graphics.rgb(0, 180, 190));
				graphics.drawString("这个关卡的星星需要", 
						   gameView.getWidth() / 2, 150.0F, 2);
				data.systemResources.draw(graphics, gameView.getWidth() / 2 - 26, 167.0F, 26); 
				data.systemResources.drawFrame(graphics, 
						 gameView.getWidth() / 2, 180.0F, 25, 10); 
				data.drawNumber(graphics, 25, area.stages[selectedStage].cellW, 
						 gameView.getWidth() / 2 + 12, 180, 1, 1); 
				graphics.drawString("个", gameView.getWidth() / 2, 200.0F, 2);
				
				// 未解锁关卡
				AppData.drawAnimation(graphics, 
						189, 230, data.gameResources.animations[0], data.gameResources.images[3], tick / 11 % 2);
			}
			
			// The enter button (group 30) sends kind 0x110000, which setSetting stores in
			// enterSlot.
			GameView.addTouchArea(graphics, 30, 15, 213, 65, 80, 1114112);
			data.resource.draw(graphics, 25.0F, 233.0F, 35);
			// 如果按钮正在被按下，则将高亮叠在上面
			if (touchView.isPressed(30)) {
				graphics.setBlend(1, 128, 255);
				data.resource.draw(graphics, 25.0F, 233.0F, 35);
				graphics.setBlend(0, 255, 0);
			}
			// In the detail tab, code 21 is registered again at the top right.
			GameView.addTouchArea(graphics, 4, 190, 75, 50, 50, 21);

			data.resource.draw(graphics, 205.0F, 80.0F, 36);
		}

		data.systemResources.draw(graphics, 0.0F, 0.0F, 17);
		data.systemResources.draw(graphics, 3.0F, 23.0F, 18);
		data.systemResources.draw(graphics, 0.0F, 0.0F, 26);
		// The stamina gauge frame equals the stamina value. At zero, a 15-frame animation replaces
		// the 2-frame one.
		data.systemResources.drawFrame(graphics, 68.0F, 4.0F, 27, data.getStamina());
		if (data.getStamina() == 0) {
			data.resource.drawFrame(graphics, 175.0F, 11.0F, 9, tick / 11 % 15);
		} else {
			data.resource.drawFrame(graphics, 175.0F, 11.0F, 8, tick / 11 % 2);
		}
		
		// 离体力恢复还有...
		if (!data.isStaminaFull()) {
			// d is split into minutes and seconds; for example, 125 gives "2:" followed by
			// StringUtil.zeroPad applied to "5".
			int d = data.getStaminaRecoverySeconds();
			graphics.setColor(Graphics.rgb(255, 255, 255));
			graphics.fillRoundRect(66.0F, 32.0F, 109.0F, 12.0F, 3.0F);
			TextLayout.drawText(graphics, "离体力恢复还有 " + d / 60 + ":" +
					StringUtil.zeroPad(d % 60 + ""), 69.0F, 32.0F, 104.0F, 12.0F, 
					Graphics.rgb(60, 100, 200), 0, 34);
		} else {
			graphics.setColor(Graphics.rgb(255, 255, 255));
			graphics.fillRoundRect(66.0F, 32.0F, 109.0F, 12.0F, 3.0F);
			TextLayout.drawText(graphics, "体力满格！", 69.0F, 32.0F, 104.0F, 12.0F, 
					Graphics.rgb(60, 100, 200), 0, 34);
		}
		
		data.systemResources.drawFrame(graphics, 20.0F, 35.0F, 12, 10);
		// Two save counters are drawn with the same number styles (12 and 25) used for the stage
		// stars above.
		data.drawNumber(graphics, 12, data.saveData.values[0], 20 + 9, 35, 1, 1);
		data.systemResources.drawFrame(graphics, 20.0F, 13.0F, 25, 10);
		data.drawNumber(graphics, 25, data.saveData.values[8], 29, 13, 1, 1);
	}

	/**
	 * 初始化菜单界面.
	 * 
	 * @throws IOException 初始化出错.
	 */
	@Override
	public final boolean onEnter() throws IOException {
		boolean bRet = true;

		// The parent's setup runs before this form replaces its own resources.
		super.onEnter();

		// 游戏资源初始化
		if (data.resource != null) {
			// The previous resource set is released before a new one is loaded from record (1, 3).
			data.resource.release();
		}
		// UI
		data.resource = new ResourceManager().initialize();
		data.resource.load(RecordStore.read(1, 3));
        AppData.setupResources(data.resource);
        // GameView初始化
		this.touchView = GameView.getInstance();
		
		this.frameCount = 0;		// 运行次数
		this.scrollPos = 0;

		pendingSwitch = false;
		GameForm.setPaused(false);
		
		// A pending baseCounter of 1 is consumed here by clearing held keys, so a key held during
		// the form change does not act on this screen.
		if (baseCounter == 1) {
			baseCounter = 0;
			canvas.clearKeys();
		}
		
		screenWidth = gameView.getWidth();
		screenHeight = gameView.getHeight();
		
		// Coin state starts cleared on every entry. The timers are not reset here; update zeroes
		// them on the first detail frame because nothing is bought yet.
		SelectStageForm.coin1Active = false;
		SelectStageForm.coin2Active = false;
		SelectStageForm.coin3Active = false;
		infoShown = false;
		coin1Bought = 0;
		coin2Bought = 0;
		coin3Bought = 0;
		// -2 + 1 is -1, the "nothing chosen" value that update checks before it opens the detail
		// tab.
		coinSlot = - 2 + 1;
		enterSlot = - 2 + 1;
		selectedStage = - 2 + 1;
		
		data.playBgm(3);
		// The area comes from the selection made on the area screen, and every stages[] lookup
		// below depends on it.
		areaIndex = SelectAreaForm.selectedArea;
		area = data.areas[areaIndex];

		switchTab(0);
		return bRet;
	}
	
	/**
	 * 触摸事件 .
	 * 
	 * @param event 触摸事件参数.
	 * 
	 * @return 总是返回true.
	 */
	@Override
	public final boolean onTouch(TouchEvent event) {
		// The component is read, but nothing is done with the event, and true is always returned.
		TouchComponent cp = event.component;

		return true;
	}

	public final void clearPending() {
		// Clearing this lets render register the stage buttons again.
		pendingSwitch = false;
	}

	@Override
	public final void reset() {
		clearPending();
	}
	
	/**
	 * 设定用户点击的地图.
	 * 
	 * @param stage 点击的选项ID.
	 * @param p 选项的值.
	 */
	@Override
	public final void setSetting(int stage, int p) {
		// Uses the same high-half masking as getSetting.
		switch (stage & 0xFFFF0000) {
		case 786432:
			areaIndex = p;
			break;
			
		case 851968:
			// stageNumber is the 1-based label shown in the detail tab; for example, p = 4 shows
			// "关卡 5". No bounds check is made.
			selectedStage = p;
			stageNumber = p + 1;
			break;
			
		case 983040:
			recordSlot = p;
			// infoShown hides the bottom buttons in render. On the first visit (flag 2048 unset),
			// four explanation texts are queued ahead of the record window, and the flag then
			// stops them from repeating.
			infoShown = true;
			if (!data.hasFlag(2048)) {
				openSubForm(SubForm.newTextForm(2,
						"在这里可以确认本周和以前的记录。"));
				openSubForm(SubForm.newTextForm(2,
						"记录<co=0066cc>每周星期一会重置，</co>清楚一。"));
				openSubForm(SubForm.newTextForm(2,
						"每个关卡的最高分、最大连击、开罗君人偶数都会<co=ff0000>重制</co>，要注意哦!"));
				openSubForm(SubForm.newTextForm(2,
						"加油攻略创造新的记录!!"));
				data.setFlag(2048);
			}
			openSubForm(new SubForm(7));
			break;
			
		case 917504:
			coinSlot = p;
			// Turning an item on costs 5 coins for item 0 and 10 for items 1 and 2. If the player
			// cannot afford it, a message opens and the active flag is turned back off; with 3
			// coins, for example, item 0 stays unbought. Turning an item off refunds its cost only
			// if it was actually bought.
			switch (p) {
			case 0:
				coin1Active = !coin1Active;
				if (coin1Active == true) {
					data.playSound(13);
					// 购买硬币
					if (data.hasCoins(5L)) {
						coin1Bought = 1;
						data.spendCoins(5);
					} else {
						openSubForm(SubForm.newTextForm(0,
							"啊・・・硬币不足・・"));
						coin1Active = false;
					}
				} else {
					if (coin1Bought == 1) {	// 关闭硬币
						data.addCoins(5);
					}
					coin1Bought = 0;
				}
				break;
			case 1:
				coin2Active = !coin2Active;
				if (coin2Active == true) {
					data.playSound(13);
					if (data.hasCoins(10L)) {
						coin2Bought = 1;
						data.spendCoins(10);
					} else {
						openSubForm(SubForm.newTextForm(0,
							"啊・・・得手机硬币・・"));
						coin2Active = false;
					}
					
				} else {
					if (coin2Bought == 1) {	// 关闭硬币
						data.addCoins(10);
					}
					coin2Bought = 0;
				}
				break;
			case 2:
				coin3Active = !coin3Active;
				if (coin3Active == true) {
					data.playSound(13);
					if (data.hasCoins(10L)) {
						coin3Bought = 1;
						data.spendCoins(10);
					} else {
						openSubForm(SubForm.newTextForm(0,
							"啊・・・硬币使用过多・・"));
						coin3Active = false;
					}
				} else {
					if (coin3Bought == 1) {		// 关闭硬币
						data.addCoins(10);
					}
					coin3Bought = 0;
				}
				break;
			default:
				break;
			}
			break;
			
		case 1114112:
			SelectStageForm.enterSlot = p;
			break;
			
		default:
			// Other kinds go to the parent with the low half cleared.
			super.setSetting(stage & 0xFFFF0000, p);
			break;
		}
	}

	/**
	 * 更新TAB操作、动画状态.
	 * 
	 * @return 函数执行是否成功
	 */
	@Override
	public final boolean update() throws IOException, InterruptedException {
		super.update();

		// The modulo wraps the count to 0 when it reaches Integer.MAX_VALUE, so it never goes
		// negative.
		this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;
		// Cleared every frame; only the record window or the event message set it again.
		this.infoShown = false;
		
		// On a new week, each best field keeps the larger of itself and its weekly counterpart
		// before the weekly value is zeroed: startTime into totalTime, score into rank, kills into
		// deaths, coins into lives and playTime into bestTime. For example, rank 800 with score
		// 950 becomes rank 950 and score 0. The local area variable hides the field.
		if (data.isNewWeek()) {
			// 进入新的一周时，保留最佳记录并重置本周得分数据
			Area area;
			try {
				for (int ii = 0; ii < data.areas.length; ii++) {
					area = data.areas[ii];

					if (area.totalTime < area.startTime) {
						area.totalTime = area.startTime;
					}

					if (area.rank < area.score) {
						area.rank = area.score;
					}

					if (area.deaths < area.kills) {
						area.deaths = area.kills;
					}

					if (area.lives < area.coins) {
						area.lives = area.coins;
					}

					// The week's best single score (game records) keeps its all-time best too.
					if (area.bestTime < area.playTime) {
						area.bestTime = area.playTime;
					}
					area.playTime = 0L;

					area.startTime = 0L;
					area.score = 0;
					area.kills = 0;
					area.coins = 0;

					// Each stage's weekly high score and combo are zeroed, and its active flag is
					// set to true again.
					for (int jj = 0; jj < area.stages.length; jj++) {
						area.stages[jj].timeStamp = 0L;
						area.stages[jj].score = 0;
						area.stages[jj].active = true;
					}
				}
				
				data.clearFlag(4096);
				
				// Save failures are ignored, and the log line below is printed either way.
				data.save();
				data.save();
			} catch (Exception e) {
				
			}
			Log.print("******** 更替得分＆SAVE ********");
		}

		// Coin purchases are cleared on every list-tab frame, so the detail tab always opens with
		// no items bought. Any refund therefore has to happen before the switch back.
		if (tab == 0) {
			// 初始化标记
			coin1Bought = 0;
			coin2Bought = 0;
			coin3Bought = 0;
			SelectStageForm.coin1Active = false;
			SelectStageForm.coin2Active = false;
			SelectStageForm.coin3Active = false;
			coinUsed = false;
	
			// 初次进入时的说明
			if (!data.hasFlag(16)) {
				openSubForm(SubForm.newTextForm(8,
					"歪罗君逃进了寿司店，怎么这么单纯!!"));
				openSubForm(SubForm.newTextForm(6,
					"唔～…\n我也饿了"));
				openSubForm(SubForm.newTextForm(2,
					"吃了关卡里所有的食物砖块就能过关。"));
				openSubForm(SubForm.newTextForm(7,
					"什么啊，不是刚好适合我吗!!"));
				openSubForm(SubForm.newTextForm(2,
					"关卡里有★形状的砖块，如果不好好收集的话会无法开放新关卡。"));
				openSubForm(SubForm.newTextForm(7,
					"你、你说什么!!砖块中还有鱼子和金枪鱼吗!?"));
				openSubForm(SubForm.newTextForm(2,
					"・・・完全没在听呢，\n那么赶紧开始挑战吧!"));
				data.setFlag(16);
			}
			// 第一次过第一关时
			if (!data.hasFlag(8) && area.id == 0 && !area.stages[0].visible) {
				openSubForm(SubForm.newTextForm(2,
					"恭喜你第一次通关!!\n作为纪念送你5个硬币。"));
				openSubForm(SubForm.newTextForm(0,
					"太好了!!\n这个硬币要怎么用呢？"));
				openSubForm(SubForm.newTextForm(2,
					"这个硬币可以用于购买技能，在特别关卡有特别的作用。"));
				openSubForm(SubForm.newTextForm(2,
					"第一次通关久可以获得5个硬币，好好使用它们吧。"));
				openSubForm(SubForm.newTextForm(2,
					"还有，连击次数越多硬币也会更容易入手哦。"));
				openSubForm(SubForm.newTextForm(7,
					"好咧!!\n我要加油收集了～!!"));
				data.setFlag(8);
			}
			// 第3关通过后赠送人偶
			if (!data.hasFlag(4) &&
					area.id == 0 && !area.stages[2].visible) {
				openSubForm(SubForm.newTextForm(9,
					"你的吃相还真不得了!\n而且能躲开那个歪罗君所有的攻击…"));
				openSubForm(SubForm.newTextForm(9,
						"你，难道是传说中的勇者!?"));
				openSubForm(SubForm.newTextForm(0,
						"正是在下!!"));
				openSubForm(SubForm.newTextForm(9,
						"别说谎了\n哪有在脸上长着手脚的勇者。"));
				openSubForm(SubForm.newTextForm(8,
						"・・・!!!\n（你不也是脸上长着手脚的国王吗…）"));
				openSubForm(SubForm.newTextForm(9,
						"但是我很中意你!\n这个关卡你躲避了所有的攻击，"));
				openSubForm(SubForm.newTextForm(9,
						"就送你这个可爱的国王人偶吧!!呵呵和"));
				openSubForm(SubForm.newTextForm(9,
						"其它关卡也要加油哦!!"));
				data.setFlag(4);
			}
			// Shows event message number values[19], then moves to the next one, wrapping to 0;
			// with 5 messages, index 4 moves on to 0. Clearing showEvent keeps it to one display.
			if (SelectStageForm.showEvent) {
				infoShown = true;
				openSubForm(SubForm.newRecordForm(data.saveData.values[19],
					EventString.messages[data.saveData.values[19]], ""));
				
				data.saveData.values[19]++;
				if (EventString.messages.length <= data.saveData.values[19]) {
					data.saveData.values[19] = 0;
				}
				SelectStageForm.showEvent = false;
				try {
					data.save();
					data.save();
				} catch (Exception e) {
					
				}
			}
	
			if (baseCounter == 1) {
				baseCounter = 0;
				canvas.clearKeys();
			}
	
			// Only one action runs per frame, in this order: soft key 5 opens Config.bannerUrl,
			// soft key 1 returns to area selection, and the confirm key opens the detail tab only
			// when a stage has been chosen. pendingSwitch then stops the grid from taking touches.
			if (AppData.isSoftKey(5)) {
				// 打开链接
				data.playSound(13);
				Canvas.openUrl(Config.bannerUrl);
			} else if (AppData.isSoftKey(1)) {
				// 返回
				data.playSound(13);
				formManager.changeForm(data.selectAreaForm);
			} else if (canvas.isKeyPressed(1048576) && selectedStage != -1) {
				// 显示关卡详情
				data.playSound(13);
				pendingSwitch = true;
				switchTab(1);
			}
		} else if (tab == 1) {
			// The detail-tab dialogs index stages[selectedStage]; this is reached only after the
			// list tab checked that selectedStage is not -1. Flags 64, 32 and 128 make each dialog
			// show once.
			if (!data.hasFlag(64) &&
					area.id == 0 && area.stages[SelectStageForm.selectedStage].index == 1) {
				openSubForm(SubForm.newTextForm(2,
						"那么来说明一下可以供硬币购买的技能吧。"));
				openSubForm(SubForm.newTextForm(2,
						"【破冰】\n可以破坏通常情况下开罗君无法破坏的冰砖。"));
				openSubForm(SubForm.newTextForm(2,
						"带有数字的砖块也可用这个一击击穿。"));
				openSubForm(SubForm.newTextForm(2,
						"【开罗3】\n必杀技开罗4可以只集齐3个胶囊后发动。"));
				openSubForm(SubForm.newTextForm(2,
						"速度通关可是必备的呢。"));
				openSubForm(SubForm.newTextForm(2,
						"【强化铲】\n被炸弹炸3次会坏掉的铲子可以被炸5次!!"));
				openSubForm(SubForm.newTextForm(2,
						"歪罗君多的关卡有这个就安心了。"));
				openSubForm(SubForm.newTextForm(0,
						"没有可以让我找回身体的技能吗？"));
				openSubForm(SubForm.newTextForm(2,
						"・・・这个，没有呢"));
				data.setFlag(64);
			}
			if (!data.hasFlag(32) &&
					area.id == 0 && area.stages[SelectStageForm.selectedStage].index == 2 && !area.stages[2].locked) {
				openSubForm(SubForm.newTextForm(3,
						"把我逼到这种境界还敢说是我的粉？"));
				openSubForm(SubForm.newTextForm(6,
						"赶紧在这签名\n写「给开罗君」…\n比起这个，快把身体还我!!"));
				
				openSubForm(SubForm.newTextForm(3,
						"呵呵・・・没办法\n给你带签名的炸弹吧!!"));
				openSubForm(SubForm.newTextForm(3,
						"接受了3次爆炸后，铲子坏掉了。"));
				openSubForm(SubForm.newTextForm(3,
						"被击中一次就会减少30Kcal，到了0Kcal时铲子就会坏掉"));
				openSubForm(SubForm.newTextForm(3,
						"<co=ff0000>30Kcal以下时碰到铲子就会一击击破</co>威力好大!!"));
				openSubForm(SubForm.newTextForm(3,
						"呵呵・・・怎么样!很可怕吧!?"));
				openSubForm(SubForm.newTextForm(5,
						"・・・ZZZ"));
				openSubForm(SubForm.newTextForm(3,
							"怎么睡了!!"));
	
				data.setFlag(32);
			}
	
			// 金开罗君的说明
			if (coin1Active && !data.hasFlag(128)) {
				openSubForm(SubForm.newTextForm(0,
						"变成!"));
				openSubForm(SubForm.newTextForm(10,
						"哦～好厉害!!身体变成了金属的。这样的话冰砖和数字砖块也能一击搞定吧!!"));
				openSubForm(SubForm.newTextForm(2,
						"顺便一提，\n金开罗君的效果其实只有最初的一只，"));
				openSubForm(SubForm.newTextForm(2,
						"掉下去或者用开罗4分裂的话就会复原。要保存实力啊。"));
				openSubForm(SubForm.newTextForm(2,
						"但是，这破坏力真是不得了!!"));
				data.setFlag(128);
			}
	
			// Each timer counts frames while its item is bought and returns to 0 otherwise; render
			// uses it to show the bounce icon for 20 frames.
			if (coin1Bought == 1) {
				coin1Timer ++;
			} else {
				coin1Timer = 0;
			}
			if (coin3Bought == 1) {
				coin3Timer ++;
			} else {
				coin3Timer = 0;
			}
			if (coin2Bought == 1) {
				coin2Timer ++;
			} else {
				coin2Timer = 0;
			}
	
			if (area.stages[SelectStageForm.selectedStage].locked) {
				if (canvas.isKeyPressed(1048576)) {
					data.playSound(13);
					openSubForm(SubForm.newTextForm(0,
							"不够呢・・・<br>去其他关卡收集星星吧！"));
				}
			} else if (canvas.isKeyPressed(1048576)) {
				// 选择关卡
				data.playSound(13);
				// Entering needs at least one stamina point; otherwise only a waiting message
				// opens.
				if (data.getStamina() <= 0) {
					openSubForm(SubForm.newTextForm(5,
							"体力恢复中・・・<br>等一等哦・・ZZZ"));
				} else {
					// Stamina, the play counter and newMark change before the save, so the entry is
					// recorded before the game form takes over. Coins bought for this stage are
					// kept, not refunded.
					data.useStamina();
					area.coins ++;
					area.stages[SelectStageForm.selectedStage].newMark = false;
	                
	                try {
	                    data.save();
	                    data.save();
	                } catch (Exception e) {
	                    
	                }
	                
					// The save happens before the form change, so the game form starts from
					// recorded state.
					formManager.changeForm(data.gameForm);
				}
			}
			
			// 返回关卡一览
			if (AppData.isSoftKey(1)) {
				// Refunds use the same costs charged in setSetting (5, 10, 10), plus 10 more when
				// coinUsed is set. They must happen before switchTab(0), because the next list-tab
				// frame clears the bought flags.
				pendingSwitch = false;
	
				// 退还使用的硬币
				if (coin1Bought == 1) {
					data.addCoins(5);
				}
				if (coin2Bought == 1) {
					data.addCoins(10);
				}
				if (coin3Bought == 1) {
					data.addCoins(10);
				}
				if (coinUsed == true) {
					data.addCoins(10);
				}
				switchTab(0);
			}
		}
		return true;
	}
	
	@Override
	public final boolean allowsBack() {
		// Always permits going back.
		return true;
	}

	/**
	 * 释放资源.
	 */
	@Override
	public final boolean onExit() {
		super.onExit();
		// The resource set loaded in onEnter is released and cleared here; the next onEnter loads
		// it again.
		if (data.resource != null) {
			data.resource.release();
		}
		data.resource = null;
		return true;
	}

	/**
	 * 输出界面信息.
	 * 
	 * @return 界面信息.
	 */
	@Override
	public String toString() {
		// Gives "SelectStageForm:" followed by the tab number, for example "SelectStageForm:1" in
		// the detail tab.
		return "SelectStageForm:" + tab;
	}
}
