/*
 * Holds sprite animation tables decoded from a byte block and draws one animation step with them.
 * parse reads the sections in a fixed order: tile rectangles of 4 values each, cell records of 10
 * values, parts of 4 values (tile, x, y, flip), animation records of 6 values, and a run-length
 * list that maps steps to cells. drawParts and getCellRect both go from an animation and a step to
 * a cell through frameParts and frameCells. reset clears the arrays and counts so the object can
 * be parsed again.
 */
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

    public static void drawParts(GlCanvas glCanvas, TextureTile textureTile, float x, float y, SpriteData spriteData, int animation, int frame) {
        int newAlpha = 0;
        // The step's cell is found from the animation's first entry plus the step, e.g. an
        // animation starting at entry 30 at step 4 reads frameCells[34].
        short cell = spriteData.frameCells[spriteData.frameParts[animation * 6] + frame];
        // Value 8 of the cell is subtracted from the canvas alpha, and the result is clamped to 0
        // to 255.
        int alpha = glCanvas.getAlpha() - spriteData.frameInfo[(cell * 10) + 8];
        if (alpha >= 255) {
            alpha = 255;
        }
        if (alpha > 0) {
            newAlpha = alpha;
        }
        // The previous alpha is kept and restored once all parts are drawn.
        int savedAlpha = glCanvas.setAlpha(newAlpha);
        // A cell's parts form a contiguous range that starts at its value 0 and holds value 1
        // parts.
        for (int part = spriteData.frameInfo[cell * 10]; part < spriteData.frameInfo[cell * 10] + spriteData.frameInfo[(cell * 10) + 1]; part++) {
            // The part's tile number times 4 is the offset of that tile's x, y, width and height.
            int tile = spriteData.partData[part * 4] * 4;
            short flip = spriteData.partData[(part * 4) + 3];
            short srcX = spriteData.tileIndices[tile];
            short srcY = spriteData.tileIndices[tile + 1];
            short width = spriteData.tileIndices[tile + 2];
            short height = spriteData.tileIndices[tile + 3];
            int partX = ((short) x) + spriteData.partData[(part * 4) + 1];
            int partY = ((short) y) + spriteData.partData[(part * 4) + 2];
            // 描画先の座標とサイズは2倍に拡大する
            if (flip == 0) {
                glCanvas.drawRegionRaw(textureTile, srcX, srcY, width, height, partX * 2.0f, partY * 2.0f, width * 2.0f, height * 2.0f, 0);
            } else if (flip == 1) {
                // Flip 1 shifts the target left by the width and passes flag 64; flip 2 shifts it
                // up by the height and passes flag 128; any other flip value draws nothing.
                glCanvas.drawRegionRaw(textureTile, srcX, srcY, width, height, (partX - width) * 2.0f, partY * 2.0f, width * 2.0f, height * 2.0f, 64);
            } else if (flip == 2) {
                glCanvas.drawRegionRaw(textureTile, srcX, srcY, width, height, partX * 2.0f, (partY - height) * 2.0f, width * 2.0f, height * 2.0f, 128);
            }
        }
        glCanvas.setAlpha(savedAlpha);
    }

    public static boolean parse(SpriteData spriteData, byte[] data, int offset) {
        spriteData.reset();
        // The offset moves by 1 after one-byte fields and by 2 after two-byte fields.
        spriteData.sheetCount = (short) TouchTextureManager.readUnsigned(data, offset, 1);
        offset++;
        spriteData.tileIndices = new short[spriteData.sheetCount * 4];
        for (int i = 0; i < spriteData.sheetCount * 4; i++) {
            spriteData.tileIndices[i] = (short) TouchTextureManager.readUnsigned(data, offset, 1);
            offset++;
        }
        spriteData.updateCount = (short) TouchTextureManager.readUnsigned(data, offset, 1);
        offset++;
        for (int i = 0; i < spriteData.updateCount; i++) {
            int sheet = TouchTextureManager.readUnsigned(data, offset, 1);
            int field = TouchTextureManager.readUnsigned(data, offset + 1, 1);
            // Each record ORs a high byte into one tile value so it can exceed 255, e.g. low byte
            // 0x10 with high byte 1 gives 272.
            spriteData.tileIndices[field + (sheet * 4)] = (short) (spriteData.tileIndices[field + (sheet * 4)] | (TouchTextureManager.readUnsigned(data, offset + 2, 1) << 8));
            offset += 3;
        }
        for (int i = 0; i < spriteData.sheetCount * 4; i++) {
            // Scaling comes after the high bytes are merged, and the result is truncated to a
            // short.
            spriteData.tileIndices[i] = (short) (spriteData.tileIndices[i] * spriteData.scale);
        }
        spriteData.frameCount = (short) TouchTextureManager.readUnsigned(data, offset, 1);
        spriteData.frameInfo = new short[spriteData.frameCount * 10];
        offset++;
        for (int i = 0; i < spriteData.frameCount; i++) {
            for (int j = 0; j < 10; j++) {
                spriteData.frameInfo[(i * 10) + j] = (short) TouchTextureManager.readUnsigned(data, offset, 2);
                offset += 2;
            }
        }
        spriteData.partCount = (short) TouchTextureManager.readUnsigned(data, offset, 2);
        spriteData.partData = new short[spriteData.partCount * 4];
        offset += 2;
        for (int i = 0; i < spriteData.partCount * 4; i++) {
            spriteData.partData[i] = (short) TouchTextureManager.readUnsigned(data, offset, 2);
            offset += 2;
        }
        spriteData.animationCount = (short) TouchTextureManager.readUnsigned(data, offset, 1);
        spriteData.frameParts = new short[spriteData.animationCount * 6];
        offset++;
        for (int i = 0; i < spriteData.animationCount; i++) {
            for (int j = 0; j < 6; j++) {
                spriteData.frameParts[(i * 6) + j] = (short) TouchTextureManager.readUnsigned(data, offset, 2);
                offset += 2;
            }
        }
        spriteData.cellCount = (short) TouchTextureManager.readUnsigned(data, offset, 2);
        spriteData.frameCells = new short[spriteData.cellCount];
        offset += 2;
        int cellIndex = 0;
        // (cell, repeat) byte pairs are expanded until cellCount entries are filled, e.g. pairs
        // (3,2) and (5,1) give 3, 3, 5.
        while (cellIndex < spriteData.cellCount) {
            int cell = TouchTextureManager.readUnsigned(data, offset, 1);
            int repeat = TouchTextureManager.readUnsigned(data, offset + 1, 1);
            for (int i = 0; i < repeat; i++) {
                spriteData.frameCells[cellIndex] = (short) cell;
                cellIndex++;
            }
            offset += 2;
        }
        spriteData.frameDurations = new short[spriteData.animationCount];
        for (int i = 0; i < spriteData.animationCount; i++) {
            // Each duration is copied from the second of the animation's six values.
            spriteData.frameDurations[i] = spriteData.frameParts[(i * 6) + 1];
        }
        // Always returns true; malformed input shows up as an exception rather than as false.
        return true;
    }

    public SpriteData() {
        // With scale 1.0, parse leaves tile values unchanged unless scale is set before parsing.
        this.scale = 1.0f;
        this.loaded = false;
    }

    public final Rect getCellRect(int animation, int frame) {
        if (animation < 0 || frame < 0) {
            return null;
        }
        short s = this.frameCells[this.frameParts[animation * 6] + frame];
        // Cell values 2 to 5 are the rectangle's left, top, right and bottom; if all four are zero
        // the cell has no rectangle and null is returned.
        if (this.frameInfo[(s * 10) + 2] == 0 && this.frameInfo[(s * 10) + 3] == 0 && this.frameInfo[(s * 10) + 4] == 0 && this.frameInfo[(s * 10) + 5] == 0) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = (int) (this.frameInfo[(s * 10) + 2] * this.scale);
        rect.top = (int) (this.frameInfo[(s * 10) + 3] * this.scale);
        rect.right = (int) (this.frameInfo[(s * 10) + 4] * this.scale);
        rect.bottom = (int) (this.frameInfo[(s * 10) + 5] * this.scale);
        return rect;
    }

    public final void reset() {
        this.tileIndices = null;
        this.rawBytes = null;
        this.frameInfo = null;
        this.partData = null;
        this.frameParts = null;
        this.frameCells = null;
        this.updateCount = 0;
        this.sheetCount = 0;
        this.partCount = 0;
        this.frameCount = 0;
        this.animationCount = 0;
        this.cellCount = 0;
        this.frameDurations = null;
        this.loaded = false;
    }

    public final boolean hasTimeLeft(int animation, int frame) {
        // True while the step is still below the animation's duration.
        return this.frameDurations[animation] > frame;
    }
}
