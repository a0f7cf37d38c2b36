/*
 * Interprets one group of event-script opcodes (500 to 541) for a scene and hands every other code
 * to the subclass through onEvent. The ops cover screen shake, colour flashes, full-screen
 * transitions, a scrolling text roll, sound and vibration, four picture slots, and animator and
 * actor commands. Most op handlers only store state; per-frame methods then act on it.
 * readJumpTable applies the shake offset and tint and decides whether a flash is due.
 * readObjectSetup then resets tint and origin and draws the flash, one transition step and any
 * solid cover. hasPending must be computed before readObjectSetup flips pendingIndex.
 */
package jp.co.cymevan.effect;

import jp.co.cymevan.library.ScriptInterpreter;
import jp.co.cymevan.library.TouchTextureManager;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.TextureTile;
import jp.co.cymevan.library.Sprite;
import jp.co.cymevan.library.PagedGrid;
import jp.co.cymevan.library.SpriteAnimator;
import jp.co.cymevan.library.SoundManager;

public abstract class EventScene extends ScriptInterpreter {
	/**
	 * Copy of currentSlot taken at the start of every runTextCommand call, so subclass code can
	 * see which script slot is running.
	 */
	protected int frameCount;

	@Override
	public final boolean runTextCommand() {
		frameCount = currentSlot;
		return super.runTextCommand();
	}
	/**
	 * Seventeen rows of red, green and blue built by setPalette; it must be set before any flash
	 * or transition draws, since applyPaletteEntry reads it.
	 */
	protected int[][] paletteTable;
	/**
	 * Sixty-four rows of three values chosen by the steps argument of ops 528 and 531 and passed
	 * to the actor; that index must stay in 0..63.
	 */
	protected int [][] stepTable =new int[64][3];
	/**
	 * Short-lived holder for the arguments of ops 502, 503, 528 and 532; each op copies what it
	 * needs out before returning.
	 */
	private int [] scratch = new int [20];
	/**
	 * Row of sequenceData being played; 0 means no shake, and readJumpTable puts it back to 0 when
	 * the row's steps run out.
	 */
	protected int seqIndex;
	protected int seqStep;
	// screen shake patterns: step count, then a dx, dy pair per step
	protected int [][]sequenceData= {
			{0,0,0},
			{5,0,1,0,-1,0,1,0,-1,0,0},
			{7,-1,2,1,-2,-2,1,2,-1,-2,-2,2,2,0,-2,0,2,0,0},
			{7,-2,3,2,-3,-3,2,3,-2,-3,-3,3,3,0,-3,0,3,0,0},
			{7,-3,4,3,-4,-4,3,4,-3,-4,-4,4,4,0,-4,0,4,0,0}};
	/**
	 * Passed to controller.update every frame; op 511 sets it and raises anything below 1 to 1.
	 */
	public int frameRate;

	/**
	 * The two palette indices that the op 502 flash alternates between; a negative entry makes
	 * that frame's turn a frame without a flash.
	 */
	public int [] pendingValues = new int [2];
	/**
	 * Frames left in the flash; -1 means none. readObjectSetup decrements it once per frame while
	 * it is 0 or more, so a count of n runs n+1 frames.
	 */
	public int pendingCount;
	/**
	 * Which of the two pendingValues this frame uses; readObjectSetup flips it between 0 and 1
	 * with XOR.
	 */
	public int pendingIndex;
	/**
	 * When false, op 503 still reads its argument but does not vibrate.
	 */
	public boolean vibrationEnabled;
	
	/**
	 * Set by readJumpTable and read by readObjectSetup in the same frame: true while a flash runs
	 * and this frame's palette index is 0 or more.
	 */
	protected boolean hasPending;
	public int effectColor;
	/**
	 * Transition run by readObjectSetup: 0 idle, 1 and 2 switch the cover on or off at once, 3 to
	 * 22 animate; resetEffect puts it back to 0 when one finishes.
	 */
	public int effectType;
	/**
	 * Base frame count for transitions, default 4: types 3, 4 and 7 to 14 take this many frames, 5
	 * and 6 three times as many, 15 to 22 twice as many. It must stay above 0 because the formulas
	 * divide by it.
	 */
	public int effectSteps;
	/**
	 * Only the value 1 makes readJumpTable tint and readObjectSetup reset the tint.
	 */
	public int tintMode;
	/**
	 * Set from one signed byte by op 510, so raw bytes 0x80 to 0xFF become negative.
	 */
	public int alphaLevel;
	/**
	 * Sound played by updateController on a press or release; -1 turns it off.
	 */
	public int soundId;
	/**
	 * 1 plays soundId when controller.pressed is true, 0 when controller.isReleased() is true; any
	 * other value never plays it.
	 */
	public int soundMode;
	
	/**
	 * Name held by each of the four picture slots, or null; op 523 compares against it to decide
	 * whether to release and reload.
	 */
	protected String[]  pictureNames;
	public TextureTile[] pictures;
	/**
	 * Per-slot source rectangle, reset to the full picture by op 523 and set by op 525.
	 */
	protected int[] srcX;
	protected int[] srcY;
	protected int[] widths;
	protected int[] heights;
	/**
	 * Per-slot target rectangle set by op 526; op 523 leaves it as it was.
	 */
	protected int[] targetX;
	protected int[] targetY;
	protected int[] targetWidths;
	protected int[] targetHeights;
	/**
	 * Per-slot movement set by op 524 and zeroed by op 523.
	 */
	protected int[] moveX;
	protected int[] moveY;
	/**
	 * Per-slot fade value and time, both zeroed when op 523 loads or reuses a picture.
	 */
	protected int[] fadeValues;
	protected int[] fadeTimes;
	protected GlCanvas graphics;
	protected SoundManager soundManager;
	
	/**
	 * Always 0 here; passed as both slot arguments of loadFrame.
	 */
	private int slotBase=0;
	/**
	 * Frame of the current transition: op 501 sets it to 0, each drawn frame adds 1, and
	 * resetEffect parks it at -1.
	 */
	public int frameCounter;
	/**
	 * When true, readObjectSetup covers the whole frame with effectColor after the transition
	 * switch.
	 */
	protected boolean playing;
	/**
	 * The same SoundPlayer given to the constructor, used for input state, style, origin, outline,
	 * speed and timing values.
	 */
	protected SoundPlayer controller;
	
	/**
	 * Frames between fadeDone pulses, set by op 516; 0 or below means no pulse.
	 */
	private int fadePeriod = 0; // initial value = 0
	private int fadeCounter = 0; // initial value = 0
	/**
	 * Stored by reference, so an animator that op 518 creates lands in the caller's array too.
	 */
	protected SpriteAnimator animators[];
	/**
	 * Indexed by actor id in ops 527 to 536; those ops call methods on an entry without a null
	 * check, so each used entry must already exist.
	 */
	protected Effect actors[];
	private boolean fadeDone = false;
	
	/**
	 * Ends a transition: effectType 0 makes the switch do nothing and frameCounter -1 marks it
	 * idle; each caller sets playing itself afterwards.
	 */
	private void resetEffect() {
		effectType = 0;
		frameCounter = -1;
	}
	
	/**
	 * Red, green and blue factors passed to setTintRgb when tintMode is 1; only the first three
	 * are read.
	 */
	private float tintWeights[] = {
			0x6B / 256.0f,0x4A / 256.0f,0x2B / 256.0f,
			0x6B / 256.0f,0x4A / 256.0f,0x2B / 256.0f };
	
	/**
	 * Per-frame step run before readObjectSetup. With row 1 (count 5), calls with seqStep 0 to 4
	 * move the origin by (0,1), (0,-1), (0,1), (0,-1), (0,0); on the sixth call seqStep 5 reaches
	 * the count, so the shake ends without moving. Only the first count pairs of a row are read.
	 */
	public final void readJumpTable() {
		if (seqIndex > 0) {
			if (sequenceData[seqIndex][0]<= seqStep) {
				seqIndex = 0;
				seqStep = 0;
			} else {
				graphics.moveOrigin(sequenceData[seqIndex][seqStep*2+1], sequenceData[seqIndex][seqStep*2+2]);
				seqStep++;
			}
		}
		// readObjectSetup sets the tint back to 1,1,1, so this tint holds only until that call.
		if (tintMode == 1) {
			graphics.setTintRgb(tintWeights[0], tintWeights[1]	,tintWeights[2]);
		}
		// Recomputed each frame from the index readObjectSetup will use next, before it flips
		// pendingIndex.
		hasPending = false;
		if (pendingCount >= 0) {
			if (pendingValues[pendingIndex] >= 0) {
				hasPending = true;
			}
		}
	}

	/**
	 * Ticks the controller once per frame with frameRate, the caller's enabled flag and the
	 * fadeDone pulse, then plays soundId if the chosen press or release happened. Example:
	 * fadePeriod 3 gives fadeDone false, false, true, then repeats.
	 */
	public final void updateController(boolean enabled) {
		// fadeDone is set once every fadePeriod frames
		if (fadePeriod > 0) {
			fadeCounter++;
			if (fadeCounter >= fadePeriod) {
				fadeCounter = 0;
				fadeDone = true;
			} else {
				fadeDone = false;
			}
		} else {
			fadeDone = false;
		}
		controller.update(frameRate, enabled, fadeDone);
		if (soundId >= 0 && (soundMode == 1 && controller.pressed || soundMode == 0 && controller.isReleased())) {
			soundManager.playEffect(soundId);
		}
	}
	
	/**
	 * The effectColor parameter shadows the field, so each caller chooses the palette row, which
	 * must be 0..16; i is the alpha.
	 */
	private void applyPaletteEntry(int effectColor, int i) {
		graphics.setColorRgba(paletteTable[effectColor][0], paletteTable[effectColor][1], paletteTable[effectColor][2], i);
	}

	/**
	 * Takes the canvas, sound manager and controller all from parent and keeps touch as the
	 * reader. Starts with no flash (pendingCount -1), no button sound (soundId -1), transitions of
	 * 4 steps, frameRate 1 and four empty picture slots.
	 */
	public EventScene(TouchTextureManager touch,
			SoundPlayer parent,
			int[] variablesA,
			int[] variablesB,
			int[] flagBits,
			PagedGrid [] grids,
			SpriteAnimator animators [],
			Effect actors []) {
		super(touch, variablesA, variablesB, flagBits, grids);
		graphics = parent.engine;
		soundManager = parent.soundManager;

		slotBase = 0;
		frameCounter = -1;
		playing = false;
		pendingCount = -1;
		
		hasPending = false;
		
		effectSteps = 4;
		vibrationEnabled = true;
		tintMode = 0;
		soundId = -1;
		soundMode = 1;
		alphaLevel = 0;

		frameRate = 1;
		controller = parent;
		soundId = -1;
		
		pictureNames = new String[4];
		pictures = new TextureTile[4];
		srcX = new int[4];
		srcY = new int[4];
		widths = new int[4];
		heights = new int[4];
		targetX = new int[4];
		targetY = new int[4];
		targetWidths = new int[4];
		targetHeights = new int[4];
		moveX = new int[4];
		moveY = new int[4];
		fadeValues = new int[4];
		fadeTimes = new int[4];
		
		this.animators = animators;
		this.actors = actors;
		
		this.reader = touch;
		
		vibrationEnabled = true;
	}
	

	/**
	 * Builds a fresh 17-entry palette from packed 0xRRGGBB ints; buf needs at least 17 entries,
	 * and bits above the low 24 are dropped. Example: 0x00FF8000 gives red 255, green 128, blue 0.
	 */
	public final void setPalette(int[] buf) {
		paletteTable = new int[0x11][3];
		for (int i = 0; i < 0x11; i++) {
			int red = (buf[i] >> 0x10) & 0xff;
			int green = (buf[i] >> 8) & 0xff;
			int blue = (buf[i] >> 0) & 0xff;
			paletteTable[i][0] = red;
			paletteTable[i][1] = green;
			paletteTable[i][2] = blue;
		}
	}
	/**
	 * Up to 100 lines on screen: [0] is the index into textStrings or -1 when free, [1] is the
	 * line's age in steps.
	 */
	private int [][] textSlots = new int[100][2];
	private String [] textStrings=  new String[100];
	private int textWriteIndex;
	private int textCount;
	/**
	 * Steps until the next line starts, and after the last line the hold before the roll ends.
	 */
	private int textDelay;
	/**
	 * drawText draws only while this is true; advanceText clears it when the roll ends.
	 */
	private boolean textActive;
	
	/**
	 * Reads a 2-byte count, then up to that many strings; a string equal to the one-character
	 * marker stops reading early and is not stored. The count must not pass 100 unless the marker
	 * comes first. Frees every slot and starts the roll; returns false in every case.
	 */
	private boolean loadStrings () {
		int index;
		short count = (short) readUnsigned(2);
		for (index = 0; index < count; index++) {
			String string = readString();
			if (string.equals("\u25a0")) {
				break;
			}
			textStrings[index] = string;
		}
		textWriteIndex = 0;
		textCount = index; 
		textDelay = 0;
		
		for (int slot = 0; slot < 100; slot++) {
			textSlots[slot][0] = -1;
		}
		textActive = true;
		return false;
	}
	

	/**
	 * Advances the roll by one step, or by eight while the screen is touched anywhere in the
	 * design area. Each step may start the next line in the first free slot, then ages every line
	 * and frees any that ages past 200. Lines start 20 steps apart and the last is followed by 230
	 * steps. Returns 1 while the roll runs and 0 once it ends.
	 */
	private int advanceText() {
		boolean skip = reader.isDownInRect(0,0,graphics.designWidth, graphics.designHeight);
		int steps = skip ? 8 : 1;
		boolean hasWait = true;
		
		for (int step = 0; step < steps; step++) {
			if (textWriteIndex < textCount) {
				if (textDelay <= 0) {
					for (int slot = 0; slot < 100; slot++) {
						if (textSlots[slot][0] < 0) {
							textSlots[slot][0] = (short) textWriteIndex;
							// Age 19; the aging loop below raises it to 20 in the same step, the
							// first age drawText shows with any brightness.
							textSlots[slot][1] = 220-200-1;
							textWriteIndex++;
							if (textWriteIndex == textCount) {
								textDelay = 230;
							} else {
								textDelay = 20;
							}
							break;
						}
					}
				}
			} else if (textDelay < 0) {
				textActive = false;
				hasWait = false;
			}
			textDelay--;
			for (int slot = 0; slot < 100; slot++) {
				if (textSlots[slot][0] >= 0) {
					textSlots[slot][1]++;
					// A line is freed at age 201, 182 steps after it started, so the last line is
					// gone before its 230-step hold ends.
					if ((textSlots[slot][1] & 255) > 220-20) {
						textSlots[slot][0] = -1;
					}
				}
			}
		}
		return hasWait ? 1 : 0;
	}

	
	/**
	 * Brightness level runs 0, 2, ..., 12 by age: full from 45 to 182, stepping down over the
	 * first and last 25 ages. Example: age 22 is level 2, giving text grey 42 and shadow grey 16.
	 */
	public final void drawText() {
		if (!textActive) {
			return; 
		}
		// Black fill first, the same set-colour-then-prepareFrame pairing readObjectSetup uses for
		// its full-screen colour.
		graphics.setColorRgb(0,0,0);
		graphics.prepareFrame();
		for (int line = 0; line < 100; line++) {
			if (textSlots[line][0] >= 0) {
				int level = 12;
				if (textSlots[line][1] >= 208 || textSlots[line][1] < 20) {
					level = 0;
				} else if (textSlots[line][1] >= 203 || textSlots[line][1] < 25) {
					level = 2;
				} else if (textSlots[line][1] >= 198 || textSlots[line][1] < 30) {
					level = 4;
				} else if (textSlots[line][1] >= 193 || textSlots[line][1] < 35) {
					level = 6;
				} else if (textSlots[line][1] >= 188 || textSlots[line][1] < 40) {
					level = 8;
				} else if (textSlots[line][1] >= 183 || textSlots[line][1] < 45) {
					level = 10;
				}
				// shadow first, then the text one pixel row above it
				graphics.setColorRgb(level * 96 / 12, level * 96 / 12, level * 96 / 12);
				// Y is (220 - age + 40) * 2: age 20 puts a line at 480 and age 200 at 120, so
				// lines climb 2 pixels per step; the shadow's +1 is added before doubling, so it
				// sits 2 pixels lower.
				graphics.drawText(textStrings[textSlots[line][0]],
						graphics.designWidth / 2, (220 - (textSlots[line][1] & 255) + 1 + 40) * 2,
						1);
				graphics.setColorRgb(level * 255 / 12, level * 255 / 12, level * 255 / 12);
				graphics.drawText(textStrings[textSlots[line][0]],
						graphics.designWidth / 2, (220 - (textSlots[line][1] & 255) + 40) * 2,
						1);
			}
		}
	}
	/**
	 * Loads frames for animator i from the reader, with slotBase for both slot arguments.
	 */
	private void loadObject(int i) {
		animators[i].loadFrame(reader,slotBase,slotBase);
	}

	private void loadActor(int i) {
		actors[i].load(reader);
	}
	
	/**
	 * Per-frame step run after readJumpTable: clears the tint and shake offset, draws this frame's
	 * flash, then one step of the current transition, then the solid cover if playing is true.
	 */
	public final void readObjectSetup() {
		
		if (tintMode == 1) {
			graphics.setTintRgb(1.0f,1.0f,1.0f);
 		}
	
		graphics.moveOrigin(0,0);
		
		// Example: op 502 with 3, -1, 4 gives five frames: palette 3 at alpha 200, nothing, 3,
		// nothing, 3; pendingCount then reads -1 and the flash is over.
		if (pendingCount >= 0) {
			int slot = pendingValues[pendingIndex];
			if (hasPending) {
				applyPaletteEntry(slot, 200);
				graphics.prepareFrame();
			}
			pendingIndex = pendingIndex ^ 1;
			pendingCount--;
		}
		
		// Odd types 3 to 21 cover the screen and end with playing true; even types 4 to 22 uncover
		// it and end with playing false. Each sets playing false while it animates, so the solid
		// cover below does not hide the animation.
		switch (effectType) {
		case 0:
			break;
		case 1:
			playing = true;
			resetEffect();
			break;
		case 2:
			playing = false;
			resetEffect();
			break;
		case 3:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				playing = true;
				break;
			}
			// With 4 steps, alpha rises 0, 64, 128, 192; on frame 4 the check above ends the fade.
			applyPaletteEntry(effectColor, frameCounter * 256 / effectSteps);
			graphics.prepareFrame();
			frameCounter++;
			break;
		case 4:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				break;
			}
			// With 4 steps, alpha falls 256, 192, 128, 64.
			applyPaletteEntry(effectColor, 256 - frameCounter * 256 / effectSteps);
			graphics.prepareFrame();
			frameCounter++;
			break;
		case 5:
			playing = false;
			if (frameCounter >= effectSteps * 3) {
				resetEffect();
				playing = true;
				break;
			}
			// Same ramp over effectSteps * 3 frames: with 4 steps, 12 frames of alpha 0, 21, 42
			// and so on.
			applyPaletteEntry(effectColor, frameCounter * 256 / (effectSteps * 3));
			graphics.prepareFrame();
			frameCounter++;
			break;
		case 6:
			playing = false;
			if (frameCounter >= effectSteps * 3) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 256 - frameCounter * 256 / (effectSteps * 3));
			graphics.prepareFrame();
			frameCounter++;
			break;
		case 7:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			for (int x = 0; x < graphics.canvasWidth / (effectSteps * 2); x++) {
				// Stripes grow out from 4 pixels into each cell of effectSteps * 2 pixels; with 4
				// steps, frame 3 fills from x*8+1, 6 pixels wide. Only whole cells are drawn,
				// since the count is canvasWidth divided by the cell width.
				graphics.fillRect(effectSteps * 2 * x + 4 - frameCounter - graphics.offsetX,0 - graphics.offsetY,frameCounter * 2, graphics.canvasHeight); 
			}
			frameCounter++;
			break;
		case 8:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			for (int x = 0; x < graphics.canvasWidth / (effectSteps * 2); x++) {
				// Shrinking stripes: with 4 steps the width goes 6, 4, 2, 0 while the left edge
				// moves from x*8+3 to x*8+6.
				graphics.fillRect(
						effectSteps * 2 * x + 3 + frameCounter - graphics.offsetX,
						0 - graphics.offsetY,
						effectSteps * 2 - 2 - frameCounter * 2,
						graphics.canvasHeight);
			}
			frameCounter++;
			break;
		case 9:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Row version of type 7: bars grow inside cells of effectSteps * 2 rows.
			for (int y = 0; y < graphics.canvasHeight / (effectSteps * 2); y++) {
				graphics.fillRect(
						0 - graphics.offsetX,
						effectSteps * 2 * y + 4 - frameCounter - graphics.offsetY,
							graphics.canvasWidth,
							frameCounter * 2);
			}
			frameCounter++;
			break;
		case 10:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Row version of type 8.
			for (int y = 0; y < graphics.canvasHeight / (effectSteps * 2); y++) {
				graphics.fillRect(0 - graphics.offsetX,
						effectSteps * 2 * y + 3 + frameCounter - graphics.offsetY,
						graphics.canvasWidth,
						effectSteps * 2 - 2 - frameCounter * 2);
			}
			frameCounter++;
			break;
		case 11:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Types 7 and 9 drawn together, giving a growing grid.
			for (int x = 0; x < graphics.canvasWidth / (effectSteps * 2); x++) {
				graphics.fillRect(
						effectSteps * 2 * x + 4 - frameCounter - graphics.offsetX,
						0 - graphics.offsetY,
						frameCounter * 2,
						graphics.canvasHeight); 
			}

			for (int y = 0; y < graphics.canvasHeight / (effectSteps * 2); y++) {
				graphics.fillRect(
						0 - graphics.offsetX,
						effectSteps * 2 * y + 4 - frameCounter - graphics.offsetY,
								graphics.canvasWidth,
								frameCounter * 2);
			}
			frameCounter++;
			break;
		case 12:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Types 8 and 10 drawn together.
			for (int x = 0; x < graphics.canvasWidth / (effectSteps * 2); x++) {
				graphics.fillRect(
						effectSteps * 2 * x + 3 + frameCounter - graphics.offsetX,
						0 - graphics.offsetY,
						effectSteps * 2 - 2 - frameCounter * 2,
						graphics.canvasHeight);
			}

			for (int y = 0; y < graphics.canvasHeight / (effectSteps * 2); y++) {
				graphics.fillRect(
						0 - graphics.offsetX,
						effectSteps * 2 * y + 3 + frameCounter - graphics.offsetY,
						graphics.canvasWidth,
						effectSteps * 2 - 2 - frameCounter * 2);
			}
			frameCounter++;
			break;
		case 13:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// A square grows in each grid cell, frameCounter * 2 on a side.
			for (int y = 0; y < graphics.canvasHeight / (effectSteps * 2); y++) {
				for (int x = 0; x < graphics.canvasWidth / (effectSteps * 2); x++) {
					graphics.fillRect( 
							effectSteps * 2 * x + 4 - frameCounter - graphics.offsetX,
							effectSteps * 2 * y + 4 - frameCounter - graphics.offsetY,
							frameCounter * 2,
							frameCounter * 2);
				} 
			}
			frameCounter++;
			break;
		case 14:
			playing = false;
			if (frameCounter >= effectSteps) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// A square shrinks in each grid cell, as in type 8 on both axes.
			for (int y = 0; y < graphics.canvasHeight / (effectSteps * 2); y++) {
				for (int x = 0; x < graphics.canvasWidth / (effectSteps * 2); x++) {
					graphics.fillRect(
							effectSteps * 2 * x + 3 + frameCounter - graphics.offsetX,
							effectSteps * 2 * y + 3 + frameCounter - graphics.offsetY,
							effectSteps * 2 - 2 - frameCounter * 2,
							effectSteps * 2 - 2 - frameCounter * 2);
				} 
			}
			frameCounter++;
			break;
		case 15:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Left-to-right wipe over effectSteps * 2 frames with a soft edge. Example:
			// canvasWidth 480 and 4 steps, frame 2: the solid part is 120 wide and seven 8-pixel
			// bands follow from 120 to 176.
			graphics.fillRect(0 - graphics.offsetX,
					0 - graphics.offsetY,
					graphics.canvasWidth * frameCounter / (effectSteps * 2),
					graphics.canvasHeight);
			for (int n = 1; n < 8; n++) {
				// (8 - n) * 256 / 8 gives alpha 224 for n = 1 down to 32 for n = 7.
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect(0 - graphics.offsetX + graphics.canvasWidth *
						frameCounter / (effectSteps * 2) + (n - 1) * 8,
						0 - graphics.offsetY,
						8,
						graphics.canvasHeight);
			}
			frameCounter++;
			break;
		case 16:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Reverse of type 15: the solid part uses effectSteps * 2 - (frameCounter + 1), so
			// with canvas 480 and 4 steps it runs 420, 360, ..., 0.
			graphics.fillRect( 0 - graphics.offsetX,
					0 - graphics.offsetY,
					graphics.canvasWidth * (effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2),
					graphics.canvasHeight);
			for (int n = 1; n < 8; n++) {
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect( 0 - graphics.offsetX + graphics.canvasWidth * 
						(effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2) + (n - 1) * 8,
						0 - graphics.offsetY,
						8,
						graphics.canvasHeight);
			}
			frameCounter++;
			break;
		case 17:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Wipe from the right: the solid part is anchored at the right edge and its bands lie
			// to its left, at edge minus n * 8.
			graphics.fillRect(
					0 - graphics.offsetX + graphics.canvasWidth - graphics.canvasWidth *
					frameCounter / (effectSteps * 2),
					0 - graphics.offsetY,
					graphics.canvasWidth * frameCounter / (effectSteps * 2),
					graphics.canvasHeight);
			for (int n = 1; n < 8; n++) {
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect(
						0 - graphics.offsetX + graphics.canvasWidth - graphics.canvasWidth *
						frameCounter / (effectSteps * 2) - n * 8,
						0 - graphics.offsetY,
						8,
						graphics.canvasHeight);
			}
			frameCounter++;
			break;
		case 18:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Reverse of type 17, shrinking toward the right edge.
			graphics.fillRect(
					0 - graphics.offsetX + graphics.canvasWidth -
					graphics.canvasWidth * (effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2),
					0 - graphics.offsetY,
					graphics.canvasWidth * (effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2),
					graphics.canvasHeight);
			for (int n = 1; n < 8; n++) {
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect(
						0 - graphics.offsetX + graphics.canvasWidth - graphics.canvasWidth *
						(effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2) - n * 8,
						0 - graphics.offsetY,
						8,
						graphics.canvasHeight);
			}
			frameCounter++;
			break;
		case 19:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Top-to-bottom version of type 15, with the bands below the solid part.
			graphics.fillRect(
					0 - graphics.offsetX,
					0 - graphics.offsetY,
					graphics.canvasWidth,
					graphics.canvasHeight * frameCounter / (effectSteps * 2));
			for (int n = 1; n < 8; n++) {
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect(
						0 - graphics.offsetX,
						0 - graphics.offsetY + graphics.canvasHeight * 
						frameCounter / (effectSteps * 2) + (n - 1) * 8,
						graphics.canvasWidth,
						8);
			}
			frameCounter++;
			break;
		case 20:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Reverse of type 19.
			graphics.fillRect( 
					0 - graphics.offsetX,
					0 - graphics.offsetY,
					graphics.canvasWidth,
					graphics.canvasHeight * (effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2));
			for (int n = 1; n < 8; n++) {
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect( 
						0 - graphics.offsetX,
						0 - graphics.offsetY + graphics.canvasHeight *
						(effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2) + (n - 1) * 8,
						graphics.canvasWidth,
						8);
			}
			frameCounter++;
			break;
		case 21:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				playing = true;
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Bottom-to-top wipe, with the bands above the solid part.
			graphics.fillRect( 
					0 - graphics.offsetX,
					0 - graphics.offsetY + graphics.canvasHeight -
					graphics.canvasHeight * frameCounter / (effectSteps * 2),
					graphics.canvasWidth,
					graphics.canvasHeight * frameCounter / (effectSteps * 2));
			for (int n = 1; n < 8; n++) {
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect( 
						0 - graphics.offsetX,
						0 - graphics.offsetY + graphics.canvasHeight -
						graphics.canvasHeight * frameCounter / (effectSteps * 2) - n * 8,
						graphics.canvasWidth,
						8);
			}
			frameCounter++;
			break;
		case 22:
			playing = false;
			if (frameCounter >= effectSteps * 2) {
				resetEffect();
				break;
			}
			applyPaletteEntry(effectColor, 255);
			// Reverse of type 21.
			graphics.fillRect( 
					0 - graphics.offsetX,
					0 - graphics.offsetY + graphics.canvasHeight -
					graphics.canvasHeight * (effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2),
					graphics.canvasWidth,
					graphics.canvasHeight * (effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2));
			for (int n = 1; n < 8; n++) {
				applyPaletteEntry(effectColor, ((8 - n * 1) * 256) / 8);
				graphics.fillRect( 
						0 - graphics.offsetX,
						0 - graphics.offsetY + graphics.canvasHeight -
						graphics.canvasHeight * (effectSteps * 2 - (frameCounter + 1)) / (effectSteps * 2) -
						n * 8,
						graphics.canvasWidth,
						8);
			}
			frameCounter++;
			break;
		default:
			break;
		}
		// Restores full alpha for later drawing after the fades above.
		graphics.setAlpha(255);

		// Keeps the screen covered after a cover transition or type 1, until type 2 or an uncover
		// transition clears playing.
		if (playing) {
			applyPaletteEntry(effectColor, 255);
			graphics.prepareFrame();
		}
	}


	/**
	 * Draws every non-null entry of the inherited objects array in index order; a null array draws
	 * nothing.
	 */
	public final void updateActors() {
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					objects[i].draw();
				}
			}
		}
	}
	
	/**
	 * Handler for codes onUnknownOp does not know; its result becomes onUnknownOp's result.
	 */
	public abstract boolean onEvent(int op);
	
	@Override
	public final boolean onUnknownOp(int code) {
		
		String unknownOpCode = "\u25a0gameEventAdv:"+code;

		switch (code) {

		case 540:
		{
			loadStrings();
			return false;
		}
		case 541:
		{
			// advanceText returns 1 until the roll ends; after that the script moves past this op.
			if (advanceText() == 1) {
				// step back so this command runs again while the text is still scrolling
				slotPos[currentSlot] -= 2;
			}
			break;
		}
		case 500: {
			// 0 to 4 select a row of sequenceData; 0 stops any shake, since readJumpTable plays
			// only rows above 0.
			seqIndex = (short) readUnsigned(2);
			seqStep = 0;
			return false;
		}
		
		case 501: {
			// frameCounter 0 starts the transition on the next readObjectSetup.
			effectType = (short) readUnsigned(2);
			frameCounter = 0;
			effectColor = (short) readUnsigned(2);
			break;
		}
		case 502: {
			// The first two values are the palette indices to alternate, the third the frame count
			// minus one.
			scratch[0] = (short) readUnsigned(2);
			scratch[1] = (short) readUnsigned(2);
			scratch[2] = (short) readUnsigned(2);
			pendingValues[0] = scratch[0];
			pendingValues[1] = scratch[1];
			pendingCount = scratch[2];
			pendingIndex = 0;
			return false;
		}
		case 503: {
			scratch[0] = (short) readUnsigned(2);
			int time = scratch[0];
			if (vibrationEnabled) {
				// Frames to milliseconds: 15 frames at a reader.frameRate of 30 gives 500 ms.
				soundManager.vibrate((int) (time*(1000.0f/reader.frameRate)));
			}
			return false;
		}
		case 504: {
			int soundID = (short) readUnsigned(2);
			soundManager.playEffect(soundID);
			return false;
		}
		case 505: {
			String name = readString();
			int fadeTime = (short) readUnsigned(2);
			// An empty name stops the music; the fade time has already been read.
			if (name.equals("")) {
				soundManager.stopMusic();
				return false;
			}
			soundManager.playBgmWithFade(name,fadeTime);
			return false;
		}
		case 506: {
			short startTime = (short) readUnsigned(2);
			soundManager.stopMusicFade(startTime);
			return false;
		}
		case 507: {
			int startTime = (short) readUnsigned(2);
			int volume = (short) readUnsigned(2);
			soundManager.fadeTo(startTime,volume);
			return false;
		}
		case 508: {
			tintMode = (short) readUnsigned(2);
			return false;
		}

		case 509: {
			int playMode = (short) readUnsigned(2);
			int effectID = (short) readUnsigned(2);
			soundMode = playMode;
			soundId = effectID;
			return false;
		}

		case 510: {
			alphaLevel = (byte) readUnsigned(1);
			return false;
		}

		case 511: {
			// 0 and below, including raw values from 0x8000 up, become 1.
			frameRate = (short) readUnsigned(2);
			if (frameRate <= 0) {
				frameRate = 1;
			}
			return false;
		}
		case 512: {
			int style = (short) readUnsigned(2);
			controller.setStyle(style);
			return false;
		}
		case 513: {
			int x = (short) readUnsigned(2);
			int y = (short) readUnsigned(2);
			int centerX = (short) readUnsigned(2);
			controller.setOrigin(x, y, centerX);
			return false;
		}
		case 514: {
			controller.delay = (short) readUnsigned(2);
			return false;
		}
		case 515: {
			controller.interval = (short) readUnsigned(2);
			return false;
		}

		case 516: { // milliseconds converted to frames
			float millis = (short) readUnsigned(2);
			// Milliseconds to frames with truncation: at 20 frames per second, 100 ms gives 2
			// frames, and 30 ms gives 0, raised to 1 below so any nonzero time still pulses.
			fadePeriod = (int) (millis/(1000.0f/reader.frameRate));
			if (millis == 0) {
				fadePeriod = 0;
			} else {
				if (fadePeriod == 0) {
					fadePeriod = 1;
				}
			}
			return false;
		}
		case 517: {
			int red = (short) readUnsigned(2);
			// A raw value of 0x8000 or more reads as negative and clears the outline; green, blue
			// and alpha are then not read.
			if (red < 0) {
				controller.setOutline(0, 0, 0);
				return false;
			}
			int green = (short) readUnsigned(2);
			int blue = (short) readUnsigned(2);
			int alpha = (short) readUnsigned(2);
			int color = GlCanvas.packArgb(red,green,blue,alpha);
			controller.setOutline(color, 1, 1);
			return false;
		}
		case 518: {
			int objectID = (short) readUnsigned(2);
			// Creates the animator on first use, then loads its frames once; a null frames[0]
			// marks it unloaded.
			if (animators[objectID] == null) {
				animators[objectID] = new SpriteAnimator(reader);
			}
			if (animators[objectID].frames[0] == null) {
				loadObject(objectID);
			}
			return false;
		}
		case 519: {
			int objectID = (short) readUnsigned(2);
			int count = (short) readUnsigned(2);
			int motion = (short) readUnsigned(2);
			int frame = (short) readUnsigned(2);
			boolean flag = (byte) readUnsigned(1) != 0;
			// All five arguments are read before this check, so a missing animator skips the op
			// and the stream stays aligned.
			if (animators[objectID] == null) {
				return false;
			}
			if (animators[objectID].frames[0] == null) {
				loadObject(objectID);
			}
			animators[objectID].setPosition(count,motion);
			// With the flag set, a looping animation starts from frame; otherwise frame is shown
			// as a still.
			if (flag) {
				animators[objectID].requestAnimation(frame,0);
				animators[objectID].looping = true;
			} else {
				animators[objectID].setFrame(frame);
				animators[objectID].looping = false;
			}
			animators[objectID].visible = true;
			animators[objectID].moveRequested = true;
			return false;
		}
		case 520: {
			int objectID = (short) readUnsigned(2);
			// Loads frames if needed before hiding; the animator entry must already exist.
			if (animators[objectID].frames[0] == null) {
				loadObject(objectID);
			}
			animators[objectID].visible = false;
			animators[objectID].moveRequested = false;
			return false;
		}
		case 521: {
			int objectID = (short) readUnsigned(2);
			if (animators[objectID] != null) {
				animators[objectID].reset();
			}
			return false;
		}

		case 522: {
			int num = (short) readUnsigned(2);
			controller.setSpeed(num);
			return false;
		}
		case 523: {
			byte slot = (byte) readUnsigned(1);
			String name = readString();
			// Slot must be 0..3. A different name releases the old picture first; the same name
			// keeps it loaded and only resets the source rectangle to the full picture, the
			// movement and the fade. An empty name only releases.
			if (pictureNames[slot] != null) {
				if (!(pictureNames[slot].equals(name))) {
					reader.releaseSprite(pictures[slot]);
					pictureNames[slot] = null;
				}
			}
			if (!name.equals("")) {
				if (pictureNames[slot] == null) {
					pictures[slot] = reader.loadSprite(name);
					pictureNames[slot] = name;
				}
				srcX[slot] = 0;
				srcY[slot] = 0;
				widths[slot] = pictures[slot].width;
				heights[slot] = pictures[slot].height;
				moveX[slot] = 0;
				moveY[slot] = 0;

				fadeValues[slot] = 0;
				fadeTimes[slot] = 0;
			}
			return false;
		}
		case 524: {
			byte slot = (byte) readUnsigned(1);
			int x = (short) readUnsigned(2);
			int y = (short) readUnsigned(2);
			moveX[slot] = x;
			moveY[slot] = y;
			return false;
		}
		case 525: {
			byte slot = (byte) readUnsigned(1);
			srcX[slot] = (short) readUnsigned(2);
			srcY[slot] = (short) readUnsigned(2);
			widths[slot] = (short) readUnsigned(2);
			heights[slot] = (short) readUnsigned(2);
			return false;
		}
		case 526: {
			byte slot = (byte) readUnsigned(1);
			targetX[slot] = (short) readUnsigned(2);
			targetY[slot] = (short) readUnsigned(2);
			targetWidths[slot] = (short) readUnsigned(2);
			targetHeights[slot] = (short) readUnsigned(2);
			return false;
		}
		case 527:		
		{
			int id = (short) readUnsigned(2);
			loadActor(id);
			return false;
		}
		case 528: {
			scratch[0] = (short) readUnsigned(2);
			scratch[1] = (short) readUnsigned(2);
			scratch[2] = (short) readUnsigned(2);
			scratch[3] = (short) readUnsigned(2);
			// stepTable row steps supplies the three start values; the actor image is loaded first
			// if it has none.
			int actorID = scratch[0];
			int steps = scratch[1];
			int motion = scratch[2];
			if (actors[actorID].image == null) {
				loadActor(actorID);
			}
			actors[actorID].start(reader,
					stepTable[steps][0],
					stepTable[steps][1],
					stepTable[steps][2]);
			actors[actorID].setMotion(motion);
			return false;
		}
		case 529: {
			int actorID = (short) readUnsigned(2);
			actors[actorID].active = false;
			// Read and dropped so the stream stays aligned.
			@SuppressWarnings("unused")
			int sound = (short) readUnsigned(2);
			return false;
		}
		case 530: {
			int actorID = (short) readUnsigned(2);
			actors[actorID].active = false;
			actors[actorID].release(reader);
			return false;
		}
		case 531: {
			int actorID = (short) readUnsigned(2);
			int steps = (short) readUnsigned(2);
			int motion = (short) readUnsigned(2);
			// Same stepTable lookup as op 528, passed with the motion to applyStep.
			actors[actorID].applyStep(
					stepTable[steps][0],
					stepTable[steps][1],
					stepTable[steps][2],
					motion);
			return false;
		}
		case 532: {
			scratch[0] = (short) readUnsigned(2);
			scratch[1] = (short) readUnsigned(2);
			scratch[2] = (short) readUnsigned(2);
			int actorID = scratch[0];
			int x = scratch[1];
			int y = scratch[2];
			actors[actorID].setPosition(x, y);
			return false;
		}
		case 533: {
			int actorID = (short) readUnsigned(2);
			int dir = (short) readUnsigned(2);
			int z = (short) readUnsigned(2);
			// Scale is given in percent: 150 becomes 1.5f.
			actors[actorID].setScale(dir / 100f, z);
			return false;
		}
		case 534: {
			int actorID = (short) readUnsigned(2);
			int vx = (short) readUnsigned(2);
			int vy = (short) readUnsigned(2);
			actors[actorID].setVelocity(vx, vy);
			return false;
		}
		case 535: {
			int actorID = (short) readUnsigned(2);
			String v = readString();
			actors[actorID].setLabel(v);
			return false;
		}
		case 536: {
			int actorID = (short) readUnsigned(2);
			int z = (short) readUnsigned(2);
			actors[actorID].setDepth(z);
			return false;
		}
		case 537: {
			int id = (short) readUnsigned(2);
			int x = (short) readUnsigned(2);
			int y = (short) readUnsigned(2);
			int speed = (short) readUnsigned(2);
			// The animator is used through its Sprite fields to set a target position and speed.
			Sprite obj = animators[id];
			obj.speed = speed;
			obj.targetX = x;
			obj.targetY = y;
			return false;
		}
		case 538: {
			int objectID = (short) readUnsigned(2);
			int direction = (short) readUnsigned(2);
			// Passes 10 as the second argument, where op 519 passes 0.
			animators[objectID].requestAnimation(direction, 10);
			return false;
		}
		case 539: {
			int objectID = (short) readUnsigned(2);
			int frame = (short) readUnsigned(2);
			animators[objectID].setFrame(frame);
			return false;
		}
		default: {
			// A false from the subclass returns false; true falls through to return true.
			if (!onEvent(code)) {
				return false;
			}
			break;
		}
		}
		return true;
	}
}
