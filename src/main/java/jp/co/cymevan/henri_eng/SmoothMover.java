/*
 * Moves a floating-point position toward a target one step per call: in a straight line at a fixed
 * speed, by halving the gap when speed is not positive, or by a free velocity that moveTo with
 * accel builds up.
 */
package jp.co.cymevan.henri_eng;

public final class SmoothMover
{
	public float posX = 0.0F;
	public float posY = 0.0F;
	public int speed = 10;
	public float targetX = 0.0F;
	public float targetY = 0.0F;
	public float velX = 0.0F;
	public float velY = 0.0F;
	
	SmoothMover(){
	}
	
	public final void step()
	{
		// Any nonzero velocity takes over: the target is then ignored and velocity is added each
		// step without stopping.
		if(this.velX == 0.0F && this.velY == 0.0F)
		{
			if(this.targetX != this.posX || this.targetY != this.posY)
			{
				if(this.speed > 0)
				{
					float dx = this.targetX - this.posX;
					float dy = this.targetY - this.posY;
					float dist = (float)Math.sqrt(dx * dx + dy * dy);
					// With dx 30, dy 40 and speed 10 the step is 6, 8; each axis is clamped so it
					// never passes the target.
					float stepX = dx * this.speed / dist;
					float stepY = dy * this.speed / dist;
					this.posX += stepX;
					if(stepX > 0.0F && this.posX > this.targetX || stepX < 0.0F && this.posX < this.targetX)
					{
						this.posX = this.targetX;
					}
					this.posY += stepY;
					if(stepY > 0.0F && this.posY > this.targetY || stepY < 0.0F && this.posY < this.targetY)
					{
						this.posY = this.targetY;
					}
				}
				else
				{
					// Halves the gap each call and snaps once both axes are within 1.
					this.posX = (this.targetX + this.posX) / 2.0F;
					this.posY = (this.targetY + this.posY) / 2.0F;
					if(Math.abs(this.targetX - this.posX) < 1.0F && Math.abs(this.targetY - this.posY) < 1.0F)
					{
						this.posX = this.targetX;
						this.posY = this.targetY;
					}
				}
			}
		}
		else
		{
			this.posX += this.velX;
			this.posY += this.velY;
		}
	}

	public final void setPosition(int px, int py)
	{
		this.posX = px;
		this.posY = py;
		this.targetX = px;
		this.targetY = py;
	}

	public final void moveTo(int tx, int ty, int spd, boolean accel)
	{
		this.speed = spd;
		this.targetX = tx;
		this.targetY = ty;
		float dx;
		float dy;
		if(accel)
		{
			dx = this.targetX - this.posX;
			dy = this.targetY - this.posY;
			float dist = (float)Math.sqrt(dx * dx + dy * dy);
			if(dist > 0.0F)
			{
				float stepX = dx * this.speed / dist;
				float stepY = dy * this.speed / dist;
				this.velX += stepX;
				this.velY += stepY;
			}
		}
		else
		{
			this.velX = 0.0F;
			this.velY = 0.0F;
		}
	}
}
