/*
 * Shared base for the game's forms: onEnter() caches the application, AppData, Canvas, FormManager
 * and surface objects that the other methods use, so it must run before them. Settings keys are
 * mapped by their upper 16 bits onto saveData slots, and volume changes are pushed to SoundPlayer.
 * drawPanel() draws a titled window with blinking arrows and returns its computed bounds, and
 * update() keeps the soft-key labels current on the Canvas. Static helpers format grouped numbers
 * and money strings.
 */
package form;

import java.io.IOException;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Language;

import main.AppData;

import surface.GamePad;
import surface.GameView;
import surface.SurfaceManager;
import surface.TouchEffectManager;

public class MyFormBase extends FormBase
{
	public static int baseCounter = 0;
	protected IApplication app;
	protected AppData data;
	protected Canvas canvas;
	protected FormManager formManager;
	protected GameView gameView;
	protected GamePad gamePad;
	protected int updateTicks;
	protected int drawTicks;
	protected SubForm subForm;
	protected int prevFormId;
	protected int blinkTicks;
	private int layout[];

	public static int addPadding(int value) {
		return value + 4;
	}
	protected MyFormBase(int formId){
		super(formId);
	}
	/**
	 * Groups the digits of the absolute value in threes from the right and puts the sign back
	 * afterwards, e.g. -1234567 gives -1,234,567.
	 */
	protected static String formatNumber(long value) {
		boolean isNegative = value < 0;
		String s = String.valueOf(Math.abs(value));
		String result = "";
		for (int i = s.length() - 1, count = 0; i >= 0; i--, count++) {
			if (count > 0 && count % 3 == 0) {
				result = "," + result;
			}
			result = s.charAt(i) + result;
		}
		return isNegative ? "-" + result : result;
	}
	public static String localize(String text) {
		return Language.translate(text);
	}
	/**
	 * Returns the same 12-element array on every call, so the next panel overwrites a caller's
	 * earlier result.
	 */
	private int[] drawPanel(Graphics g, int width, int height, String title, int padLeft, int padTop, int padRight, int arrowOffset, int flags, int pageIndex, int totalPages)
	{
		if(layout == null) {
			layout = new int[12];
		}
		// A totalPages of 0 or less keeps the bare title; page 0 of 3 gives the title plus " 1/3".
		String titleStr = totalPages <= 0? title : title + " " + (pageIndex + 1) + "/" + totalPages;
		if(totalPages > 1) {
			flags |= 3;
		}
		int posY = 0;
		// shift the panel up when its bottom would leave the view
		int bottom = g.getTranslateY() + height + 16 + 6;
		if(bottom > gameView.getHeight()) {
			// e.g. translateY 0 and height 224 give bottom 246, so on a 240-high view posY is -6.
			posY = gameView.getHeight() - bottom;
		}
		data.drawTitleWindow(g, width, height, posY, titleStr);
		if(AppData.isTopForm(this))
		{
			blinkTicks = (blinkTicks + 1) % 0x7fffffff;
			// The arrows sit around x 120 and shift outward 0 to 3 pixels as the tick count modulo
			// 20 is divided by 5; arrowOffset -1 places them from the panel width and uses
			// drawTicks instead.
			int x1 = 120 - arrowOffset - 6 - blinkTicks % 20 / 5;
			int x2 = 120 + arrowOffset + 3 + blinkTicks % 20 / 5;
			if(arrowOffset == -1)
			{
				x1 = 120 - width / 2 + 15 - drawTicks % 20 / 5;
				x2 = 120 + width / 2 - 15 + drawTicks % 20 / 5 - 5;
			}
			if(BitUtil.isSet(flags, 1))
				GameView.drawSprite(g, 1, x1, (240 - height) / 2 + 7 + posY, data.systemResources.animations[4], 3, 16);
			if(BitUtil.isSet(flags, 2))
				GameView.drawSprite(g, 1, x2, (240 - height) / 2 + 7 + posY, data.systemResources.animations[4], 1, 18);
		}
		// Outer box: 0 top, 3 left, 1 right, 2 bottom, with 4 and 5 its inclusive width and
		// height; inner box: 9 left, 7 right, 6 top, 8 bottom, with 10 and 11 its size. For
		// drawPagedPanel with posY 0 this gives top 24, left 8, right 232, bottom 232, and an
		// inner box from 19 to 221 by 26 to 211.
		layout[0] = 120 - height / 2 + 16 + posY;
		layout[3] = 120 - width / 2;
		layout[1] = layout[3] + width;
		layout[2] = layout[0] + height - 16;
		layout[4] = layout[1] - layout[3] + 1;
		layout[5] = layout[2] - layout[0] + 1;
		layout[9] = layout[3] + padLeft;
		layout[7] = layout[1] - padLeft;
		layout[6] = layout[0] + padTop;
		layout[8] = layout[2] - padRight;
		layout[10] = layout[7] - layout[9] + 1;
		layout[11] = layout[8] - layout[6] + 1;
		if(BitUtil.isSet(flags, 4))
			data.drawFrame(g, layout[9], layout[6], layout[7], layout[8]);
		return layout;
	}
	public static String formatMoney(long value) {
		if("\u4e07".equals("\u4e07\u5186") || "\u4e07".equals("\u4e07")) {
			// Outside the native language, 12345 gives "$1,234.5K": value / 10 is grouped and the
			// last digit of the absolute value follows the point; in the native language the
			// grouped number takes the suffix.
			return !Language.isNativeLanguage() ? "$" + formatNumber(value / 10) + "." + Math.abs(value) % 10 + "K" : formatNumber(value) + "\u4e07";
		} else if("\u4e07".equals("\u5186")) {
			if(!Language.isNativeLanguage()) {
				return "$" + formatNumber(value / 100);
			}
		} else if("\u4e07".equals("\\")) {
			return !Language.isNativeLanguage() ? "$" + formatNumber(value) : "\\" + formatNumber(value);
		}
		return formatNumber(value) + "\u4e07";
	}
	public static TextFormat toTextFormat(String s)
	{
		return TextFormat.parse(s);
	}
	protected static boolean usesLocalizedText() {
		return Language.isNativeLanguage();
	}
	@Override
	public int getSetting(int key, int def)
	{
		int i = 0;
		// Unmatched keys return 0; e.g. 0x90000 (589824) reads slot 4.
		switch(key & 0xFFFF0000)
		{
		default:
			break;
		case 1048576:
			i = data.saveData.values[16];
			break;
		case 720896:
			i = data.saveData.values[13];
			break;
		case 589824:
			i = data.saveData.values[4];
			break;
		case 524288:
			i = data.saveData.values[3];
			break;
		}
		return i;
	}
	@Override
	public void render(Graphics g)
	{
		drawTicks = (drawTicks + 1) % 0x7fffffff;
	}
	@Override
	public boolean onEnter() throws IOException
	{
		app = IApplication.getInstance();
		data = AppData.getInstance();
		canvas = Canvas.getInstance();
		formManager = FormManager.getInstance();
		gameView = SurfaceManager.gameView;
		gamePad = SurfaceManager.gamePad;
		prevFormId = -1;
		canvas.clearKeys();
		TouchEffectManager.getInstance().reset(gameView);
		return true;
	}
	protected final boolean openSubForm(String title, String text)
	{
		subForm = SubForm.newTitledForm(title, text);
		return openSubForm(subForm);
	}
	public boolean onTouch(TouchEvent touchevent) {
		return true;
	}
	protected final int[] drawPanelSimple(Graphics g, int width, int height, String title, int padLeft, int padTop, int padRight)
	{
		// Uses a fixed arrow offset of 80 around the centre and flag 4 for the inner frame, with
		// no page count.
		return drawPanel(g, width, height, title, padLeft, padTop, padRight, 80, 4, 0, -1);
	}
	protected final int[] drawPanelWithFlags(Graphics g, int width, int height, String title, int padLeft, int padTop, int padRight, int flags)
	{
		return drawPanel(g, width, height, title, padLeft, padTop, padRight, -1, flags, 0, -1);
	}
	protected final int[] drawPagedPanel(Graphics g, String title, int pageIndex, int totalPages)
	{
		return drawPanel(g, 224, 224, title, 11, 2, 21, -1, 4, pageIndex, totalPages);
	}
	@Override
	public void setSetting(int key, int value)
	{
		SoundPlayer soundplayer;
		soundplayer = SoundPlayer.getInstance();
		// Same key mapping as getSetting.
		switch(key & 0xFFFF0000)
		{
		default:
			break;
		case 1048576:
			data.saveData.values[16] = value;
			break;
		case 720896:
			data.saveData.values[13] = value;
			break;
		case 589824:
			// Volume levels step by 51, so level 5 is 255 and level 0 mutes; only a changed value
			// touches the player, and a channel 1 change plays sound 13.
			if(data.saveData.values[4] != value)
			{
				data.saveData.values[4] = value;
				soundplayer.setVolume(1, data.saveData.values[4] * 51);
				soundplayer.setMute(1, data.saveData.values[4] == 0);
				soundplayer.apply();
				soundplayer.playSe(13);
			}
			break;
		case 524288:
			if(data.saveData.values[3] != value)
			{
				data.saveData.values[3] = value;
				soundplayer.setVolume(0, data.saveData.values[3] * 51);
				soundplayer.setMute(0, data.saveData.values[3] == 0);
				soundplayer.apply();
			}
			break;
		case 65536:
			// value is a bit position, so 2 selects mode 4.
			canvas.clickKey(value);
			break;
		}
	}
	@Override
	public final void switchForm(String formAddr, String subItemAddr) {
		// The addresses are recorded and forwarded only while this is the top form; otherwise
		// the call does nothing.
		if(AppData.isTopForm(this)) {
			this.formAddr = formAddr;
			this.subItemAddr = subItemAddr;
			Canvas.getInstance().switchForm(formAddr, subItemAddr);
		}
	}
	public void switchFormByIndex(int formIndex, int subItemIndex) {
		switchForm(AppData.softKeyLabels[formIndex], AppData.softKeyLabels[subItemIndex]);
	}
	@Override
	public boolean update() throws IOException, InterruptedException
	{
		// Wraps modulo 0x7fffffff so the counter stays non-negative.
		updateTicks = (updateTicks + 1) % 0x7fffffff;
		// Only the top form updates: its labels go to the Canvas again, e.g. after a sub form closed.
		canvas.switchForm(formAddr, subItemAddr);
		// Key 1 opens the debug menu once BootForm's key 1 has switched Config.debugEnabled on.
		if (ralrarex.common.cfg.Config.debugEnabled && getId() != 0 && getId() != 9 && canvas.isKeyPressed(2)) {
			formManager.openSubForm(new DebugForm());
		}
		return true;
	}
	@Override
	public boolean allowsBack() {
		return true;
	}
	@Override
	public boolean onExit()
	{
		// Clears touch effects on leaving, as onEnter() does on entry.
		TouchEffectManager.getInstance().reset(gameView);
		return true;
	}
	protected final boolean isTopForm() {
		return AppData.isTopForm(this);
	}
}
