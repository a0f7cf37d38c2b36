/*
 * Draws 2D sprites, text and filled or outlined rectangles through OpenGL ES 1.x onto a fixed
 * design-size canvas that is letterboxed into the real surface. attach wires in the GL context and
 * texture loader and builds the text cache, and resize sets the projection, scale, margins and the
 * viewRect that the crop-based texture draws cull against, so both must run before drawing. Those
 * texture draws pass through computeDrawRect, which turns top-down design units into bottom-up
 * window pixels, and then call glDrawTexfOES with a crop rectangle. setClipRect and resetViewport
 * switch a shared clip state, which the texture draws honour by trimming their rectangles in
 * clipSource. Colours are premultiplied by alpha to match the blend function set in initGlState.
 */
package jp.co.cymevan.library;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class GlCanvas {
	/**
	 * Alignment and drawing flags are bits to be OR-ed into a flags argument; left and top are
	 * zero, so they apply whenever no other horizontal or vertical alignment bit is given.
	 */
	public final int ALIGN_LEFT     = 0;
	public final int ALIGN_TOP      = 0;
	public final int ALIGN_CENTER_X = 1 << 0;
	public final int ALIGN_CENTER_Y = 1 << 1;
	public final int ALIGN_RIGHT    = 1 << 2;
	public final int ALIGN_BOTTOM   = 1 << 3;
	public final int SCALE_FLAG     = 1 << 4;
	public final int NO_SNAP        = 1 << 5;
	public final int FLIP_X         = 1 << 6;
	public final int FLIP_Y         = 1 << 7;

	public int canvasWidth;
	public int canvasHeight;
	public int designWidth;
	public int designHeight;
	public int offsetX;
	public int offsetY;

	/**
	 * Byte sizes of the four text buffers: 32 bytes hold 8 floats, 48 hold the 12 floats of
	 * quadVertices and 64 hold the 16 floats of quadColors.
	 */
	private static final int[] TEXT_BUFFER_SIZES = { 32, 32, 48, 64 };
	/**
	 * Current colour as red, green, blue and alpha, each expected in 0 to 255.
	 */
	private int[] color = { 0, 0, 0, 255 };
	public int fontSize = 24;
	private float scale = 1.0f;
	public float displayScale = 1.0f;
	private float[] quadVertices = new float[12];
	private float[] quadColors = new float[16];
	/**
	 * textKeys and textIndices are parallel lists with the most recently used entry first: the key
	 * at position n names the rendered string whose glyphs slot number is stored at position n.
	 */
	private ArrayList textKeys;
	private ArrayList textIndices;
	/**
	 * Nodes from head to tail are glyph slots in use; the nodes after tail form the free list from
	 * which drawText takes slots.
	 */
	private TileNode cacheHead;
	private TileNode cacheTail;
	private float clipX;
	private float clipY;
	private float clipWidth;
	private float clipHeight;
	private boolean initialized;
	private boolean clipEnabled;
	private double drawX;
	private double drawY;
	private double drawWidth;
	private double drawHeight;
	private int regionX;
	private int regionY;
	private int regionWidth;
	private int regionHeight;
	private int surfaceWidth;
	private int surfaceHeight;
	private float originX;
	private float originY;
	private float translateX;
	private float translateY;
	private Rect viewRect;
	/**
	 * Rendered text textures indexed by slot number; cacheNodes has one more entry than there are
	 * slots, but attach links only nodes 0 to 127 into the list.
	 */
	private TextureTile glyphs[] = new TextureTile[128];
	private TileNode cacheNodes[] = new TileNode[129];

	protected GL10 gl;
	protected TouchTextureManager textureLoader;
	private float scaleFactor = 1.0f;
	private boolean mirrored;
	private ByteBuffer textBuffers[] = new ByteBuffer[4];
	/**
	 * Multipliers applied to the colour on every draw; attach sets all four to 1.
	 */
	public float[] tint = new float[4];
	protected final int batchSize = 100;

	public float shapeOffsetX = 0.04f;
	public float shapeOffsetY = 0.19f;

	/**
	 * Tells whether each vertexBuffers entry has been filled yet, so each index is written only
	 * once; drawGlyphCell uses indices by cell number and beginShape uses index 39.
	 */
	private boolean bufferUploaded[] = new boolean[40];
	private ByteBuffer vertexBuffers[] = new ByteBuffer[40];
	private FloatBuffer vertexFloatBuffers[] = new FloatBuffer[40];
	/**
	 * Unit square as a triangle strip, extending downward because design y grows down while GL y
	 * grows up.
	 */
	float[] unitQuad = {
			0, 0,
			0, -1,
			1, 0,
			1, -1,
	};
	float[] texCoords = new float[8];
	float[] scratch = new float[4];
	private float textOffsetX;
	private float textOffsetY;
	private FloatBuffer textFloatBuffers[] = new FloatBuffer[4];
	public Bitmap[] bitmaps = new Bitmap[2];
	public TextureTile glyph;
	public int lastTexture;
	public float fieldOfView = 45.0f;
	private Paint textPaint;

	/**
	 * Direct native-order buffers are needed because GL reads them from outside the Java heap.
	 */
	protected GlCanvas() {
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		for (int i = 0; i < TEXT_BUFFER_SIZES.length; i++) {
			this.textBuffers[i] =
					ByteBuffer.allocateDirect(TEXT_BUFFER_SIZES[i]);
			this.textBuffers[i].order(ByteOrder.nativeOrder());
			this.textFloatBuffers[i] = this.textBuffers[i].asFloatBuffer();
		}
		// Each vertex buffer is 32 bytes, exactly 8 floats, which is four 2D points.
		for (int i = 0; i < 40; i++) {
			this.vertexBuffers[i] =
					ByteBuffer.allocateDirect(TEXT_BUFFER_SIZES[0]);
			this.vertexBuffers[i].order(ByteOrder.nativeOrder());
			this.vertexFloatBuffers[i] = vertexBuffers[i].asFloatBuffer();
		}
	}

	//描画領域計算
	private void computeDrawRect(float x, float y, float width,
			float height, int flags) {
		// With mirroring on, a flip flag reflects the position inside the current region, e.g.
		// regionX 0, regionWidth 480, x 100 and width 50 give x 330.
		if (mirrored) {
			if ((flags & FLIP_X) != 0) {
				x = regionX + regionWidth - (x - regionX) - width;
			}
			if ((flags & FLIP_Y) != 0) {
				y = regionY + regionHeight - (y - regionY) - height;
			}
		}
		drawX = offsetX + x;
		// Turns top-down design y into the bottom-up window y of the rectangle's lower edge:
		// canvasHeight 800, y 100, height 50 and offsetY 40 give 610.
		drawY = canvasHeight - y - height - offsetY;
		drawWidth  = width;
		drawHeight = height;
		// Because window y grows upward, bottom alignment adds the height while right alignment
		// subtracts the width; alignment uses the size from before the SCALE_FLAG step.
		if ((flags & ALIGN_RIGHT) != 0) {
			drawX -= drawWidth;
		}
		if ((flags & ALIGN_BOTTOM) != 0) {
			drawY += drawHeight;
		}
		if ((flags & ALIGN_CENTER_X) != 0) {
			drawX -= drawWidth / 2;
		}
		if ((flags & ALIGN_CENTER_Y) != 0) {
			drawY += drawHeight / 2;
		}
		if ((flags & SCALE_FLAG) != 0) {
			drawWidth  *= scaleFactor;
			drawHeight *= scaleFactor;
		}
		// This last step turns design units into surface pixels, so all four results are in pixels
		// from here on.
		drawX      *= scale;
		drawY      *= scale;
		drawWidth  *= scale;
		drawHeight *= scale;
	}

	/**
	 * put writes from the buffer's current position, which is 0 after the reset below, so each
	 * index is refilled from its start.
	 */
	private void fillFloatBuffer(float[] coords, int bufferIndex) {
		vertexFloatBuffers[bufferIndex].put(coords);
		vertexFloatBuffers[bufferIndex].position(0);
	}

	private boolean intersectsClip(double left, double top, double right,
			double bottom) {
		// After these swaps left and top hold the larger coordinate and right and bottom the
		// smaller, so the test rejects a rectangle only when it lies wholly past one edge of
		// viewRect; with viewRect 0 to 481, x from 470 to 500 still passes.
		if (!(left > right)) {
			double temp = right;
			right = left;
			left = temp;
		}
		if (!(top > bottom)) {
			double temp = top;
			top = bottom;
			bottom = temp;
		}
		return !(right > viewRect.right || left < viewRect.left ||
				bottom > viewRect.bottom || top < viewRect.top);
	}

	/**
	 * Builds the slot list as head, then tail, then free nodes 0 to 127, giving 128 slots for the
	 * 128 glyphs entries.
	 */
	protected final void attach(GL10 gl, TouchTextureManager textureLoader) {
		this.gl = gl;
		this.textureLoader = textureLoader;
		textKeys = new ArrayList();
		textIndices = new ArrayList();
		cacheHead = new TileNode();
		cacheTail = new TileNode();
		for (int i = 0; i < 129; i++) {
			this.cacheNodes[i] = new TileNode();
			this.cacheNodes[i].id = i;
		}
		cacheHead.prev = null;
		cacheHead.next = cacheTail;
		cacheTail.prev = cacheHead;
		cacheTail.next = cacheNodes[0];
		cacheNodes[0].prev = cacheTail;
		for (int i = 1; i < 128; i++) {
			cacheNodes[i - 1].next = cacheNodes[i];
			cacheNodes[i].prev = cacheNodes[i - 1];
			cacheNodes[i].next = cacheNodes[i + 1];
			cacheNodes[i + 1].prev = cacheNodes[i];
		}
		// Ends the free list at node 127, which leaves node 128 unreachable.
		cacheNodes[127].next = null;
		for (int i = 0; i < 4; i++) {
			this.tint[i] = 1.0f;
		}
		// Clipping starts off, so the texture draws skip clipSource until setClipRect runs.
		initialized = false;
		clipEnabled = false;
	}

	private FloatBuffer fillTextBuffer(float[] coords, int bufferIndex) {
		textFloatBuffers[bufferIndex].put(coords);
		textFloatBuffers[bufferIndex].position(0);
		return textFloatBuffers[bufferIndex];
	}

	/**
	 * Example: packArgb(255, 128, 0, 255) gives 0xFFFF8000; an alpha of 255 shifted into the top
	 * byte makes the int negative.
	 */
	public static int packArgb(int red, int green, int blue, int alpha) {
		return (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
	}

	/**
	 * Sends quadVertices and quadColors as untextured client arrays; primitiveType 0 draws an
	 * outline loop plus its corner points and 1 draws a filled triangle strip.
	 */
	private void drawQuadArray(int primitiveType) {
		float alpha;
		// Premultiplies each colour channel by alpha to suit the GL_ONE blend source factor;
		// colour (255, 0, 0, 128) with full tint gives about (0.5, 0, 0, 0.5).
		for (int i = 0; i < 4; i++) {
			alpha = this.color[3] / 255.0f;
			this.quadColors[(i * 4) + 0] =
					alpha * ((this.color[0] / 255.0f) * this.tint[0]);
			this.quadColors[(i * 4) + 1] =
					alpha * ((this.color[1] / 255.0f) * this.tint[1]);
			this.quadColors[(i * 4) + 2] =
					alpha * ((this.color[2] / 255.0f) * this.tint[2]);
			this.quadColors[(i * 4) + 3] =
					(this.color[3] / 255.0f) * this.tint[3];
		}
		// Shifts every x (indices 0, 3, 6, 9) and y (indices 1, 4, 7, 10) by the fraction
		// setClipRect dropped when it truncated the viewport to whole pixels, leaving z alone.
		// quadVertices changes in place, so callers refill it before each call, as fillRect and
		// strokeRect do.
		for (int i = 0; i < 12; i++) {
			switch (i % 3) {
			case 0:
				this.quadVertices[i] += this.textOffsetX;
				break;
			case 1:
				this.quadVertices[i] += -this.textOffsetY;
				break;
			}
		}
		// Texturing is switched off for the solid draw and switched back on at the end, since the
		// other draws expect it on.
		this.gl.glDisable(GL10.GL_TEXTURE_2D);
		this.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		this.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		// Buffer 2 holds 12 floats, three per vertex; buffer 3 holds 16 floats, four per vertex.
		this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
				fillTextBuffer(this.quadVertices, 2));
		this.gl.glColorPointer(4, GL10.GL_FLOAT, 0,
				fillTextBuffer(this.quadColors, 3));
		this.gl.glPushMatrix();
		switch (primitiveType) {
		case 0:
			// 16 colour floats shifted right by 2 give 4 vertices.
			int vertexCount = this.quadColors.length >> 2;
			this.gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, vertexCount);
			this.gl.glDrawArrays(GL10.GL_POINTS, 0, vertexCount);
			break;
		case 1:
			this.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, this.quadColors.length >> 2);
			break;
		case 2:
			this.gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 100);
			this.gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
			break;
		case 3:
			this.gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 100);
			break;
		case 4:
			this.gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);
			break;
		case 5:
			this.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
			break;
		}
		this.gl.glPopMatrix();
		this.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		this.gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	//クリップ範囲に合わせて描画矩形と切り抜き矩形を補正
	private int[] clipSource(int srcX, int srcY, int srcWidth, int srcHeight) {
		// Each margin is how far the draw rectangle stays inside that side of the clip rectangle,
		// in window pixels, and a negative value is the overhang to cut; clipY counts from the
		// top, so bottom and top go through surfaceHeight.
		double left = drawX - clipX;
		double right  = (clipX + clipWidth) - (drawX + drawWidth);
		double bottom = surfaceHeight - clipY - (drawY + drawHeight);
		double top    = drawY - (surfaceHeight - (clipY + clipHeight));
		// Source pixels per drawn pixel, so the source is trimmed by the same share as the screen
		// rectangle.
		double ratioX = srcWidth / drawWidth;
		double ratioY = srcHeight / drawHeight;
		// Example: drawX 90, clipX 100, drawWidth 40 and srcWidth 20 give left -10 and a ratio of
		// 0.5, so 30 pixels are drawn from x 100 and the source starts 5 pixels in with width 15.
		if (left < 0.0d) {
			drawWidth += left;
			int sx = (int) (srcX - left * ratioX);
			srcWidth += left * ratioX;
			drawX -= left;
			srcX = sx;
		}
		if (right < 0.0d) {
			drawWidth += right;
			srcWidth += right * ratioX;
		}
		if (bottom < 0.0d) {
			drawHeight += bottom;
			int sy = (int) (srcY - bottom * ratioY);
			srcHeight += bottom * ratioY;
			drawY = surfaceHeight - clipY - drawHeight;
			drawHeight -= 0.9999f;
			srcY = sy;
		}
		if (top < 0.0f) {
			drawY -= top + 0.9999f;
			drawHeight += top;
			srcHeight += top * ratioY;
		}
		// Returns x, bottom y, width and negative height, the same crop form that drawGlyph and
		// drawRegionRaw build when no clip is active.
		return new int[]{ srcX, srcY + srcHeight, srcWidth, -srcHeight };
	}

	/**
	 * Clamps to 0 to 255 and returns the old alpha so a caller can restore it later; setAlpha(300)
	 * stores 255.
	 */
	public final int setAlpha(int alpha) {
		int oldAlpha = this.color[3];
		if (alpha < 0) {
			alpha = 0;
		}
		setColorRgba(this.color[0], this.color[1], this.color[2],
				alpha < 255 ? alpha : 255);
		return oldAlpha;
	}

	/**
	 * Measures with a fresh paint at fontSize, so the colour and style set on textPaint play no
	 * part.
	 */
	public final int measureText2(String text)
	{
		return (int)createPaint().measureText(text);
	}

	public final int measureTextSize(String text, int size)
	{
		Paint p=createPaint();
		p.setTextSize(size);
		return (int)p.measureText(text);
	}

	public final void drawGlyph(TextureTile texture, float srcX, float srcY,
			float regionWidth, float regionHeight, int flags) {
		computeDrawRect(srcX, srcY, regionWidth, regionHeight, flags);
		// glDrawTexfOES draws in window pixels and ignores the matrix stack, so the origin set by
		// moveOrigin is added here by hand; y is subtracted because window y grows upward.
		drawX += originX * scale;
		drawY -= originY * scale;
		if (intersectsClip(drawX, drawY, drawX + drawWidth, drawY + drawHeight)) {
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
			float alpha = color[3] / 255.0f;
			this.gl.glColor4f(tint[0]*alpha, tint[1]*alpha, tint[2]*alpha, alpha);
			// The default crop covers the whole tile, starting at its bottom row with a negative
			// height.
			int[] crop = new int[4];
			crop[1] = texture.height;
			crop[2] = texture.width;
			crop[3] = -texture.height;
			// With a clip active, the viewport is widened to the whole surface for this draw and
			// the clip viewport is restored after it; the clip is applied instead by trimming the
			// draw and crop rectangles in clipSource.
			if (clipEnabled) {
				this.gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
				crop = clipSource(0, 0, texture.width, texture.height);
			}
			// A flip moves the crop start to the far edge and negates its extent, e.g. crop x 0
			// and width 64 become x 64 and width -64.
			if ((flags & FLIP_X) != 0) {
				crop[0] += crop[2];
				crop[2] *= -1;
			}
			if ((flags & FLIP_Y) != 0) {
				crop[1] += crop[3];
				crop[3] *= -1;
			}
			((GL11)this.gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
			((GL11Ext)this.gl).glDrawTexfOES((float)drawX, (float)drawY, 0.0f,
					(float)drawWidth, (float)drawHeight);
			if (clipEnabled) {
				this.gl.glViewport((int)clipX,
					(int)(surfaceHeight + (-clipHeight - clipY)),
					(int)clipWidth, (int)clipHeight);
			}
			// Resets the current colour to white so later draws that set no colour of their own
			// are not tinted.
			this.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	public final void drawGlyphCell(TextureTile src, float srcX, float srcY,
			float regionWidth, float regionHeight, int flags, int cellNumber, int cellCount) {
		// A nonzero flags binds the tile's texture and a nonzero cellCount installs texture
		// coordinates, so a caller drawing several cells from one tile can pass zero to skip
		// repeated setup.
		if (flags != 0) {
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, src.textureId);
		}
		if (cellCount != 0) {
			// Texture coordinates for a 20 by 20 pixel cell at srcX, srcY, normalised by the
			// texture size and cached once per cellNumber, which must stay below 40. On a 256-wide
			// texture, srcX 40 maps to 0.15625 and 0.234375, and later calls with the same
			// cellNumber reuse these values whatever srcX and srcY they pass.
			if (!this.bufferUploaded[cellNumber]) {
				this.texCoords[0] = srcX/src.textureWidth;
				this.texCoords[1] = srcY/src.textureHeight;
				this.texCoords[2] = srcX/src.textureWidth;
				this.texCoords[3] = (srcY+20)/src.textureHeight;
				this.texCoords[4] = (srcX+20)/src.textureWidth;
				this.texCoords[5] = srcY/src.textureHeight;
				this.texCoords[6] = (srcX+20)/src.textureWidth;
				this.texCoords[7] = (srcY+20)/src.textureHeight;
				fillFloatBuffer(this.texCoords, cellNumber);
				this.bufferUploaded[cellNumber] = true;
			}
			this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
					this.vertexFloatBuffers[cellNumber]);
		}
		// Draws the four vertices of the current vertex pointer, which beginShape sets to the unit
		// quad, shifted by the region size divided by 20 in the current units; the translation is
		// undone afterward, so the matrix is left as it was found.
		float w = regionWidth/20;
		float h = regionHeight/20;
		this.gl.glTranslatef(w, -h, 0);
		this.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		this.gl.glTranslatef(-w, h, 0);
	}

	/**
	 * Updates both the public fontSize, which createPaint and the text cache key read, and the
	 * paint used to render text bitmaps.
	 */
	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		this.textPaint.setTextSize(fontSize);
	}

	public final void setColorRgb(int r, int g, int b) {
		setColorRgba(r, g, b, color[3]);
	}

	/**
	 * The paint gets the same packed value that packArgb would produce.
	 */
	public final void setColorRgba(int red, int green, int blue, int alpha) {
		this.color[0] = red;
		this.color[1] = green;
		this.color[2] = blue;
		this.color[3] = alpha;
		this.textPaint.setColor(alpha << 24 | red << 16 | green << 8 | blue << 0);
	}

	/**
	 * Draws the tile at its own size.
	 */
	public final void drawGlyphAt(TextureTile src, float x, float y, int flags) {
		drawGlyph(src, x, y, src.width, src.height, flags);
	}

	/**
	 * Source rows start at 0 and the destination size equals the source size, so only the canvas
	 * scale resizes the image.
	 */
	public final void drawRegion(TextureTile texture, int srcX, int width,
			int height, float x, float y, int flags) {
		drawRegionRaw(texture, srcX, 0, width, height,
				x, y, width, height, flags);
	}

	public final void drawRegionRaw(TextureTile texture, int srcX, int srcY,
			int regionWidth, int regionHeight, float posX, float posY, float width, float height,
			int flags) {
		computeDrawRect(posX, posY, width, height, flags);
		drawX += originX * scale;
		drawY -= originY * scale;
		if (intersectsClip(drawX, drawY, drawX + drawWidth, drawY + drawHeight)) {
			GL11 gl11 = (GL11) this.gl;
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
			float alpha = this.color[3] / 255.0f;
			this.gl.glColor4f(this.tint[0]*alpha, this.tint[1]*alpha, this.tint[2]*alpha, alpha);
			// Source rectangle as x, bottom y, width and negative height, as in drawGlyph;
			// clipSource replaces it when a clip is active.
			int[] crop = {srcX, srcY+regionHeight, regionWidth, -regionHeight};
			if (this.clipEnabled) {
				this.gl.glViewport(0, 0, this.surfaceWidth,
						this.surfaceHeight);
				crop = clipSource(srcX, srcY, regionWidth, regionHeight);
			}
			if ((flags & FLIP_X) != 0) {
				crop[0] += crop[2];
				crop[2] *= -1;
			}
			if ((flags & FLIP_Y) != 0) {
				crop[1] += crop[3];
				crop[3] *= -1;
			}
			float[] cropRect = { crop[0], crop[1], crop[2], crop[3] };
			// Without NO_SNAP and with the canvas scaled up, drawY is truncated to a whole pixel
			// and the height is padded by 0.375; otherwise the height is padded by 0.1875 only.
			// The draw below also shifts x and y by 0.375 pixel.
			if (((flags & NO_SNAP) != 0) || (this.scale <= 1.0f)) {
				this.drawHeight += 0.1875d;
			} else {
				this.drawY = (int)this.drawY;
				this.drawHeight += 0.375d;
			}
			gl11.glTexParameterfv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
					cropRect, 0);
			((GL11Ext)this.gl).glDrawTexfOES(
					((float)this.drawX) + 0.375f,
					((float)this.drawY) + 0.375f, 0.0f,
					(float)this.drawWidth, (float)this.drawHeight);
			if (this.clipEnabled) {
				this.gl.glViewport((int)this.clipX,
					(int)(this.surfaceHeight + (-this.clipHeight - this.clipY)),
					(int)this.clipWidth, (int)this.clipHeight);
			}
			this.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	/**
	 * Renders each distinct string, colour and font size into a texture once and reuses it after
	 * that; alpha is not part of the key because drawGlyph applies it at draw time. Null or empty
	 * text draws nothing.
	 */
	public final void drawText(String text, float x, float y, int align) {
		int glyphIndex;
		int cacheIndex = 0;
		if (text != null) {
			if (!text.equals("")) {
				String key = text + ",r=" + color[0] + ",g=" + color[1]
						+ ",b=" + color[2] + ",fsize=" + this.fontSize;
				// On a hit, the key and its slot move to the front of both lists, so the least
				// recently used entry stays at the end.
				if (this.textKeys.contains(key)) {
					cacheIndex = this.textKeys.indexOf(key);
				} else {
					cacheIndex = -1;
				}
				if (cacheIndex >= 0) {
					this.textKeys.remove(cacheIndex);
					this.textKeys.add(0, key);
					int index = ((Integer)this.textIndices.get(cacheIndex)).intValue();
					this.textIndices.remove(cacheIndex);
					this.textIndices.add(0, Integer.valueOf(index));
					glyphIndex = index;
				} else {
					// With 127 entries the cache is full, so the entry at index 126, the last and
					// least recently used, loses its texture and its slot node returns to the head
					// of the free list. Evicting at 127 keeps at least two free nodes before one
					// is taken, so nodeNext below is never null.
					if (this.textKeys.size() + 1 >= 128) {
						//最も古い文字列テクスチャを破棄
						this.textKeys.remove(126);
						int i = ((Integer)this.textIndices.get(126)).intValue();
						this.textIndices.remove(126);
						if (this.glyphs[i].textureId != 0) {
							int[] textures = {this.glyphs[i].textureId};
							this.gl.glDeleteTextures(1, textures, 0);
						}
						this.glyphs[i].release();
						TileNode node = this.cacheHead.next;
						while (true) {
							if (node == this.cacheTail) {
								break;
							} else if (node.id == i) {
								node.prev.next = node.next;
								node.next.prev = node.prev;
								node.prev = this.cacheTail;
								node.next = this.cacheTail.next;
								node.prev.next = node;
								node.next.prev = node;
								break;
							} else {
								node = node.next;
							}
						}
					}
					this.textKeys.add(0, key);
					// Takes the first free node after tail and splices it in just before tail,
					// which moves it into the used part of the list.
					glyphIndex = cacheTail.next.id;
					this.textIndices.add(0, Integer.valueOf(glyphIndex));
					TileNode nodeN = this.cacheTail.next;
					TileNode nodeNext = this.cacheTail.next.next;
					this.cacheTail.prev.next = nodeN;
					nodeN.prev = this.cacheTail.prev;
					nodeN.next = this.cacheTail;
					this.cacheTail.prev = nodeN;
					this.cacheTail.next = nodeNext;
					nodeNext.prev = this.cacheTail;
					this.textPaint.setStyle(Paint.Style.FILL);
					this.textPaint.setTextSize(this.fontSize);
					// When the loader's loadFlags is above 1, the bitmap is rendered opaque and
					// the paint's alpha is restored afterward, so alpha then comes only from
					// drawGlyph.
					if (this.textureLoader.loadFlags > 1) {
						this.textPaint.setColor(0xFF000000 | this.color[0] << 16 |
								this.color[1] << 8 | this.color[2] << 0);
					}
					this.textPaint.setTextAlign(Paint.Align.LEFT);
					this.glyphs[glyphIndex] = new TextureTile(text, this.textPaint);
					this.glyphs[glyphIndex].textureMode = 1;
					this.glyphs[glyphIndex].textureId = this.textureLoader.uploadTexture(this.glyphs[glyphIndex].bitmap, 1);
					// The bitmap is recycled right after upload, so later draws use only the
					// tile's texture id and size.
					this.glyphs[glyphIndex].bitmap.recycle();
					if (this.textureLoader.loadFlags > 1) {
						this.textPaint.setColor(this.color[3] << 24 | this.color[0] << 16 |
								this.color[1] << 8 | this.color[2] << 0);
					}
				}
				drawGlyphAt(this.glyphs[glyphIndex], x, y, align);
			}
		}
	}

	/**
	 * The GL_ONE and one-minus-source-alpha blend expects premultiplied colours, which
	 * drawQuadArray, beginShape and the texture draws supply; the clear colour stays white until
	 * clearBlack runs.
	 */
	protected final void initGlState() {
		this.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		this.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		this.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		this.gl.glEnable(GL10.GL_TEXTURE_2D);
		this.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		this.gl.glEnable(GL10.GL_BLEND);
		this.gl.glEnable(GL10.GL_POINT_SMOOTH);
	}

	public final void setTintRgb(float red, float green, float blue) {
		this.tint[0] = red;
		this.tint[1] = green;
		this.tint[2] = blue;
	}

	/**
	 * Moves the modelview by the difference from the previous origin, so the total translation
	 * always equals the new origin; going from (10, 0) to moveOrigin(30, 5) translates by 20 and
	 * -5. The texture draws read the stored origin because they bypass the matrices.
	 */
	public final void moveOrigin(int x, int y) {
		float translateX = x - this.originX;
		float translateY = y - this.originY;
		this.originX = x;
		this.originY = y;
		this.gl.glTranslatef(translateX, -translateY, 0.0f);
	}

	/**
	 * Insets the outline by one unit on each side, so x 10 and width 50 give edges at 11 and 59;
	 * the vertices run around the rectangle in order for the line loop.
	 */
	public final void strokeRect(float x, float y, float width, float height) {
		float left = (1.0f + x);
		float top = (1.0f + y);
		float right  = (width - 2.0f);
		float bottom = (height - 2.0f);
		this.quadVertices[0] = left;
		this.quadVertices[1] = -top;
		this.quadVertices[2] = 0.0f;
		this.quadVertices[3] = left;
		this.quadVertices[4] = (-top) - bottom;
		this.quadVertices[5] = 0.0f;
		this.quadVertices[6] = left + right;
		this.quadVertices[7] = (-top) - bottom;
		this.quadVertices[8] = 0.0f;
		this.quadVertices[9] = left + right;
		this.quadVertices[10] = -top;
		this.quadVertices[11] = 0.0f;
		drawQuadArray(0);
	}

	protected final void resize(int width, int height,
			int designWidth, int designHeight) {
		this.designWidth  = designWidth;
		this.designHeight = designHeight;
		this.surfaceWidth     = width;
		this.surfaceHeight    = height;
		this.gl.glViewport(0, 0, width, height);
		this.gl.glMatrixMode(GL10.GL_PROJECTION);
		this.gl.glLoadIdentity();
		// Picks the axis with spare room. If the surface is relatively taller, the width fits
		// exactly and the extra height is split above and below: a 480 by 800 surface with a 480
		// by 720 design gives clearY 800, offsetY 40, translateY 760 and scale 1.
		if (((float) width / this.designWidth) < ((float) height / this.designHeight)) {
			float clearY = (float) height * this.designWidth / width;
			this.offsetX = 0;
			this.offsetY = (int)(clearY - this.designHeight) / 2;
			this.gl.glOrthof(0.0f, this.designWidth, 0.0f, clearY, -100.0f, 100.0f);
			this.translateX = 0.0f;
			this.translateY = clearY - this.offsetY;
			this.gl.glTranslatef(this.translateX, this.translateY, 0.0f);
			this.canvasWidth = this.designWidth;
			// Adding 0.999 before truncating rounds up, so a fractional canvas size still covers
			// the last partial unit.
			this.canvasHeight = (int) ((clearY + 0.999f));
			this.scale = (float) width / this.designWidth;
		} else {
			float clearX = (float) width * this.designHeight / height;
			this.offsetX = (int)(clearX - this.designWidth) / 2;
			this.offsetY = 0;
			this.gl.glOrthof(0.0f, clearX, 0.0f, this.designHeight, -100.0f, 100.0f);
			this.translateX = (float)this.offsetX;
			this.translateY = (float)this.designHeight;
			this.gl.glTranslatef(this.translateX, this.translateY, 0.0f);
			this.canvasWidth = (int) ((clearX + 0.999f));
			this.canvasHeight = this.designHeight;
			this.scale = (float) height / this.designHeight;
		}
		// translateX and translateY are kept so resetViewport can rebuild this projection after a
		// clip.
		this.displayScale = this.scale;
		this.originX = 0.0f;
		this.originY = 0.0f;
		this.gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The texture draws cull against this pixel rectangle, which is one pixel larger than the
		// surface.
		this.viewRect = new Rect(0, 0, this.surfaceWidth + 1, this.surfaceHeight + 1);
		initGlState();
	}

	public final void clearBlack() {
		this.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}

	public final int getTextHeight() {
		Paint textPaint = createPaint();
		// Ascent is negative, so this gives the full line height at fontSize.
		return (int)(textPaint.descent() - textPaint.ascent());
	}

	public final void setClipRect(int x, int y, int width, int height) {
		// Converts the design rectangle to surface pixels, flips its y for the viewport and sets a
		// projection whose top-left is the clip corner; scale 1.5, offsetX 0, x 20 and width 100
		// give clipX 30 and clipWidth 150.
		this.clipX	  = ((float) x + offsetX) * scale;
		this.clipY	  = ((float) y + offsetY) * scale;
		this.clipWidth	= width * scale;
		this.clipHeight   = height * scale;
		// The viewport takes whole pixels, so the fractions lost to truncation are kept for
		// drawQuadArray to shift solid shapes by.
		this.textOffsetX = this.clipX - ((int)this.clipX);
		this.textOffsetY = ((int)(this.surfaceHeight + (-this.clipHeight - this.clipY))) - (this.surfaceHeight + (-this.clipHeight - this.clipY));
		this.gl.glViewport(
				(int)this.clipX,
				(int)(this.surfaceHeight + (-this.clipHeight - this.clipY)),
				(int)this.clipWidth,
				(int)this.clipHeight);
		this.gl.glMatrixMode(GL10.GL_PROJECTION);
		this.gl.glLoadIdentity();
		this.gl.glOrthof(0.0f, width, 0.0f, height, -100.0f, 100.0f);
		// Vertices store y negated, so this maps design point x, y to the viewport's top-left
		// corner: x goes to 0 and -y goes to height.
		this.gl.glTranslatef(-x, height + y, 0.0f);
		this.gl.glMatrixMode(GL10.GL_MODELVIEW);
		this.clipEnabled = true;
	}

	protected final Paint createPaint() {
		// A fresh anti-aliased paint at the current font size, independent of textPaint.
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(fontSize);
		return p;
	}

	public final void clearFrame() {
		this.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	public final void prepareFrame() {
		// Fills the whole canvas, margins included, with one extra unit each way in the current
		// colour.
		this.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		fillRect(-this.offsetX, -this.offsetY, this.canvasWidth + 1, this.canvasHeight + 1);
	}

	public final void beginShape() {
		// Must be paired with endShape, which pops the matrix pushed here; the unit quad goes into
		// buffer 39 once, and the translation and the scale of 40 apply to everything drawn before
		// endShape.
		if (!this.bufferUploaded[39]) {
			fillFloatBuffer(this.unitQuad, 39);
			this.bufferUploaded[39] = true;
		}
		this.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexFloatBuffers[39]);
		this.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		float alpha = this.color[3] / 255.0f;
		this.gl.glColor4f(this.tint[0]*alpha, this.tint[1]*alpha, this.tint[2]*alpha, alpha);
		this.gl.glPushMatrix();
		this.gl.glTranslatef(this.shapeOffsetX, this.shapeOffsetY, 0.0f);
		this.gl.glScalef(40.0f, 40.0f, 1.0f);
	}

	public final void endShape() {
		this.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		this.gl.glPopMatrix();
	}

	/**
	 * Drops the clip: restores the full-surface viewport, clears the text offsets and rebuilds the
	 * resize projection from the stored translateX and translateY, taking the same branch as
	 * resize because the sizes match.
	 */
	public final void resetViewport() {
		this.clipX	  = 0.0f;
		this.clipY	  = 0.0f;
		this.clipWidth = (float)this.surfaceWidth;
		this.clipHeight  = (float)this.surfaceHeight;
		this.textOffsetX = 0.0f;
		this.textOffsetY = 0.0f;
		this.gl.glViewport(
				(int)this.clipX,
				(int)this.clipY,
				(int)this.clipWidth,
				(int)this.clipHeight);
		float w = this.clipWidth;
		float h = this.clipHeight;
		this.gl.glMatrixMode(GL10.GL_PROJECTION);
		this.gl.glLoadIdentity();
		if ((w / this.designWidth) < (h / this.designHeight)) {
			float clearY = (h * this.designWidth) / w;
			this.gl.glOrthof(0.0f, this.designWidth, 0.0f, clearY, -100.0f, 100.0f);
			this.gl.glTranslatef(this.translateX, this.translateY, 0.0f);
		} else {
			float clearX = (w * this.designHeight) / h;
			this.gl.glOrthof(0.0f, clearX, 0.0f, this.designHeight, -100.0f, 100.0f);
			this.gl.glTranslatef(this.translateX, this.translateY, 0.0f);
		}
		this.gl.glMatrixMode(GL10.GL_MODELVIEW);
		this.clipEnabled = false;
	}

	public final void fillSideMargins() {
		// With horizontal letterboxing, covers the left and right margins in the current colour,
		// each extended 20 units outward past the surface edge.
		if (this.offsetX > 0) {
			fillRect(-offsetX - 20, 0.0f, offsetX + 20, canvasHeight);
			fillRect(designWidth, 0.0f, offsetX + 20, canvasHeight);
		}
	}

	public final void fillVerticalMargins() {
		// Does the same for the top and bottom margins when offsetY is positive.
		if (this.offsetY > 0) {
			fillRect(0.0f, -offsetY - 20, canvasWidth, offsetY + 20);
			fillRect(0.0f, designHeight, canvasWidth, offsetY + 20);
		}
	}

	public final void fillRect(float x, float y, float width, float height) {
		// Vertices go top-left, bottom-left, top-right, bottom-right, the order a triangle strip
		// needs to fill the rectangle; y is negated because design y grows down.
		this.quadVertices[0] = x;
		this.quadVertices[1] = -y;
		this.quadVertices[2] = 0.0f;
		this.quadVertices[3] = x;
		this.quadVertices[4] = (-y) - height;
		this.quadVertices[5] = 0.0f;
		this.quadVertices[6] = x + width;
		this.quadVertices[7] = -y;
		this.quadVertices[8] = 0.0f;
		this.quadVertices[9] = x + width;
		this.quadVertices[10] = (-y) - height;
		this.quadVertices[11] = 0.0f;
		drawQuadArray(1);
	}

	public final int getAlpha() {
		return this.color[3];
	}

}
