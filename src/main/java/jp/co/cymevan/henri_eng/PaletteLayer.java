/*
 * Layer built on SoundPlayer that fills the inherited colorTable from a 17-color palette, and,
 * only while visible, draws an optional image offset from its origin before the inherited drawing.
 */
package jp.co.cymevan.henri_eng;

import jp.co.cymevan.effect.SoundPlayer;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.TextureTile;

// ============================================
// パレット付きレイヤー
// ============================================
public final class PaletteLayer extends SoundPlayer
{
	public int[] palette = new int[] {
			0x00000000,
			0x00FFFFFF,
			0x00FF0000,
			0x000000FF,
			0x0000FF00,
			0x00FFFF00,
			0x0000B4FF,
			0x00FF0AF0,
			0x00B84D19,
			0x00F00AF0,
			0x00848184,
			0x0082264D,
			0x00FB833A,
			0x001919FF,
			0x0000684A,
			0x009B00E0,
			0x00421000
	};

	private StageScene owner;

	PaletteLayer(StageScene game)
	{
		super(game.screen, game.soundPlayer);

		owner = game;
		// Index 16 is the last palette entry.
		colorIndex = 16;

		for (int i = 0; i < 17; i++)
		{
			// OR-ing in 0xFF000000 makes each entry opaque, e.g. 0x00FF0000 becomes 0xFFFF0000.
			colorTable[i] = 0xFF000000 | palette[i];
		}
	}
	
	public final void drawAt(TextureTile image)
	{
		if (visible)
		{
			if (image != null)
			{
				GlCanvas canvas = this.engine;
				// The image is drawn 45 left of and 50 above the origin.
				float x = originX - 45;
				float y = originY - 50;
				canvas.drawGlyphAt(image, x, y, 0);
			}
			super.drawAll();
		}
	}

	@Override
	public final boolean setVisible(boolean v)
	{
		return super.setVisible(v);
	}
}
