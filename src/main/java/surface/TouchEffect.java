/*
 * Holds one short-lived visual effect placed at an offset from its parent surface's origin. init
 * resets every field so an object can be reused, draw renders the effect by elapsed 50 ms slices
 * as a growing, fading copy of either an image region (type 0) or a Seb rectangle (type 4), and
 * update moves the offsets by velocity and acceleration. update returns true once eight slices,
 * 400 ms, have passed, which marks the effect as finished regardless of duration.
 */
package surface;

import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Seb;

import main.AppData;

/**
 * タッチエフェクト
 */
public class TouchEffect {
	/** 親サーフェス */
	public SurfaceBase surfaceBase;
	/** 開始時間 */
	public long startTime;
	/** 前回更新時間 */
	protected long lastTime;
	/** 期間 */
	public long duration;
	/** オフセットX */
	public float offsetX;
	/** オフセットY */
	public float offsetY;
	/** 速度X */
	public float velocityX;
	/** 速度Y */
	public float velocityY;
	/** 加速度X */
	public float accelX;
	/** 加速度Y */
	public float accelY;
	/** タイプ */
	public int type;
	/** データ */
	public Object data;

	/**
	 * 初期化
	 */
	public final void init(
			final SurfaceBase surfaceBase, final int type,
			final float offsetX, final float offsetY,
			final TouchComponent component, final Object data){
		this.surfaceBase = surfaceBase;
		this.type = type;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// lastTime starts equal to startTime so the first update integrates over the time since
		// init.
		this.startTime = System.currentTimeMillis();
		this.lastTime = startTime;
		this.data = data;
		// duration stays 0 when no component is given.
		this.duration = 0;
		if(component != null){
			this.duration = component.getDuration();
		}
		this.velocityX = velocityY = accelX = accelY = 0.0f;
	}

	/**
	 * 描画
	 */
	public final void draw(final Graphics g){
		// getScale is divided by 100, so a value of 150 gives a factor of 1.5.
		final float scale = surfaceBase.getScale() / 100f;
		final int numSlice = (int)(System.currentTimeMillis() - startTime) / (50);
		if(type == 0){
			final Object[] dataArray = (Object[])data;
			final Image image = (Image)dataArray[0];
			final float[] rectF = (float[])dataArray[1];
			// Example: at slice 3 alpha is 106 and expand is 7.5 at scale 1; from slice 9 alpha is
			// negative and nothing is drawn.
			final int alpha = 160 - numSlice * 18;
			if(alpha > 0){
				final float expand = numSlice * 2.5f * scale;
				// Subtracting half of expand keeps the growing image centred on its starting
				// position.
				final float x = surfaceBase.getOriginX() + offsetX * scale - expand / 2f;
				final float y = surfaceBase.getOriginY() + offsetY * scale - expand / 2f;
				final float width = rectF[0] * scale;
				final float height = rectF[1] * scale;
				g.setBlend(1, alpha, 255 - alpha);
				// rectF[0] and rectF[1] give the drawn size before scaling, and rectF[2] to
				// rectF[5] are rounded to the nearest int for the remaining arguments.
				g.drawScaledImage(image, x, y,
						width + expand, height + expand,
						(int)(rectF[2] + 0.5f), (int)(rectF[3] + 0.5f),
						(int)(rectF[4] + 0.5f), (int)(rectF[5] + 0.5f));
				// Blend goes back to mode 0 with full alpha so later draws on the same Graphics
				// are unaffected.
				g.setBlend(0, 255, 0);
			}
		}else if(type == 4){
			final Object[] dataArray = (Object[])data;
			final Seb seb = (Seb)dataArray[0];
			final Integer index = (Integer)dataArray[1];
			final short[] rectS = seb.getRect(index);
			// alpha is 25 at slice 7 and 0 at slice 8, so this type is drawn for slices 0 to 7.
			final int alpha = 200 - numSlice * 25;
			if(alpha > 0){
				final float expand = numSlice * 2.5f * scale;
				// At scale 1 this reduces to originX + offsetX + 3 - expand/2.
				final float x =
					surfaceBase.getOriginX() + (offsetX + rectS[0] + 3f) * scale -
					rectS[0] - expand / 2f;
				final float y =
					surfaceBase.getOriginY() + (offsetY + rectS[1] + 5f) * scale -
					rectS[1] - expand / 2f;
				final float width = rectS[2] * scale;
				final float height = rectS[3] * scale;
				final boolean tiling = g.isTiling();
				try{
					g.setBlend(1, alpha, 255 - alpha);
					g.setTiling(true);
					AppData.getInstance().drawSeb(
							g, (int)x, (int)y, seb, index, (int)(width + expand), (int)(height + expand));
					g.setBlend(0, 255, 0);
				}finally{
					// The caller's tiling setting is restored even if drawSeb throws.
					g.setTiling(tiling);
				}
			}
		}
	}

	/**
	 * 更新
	 */
	public final boolean update(){
		boolean removeFlag = false;
		final int slice = (int)(System.currentTimeMillis() - startTime) / 50;
		if(slice >= 8){
			removeFlag = true;
		}else{
			final double oldVX = velocityX;
			final double oldVY = velocityY;
			final double t = (System.currentTimeMillis() - lastTime) / 1000d;
			offsetX += velocityX * t;
			offsetY += velocityY * t;
			velocityX += accelX * t;
			velocityY += accelY * t;
			// A velocity that changes sign is clamped to zero, so acceleration only brakes and
			// never reverses motion; a velocity that starts at zero with nonzero acceleration
			// therefore stays zero.
			if(((oldVX >= 0d) && (velocityX < 0f)) || ((velocityX >= 0f) && (oldVX < 0d))){
				velocityX = 0f;
			}
			if(((oldVY >= 0d) && (velocityY < 0f)) || ((velocityY >= 0f) && (oldVY < 0d))){
				velocityY = 0f;
			}
			// lastTime moves forward so the next step integrates only the time since this one.
			lastTime = System.currentTimeMillis();
		}
		return removeFlag;
	}
}
