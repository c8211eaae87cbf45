/*
 * Shows the area selection screen: area buttons over a tiled background, a stamina gauge with a
 * recovery countdown, and two save-data counters, plus touch areas and keys that lead to other
 * forms. update reads soft keys and keys each frame and queues tutorial and area-unlock messages,
 * each once, guarded by flags on AppData. After the confirm key, it waits a few frames before
 * switching to the stage selection form. The selected and touched area numbers are static fields,
 * reached through getSetting and setSetting under ids 0xC0000 and 0xD0000. onEnter always reloads
 * the area sprites into AppData, and onExit releases them.
 */
package form;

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
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.GameView;

import system.form.BillingForm;

public class SelectAreaForm extends MyFormBase
{
	/**選択中のエリア。*/
	public static int selectedArea;
	/**タッチされたエリア。*/
	public static int touchedArea;
	/** 状態ごとの設定値番号の範囲。 */
	private static final int[][] stageRanges =
	{
		{ 1, 5},
	};

	//-------------------------------------------------------------------------
	//	定数
	//-------------------------------------------------------------------------

	/** 状態：通常。 */
	private static final int NORMAL				= 0x0000;

	//-------------------------------------------------------------------------
	//	変数
	//-------------------------------------------------------------------------

	/** 状態。 */
	private int state;

	/** フレーム。 */
	public int frame;

	/** アニメーションフレーム。 */
	private int animTick;

	/** 退出タイマー。 */
	private int exitTimer;

	/** 退出フラグ。 */
	boolean exitRequested;

	/** エネルギー。 */
	private int energy;

	/** 画面幅。 */
	private int screenWidth;

	/** 画面高さ。 */
	private int screenHeight;

	/** ゲームビュー。 */
	private GameView touchView;

	/**タッチされたエリアの次の番号。*/
	public int pendingArea;

	/**サブフォーム表示フラグ。*/
	public boolean popupOpen;

	/** ワークベクタ。 */
	public Vector queue = new Vector();

	//-------------------------------------------------------------------------
	//	コンストラクタ
	//-------------------------------------------------------------------------

	/**
	 * コンストラクタ。
	 */
	public SelectAreaForm()
	{
		// Passes 3 to the base constructor, the same number onEnter gives setActiveForm.
		super(3);
		this.data = AppData.getInstance();
		this.canvas = Canvas.getInstance();
		this.formManager = FormManager.getInstance();
	}

	//-------------------------------------------------------------------------
	//	設定値
	//-------------------------------------------------------------------------

	/**
	 * <code>Form</code> の設定値セットから値を取得する。
	 * 設定値番号下位16ビットは無視される。
	 * 
	 * @param index 設定値番号。
	 * @return	設定値。
	 */
	@Override
	public final int getSetting(int index, int data)
	{
		// The low 16 bits are masked off first, so 786432 (0xC0000) and 851968 (0xD0000) match
		// whatever small index is packed below them; for example, 0xC0002 returns selectedArea.
		// Other ids go to the base class.
		switch(index & 0xffff0000)
		{
		case 786432:
			return selectedArea;

		case 851968:
			return touchedArea;
		}

		return super.getSetting((index & 0xffff0000), data);
	}

	@Override
	public final void render(Graphics g)
	{	
	    // animTick copies the counter that update advances, so every blink in render follows
	    // update calls rather than draws.
	    this.animTick = this.frame;
	    
		super.render(g);

		//-------------------------------------------
		//	PHASEで処理わけ
		//-------------------------------------------
		if(this.state == NORMAL)	//通常状態
		{
			//-------------------------------------------
			//	背景
			//-------------------------------------------

			//	背景を描画する。
			for(int i = 0; i < gameView.getWidth(); i += 62)
			{
				// Background tiles are placed 62 pixels apart across the view width.
				data.areaSprites.draw(g, i, 0, 2);
			}

		    //	見出しの背景を描画する。
		    g.setColor(Graphics.rgb(255, 255, 255));
		    g.fillRoundRect(20, 60, 200, 18, 3);
			
			TextLayout.drawText(g, "选择区域！",
                     30, 60, 190, 18,Graphics.rgb(60, 100, 200), 0, 34);

			
			//-------------------------------------------
			//	エリア選択画面
			//-------------------------------------------
			int cnt = 0;
			// The loop length comes from AppData.areaTable but each area's state comes from
			// data.areas, so data.areas needs at least that many entries.
			for(int i=0; i<AppData.areaTable.length; i++)
			{
				int posY = i*75+78;
				if( !this.data.areas[i].locked )
				{
					// Each unlocked area registers touch id 29 at y i*75+50. Its animation frame
					// is cnt, the number of unlocked areas before it. The value 0xc0000|i carries
					// the area index in the low bits that getSetting and setSetting mask off.
					GameView.addTouchArea(g, 29, 120, i*75 + 50, this.data.areaSprites.animations[0], cnt, 0xc0000|i);
					// The selected area's blinking cursor sits at posY+55, which is i*75+133; area
					// 1 puts it at y 208, beside its button at 125.
					if(selectedArea==i) 	data.areaSprites.drawFrame(g, 30, posY+55, 11, (this.animTick / 11) % 2);
					cnt++;
				}
			}
			this.data.areaSprites.drawFrame(g, 120, 50, 0, 0);
			// Areas 1 and 2 are drawn by fixed index and use frames 3 and 4 when locked, or 1 and
			// 2 when open. Area 0 always uses frame 0.
			this.data.areaSprites.drawFrame(g, 120, 125, 0, (this.data.areas[1].locked)?3:1);
			this.data.areaSprites.drawFrame(g, 120, 200, 0, (this.data.areas[2].locked)?4:2);

	        // While touch id 29 is held, the selected area's button is drawn again over itself at
	        // blend alpha 128, and the blend is reset after each redraw.
	        if(touchView.isPressed(29))
	        {
		        if(selectedArea==0)
		        {
		            g.setBlend(1, 128, 0xff);
		            this.data.areaSprites.drawFrame(g,  120, 50, 0, 0);
		            g.setBlend(0, 0xff, 0);
		        }
	            else if(selectedArea==1)
			    {
			        g.setBlend(1, 128, 0xff);
			        this.data.areaSprites.drawFrame(g,  120, 125, 0, (this.data.areas[1].locked)?3:1);
			        g.setBlend(0, 0xff, 0);
			    }
	            else if(selectedArea==2)
	            {
			       g.setBlend(1, 128, 0xff);
			       this.data.areaSprites.drawFrame(g,  120, 200, 0, (this.data.areas[2].locked)?4:2);
			       g.setBlend(0, 0xff, 0);
	            }
	        }


		    //-------------------------------------------
			//	UI
			//-------------------------------------------
			//	UIを描画する。
			data.systemResources.drawFrame(g, 0, 0, 17, 0);
			data.systemResources.drawFrame(g, 3, 23, 18, 0);
			data.systemResources.draw(g, 0, 0, 26);
			// The stamina value picks the frame of animation 27.
			data.systemResources.drawFrame(g, 68, 4, 27, data.getStamina());
			int aniChg = 8;
			// At zero stamina the icon switches to animation 9 and cycles through 15 frames, one
			// every 11 ticks; otherwise animation 8 toggles between two.
			if(this.data.getStamina() == 0)
			{
				aniChg = 9;
				data.areaSprites.drawFrame(g, 175, 11, aniChg, (this.animTick / 11) % 15);
			}
			else
			{
				data.areaSprites.drawFrame(g, 175, 11, aniChg, (this.animTick / 11) % 2);
			}

			//	体力を描画する。
	        if(!data.isStaminaFull())
	        {
				// Seconds until recovery are split into minutes and seconds, so 125 gives 2 and 5;
				// the seconds pass through StringUtil.zeroPad before they are drawn.
				int TotalFrame = data.getStaminaRecoverySeconds();
				int DispSec = TotalFrame;
				int DispMin = DispSec/60;
				DispSec %= 60;

	        	g.setColor(Graphics.rgb(255,255,255));
				g.fillRoundRect(66,32, 109,12,3);
				TextLayout.drawText(g, "离体力恢复还有 "+DispMin+":"+StringUtil.zeroPad(""+DispSec), 69, 32, 104, 12,Graphics.rgb(60, 100, 200), 0, 34);
	        }
	        else
	        {
	            g.setColor(Graphics.rgb(255,255,255));
				g.fillRoundRect(66,32, 109,12, 3);
				TextLayout.drawText(g, "大口大口吃喽", 69, 32, 104, 12,Graphics.rgb(60, 100, 200), 0, 34);
	        }
			
			//	数値を描画する。
			data.systemResources.drawFrame(g, 20, 35, 12, 10);
			// Save value 0 is drawn at y 35 next to animation 12, and save value 8 at y 13 next to
			// animation 25.
			this.data.drawNumber(g, 12, this.data.saveData.values[0], 29, 35, 1, 1);
			// Tapping the coins (LEFT) opens the shop: coins are the tickets it sells.
			GameView.addTouchArea(g, 4, 16, 31, 60, 20, 16);
			this.data.systemResources.drawFrame(g, 20, 13, 25, 10);
			this.data.drawNumber(g, 25, this.data.saveData.values[8], 29, 13, 1, 1);
			// The two 60 by 20 areas at y 31 and y 9 share touch component 4 and differ only by
			// the values 16 and 17.
			GameView.addTouchArea(g, 4, 16, 9, 60, 20, 17);

			// update clears popupOpen every frame and sets it only on the frame key 262144 opens
			// sub form 8, so the arrows are hidden just for that frame's draw.
			if(!popupOpen){
				//左右ボタンを描画する。
				data.areaSprites.drawFrame(g, 40, 302, 5, 0);
				data.areaSprites.drawFrame(g, 200, 302, 5, 1);
				// The arrow regions are widened by margins of 10 on three sides and 0 on one, and
				// carry values 21 and 22.
				GameView.addTouchArea(g, 4, 40, 302,this.data.areaSprites.animations[5], 0, 21, TouchOption.create().setMargins(10, 10, 0, 10));
				GameView.addTouchArea(g, 4, 200, 302,this.data.areaSprites.animations[5], 0, 22, TouchOption.create().setMargins(10, 10, 0, 10));
			}


		}






	}

	//-------------------------------------------------------------------------
	//	MyFormBase メソッド
	//-------------------------------------------------------------------------

	@Override
	public final boolean onEnter() throws IOException
	{
		super.onEnter();
		//	スプライトリソースを読み込み済みなら破棄する。
		if(this.data.areaSprites != null)
		{
			// Unlike the opening sprites, these are released and reloaded on every entry, even
			// when already loaded.
			this.data.areaSprites.release();
		}

		//	スプライトリソースを読み込む。
		this.data.areaSprites = (new ResourceManager()).initialize();
		this.data.areaSprites.load(RecordStore.read(1, 3));


		// The new sprite set goes to AppData.setupResources before anything is drawn with it.
		AppData.setupResources(data.areaSprites);

		// Each entry starts with area 0 selected and the frame counter, exit timer and exit flag
		// cleared, so a confirm from an earlier visit does not carry over.
		selectedArea  = 0;
		frame         = 0;
		exitTimer     = 0;
		this.screenWidth   = gameView.getWidth();
		this.screenHeight  = gameView.getHeight();
		this.exitRequested  = false;
		this.touchView      = GameView.getInstance();
		// energy copies save value 0, the same number render draws beside animation 12.
		this.energy        = this.data.saveData.values[0];

		GameForm gameForm = this.data.gameForm;
		GameForm.setPaused(false);

		this.data.selectStageForm.reset();
		this.popupOpen=false;

		// When the inherited baseCounter is 1, it is set back to 0 and canvas.clearKeys is called.
		if(baseCounter==1){
			baseCounter=0;
			canvas.clearKeys();
		}


		//	フォーム番号を設定する。
		this.data.setActiveForm(3);

		//	ボタンを設定する。
		int[] range = stageRanges[NORMAL];
		if(range != null)
		{
			// The single stageRanges row gives labels 1 and 5 of AppData.softKeyLabels.
			switchForm(AppData.softKeyLabels[range[0]], AppData.softKeyLabels[range[1]]);
		}

		//-------------------------------------------
		//	状態を初期化する
		//-------------------------------------------
		this.state = NORMAL;

		return true;
	}

	@Override
	public final boolean onTouch(TouchEvent event)
	{
		TouchComponent source = event.component;
		return true;
	}

	@Override
	public final void setSetting(int index, int data)
	{
		switch(index & 0xffff0000)
		{
		case 786432:
			selectedArea = data;
			return;

		case 851968:
			// touchedArea keeps the raw value and pendingArea gets one more, so touching area 2
			// stores 2 and 3.
			touchedArea = data;
			this.pendingArea = data+1;
			return;
		}
		// Any other id reaches the base class with its lower 16 bits masked.
		super.setSetting((index & 0xffff0000), data);
	}

	@Override
	public final boolean update() throws IOException, InterruptedException
	{
		super.update();

		//	フレームを更新する。
		this.frame = (this.frame + 1) % Integer.MAX_VALUE;
		this.popupOpen=false;
		//-------------------------------------------
		//	PHASEごとに処理わけ
		//-------------------------------------------
		if(this.state == NORMAL)	//通常状態
		{
			//	チュートリアル
			if(!this.data.hasFlag(2)){
				// The first visit queues three text sub forms in this order and sets flag 2, so
				// they are not queued again.
				openSubForm(SubForm.newTextForm(2,"被歪罗君抢走了身体!!"));
				openSubForm(SubForm.newTextForm(2,"这样下去蓝湾公司就做不了游戏了…"));
				openSubForm(SubForm.newTextForm(2,"打倒藏在各个区域中的歪罗君，夺回被抢走的身体!!"));
				this.data.setFlag(2);
			}

			// Flags 16384 and 32768 do the same for the first time area 1 or area 2 is found
			// unlocked.
			if(!this.data.areas[1].locked && !this.data.hasFlag(16384)){
				openSubForm(SubForm.newTextForm(2,"第一个战斗区域开放了哦!!赶紧挑战吧。"));
				this.data.setFlag(16384);
			}
			if(!this.data.areas[2].locked && !this.data.hasFlag(32768)){
				openSubForm(SubForm.newTextForm(2,"点心区域开放了哦!!快来挑战吧。"));
				this.data.setFlag(32768);
			}
			
			
			// Soft key 5 is checked before soft key 1, and either one skips every key check below
			// for this frame.
			if(AppData.isSoftKey(5))
			{
				this.data.playSound(13);
				Canvas.openUrl(Config.helpUrl);
			}
			else if(AppData.isSoftKey(1))
			{
				this.data.playSound(13);
				this.formManager.changeForm(this.data.titleForm);
			}
			else
			{
				// Each of these keys opens a form and returns at once, so the first in this order
				// wins, and the exit countdown does not advance on that frame.
				if (canvas.isKeyPressed(65536))
				{
					this.data.playSound(13);
					return openSubForm(new BillingForm(5));
				}
				//	機能ボタンが押された場合
				if (canvas.isKeyPressed(262144))
		        {
		            popupOpen=true;
		            this.data.playSound(13);
					//	サブフォームを表示する。
					return openSubForm(new SubForm(8));
		        }

				// Up (or tapping the stars) shows the other players' records; MatchForm sits over this form.
				if (canvas.isKeyPressed(131072))
				{
					return openSubForm(new system.form.MatchForm());
				}

				//	決定ボタンが押された場合
				if(canvas.isKeyPressed(1048576))
		        {
		            // The confirm key only sets a flag; the form change happens a few updates
		            // later.
		            exitRequested = true;
		        }
			}

			//	退場処理
			if(this.exitRequested)
			{
				exitTimer++;
				// exitTimer passes 4 on the fifth update after confirm, and that update opens the
				// stage form with showEvent set. exitRequested stays true until the next onEnter.
				if(exitTimer > 4)
				{
					exitTimer = 0;
					SelectStageForm.showEvent=true;
					this.data.playSound(13);
					formManager.changeForm(this.data.selectStageForm);
				}
			}
		}

		return true;
	}


	//-------------------------------------------------------------------------
	//	MyFormBase / Object メソッド
	//-------------------------------------------------------------------------

	@Override
	public final boolean allowsBack()
	{
		return true;
	}

	@Override
	public final boolean onExit()
	{
		super.onExit();

		//	スプライトリソースを破棄する。
		if(this.data.areaSprites != null)
		{
			// Releases the sprites and nulls the field, matching the reload that onEnter does.
			this.data.areaSprites.release();
		}
		this.data.areaSprites = null;

		return true;
	}

	@Override
	public String toString()
	{
		return "SelectAreaForm:" + state;
	}
}
