/*
 * Drives one scripted sprite actor. load and release get and give back its texture by label
 * through the texture manager. start or applyStep set a motion and a frame budget, update moves it
 * one frame, and draw renders it scaled at its position while active. Motion 1 adds the velocity
 * each frame, and motion 2 halves the distance to the target. A positive frame count hides the
 * actor when it counts down to zero.
 */
package jp.co.cymevan.effect;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.TextureTile;
import jp.co.cymevan.library.TouchTextureManager;

// ============================================
// スクリプトで動かす演出用アクター
// ============================================
public final class Effect {
	public TextureTile image;
	public boolean active = false;
	public String label = "";
	public float x, y;
	public float vx, vy;
	public float scale = 1.0f;
	public int depth = 0;
	public int motion = 0;		// 0:停止 1:速度で移動 2:目標へ移動
	public int frames = 0;		// 残りフレーム（0は無期限）
	public float targetX, targetY;

	public final void load(TouchTextureManager touch) {
		if (image != null) {
			touch.releaseSprite(image);
		}
		// An empty label leaves no texture, so draw skips the actor while update still moves it
		// and counts its frames.
		image = label.equals("") ? null : touch.loadSprite(label);
	}

	// 表示開始: frames間、(dx,dy)ずつ移動
	public final void start(TouchTextureManager touch, int frames, int dx, int dy) {
		if (image == null) {
			load(touch);
		}
		active = true;
		applyStep(frames, dx, dy, motion);
	}

	public final void setMotion(int m) {
		motion = m;
	}

	public final void release(TouchTextureManager touch) {
		touch.releaseSprite(image);
		image = null;
		active = false;
	}

	// frames間(dx,dy)ずつ動かす（0なら今の速度のまま）
	public final void applyStep(int frames, int dx, int dy, int m) {
		this.frames = frames;
		if (frames > 0) {
			vx = dx;
			vy = dy;
		}
		// The target is where constant stepping would end: from x=10 with dx=3 over 4 frames,
		// targetX=22, and motion 2 then closes in by halves (16, 19, 20.5, ...).
		targetX = x + dx * frames;
		targetY = y + dy * frames;
		motion = m;
	}

	public final void setPosition(int px, int py) {
		x = px;
		y = py;
		targetX = px;
		targetY = py;
	}

	public final void setScale(float f, int z) {
		scale = f;
		depth = z;
	}

	public final void setVelocity(int dx, int dy) {
		vx = dx;
		vy = dy;
	}

	public final void setLabel(String s) {
		label = s;
	}

	public final void setDepth(int z) {
		depth = z;
	}

	// 1フレーム進める。期限が来たら非表示
	public final void update() {
		if (!active) {
			return;
		}
		if (motion == 1) {
			x += vx;
			y += vy;
		} else if (motion == 2) {
			x = (x + targetX) / 2.0f;
			y = (y + targetY) / 2.0f;
		}
		if (frames > 0 && --frames == 0) {
			active = false;
		}
	}

	public final void draw(GlCanvas canvas) {
		if (active && image != null) {
			canvas.drawRegionRaw(image, 0, 0, image.width, image.height, x, y, image.width * scale, image.height * scale, 0);
		}
	}
}
