/*
 * Types out a marked-up script into a fixed number of on-screen lines, one character per counted
 * step, and acts on percent codes for line breaks, pauses, colored spans, jittered spans,
 * centering and clearing. setMessage loads the script, which is held in speaker while text becomes
 * the title, and clears the window. Each later update call feeds processText, which appends
 * characters to lineTexts and calls advanceLine to wrap or scroll. Whenever a line starts,
 * renderLine runs processText as a dry pre-scan to gather that whole line, draws it once into a
 * bitmap texture, then restores every parse field it touched, so drawAll can reveal only the width
 * typed so far. Cleared pages can be pushed into a tile history, and finished messages into a ring
 * of saved line texts; a subclass supplies checkCondition, which gates each percent code.
 */
package jp.co.cymevan.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * メッセージウィンドウ描画クラス
 */
public abstract class MessageWindow {
    /**
     * setOutline picks OUTLINE_NONE only when color, dx and dy are all zero, and renderLine draws
     * a shadow pass only for OUTLINE_SHADOW.
     */
    public static final int OUTLINE_NONE = 0;
    public static final int OUTLINE_SHADOW = 1;
    /**
     * Size of colorTable, which renderLine indexes both with colorIndex and with the color byte
     * stored in each tag entry.
     */
    public static final int COLOR_MAX = 64;
    /**
     * Capacity of the saved-text ring and of pendingLines; clearSavedHistory copies it into
     * savedCapacity.
     */
    protected static final int HISTORY_MAX = 50;
    /**
     * Set to half the line height when advanceLine scrolls, and put back to zero as soon as
     * processText reads the next character.
     */
    public int waitTimer;
    /**
     * True while a %w pause holds reading; on each pass processText rewinds readPos onto the code
     * until the pause is released.
     */
    public boolean pauseActive;
    /**
     * While true, processText keeps looping past its step count. Skip, a non-positive step count
     * or %S sets it; a first pass over %w and the end of the script clear it, and so do a line
     * break, %c or %F in a dry run.
     */
    public boolean scrollPending;
    /**
     * Holds the first argument of setMessage and is emptied by endMessage; the script that is
     * actually parsed is speaker.
     */
    public String text;
    public boolean active;
    /**
     * Gates drawAll; at the end of the script it takes the value of keyWait, so the window stays
     * shown unless endMessage ran.
     */
    public boolean visible;
    public boolean keyWait;
    /**
     * True between %is and %ie; advanceLine uses it to carry an open color span across a line
     * break.
     */
    public boolean inTagSpan;
    /**
     * The marked-up script that nextToken reads from readPos.
     */
    public String speaker;
    public String currentToken;
    public int readPos;
    /**
     * Number of characters appended to the current line; tag and jitter ranges record positions in
     * these units, and drawPartialLine uses them as string indices.
     */
    public int segmentIndex;
    public int lineIndex;
    public int lineWidth;
    public int originX;
    public int originY;
    public int wrapWidth;
    /**
     * Text typed so far per line; the extra slot at index lineCount is the blank line that slides
     * into the last row when advanceLine scrolls.
     */
    public String[] lineTexts;
    /**
     * Per line, up to five color spans of three bytes each: color index, start position and end
     * position; tagCounts says how many are in use.
     */
    public byte[][] tagTable;
    public int[] tagCounts;
    /**
     * Set by %h; lineX then centers that line's tile on centerX.
     */
    public boolean[] centered;
    public int[] offsetCounts;
    /**
     * Per line, up to five [start, end] character ranges marked by %vs and %ve, which drawAll
     * draws with a small random shift.
     */
    public int[][][] offsets;
    public int centerX;
    /**
     * Pre-rendered texture of each whole line; slot lineCount is the spare that advanceLine shifts
     * into the last row.
     */
    public TextureTile[] tiles;
    /**
     * Number of further passes over a %w code before a skip or advance may release it.
     */
    private int defaultDelay = 5;
    private int delayCounter;
    public int textSpeed = 5;
    public int lineHeight;
    public int[] colorTable = new int[COLOR_MAX];
    /**
     * Set when a live pass appends a character, and cleared at the start of every processText
     * call.
     */
    public boolean needsRedraw = false;
    public GlCanvas engine;
    /**
     * Raised by setMessage and read once through takeDirty.
     */
    private boolean dirty = false;
    public int lineCount;
    public int fontSize = 28;
    /**
     * Index into colorTable for text outside any tag span.
     */
    public int colorIndex = 0;
    private boolean historyEnabled = false;
    private int historyLength = 0;
    public int historyCount = 0;
    /**
     * Pushed pages, newest in row 0, each row holding lineCount tiles; clearMessage shifts rows
     * down and releases the last one.
     */
    private TextureTile[][] historyTiles;
    private String[][] savedLines;
    private String[] savedTitles;
    private String title;
    public String[] historyTitles;
    /**
     * Each line rendered since the last saveHistoryEntry, recorded only while savedCapacity is
     * positive.
     */
    protected String[] pendingLines = new String[HISTORY_MAX];
    protected int pendingCount = 0;
    private int savedCapacity = 0;
    /**
     * Next ring slot to write; it wraps to zero after savedCapacity entries.
     */
    protected int savedIndex = 0;
    /**
     * Total entries saved since clearSavedHistory; unlike savedIndex it is not reduced modulo the
     * capacity.
     */
    public int savedCount = 0;
    /**
     * True while processText runs as the dry pre-scan for renderLine, and readable by subclasses
     * during checkCondition.
     */
    protected boolean skipMode = false;
    private int    outlineColor;
    private int    outlineMode;
    private int          outlineDx;
    private int          outlineDy;
    /**
     * Snapshot of every line as the dry pre-scan left it, so the current line appears in full
     * rather than as typed so far.
     */
    public String[] lineCopy;
    /**
     * The backup arrays hold the parse state that renderLine restores after its dry pass.
     */
    private String[] backupLines;
    private byte[][] backupTags;
    private int[] backupTagCounts;
    private boolean[] backupShown;
    private int[] backupCounts;
    private int[][][] backupOffsets;
    /**
     * Running state for drawPartialLine within one line: drawX is the pixel offset into the tile,
     * charPosition the next character index, and segmentWidth the width of the last piece.
     */
    private int          drawX;
    private int          charPosition;
    private int          segmentWidth;
    private boolean stopRequested = false;    

    public abstract boolean checkCondition(final boolean c);

    /**
     * setLineCount has to run first because it creates every per-line array; history is still
     * disabled, so no history reset happens. The numbers are defaults that the public fields and
     * setOrigin can replace.
     */
    public MessageWindow(GlCanvas c) {
        this.engine = c;
        this.text = "";
        this.speaker = "";
        this.active = false;
        this.setLineCount(3);
        this.wrapWidth = 512;
        this.setOrigin(100, 253, 480);
        this.lineHeight = 34;
    }

    /**
     * Returns length characters starting offset past readPos, but advances readPos by at most one
     * whatever the length; an index past the end of speaker throws
     * StringIndexOutOfBoundsException.
     */
    public final String nextToken(int offset, int length, boolean inc) {
        String sub = this.speaker.substring(this.readPos + offset, this.readPos + offset + length);
        if (inc) { this.readPos++;}
        return sub;
    }

    /**
     * Uploads each line's kept bitmap again and stores the new texture id; lines without a tile or
     * bitmap are skipped.
     */
    public final void refreshTextures() {
        for (int i = 0; i < this.lineCount; ++i) {
            if (this.tiles[i] != null && this.tiles[i].bitmap != null) {
                this.tiles[i].textureId = this.engine.textureLoader.uploadTexture(this.tiles[i].bitmap, this.tiles[i].textureMode);
            }
        }
    }
        
    public final void setOrigin(int x, int y, int centerX) {
    	this.originX = x;
    	this.originY = y;
    	this.centerX = centerX;
    }
    
    /**
     * steps is how many characters or counted codes to process, while skip and advance feed
     * checkCondition and the pause release; nothing happens once the script has ended and active
     * is false.
     */
    public final void update(int steps, boolean skip, boolean advance) {
        if (this.active) {
            this.processText(steps, skip, advance, false);
        }
    }

    /**
     * readPos and speaker are set before clearMessage because its renderLine pre-scans from
     * readPos, and title is replaced only afterwards, so the page pushed into history keeps the
     * previous message's title.
     */
    public final void setMessage(String text, String speaker) {
        this.text = text;
        this.speaker = speaker;
        this.visible = true;
        this.keyWait = true;
        this.readPos = 0;
        this.clearMessage();
        this.title = text;
        this.active = true;
        this.dirty = true;
    }
    
    /**
     * History is reset before lineCount changes, because resetLines releases the old rows using
     * the old lineCount and sizes new rows with the new one. Text, tile and tag arrays get one
     * spare slot; centered and offset arrays do not, since advanceLine shifts them one fewer.
     */
    public final void setLineCount(int lineCount) {
        if (this.historyEnabled) {
            this.resetLines(this.historyLength, lineCount);
        }
        this.lineCount = lineCount;
        this.tiles = new TextureTile[this.lineCount + 1];
        this.lineTexts = new String[this.lineCount + 1];
        // Fifteen bytes per line hold five tag entries of three bytes each.
        this.tagTable = new byte[this.lineCount + 1][15];
        this.centered = new boolean[this.lineCount];
        this.offsetCounts = new int[this.lineCount];
        // Five [start, end] jitter ranges per line.
        this.offsets = new int[this.lineCount][5][2];
        this.tagCounts = new int[this.lineCount + 1];
        this.lineCopy = new String[this.lineCount + 1];
        this.backupLines = new String[this.lineCount + 1];
        this.backupTags = new byte[this.lineCount + 1][15];
        this.backupShown = new boolean[this.lineCount];
        this.backupCounts = new int[this.lineCount];
        this.backupOffsets = new int[this.lineCount][5][2];
        this.backupTagCounts = new int[this.lineCount + 1];
    }

    /**
     * Sets how many past pages the tile history keeps; a length of zero or less disables it, and
     * existing history tiles are released either way.
     */
    public final void flushLines(int length) {
        this.resetLines(length, this.lineCount);
    }
    
    /**
     * Releases every stored tile using the current lineCount, then allocates length rows of mlines
     * tiles; historyCount restarts at zero.
     */
    private void resetLines(int length, int mlines) {
        for (int i = 0; i < this.historyLength; ++i) {
            for (int j = 0; j < this.lineCount; ++j) {
                this.releaseTile(this.historyTiles[i][j]);
                this.historyTiles[i][j] = null;
            }
        }
        this.historyCount = 0;
        this.historyLength = length;
        if (this.historyLength > 0) {
            this.historyTiles = new TextureTile[this.historyLength][mlines];
            this.historyTitles = new String[this.historyLength];
            this.historyEnabled = true;
        } else {
            this.historyEnabled = false;
        }
    }

    /**
     * Only an all-zero call turns the shadow off, so color 0 with a nonzero offset still draws
     * one; dx and dy also enlarge each line bitmap in renderLine.
     */
    public final void setOutline(int color, int dx, int dy) {
        if (color == 0 && dx == 0 && dy == 0) {
            this.outlineMode = OUTLINE_NONE;
        } else {
        	this.outlineMode = OUTLINE_SHADOW;
        	this.outlineColor    = color;
        	this.outlineDx = dx;
        	this.outlineDy = dy;
        }
    }

    // 制御コード（%r, %w, %c など）を解釈しながら、steps 文字分テキストを送る
    private void processText(int steps, boolean skip, boolean advance, boolean dryRun) {
        // dryRun marks the pre-scan from renderLine: it appends characters without scrolling,
        // pausing, rendering or ending the message.
        this.skipMode = dryRun;
        // With skip or a non-positive step count the loop ignores its budget until scrollPending
        // clears; renderLine passes -2, so its pre-scan runs until a line break, %c, %F or the end
        // of the script.
        if (!this.pauseActive && (skip || steps <= 0)) {
            this.scrollPending = true;
        }
        this.needsRedraw = false;
        int processed = 0;
        // Each iteration consumes one character or one code; codes that are not counted jump back
        // through continue without spending a step or clearing skip.
        while (true) {
            if (this.readPos < this.speaker.length() && !this.stopRequested) {
                if (this.waitTimer != 0){
                this.waitTimer = 0;
                }
                this.currentToken = this.nextToken(0, 1, true);
                if (this.currentToken.equals("%")) {
                    this.currentToken = this.nextToken(0, 1, true);
                    // The code letter is already consumed when the subclass rejects it, so the
                    // code is dropped without effect and without spending a step.
                    if (!this.checkCondition(skip)) {
                    	continue;
                    }
                    // A held %w can end only on a pass where the caller skipped or advanced.
                    boolean release = skip || advance;
                    boolean counted;
                    // %r forces a line break; it is counted only in a dry run.
                    if (this.currentToken.equals("r")) {
                        this.advanceLine(steps, dryRun);
                        this.currentToken = "";
                        counted = dryRun;
                    }
                    else if (this.currentToken.equals("w")) {
                        this.currentToken = "";
                        if (dryRun) {
                            counted = true;
                        }
                        else {
                            // Each further pass over a held %w counts the delay down; with the
                            // default of 5 the code must be read five more times before a release
                            // can end the pause.
                            if (this.delayCounter > 0) {
                                --this.delayCounter;
                            }
                            if (this.pauseActive) {
                                if (release && this.delayCounter <= 0) {
                                    this.pauseActive = false;
                                    counted = true;
                                }
                                else {
                                    this.pauseActive = true;
                                    // Moving back two characters puts readPos on the percent sign,
                                    // so the next pass reads %w again.
                                    this.readPos -= 2;
                                    counted = true;
                                }
                            }
                            else {
                                // Clearing scrollPending makes a skip stop at this pause instead
                                // of running on.
                                this.scrollPending = false;
                                this.readPos -= 2;
                                this.pauseActive = true;
                                this.delayCounter = this.defaultDelay;
                                counted = true;
                            }
                        }
                    }
                    else if (this.currentToken.equals("i")) {
                        // Peeks at the letter after %i without consuming it; any letter other than
                        // s or e gives the code no effect.
                        this.currentToken = this.nextToken(0, 1, false);
                        if (this.currentToken.equals("s")) {
                            // Opening a span while one is open first closes the newest entry at
                            // the current position.
                            if (this.inTagSpan) {
                                this.tagTable[this.lineIndex][(this.tagCounts[this.lineIndex] - 1) * 3 + 2] = (byte)this.segmentIndex;
                            }
                            // readPos is on the s, so moving it by two skips the s and one more
                            // character; readParam then takes the color number from there up to
                            // the colon.
                            this.readPos +=2;
                            final int readByteParam = this.readByteParam();
                            // Byte 0 of an entry is the color and byte 1 the start; byte 2, the
                            // end, is filled by %ie, by a later %is or by advanceLine.
                            this.tagTable[this.lineIndex][this.tagCounts[this.lineIndex] * 3] = (byte)readByteParam;
                            this.tagTable[this.lineIndex][this.tagCounts[this.lineIndex] * 3 + 1] = (byte)this.segmentIndex;
                            final int[] tagCounts = this.tagCounts;
                            tagCounts[this.lineIndex]++;
                            this.inTagSpan = true;
                            this.currentToken = "";
                        }
                        else if (this.currentToken.equals("e")) {
                            // %ie closes the newest entry at the current position and steps past
                            // the e.
                            this.tagTable[this.lineIndex][(this.tagCounts[this.lineIndex] - 1) * 3 + 2] = (byte)this.segmentIndex;
                            ++this.readPos;
                            this.inTagSpan = false;
                            this.currentToken = "";
                        }
                        // Span codes are never counted.
                        counted = false;
                    }
                    else if (this.currentToken.equals("c")) {
                        // In a dry run %c stops the pre-scan at the page break without clearing
                        // anything; in a live pass clearMessage clears the page and pre-renders
                        // the first line after the code.
                        if (dryRun) {
                            this.currentToken = "";
                            this.scrollPending = false;
                            counted = true;
                        }
                        else {
                            this.clearMessage();
                            counted = false;
                        }
                    }
                    else if (this.currentToken.equals("v")) {
                        this.currentToken = this.nextToken(0, 1, true);
                        if (this.currentToken.equals("s")) {
                            // %vs opens a jitter range at the current position, and %ve sets the
                            // end of the newest one.
                            this.offsets[this.lineIndex][this.offsetCounts[this.lineIndex]][0] = this.segmentIndex;
                            final int[] offsetCounts = this.offsetCounts;
                            final int line = this.lineIndex;
                            ++offsetCounts[line];
                        }
                        else if (this.currentToken.equals("e")) {
                            this.offsets[this.lineIndex][this.offsetCounts[this.lineIndex] - 1][1] = this.segmentIndex;
                        }
                        counted = false;
                    }
                    else if (this.currentToken.equals("k")) {
                        // %k keeps the window visible after the script ends.
                        this.keyWait = true;
                        counted = false;
                    }
                    else if (this.currentToken.equals("F")) {
                        // In a dry run %F stops the pre-scan; in a live pass endMessage hides the
                        // window, and its false result leaves the code uncounted.
                        if (dryRun) {
                            this.currentToken = "";
                            this.scrollPending = false;
                            counted = true;
                        }
                        else {
                            counted = this.endMessage();
                        }
                    }
                    else if (this.currentToken.equals("S")) {
                        // %S keeps the loop going past its step count until a pause or the end of
                        // the script clears the flag.
                        this.scrollPending = true;
                        counted = false;
                    }
                    else if (this.currentToken.equals("h")) {
                        this.centered[this.lineIndex] = true;
                        counted = false;
                    }
                    else if (this.currentToken.equals("%")) {
                        // %% is a literal percent sign that wraps and is appended like an ordinary
                        // character.
                        if (this.lineWidth + this.engine.measureTextSize(this.currentToken, this.fontSize) > this.wrapWidth) {
                            this.advanceLine(steps, dryRun);
                        }
                        if (!dryRun) {
                            this.needsRedraw = true;
                        }
                        counted = true;
                    }
                    else {
                        counted = false;
                    }
                    if (!counted) {
                        continue;
                    }
                }
                else {
                    // The width the line would have with this character is checked against
                    // wrapWidth, and the character then goes onto the new line; for example, with
                    // wrapWidth 512 and lineWidth 500, a character measuring 28 moves to the next
                    // line.
                    if (this.lineWidth + this.engine.measureTextSize(this.currentToken, this.fontSize) > this.wrapWidth) {
                        this.advanceLine(steps, dryRun);
                    }
                    if (!dryRun) {
                        this.needsRedraw = true;
                    }
                }
                // Only ordinary characters and %% arrive here with a non-empty token, since every
                // other counted code has emptied it; lineWidth is measured again over the whole
                // line rather than summed.
                if (this.currentToken != null && !this.currentToken.equals("")) {
                    this.lineTexts[this.lineIndex] += this.currentToken;
                    this.segmentIndex++;
                    this.lineWidth = this.engine.measureTextSize(this.lineTexts[this.lineIndex], this.fontSize);
                }
            }
            else {
                // At the end of the script a live pass marks the window inactive and stores the
                // pending lines, and visible follows keyWait.
                this.currentToken = "";
                if (!dryRun) {
                    this.active = false;
                }
                this.stopRequested = false;
                this.visible = this.keyWait;
                if (this.scrollPending) {
                    this.scrollPending = false;
                }
                if (!dryRun) {
                    this.saveHistoryEntry();
                }
            }
            // The budget is checked after each consumed character or counted code, and while
            // scrollPending is set the loop keeps going regardless.
            if (++processed >= steps && !this.scrollPending) {
                this.skipMode = false;
                return;
            }
            // skip stays true only until the first counted unit, so checkCondition and the %w
            // release see it only up to there.
            skip = false;
        }
    }
    
    /**
     * Resets the page and pre-renders the first line of what follows, pushing the current tiles
     * into history first when history is on and the page has a tile.
     */
    private void clearMessage() {
        this.lineWidth = 0;
        this.lineIndex = 0;
        this.segmentIndex = 0;
        for (int i = 0; i < this.lineCount; ++i) {
            this.centered[i] = false;
            this.offsetCounts[i] = 0;
        }
        if (this.historyEnabled && this.tiles[0] != null) {
            int k;
            for (k = 0; k < this.lineCount; ++k) {
                // The oldest row is released before rows shift down, since the shift overwrites
                // it.
                this.releaseTile(this.historyTiles[this.historyLength - 1][k]);
                this.historyTiles[this.historyLength - 1][k] = null;
            }
            k = this.historyLength - 1;
            while (k > 0) {
                for (int l = 0; l < this.lineCount; ++l) {
                    this.historyTiles[k][l] = this.historyTiles[k - 1][l];
                    this.historyTitles[k] = this.historyTitles[k - 1];
                }
                --k;
            }
            k = 0;
            while (k < this.lineCount) {
                this.historyTiles[0][k] = this.tiles[k];
                // Nulling the slot hands the tile to history, so the release loop below does not
                // delete it.
                this.tiles[k] = null;
                ++k;
            }
            this.historyTitles[0] = this.title;
            ++this.historyCount;
            // historyCount saturates at historyLength.
            if (this.historyCount > this.historyLength) {
                this.historyCount = this.historyLength;
            }
        }
        // All lineCount + 1 slots are reset, the spare included.
        int k = 0;
        while (k < this.lineCount + 1) {
            for (int l = 0; l < 5; ++l) {
                this.tagTable[k][l * 3] = 0;
                this.tagTable[k][l * 3 + 1] = 0;
                this.tagTable[k][l * 3 + 2] = 0;
            }
            this.tagCounts[k] = 0;
            ++k;
        }
        k = 0;
        while (k < this.lineCount + 1) {
            this.lineTexts[k] = "";
            this.releaseTile(this.tiles[k]);
            this.tiles[k] = null;
            ++k;
        }
        this.currentToken = "";
        this.renderLine();
    }
    
    /**
     * The engine's font size is swapped in only while drawing and put back afterwards.
     */
    public final void drawAll() {
        if (this.visible) {
            final int fontSize = this.engine.fontSize;
            this.engine.setFontSize(this.fontSize);
            for (int i = 0; i < this.lineCount; ++i) {
                if (this.tiles[i] != null) {
                    // Lines with jitter ranges are drawn piece by piece: plain up to each range
                    // start, shifted up to its end, then plain to the end of the typed text.
                    if (this.offsetCounts[i] != 0) {
                    	this.drawX = 0;
                    	this.charPosition = 0;
                    	this.segmentWidth  = 0;
                    	for (int j = 0; j < this.offsetCounts[i]; ++j) {
                        	this.drawPartialLine(i, this.offsets[i][j][0], false);
                        	this.drawPartialLine(i, this.offsets[i][j][1], true);
                    	}
                    	if (this.charPosition < this.lineTexts[i].length()) {
                        	this.drawPartialLine(i, this.lineTexts[i].length(), false);
                    	}
                		
                    } else {
                        // Draws the tile from x 0 across the width of the text typed so far, which
                        // reveals the pre-rendered full line as it is typed.
                        this.engine.drawRegion(this.tiles[i], 0, this.engine.measureTextSize(this.lineTexts[i], this.fontSize), this.tiles[i].height, (float)this.lineX(i), (float)this.lineY(i), 0);
                    }
                }
            }
            this.engine.setFontSize(fontSize);
        }
    }

    /**
     * Hides the window and releases the tiles of the visible rows, leaving out the spare slot; it
     * always returns false, which processText uses as the counted flag for %F.
     */
    public final boolean endMessage() {
        this.keyWait = false;
        this.visible = false;
        for (int i = 0; i < this.lineCount; ++i) {
            this.releaseTile(this.tiles[i]);
            this.tiles[i] = null;
        }
        this.text = "";
        return false;
    }
    
    /**
     * Read-and-clear: true on the first call after setMessage, then false until the next message.
     */
    public final boolean takeDirty() {
        boolean dirty = this.dirty;
        this.dirty = false;
        return dirty;
    }
    
    /**
     * Starts a fresh ring of HISTORY_MAX entries and empties pendingLines; until this is called
     * savedCapacity is zero, so renderLine records no lines and saveHistoryEntry stores nothing.
     */
    public final void clearSavedHistory() {
        for (int i = 0; i < this.savedCapacity; ++i) {
            this.savedLines[i] = null;
        }
        this.savedTitles = null;
        this.savedIndex = 0;
        this.pendingCount = 0;
        this.savedCount = 0;
        this.savedCapacity = HISTORY_MAX;
        this.savedLines = new String[this.savedCapacity][];
        this.savedTitles = new String[this.savedCapacity];
        this.savedIndex = 0;
    }

    /**
     * Parses a decimal parameter and narrows it to a byte, so values outside -128 to 127 wrap (200
     * becomes -56); text that is not a number throws NumberFormatException.
     */
    public final int readByteParam() {
        return (byte)Integer.parseInt(this.readParam());
    }

    /**
     * Searches from readPos + 1 for a colon and returns the characters from readPos up to it,
     * leaving readPos just past the colon. Example: with readPos on the 1 in "12:x", n ends at 2,
     * the call returns "12" and readPos moves 3 onto x. A parameter is therefore at least one
     * character long, and without a colon nextToken throws at the end of speaker.
     */
    public final String readParam() {
        int n = 1;
        while (true) {
            this.currentToken = this.nextToken(n, 1, false);
            if (this.currentToken.equals(":")) {
                break;
            }
            ++n;
        }
        this.currentToken = this.nextToken(0, n, false);
        readPos += n + 1;
        return this.currentToken;
    }

    /**
     * Draws the characters from charPosition to end as one tile region starting at drawX, then
     * advances drawX by their width and moves charPosition to end.
     */
    private void drawPartialLine(int line, int end, boolean draw) {
        final int fontSize = this.engine.fontSize;
        this.engine.setFontSize(this.fontSize);
        String substring;
        // An end at or past the typed length is clamped, so a range that reaches beyond the typed
        // text stops where the text stops.
        if (end >= this.lineTexts[line].length()) {
            substring = this.lineTexts[line].substring(this.charPosition);
        } else {
            substring = this.lineTexts[line].substring(this.charPosition, end);
        }
        this.segmentWidth = this.engine.measureTextSize(substring, this.fontSize);
        if (this.segmentWidth > 0) {
            if (draw) {
                // nextInt() % 2 is -1, 0 or 1 for any int, because Java's remainder keeps the
                // dividend's sign, so each frame the piece moves by up to one pixel on each axis.
                this.engine.drawRegion(this.tiles[line], this.drawX, this.segmentWidth, this.tiles[line].height, (float)(this.lineX(line) + this.drawX + (this.engine).textureLoader.random.nextInt() % 2), (float)(this.lineY(line) + (this.engine).textureLoader.random.nextInt() % 2), 0);
            } else {
                this.engine.drawRegion(this.tiles[line], this.drawX, this.segmentWidth, this.tiles[line].height, (float)(this.lineX(line) + this.drawX), (float)this.lineY(line), 0);
            }
        }
        this.drawX += this.segmentWidth;
        this.charPosition = end;
        this.engine.setFontSize(fontSize);
    }

	// 現在行を先読みで組み立ててテクスチャ化する（解析状態は元に戻す）
	private void renderLine() {
    	// Only runs at the start of a line: lineWidth and segmentIndex are set to zero instead of
    	// restored, which matches what clearMessage and advanceLine leave.
    	final int fontSize = this.engine.fontSize;
    	this.engine.setFontSize(this.fontSize);
    	for (int i = 0; i < this.lineCount; ++i) {
        	// Everything the dry pass can change per line is copied aside first: centering,
        	// ranges, tags and texts.
        	this.backupShown[i] = this.centered[i];
        	this.backupCounts[i] = this.offsetCounts[i];
        	for (int j = 0; j < 5; ++j) {
            	this.backupOffsets[i][j][0] = this.offsets[i][j][0];
            	this.backupOffsets[i][j][1] = this.offsets[i][j][1];
        	}
    	}
	    for (int i = 0; i < this.lineCount + 1; ++i) {
   	    	for (int j = 0; j < 5; ++j) {
       	    	this.backupTags[i][j * 3 + 0] = this.tagTable[i][j * 3 + 0];
       	    	this.backupTags[i][j * 3 + 1] = this.tagTable[i][j * 3 + 1];
       	    	this.backupTags[i][j * 3 + 2] = this.tagTable[i][j * 3 + 2];
       		}
       		this.backupTagCounts[i] = this.tagCounts[i];
       		this.backupLines[i] = this.lineTexts[i];
       	}
       	this.currentToken = "";
       	final int lineIndex = this.lineIndex;
       	final int readPos = this.readPos;
       	final boolean inTagSpan = this.inTagSpan;
       	// With -2 the dry pass runs until the current line ends, so lineTexts[lineIndex] then
       	// holds the whole line.
       	this.processText(-2, false, false, true);
       	for (int i = 0; i < this.lineCount; ++i) {
           	this.lineCopy[i] = this.lineTexts[i];
       	}
       	// An empty line becomes a single space before it is measured and recorded.
       	String t = this.lineTexts[lineIndex];
       	if (t.equals("")) {
        	t = " ";
       	}
       	// Lines go to the saved-text ring only after clearSavedHistory has set a capacity.
       	if (this.savedCapacity > 0) {
       		this.pendingLines[this.pendingCount] = t;
       		++this.pendingCount;
       	}
       	int textWidth  = 0;
       	int textHeight = 0;
       	textWidth = this.engine.measureTextSize(t, this.fontSize);
       	textHeight = this.engine.getTextHeight();
       	// The shadow offset enlarges the bitmap so the shifted copy fits.
       	switch (this.outlineMode) {
       		case OUTLINE_SHADOW: {
       			textWidth += this.outlineDx;
            	textHeight += this.outlineDy;
           	}
           	default: {
           	}
       	}
       	final Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
       	final Canvas canvas = new Canvas(bitmap);
       	final Paint paint = this.engine.createPaint();
       	switch (this.outlineMode) {
       		case OUTLINE_SHADOW: {
       			// The shadow is drawn first so the colored text painted afterwards lies on top.
       			this.drawText(this.lineTexts[lineIndex].substring(0), this.outlineColor, 0 + this.outlineDx, 0 + this.outlineDy, paint, canvas);
       			break;
           	}
       	}
       	int x = 0;
       	byte b = 0;
       	// Tag entries split the line into colored runs, with x carrying the pen position from one
       	// run to the next. Example: for "abcdef" with entry {2, 1, 3}, "a" is drawn in
       	// colorTable[colorIndex], "bc" in colorTable[2] and "def" in the default color again.
       	for (int j = 0; j < this.tagCounts[lineIndex]; ++j) {
       		x = this.drawText(this.lineTexts[lineIndex].substring(b, this.tagTable[lineIndex][j * 3 + 1]), this.colorTable[this.colorIndex], x, 0, paint, canvas);
       		x = this.drawText(this.lineTexts[lineIndex].substring(this.tagTable[lineIndex][j * 3 + 1], this.tagTable[lineIndex][j * 3 + 2]), this.colorTable[this.tagTable[lineIndex][j * 3 + 0]], x, 0, paint, canvas);
       		b = this.tagTable[lineIndex][j * 3 + 2];
       	}
       	x = this.drawText(this.lineTexts[lineIndex].substring(b), this.colorTable[this.colorIndex], x, 0, paint, canvas);
       	// loadBitmap copies the line into a power-of-two bitmap, while the tile's width keeps the
       	// line's own width, which lineX uses for centering.
       	this.tiles[lineIndex] = new TextureTile();
       	this.tiles[lineIndex].loadBitmap(bitmap);
       	this.tiles[lineIndex].textureMode = 1;
       	this.tiles[lineIndex].textureId = this.engine.textureLoader.uploadTexture(this.tiles[lineIndex].bitmap, this.tiles[lineIndex].textureMode);
       	// Restoring the parse state lets the live pass type this line again from the same
       	// position.
       	for (int j = 0; j < this.lineCount; ++j) {
           this.centered[j] = this.backupShown[j];
           this.offsetCounts[j] = this.backupCounts[j];
           for (int k = 0; k < 5; ++k) {
               this.offsets[j][k][0] = this.backupOffsets[j][k][0];
               this.offsets[j][k][1] = this.backupOffsets[j][k][1];
           }
       	}
       	for (int i = 0; i < this.lineCount + 1; ++i) {
           for (int j = 0; j < 5; ++j) {
               this.tagTable[i][j * 3 + 0] = this.backupTags[i][j * 3 + 0];
               this.tagTable[i][j * 3 + 1] = this.backupTags[i][j * 3 + 1];
               this.tagTable[i][j * 3 + 2] = this.backupTags[i][j * 3 + 2];
           }
           this.tagCounts[i] = this.backupTagCounts[i];
           this.lineTexts[i] = this.backupLines[i];
       	}
       	this.lineWidth = 0;
       	this.segmentIndex = 0;
       	this.currentToken = "";
       	this.lineIndex = lineIndex;
       	this.readPos = readPos;
       	this.inTagSpan = inTagSpan;
       	this.engine.setFontSize(fontSize);
   	}

    /**
     * Draws s with its baseline at -ascent plus dy, so with dy 0 the glyph tops meet the bitmap's
     * top, and returns dx advanced by the measured width; an empty string leaves dx unchanged.
     */
    private int drawText(String s, int color, int dx, int dy, Paint paint, Canvas canvas) {
        if (!s.equals("")) {
            paint.setColor(color);
            canvas.drawText(s, dx, (int)(-paint.ascent()) + dy, paint);
            dx += this.engine.measureTextSize(s, this.fontSize);
        }
        return dx;
    }
    
    /**
     * An open color span is closed at the end of the line and reopened at position 0 of the next
     * one with the same color, so a span can cross a break.
     */
    private void advanceLine(int steps, boolean dryRun) {
        int color = 0;
        if (this.inTagSpan) {
            this.tagTable[this.lineIndex][(this.tagCounts[this.lineIndex] - 1) * 3 + 2] = (byte)this.segmentIndex;
            color = this.tagTable[this.lineIndex][(this.tagCounts[this.lineIndex] - 1) * 3];
        }
        // On the last row a live pass scrolls: row 0's tile is released, rows shift up one and the
        // blank spare becomes the last row, so lineIndex stays put; a dry pass changes no rows
        // here.
        if (this.lineIndex == this.lineCount - 1) {
            if (!dryRun) {
            	releaseTile(tiles[0]);
            	tiles[0] = null;
            	// Text, tags and tiles shift over lineCount slots and read the spare at index
            	// lineCount; centered and offsets have no spare and shift one fewer.
            	for (int i = 0; i < lineCount; i++) {
            		lineTexts[i] = lineTexts[i+1];
            		System.arraycopy(tagTable[i+1], 0, tagTable[i], 0, 15);
            		tagCounts[i] = tagCounts[i+1];
            		tiles[i] = tiles[i+1];
            	}

            	for (int i = 0; i < lineCount-1; i++) {
            		centered[i] = centered[i+1];
            		offsetCounts[i] = offsetCounts[i+1];
            		for (int j = 0; j < 5; j++) {
            			offsets[i][j][0] = offsets[i+1][j][0];
            			offsets[i][j][1] = offsets[i+1][j][1];
            		}
            	}
            	centered[lineCount-1] = false;
            	offsetCounts[lineCount-1] = 0;
            	lineTexts[lineCount] = "";
            	waitTimer = lineHeight/2;
            }
        }
        else {
            ++this.lineIndex;
        }
        this.lineWidth = 0;
        this.segmentIndex = 0;
        if (this.inTagSpan) {
            this.tagTable[this.lineIndex][this.tagCounts[this.lineIndex] * 3] = (byte)color;
            this.tagTable[this.lineIndex][this.tagCounts[this.lineIndex] * 3 + 1] = (byte)this.segmentIndex;
            final int[] tagCounts = this.tagCounts;
            final int lineIndex = this.lineIndex;
            ++tagCounts[lineIndex];
        }
        // Only renderLine's dry pass passes -2, so its pre-scan stops at this break.
        if (steps == -2) {
            this.scrollPending = false;
        }
        // A live break pre-renders the new current line.
        if (!dryRun) {
            this.renderLine();
        }
    }

    /**
     * Example: centerX 480 and a tile 200 wide give x 380; lines that are not centered start at
     * originX.
     */
    private int lineX(int line) {
        return this.centered[line] ? (this.centerX - this.tiles[line].width / 2) : this.originX;
    }

    /**
     * With the defaults, row 2 lies at 253 + 34 * 2 = 321.
     */
    private int lineY(int line) {
        return this.originY + this.lineHeight * line;
    }

    /**
     * Deletes the GL texture when an id was set, then lets the tile recycle its bitmap; a null
     * tile is ignored, so callers can pass empty slots.
     */
    private void releaseTile(TextureTile tex) {
        if (tex != null) {
        	int[] texrefs = new int[1];
            if (tex.textureId != 0) {
            	texrefs[0] = tex.textureId;
            	this.engine.gl.glDeleteTextures(1, texrefs, 0);
            }
            tex.release();
        }
    }

    /**
     * Stores a copy of the pending lines under the current title and advances savedIndex modulo
     * savedCapacity, so after 50 entries the oldest is overwritten. A message with an empty title
     * has its pending lines discarded; pendingCount is reset either way.
     */
    private void saveHistoryEntry() {
    	if (savedCapacity == 0 || pendingCount == 0) return;
    	if (!title.equals(""))
    	{
	        savedLines[savedIndex] = new String[pendingCount];
	        for (int i = 0; i < pendingCount; ++i) {
	            savedLines[savedIndex][i] = pendingLines[i];
	        }
	        savedTitles[savedIndex] = title;
	        ++savedIndex;
	        savedIndex %= savedCapacity;
	        ++savedCount;
	        pendingCount = 0;
    	} else {
    		pendingCount = 0;
       	}
    }
}
