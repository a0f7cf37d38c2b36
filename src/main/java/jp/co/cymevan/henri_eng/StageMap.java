/*
 * Holds the 20-pixel tile map of one stage and answers collision queries against it. Tables for
 * two modes and 47 stages are filled from a ScriptInterpreter by readStageEntry and
 * readStageEvents. loadStage then uses them to load chip sheets, the chip attribute table and two
 * tile layers. drawMap renders and animates one layer, and moveAndCollide pushes an entity out of
 * solid tiles on one axis, leaving the result in posX/posY, hitX/hitY and dirX/dirY.
 */
package jp.co.cymevan.henri_eng;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.TextureTile;
import jp.co.cymevan.library.TouchTextureManager;

public final class StageMap
{
	public TextureTile image;
	/**
	 * Entity position after the last moveAndCollide push.
	 */
	public int posX = 0, posY = 0;
	public boolean hitY = false;
	public boolean hitX = false;
	/**
	 * Sign of the last push on each axis: 1 positive, -1 negative, 0 none.
	 */
	public int dirY = 0;
	public int dirX = 0;
	public int lastStage = -1;
	public int extraFlag = 0;
	private int imageCount = 0;
	/**
	 * Chip sheets, indexed by frame / 36; loadStage fills the first imageIds count of them.
	 */
	private TextureTile[] images = new TextureTile[12];
	/**
	 * Per chip id: [0] sheet frame, [1] solid bit, [2] highest animation offset, [3] draws per
	 * animation step; animated chips use the rows after their id for later frames.
	 */
	private int[][] chipInfo;
	/**
	 * Per layer and cell: [0] draw counter, [1] current animation offset added to the chip id.
	 */
	private byte[][][] chipState;
	private byte[][] chipData;
	private boolean animate;
	private short[][][] stageLength;
	private String[][] bgNames;
	private short[][][] imageIds;
	private String[][] imageNames;
	public String[][] stageTitles;
	public String[][] stageLabels;
	private String loadedImageName;
	private int currentStage;
	private int[] workBuffer;
	public int mapWidth;
	public int mapHeight;
	private static int MAX_ENTRIES = 600;
	public int variant;
	
	StageMap(){
		chipInfo = new int[120][4];
		chipState = new byte[2][MAX_ENTRIES][2];
		chipData = new byte[4][];
		animate = true;
		stageLength = new short[2][47][2];
		bgNames = new String[2][47];
		imageIds = new short[2][47][13];
		imageNames = new String[2][47];
		stageTitles = new String[2][47];
		stageLabels = new String[2][47];
		loadedImageName = "";
		currentStage = 0;
		workBuffer = new int[15];
		mapWidth = 0;
		mapHeight = 0;
		variant = 1;
		resetState();
	}
	
	/**
	 * Same as the other constructor but sets variant to 2, which must come after resetState
	 * because resetState sets it to 1.
	 */
	StageMap(byte deviceIndependent){
		chipInfo = new int[120][4];
		chipState = new byte[2][MAX_ENTRIES][2];
		chipData = new byte[4][];
		animate = true;
		stageLength = new short[2][47][2];
		bgNames = new String[2][47];
		imageIds = new short[2][47][13];
		imageNames = new String[2][47];
		stageTitles = new String[2][47];
		stageLabels = new String[2][47];
		loadedImageName = "";
		currentStage = 0;
		workBuffer = new int[15];
		mapWidth = 0;
		mapHeight = 0;
		variant = 1;
		resetState();
		variant = 2;
	}
	
	// Returns the push-out offsets against a 20x20 tile, packed as (x << 8) | y.
	private static int collisionPush(int entityX, int entityY, int entityW, int entityH, int tileX, int tileY) {
		// Entity x 15 width 10 against tile x 20: the left push is 20-25 = -5 and the right push
		// 40-15 = 25, so -5 is chosen; on a tie the positive push wins. Equal x or y gives 0 on
		// that axis, and no overlap returns 0.
		int combined = 0;
		if(entityX + entityW > tileX && entityX < tileX + 20 && entityY + entityH > tileY && entityY < tileY + 20)
		{
			byte pushX = (byte)(entityX == tileX ? 0 : Math.abs(tileX - (entityX + entityW)) < Math.abs(tileX + 20 - entityX) ? tileX - (entityX + entityW) : tileX + 20 - entityX);
			byte pushY = (byte)(entityY == tileY ? 0 : Math.abs(tileY - (entityY + entityH)) < Math.abs(tileY + 20 - entityY) ? tileY - (entityY + entityH) : tileY + 20 - entityY);
			// -5 and 15 pack to 0xFB0F; callers recover the signed values through a byte cast.
			combined = pushY & 0xff | (pushX & 0xff) << 8;
		}
		return combined;
	}

	public static void loadMapImages(TouchTextureManager touch) {
		// Slot 2 is the frame set index loadStage reads chip sheets from.
		touch.loadFrameSet(2, "img_mappng");
	}

	private void resetState() {
		this.posX = 0;
		this.posY = 0;
		this.hitY = false;
		this.imageCount = 0;
		this.currentStage = 0;
		this.mapWidth = 0;
		this.mapHeight = 0;
		this.variant = 1;
	}

	public final void releaseChips()
	{
		for(int i = 0; i < this.chipData.length; i++)
		{
			if(this.chipData[i] != null)
			{
				this.chipData[i] = null;
			}
		}
	}

	/**
	 * With xAxis it tests one tile column across every row, otherwise one tile row across every
	 * column, in layer 0 then layer 1. A tile is solid when chipInfo at its id plus its animation
	 * offset has the solid bit. The first push of 1 to 20 pixels in a layer moves the position and
	 * ends that layer's scan, so layer 1 is still checked against the moved position.
	 */
	public final void moveAndCollide(int entityX, int entityY, int entityW, int entityH, int tileWidth, int tileHeight, boolean blockX, boolean xAxis)
	{
		int offsetX = 0;
		this.posX = entityX;
		this.posY = entityY;
		this.dirY = 0;
		this.dirX = 0;
		this.hitY = false;
		this.hitX = false;
		int offsetY = 0;
		if(entityY > tileHeight)
		{
			offsetY = entityH / 20;
		}
		// Past tileWidth the column tested lies ahead of the entity: one column with blockX, else
		// entityW/20; x 45 with width 20 gives column 2 + 1 = 3.
		if(blockX)
		{
			offsetX = entityX > tileWidth ? 1 : 0;
		}
		else
		{
			offsetX = entityX > tileWidth ? entityW / 20 : 0;
		}
		int row = entityX / 20 + offsetX;
		if(xAxis && row >= 0 && row < this.mapWidth)
		{
			for(int layer = 0; layer < 2; layer++)
			{
				for(int rowOffset = 0; rowOffset < this.mapHeight; rowOffset++)
				{
					int currentRow = row % this.mapWidth;
					int currentCol = rowOffset % this.mapHeight;
					int cellIndex = currentRow + currentCol * this.mapWidth;
					int rawTile = this.chipData[layer][cellIndex] & 0xFF;
					if(rawTile != 0 && (this.chipInfo[rawTile + this.chipState[layer][cellIndex][1]][1] & 0xFF) != 0)
					{
						int localX = row * 20;
						int localY = rowOffset * 20;
						int collision = collisionPush(this.posX, this.posY, entityW, entityH, localX, localY);
						if(collision != 0)
						{
							// The byte cast restores the sign, so 0xFB becomes -5.
							byte deltaX = (byte)(collision >> 8 & 0xFF);
							if(Math.abs(deltaX) <= 20 && deltaX != 0)
							{
								this.posX += (short)deltaX;
								this.hitX = true;
								if(deltaX > 0)
								{
									this.dirX = 1;
									break;
								}
								this.dirX = -1;
								break;
							}
						}
					}
				}
			}
		}
		// The row tested is entityY/20, moved down entityH/20 rows once entityY exceeds
		// tileHeight.
		row = offsetY + entityY / 20;
		if(!xAxis && row >= 0 && row < this.mapHeight)
		{
			for(int layer = 0; layer < 2; layer++)
			{
				for(int rowOffset = 0; rowOffset < this.mapWidth; rowOffset++)
				{
					int currentRow = rowOffset % this.mapWidth;
					int currentCol = row % this.mapHeight;
					int cellIndex = currentRow + currentCol * this.mapWidth;
					int rawTile = this.chipData[layer][cellIndex] & 0xFF;
					if(rawTile != 0 && (this.chipInfo[rawTile + this.chipState[layer][cellIndex][1]][1] & 0xFF) != 0)
					{
						int localX = rowOffset * 20;
						int localY = row * 20;
						int collision = collisionPush(this.posX, this.posY, entityW, entityH, localX, localY);
						if(collision != 0)
						{
							byte deltaY = (byte)(collision & 0xFF);
							if(Math.abs(deltaY) <= 20 && deltaY != 0)
							{
								this.posY += (short)deltaY;
								this.hitY = true;
								if(deltaY > 0)
								{
									this.dirY = 1;
									break;
								}
								this.dirY = -1;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads fields in stream order: background data name, 2-byte record index, image name and
	 * title. The label is the title with a mode-dependent prefix removed.
	 */
	public final void readStageEntry(int stageIdx, ScriptInterpreter reader, int mode)
	{
		this.bgNames[mode][stageIdx] = reader.readString();
		this.stageLength[mode][stageIdx][1] = (short)reader.readUnsigned(2);
		this.imageNames[mode][stageIdx] = reader.readString();
		this.stageTitles[mode][stageIdx] = reader.readString();
		if(mode == 0)
		{
			this.stageLabels[mode][stageIdx] = TouchTextureManager.replaceAll(this.stageTitles[mode][stageIdx], "STAGE ", "");
		}
		else
		{
			this.stageLabels[mode][stageIdx] = TouchTextureManager.replaceAll(this.stageTitles[mode][stageIdx], "CRAZY ", "");
		}
	}

	// Reads image id lists per stage until a negative stage id ends the list.
	public final void readStageEvents(ScriptInterpreter reader)
	{
		// The first value picks the mode row. Values pass through a short cast, so 0xFFFF reads as
		// -1 and ends the loop; each record is a stage id, a count, then that many sheet ids.
		short entryId = (short)reader.readUnsigned(2);
		do
		{
			this.workBuffer[0] = (short)reader.readUnsigned(2);
			if(this.workBuffer[0] < 0)
			{
				return;
			}
			int index;
			for(this.imageIds[entryId][this.workBuffer[0]][0] = (short)reader.readUnsigned(2), index = 0; index < this.imageIds[entryId][this.workBuffer[0]][0]; index++)
			{
				this.imageIds[entryId][this.workBuffer[0]][index + 1] = (short)reader.readUnsigned(2);
			}
		}while(true);
	}

	/**
	 * Loads the background image only when its name differs from the one already loaded. It
	 * switches texture format and quality to 1 for this load and back to 0 for later ones.
	 */
	public final void loadImage(TouchTextureManager touch, int stageIdx, int mode)
	{
		boolean needLoad = true;
		if(this.image != null)
		{
			StageScene.traceLoad();
			needLoad = !this.loadedImageName.equals(this.imageNames[mode][stageIdx]);
		}
		if(!needLoad)
		{
			return;
		}
		touch.releaseSprite(this.image);
		touch.textureFormat = 1;
		touch.qualityLevel = 1;
		this.image = touch.loadSprite(this.imageNames[mode][stageIdx]);
		touch.textureFormat = 0;
		touch.qualityLevel = 0;
		this.loadedImageName = this.imageNames[mode][stageIdx];
	}

	public final void drawMap(GlCanvas out, int layer)
	{
		int width = this.mapWidth;
		int height = this.mapHeight;
		int lastPage = -1;
		int lastCol = -1;
		out.beginShape();
		for(int col = 0; col < width; col++)
		{
			int rowIndex = 0;
			while(rowIndex < height)
			{
				int cellBase = col % this.mapWidth + (rowIndex % this.mapHeight * this.mapWidth);
				int rawTileId = this.chipData[layer][cellBase] & 0xFF;
				int currentCol;
				if(rawTileId != 0 && (this.chipInfo[rawTileId][0] & 0xFF) != 0)
				{
					// Animation advances per draw: with [2] 2 and [3] 5 the offset steps 0, 1, 2,
					// 0, each held for 5 draws of this layer.
					if(this.animate && (this.chipInfo[rawTileId][2] & 0xFF) != 0)
					{
						this.chipState[layer][cellBase][0]++;
						if(this.chipState[layer][cellBase][0] >= this.chipInfo[rawTileId][3])
						{
							this.chipState[layer][cellBase][0] = 0;
							this.chipState[layer][cellBase][1]++;
							if(this.chipState[layer][cellBase][1] > this.chipInfo[rawTileId][2])
							{
								this.chipState[layer][cellBase][1] = 0;
							}
						}
					}
					int frame = this.chipInfo[this.chipState[layer][cellBase][1] + rawTileId][0] & 0xFF;
					// A sheet holds 36 frames in 12 columns and 3 rows of 20 pixels; frame 50 is
					// sheet 1, source x 40, y 20.
					currentCol = frame % 36;
					int currentPage = frame / 36;
					if(frame != 0)
					{
						out.drawGlyphCell(this.images[currentPage], frame % 12 * 20, frame / 12 % 3 * 20, col * 20, rowIndex * 20, lastPage - currentPage, currentCol, currentCol - lastCol);
					}
					lastPage = currentPage;
				}
				else
				{
					currentCol = lastCol;
				}
				rowIndex++;
				lastCol = currentCol;
			}
		}
		out.endShape();
	}

	public final void setAnimate(boolean on)
	{
		this.animate = on;
	}

	public final void unloadStage(TouchTextureManager touch)
	{
		this.releaseImages(touch);
		this.releaseChips();
		if(this.image != null)
		{
			touch.releaseSprite(this.image);
			this.image = null;
		}
		this.loadedImageName = "";
	}

	/**
	 * Chip sheets are taken by id from frame set index 2, the index loadMapImages loads into.
	 * Frame set 0 named by bgNames is then loaded; record dataIndex*3 holds the chip table, and
	 * records +1 and +2 hold layers 0 and 1.
	 */
	public final boolean loadStage(TouchTextureManager touch, int stageIdx, int mode)
	{
		this.animate = true;
		this.workBuffer[0] = stageIdx;
		this.currentStage = stageIdx;
		this.imageCount = this.imageIds[mode][this.currentStage][0];
		this.releaseImages(touch);
		System.gc();
		for(int chipIndex = 0; chipIndex < this.imageCount; chipIndex++)
		{
			if(this.images[chipIndex] != null)
			{
				String empty;
				empty = "DrawMap chipImage[" + chipIndex + "]";
				StageScene.traceLoad();
			}
			this.images[chipIndex] = touch.loadFrame(2, this.imageIds[mode][this.currentStage][chipIndex + 1]);
		}
		String dataName = this.bgNames[mode][this.currentStage];
		short dataIndex = this.stageLength[mode][this.currentStage][1];
		touch.loadFrameSet(0, dataName);
		this.workBuffer[5] = dataIndex;
		this.workBuffer[3] = touch.frameOffsets[0][this.workBuffer[5] * 3 + 0][0];
		this.workBuffer[4] = touch.bitmapData[0][this.workBuffer[3]++] & 0xFF;
		// The chip count is the sum of two bytes, not a 16-bit value.
		this.workBuffer[4] += touch.bitmapData[0][this.workBuffer[3]++] & 0xFF;
		for(int chipIndex = 0; chipIndex < this.workBuffer[4]; chipIndex++)
		{
			this.chipInfo[chipIndex][0] = touch.bitmapData[0][this.workBuffer[3]++];
			// Each chip takes 3 bytes; the middle one packs the solid bit in bit 7 and the
			// animation offset limit in bits 0-6, so 0x83 gives 1 and 3.
			this.chipInfo[chipIndex][1] = (touch.bitmapData[0][this.workBuffer[3]] & 0x80) >> 7 & 1;
			this.chipInfo[chipIndex][2] = touch.bitmapData[0][this.workBuffer[3]] & 0x7F;
			this.workBuffer[3]++;
			this.chipInfo[chipIndex][3] = touch.bitmapData[0][this.workBuffer[3]++];
		}
		this.workBuffer[2] = 2;
		this.workBuffer[3] = touch.frameOffsets[0][this.workBuffer[5] * 3 + 1][0];
		// Width and height come from the first layer's header; each layer's tiles start 4 bytes
		// past its offset.
		this.mapWidth = TouchTextureManager.readUnsigned(touch.bitmapData[0], this.workBuffer[3], 2);
		this.mapHeight = TouchTextureManager.readUnsigned(touch.bitmapData[0], this.workBuffer[3] + 2, 2);
		for(int layer = 0; layer < this.workBuffer[2]; layer++)
		{
			this.workBuffer[3] = touch.frameOffsets[0][this.workBuffer[5] * 3 + 1 + layer][0];
			this.chipData[layer] = null;
			this.chipData[layer] = new byte[this.mapWidth * this.mapHeight];
			System.arraycopy(touch.bitmapData[0], this.workBuffer[3] + 4, this.chipData[layer], 0, this.mapWidth * this.mapHeight);
		}
		System.gc();
		// Frame set 0 is cleared once its bytes are copied.
		touch.clearFrame(0);
		for(int i = 0; i < 2; ++i)
		{
			for(int j = 0; j < MAX_ENTRIES; ++j)
			{
				this.chipState[i][j][0] = 0;
				this.chipState[i][j][1] = 0;
			}
		}
		return true;
	}

	public final void releaseImages(TouchTextureManager touch)
	{
		for(int i = 0; i < this.images.length; i++)
		{
			touch.releaseSprite(this.images[i]);
			this.images[i] = null;
		}
	}
}
