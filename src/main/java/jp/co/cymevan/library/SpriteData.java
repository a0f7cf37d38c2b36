package jp.co.cymevan.library;

import android.graphics.Rect;

/**
 * スプライトを表示するための共通データです。
 *
 */
public final class SpriteData {
    public float scale;
    public short sheetCount;
    public short[] tileIndices;
    public short updateCount;
    public byte[] rawBytes;
    public short[] frameInfo;
    public short frameCount;
    public short[] partData;
    public short partCount;
    public short[] frameParts;
    public short animationCount;
    public short[] frameCells;
    public short cellCount;
    public short[] frameDurations;
    public boolean loaded;

    private static int readUnsigned(byte[] bArr, int i, int i2) {
        int i3 = 0;
        for (int i4 = 0; i4 < i2; i4++) {
            i3 = (i3 << 8) + Math.abs(bArr[i4 + i] & 255);
        }
        return i3;
    }

    public static void drawParts(GlCanvas glCanvas, TextureTile textureTile, float f, float f2, SpriteData spriteData, int i, int i2) {
        int i3 = 0;
        short cell = spriteData.frameCells[spriteData.frameParts[i * 6] + i2];
        int alpha = glCanvas.getAlpha() - spriteData.frameInfo[(cell * 10) + 8];
        if (alpha >= 255) {
            alpha = 255;
        }
        if (alpha > 0) {
            i3 = alpha;
        }
        int alpha2 = glCanvas.setAlpha(i3);
        for (int i4 = spriteData.frameInfo[cell * 10]; i4 < spriteData.frameInfo[cell * 10] + spriteData.frameInfo[(cell * 10) + 1]; i4++) {
            int i5 = spriteData.partData[(i4 * 4) + 0] * 4;
            short s = spriteData.partData[(i4 * 4) + 3];
            int i6 = i4 * 4;
            short s2 = spriteData.tileIndices[i5 + 0];
            short s3 = spriteData.tileIndices[i5 + 1];
            short s4 = spriteData.tileIndices[i5 + 2];
            short s5 = spriteData.tileIndices[i5 + 3];
            int i7 = (((short) f) + spriteData.partData[i6 + 1]) - 0;
            int i8 = (((short) f2) + spriteData.partData[i6 + 2]) - 0;
            // 描画先の座標とサイズは2倍に拡大する
            if (s == 0) {
                glCanvas.drawRegionRaw(textureTile, s2, s3, s4, s5, i7 * 2.0f, i8 * 2.0f, s4 * 2.0f, s5 * 2.0f, 0);
            } else if (s == 1) {
                glCanvas.drawRegionRaw(textureTile, s2, s3, s4, s5, (i7 - s4) * 2.0f, i8 * 2.0f, s4 * 2.0f, s5 * 2.0f, 64);
            } else if (s == 2) {
                glCanvas.drawRegionRaw(textureTile, s2, s3, s4, s5, i7 * 2.0f, (i8 - s5) * 2.0f, s4 * 2.0f, s5 * 2.0f, 128);
            }
        }
        glCanvas.setAlpha(alpha2);
    }

    public static boolean parse(SpriteData spriteData, byte[] bArr, int i) {
        spriteData.reset();
        int i2 = i + 1;
        spriteData.sheetCount = (short) (readUnsigned(bArr, i, 1) & 255);
        spriteData.tileIndices = new short[(spriteData.sheetCount & 255) * 4];
        int i3 = 0;
        while (i3 < (spriteData.sheetCount & 255) * 4) {
            spriteData.tileIndices[i3] = (short) readUnsigned(bArr, i2, 1);
            i3++;
            i2++;
        }
        spriteData.updateCount = (short) (readUnsigned(bArr, i2, 1) & 255);
        int i4 = i2 + 1;
        for (int i5 = 0; i5 < spriteData.updateCount; i5++) {
            int i6 = i4 + 1;
            int readUnsigned = readUnsigned(bArr, i4, 1);
            int i7 = i6 + 1;
            int readUnsigned2 = readUnsigned(bArr, i6, 1);
            spriteData.tileIndices[readUnsigned2 + (readUnsigned * 4)] = (short) (spriteData.tileIndices[readUnsigned2 + (readUnsigned * 4)] | (readUnsigned(bArr, i7, 1) << 8));
            i4 = i7 + 1;
        }
        for (int i8 = 0; i8 < (spriteData.sheetCount & 255) * 4; i8++) {
            spriteData.tileIndices[i8] = (short) (spriteData.tileIndices[i8] * spriteData.scale);
        }
        spriteData.frameCount = (short) (readUnsigned(bArr, i4, 1) & 255);
        spriteData.frameInfo = new short[spriteData.frameCount * 10];
        int i9 = i4 + 1;
        for (int i10 = 0; i10 < spriteData.frameCount; i10++) {
            for (int i11 = 0; i11 < 10; i11++) {
                spriteData.frameInfo[(i10 * 10) + i11] = (short) readUnsigned(bArr, i9, 2);
                i9 += 2;
            }
        }
        spriteData.partCount = (short) readUnsigned(bArr, i9, 2);
        spriteData.partData = new short[spriteData.partCount * 4];
        int i12 = i9 + 2;
        for (int i13 = 0; i13 < spriteData.partCount * 4; i13++) {
            spriteData.partData[i13] = (short) readUnsigned(bArr, i12, 2);
            i12 += 2;
        }
        spriteData.animationCount = (short) (readUnsigned(bArr, i12, 1) & 255);
        spriteData.frameParts = new short[spriteData.animationCount * 6];
        int i14 = i12 + 1;
        for (int i15 = 0; i15 < spriteData.animationCount; i15++) {
            for (int i16 = 0; i16 < 6; i16++) {
                spriteData.frameParts[(i15 * 6) + i16] = (short) readUnsigned(bArr, i14, 2);
                i14 += 2;
            }
        }
        spriteData.cellCount = (short) readUnsigned(bArr, i14, 2);
        spriteData.frameCells = new short[spriteData.cellCount];
        int i17 = i14 + 2;
        int i18 = 0;
        while (i18 < spriteData.cellCount) {
            int i19 = i17 + 1;
            int readUnsigned3 = readUnsigned(bArr, i17, 1);
            int i20 = i19 + 1;
            int readUnsigned4 = readUnsigned(bArr, i19, 1);
            int i21 = i18;
            for (int i22 = 0; i22 < readUnsigned4; i22++) {
                spriteData.frameCells[i21] = (short) readUnsigned3;
                i21++;
            }
            i18 = i21;
            i17 = i20;
        }
        spriteData.frameDurations = new short[spriteData.animationCount];
        for (int i23 = 0; i23 < spriteData.animationCount; i23++) {
            spriteData.frameDurations[i23] = spriteData.frameParts[(i23 * 6) + 1];
        }
        return true;
    }

    public SpriteData() {
        this.scale = 1.0f;
        this.loaded = false;
    }

    public final Rect getCellRect(int i, int i2) {
        if (i < 0 || i2 < 0) {
            return null;
        }
        short s = this.frameCells[this.frameParts[i * 6] + i2];
        if (this.frameInfo[(s * 10) + 2 + 0] == 0 && this.frameInfo[(s * 10) + 3 + 0] == 0 && this.frameInfo[(s * 10) + 4 + 0] == 0 && this.frameInfo[(s * 10) + 5 + 0] == 0) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = (int) (this.frameInfo[(s * 10) + 2 + 0] * this.scale);
        rect.top = (int) (this.frameInfo[(s * 10) + 3 + 0] * this.scale);
        rect.right = (int) (this.frameInfo[(s * 10) + 4 + 0] * this.scale);
        rect.bottom = (int) (this.frameInfo[(s * 10) + 5 + 0] * this.scale);
        return rect;
    }

    public final void reset() {
        this.tileIndices = null;
        this.rawBytes = null;
        this.frameInfo = null;
        this.partData = null;
        this.frameParts = null;
        this.frameCells = null;
        this.updateCount = (short) 0;
        this.sheetCount = (short) 0;
        this.partCount = (short) 0;
        this.frameCount = (short) 0;
        this.animationCount = (short) 0;
        this.cellCount = (short) 0;
        this.frameDurations = null;
        this.loaded = false;
    }

    public final boolean hasTimeLeft(int i, int i2) {
        return this.frameDurations[i] > i2;
    }
}
