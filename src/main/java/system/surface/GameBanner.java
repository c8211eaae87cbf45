/*
 * Draws the banner strip that stands in for an ad. While no AdMob ad is loaded, it picks an image
 * from the banner.dat archive, scales it to the strip height and centres it. The image is
 * registered as a touch area whose value is the chosen index. onTouch acts on that index: it
 * shares an invite text, opens a billing form or opens the site URL. The image is static shared
 * state, replaced after 20 s and disposed whenever the strip is hidden.
 */
package system.surface;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import form.FormManager;

import java.util.Random;
import java.util.Vector;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.form.FormBase;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.JarInflater;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.TouchEffectManager;

import system.RalrarexText;
import system.billing.MyBilling;
import system.form.BillingForm;

public class GameBanner extends SurfaceBase {
	/*****************
	 *	定数
	 *****************/
	protected static final String[] bannerFileNames = {
		"friend_banner_00.png",
		"ad_off_banner_00.png",
		"park_banner_00.png",
		"park_banner_01.png",
		"park_banner_02.png",
		"park_banner_03.png",
		"park_banner_04.png"
	};
	
	/*****************
	 *	メンバー変数
	 *****************/
	protected IApplication app;
	protected Canvas canvas;
	protected TouchEffectManager touchEffects;
	protected Random random;
	protected String friendText;
	/**
	 * Static, so it is not tied to one instance; releaseBanner disposes it and resets bannerIndex
	 * to -1.
	 */
	protected static Image bannerImage;
	/**
	 * Index into bannerFileNames of the image shown, or -1 when none; it is also the touch value
	 * onTouch reads back.
	 */
	protected int bannerIndex;
	/**
	 * When bannerImage was last picked; draw replaces the image once more than 20 s have passed
	 * since then.
	 */
	protected long bannerLoadTime;
	/**
	 * Set at construction; draw measures the 10 s wait before requesting an ad from this value.
	 */
	protected long adRequestTime;
	protected boolean autoLoadAd;

	/********************
	 *	コンストラクタ
	 ********************/
	private GameBanner() {
		app = IApplication.getInstance();
		canvas = Canvas.getInstance();
		touchEffects = TouchEffectManager.getInstance();
		random = new Random();
		bannerIndex = -1;
		adRequestTime = System.currentTimeMillis();
		autoLoadAd = true;
	}

	private static GameBanner instance;
	/** Top of the strip in screen px; the banner draws in screen px (its origin stays 0, 0). */
	private int top;

	/** The one banner strip, below the game in SurfaceManager's surfaces. */
	public static GameBanner getInstance() {
		if (instance == null) {
			instance = new GameBanner();
		}
		return instance;
	}

	public final void setY(int y) {
		top = y;
	}

	@Override
	public final int getY() {
		return top;
	}

	/**
	 * Disposes the image before dropping it, and the -1 index makes the next pick behave as a
	 * first load, which offers only the friend banner.
	 */
	private void releaseBanner() {
		if (bannerImage != null) {
			bannerImage.dispose();
		}
		bannerImage = null;
		bannerIndex = -1;
	}
	/**
	 * 解放判定
	 */
	@Override
	public final boolean isReleasable() {
		// Returns false, so this surface is never reported as releasable.
		return false;
	}

	/**
	 * 形状データ作成
	 */
	@Override
	public final void createShape() {
	}

	/**
	 * 描画
	 *
	 * @param g グラフィックス
	 */
	@Override
	public final void draw(Graphics g) {
		// Nothing is drawn while the surface manager reports that it is showing.
		SurfaceManagerBase surfaceManager = canvas.getSurfaceManager();
		if (surfaceManager != null && surfaceManager.isShowing()) {
			return;
		}
		
		// 画面外または広告表示中はバナーを出さない
		boolean showBanner;
		// A top at or below the screen height means the strip is off screen, and a loaded ad takes
		// its place; in both cases the image is freed.
		if (app.getScreenHeight() <= getY()) {
			showBanner = false;
		} else {
			AdMobView shownAdView = canvas.getAdMobView();
			showBanner = !(shownAdView != null && shownAdView.isLoaded());
		}
		if (!showBanner) {
			releaseBanner();
			return;
		}
		
		// 広告
		AdMobView adMobView = canvas.getAdMobView();
		
		// 広告の要求
		if (
			autoLoadAd &&
			adMobView != null && adMobView.isLoaded() == false &&
			(System.currentTimeMillis() - adRequestTime) >= 10 * 1000L
		) {
			// Requests an ad only while none is loaded and 10 s or more have passed since
			// adRequestTime.
			adMobView.load();
		}

		// 使用するバナー画像の選択と読込み
		if (adMobView == null || adMobView.isLoaded() == false) {
			// A new image is chosen when none is held or the current one is over 20 s old, e.g.
			// loaded at t=0 and replaced on the first frame after t=20 s.
			if (
				bannerImage == null ||
				(System.currentTimeMillis() - bannerLoadTime) > 20 * 1000L
			) {
				JarInflater jarInflater = null;
				try {
					jarInflater = new JarInflater(Storage.readFile("banner.dat"));
	
					// 紹介文
					friendText = new String(jarInflater.getData("friend_banner.txt"));
					
					// バナーのランダム表示
					Vector<Integer> validIndex = new Vector<Integer>();
					// With no image held, only index 0 qualifies; otherwise index 0 and the
					// current index are skipped, so a refresh picks from 1 to 6 minus the one
					// showing. Entries absent from the archive (size -1) are skipped.
					for (int i = 0; i < bannerFileNames.length; i++) {
						if (i == 0 && bannerImage != null) {	// お友達紹介は最初の一枚だけ
							continue;
						} else if (bannerImage == null && i != 0) {
							continue;
						} else if (i == bannerIndex) {	// 現在表示中の画像を除外する
							continue;
						}
						if (jarInflater.getSize(bannerFileNames[i]) == -1) {
							continue;
						}
						if (i == 1) {	// 広告消去画像は特定のフォーム表示中は除外する
							boolean valid = true;
							AppData appData = AppData.getInstance();
							FormManager formManager = FormManager.getInstance();
							// Index 1 is dropped if the game form or the ending form is among the
							// open forms.
							for (int j = 0; j < formManager.getFormCount(); j++) {
								FormBase form = formManager.getForm(j);
								if (form == appData.gameForm || form == appData.endingForm) {
									valid = false;
								}
							}
							if (valid == false) {
								continue;
							}
						}
						validIndex.addElement(new Integer(i));
					}
					// The release comes after the loop because the loop still reads the current
					// image and index.
					releaseBanner();
					if (validIndex.size() > 0) {
						// abs keeps a negative remainder in range, e.g. -7 % 3 = -1 selects slot
						// 1.
						bannerIndex = validIndex.elementAt(Math.abs(random.nextInt() % validIndex.size())).intValue();
						bannerImage = Image.createImage(jarInflater.getData(bannerFileNames[bannerIndex]));
						bannerLoadTime = System.currentTimeMillis();
					}
				} catch (Throwable e) {
					// Any failure while reading, decoding or choosing leaves no banner; finally
					// closes the archive on every path.
					releaseBanner();
				} finally {
					if (jarInflater != null) {
						jarInflater.close();
					}
				}
			}
		}
		
		// バナーの表示
		g.setColor(0, 0, 0);
		// The fill covers the whole strip, so margins beside a narrow image, or a missing image,
		// show black.
		g.fillRect(
			getX(),
			getY(),
			getWidth(),
			getHeight()
		);
		
		if (bannerImage != null) {
			// The scale fits the image height to the strip. A 640x50 image in a 100 px strip
			// scales by 2 to 1280x100. On a 1080 px wide strip, bannerX = (1080 - 1280) / 2 =
			// -100, so the image is centred with both sides cut off.
			float bannerScale = (float)getHeight() / (float)bannerImage.getHeight();
			float bannerWidth = ((float)bannerImage.getWidth() * bannerScale);
			float bannerHeight = ((float)bannerImage.getHeight() * bannerScale);
			float bannerX = ((float)getWidth() - bannerWidth) / 2.0f;
			float bannerY = ((float)getY());
			// When unpressed, the image is drawn with a blend effect that resetEffect clears
			// afterwards; when pressed, it is drawn plain.
			if (isPressed(0) == false) {
				g.setBlend(1,  240, 15);
				g.drawScaledImage(bannerImage, bannerX, bannerY, bannerWidth, bannerHeight, 0, 0, bannerImage.getWidth(), bannerImage.getHeight());
				g.resetEffect();
			} else {
				g.drawScaledImage(bannerImage, bannerX, bannerY, bannerWidth, bannerHeight, 0, 0, bannerImage.getWidth(), bannerImage.getHeight());
			}
			// Drawing uses screen px, so the touch rectangle is shifted back by the surface
			// position; its value is bannerIndex.
			addTouchComponent(
				0,
				(int)(bannerX - getX()),
				(int)(bannerY - getOriginY()),
				(int)bannerWidth,
				(int)bannerHeight,
				bannerIndex,
				null
			);
		}
	}

	@Override
	protected final void onTouch(TouchEvent touchEvent) {
		TouchComponent touchedComponent = touchEvent.component;
		// Only action 5 triggers a response, and the component value tells which banner was
		// touched.
		if (touchEvent.action == 5) {
			if (touchedComponent.value == 0) {
	    		String messageText = this.friendText + "\nhttp://studio.example/friend/?gm=101&dl=store\n\n";
	    		IApplication application = IApplication.getInstance();
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");

	    		intent.putExtra(Intent.EXTRA_TEXT, messageText);
	    		try {
	    			// Opens a chooser for the share intent; if no app can handle it, the exception
	    			// is swallowed and nothing happens.
	    			application.startActivity(
	    				Intent.createChooser(
	    					intent,
	    					RalrarexText.get("お友達にこのアプリを紹介")
	    				)
	    			);
	    		} catch (ActivityNotFoundException e) {
	    		}
			} else if (touchedComponent.value == 1) {
				FormManager formManager = FormManager.getInstance();
				MyBilling myBilling = MyBilling.getInstance();
				BillingForm billingForm = new BillingForm(3);
				// The billing sub-form opens with the first billing item preselected.
				billingForm.selectedItem = myBilling.getItems()[0];
			    formManager.openSubForm(billingForm);
			} else {
				// Indices 2 to 6 open the configured site URL.
				Canvas.openUrl(Config.siteUrl);
			}
		}
	}
}
