/*
 * Turns one- and two-finger touch events into pan and pinch-zoom changes on a Matrix, with
 * inertia. onTouchEvent queues each event's movement into a 50-slot ring buffer and updates a
 * smoothed velocity and the zoom scale. onSizeChanged stores the view size and, while enabled,
 * drains the queued movement into the matrix, applies and decays velocity once no finger is down,
 * and clamps translation to layout-dependent bounds, setting the hit flags. Both return early
 * until enabled is true, and reset must run first because it allocates the history points that
 * both methods dereference.
 */
package jp.co.cymevan.library;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

public final class ZoomPanController {
	/**
	 * Averages the first two pointers after scaling each by displayScale and offsetting it, so the
	 * result is in the same coordinates as touchStart.
	 */
	private static void computeMidpoint(PointF point, MotionEvent event,
			GlCanvas canvas) {
		float x = (event.getX(0)/canvas.displayScale-canvas.offsetY + (event.getX(1)/canvas.displayScale-canvas.offsetY)) / 2;
		float y = (event.getY(0)/canvas.displayScale-canvas.offsetY + (event.getY(1)/canvas.displayScale-canvas.offsetY)) / 2;
		point.set(x, y);
	}

	/**
	 * Returns the floor of the integer square root of the squared pointer distance; the int cast
	 * drops the fraction first.
	 */
	private static float computeDistance(MotionEvent event,	GlCanvas canvas) {
		float x = event.getX(0)/canvas.displayScale-canvas.offsetY - (event.getX(1)/canvas.displayScale-canvas.offsetY);
		float y = event.getY(0)/canvas.displayScale-canvas.offsetY - (event.getY(1)/canvas.displayScale-canvas.offsetY);
		// 整数の平方根（ニュートン法）
		int squared = (int) (x * x + y * y);
		if (squared == 0) {
			return 0;
		}
		// Starts with a power of two at or above the root, then Newton steps shrink it; e.g. 100
		// gives 16, 11, 10, then stops at 10.
		int root = 1;
		for (int bits = squared; root < bits; bits >>= 1) {
			root <<= 1;
		}
		while (true) {
			int next = (squared / root + root) >> 1;
			if (next >= root) {
				return root;
			}
			root = next;
		}
	}

	// 表示用マトリックス
	private Matrix				matrix			= new Matrix();
	// 前回の2点間距離
	private float				lastSpan		= 0;
	// ピンチの中心点
	private PointF				focus			= new PointF();

	/**
	 * Zoom factor kept alongside the matrix scale; reset sets it and the pinch code updates it.
	 */
	public float					scale			= 1.0f;

	private float				friction		= 0.9f;					// パン速度の現象率

	private PointF				touchStart		= new PointF();			// 前回のタッチ座標
	private PointF				velocity		= new PointF();			// タッチの速度

	/**
	 * Slots stay null until reset fills them; historySize must not exceed this length.
	 */
	private PointF[]			history		  	= new PointF[50]; 		// タッチ位置の履歴
	private int					readIndex		= 0;					// 移動履歴読み取り位置
	private int					writeIndex		= 0;					// 移動履歴書き込み位置
	private int					historySize		= 50;					// 移動履歴の数

	/**
	 * Modes 0 and 1 select a 1.0 starting scale and one set of pan bounds; any other value selects
	 * 1.2 and different bounds.
	 */
	public int					layoutMode		= 0;

	/**
	 * Only reset writes this field, and it writes false, so a caller must set it true before
	 * touches or updates take effect.
	 */
	public boolean				enabled			= false;

	// 移動可能かどうか
	public boolean				hitBottom		= false;
	public boolean				hitTop			= false;
	public boolean				hitLeft			= false;
	public boolean				hitRight		= false;

	public int					viewWidth		= 1138;
	public int					viewHeight		= 640;

	private TouchState			touchState		= TouchState.NONE;

	public int					minPointers		= 2;
	public int					maxDelay		= 5;
	public int					minPage			= 0;
	public int					pageMax			= 4;

	// マトリックス値の作業領域
	float[] matrixValues = new float[9];
	/**
	 * Scratch objects reused on every call.
	 */
	PointF currentPoint = new PointF();			// 現在のタッチ座標

	/**
	 * Zeroes all history slots, allocating them on first use. It replaces only the matrix scale
	 * entries, so translation survives. It does not move readIndex or writeIndex.
	 */
	public void reset() {
		enabled = false;
		for (int i = 0; i < historySize; i++) {
			if (history[i] == null) {
				history[i] = new PointF();
			}
			history[i].set(0,0);
		}
		matrix.getValues(matrixValues);
		if (layoutMode == 0 || layoutMode == 1) {
			scale = 1.0f;
		} else {
			scale = 1.2f;
		}
		matrixValues[Matrix.MSCALE_X] = scale;
		matrixValues[Matrix.MSCALE_Y] = scale;
		matrix.setValues(matrixValues);
	}

	public void onSizeChanged(int width, int height) {
		viewWidth = width;
		viewHeight = height;

		// The size is stored even while disabled.
		if (!enabled) {
			return;
		}

		float stepX = 0;
		float stepY = 0;

		// 現在の読み取り位置を保存
		int index = readIndex;

		// 書き込み位置と読み取り位置がかぶるまでインデックスを進める
		int readCount = 0;
		// Counts the queued deltas from readIndex up to writeIndex, capped at historySize.
		for (int i = 0; i < historySize; i++) {
			if (writeIndex == index) {
				break;
			}
			readCount++;
			index++;
			if (index >= historySize) {
				index = 0;
			}
		}

		// 履歴が2件以上ある場合は、先頭のデータを後続の履歴に均等に分配する
		if (readCount >= 2) {
			// With two or more queued, the oldest delta is split into readCount + 1 equal shares.
			// For readCount 3 and (8,0), each share is (2,0). The shares go to the next four
			// slots, and the last ones land on writeIndex and beyond, which MOVE adds into rather
			// than overwrites.
			stepX = (history[readIndex].x  + stepX) / (readCount + 1);
			stepY = (history[readIndex].y  + stepY) / (readCount + 1);
			history[readIndex].set(0,0);

			readIndex++;
			if (readIndex >= historySize) {
				readIndex = 0;
			}
			index = readIndex;
			for (int i = 0; i < readCount + 1; i++) {
				history[index].set(history[index].x + stepX, history[index].y + stepY);
				index++;
				if (index >= historySize) {
					index = 0;
				}
			}
		}

		// 残りの履歴数を数える
		index = readIndex;
		readCount = 0;
		for (int i = 0; i < historySize; i++) {
			if (writeIndex == index) {
				break;
			}
			readCount++;
			index++;
			if (index >= historySize) {
				index = 0;
			}
		}

		// 履歴をかける
		for (int i = 0; i < readCount; i++) {
			if (writeIndex == readIndex) {
				break;
			}
			// 履歴分だけ移動
			if (history[readIndex] == null) {
				history[readIndex] = new PointF();
			}
			// Applies every remaining queued delta to the matrix and clears each slot, leaving
			// readIndex equal to writeIndex.
			matrix.postTranslate(history[readIndex].x, history[readIndex].y);
			history[readIndex].set(0,0);
			readIndex++;
			if (readIndex >= historySize) {
				readIndex = 0;
			}
		}

		// Inertia runs only with no finger down. It then empties the whole ring, which also
		// discards shares spread past writeIndex.
		if (touchState == TouchState.NONE) {
			// 速度に応じてマトリックスを反映
			matrix.postTranslate(velocity.x, velocity.y);

			// 履歴クリア
			for (int i = 0; i < historySize; i++) {
				history[i].set(0,0);
			}
			readIndex = 0;
			writeIndex = 0;
		}
		// 現象率をかける
		velocity.set(velocity.x * friction, velocity.y * friction);
		// Decay runs on every call; speeds under 1 snap to zero. A speed of 10 falls below 1 after
		// 22 calls.
		if (-1 < velocity.x && velocity.x < 1) {
			velocity.x = 0;
		}
		if (-1 < velocity.y && velocity.y < 1) {
			velocity.y = 0;
		}

		matrix.getValues(matrixValues);

		float viewCenterX = 0;
		float viewCenterY = 0;
		float maxPanX = 0;
		float maxPanY = 0;
		float paddingX = 0;
		float paddingY = 0;

		// The integer halving happens before scaling. Width 1138 gives 89, so 106.8 at scale 1.2.
		// The wide branch is taken once viewCenterY reaches 1, e.g. height 642 at scale 1.
		if (layoutMode != 0 && layoutMode != 1) {
			// initial scale 1.2
			viewCenterX = ((this.viewWidth - 960) / 2) * matrixValues[Matrix.MSCALE_X];
			viewCenterY = ((this.viewHeight - 640) / 2) * matrixValues[Matrix.MSCALE_Y];

			maxPanX = (1024 * matrixValues[Matrix.MSCALE_X]) - 1024;
			maxPanY = (768 * matrixValues[Matrix.MSCALE_Y]) - 768;
			if (viewCenterY >= 1) {
				// ワイドの場合
				viewCenterX = 0;
				viewCenterY = 0;

				paddingX = 0;
				paddingY = 0 - (20 * matrixValues[Matrix.MSCALE_Y] * matrixValues[Matrix.MSCALE_Y]);
			} else {
				// 余白を付ける
				maxPanX = maxPanX - (20 * matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]);
				paddingX = 0;
				paddingY = 0;
			}
		} else {
			// initial scale 1.0
			viewCenterX = ((this.viewWidth - 960) / 2) * matrixValues[Matrix.MSCALE_X];
			viewCenterY = ((this.viewHeight - 640) / 2) * matrixValues[Matrix.MSCALE_Y];

			maxPanX = (2048 * matrixValues[Matrix.MSCALE_X]) - 1024;
			maxPanY = (1536 * matrixValues[Matrix.MSCALE_Y]) - 768;
			if (viewCenterY >= 1) {
				// ワイドの場合
				paddingX = (0 * (1- matrixValues[Matrix.MSCALE_X])) + (50 * matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]);
			} else {
				paddingX = (64 * (1 - matrixValues[Matrix.MSCALE_X])) + (20 * matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]);
			}
			if (viewCenterY >= 1) {
				paddingY = (0 * (1 - matrixValues[Matrix.MSCALE_Y])) + (128 * matrixValues[Matrix.MSCALE_Y] * matrixValues[Matrix.MSCALE_Y]);
			} else {
				paddingY = 128 * (1 - matrixValues[Matrix.MSCALE_Y]);
			}
		}

		// Each hit flag ends true when translation lies strictly inside that bound, and false when
		// it was clamped to it.
		hitBottom = false;
		hitTop = false;
		hitLeft = false;
		hitRight = false;

		// マトリックス補正
		if (layoutMode != 0 && layoutMode != 1) {
			// Clamping to a bound also zeroes velocity on that axis, so inertia stops at the edge.
			if (matrixValues[Matrix.MTRANS_X] >= -(viewCenterX + paddingX)) {
				matrixValues[Matrix.MTRANS_X] = -(viewCenterX + paddingX);
				velocity.x = 0;
			} else {
				hitLeft = true;
			}
		} else {
			if (viewCenterY >= 1) {
				if (matrixValues[Matrix.MTRANS_X] >= -(viewCenterX)) {
					matrixValues[Matrix.MTRANS_X] = -(viewCenterX);
					velocity.x = 0;
				} else {
					hitLeft = true;
				}
			} else {
				if (matrixValues[Matrix.MTRANS_X] >= -(viewCenterX + paddingX)) {
					matrixValues[Matrix.MTRANS_X] = -(viewCenterX + paddingX);
					velocity.x = 0;
				} else {
					hitLeft = true;
				}
			}
		}
		if (viewCenterY >= 1) {
			// The allowed range is bounded by a negative limit that grows with maxPanY, minus the
			// padding in the wide case.
			if (matrixValues[Matrix.MTRANS_Y] <= -(maxPanY - paddingY + viewCenterY)) {
				matrixValues[Matrix.MTRANS_Y] = -(maxPanY - paddingY + viewCenterY);
				velocity.y = 0;
			} else {
				hitBottom = true;
			}
		} else {
			if (matrixValues[Matrix.MTRANS_Y] <= -(maxPanY + paddingY + viewCenterY)) {
				matrixValues[Matrix.MTRANS_Y] = -(maxPanY + paddingY + viewCenterY);
				velocity.y = 0;
			} else {
				hitBottom = true;
			}
		}

		if (viewCenterY >= 1) {
			if (matrixValues[Matrix.MTRANS_X] <= -((maxPanX - paddingX) - viewCenterX)) {
				matrixValues[Matrix.MTRANS_X] = -((maxPanX - paddingX) - viewCenterX);
				velocity.x = 0;
			} else {
				hitRight = true;
			}
		} else {
			if (matrixValues[Matrix.MTRANS_X] <= -((maxPanX - paddingX) - viewCenterX)) {
				matrixValues[Matrix.MTRANS_X] = -((maxPanX - paddingX) - viewCenterX);
				velocity.x = 0;
			} else {
				hitRight = true;
			}
		}

		// カバー分下げる
		if (layoutMode == 0 || layoutMode == 1) {
			if (viewCenterY >= 1) {
				// In modes 0 and 1 the top limit is lowered by 128 times the current scale, plus
				// 20 in the wide case.
				viewCenterY = viewCenterY - 128 * matrixValues[Matrix.MSCALE_Y] + 20;
			} else {
				viewCenterY = viewCenterY - 128 * matrixValues[Matrix.MSCALE_Y];
			}
		}

		if (matrixValues[Matrix.MTRANS_Y] >= -(viewCenterY)) {
			matrixValues[Matrix.MTRANS_Y] = -(viewCenterY);
			velocity.y = 0;
		} else {
			hitTop = true;
		}
		// Writes the clamped translation back; the scale entries pass through unchanged.
		matrix.setValues(matrixValues);
	}

	/**
	 * Returns false only for a MOVE arriving while no gesture is active.
	 */
	public boolean onTouchEvent(MotionEvent event, GlCanvas canvas) {
		if (!enabled) {
			return true;
		}

		boolean ret = true;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A new touch cancels any inertia still running.
				velocity.set(0f, 0f);
				touchStart.set(event.getX()/canvas.displayScale-canvas.offsetY, event.getY()/canvas.displayScale-canvas.offsetY);
				touchState = TouchState.ONE_POINT;
				break;
			case MotionEvent.ACTION_POINTER_1_DOWN:
				touchStart.set(event.getX()/canvas.displayScale-canvas.offsetY, event.getY()/canvas.displayScale-canvas.offsetY);
				lastSpan = computeDistance(event, canvas);
				// Two-point mode starts only when the fingers are more than 10 apart. This also
				// keeps the first pinch ratio's divisor above zero. Otherwise the state stays
				// ONE_POINT.
				if (lastSpan > 10) {
					// ２点タッチ基準点の取得
					computeMidpoint(touchStart, event, canvas);
					touchState = TouchState.TWO_POINT;
				}
				break;
			case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture. Later moves return false until a new first
			// touch, and onSizeChanged then applies inertia.
			case MotionEvent.ACTION_POINTER_1_UP:
				touchState = TouchState.NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				currentPoint.set(0,0);
				if (touchState == TouchState.ONE_POINT) {
					currentPoint.set(event.getX()/canvas.displayScale-canvas.offsetY, event.getY()/canvas.displayScale-canvas.offsetY);
				} else if (touchState == TouchState.TWO_POINT) {
					currentPoint.set(0,0);
					computeMidpoint(currentPoint, event, canvas);
				} else {
					ret = false;
					break;
				}
				// 移動履歴保持
				history[writeIndex].set(history[writeIndex].x + (currentPoint.x - touchStart.x), history[writeIndex].y + (currentPoint.y - touchStart.y));
				// Each entry holds movement since the previous event, because touchStart advances
				// after every MOVE.
				writeIndex++;
				if (writeIndex >= historySize) {
					writeIndex = 0;
				}

				// ピンチ拡大
				if (touchState == TouchState.TWO_POINT) {
					float span = computeDistance(event, canvas);
					computeMidpoint(focus, event, canvas);

					// Scaling is relative to the last span. Starting from scale 1.9, a span going
					// from 100 to 110 gives 2.09, which is rejected, but lastSpan still becomes
					// 110.
					float scaleBy = span / lastSpan;
					float newScale = scale * scaleBy;
					lastSpan = span;
					if (layoutMode == 0 || layoutMode == 1) {
						// The current scale is first clamped to the mode's range; only a new scale
						// strictly inside the accepted range also changes the matrix, around the
						// pinch midpoint.
						scale = Math.min(Math.max(0.56f, scale), 2.0f);
						if (0.58f < newScale && newScale < 2.0f) {
							scale = newScale;
							matrix.postScale(scaleBy, scaleBy, focus.x, focus.y);
						}
					} else {
						scale = Math.min(Math.max(1.2f, scale), 2.0f);
						if (1.2f < newScale && newScale < 2.0f) {
							scale = newScale;
							matrix.postScale(scaleBy, scaleBy, focus.x, focus.y);
						}
					}
				}

				// スライド量となる速度算出
				velocity.set((0.8f * velocity.x) + (currentPoint.x - touchStart.x)/(2), (0.8f * velocity.y) + (currentPoint.y - touchStart.y)/(2));
				// The velocity above is 0.8 times the old value plus half this event's delta.
				// Deltas of 10 then 10 give 5, then 9.
				touchStart.set(currentPoint.x, currentPoint.y);
		}
		return ret;
	}
}
