/*
 * Extends the message window with a per-frame release handshake. track runs before the text update
 * and marks when new text becomes active. Once the text has finished, it counts idle frames and
 * raises a one-frame released signal on a press after delay frames, after interval frames, when
 * the window is hidden, or when the text stopped at a trailing wait.
 */
package jp.co.cymevan.effect;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.MessageWindow;
import jp.co.cymevan.library.SoundManager;

// ============================================
// メッセージウィンドウの進行管理
//   テキスト送り、入力待ち、押下・解放の検出
// ============================================
public abstract class SoundPlayer extends MessageWindow {
	public SoundManager soundManager;
	public boolean pressed = false;	// このフレームでウィンドウが押された
	public boolean ready = false;	// 発行元スクリプトが待っているテキストを表示中
	public int delay = 0;			// 表示し終えてから押下を受け付けるまでのフレーム数
	public int interval = 0;		// 表示し終えてから自動で解放するまでのフレーム数（0は押下待ち）
	private boolean released = false;
	private boolean paused = false;
	private int waitCounter = 0;

	public SoundPlayer(GlCanvas canvas, SoundManager sound) {
		super(canvas);
		soundManager = sound;
	}

	// 制御コードはウィンドウ表示中のみ解釈する
	@Override
	public boolean checkCondition(boolean skip) {
		return visible;
	}

	// 毎フレーム、文字送り(update)の前に呼ぶ。enabled=タップまたは決定キー
	//   表示し終えたテキストは、押下（delayフレーム経過後）か、intervalフレーム経過か、ウィンドウを閉じたとき解放する
	public final void track(boolean enabled) {
		pressed = false;
		released = false;
		if (active && !ready) {
			ready = true;
			paused = false;
		}
		if (!ready) {
			return;
		}
		pressed = enabled;
		if (active) {
			waitCounter = 0;
			if (pauseActive) {
				// 末尾の%wで止まっているか
				paused = readPos + 2 >= speaker.length();
			}
			return;
		}
		waitCounter++;
		// With delay=5 a press counts only from the sixth idle frame, because waitCounter is
		// incremented before the test; with interval=30 release comes on the thirtieth idle frame
		// even without a press.
		if (!visible || paused || (enabled && waitCounter > delay) || (interval > 0 && waitCounter >= interval)) {
			ready = false;
			released = true;
		}
	}

	public final boolean isReleased() {
		return released;
	}

	public final void setStyle(int size) {
		fontSize = size;
		// Line height is always the font size plus a 6-pixel gap, e.g. size 20 gives 26.
		lineHeight = size + 6;
	}

	public final void setSpeed(int speed) {
		textSpeed = speed;
	}

	public boolean setVisible(boolean v) {
		boolean old = visible;
		visible = v;
		return old;
	}
}
