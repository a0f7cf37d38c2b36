/*
 * An animated sprite whose animation tables are parsed from one frame set and whose image comes
 * from a frame of another frame set. Callers set the sources with setSource and then call
 * loadFrame, which loads each set into a TouchTextureManager slot, takes what it needs and clears
 * the slot again. Each moveTowardTarget advances animStep by one. When animStep reaches the
 * current animation's duration, the sprite is hidden, the animation loops, or it ends. render
 * draws the current step through SpriteData.drawParts and records where it was drawn.
 */
package jp.co.cymevan.library;

/**
 * スプライトを表示します。
 *
 */
public final class SpriteAnimator extends Sprite {
    private String name = "";
    private int dataFrame = 0;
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
        if (this.data != null) {
            this.data.reset();
            allocateFrames();
        }
    }

    // 読み込むスプライトデータ（フレームセット名とフレーム番号）と絵（フレームセット名とフレーム番号）
    public final void setSource(String name, int frame, String sheet, int index) {
        this.name = name;
        this.dataFrame = frame;
        this.sheetName = sheet;
        this.sheetIndex = index;
    }

    public final void loadFrame(TouchTextureManager touchTextureManager, int dataSlot, int sheetSlot) {
        touchTextureManager.loadFrameSet(dataSlot, this.name);
        // The data for the chosen frame starts at frameOffsets[dataSlot][dataFrame][0] within that
        // slot's bytes.
        loadData(touchTextureManager.bitmapData[dataSlot], touchTextureManager.frameOffsets[dataSlot][this.dataFrame][0]);
        touchTextureManager.clearFrame(dataSlot);
        touchTextureManager.loadFrameSet(sheetSlot, this.sheetName);
        // The sheet image goes into frames[0] before its slot is cleared.
        this.frames[0] = touchTextureManager.loadFrame(sheetSlot, this.sheetIndex);
        touchTextureManager.clearFrame(sheetSlot);
    }

    public final void render(GlCanvas glCanvas, TextureTile textureTile) {
        SpriteData.drawParts(glCanvas, textureTile, this.posX, this.posY, this.data, this.animationId, this.animStep);
        this.drawnX = (int) this.posX;
        this.drawnY = (int) this.posY;
    }

    @Override
    protected final boolean applyAnimation(int anim, boolean loop, int prio) {
        // Animation ids outside the parsed range are rejected before the superclass applies them.
        if (anim >= this.data.animationCount || anim < 0) {
            return false;
        }
        return super.applyAnimation(anim, loop, prio);
    }
    
    public final boolean loadData(byte[] bytes, int offset) {
        this.data.reset();
        return SpriteData.parse(this.data, bytes, offset);
    }

    @Override
    public final void moveTowardTarget() {
        super.moveTowardTarget();
        this.animStep++;
        // frameDurations gives each animation's length in steps, taken from the second value of
        // its record.
        if (this.data.frameDurations[this.animationId] <= this.animStep) {
            // When ready is set, the finished animation hides the sprite and cancels movement.
            if (this.ready) {
                this.moveRequested = false;
                this.visible = false;
            } else if (this.animationId == 0 || this.looping) {
                this.animStep = 0;
            } else {
                // Other animations end by dropping priority to -1 and returning to frameIndex.
                this.priorityLevel = -1;
                setFrame(this.frameIndex);
            }
        }
    }
}
