/*
 * Holds one touchable sprite's layout, easing and tint state. init places it active with alpha 0;
 * animate eases position, scale and alpha toward the target values, or toward the start values
 * while frozen, and deactivates it once frozen and settled; updateCollision reads the touch
 * manager to set touching, nearby and hitWall and eases zoom; draw uses these to place, size and
 * tint the image.
 */
package jp.co.cymevan.henri_eng;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.TextureTile;
import jp.co.cymevan.library.TouchTextureManager;

//============================================
// スプライト
//============================================
public final class Sprite {
		
	private int width;				// 絵のピクセル幅
	private int height;				// 絵のピクセル高さ
	private int posX;
	private int targetX;
	private int startX;
	private int posY;
	private int targetY;
	private int startY;
	private float scale;			// サイズ倍率（大きくなったり小さくなったりする）
	private float targetScale;		// 通常時の目標値
	private float startScale;		// 退場時の目標値
	private float alpha;			// 暗くする度合い
	private float targetAlpha;
	private float startAlpha;
	public  float zoom;				// サイズ倍率（タッチ中は1.0、それ以外は1.05へ近づく）
	public boolean active = false;	// 表示中か
	public boolean touching = false;
	public boolean nearby = false;
	public boolean frozen = false;
	public boolean updated = false;
	public boolean dirty = false;
	public boolean dimmed = false;	// 矩形を暗くする
	public boolean flash = false;	// 矩形をフラッシュする
	public boolean flashReverse = false;	// タッチ中に暗くする
	public boolean bigHit = false;	// スプライトの矩形で直接判定する
	public boolean pulsing = false;
	public boolean pulseAlt = false;
	public boolean hitWall = false;
	public boolean glow = false;
	public int pulseCounter;

	public int drawX;
	public int drawY;
	public int drawWidth;
	public int drawHeight;
	public int shadowWidth;
	public int easeMode;

	public int lockedIndex;
	
	// 目標値へ近づける
	private float approachFloat(float current, float target)
	{
		float next;
		// easeMode 0 halves the gap each call and snaps once within 0.1: from 0 toward 1 gives
		// 0.5, 0.75, 0.875, then 1. Any other mode moves 0.03 per call and snaps on reaching or
		// passing the target.
		if (easeMode == 0)
		{
			next = (current + target) / 2.0F;
			if (-0.1F <= next - target && next - target <= 0.1F) {return target;}
		}
		else
		{
			if (current <= target)
			{
				next = current + 0.03F;
				if (next >= target) {return target;}
			}
			else
			{
				next = current - 0.03F;
				if (next <= target) {return target;}
			}
		}
		// Clearing updated marks that this value has not settled; animate reads it to tell when
		// all values have reached their goals.
		updated = false;
		return next;
	}
	
	private int approachInt(int current, int target)
	{
		// Integer midpoint with a snap within 1: from 0 toward 10 gives 5, 7, 8, then 10.
		int next = (current + target) / 2;
		if (-1 <= next - target && next - target <= 1) {return target;}
		updated = false;
		return next;
	}

	private static int triangleWave(int phase)
	{
		// Gives 0 to 23 as phase runs through 0–23, then 24 down to 1 for 24–47, repeating every
		// 48; phase 30 gives 18.
		return Math.abs( phase % 48 / 24 * 24 - phase % 48 % 24 );
	}
	
	Sprite() {
		reset();
	}
	
	private void reset()
	{
		width = 0;
		height = 0;
		posX = 0;
		targetX = 0;
		startX = 0;
		posY = 0;
		targetY = 0;
		startY = 0;
		scale = 0.0F;
		targetScale = 0.0F;
		startScale = 0.0F;
		alpha = 0.0F;
		targetAlpha = 0.0F;
		startAlpha = 0.0F;
		active = false;
		touching = false;
		nearby = false;
		frozen = false;
		dirty = false;
		zoom = 1.0F;
		dimmed = false;
		flash = false;
		flashReverse = false;
		bigHit = false;
		pulsing = false;
		pulseAlt = false;
		lockedIndex = -1;
		hitWall = false;
		pulseCounter = 0;
		easeMode = 0;
	}

	public final void fadeIn()
	{
		targetAlpha = 1.0F;
	}
	
	public final void moveX(int n)
	{
		posX += n;
	}
	
	// 配置
	public final void init(int imgW, int imgH, int setX, int setY)
	{
		reset();
		width = imgW;
		height = imgH;
		posX = setX;
		targetX = setX;
		startX = setX;
		posY = setY;
		targetY = setY;
		startY = setY;
		scale = 1.0F;
		targetScale = 1.0F;
		startScale = 1.0F;
		alpha = 0.0F;
		targetAlpha = 0.0F;
		startAlpha = 0.0F;
		active = true;
		touching = false;
		nearby = false;
		frozen = false;
		dirty = false;
		zoom = 1.05F;
		hitWall = false;
	}

	public final void applyTint(GlCanvas canvas)
	{
		// Only the first matching state sets a tint: flash, dimmed, touching, glow, then pulsing;
		// flash lasts one call because it is cleared here. If none matches, the tint is left
		// unchanged.
		if (flash)
		{
			canvas.setTintRgb(1.2F, 1.0F, 1.0F);
			flash = false;
		}
		else
		if (dimmed)
		{
			canvas.setTintRgb(0.315F, 0.315F, 0.315F);
		}
		else
		if (touching)
		{
			if (flashReverse)
			{
				// zoom eases from 1.05 toward 1.0 while touched, so this tint falls to 0.75 and
				// the other branch rises to 2.0.
				float tint = 1.0F - 5.0F * (1.05F - zoom);
				canvas.setTintRgb(tint, tint, tint);
			}
			else
			{
				float tint = 1.0F + 20.0F * (1.05F - zoom);
				canvas.setTintRgb(tint, tint, tint);
			}
		}
		else
		if (glow)
		{
			canvas.setTintRgb(1.5F, 1.5F, 1.5F);
		}
		else
		if (pulsing || pulseAlt)
		{
			// The pulse tint spans 1.0 to 1.32 for pulseAlt and 1.3 to 1.78 otherwise, advancing
			// the phase once per call.
			float tint;
			if (pulseAlt)
			{
				tint = 1.0F + (float)triangleWave(pulseCounter) / 75.0F;
			}
			else
			{
				tint = 1.3F + (float)triangleWave(pulseCounter) / 50.0F;
			}

			canvas.setTintRgb(tint, tint, tint);
			++pulseCounter;
			if (pulseCounter >= 134217717)
			{
				pulseCounter = 0;
			}
		}
	}

	public final void draw(GlCanvas canvas, TextureTile image)
	{
		// 表示座標を設定
		int displayX = (int)((posX + width / 2) * 1.0F);
		// The draw point is the center from the layout size, while the drawn size comes from the
		// image's size times zoom and scale.
		int displayY = (int)((posY + height / 2) * 1.0F);
		this.drawX = displayX;
		this.drawY = displayY;

		// 状態に応じた色合いを設定
		applyTint(canvas);

		int drawWidth = (int)(image.width * 1.0F * 1.0F * zoom * scale);
		this.drawWidth = drawWidth;
		int drawHeight = (int)(image.height * 1.0F * 1.0F * zoom * scale);
		this.drawHeight = drawHeight;
		// alpha 0..1 becomes the 0..255 alpha of the color set before drawing, which is reset to
		// 255 afterwards.
		int shadowAlpha = (int)(alpha * 255.0F);
		int zoomedShadow = (int)(190.0F * zoom * scale);
		this.shadowWidth = zoomedShadow;
		canvas.setColorRgba(0, 0, 0, shadowAlpha);

		// スプライト描画
		int src_x = 0;
		int src_y = 0;
		int src_w = image.width;
		int src_h = image.height;
		float dst_w = image.width * 1.0F * 1.0F * zoom * scale;
		float dst_h = image.height * 1.0F * 1.0F * zoom * scale;
		int anchor = 3;
		canvas.drawRegionRaw(image, src_x, src_y, src_w, src_h, drawX, drawY, dst_w, dst_h, anchor);

		// 色を元に戻す
		canvas.setTintRgb(1.0F, 1.0F, 1.0F);
		canvas.setColorRgba(0, 0, 0, 255);
	}

	public final boolean updateCollision(TouchTextureManager touch)
	{
		boolean flag = false;
		if (active)
		{
			// A dirty or frozen sprite reports no touch and returns false, and its zoom is not
			// eased this call.
			if (dirty || frozen)
			{
				touching = false;
				hitWall = false;
				return false;
			}

			int posX_scaled = (int)(posX * 1.0F);
			int posY_scaled = (int)(posY * 1.0F);
			int width_scaled = (int)(width * 1.0F);
			int height_scaled = (int)(height * 1.0F);
			// The hit box is padded by 5 on every side: a 100x40 sprite at (10,20) tests (5,15)
			// sized 110x50.
			int collisionLeft = posX_scaled - 5;
			int collisionTop = posY_scaled - 5;
			int collisionWidth = width_scaled + 10;
			int collisionHeight = height_scaled + 10;
			touching = false;
			hitWall = false;
			
			// bigHit tests down and release against the padded box itself; otherwise the press
			// must start inside the box, and down and release are tested in a 20x20 square
			// centered on where that touch began.
			if (bigHit)
			{
				if (touch.isDownInRect(collisionLeft, collisionTop, collisionWidth, collisionHeight))
				{
					touching = true;
				}
				if (touch.isReleasedInRect(collisionLeft, collisionTop, collisionWidth, collisionHeight))
				{
					hitWall = true;
				}
			}
			else
			if (touch.isPressedInRect(collisionLeft, collisionTop, collisionWidth, collisionHeight))
			{
				// タッチ開始位置の周囲で判定する
				if (touch.isDownInRect(touch.startX[touch.activeIndex] - 10, touch.startY[touch.activeIndex] - 10, 20, 20))
				{
					touching = true;
				}
				
				if (touch.isReleasedInRect(touch.startX[touch.activeIndex] - 10, touch.startY[touch.activeIndex] - 10, 20, 20))
				{
					hitWall = true;
				}
			}

			nearby = false;
			if (touch.pressType(collisionLeft, collisionTop, collisionWidth, collisionHeight) > 0)
			{
				nearby = true;
			}

			// Only a hold inside the padded box makes the method return true.
			if (touch.isHeldInRect(collisionLeft, collisionTop, collisionWidth, collisionHeight))
			{
				flag = true;
			}

			easeZoom();
		}

		return flag;
	}

	public final int getCenterX()
	{
		return posX + width / 2;
	}

	public final int getCenterY()
	{
		return posY + height / 2;
	}

	public final int getX()
	{
		return posX;
	}

	public final int getY()
	{
		return posY;
	}

	// 位置・倍率・アルファを目標値へ近づける（frozen中は退場し、到達したら非表示）
	public final void animate() {
		if (active)
		{
			updated = true;
			// Each approach call that has not reached its goal clears updated, so once frozen and
			// all four values sit at the start values, the sprite deactivates.
			posX = approachInt(posX, frozen ? startX : targetX);
			posY = approachInt(posY, frozen ? startY : targetY);
			scale = approachFloat(scale, frozen ? startScale : targetScale);
			alpha = approachFloat(alpha, frozen ? startAlpha : targetAlpha);
			if (frozen && updated)
			{
				active = false;
			}
		}
	}

	// タッチ中は1.0、それ以外は1.05へ近づける
	public final void easeZoom()
	{
		zoom = approachFloat(zoom, touching ? 1.0F : 1.05F);
	}
}
