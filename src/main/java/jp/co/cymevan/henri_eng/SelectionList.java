/*
 * Drives a paged grid of selectable items on top of PagedGrid, taking both directional input and
 * touch. Each updateScroll call turns tapped or held directions into column and row moves, with
 * wrapping and paging, then adjusts firstRow so the selection stays visible before the base class
 * handles touch. findTouched returns the touched index, or the directional selection when confirm
 * is tapped. drawItem paints each cell according to getState(), using a sprite that
 * onLayoutChanged creates and clear drops.
 */
package jp.co.cymevan.henri_eng;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.PagedGrid;
import jp.co.cymevan.library.TouchTextureManager;

public final class SelectionList extends PagedGrid {
    public int[] slots;
    /**
     * Shared by every drawItem call, which sets its flags for one item and resets them at the end
     * of the call.
     */
    private Sprite sprite;
    /**
     * When set, pressing up on the first row raises exitRequested instead of wrapping to the
     * bottom row.
     */
    public boolean allowExit;
    public boolean exitRequested;
    public int padding;
    StageScene game;
    GlCanvas graphics;
    /**
     * Counts consecutive updates with any direction or the any-button input held, and a count of
     * 15 triggers a repeat move.
     */
    private int holdCounter;
    /**
     * Counts down once per updateScroll call, starting from 2. findTouched ignores confirm until
     * it reaches 0, so the first two updates cannot select by confirm.
     */
    private int repeatDelay;

    public SelectionList(StageScene game, GlCanvas canvas) {
        this.slots = new int[10];
        this.sprite = null;
        this.allowExit = false;
        this.exitRequested = false;
        this.graphics = canvas;
        this.game = game;
        this.holdCounter = 0;
        this.repeatDelay = 2;
        this.allowExit = false;
        this.exitRequested = false;
    }
    
    private void drawScrollBar() {
        int originX = this.originX + this.pageWidth;
        int originY = this.originY + getScrollOffset();
        int width = this.threshold;
        int scrollRange = getScrollRange();
        this.graphics.setColorRgb(114, 110, 96);
        // The bar is threshold/4 wide, and its right edge sits at the column midpoint. With
        // threshold 20 it starts at x+5, is 5 pixels wide and is getScrollRange() tall.
        this.graphics.fillRect(originX + width / 2 - width / 2 / 2, originY, width / 2 / 2, scrollRange);
    }
    
    @Override
    public final void onLayoutChanged() {
        if (this.sprite == null) {
            this.sprite = new Sprite();
        }
    }
    
    @Override
    public final void drawCell(int x, int y, int w, int h) {
        // State 2 leaves the clip rectangle untouched, while state 1 and every other state clip
        // drawing to the cell.
        switch (this.getState()) {
            case 1: {
                this.graphics.setClipRect(x, y, w, h);
                break;
            }
            case 2: {
                break;
            }
            default: {
                this.graphics.setClipRect(x, y, w, h);
                break;
            }
        }
    }
    
    @Override
    public final void updateScroll(final TouchTextureManager touchHandler) {
        // The decrement runs before the empty-list return, so the confirm delay still runs out
        // while the list has no items.
        if (this.repeatDelay > 0) {
            --this.repeatDelay;
        }
        if (this.getCount() == 0) {
            return;
        }
        // Pulls a stale selection back onto the last item when the count has shrunk, so index 9
        // with 6 items becomes 5.
        if (this.getSelectedIndex() >= this.getCount()) {
            this.setSelected(this.getCount() - 1);
        }
        this.getSelectedIndex();
        // 0 = down, 1 = up, 2 = left, 3 = right
        int keyDirection = -1;
        if (this.active) {
            if (this.game.isLeftHeld() || this.game.isRightHeld() || this.game.isUpHeld() || this.game.isDownHeld() || this.game.isAnyHeld()) {
                ++this.holdCounter;
            }
            else {
                this.holdCounter = 0;
            }
            // In state 1, left and right are ignored and only up and down move the selection.
            if (this.getState() != 1) {
                if (this.game.isLeftTapped() || (this.game.isLeftHeld() && this.holdCounter >= 15)) {
                    keyDirection = 2;
                }
                if (this.game.isRightTapped() || (this.game.isRightHeld() && this.holdCounter >= 15)) {
                    keyDirection = 3;
                }
            }
            // Later checks overwrite earlier ones, so when several directions fire in the same
            // update, down beats up, and up beats left or right.
            if (this.game.isUpTapped() || (this.game.isUpHeld() && this.holdCounter >= 15)) {
                keyDirection = 1;
            }
            if (this.game.isDownTapped() || (this.game.isDownHeld() && this.holdCounter >= 15)) {
                keyDirection = 0;
            }
            // key repeat while held
            if (this.holdCounter >= 15) {
                this.holdCounter -= 4;
            }
            if (keyDirection == 0) {
                ++this.selectedRow;
                if (this.selCol + this.selectedRow * this.visibleCols >= this.getCount()) {
                    this.selectedRow = 0;
                }
            }
            else if (keyDirection == 1) {
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                }
                else if (this.allowExit) {
                    this.exitRequested = true;
                }
                else {
                    // The start value overshoots the last row, and the loop walks back to the last
                    // row that has an item in this column. With 7 items, 2 columns and column 1,
                    // the row starts at 8 and stops at 2, which is index 5.
                    this.selectedRow = this.selectedRow + this.getCount() / this.visibleCols * this.visibleCols + this.visibleCols;
                    while (this.selCol + this.selectedRow * this.visibleCols >= this.getCount()) {
                        --this.selectedRow;
                    }
                }
            }
            else if (keyDirection == 2) {
                if (this.selCol > 0) {
                    --this.selCol;
                }
                else if (this.visibleCols >= 2) {
                    this.selCol = this.visibleCols - 1;
                    while (this.selCol + this.selectedRow * this.visibleCols >= this.getCount()) {
                        --this.selCol;
                    }
                }
                else if (this.firstRow == 0) {
                    this.selCol = 0;
                    this.selectedRow = 0;
                }
                else {
                    this.scrollBy(-this.visibleRows);
                }
            }
            else if (keyDirection == 3) {
                // The move happens only when the selection is not the last item. From the last
                // item, right returns to column 0.
                if (this.selCol + this.selectedRow * this.visibleCols < this.getCount() - 1) {
                    if (this.selCol < this.visibleCols - 1) {
                        ++this.selCol;
                    }
                    else if (this.visibleCols < 2) {
                        // The right-hand side is the first row of the last full page, for example
                        // 6 with 10 items, one column and 4 visible rows. From that row, or when
                        // pages is below visibleRows, the selection jumps to the last item instead
                        // of paging.
                        if (this.firstRow != (this.getCount() + this.visibleCols - 1) / this.visibleCols - this.visibleRows && this.pages >= this.visibleRows) {
                            this.scrollBy(this.visibleRows);
                        }
                        else {
                            this.selectedRow = (this.getCount() - 1) / this.visibleCols;
                            this.selCol = (this.getCount() - 1) % this.visibleCols;
                        }
                    }
                    else {
                        this.selCol = 0;
                    }
                }
                else {
                    this.selCol = 0;
                }
            }
            // Keeps selectedRow inside the visible window. With 4 visible rows, firstRow 2 and
            // selectedRow 7, firstRow becomes 4.
            if (this.selectedRow < this.firstRow) {
                this.firstRow = this.selectedRow;
            }
            else if (this.selectedRow >= this.firstRow + this.visibleRows) {
                this.firstRow = this.selectedRow - (this.visibleRows - 1);
            }
            super.updateScroll(touchHandler);
            this.getSelectedIndex();
        }
    }
    
    @Override
    public final void drawItem(final String[] array, int x, int y, int w, int h, final boolean highlighted, final boolean focused, final int number) {
        if (focused) {
            this.sprite.pulsing = true;
        }
        if (highlighted) {
            this.sprite.touching = highlighted;
            this.sprite.easeZoom();
        }
        this.sprite.applyTint(this.game.screen);
        switch (this.getState()) {
            case 1: {
                // Draws a status panel from flag 0 of the current index, and adds the images[12]
                // glyph 180 pixels right of x when the item is focused.
                this.game.drawStatusPanel(this.getFlag(this.getCurrentIndex(), 0), x, y, h);
                if (focused) {
                    this.graphics.drawGlyphAt(this.game.images[12], x + 180, h / 2 + y, 3);
                    break;
                }
                break;
            }
            case 2: {
                // Calls equals on array[0], so it must be non-null here. Cells are green for an
                // empty first label and red otherwise, every tenth item gets its number, and the
                // focused item's number is written at a fixed screen position.
                if (array[0].equals("")) {
                    this.graphics.setColorRgb(0, 255, 0);
                    this.graphics.fillRect(x, y, w, h);
                }
                else {
                    this.graphics.setColorRgb(255, 0, 0);
                    this.graphics.fillRect(x, y, w, h);
                }
                if (number % 10 == 0) {
                    this.graphics.setColorRgb(255, 255, 255);
                    this.graphics.drawText("No:" + number, 10.0f, h / 2 + y, 2);
                }
                if (focused) {
                    this.graphics.setColorRgb(255, 255, 255);
                    this.graphics.drawText("Select No:" + number, 10.0f, 20.0f, 0);
                    break;
                }
                break;
            }
            default: {
                this.graphics.setColorRgb(255, 255, 255);
                this.graphics.fillRect(x, y, w, h);
                break;
            }
        }
        this.graphics.setColorRgb(0, 0, 0);
        this.graphics.drawText(array[0], w / 2 + x, h / 2 + y, 3);
        this.game.playStageMusic();
        this.sprite.touching = false;
        this.sprite.pulsing = false;
        final Sprite sprite = this.sprite;
        // Restores a white tint so the tint applied for this item does not carry into later
        // drawing.
        this.game.screen.setTintRgb(1.0f, 1.0f, 1.0f);
    }
    
    @Override
    public final int findTouched(final TouchTextureManager touchHandler) {
        int pointerIndex = super.findTouched(touchHandler);
        // With no touch hit, a confirm tap selects the flattened column and row. For example,
        // column 1, row 2 with 3 columns gives index 7.
        if (pointerIndex == -1 && this.game.isConfirmTapped() && this.repeatDelay == 0 && this.getCount() > 0) {
            pointerIndex = this.selCol + this.selectedRow * this.visibleCols;
            if (pointerIndex >= this.getCount()) {
                pointerIndex = -1;
            }
            if (!this.isEnabled(pointerIndex)) {
                // Returns -2 for a selection that is not enabled, keeping it distinct from -1,
                // which means nothing was chosen.
                pointerIndex = -2;
            }
        }
        if (pointerIndex >= 0) {
            this.game.markEventSeen(0);
        }
        return pointerIndex;
    }
    
    @Override
    public final void clear() {
        if (this.sprite != null) {
            // Once the sprite is dropped, onLayoutChanged must run again before drawItem, which
            // dereferences it.
            this.sprite = null;
        }
        super.clear();
    }
    
    @Override
    public final void drawBackground() {
        this.graphics.resetViewport();
        // Alpha is velocity scaled to the range 0 to 255 and clamped. A velocity of 0.5 gives 127,
        // and anything at or above 1 gives 255.
        final int originalAlpha = (int)(this.velocity * 255.0f);
        int colorDelta = 255;
        if (originalAlpha < 255) {
            colorDelta = originalAlpha;
        }
        if (colorDelta <= 0) {
            colorDelta = 0;
        }
        final int previousAlpha = this.game.screen.setAlpha(colorDelta);
        if (this.pages > this.visibleRows) {
            this.drawScrollBar();
        }
        this.game.screen.setAlpha(previousAlpha);
    }
    
    @Override
    public final void drawOverlay() {
        this.graphics.resetViewport();
        // Uses the same alpha calculation and scroll bar as drawBackground, here drawn in the
        // overlay pass.
        final int originalAlpha = (int)(this.velocity * 255.0f);
        int colorDelta = 255;
        if (originalAlpha < 255) {
            colorDelta = originalAlpha;
        }
        if (colorDelta <= 0) {
            colorDelta = 0;
        }
        final int previousAlpha = this.game.screen.setAlpha(colorDelta);
        if (this.pages > this.visibleRows) {
            this.drawScrollBar();
        }
        this.game.screen.setAlpha(previousAlpha);
    }
}
