/*
 * Plays the ending as four timed scenes whose captions come from one of eight text sets chosen by
 * saveData.values[9]. update() advances a per-scene timer each tick and, once a minimum wait has
 * passed, moves on when key 0x100000 is pressed. Scene 0 fades to scene 1, scenes 1 and 2 cut
 * straight to the next, and scene 3 fades to the pseudo-scene 4, which bumps the ending counter
 * and opens the title form. render() draws from sceneIndex and the timers, then lays the fade
 * overlay on top. fadeState, fadeTick and nextScene are shared by both, and onEnter() must run
 * first to load images and reset them.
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

public class EndingForm extends MyFormBase
{
	/**
	 * Soft-key label indices per scene index, read by enterScene() and again when a fade-in ends;
	 * every scene uses labels 0 and 9.
	 */
	private static final int[][] transitions = {
		{ 0, 9 },
		{ 0, 9 },
		{ 0, 9 },
		{ 0, 9 },
		{ 0, 9 }
	};
	/**
	 * Ticks spent in scene 0: render switches caption at 40 and 80 and shows the prompt from 120,
	 * while update accepts the key from 70.
	 */
	public int timer;
	/**
	 * scene1Timer to scene3Timer count ticks in scenes 1 to 3: the key is accepted from 30 and the
	 * blinking prompt is drawn from 40.
	 */
	public int scene1Timer;
	public int scene2Timer;
	public int scene3Timer;
	private int sceneIndex;
	private int fadeTick;
	private int fadeState;//-1=无 1=画面逐渐消失 2=画面逐渐出现
	/**
	 * Scene to enter when the fade-out ends; 4 means leave for the title form, and it is -1 during
	 * the fade-in that follows.
	 */
	private int nextScene;
	private int screenWidth;
	private int screenHeight;
	
	public Vector items = new Vector();
	
	public EndingForm()
	{
		super(6);
		data = AppData.getInstance();
		canvas = Canvas.getInstance();
		formManager = FormManager.getInstance();
	}
	
	/**
	 * Starts a fade-out toward nextSceneIndex and shows label 0 on both soft keys until the
	 * fade-in ends and update() restores the scene's labels.
	 */
	private void beginFade(int nextSceneIndex)
	{
		fadeState = 1;
		fadeTick = 0;
		nextScene = nextSceneIndex;
		switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[0]);
	}
	
	/**
	 * Makes the scene current and sets its soft-key labels without resetting its timer, relying on
	 * onEnter() having zeroed all four timers.
	 */
	private void enterScene(int sceneIndex)
	{
		int[] transition = transitions[sceneIndex];
		if (transition != null) {
			switchForm(AppData.softKeyLabels[transition[0]], AppData.softKeyLabels[transition[1]]);
		}
		this.sceneIndex = sceneIndex;
	}
	
	@Override
	public final int getSetting(int key, int def)
	{
		// Only the upper 16 bits reach MyFormBase.getSetting, which picks the save slot by them.
		return super.getSetting(key & 0xFFFF0000, def);
	}
	
	@Override
	public final void render(Graphics g)
	{
		super.render(g);
		String[] str = new String[6];
		// update() cycles counter 9 through 0 to 7, one text set each.
		switch (data.saveData.values[9]) {
		case 0:
		    str[0] = "就这样打倒了蓝岛君";
		    str[1] = "世界的和平和蓝岛君的身体";
		    str[2] = "恢复了原样";
		    str[3] = "太好了、太好了<br>这样就能在游戏中登场了!!";
		    str[4] = "那之后的它<br>到底做出了怎样的游戏呢";
		    str[5] = "・・・<br>但是，在这时<br>背后出现了新的ＵＦＯ…";
		    break;
		case 1:
		    str[0] = "我输了…";
		    str[1] = "把身体…哇咻";
		    str[2] = "恢复原样";
		    str[3] = "呀吼～<br>得救了!!";
		    str[4] = "这样全国300人的<br>蓝岛粉算是暂且安心了!!";
		    str[5] = "但是一波未平一波又起…";
		    break;
		case 2:
		    str[0] = "你很努力了!!";
		    str[1] = "转转";
		    str[2] = "还给你吧";
		    str[3] = "哇哇！";
		    str[4] = "满足♪";
		    str[5] = "轰隆隆隆…";
		    break;
		case 3:
		    str[0] = "你总算会是成长了…";
		    str[1] = "事实上我是你爸爸";
		    str[2] = "但其实是骗你的";
		    str[3] = "对吧!!";
		    str[4] = "那么胡闹就到这里<br>我要参演下个游戏!!";
		    str[5] = "下次的新作是…<br>・・・";
		    break;
		case 4:
		    str[0] = "回收";
		    str[1] = "身体恢复原样";
		    str[2] = "好，请";
		    str[3] = "太好了，身体恢复了!!";
		    str[4] = "这样还能赶上出演年末的新作吗…";
		    str[5] = "那么赶紧去蓝岛公司吧";
		    break;
		case 5:
		    str[0] = "差不多该回星球上了";
		    str[1] = "还要一起玩哦";
		    str[2] = "咻噜噜";
		    str[3] = "唔哦哦哦!!";
		    str[4] = "还真是开心的游戏呢";
		    str[5] = "歪罗社的新作也让人期待";
		    break;
		case 6:
		    str[0] = "这个身体不适合我…";
		    str[1] = "还你";
		    str[2] = "永别了!!";
		    str[3] = "哇，太好了!!";
		    str[4] = "这样关于我人偶化的<br>案件就能进行了";
		    str[5] = "・・・<br>但是检查了邮件<br>却没有那样的订单…";
		    break;
		case 7:
		    str[0] = "嗖嗖";
		    str[1] = "喀嚓";
		    str[2] = "暖呼呼";
		    str[3] = "被歪罗君心境的变化<br>拯救的蓝岛君";
		    str[4] = "下次就做蓝岛君的游戏吧";
		    str[5] = "「・・・叫我了？」";
		    break;
		}
		int i;
		// Tiles frame 1 every 32 pixels along the top edge, e.g. eight copies at x 0 to 224 on a
		// 240-wide view.
		for (i = 0; i < gameView.getWidth(); i+=32)
			data.images.drawFrame(g, i, 0, 1, 0);
		if(sceneIndex == 0){
			// Scene 0 shows three frames in turn: timer 0-39 frame 0 with caption 0 above it,
			// 40-79 frame 1, from 80 frame 2, each caption placed lower than the last.
			if(timer >= 0 && 40 > timer){
				data.images.drawFrame(g, screenWidth / 2, 175, 0, 0);
				g.setColor(Graphics.rgb(60, 100, 200));
				g.drawString(str[0], screenWidth / 2, 125, 34);
			}else if(timer >= 40 && 80 > timer){
				data.images.drawFrame(g, screenWidth / 2, 175, 0, 1);
				g.setColor(Graphics.rgb(60, 100, 200));
				g.drawString(str[1], screenWidth / 2, 230, 34);
			}else if(timer >= 80){
				data.images.drawFrame(g, screenWidth / 2, 175, 0, 2);
				g.setColor(Graphics.rgb(60, 100, 200));
				g.drawString(str[2], screenWidth / 2, 330, 34);
			}
			if(120 <= timer){
				// timer / 11 % 2 flips the prompt frame every 11 ticks: 120 gives 0, 121 to 131
				// give 1, 132 gives 0 again.
				data.systemResources.drawFrame(g, 215, 320, 22,
				          timer / 11 % 2);
				// Once the prompt shows, the whole screen becomes touch area 26.
				GameView.addTouchArea(g, 26, 0, 0, screenWidth, screenHeight);
			}
		}else if(sceneIndex == 1){
			data.images.drawFrame(g, screenWidth / 2, 165, 0, 3);
			TextLayout.drawText(g, str[3], 20, 265, 200, 80, Graphics.rgb(60, 100, 200), 3, 18);
			if(40 <= scene1Timer){
				data.systemResources.drawFrame(g, 215, 242, 22, scene1Timer / 11 % 2);
				GameView.addTouchArea(g, 26, 0, 0, screenWidth, screenHeight);
			}
		}else if(sceneIndex == 2){
			data.images.drawFrame(g, screenWidth / 2, 165, 0, 4);
			TextLayout.drawText(g, str[4], 20, 265, 200, 80, Graphics.rgb(60, 100, 200), 3, 18);
			if(40 <= scene2Timer){
				data.systemResources.drawFrame(g, 215, 242, 22, scene2Timer / 11 % 2);
				GameView.addTouchArea(g, 26, 0, 0, screenWidth, screenHeight);
			}
		}else if(sceneIndex == 3){
			data.images.drawFrame(g, screenWidth / 2, 165, 0, 5);
			// Scene 3 registers the full-screen touch area from its first tick, before the prompt
			// appears.
			GameView.addTouchArea(g, 26, 0, 0, screenWidth, screenHeight);
			TextLayout.drawText(g, str[5], 20, 265, 200, 80, Graphics.rgb(60, 100, 200), 3, 18);
			if(40 <= scene3Timer){
				data.systemResources.drawFrame(g, 215, 242, 22, scene3Timer / 11 % 2);
				GameView.addTouchArea(g, 26, 0, 0, screenWidth, screenHeight);
			}
			
		}
		// The overlay is drawn last so it covers the scene; fadeState 1 takes alpha from 0 toward
		// 255 with fadeTick over 20 steps, fadeState 2 takes it back down.
		if(fadeState != -1){
			int alpha;
			if(fadeState == 1)
				alpha = Graph.interpolate(0, 255, 20, fadeTick, 0);
			else
				alpha = Graph.interpolate(255, 0, 20, fadeTick, 0);
			if(alpha != 0)
			{
				g.setBlend(1, alpha, 255 - alpha);
				// A fade toward scene 4 darkens to black; otherwise the overlay is white, which
				// includes every fade-in because nextScene is -1 by then.
				if(nextScene == 4)
					g.setColor(0, 0, 0);
				else
					g.setColor(255, 255, 255);
				g.fillRect(0, 0, gameView.getWidth(), gameView.getHeight());
				g.setBlend(0, 255, 0);
			}
		}
	}
	
	@Override
	public final boolean onEnter() throws IOException
	{
		super.onEnter();
		// Images load only when absent; onExit() releases them and clears the reference, so each
		// entry after an exit reads them again through RecordStore.read(1, 6).
		if(data.images == null)
		{
			data.images = (new ResourceManager()).initialize();
			data.images.load(RecordStore.read(1, 6));
		}
		timer = 0;
		scene1Timer = 0;
		scene2Timer = 0;
		scene3Timer = 0;
		// The screen size is cached here, so render() keeps using the size seen at entry.
		screenWidth = gameView.getWidth();
		screenHeight = gameView.getHeight();
		fadeState = -1;
		SoundPlayer.getInstance().setVolume(1, 70);
		data.setActiveForm(5);
		enterScene(0);
		return true;
	}
	
	@Override
	public final boolean onTouch(TouchEvent touchevent)
	{
		TouchComponent touchcomponent = touchevent.component;
		return true;
	}
	
	@Override
	public final void setSetting(int key, int value)
	{
		super.setSetting(key & 0xFFFF0000, value);
	}
	
	@Override
	public final boolean update() throws IOException, InterruptedException
	{
		boolean flag = false;
		if(fadeState != -1)
		{
			// Each fade phase lasts 21 updates: fadeTick counts 1 to 21 and the phase ends once it
			// passes 20.
			fadeTick++;
			if(20 < fadeTick)
			{
				fadeTick = 0;
				if(fadeState == 1)
				{
					// Fade-out done: the overlay now fades back in over the new scene.
					fadeState = 2;
					// After the last scene, counts one finished ending (8 wraps back to 0) and
					// goes to the title form instead of a scene.
					if(nextScene == 4){
						data.saveData.values[9]++;
						if(8 <= data.saveData.values[9])
							data.saveData.values[9] = 0;
						Log.print("　结局结束：　合计【　" + data.saveData.values[9] + "　】");
						formManager.changeForm(data.titleForm);
					}else{
						enterScene(nextScene);
					}
					nextScene = -1;
				} else
				{
					// Fade-in done: the current scene's labels replace the label-0 pair set by
					// beginFade(), and this tick returns false.
					fadeState = -1;
					int i = sceneIndex;
					if(fadeState == -1)
					{
						int[] transition = transitions[i];
						if(transition != null){
							int j = transition[0];
							int k = transition[1];
							switchForm(AppData.softKeyLabels[j], AppData.softKeyLabels[k]);
						}
					}
					return flag;
				}
			}
			flag = true;
		} else
		{
			// MyFormBase.update() runs only between fades, so the label refresh and the debug key
			// pause while a fade runs.
			super.update();
			if(sceneIndex == 0)
			{
				timer++;
				// Scene 0 leaves through a fade to scene 1, while scenes 1 and 2 below switch
				// straight to the next scene.
				if(70 <= timer && canvas.isKeyPressed(0x100000))
					beginFade(1);
			} else if(sceneIndex == 1)
			{
				scene1Timer++;
				if(30 <= scene1Timer && canvas.isKeyPressed(0x100000))
					enterScene(2);
			} else if(sceneIndex == 2)
			{
				scene2Timer++;
				if(30 <= scene2Timer && canvas.isKeyPressed(0x100000))
					enterScene(3);
			} else if(sceneIndex == 3)
			{
				scene3Timer++;
				// Scene 3 ends by fading to 4, which is acted on when the fade-out completes.
				if(30 <= scene3Timer && canvas.isKeyPressed(0x100000))
					beginFade(4);
			}
			// Soft key 9 leaves for the area-select form from any scene, but only while no fade
			// runs.
			if(AppData.isSoftKey(9)){
				data.playSound(13);
				formManager.changeForm(data.selectAreaForm);
			}
			flag = true;
		}
		return flag;
	}
	@Override
	public final boolean allowsBack() {
		return true;
	}
	
	@Override
	public final boolean onExit()
	{
		super.onExit();
		if(data.images != null)
			data.images.release();
		data.images = null;
		return true;
	}
	
	
	@Override
	public String toString()
	{
		return "EndingForm:";
	}
}
