package jp.co.cymevan.library;

/**
 * スプライトを表示します。
 *
 */
public final class SpriteAnimator extends Sprite {
    private String name = "";
    private int frameIndex2 = 0;
    private String sheetName = "";
    private int sheetIndex = 0;
    public SpriteData data;

    public SpriteAnimator(TouchTextureManager touchTextureManager) {
        super(touchTextureManager);
        this.data = new SpriteData();
        allocateFrames();
    }

    @Override
    public final void reset() {
        this.data.reset();
        super.reset();
        SpriteData spriteData = this.data;
        if (spriteData != null) {
            spriteData.reset();
            allocateFrames();
        }
    }

    // 読み込むスプライトデータ（フレームセット名とフレーム番号）と絵（フレームセット名とフレーム番号）
    public final void setSource(String name, int frame, String sheet, int index) {
        this.name = name;
        this.frameIndex2 = frame;
        this.sheetName = sheet;
        this.sheetIndex = index;
    }

    public final void loadFrame(TouchTextureManager touchTextureManager, int i, int i2) {
        touchTextureManager.loadFrameSet(i, this.name);
        loadData(touchTextureManager.bitmapData[i], touchTextureManager.frameOffsets[i][this.frameIndex2][0]);
        touchTextureManager.clearFrame(i);
        touchTextureManager.loadFrameSet(i2, this.sheetName);
        TextureTile loadFrame = touchTextureManager.loadFrame(i2, this.sheetIndex);
        TextureTile[] textureTileArr = this.frames;
        textureTileArr[0] = loadFrame;
        touchTextureManager.clearFrame(i2);
    }

    public final void render(GlCanvas glCanvas, TextureTile textureTile) {
        float f = this.posX;
        float f2 = this.posY;
        SpriteData.drawParts(glCanvas, textureTile, f, f2, this.data, this.animationId, this.animStep);
        this.cycleCount = (int) (f - 0.0f);
        this.lastFrame = (int) (f2 - 0.0f);
    }

    @Override
    protected final boolean applyAnimation(int i, boolean z, int i2) {
        if (i >= this.data.animationCount || i < 0) {
            return false;
        }
        return super.applyAnimation(i, z, i2);
    }
    
    public final boolean loadData(byte[] bArr, int i) {
        this.data.reset();
        return SpriteData.parse(this.data, bArr, i);
    }

    @Override
    public final void moveTowardTarget() {
        super.moveTowardTarget();
        this.animStep++;
        if (this.data.frameDurations[this.animationId] <= this.animStep) {
            if (this.ready) {
                this.moveRequested = false;
                this.visible = false;
            } else if (this.animationId == 0 || this.looping) {
                this.animStep = 0;
            } else {
                this.priorityLevel = -1;
                setFrame(this.frameIndex);
            }
        }
    }
}
