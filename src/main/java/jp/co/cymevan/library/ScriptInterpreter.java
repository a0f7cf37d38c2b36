/*
 * Runs compact bytecode scripts in up to five parallel slots. Each slot is loaded from a named
 * file that several slots can share through a 62-entry cache. loadScript picks a free slot, finds
 * the named entry inside the file and copies its label table and code. runScript then reads
 * two-byte opcodes from that slot until one of them ends the pass, keeping a per-slot position,
 * call stack and wait counter between calls. Opcodes read and write the shared variablesA,
 * variablesB and flagBits arrays and configure PagedGrid objects, while text commands and unknown
 * opcodes go to the subclass through onCommand and onUnknownOp.
 */
package jp.co.cymevan.library;

import java.io.UnsupportedEncodingException;

public abstract class ScriptInterpreter {

    /**
     * Index into the byte list read by opcode 5. Nothing here sets it, so its value at that moment
     * decides which label the table jump takes.
     */
    public int cursor = 0;
    protected int[] tempArgs = new int[20];
    protected String[] stringArgs = new String[10];
    /**
     * Cache of loaded script files: a name, its bytes and a bitmask of owning slots share one
     * index, with 62 entries in all.
     */
    private String[] cacheNames = new String[62];
    protected byte[][] cacheData = new byte[62][];
    private int[] cacheRefMask = new int[62];

    protected String lastDecoded = "";
    /**
     * Only element 0 is used, as scratch for object-opcode operands.
     */
    private int[] tempSlot = new int[10];
    public boolean running = false;

    /**
     * Per-frame tables indexed by the frame byte of opcode 23. The constructor fills entries 0 to
     * 255 with defaults, and entry 256 keeps Java's default 0.
     */
    public int[] speedX = new int[257];
    public int[] speedY = new int[257];
    public int[] opacityTable = new int[257];
    /**
     * Object last enabled by opcode 24, or -1 when none. Opcode 25 resets it only when it disables
     * that same object.
     */
    public int activeObject = -1;
    public int[] sortOrder = new int[257];

    public boolean enabled;
    public byte[] tempBytes;
    public int spriteX;
    public int spriteY;
    public int spriteZoom;
    public int spriteWidth;
    public int spriteHeight;
    public String lastString;
    public int objectIndex;
    public int frameIndex;
    public int stringCount;

    protected TouchTextureManager reader;
    public int[] variablesA;
    public int[] variablesB;
    public int[] flagBits;
    public PagedGrid[] objects;

    /**
     * Number of script slots. Every per-slot array below is sized from it in the constructor, so
     * it must not change afterwards.
     */
    public int slotCount;

    private int activeCount;
    public int currentSlot;

    /**
     * -2 means no wait is in progress. A slot index means opcode 8 is waiting for that slot to
     * end. -1 means the awaited slot ended or failed to load, and the waiting script may move on.
     */
    public int pendingSlot;

    protected String[] slotNames;

    protected String[] slotTexts;

    public boolean[] slotLoaded;

    protected int[] slotLabelCount;

    /**
     * Per slot, maps a label number to an offset within that slot's slotData.
     */
    protected int[][] slotJumpTable;

    protected byte[][] slotData;

    public int[] slotPos;

    /**
     * Return positions for opcode 3, sixteen per slot, with stackDepth as the count in use.
     */
    private int[][] callStack;

    protected int[] stackDepth;

    /**
     * Remaining passes for opcode 9 in each slot; 0 means no wait is running.
     */
    protected int[] waitCounters;

    /**
     * Keeps the caller's variable, flag and object arrays by reference, so script changes are seen
     * by anyone else holding them. Then it sizes every per-slot array from slotCount and fills the
     * per-frame tables with defaults.
     */
    public ScriptInterpreter(TouchTextureManager caller, int[] variablesA, int[] variablesB, int[] flagBits, PagedGrid[] objects) {
        this.reader = caller;

        this.variablesA = variablesA;
        this.variablesB = variablesB;
        this.flagBits = flagBits;
        this.objects = objects;

        int i;
        this.variablesA[3] = 22;
        this.slotCount = 5;
        this.activeCount = 0;
        this.pendingSlot = -2;
        this.slotNames = new String[this.slotCount];
        this.slotTexts = new String[this.slotCount];
        this.slotLoaded = new boolean[this.slotCount];
        this.slotLabelCount = new int[this.slotCount];
        this.slotJumpTable = new int[this.slotCount][];
        this.slotData = new byte[this.slotCount][];
        this.slotPos = new int[this.slotCount];
        this.callStack = new int[this.slotCount][16];
        this.stackDepth = new int[this.slotCount];
        this.waitCounters = new int[this.slotCount];
        for (i = 0; i < 256; i++) {
            this.sortOrder[i] = 0;
            this.opacityTable[i] = 80;
            this.speedX[i] = 10;
            this.speedY[i] = 15;
        }
    }

    /**
     * Returns the cache index holding name, searching existing entries first. A hit returns at
     * once without touching the owner mask; only a newly filled entry gets ownerSlot's bit. With
     * load false a miss gives -1; with load true the bytes are fetched through the reader.
     */
    private int lookupCacheSlot(String name, int ownerSlot, boolean load) {
        int i;
        int free = 0;
        for (i = 0; i < 62; i++) {
            if (!(this.cacheNames[i] == null || !this.cacheNames[i].equals(name))) {
                return i;
            }
        }
        if (!load) {
            return -1;
        }
        byte[] data = this.reader.loadBytes(name);
        if (name == null || name.equals("")) {
            return -1;
        }
        // Takes the first empty entry. With all 62 taken the method returns -1, which makes
        // loadScript fail.
        while (free < 62) {
            if (this.cacheNames[free] == null || this.cacheNames[free].equals("")) {
                this.cacheNames[free] = name;
                this.cacheData[free] = data;
                // each bit marks a script slot that uses this cache entry
                this.cacheRefMask[free] |= 1 << ownerSlot;
                return free;
            }
            free++;
        }
        return -1;
    }

    /**
     * Returns the position just past the next newline byte and leaves the text before it, decoded
     * as Shift_JIS, in lastDecoded. From pos 1 over "ab\n" the newline sits at 3, so two bytes are
     * decoded and 4 is returned.
     */
    private int skipLine(byte[] data, int pos) {
        int i = pos;
        while (true) {
            int next = i + 1;
            try {
                if ((data[i] & 255) == 10) {
                    this.lastDecoded = new String(data, pos, (next - pos) - 1, "SJIS");
                    return next;
                }
                i = next;
            } catch (Exception e) {
                return next;
            }
        }
    }

    /**
     * Operand layout is a two-byte count, then count one-byte label numbers. cursor picks one of
     * them, so with count 3 and cursor 1 the second byte names the label, and slotPos jumps to
     * that label's offset.
     */
    private boolean readJumpTable() {
        short count = (short) readUnsigned(2);
        this.tempBytes = new byte[count];
        for (int i = 0; i < count; i++) {
            this.tempBytes[i] = (byte) readUnsigned(1);
        }
        this.slotPos[this.currentSlot] = this.slotJumpTable[this.currentSlot][this.tempBytes[this.cursor] & 255];
        this.tempBytes = null;
        return false;
    }

    /**
     * Reads one object record and applies it to objects[objectIndex]. Fields in order: index,
     * frame and enabled bytes; two-byte x, y and zoom; one-byte width and height; a string count
     * followed by that many item strings; then a tag count followed by that many tag strings. The
     * enabled byte counts only when it equals 1, and it becomes the object's dirty flag.
     */
    private boolean readObjectSetup() {
        this.objectIndex = readUnsigned(1);
        this.frameIndex = readUnsigned(1);
        this.enabled = readUnsigned(1) == 1;
        this.spriteX = readUnsigned(2);
        this.spriteY = readUnsigned(2);
        this.spriteZoom = readUnsigned(2);
        this.spriteWidth = readUnsigned(1);
        this.spriteHeight = readUnsigned(1);
        this.stringCount = (byte) readUnsigned(1);
        this.objects[this.objectIndex].reset(this.stringCount, 1);
        this.objects[this.objectIndex].setState(this.frameIndex);
        this.objects[this.objectIndex].setOrigin(this.spriteX, this.spriteY);
        // The frame byte selects this object's entries in the per-frame tables, so frame 4 uses
        // opacityTable[4], speedX[4], speedY[4] and sortOrder[4].
        this.objects[this.objectIndex].setCellSize(this.spriteZoom, this.opacityTable[this.frameIndex]);
        this.objects[this.objectIndex].setVisibleGrid(this.spriteWidth, this.spriteHeight);
        this.objects[this.objectIndex].setCellGap(this.speedX[this.frameIndex], this.speedY[this.frameIndex]);
        this.objects[this.objectIndex].setMode(this.sortOrder[this.frameIndex]);
        this.objects[this.objectIndex].dirty = this.enabled;
        for (int i = 0; i < this.stringCount; i++) {
            this.objects[this.objectIndex].addItem(readString());
        }
        // The tag count is read only after all item strings, and the tag strings follow it.
        this.tempArgs[0] = (byte) readUnsigned(1);
        this.objects[this.objectIndex].setTagCount(this.tempArgs[0]);
        for (int i = 0; i < this.tempArgs[0]; i++) {
            this.objects[this.objectIndex].setTag(i, readString(), i);
        }
        return false;
    }

    /**
     * Loads a script only when arg is 0 or its flag test passes, else returns -1. An empty name
     * reloads the file used by the current slot, with data choosing the entry inside it. Returns
     * the new slot index or -1.
     */
    public final int loadSlot(String name, String data, int arg) {
        if (arg == 0 || isFlagSet(arg)) {
            return loadScript(name.equals("") ? this.slotNames[this.currentSlot] : name, data);
        }
        return -1;
    }

    public abstract void onCommand(String name, String data);

    /**
     * File layout: one byte giving the number of entries, that many newline-ended entry names,
     * then six-byte index records. Each entry holds a two-byte label count, the two-byte label
     * offsets and the code. Any exception while parsing leaves -1 as the result.
     */
    public final int loadScript(String scriptName, String data) {
        int slot = -1;
        int[] ia = new int[5];
        try {
            int i;
            // Only the first free slot is filled. The break leaves i on it, and a full set of
            // slots leaves i equal to slotCount, reported as -1.
            for (i = 0; i < this.slotCount; i++) {
                if (!this.slotLoaded[i]) {
                    // A failed cache lookup gives -1, and the array access that follows throws,
                    // which the catch below turns into a -1 result.
                    int cacheSlot = lookupCacheSlot(scriptName, i, true);
                    byte[] buffer = this.cacheData[cacheSlot];
                    this.slotNames[i] = scriptName;
                    this.slotTexts[i] = data;
                    // header: entry count, then one entry name per line
                    byte entryCount = (byte) TouchTextureManager.readUnsigned(buffer, 0, 1);
                    int pos = 1;
                    int lineIndex = -1;
                    // Each name line is decoded by skipLine. If several lines match data, the last
                    // one wins, and pos ends on the first byte after the names.
                    for (int line = 0; line < entryCount; line++) {
                        pos = skipLine(buffer, pos);
                        if (data.equals(this.lastDecoded)) {
                            lineIndex = line;
                        }
                    }
                    // The index table after the names has six bytes per entry: a four-byte offset
                    // and a two-byte length.
                    int index = (lineIndex * 6) + pos;
                    ia[1] = TouchTextureManager.readUnsigned(buffer, index, 4);
                    index += 4;
                    ia[2] = TouchTextureManager.readUnsigned(buffer, index, 2) & 65535;
                    // ia[0] stays 0, so this reduces to pos + offset - 1. With pos 20 and offset
                    // 40 the entry starts at byte 59.
                    index = (((index + 2) + ((ia[0] * 6) - (lineIndex * 6))) - 6) + (ia[1] - ((ia[0] * 6) + 1));
                    this.slotLabelCount[i] = TouchTextureManager.readUnsigned(buffer, index, 2);
                    this.slotJumpTable[i] = null;
                    this.slotJumpTable[i] = new int[this.slotLabelCount[i]];
                    index += 2;
                    for (int label = 0; label < this.slotLabelCount[i]; label++) {
                        // Offsets are sign-extended through short, so a label can address at most
                        // 32767 bytes into the code.
                        this.slotJumpTable[i][label] = (short) TouchTextureManager.readUnsigned(buffer, index, 2);
                        index += 2;
                    }
                    this.slotData[i] = null;
                    // The entry length covers the label count, the labels and the code. A length
                    // of 100 with 3 labels leaves 100 - (3*2 + 2) = 92 bytes of code.
                    this.slotData[i] = new byte[(ia[2] - ((this.slotLabelCount[i] * 2) + 2))];
                    System.arraycopy(buffer, index, this.slotData[i], 0, (ia[2] - ((this.slotLabelCount[i] * 2) + 2)));
                    // A new slot starts at code offset 0 with an empty call stack and no wait
                    // running.
                    this.slotPos[i] = 0;
                    this.slotLoaded[i] = true;
                    this.stackDepth[i] = 0;
                    this.waitCounters[i] = 0;
                    break;
                }
            }
            return i == this.slotCount ? -1 : i;
        } catch (Exception e) {
        }
        return slot;
    }

    public abstract boolean onUnknownOp(int i);

    /**
     * Reads a command name and its argument string and hands both to onCommand. Returning true
     * makes opcode 22 end the current pass; an override returning false lets the script carry on
     * in the same pass.
     */
    public boolean runTextCommand() {
        this.stringArgs[0] = readString();
        this.stringArgs[1] = readString();
        onCommand(this.stringArgs[0], this.stringArgs[1]);
        return true;
    }

    /**
     * Frees a slot's code and labels and removes the slot's bit from its cache entry's owner mask.
     */
    public final void releaseSlot(int i) {
        this.slotLabelCount[i] = 0;
        this.slotJumpTable[i] = null;
        this.slotData[i] = null;
        this.slotLoaded[i] = false;
        // slotNames is left as is so the entry can still be found. A slot that never held a script
        // has a null name, which matches no entry, so the cache is left alone for it.
        int cacheSlot = lookupCacheSlot(this.slotNames[i], i, false);
        if (cacheSlot >= 0) {
            this.cacheRefMask[cacheSlot] &= ~(1 << i);
            // The cache entry is freed only once no slot bit remains.
            if (this.cacheRefMask[cacheSlot] == 0) {
                this.cacheNames[cacheSlot] = null;
                this.cacheData[cacheSlot] = null;
                this.cacheRefMask[cacheSlot] = 0;
            }
        }
    }


    /**
     * Reads num bytes big-endian from the current slot's code and advances its position; bytes
     * 0x01 0x2C give 300. Four bytes with the top bit set give a negative int, and callers wrap
     * two-byte reads in (short) to get signed values.
     */
    public final int readUnsigned(int num) {
        int value = 0;
        for (int i = 0; i < num; i++) {
            value = (value << 8) | (this.slotData[this.currentSlot][this.slotPos[this.currentSlot] + i] & 255);
        }
        this.slotPos[this.currentSlot] += num;
        return value;
    }


    /**
     * Executes one pass of a slot: opcodes run one after another until one ends the pass. State
     * lives in slotPos, the call stack and the wait counter, so the next call resumes where this
     * one stopped. Scripts loaded mid-pass do not run until they get their own call.
     */
    public final boolean runScript(int slot) {
        boolean result = false;
        if (this.slotLoaded[slot]) {
            this.currentSlot = slot;

            while (true) {
                // Cases that continue fetch the next opcode in the same pass. Cases that break
                // fall through to the return true below, ending the pass.
                short flag = (short) readUnsigned(2);
                String eventLabel = "\u25a0gameEvent:" + flag;
                switch (flag) {
                    // Opcode 0 does nothing but end the pass.
                    case 0:
                        break;
                    // End of script: if opcode 8 was waiting on this script, the wait is marked
                    // finished with -1 before the slot is released.
                    case 1:
                        if (this.currentSlot == this.pendingSlot) {
                            this.pendingSlot = -1;
                        }
                        releaseSlot(this.currentSlot);
                        break;
                    // Conditional jump: a one-byte label, then a two-byte flag tested by
                    // isFlagSet. Flag 0 always jumps, and a negative flag jumps when that flag is
                    // clear.
                    case 2: {
                        this.tempArgs[0] = readUnsigned(1);
                        this.tempArgs[1] = (short) readUnsigned(2);
                        int label = this.tempArgs[0];
                        if (isFlagSet(this.tempArgs[1])) {
                            this.slotPos[this.currentSlot] = this.slotJumpTable[this.currentSlot][label];
                        }
                        continue;
                    }
                    // Call: the position after the operands is pushed before jumping, so opcode 4
                    // resumes right after this call.
                    case 3:
                        this.tempArgs[0] = readUnsigned(1);
                        this.tempArgs[1] = (short) readUnsigned(2);
                        if (this.tempArgs[1] == 0 || isFlagSet(this.tempArgs[1])) {
                            this.callStack[this.currentSlot][this.stackDepth[this.currentSlot]] = this.slotPos[this.currentSlot];
                            this.stackDepth[this.currentSlot]++;
                            this.slotPos[this.currentSlot] = this.slotJumpTable[this.currentSlot][this.tempArgs[0]];
                        }
                        continue;
                    // Return: with an empty stack the script restarts from offset 0.
                    case 4:
                        if (this.stackDepth[this.currentSlot] > 0) {
                            this.stackDepth[this.currentSlot] = this.stackDepth[this.currentSlot] - 1;
                            this.slotPos[this.currentSlot] = this.callStack[this.currentSlot][this.stackDepth[this.currentSlot]];
                            continue;
                        }
                        this.slotPos[this.currentSlot] = 0;
                        continue;
                    case 5:
                        readJumpTable();
                        continue;
                    // Starts another script in a free slot and carries on without waiting for it.
                    case 6:
                        this.stringArgs[0] = readString();
                        this.stringArgs[1] = readString();
                        this.tempArgs[0] = (short) readUnsigned(2);
                        loadSlot(this.stringArgs[0], this.stringArgs[1], this.tempArgs[0]);
                        continue;
                    // Replaces this script. Only when the new one loads is this slot released, and
                    // a wait that opcode 8 had on this slot moves to the new slot. If loading
                    // fails, the script carries on.
                    case 7:
                        this.stringArgs[0] = readString();
                        this.stringArgs[1] = readString();
                        this.tempArgs[0] = (short) readUnsigned(2);
                        int newSlot = loadSlot(this.stringArgs[0], this.stringArgs[1], this.tempArgs[0]);
                        if (newSlot >= 0) {
                            if (this.pendingSlot == this.currentSlot) {
                                this.pendingSlot = newSlot;
                            }
                            releaseSlot(this.currentSlot);
                            break;
                        }
                        continue;
                    // Waits for another script. With pendingSlot at -2 it loads the named script,
                    // stores its slot and rewinds to this opcode. While pendingSlot holds a slot,
                    // each pass rewinds and ends. When that script's opcode 1 sets -1, the next
                    // pass skips the operands, resets to -2 and continues; a failed load also
                    // stores -1, so the wait ends at once.
                    case 8:
                        if (this.pendingSlot < 0) {
                            if (this.pendingSlot != -1) {
                                // savedPos is just past the opcode, so restoring it and stepping
                                // back 2 puts the position on the opcode itself.
                                int savedPos = this.slotPos[this.currentSlot];
                                this.stringArgs[0] = readString();
                                this.stringArgs[1] = readString();
                                this.tempArgs[0] = (short) readUnsigned(2);
                                this.pendingSlot = loadSlot(this.stringArgs[0], this.stringArgs[1], this.tempArgs[0]);
                                this.slotPos[this.currentSlot] = savedPos;
                                this.slotPos[this.currentSlot] -= 2;
                                continue;
                            } else {
                                readString();
                                readString();
                                readUnsigned(2);
                                this.pendingSlot = -2;
                                continue;
                            }
                        } else {
                            // stay on this opcode until the pending script finishes
                            this.slotPos[this.currentSlot] -= 2;
                            break;
                        }
                    case 9:
                        // wait: rewind to this opcode until the counter runs out
                        if (this.waitCounters[this.currentSlot] <= 0) {
                            // On the first pass the two-byte count is read, and the two rewinds
                            // take the position back to the opcode. With a count of 3, later
                            // passes count down to 2, 1 and 0. On the pass that reaches 0 the
                            // operand is skipped, so the next opcode runs on the following pass.
                            this.waitCounters[this.currentSlot] = (short) readUnsigned(2);
                            this.slotPos[this.currentSlot] -= 2;
                        } else {
                            this.waitCounters[this.currentSlot]--;
                            if (this.waitCounters[this.currentSlot] <= 0) {
                                // Steps over the two-byte operand so the next pass starts at the
                                // following opcode.
                                this.slotPos[this.currentSlot] += 2;
                                break;
                            }
                        }
                        this.slotPos[this.currentSlot] -= 2;
                        break;
                    case 10:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        // Flag numbers here are sign-extended two-byte values, the same numbering
                        // isFlagSet uses.
                        setFlag(this.tempArgs[0]);
                        continue;
                    case 11:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        clearFlag(this.tempArgs[0]);
                        continue;
                    case 12:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        // Stores a four-byte constant. The variable index is sign-extended from
                        // two bytes, and a constant with its top bit set comes out negative.
                        this.variablesA[this.tempArgs[0]] = readUnsigned(4);
                        continue;
                    case 13:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        this.variablesB[this.tempArgs[0]] = readUnsigned(4);
                        continue;
                    case 14:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        this.tempArgs[1] = readUnsigned(4);
                        this.tempArgs[2] = readUnsigned(4);
                        // Range test: a value inside [min, max] inclusive jumps to the one-byte
                        // label; otherwise that byte is skipped. With min 1, max 5 and a value of
                        // 5 the jump is taken.
                        if (this.variablesA[this.tempArgs[0]] < this.tempArgs[1] || this.variablesA[this.tempArgs[0]] > this.tempArgs[2]) {
                            readUnsigned(1);
                        } else {
                            this.slotPos[this.currentSlot] = this.slotJumpTable[this.currentSlot][readUnsigned(1)];
                        }
                        continue;
                    case 15:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        this.tempArgs[1] = readUnsigned(4);
                        this.tempArgs[2] = readUnsigned(4);
                        String comparison = this.variablesB[this.tempArgs[0]] + ":p[" + this.tempArgs[0] + "]  " + this.variablesB[this.tempArgs[0]] + ">=" + this.tempArgs[1] + " && " + this.variablesB[this.tempArgs[0]] + "<=" + this.tempArgs[2];
                        if (this.variablesB[this.tempArgs[0]] < this.tempArgs[1] || this.variablesB[this.tempArgs[0]] > this.tempArgs[2]) {
                            readUnsigned(1);
                        } else {
                            this.slotPos[this.currentSlot] = this.slotJumpTable[this.currentSlot][readUnsigned(1)];
                        }
                        continue;
                    case 16:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        // Copies from the second index to the first; both indices are two-byte
                        // operands.
                        this.variablesA[this.tempArgs[0]] = this.variablesB[(short) readUnsigned(2)];
                        continue;
                    case 17:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        this.variablesB[this.tempArgs[0]] = this.variablesA[(short) readUnsigned(2)];
                        continue;
                    case 18:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        this.variablesA[this.tempArgs[0]] = this.variablesA[(short) readUnsigned(2)];
                        continue;
                    case 19:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        this.variablesB[this.tempArgs[0]] = this.variablesB[(short) readUnsigned(2)];
                        continue;
                    case 20:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        // The addend is applied before the bounds are read, and the result is then
                        // clamped. A value of 8 plus 5 with bounds 0 and 10 gives 13, stored as
                        // 10.
                        this.variablesA[this.tempArgs[0]] += readUnsigned(4);
                        this.tempArgs[1] = readUnsigned(4);
                        this.tempArgs[2] = readUnsigned(4);
                        if (this.variablesA[this.tempArgs[0]] < this.tempArgs[1]) {
                            this.variablesA[this.tempArgs[0]] = this.tempArgs[1];
                        }
                        if (this.variablesA[this.tempArgs[0]] > this.tempArgs[2]) {
                            this.variablesA[this.tempArgs[0]] = this.tempArgs[2];
                        }
                        continue;
                    case 21:
                        this.tempArgs[0] = (short) readUnsigned(2);
                        this.variablesB[this.tempArgs[0]] += readUnsigned(4);
                        this.tempArgs[1] = readUnsigned(4);
                        this.tempArgs[2] = readUnsigned(4);
                        if (this.variablesB[this.tempArgs[0]] < this.tempArgs[1]) {
                            this.variablesB[this.tempArgs[0]] = this.tempArgs[1];
                        }
                        if (this.variablesB[this.tempArgs[0]] > this.tempArgs[2]) {
                            this.variablesB[this.tempArgs[0]] = this.tempArgs[2];
                        }
                        continue;
                    case 22:
                        // Ends the pass unless a subclass's runTextCommand returns false.
                        if (!runTextCommand()) {
                            continue;
                        }
                        break;
                    case 23:
                        readObjectSetup();
                        continue;
                    case 24:
                        this.tempSlot[0] = (byte) readUnsigned(1);
                        // Enables the object, records it as activeObject and ends the pass.
                        this.activeObject = this.tempSlot[0];
                        this.objects[this.activeObject].enable();
                        break;
                    case 25:
                        this.tempSlot[0] = (byte) readUnsigned(1);
                        int index = this.tempSlot[0];
                        this.objects[index].disable();
                        // Besides disabling the object, this clears its running flag.
                        this.objects[index].running = false;
                        if (this.activeObject == index) {
                            this.activeObject = -1;
                        }
                        break;
                    case 26:
                        this.tempSlot[0] = (byte) readUnsigned(1);
                        // Opcodes 26 and 27 only set or clear the object's running flag, then end
                        // the pass.
                        this.objects[this.tempSlot[0]].running = true;
                        break;
                    case 27:
                        this.tempSlot[0] = (byte) readUnsigned(1);
                        this.objects[this.tempSlot[0]].running = false;
                        break;
                    default:
                        // Opcodes outside 0 to 27 go to the subclass: true ends the pass, false
                        // carries on. The next opcode is read from wherever the subclass leaves
                        // the position.
                        if (onUnknownOp(flag)) {
                            break;
                        }
                        continue;
                }
                return true;
            }
        }
        // False only when the slot held no script; every pass that runs returns true.
        return result;
    }

    /**
     * Flag n lives in word n/32 at bit n&31, so flag 37 is bit 5 of word 1. The false return
     * carries no meaning.
     */
    public final boolean setFlag(int flag) {
        this.flagBits[flag / 32] = this.flagBits[flag / 32] | (1 << (flag & 31));
        return false;
    }

    public final boolean clearFlag(int flag) {
        this.flagBits[flag / 32] = this.flagBits[flag / 32] & (~(1 << (flag & 31)));
        return false;
    }

    /**
     * Releases every slot, freeing each cache entry whose owner mask becomes empty, and returns
     * pendingSlot to the idle value -2.
     */
    public final void resetAll() {
        this.pendingSlot = -2;
        for (int i = 0; i < this.slotCount; i++) {
            releaseSlot(i);
        }
    }

    /**
     * Flag 0 always counts as set, so operands use 0 for an unconditional test. For example, -37
     * tests that bit 5 of word 1 is clear.
     */
    public final boolean isFlagSet(int flag) {
        if (flag == 0) {
            return true;
        }
        if (flag > 0) {
            return (this.flagBits[flag / 32] & (1 << (flag & 31))) != 0;
        } else {
            // a negative flag number asks for the flag to be clear
            flag *= -1;
            return (this.flagBits[flag / 32] & (1 << (flag & 31))) == 0;
        }
    }

    /**
     * Reads a two-byte length and that many bytes of Shift_JIS text, and advances past them.
     * lastString keeps the result, which becomes "-" only if the encoding is unavailable.
     */
    public final String readString() {
        this.lastString = null;
        int length = readUnsigned(2);
        try {
            this.lastString = new String(this.slotData[this.currentSlot], this.slotPos[this.currentSlot], length, "SJIS");
        } catch (UnsupportedEncodingException e) {
            this.lastString = "-";
        }
        this.slotPos[this.currentSlot] += length;
        return this.lastString;
    }

    /**
     * Recounts loaded slots from slotLoaded on each call and stores the count in activeCount.
     */
    public final int countLoadedSlots() {
        this.activeCount = 0;
        for (int i = 0; i < this.slotCount; i++) {
            if (this.slotLoaded[i]) {
                this.activeCount++;
            }
        }
        return this.activeCount;
    }
}
