/*
 * Holds one image as an Android bitmap padded to power-of-two sides, together with its original
 * size and the GL texture id that its users set. It is built either from a text string or by
 * copying another bitmap through loadBitmap, and release recycles the bitmap and clears the id.
 */
package jp.co.cymevan.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

public final class TextureTile {
	public Bitmap bitmap;          // デコード済みBitmap（GPUアップロード前）
	public int textureId;
	public int width, height;          // 元画像サイズ
	public int textureWidth, textureHeight;// GPUテクスチャサイズ
	public int flags;       // フラグ
	public int options;
	public int textureMode;      // テクスチャモード
	public byte[] pixelData;       // ピクセルデータ
	public int pixelSize;          // ピクセルデータサイズ
	public int cacheIndex;

	public TextureTile() {
		textureMode = 0;
		flags = 0;
		options = 0;
	}

	// テキストからテクスチャ生成
	public TextureTile(String text, Paint paint) {
		// width and height keep the text's own size, the bitmap is padded, and the baseline sits
		// at -ascent.
		width = (int) paint.measureText(text);
		height = (int) (paint.descent() - paint.ascent());

		textureWidth = nextPowerOfTwo(width);
		textureHeight = nextPowerOfTwo(height);

		// Bitmap生成・描画
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
				Bitmap.Config.ARGB_8888);
		
		Canvas c = new Canvas(bitmap);
		c.drawText(text, 0, (int) -paint.ascent(), paint);
	}

	// 次の2のべき乗を計算（16以上、2048まで）
	public static int nextPowerOfTwo(int v) {
		// Example: 300 gives 512 and 10 gives 16; anything above 1024 gives 2048, so a side of
		// 3000 still gets 2048.
		int ret = 16;
		while ((ret < v) && (ret < 2048)) {
			ret <<= 1;
		}
		return ret;
	}

	// 解放
	public final void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		// Only the bitmap is recycled here; MessageWindow deletes the GL texture before calling
		// this.
		textureId = 0;
		pixelSize = 0;
		pixelData = null;
	}

	// ビットマップからテクスチャを読み込み
	public final void loadBitmap(Bitmap src) {
		// Except under flags 1, every ARGB_4444 branch needs both padded sides to be 512 or more:
		// 512x256 stays ARGB_8888 while 512x512 gets ARGB_4444.
		width = src.getWidth();
		height = src.getHeight();
		textureWidth = nextPowerOfTwo(width);
		textureHeight = nextPowerOfTwo(height);

		// 新しいビットマップを作成
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		// サイズに応じてフォーマットを変更
		if (flags == 1) {
			// フラグ1の場合、旧端末では16bitカラー、それ以外は高品質で
			if (Build.VERSION.SDK_INT < 14) {
				bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
			} else {
				bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
			}
		} else if (textureWidth >= 2048 && textureHeight >= 1024) {
			// 超大型テクスチャは16bitカラー
			bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
		} else if ((textureWidth >= 1024 && textureHeight >= 512) || (textureWidth >= 512 && textureHeight >= 1024)) {
			// 大型テクスチャも16bitカラー
			bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
		} else if (textureWidth >= 512 && textureHeight >= 512) {
			// 中型テクスチャも16bitカラー
			bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
		} else {
			// 小型テクスチャは高品質で
			bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		}

		// The source is drawn at the top-left without scaling, so the padding stays transparent
		// and any part beyond 2048 is cut off.
		new Canvas(bitmap).drawBitmap(src, 0, 0, null);
	}
}
