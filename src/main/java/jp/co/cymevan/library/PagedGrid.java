/*
 * Lays out a list of text items as a grid of fixed-size cells, scrolls it vertically by touch with
 * momentum and snapping to rows, reports which cell is touched or held, and leaves all painting to
 * subclass callbacks. reset sizes the per-item arrays and restores default geometry, after which
 * addItem fills cells in row-major order, while setVisibleGrid, setCellSize and setCellGap
 * recompute the derived sizes through updateMetrics. Each frame, updateScroll turns pointer
 * movement into scrollPos and firstRow, findTouched maps touches to cells, and draw calls drawItem
 * at the positions cellRect computes. The mode value picks one of four behaviours, and mode 3
 * wraps the list around its ends.
 */
package jp.co.cymevan.library;

import android.graphics.Rect;

public abstract class PagedGrid {
    private int layerCount, subCount, extraCapacity, capacity, itemCount;
    private String[][] items;
    private int[][] types;
    private int[][] states;
    private int[][] flags;
    private int[] rowOf;
    private int[] colOf;
    private boolean[] enabled;
    private int[][] extra;
    public boolean[] visited;
    private int[] tagValues;
    /**
     * Screen position of the grid's top-left corner, added to every cell position.
     */
    public int originX, originY;
    public int visibleRows, visibleCols, cellWidth, cellHeight, gapX, gapY;
    private int focus;
    public int firstRow;
    /**
     * Selection as a column and an absolute row, so the selected item index is selectedRow *
     * visibleCols + selCol.
     */
    public int selCol, selectedRow;
    /**
     * Derived by updateMetrics from the cell size, the gaps and the visible grid.
     */
    public int pageWidth, pageHeight, rowStride;
    private int mode;
    private int currentIndex;
    /**
     * Sub-row pixel offset; updateScroll moves whole rows into firstRow and keeps only the
     * remainder here.
     */
    private int scrollPos;
    /**
     * Per-frame drag distance, which updateScroll reduces by 10% on every call.
     */
    private float momentum = 0.0f;
    private int cachedOffset;

    public float damping = 0.5f;
    public float stopThreshold = 4.0f;
    public int stepSize = 3;
    public int pages;
    public float velocity;
    public int threshold;
    public int maxStep = 3;
    private int minThumb = 40;
    public boolean running;
    public boolean active;
    private String[] tags;
    private int[] rowCache = new int[100];
    private int[] sampleX = new int[100];
    private int[] sampleY = new int[100];
    private int[] sampleTime = new int[100];
    public boolean dirty;
    public boolean cursorHit = false;
    public boolean pressed = false;
    /**
     * Movement added to scrollPos each frame, halved by damping while no drag is active.
     */
    private float offsetDelta = 0.0f;
    /**
     * -100 marks that there is no previous drag sample yet.
     */
    private int lastPos = -100;
    private int grabIndex = -1;
    private int state;
    private int lockIndex = -1;
    /**
     * Counts frames pressed inside the grid; dragging starts once it exceeds 2.
     */
    private int holdCount = 0;
    private int tagCount;
    private boolean selectionChanged = false;

    /**
     * Returns null outside 0..itemCount-1. Example: with 3 columns, index 7 is column 1, row 2;
     * with firstRow 1 and a 35 px row stride, top = originY + 35 - scrollPos.
     */
    private Rect cellRect(int index) {
        if (index >= itemCount || index < 0) return null;
        Rect r = new Rect();
        r.left = originX + (cellWidth + gapX) * (index % visibleCols);
        r.top = originY + (cellHeight + gapY) * (index / visibleCols - firstRow) - scrollPos;
        r.right = r.left + cellWidth;
        r.bottom = r.top + cellHeight;
        return r;
    }

    /**
     * Trailing gaps are excluded, so three 50 px columns with 5 px gaps give a pageWidth of 55*3-5
     * = 160.
     */
    private void updateMetrics() {
        pageWidth = (cellWidth + gapX) * visibleCols - gapX;
        pageHeight = (cellHeight + gapY) * visibleRows - gapY;
        rowStride = cellHeight + gapY;
    }

    /**
     * Returns -1 once capacity (set by reset) is reached. The row count in pages is ceil(itemCount
     * / visibleCols), so 7 items in 3 columns give 3.
     */
    public final int addItem(String label) {
        int index = itemCount;
        if (index >= capacity) {
            return -1;
        }
        items[index][0] = label;
        rowOf[index] = index / visibleCols;
        colOf[index] = index % visibleCols;
        enabled[index] = true;
        itemCount++;
        pages = (itemCount + (visibleCols - 1)) / visibleCols;
        return index;
    }

    /**
     * Hook called at the end of reset, after the defaults are in place.
     */
    public void onLayoutChanged() { }

    public final void setMode(int v) { mode = v; }

    /**
     * Arrays get maxItems + 2 slots while capacity stays maxItems, and flags holds extraCols ints
     * per item. The defaults give 1 column of 3 rows with 50x30 cells and 5 px gaps, so pageWidth
     * is 50, pageHeight 100 and rowStride 35.
     */
    public final void reset(int maxItems, int extraCols) {
        clear();
        capacity = maxItems;
        int count = maxItems + 1;
        this.extraCapacity = count;
        this.layerCount = 1;
        items = new String[maxItems + 2][1];
        types = new int[maxItems + 2][1];
        states = new int[maxItems + 2][1];
        this.subCount = extraCols;
        flags = new int[maxItems + 2][extraCols];
        rowOf = new int[maxItems + 2];
        colOf = new int[maxItems + 2];
        enabled = new boolean[maxItems + 2];
        extra = null;
        tagCount = 0;
        visited = null;
        tagValues = null;
        itemCount = 0;
        originY = originX = 0;
        visibleCols = 1;
        visibleRows = 3;
        cellHeight = 30;
        cellWidth = 50;
        gapY = 5;
        gapX = 5;
        firstRow = 0;
        selectedRow = 0;
        selCol = 0;
        focus = -1;
        scrollPos = 0;
        lastPos = -100;
        momentum = offsetDelta = 0.0f;
        threshold = 80;
        mode = 0;
        updateMetrics();
        running = false;
        active = false;
        pressed = false;
        dirty = false;
        cursorHit = false;
        state = 0;
        velocity = 1.5f;
        pages = (itemCount + (visibleCols - 1)) / visibleCols;
        onLayoutChanged();
    }

    public final void setFlag(int index, int sub, int value) { flags[index][sub] = value; }
    public abstract void drawCell(int x, int y, int w, int h);
    public final void setItemText(int index, String label) { items[index][0] = label; }
    /**
     * tags and tagValues exist only after setTagCount, and index must be below that count.
     */
    public final void setTag(int index, String name, int value) {
        tags[index] = name;
        tagValues[index] = value;
    }

    public void updateScroll(TouchTextureManager touch) {
        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 3:
            boolean dragging = false;
            // A drag can begin only when there are more rows than visible rows, nothing is locked
            // or grabbed, the grid is active and the pointer is pressed inside the page.
            if (pages > visibleRows && lockIndex < 0 && grabIndex < 0 && active
                    && touch.isPressedInRect(originX, originY, pageWidth, pageHeight)) {
                holdCount++;
                // Moving more than 8 px from the press start skips the hold delay by forcing
                // holdCount past 2.
                if (Math.abs(touch.startY[touch.activeIndex] - touch.curY[touch.activeIndex]) > 8) {
                    holdCount = 10;
                }
                if (holdCount > 2) {
                    dragging = true;
                    if (lastPos == -100) lastPos = touch.prevY[touch.activeIndex];
                    // Finger travel since the last sample, positive when the finger moves up; for
                    // example, from y 120 to 114 it gives +6 and the content advances.
                    momentum = (float)(lastPos - touch.curY[touch.activeIndex]);
                    lastPos = touch.curY[touch.activeIndex];
                }
            } else {
                lastPos = -100;
                holdCount = 0;
                dragging = false;
            }

            offsetDelta += momentum;
            // The cast truncates toward zero, so fractional movement below one pixel is dropped
            // each frame.
            scrollPos = (int)(scrollPos + offsetDelta);
            // velocity rises by 0.5 up to 1 while moving or holding long, and otherwise falls by
            // 0.1 down to 0.
            if (Math.abs(offsetDelta) > 0.3f || holdCount > 5) {
                velocity += 0.5f;
                if (velocity >= 1.0f) velocity = 1.0f;
            } else {
                velocity -= 0.1f;
                if (velocity <= 0.0f) velocity = 0.0f;
            }
            if (!dragging) {
                offsetDelta *= damping;
                // once slow enough, snap toward the nearest row
                if (offsetDelta < stopThreshold && offsetDelta > -stopThreshold) {
                    if (Math.abs(scrollPos) < stepSize) {
                        scrollPos = 0;
                    } else if ((scrollPos + rowStride) % rowStride > rowStride / 2) {
                        scrollPos += stepSize;
                    } else {
                        scrollPos -= stepSize;
                    }
                }
            } else {
                offsetDelta = 0.0f;
            }
            if (scrollPos != 0) {
                // Integer division truncates toward zero, so a row shifts only once |scrollPos|
                // reaches rowStride; for example, 40 moves one row and leaves 5 after the modulo
                // below.
                int delta = scrollPos / rowStride;
                if (mode == 3) {
                    // mode 3 wraps around the ends of the list
                    int skip = visibleCols;
                    int total = itemCount;
                    int oldFirst = firstRow;
                    firstRow += delta;
                    // Below -1 the row wraps by adding the total, and at or past the total it
                    // subtracts total + 1; the selection shifts by the same change.
                    if (firstRow < -1) firstRow = total + firstRow;
                    if (firstRow >= total) firstRow -= total + 1;
                    selectedRow += firstRow - oldFirst;
                    if (selectedRow * skip + selCol >= total) selectedRow -= total;
                    if (selectedRow < 0) {
                        selectedRow = total + selectedRow;
                        selCol = 0;
                    }
                    // When everything fits in one row, the first row stays pinned to 0.
                    if (1 >= pages) firstRow = 0;
                } else if (scrollBy(delta)) {
                    // This is the last valid first row; at either end scrollPos is clamped to
                    // maxStep, so the content overshoots only a few pixels.
                    int atEnd = (itemCount + visibleCols - 1) / visibleCols - visibleRows;
                    if (firstRow == atEnd && scrollPos > maxStep) {
                        scrollPos = maxStep;
                    }
                    if (firstRow == 0 && scrollPos < -maxStep) {
                        scrollPos = -maxStep;
                    }
                }
                // Java's % keeps the sign, so the offset stays within (-rowStride, rowStride).
                scrollPos %= rowStride;
            }
            momentum = momentum * 90.0f / 100.0f;
            break;
        }
    }

    public abstract void drawItem(String[] fields, int x, int y, int w, int h,
                                  boolean underCursor, boolean selected, int index);

    /**
     * Returns the held selected index if it is enabled, -2 if it is disabled, and -1 otherwise.
     * Only the visible window of visibleRows * visibleCols cells is scanned, and the first cell
     * pressed becomes the selection.
     */
    public int findTouched(TouchTextureManager touch) {
        if (!active) return -1;
        cursorHit = false;
        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 3:
            int start = firstRow * visibleCols;
            int count = visibleRows * visibleCols;
            boolean hit = false;
            for (int i = start; i < start + count; i++) {
                Rect cell = cellRect(i);
                if (cell != null && touch.isDownInRect(cell.left, cell.top, cell.width(), cell.height())) {
                    int col = i % visibleCols;
                    int row = i / visibleCols;
                    if (selCol != col || selectedRow != row) {
                        selCol = col;
                        selectedRow = row;
                        selectionChanged = true;
                    }
                    cursorHit = true;
                    hit = true;
                    break;
                }
            }
            // Activation needs the scroll to have nearly stopped and the selection to be
            // unchanged, so a first tap only selects and a later hold activates.
            if (Math.abs(offsetDelta) < stopThreshold && !selectionChanged) {
                Rect sel = cellRect(selCol + selectedRow * visibleCols);
                if (sel != null && touch.isHeldInRect(sel.left, sel.top, sel.width(), sel.height())) {
                    int idx = selCol + selectedRow * visibleCols;
                    return enabled[idx] ? idx : -2;
                }
            }
            // selectionChanged is cleared only on a frame with no press on any cell.
            if (!hit) selectionChanged = false;
            break;
        }
        return -1;
    }

    /**
     * itemCount, enabled, types and states are left as they are; reset reallocates the arrays
     * before further use.
     */
    public void clear() {
        items = null;
        flags = null;
        rowOf = null;
        colOf = null;
        layerCount = 0;
        subCount = 0;
        extra = null;
        visited = null;
        tagValues = null;
        tagCount = 0;
    }

    public final void setState(int v) { state = v; }
    public final void setOrigin(int x, int y) { originY = y; originX = x; }
    public abstract void drawBackground();
    public final void setCellSize(int w, int h) { cellWidth = w; cellHeight = h; updateMetrics(); }
    public final boolean isEnabled(int index) { return enabled[index]; }
    public final String getItemText(int index) { return items[index][0]; }
    public abstract void drawOverlay();
    public final void setCellGap(int dx, int dy) { gapX = dx; gapY = dy; updateMetrics(); }
    public final int getState() { return state; }

    /**
     * Reallocates every tag array, discarding any tags set earlier.
     */
    public final void setTagCount(int count) {
        tagCount = count;
        tags = new String[tagCount];
        extra = new int[tagCount][4];
        visited = new boolean[tagCount];
        tagValues = new int[tagCount];
    }

    /**
     * Changes pages, but the rowOf and colOf values of items already added keep their old layout.
     */
    public final void setVisibleGrid(int rows, int cols) {
        visibleRows = rows;
        visibleCols = cols;
        updateMetrics();
        pages = (itemCount + (visibleCols - 1)) / visibleCols;
    }

    public final int getCount() { return itemCount; }
    public final int getFlag(int index, int sub) { return flags[index][sub]; }
    /**
     * With 3 columns, index 7 selects row 2, column 1; firstRow is not moved.
     */
    public final void setSelected(int index) {
        selCol = index % visibleCols;
        selectedRow = index / visibleCols;
    }

    public final void enable() {
        active = true;
        running = true;
    }

    /**
     * Clamps firstRow to 0..rows-visibleRows, so 10 items in 3 columns with 3 visible rows allow
     * at most 1. The selection moves by the actual change, steps back a row if it lands past the
     * last item, and resets to 0,0 if it goes negative. Returns true at either end, which lets
     * updateScroll clamp the overshoot.
     */
    public final boolean scrollBy(int delta) {
        boolean atEdge = false;
        int oldFirst = firstRow;
        firstRow += delta;
        if (firstRow < 0) firstRow = 0;
        if (firstRow > (itemCount + visibleCols - 1) / visibleCols - visibleRows) {
            firstRow = (itemCount + visibleCols - 1) / visibleCols - visibleRows;
        }
        selectedRow += firstRow - oldFirst;
        if (selectedRow * visibleCols + selCol >= itemCount) selectedRow--;
        if (selectedRow < 0) {
            selectedRow = selCol = 0;
        }
        // When all rows fit, this also overrides a negative upper bound.
        if (visibleRows >= pages) firstRow = 0;
        if (firstRow == 0 || firstRow == (itemCount + visibleCols - 1) / visibleCols - visibleRows) {
            atEdge = true;
        }
        return atEdge;
    }

    public final void disable() {
        active = false;
        running = false;
    }

    public final int getSelectedIndex() { return selCol + selectedRow * visibleCols; }
    /**
     * The last index the draw loop reached, readable by subclasses during callbacks.
     */
    public final int getCurrentIndex() { return currentIndex; }

    public final void draw() {
        int start = firstRow * visibleCols;
        int end = visibleRows;
        int extraLeft = 0;
        // A negative offset exposes a partial row above, so drawing starts at row -1; a positive
        // one adds a row below.
        if (scrollPos < 0) extraLeft = -1;
        else if (scrollPos > 0) {
            end++;
        }

        if (!running) return;

        switch (mode) {
        case 0:
            // The frame is drawn first, then the items, then drawBackground over them.
            drawCell(originX, originY, pageWidth, pageHeight);
            for (int r = extraLeft; r < end; r++) {
                for (int c = 0; c < visibleCols; c++) {
                    currentIndex = start + c + visibleCols * r;
                    if (currentIndex < 0 || currentIndex >= itemCount) continue;
                    Rect cell = cellRect(currentIndex);
                    // The cursor highlight needs a hit this frame, while focus marks the selected
                    // item regardless.
                    boolean selected = currentIndex == selectedRow * visibleCols + selCol && cursorHit;
                    boolean focused = currentIndex == selectedRow * visibleCols + selCol;
                    drawItem(items[currentIndex], cell.left, cell.top, cell.width(), cell.height(),
                              selected, focused, currentIndex);
                }
            }
            drawBackground();
            break;

        case 1:
            // no per-item drawing in this mode; only the current index advances
            for (int r = extraLeft; r < end; r++) {
                for (int c = 0; c < visibleCols; c++) {
                    currentIndex = start + c + visibleCols * r;
                }
            }
            drawOverlay();
            break;

        case 2:
            drawCell(originX, originY, pageWidth, pageHeight);
            for (int r = extraLeft; r < end; r++) {
                for (int c = 0; c < visibleCols; c++) {
                    currentIndex = start + c + visibleCols * r;
                }
            }
            drawBackground();
            break;

        case 3:
            drawCell(originX, originY, pageWidth, pageHeight);
            // Two extra rows are drawn on each side so wrapped items fill the view while
            // scrolling.
            for (int r = extraLeft - 2; r < end + 2; r++) {
                for (int c = 0; c < visibleCols; c++) {
                    // wrap the item index around the list
                    currentIndex = start + c + r;
                    // Out-of-range indices shift by itemCount - 2; with 10 items, -1 becomes 7 and
                    // 10 becomes 2.
                    if (currentIndex < 0) currentIndex += itemCount - 2;
                    if (currentIndex >= itemCount) currentIndex -= itemCount - 2;
                    if (currentIndex < 0) currentIndex = itemCount - 1;
                    if (currentIndex >= itemCount) currentIndex = 1;

                    // Positions use the unwrapped number so wrapped items continue in sequence
                    // above and below.
                    int cell = start + c + r;
                    Rect cr = new Rect();
                    cr.left = originX + (cellWidth + gapX) * (cell % visibleCols);
                    cr.top = originY + (cellHeight + gapY) * (cell / visibleCols - firstRow) - scrollPos;
                    cr.right = cr.left + cellWidth;
                    cr.bottom = cr.top + cellHeight;
                    drawItem(items[currentIndex], cr.left, cr.top, cr.width(), cr.height(),
                              currentIndex == selectedRow * visibleCols + selCol && cursorHit,
                              currentIndex == selectedRow * visibleCols + selCol,
                              currentIndex);
                }
            }
            drawBackground();
            break;
        }
    }

    /**
     * Thumb offset within the track, or cachedOffset while grabbed. Example: pageHeight 100, 10
     * rows, stride 35 give 345 total, a thumb of 28, a track shrunk by 12 to 88, and at firstRow 3
     * an offset of 88*105/345 = 26.
     */
    public final int getScrollOffset() {
        if (grabIndex >= 0) {
            return cachedOffset;
        }
        int totalRows = (cellHeight + gapY) * pages - gapY;
        int thumb = pageHeight * pageHeight / totalRows;
        int trackRange = pageHeight;
        if (thumb < minThumb) trackRange -= minThumb - thumb;
        return trackRange * firstRow * (cellHeight + gapY) / totalRows;
    }

    /**
     * Thumb length in proportion to the visible height, raised to at least minThumb, so the 28
     * above becomes 40.
     */
    public final int getScrollRange() {
        int thumb = pageHeight * pageHeight / ((cellHeight + gapY) * pages - gapY);
        if (thumb < minThumb) thumb = minThumb;
        return thumb;
    }
}
