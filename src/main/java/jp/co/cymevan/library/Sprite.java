/*
 * Holds a sprite's frame textures, its current animation request with a priority, and a position
 * that moves toward a target on each moveTowardTarget call. setFrame and requestAnimation both go
 * through applyAnimation, which accepts a request only at or above the stored priority. reset
 * releases the frames through the renderer given to the constructor and opens requests again to
 * any priority of -2 or more.
 */
package jp.co.cymevan.library;

public class Sprite {
	public TextureTile[] frames;  // フレームテクスチャ配列
	/**
	 * Number of frame slots releaseFrames walks; allocateFrames sets it to 1.
	 */
	private int textureCount;
	public int frameIndex;           // フレーム番号
	public int layer;
	public int depth;
	public int animationId;
	public int extra;
	/**
	 * Lowest priority the next request must reach; starting at -2 lets setFrame's -1 and any
	 * non-negative request through.
	 */
	public int priorityLevel;    
	public int queuedAnim;
	public int drawnX;
	public int animStep;           // アニメカウンタ
	public int drawnY;
	public int priority;
	public int width, height;
	public int offsetX, offsetY;
	public boolean visible;
	public boolean moveRequested;
	public boolean looping;
	public boolean ready;
	public float posX, posY;       // 表示座標
	public float targetX, targetY; // 移動先座標
	public int speed; 
	protected float scale = 1.0f;
	private float alpha = 1.0f;
	private TouchTextureManager renderer;
	
	public void reset() {
		this.releaseFrames();
		this.frames = null;
		this.moveRequested = false;
		this.visible = false;
		this.animationId = -1;
		this.queuedAnim = -1;
		this.priorityLevel = -2;
	}
	
	/**
	 * Loops the given animation at priority -1, so it is refused once a request of priority 0 or
	 * more is held.
	 */
	public final boolean setFrame(int frame) {
		this.frameIndex = frame;
		return this.applyAnimation(this.frameIndex, true, -1);
	}
	
	public final boolean requestAnimation(int anim, int priority) {
		return this.applyAnimation(anim, false, priority);
	}
	
	/**
	 * An accepted request always updates priority, looping and moveRequested, but it restarts the
	 * animation with animStep -1 and returns true only when the id differs from the current one.
	 */
	protected boolean applyAnimation(int anim, boolean loop, int prio) {
        boolean changed = false;
        if (prio >= this.priorityLevel) {
            this.priorityLevel = prio;
            this.looping = loop;
            this.moveRequested = true;
            if (this.animationId != anim) {
                this.animationId = anim;
                this.animStep = -1;
                changed = true;
            }
        }
        return changed;
	}
	
	/**
	 * With speed above zero it moves speed units along the straight line and clamps any axis that
	 * passes the target; from (0,0) to (30,40) at speed 10 the distance is 50 and the step (6,8).
	 * With speed zero or less it halves the remaining distance on each call and snaps to the
	 * target once both axes are within 1.
	 */
	public void moveTowardTarget() {
	    if (this.moveRequested && (this.targetX != this.posX || this.targetY != this.posY)) {
	        if (this.speed > 0) {
	            final float dx = this.targetX - this.posX;
	            final float dy = this.targetY - this.posY;
	            final float dist = (float)Math.sqrt(dx * dx + dy * dy);
	            final float stepX = dx * this.speed / dist;
	            final float stepY = dy * this.speed / dist;
	            this.posX += stepX;
	            if ((stepX > 0.0f && this.posX > this.targetX) || (stepX < 0.0f && this.posX < this.targetX)) {
	                this.posX = this.targetX;
	            }
	            this.posY += stepY;
	            if ((stepY > 0.0f && this.posY > this.targetY) || (stepY < 0.0f && this.posY < this.targetY)) {
	                this.posY = this.targetY;
	            }
	        }
	        else {
	            this.posX = (this.targetX + this.posX) / 2.0f;
	            this.posY = (this.targetY + this.posY) / 2.0f;
	            if (Math.abs(this.targetX - this.posX) < 1.0f && Math.abs(this.targetY - this.posY) < 1.0f) {
	                this.posX = this.targetX;
	                this.posY = this.targetY;
	            }
	        }
	    }
	}
	
	private void releaseFrames() {
		if (this.frames != null) {
			for (int i = 0; i < this.textureCount; i++) {
				if (this.frames[i] != null) {
					this.renderer.releaseSprite(this.frames[i]); // テクスチャを解放
					this.frames[i] = null;
				}
			}
		}
	}

	/**
	 * The target is set too, so moveTowardTarget does nothing until the target changes.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.targetX = x;
		this.targetY = y;
	}

	public final void allocateFrames() {
		this.releaseFrames();
		this.textureCount = 1;
		this.frames = new TextureTile[1];
	}

	public Sprite(TouchTextureManager renderer) {
		this.renderer = renderer;
		this.moveRequested = false;
		this.visible = true;
		this.posX = 0;
		this.posY = 0;
		this.priority = 0;
		this.layer = 0;
		this.depth = 0;
		this.width = 0;
		this.height = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.animStep = 0;
		this.drawnX = 0;
		this.drawnY = 0;
		this.looping = false;
		this.animationId = -1;
		this.extra = 0;
		this.queuedAnim = -1;
		this.frameIndex = 0;
		this.priorityLevel = -2;
		this.ready = false;
		this.speed = 10;
		this.targetX = 0;
		this.targetY = 0;
	}
}
