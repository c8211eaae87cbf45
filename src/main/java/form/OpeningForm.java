/*
 * Plays a four-scene opening sequence before the game form, one frame at a time: update advances
 * the current scene's timer and reads keys, and render draws the scene and any fade overlay from
 * the same fields. Scenes 0 to 2 move forward straight away on the confirm key, while the move
 * into scene 3 and the end of the opening go through startTransition, which starts a fade-out.
 * While a fade runs, update only steps fadeTimer, and render reads fadeState and fadeTimer to draw
 * the overlay. enterScene applies a scene's soft-key labels and records the scene. The sprite set
 * is shared through AppData: onEnter loads it when it is absent, and onExit releases it and sets
 * it to null.
 */
package form;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.graph.Graph;
import ralrarex.android.io.RecordStore;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Log;

import main.AppData;

import surface.GameView;

public class OpeningForm extends MyFormBase
{
	/** シーンごとの設定値番号の範囲。 */
	private static final int[][] stageRanges =
	{
		{ 0, 9},
		{ 0, 9},
		{ 0, 9},
		{ 0, 9},
		{ 0, 9},
	};

	//-------------------------------------------------------------------------
	//	定数
	//-------------------------------------------------------------------------

	/** シーン番号：シーン０。 */
	private static final int		SCENE_0						= 0x0000;
	/** シーン番号：シーン１。 */
	private static final int		SCENE_1						= 0x0001;
	/** シーン番号：シーン２。 */
	private static final int		SCENE_2						= 0x0002;
	/** シーン番号：シーン３。 */
	private static final int		SCENE_3						= 0x0003;

	/** フェードアウト経過時間。 */
	private static final int fadeOutTime = 20;
	/** フェードイン経過時間。 */
	private static final int fadeInTime = fadeOutTime;

	/** フェード状態：なし。 */
	private static final int fadeReady		= -1;

	/** フェード状態：フェードアウト。 */
	private static final int fadeOut		=  1;

	/** フェード状態：フェードイン。 */
	private static final int fadeIn			=  2;

	//-------------------------------------------------------------------------
	//	変数
	//-------------------------------------------------------------------------

	/** シーン０のタイマー。 */
	public int scene0Timer;

	/** シーン１のタイマー。 */
	public int scene1Timer;

	/** シーン２のタイマー。 */
	public int scene2Timer;

	/** シーン３のタイマー。 */
	public int scene3Timer;

	/** シーン番号。 */
	private int scene;

	/** フェードタイマー。 */
	private int fadeTimer;

	/** フェード状態。 */
	private int fadeState;

	/** 次のシーン。 */
	private int nextScene;

	/** 画面幅。 */
	private int screenWidth;

	/** 画面高さ。 */
	private int screenHeight;

	/** ワークベクタ。 */
	public Vector					queue				= new Vector();

	//-------------------------------------------------------------------------
	//	コンストラクタ
	//-------------------------------------------------------------------------

	/**
	 * コンストラクタ。
	 */
	public OpeningForm()
	{
		// Passes 5 to the base constructor, the same number onEnter gives setActiveForm.
		super(5);
		this.data = AppData.getInstance();
		this.canvas = Canvas.getInstance();
		this.formManager = FormManager.getInstance();
	}

	//-------------------------------------------------------------------------
	//	private メソッド
	//-------------------------------------------------------------------------

	/**
	 * フェードアウトを開始する。
	 */
	private void startTransition(int nextScene)
	{
		// Once fadeState leaves fadeReady, update stops scene timers and key checks until both the
		// fade-out and the fade-in finish. nextScene is read when the fade-out ends, and 4 means
		// leaving the opening rather than entering a scene.
		this.fadeState = fadeOut;
		this.fadeTimer = 0;
		this.nextScene = nextScene;

		//	設定値を設定する。
		switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[0]);
	}

	/**
	 * シーンへ入る。
	 *
	 * @param scene シーン。
	 */
	private void enterScene(int scene)
	{
		//	シーンの設定値を設定する。
		int[] range = stageRanges[scene];
		if(range != null)
		{
			// Labels come from the scene's row of stageRanges, so every scene currently gets
			// labels 0 and 9 of AppData.softKeyLabels.
			switchForm(AppData.softKeyLabels[range[0]], AppData.softKeyLabels[range[1]]);
		}

		//	このシーンを設定する。
		this.scene = scene;
	}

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
		// Only the upper 16 bits of the index reach the base class, so for example 0x00050003 and
		// 0x00050000 read the same setting.
		return super.getSetting((index & 0xffff0000), data);
	}

	@Override
	public final void render(Graphics g)
	{
		// The base render runs first, so everything below is drawn over it.
		super.render(g);

		
		String words[] = new String[6];
		
		// Saved value 9 picks one of eight text sets, cases 0 to 7. words[0], words[1] and
		// words[5] belong to scenes 0, 1 and 3, and words[2] to words[4] belong to the three
		// phases of scene 2.
		switch(this.data.saveData.values[9])
		{
			case 0:
				words[0] = ("呵呵呵・・・<br>在这个地球上发展歪罗软件哦<br>咦？");
				words[1] = ("那不是我的敌人<br>蓝湾君吗!!<br>「哎!?」");
				words[2] = ("哇啊啊啊!!");
				words[3] = ("转一转…哐当");
				words[4] = ("赢了");
				words[5] = ("我的身体…!?");
				break;
			case 1:
				words[0] = ("能量用完了…<br>哦!?");
				words[1] = ("咦!?");
				words[2] = ("暖呼呼呼");
				words[3] = ("疼疼疼疼");
				words[4] = ("咻噜噜");
				words[5] = ("怎么回事!!");
				break;
			case 2:
				words[0] = ("呵呵，今天的猎物是…");
				words[1] = ("啊，又是那家伙啊!!");
				words[2] = ("发声玩具");
				words[3] = ("轰隆!!");
				words[4] = ("嗖嗖");
				words[5] = ("怎么又来了!!");
				break;
			case 3:
				words[0] = ("晚上好<br>这里是歪罗计程车");
				words[1] = ("有客人了!!");
				words[2] = ("欢迎光临");
				words[3] = ("赢");
				words[4] = ("感谢您的惠顾");
				words[5] = ("忘、忘记了身体!!");
				break;
			case 4:
				words[0] = ("行驶中、行驶中～<br><br>・・・哦？");
				words[1] = ("发现了可疑的东西!!");
				words[2] = ("那就回收・・・");
				words[3] = ("");
				words[4] = ("・・・然后归还");
				words[5] = ("变成了<br>更可疑的东西!!");
				break;
			case 5:
				words[0] = ("那么今天的任务完成");
				words[1] = ("啊，是蓝湾君!!");
				words[2] = ("来玩嘛～");
				words[3] = ("碰");
				words[4] = ("再见!!");
				words[5] = ("哎");
				break;
			case 6:
				words[0] = ("想吃橘子啊…");
				words[1] = ("在身体里发现橘子!!");
				words[2] = ("回收");
				words[3] = ("碰碰");
				words[4] = ("感谢款待");
				words[5] = ("为什么暴露了!!");
				break;
			case 7:
				words[0] = ("建设蓝湾公园很忙呢");
				words[1] = ("让他来帮忙吧");
				words[2] = ("拜托了～♪");
				words[3] = ("碰碰碰");
				words[4] = ("谢谢");
				words[5] = ("不需要我的智慧吗…");
				break;
		}
		
		



		//	背景を描画する。
		for(int i = 0; i < gameView.getWidth(); i += 32)
		{
			// Tiles the background frame across the view width in 32-pixel steps, so a 240-wide
			// view gets eight copies at x 0 to 224.
			data.openingSprites.drawFrame(g, i, 0, 1, 0);
		}

		//	シーンを描画する。
		if(this.scene == SCENE_0)
		{
			//	シーン１を描画する。
			data.openingSprites.drawFrame(g, screenWidth / 2, 165, 0, 0);

			//コメントを描画
			TextLayout.drawText(g, words[0], 20, 265, 200, 80, Graphics.rgb(60, 100, 200), 3, 18);

			//	４０フレーム目からは「次へ」を描画する。
			if(40 <= this.scene0Timer)
			{
				// The marker switches frame every 11 timer ticks: timer 40 gives 40/11 = 3, which
				// is odd, so frame 1; timer 44 gives 4, so frame 0.
				data.systemResources.drawFrame(g, 215, 242, 22, (scene0Timer / 11) % 2);
			    // The full-screen touch area with id 26 is registered only while the marker shows,
			    // from frame 40 on.
			    GameView.addTouchArea(g, 26, 0, 0, this.screenWidth, this.screenHeight);
			}
		}
		else if(this.scene == SCENE_1)
		{
			//	シーン２を描画する。
			data.openingSprites.drawFrame(g, screenWidth / 2, 165, 0, 1);

			//コメントを描画

			TextLayout.drawText(g, words[1], 20, 265, 200, 80, Graphics.rgb(60, 100, 200), 3, 18);

			//	４０フレーム目からは「次へ」を描画する。
			if(40 <= this.scene1Timer)
			{
				data.systemResources.drawFrame(g, 215, 242, 22, (scene1Timer / 11) % 2);
				GameView.addTouchArea(g, 26, 0, 0, this.screenWidth, this.screenHeight);
			}
		}
		else if(this.scene == SCENE_2)
		{
			//	シーン３を描画する。
			if(0 <= this.scene2Timer && 40 > this.scene2Timer)
			{
				//	スプライト２を描画する。
				data.openingSprites.drawFrame(g, screenWidth / 2, 175, 0, 2);


				// Scene 2 steps through three sprites by its timer: frames 0 to 39 show sprite 2
				// with words[2] at y 125, frames 40 to 79 show sprite 3 with words[3] at y 230,
				// and from frame 80 sprite 4 shows with words[4] at y 330.
				g.setColor(Graphics.rgb(60, 100, 200) );
				g.drawString(words[2], screenWidth / 2, 125, 34);
			}
			else if(40 <= this.scene2Timer && 80 > this.scene2Timer)
			{
				//	スプライト３を描画する。
				data.openingSprites.drawFrame(g, screenWidth / 2, 175, 0, 3);


				g.setColor(Graphics.rgb(60, 100, 200) );
				g.drawString(words[3], screenWidth / 2, 230, 34);
			}
			else if(80 <= this.scene2Timer)
			{
				//	スプライト４を描画する。
				data.openingSprites.drawFrame(g, screenWidth / 2, 175, 0, 4);


				g.setColor(Graphics.rgb(60, 100, 200) );
				g.drawString(words[4], screenWidth / 2, 330, 34);
			}

			//	１２０フレーム目からは「次へ」を描画する。
			if(120 <= this.scene2Timer)
			{
				// Here the marker appears at frame 120, later than frame 70 where update starts
				// accepting the confirm key for this scene, and it sits lower, at y 320.
				data.systemResources.drawFrame(g, 215, 320, 22, (scene2Timer / 11) % 2);
			    GameView.addTouchArea(g, 26, 0, 0, this.screenWidth, this.screenHeight);
			}
		}
		else if(this.scene == SCENE_3)
		{
			//	シーン４を描画する。
			data.openingSprites.drawFrame(g, screenWidth / 2, 165, 0, 5);

			//コメントを描画
			TextLayout.drawText(g, words[5], 20, 265, 200, 80, Graphics.rgb(60, 100, 200), 3, 18);

			//	４０フレーム目からは「次へ」を描画する。
			if(40 <= this.scene3Timer)
			{
				data.systemResources.drawFrame(g, 215, 242, 22, (scene3Timer / 11) % 2);
				GameView.addTouchArea(g, 26, 0, 0, this.screenWidth, this.screenHeight);
			}
		}

		//	フェードを描画する。
		if(this.fadeState != fadeReady)
		{
			//	アルファ値を取得する。
			int alpha;
			// Both alphas come from Graph.interpolate with fadeTimer and a 20-frame duration. The
			// fade-out runs from 0 toward 255 and the fade-in from 255 back toward 0; fadeInTime
			// and fadeOutTime are equal, so swapping them changes nothing.
			if(this.fadeState == fadeOut)
			{
				alpha = Graph.interpolate( 0, 255, fadeInTime, this.fadeTimer, 0);
			}
			else
			{
				alpha = Graph.interpolate( 255, 0, fadeOutTime, this.fadeTimer, 0);
			}
			// At alpha 0 nothing is drawn, so the blend mode is never touched.
			if(alpha != 0)
			{
				//	色設定値を設定する。
				g.setBlend( 1, alpha, 0xff - alpha );

				//	色を設定する。
				if (nextScene == 4)
				{
					// A fade toward nextScene 4, the end of the opening, is white, and fades
					// between scenes are black. update sets nextScene to -1 after a fade-out, so
					// every fade-in is black.
					g.setColor(255,255,255);
				}
				else
				{
					g.setColor(0,0,0);
				}

				//	描画する。
				g.fillRect(0f, 0f, (float)this.gameView.getWidth(), (float)this.gameView.getHeight());

				//	色設定値を戻す。
				g.setBlend( 0, 255, 0 );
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

		//	データが読み込まれていなければ読み込む。
		if(this.data.openingSprites == null)
		{
			//	スプライトリソースを読み込む。
			this.data.openingSprites = (new ResourceManager()).initialize();
			// Loads resource record (1, 5) only when AppData holds no opening sprites. onExit
			// clears that field, so each entry after an exit reloads it.
			this.data.openingSprites.load(RecordStore.read(1, 5));
		}
		//	各シーンのタイマーを初期化する。
		this.scene0Timer = 0;
		// Timers restart at zero, so every scene's delays count from this entry.
		this.scene1Timer = 0;
		this.scene2Timer = 0;
		this.scene3Timer = 0;

		//	画面の幅と高さを取得する。
		this.screenWidth = this.gameView.getWidth();
		// Size is cached once per entry; render uses it to centre sprites and size the full-screen
		// touch areas.
		this.screenHeight = this.gameView.getHeight();

		//	フェードパラメータを初期化する。
		this.fadeState = fadeReady;

		//	サウンドを再生する。
		SoundPlayer.getInstance().setVolume(1, 70);

		//	フォーム番号を設定する。
		this.data.setActiveForm(5);

		//	次シーンを設定する。
		enterScene(SCENE_0);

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
		// Like getSetting, this drops the lower 16 bits of the index before passing it on.
		super.setSetting((index & 0xffff0000), data);
	}

	@Override
	public final boolean update() throws IOException, InterruptedException
	{
		//	フェードタイマーを更新する。
		if(this.fadeState != fadeReady)
		{
			// During a fade, update returns before super.update, the scene timers and all key
			// checks, so no input is read for the whole fade.
			this.fadeTimer++;
			// fadeTimer must reach 21 before a phase ends, so each phase ends on its 21st update
			// call.
			if(this.fadeTimer > (fadeInTime))
			{
				//	フェードタイマーを初期化する。
				this.fadeTimer = 0;

				//	フェードアウトの場合は、次のシーンを設定する。
				if(this.fadeState == fadeOut)
				{
					// The scene is swapped at the moment the fade-out ends, so the new scene is
					// what the fade-in reveals.
					this.fadeState = fadeIn;

					//	オープニングを終了するかどうかを調べる。
					if(nextScene == 4)
					{
						//	次の画面へ遷移する。
						Log.print("　开场结束：　合计【　" + this.data.saveData.values[9]+ "　】");
						// Sets the active form number to -1 and hands control to AppData's game
						// form; fadeState is left at fadeIn.
						this.data.setActiveForm(-1);
						this.formManager.changeForm(this.data.gameForm);
					}
					else
					{
						//	次のシーンへ遷移する。
						enterScene(nextScene);
					}
					// Clearing nextScene makes the fade-in that follows use black rather than
					// white.
					nextScene = -1;

					return true;
				}
				//	フェードインが終わったら、現在のシーンの設定値を設定し直す。
				this.fadeState = fadeReady;
				// Once a fade-in ends, enterScene runs again for the current scene. This restores
				// the scene's soft-key labels, which startTransition had set to label 0 on both
				// keys.
				enterScene(this.scene);
				// Returns false only on the update that finishes a fade-in; every other path
				// returns true.
				return false;
			}
			return true;
		}

		// The base update runs only when no fade is active.
		super.update();		

		//	タイマーを更新する。
		if(this.scene == SCENE_0)
		{
			//	３０フレーム経ったら、キーを受け付ける。
			this.scene0Timer++;
			
			// Scenes 0, 1 and 3 accept the confirm key from their 30th update, and scene 2 from
			// its 70th.
			if (30 <= this.scene0Timer)
			{
				//	決定ボタンが押されたら、次のシーンへ遷移する。
				if(canvas.isKeyPressed(1048576))
				{
					// Moves from scene 0 to 1 and from 1 to 2 switch at once with no fade.
					enterScene(SCENE_1);
				}
			}
		}
		else if(this.scene == SCENE_1)
		{
			//	３０フレーム経ったら、キーを受け付ける。
			this.scene1Timer++;
			if (30 <= this.scene1Timer)
			{
				//	決定ボタンが押されたら、次のシーンへ遷移する。
				if(canvas.isKeyPressed(1048576))
				{
					enterScene(SCENE_2);
				}
			}
		}
		else if(this.scene == SCENE_2)
		{
			//	７０フレーム目からは、キーを受け付ける。
			this.scene2Timer++;
			if (70 <= this.scene2Timer)
			{
				//	決定ボタンが押されたら、次のシーンへ遷移する。
				if(canvas.isKeyPressed(1048576))
				{
					// Entering scene 3 fades out and back in.
					startTransition(SCENE_3);
				}
			}
		}
		else if(this.scene == SCENE_3)
		{
			//	３０フレーム経ったら、キーを受け付ける。
			this.scene3Timer++;
			if(30 <= this.scene3Timer)
			{
				//	決定ボタンが押されたら、オープニングを終了する。
				if(canvas.isKeyPressed(1048576))
				{
					// 4 is not a scene constant; when the fade-out finishes, update treats
					// nextScene 4 as the end of the opening.
					startTransition(4);
				}
			}
		}

        // Soft key 9 plays sound 13 and jumps straight to the game form from any scene with no
        // fade. It is reached only when no fade is running.
        if (AppData.isSoftKey(9))
        {
            data.playSound(13);
        	formManager.changeForm(data.gameForm);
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
		if(this.data.openingSprites != null)
		{
			// Releases the shared sprites and nulls the field, so the next onEnter loads them
			// again.
			this.data.openingSprites.release();
		}
		this.data.openingSprites = null;

		return true;
	}

	@Override
	public String toString()
	{
		return "OpeningForm:";
	}
}
