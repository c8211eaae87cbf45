/*
 * Touch surface that turns on-screen key touches into canvas key events and shows an image effect
 * for each click. Key images come from an archive, and each keypad drawing is scaled by the ratio
 * of its loaded width to a reference width. onTouch dispatches on the touched component id: some
 * ids click, press or release keys, one times a long press, one flips an overlay flag, and two
 * store a state in save data. TOUCH_MAP then selects a KEY_LAYOUTS row whose image region is
 * handed to TouchEffectManager as the press effect.
 */
package surface;

import android.os.Build;

import form.FormManager;
import form.SpForm;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.JarInflater;

import main.AppData;

public class GamePad extends SurfaceBase {

	/**
	 * The index in this list is also the index into images and IMAGE_SIZES and the value of
	 * KEY_LAYOUTS column 0.
	 */
	protected static final String[] IMAGE_NAMES = {
	"keypad01.png",
	"keypad02.png",
	"battery.png"
	};
	/**
	 * Reference widths that the layout coordinates assume; loadImages can replace the first two,
	 * so this array is not final.
	 */
	protected static int[] IMAGE_SIZES = {512,512,128};


	/**
	 * Each row holds image index, x and y offsets added to the touch point, and source x, y, width
	 * and height in reference pixels.
	 */
	protected static final int[][] KEY_LAYOUTS = {
		{ 0,  0,  0,    0,    0, 320,160},
		{ 1,  0,  0,    0,    0, 320, 65},
		{ 1,  0,  0,    0,   67, 320, 50},
		{ 1,  0,  0,    0,  117, 320, 90},
					{ 0,  0,  0,    1,  161, 73, 37},
		{ 0, -5, -7,  75,  161, 81, 47},
		{ 0, -1,  1, 237,  161, 73, 34},
					{ 0,  0,  0,    0,  198, 75, 20},
		{ 0, -5, -2, 320,  230, 82, 22},
		{ 0, -1,  0, 237,  196, 73, 17},
					{ 0,  0,  0,  322,    1,109, 57},
					{ 0,  0,  0,  322,   59,109, 57},
					{ 0,  0,  0,  322,  117, 56,109},
					{ 0,  0,  0,  379,  117, 56,109},
					{ 0,  0,  0,  157,  161, 78, 78},
					{ 0,  0,  0,  432,   13, 21, 19},
					{ 0,  0,  0,  454,   13, 20, 19},
					{ 0,  0,  0,  432,    0, 52, 12},
					{ 0,  0,  0,  432,   53, 52, 12},
					{ 0,  0,  0,  432,   65, 22, 12},
					{ 0,  0,  0,  453,   65, 22, 12},
			{ 1, -1,  0,  320,    0, 85, 46},
			{ 1,  1,  0,  320,   46, 85, 46},
			{ 2,  0,  0,  106,  1, 10,  5},
			{ 2,  0,  0,  106,  7, 10,  5},
			{ 2,  0,  0,    2,  1,  8, 10},
			{ 2,  0,  0,   12,  1,  8, 10},
			{ 2,  0,  0,   22,  1,  8, 10},
			{ 2,  0,  0,   32,  1,  8, 10},
			{ 2,  0,  0,   42,  1,  8, 10},
			{ 2,  0,  0,   52,  1,  8, 10},
			{ 2,  0,  0,   62,  1,  8, 10},
			{ 2,  0,  0,   72,  1,  8, 10},
			{ 2,  0,  0,   82,  1,  8, 10},
			{ 2,  0,  0,   92,  1,  8, 10},
			{ 2,  0,  0,  102,  1,  3, 10},
			{ 2,  0,  0,    0, 15, 21, 11},
			{ 2,  0,  0,   21, 15, 21, 11},
			{ 2,  0,  0,   42, 15, 21, 11},
			{ 2,  0,  0,   63, 15, 21, 11},
			{ 2,  0,  0,   84, 15, 21, 11},
			{ 2,  0,  0,    0, 27, 21, 11},
			{ 2,  0,  0,   21, 27, 21, 11},
			{ 2,  0,  0,   42, 27, 21, 11},
			{ 2,  0,  0,   63, 27, 21, 11},
			{ 2,  0,  0,   84, 27, 21, 11},
			{ 2,  0,  0,    0, 39, 21, 11},
			{ 2,  0,  0,   21, 39, 21, 11},
			{ 2,  0,  0,   42, 39, 21, 11},
			{ 2,  0,  0,   63, 39, 21, 11},
			{ 2,  0,  0,   84, 39, 21, 11},
	};

	/**
	 * Rows are indexed by touch component id; onTouch reads column 5 as a KEY_LAYOUTS row, with -1
	 * for no effect.
	 */
	protected static final int[][] TOUCH_MAP = {
		{   10, -7,  10,  10,  4,  5,  6 },
		{   -6, 10,  10,  10,  4,  5,  6 },
		{   10, -7,  10,  10,  4,  5,  6 },
		{   25, 29,   0, -9, 10, 10, -1},
		{   27, 27,  -5, 20, 11, 11, -1},
		{   30, -8,  27, 27, 12, 12, -1},
		{   -7, 30,  25, 26, 13, 13, -1},
		{  -16,-15, -16,-15, 14, 14, -1},
		{   2,    2, 5,  5, 7, 8,  9},
		{   2,    2, 5,  5, 7, 8,  9},
		{   2,    2, 5,  5, 7, 8,  9},
		{   2,    2, 5,  5, 7, 8,  9},
		{   10,  10, 10, 10, 7, 8,  9},
		{   10,  -7, 10, 10, 7, 8,  9},
	};

	protected static String[]   siteKeywords = { "网站", "site", "web" };

	protected Canvas      canvas;


	/**
	 * Shared by all uses; entries stay null for images missing from the archive.
	 */
	protected static Image[]   images;


	protected Font        font;

	protected int        state;



	protected static GamePad instance;

	protected IApplication application;

	protected TouchEffectManager effectManager;

	/**
	 * Flipped by component 11 and read by SurfaceManager.drawOverlay.
	 */
	protected boolean toggled;

	/**
	 * Zero means no timed press is running.
	 */
	protected long pressStartTime;

	public static void loadImages(JarInflater jar) {
		try {
			images = new Image[IMAGE_NAMES.length];
			for (int i = 0; i < images.length; ++i) {
				if (jar.getSize(IMAGE_NAMES[i]) != -1) {
					images[i] = Image.createImage(jar.getData(IMAGE_NAMES[i]));
				}
			}
			int width = images[0].getWidth();
			// Any other keypad width uses references 484 and 405, so a width of 968 gives image 0
			// a ratio of 2. An exception, including one from a missing first image, leaves the
			// defaults.
			if ( width != 384 && width != 512 && width != 768) {
				IMAGE_SIZES[0] = 484;
				IMAGE_SIZES[1] = 405;
			}
		} catch (Exception ex) {
		}
	}

	private GamePad() {
		application = IApplication.getInstance();
		canvas = Canvas.getInstance();
		effectManager = TouchEffectManager.getInstance();

		// Integer steps run left to right, so scale 200 gives 480, then 48000 / 320 = 150.
		setScale(application.getScale() * 240 / 100 * 100 / 320);

		font = new Font();
		font.setSize(14);
		state       = 0;
		int osmode = 0;
		if(Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT &&
		   android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			osmode = 3;
		}
		if(osmode == 3){
			// TOUCH_MAP is static, so this change lasts for the process; the singleton runs it
			// once.
			TOUCH_MAP[5][0] = 0;
			TOUCH_MAP[6][1] = 0;
		}

	}

	public static GamePad getInstance() {
		if (instance == null) {
			instance = new GamePad();
		}
		return instance;
	}

	@Override
    protected final void onTouch(TouchEvent ev) {
		TouchComponent tc = ev.component;
		int id = tc.id;

		switch (id) {
		case 2:
			if (ev.action == 5) {
				canvas.clickKey(tc.keyCode);
			}
			FormManager manager = FormManager.getInstance();
			FormBase frm = manager.getCurrentForm();

			if(ev.action==0){
				pressStartTime = System.currentTimeMillis();
			}
			// holding this key for more than five seconds opens SpForm
			if (ev.action == 13 && pressStartTime > 0 && isPressed(id) == true) {
				// Needs current form id 1 and more than 5000 ms held; resetting the start time to
				// 0 stops repeat opens until the next press.
				if (frm.getId() == 1 && (System.currentTimeMillis() - pressStartTime) > 5000) {
					pressStartTime = 0;
					manager.openSubForm(new SpForm());
				}
			}
			if (ev.action == 10 || ev.action == 6) {
				pressStartTime = 0;
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			if (ev.action == 0) {
				canvas.pressKey(tc.keyCode);
			}
			if (ev.action == 6 || ev.action == 10) {
				canvas.releaseKey(tc.keyCode);
			}
			break;
		case 9:
		case 10:
            // Besides action 0, action 13 presses again when the component reports pressed but
            // canvas bit 1 << keyCode is not down.
            if (ev.action == 0 || (ev.action == 13 && !canvas.isDown(1 << tc.keyCode) && isPressed(id))) {
				canvas.pressKey(tc.keyCode);
			}
			if (ev.action == 6 || ev.action == 10) {
				canvas.releaseKey(tc.keyCode);
			}
			break;
		case 11:
			if (ev.action == 5) {
				toggled = !toggled;
			}
			break;
		case 12:
		case 13:
            if (ev.action == 5) {
                AppData data = AppData.getInstance();

                // Id 12 stores 0 and id 13 stores 1 in save value 15; the in-memory state stays
                // set even if the save fails.
                state = (id == 12) ? 0 : 1;
                data.saveData.values[15] = state;
                try {
                    data.save();
                } catch (Exception ex) {
                    ;
                }
			}
            break;
		default:
			if (ev.action == 5) {
				canvas.clickKey(tc.keyCode);
			}
			break;
		}

		// An effect needs a click, a real touch position, a mapped layout and an id other than 12
		// or 13.
		if(ev.action == 5 && tc.x != Integer.MAX_VALUE
				&& TOUCH_MAP[id][5] != -1 && id != 12 && id != 13){
				
			// show the pressed key image as a touch effect
			int imageIndex = TOUCH_MAP[id][5];
			int[] keyLayout = KEY_LAYOUTS[imageIndex];
			// With image 0 at width 1024 the ratio is 2, so layout row 5 gives the source
			// rectangle 150, 322, 162, 94, drawn at the touch point shifted by -5 and -7.
			float ratio = (float)GamePad.images[keyLayout[0]].getWidth() / IMAGE_SIZES[keyLayout[0]];
			Object[] entry = {
					images[keyLayout[0]],
					new float[]{
						keyLayout[5],
						keyLayout[6],
						keyLayout[3] * ratio,
						keyLayout[4] * ratio,
						keyLayout[5] * ratio,
						keyLayout[6] * ratio
			}};
			effectManager.addEffect(this, 0, tc.x + keyLayout[1], tc.y + keyLayout[2], tc, entry);


		}
	}

	@Override
	public final void draw(Graphics g)
	{
	}
	@Override
	public final void onUpdate() {
	}

	public final int getState() { return state; }

	public final void setStateReady() {
		// Set by SurfaceManager.onResize before it lays out the pad.
		state = 2;
	}
	@Override
	public final boolean isOpaque() { return false; }

}
