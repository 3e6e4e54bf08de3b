/*
 * Holds the game's shared static data and the glue between sprites. loadData parses one resource
 * stream into parallel per-entry tables, executeOpcode runs one script opcode against a sprite,
 * and applyFlagChanges turns changes in an input bit set into press and release events for the
 * sprite at activeIndex. A small list of actor indices is drawn each call to updateSequences
 * through two Drawable sequencers that init builds, so init must run before updateSequences,
 * scheduleDelay or removeActor. Sprites are linked as parent and child through sectionIds[70] and
 * [71] and flag bits 0x8000000 (child) and 0x4000000 (parent), and the link methods keep those
 * fields and bits in step.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    private Image image;
    private Image[] frames;
    public int[] pixels;
    private int mode;
    private static int[] defaultWords = {0, 0, 0, 184549634, 0, 0, 0, 0};

    public static final byte[] keyCodes = { 
        (byte)6, (byte)17, (byte)50, (byte)57, (byte)66, 
        (byte)68, (byte)74, (byte)76, (byte)81 
    };

    /**
     * The arrays from here to soundData are parallel, indexed by entry number and filled by
     * loadData; an entry of declared size zero leaves its slot in each of them null or zero.
     */
    public static byte[] stateBytes;
    /**
     * shortTables[i] holds running offsets into byteTables[i]: element s is the sum of the first s
     * deltas, and the last element is the length of byteTables[i].
     */
    public static short[][] shortTables;
    public static byte[][] byteTables;
    /**
     * runOffsets[i] holds running offsets into runBytes[i] and tileMap[i], one more element than
     * byteTables[i] has bytes.
     */
    public static short[][] runOffsets;
    public static byte[][] runBytes;
    public static short[][] tileMap;
    public static byte[] dataBuffer;
    /**
     * collisionTable[i][t] is the start of item t's 4-byte record in soundData[i], or -1 when item
     * t has no record.
     */
    public static short[][] collisionTable;
    public static byte[][] soundData;
    /**
     * Index into World.images of the sprite that applyFlagChanges sends events to; a negative
     * value sends none.
     */
    public static int activeIndex;

    private static boolean firstRun = true;
    /**
     * Bit set tested by testFlag; cleared by clearFlags.
     */
    private static int frameCounter;
    /**
     * Current input bit set; applyFlagChanges samples it.
     */
    private static int lastY;
    /**
     * bgColor and fadeStep hold the current and the previous snapshot of lastY for edge detection
     * in applyFlagChanges.
     */
    private static int bgColor;
    private static int fadeStep;
    private static int FLAG_UP = 1;
    private static int FLAG_LEFT = 2;
    private static int FLAG_RIGHT = 4;
    private static int FLAG_DOWN = 8;
    private static int FLAG_FIRE = 16;
    private static int storedValue;
    private static int storedIndex;
    /**
     * Actor indices into World.images, ten slots, allocated by init and dropped by release.
     */
    private static short[] shortBuffer;
    /**
     * Number of valid entries at the front of shortBuffer.
     */
    private static int elapsedTicks;
    private static Drawable currentLayer;
    private static Drawable secondarySequencer;
    /**
     * sectionIds[74] of the last actor handled by updateSequences, kept across calls.
     */
    private static int pageIndex;
    private static int tickCount = 0;
    private static int tickLimit = 0;
    public static int lastEvent;
    private static boolean hasFocus = true;
    private static boolean isGameOver = false;
    public static int viewX;
    public static int viewY;
    private static boolean primaryEnabled = true;
    private static boolean secondaryEnabled = true;
    private static int gameLevel;
    private static boolean holdFlag = false;
    private static int savedState;
    private static int savedTimer;
    private static boolean waiting;
    private static int waitTicks;
    private static boolean blocked;
    private static boolean visibleFlag;
    private static boolean activeFlag;
    private static Hashtable cache;
    private static int lastResult;

    /**
     * Stream layout: a short count, one short size per entry, then each non-empty entry's body,
     * then a short length and that many bytes for dataBuffer.
     */
    private static void loadData() {
        DataInputStream r = null;
        try {
            r = openResourceStream(50332387);
            short numEntries = r.readShort();

            // sizes holds running totals, so entry i spans sizes[i] to sizes[i+1]; for sizes 3, 0,
            // 5 this gives 0, 3, 3, 8.
            short[] sizes = new short[numEntries + 1];
            sizes[0] = 0;

            for (int i = 0; i < numEntries; i++) {
                short entrySize = r.readShort();
                // Each sum is cast to short, so a total above 32767 wraps to a negative value.
                sizes[i + 1] = (short)(sizes[i] + entrySize);
            }

            stateBytes = new byte[numEntries];
            shortTables = new short[numEntries][];
            byteTables = new byte[numEntries][];
            runOffsets = new short[numEntries][];
            runBytes = new byte[numEntries][];
            tileMap = new short[numEntries][];
            collisionTable = new short[numEntries][];
            soundData = new byte[numEntries][];

            int currentOffset = 0;
            for (int i = 0; i < numEntries; i++) {
                int sizeIndex = i;
                short entryStart = sizes[sizeIndex];

                if (entryStart > currentOffset) {
                    r.skip(entryStart - currentOffset);
                }

                // currentOffset now holds the declared end of entry i; an entry of size zero has
                // equal bounds and reads nothing.
                currentOffset = sizes[sizeIndex + 1];
                if (currentOffset == entryStart) continue;

                // Entry body: one state byte, a count, then that many signed byte deltas.
                stateBytes[i] = r.readByte();
                byte stateCount = r.readByte();
                shortTables[i] = new short[stateCount + 1];
                shortTables[i][0] = 0;

                for (int s = 0; s < stateCount; s++) {
                    byte delta = r.readByte();
                    shortTables[i][s + 1] = (short)(shortTables[i][s] + delta);
                }

                // The final running total gives the number of bytes in byteTables[i] and the
                // number of items read next.
                short stateTotal = shortTables[i][stateCount];
                byteTables[i] = new byte[stateTotal];
                r.readFully(byteTables[i]);

                runOffsets[i] = new short[stateTotal + 1];
                collisionTable[i] = new short[stateTotal];
                runOffsets[i][0] = 0;
                int soundCount = 0;

                // One header byte per item: the low seven bits are its run length, and a set sign
                // bit means it owns a 4-byte record in soundData; header 0x83 read as -125 gives a
                // record at soundCount and a run of 3.
                for (int t = 0; t < stateTotal; t++) {
                    byte frameHeader = r.readByte();
                    if (frameHeader < 0) {
                        collisionTable[i][t] = (short)soundCount;
                        soundCount += 4;
                    } else {
                        collisionTable[i][t] = -1;
                    }
                    runOffsets[i][t + 1] = (short)(runOffsets[i][t] + (frameHeader & 127));
                }

                short framesCount = runOffsets[i][stateTotal];
                // soundData[i] stays null when no header was negative.
                if (soundCount > 0) {
                    soundData[i] = new byte[soundCount];
                    r.readFully(soundData[i]);
                }

                // runBytes[i] and tileMap[i] both have framesCount entries; tileMap reads two
                // bytes per entry.
                runBytes[i] = new byte[framesCount];
                r.readFully(runBytes[i]);

                tileMap[i] = new short[framesCount];
                for (int f = 0; f < framesCount; f++) {
                    tileMap[i][f] = r.readShort();
                }
            }

            // A shared byte block follows the entries, preceded by its length.
            short tableSize = r.readShort();
            dataBuffer = new byte[tableSize];
            r.readFully(dataBuffer);
        } catch (Exception ex) {
            // Load errors are ignored
        } finally {
            try {
                // The stream is closed on both normal and failed loads.
                if (r != null) r.close();
            } catch (Exception closeEx) {
            }
        }
    }

    /**
     * Sets firstRun and zeroes the input snapshots, so the next applyFlagChanges sees no bits
     * change.
     */
    public static final void enableAndReset() {
        firstRun = true;
        clearFlags();
    }

    private static void clearFlags() {
        frameCounter = 0;
        lastY = 0;
        bgColor = 0;
        fadeStep = 0;
    }

    /**
     * Only turning on clears the input snapshots; turning off keeps them.
     */
    private static void setActive(boolean active) {
        firstRun = active;
        if (active) {
            clearFlags();
        }
    }

    /**
     * For example, a frameCounter of 0x0A with mask 2 gives true and with mask 4 gives false.
     */
    private static boolean testFlag(int mask) {
        return (frameCounter & mask) != 0;
    }

    // Sends press and release events for changed bits to the active sprite
    public static void applyFlagChanges() {
        // The previous snapshot must be saved before the new one is taken, or both would hold the
        // same bits and no changes would be seen.
        fadeStep = bgColor;
        bgColor = lastY;

        // newFlags has bits now set that were clear before and oldFlags has bits now clear that
        // were set; going from 0x30 to 0x60 gives newFlags 0x40 (event 25) and oldFlags 0x10
        // (event 22).
        int newFlags = bgColor & ~fadeStep;
        int oldFlags = fadeStep & ~bgColor;

        // The snapshots advance even when no sprite is active, so changes made meanwhile are not
        // replayed later.
        if (activeIndex >= 0) {
            Sprite s = World.images[activeIndex];
            if ((newFlags & 0x20) != 0) s.playEvent(24);
            if ((newFlags & 0x40) != 0) s.playEvent(25);
            if ((newFlags & 0x80) != 0) s.playEvent(26);
            if ((newFlags & 0x100) != 0) s.playEvent(27);
            if ((newFlags & 0x10) != 0) s.playEvent(28);
            if ((oldFlags & 0x20) != 0) s.playEvent(18);
            if ((oldFlags & 0x40) != 0) s.playEvent(19);
            if ((oldFlags & 0x80) != 0) s.playEvent(20);
            if ((oldFlags & 0x100) != 0) s.playEvent(21);
            if ((oldFlags & 0x10) != 0) s.playEvent(22);
        }
    }

    // Runs one script opcode for the sprite; operands are read from code starting at pc
    public static final void executeOpcode(int opcode, int arg, Sprite sprite, byte[] code, int pc) {
        switch (opcode) {
        case 0: {
            // The first operand is read at pc and later reads pass -1 in place of a position.
            int soundId = sprite.readWord(code, pc, false);
            int x = sprite.readWord(code, -1, true);
            int y = sprite.readWord(code, -1, true);
            int flip = sprite.readValue(code, -1, false);
            int volume = sprite.readWord(code, -1, true);
            int pan = sprite.readWord(code, -1, true);
            int pitch = sprite.readWord(code, -1, true);
            int baseX = 0, baseY = 0;
            // A positive sectionIds[0] makes the offsets relative to the sprite; positions carry 8
            // fraction bits, so a getX of 0x1280 gives 18.
            if (sprite.sectionIds[0] > 0) {
                baseX = sprite.getX() >> 8;
                baseY = sprite.getY() >> 8;
            }
            World.spawnSprite(sprite.sectionIds[2], soundId, baseX + x, baseY + y, flip, volume, pan, pitch);
            return;
        }

        case 1:
            return;

        case 2: {
            int soundId = sprite.readWord(code, pc, false);
            int x = sprite.readWord(code, -1, true);
            int y = sprite.readWord(code, -1, true);
            int flip = sprite.readValue(code, -1, false);
            int volume = sprite.readWord(code, -1, true);
            int pan = sprite.readWord(code, -1, true);
            int pitch = sprite.readWord(code, -1, true);
            int baseX = 0, baseY = 0;
            if (sprite.sectionIds[0] > 0) {
                baseX = sprite.getX() >> 8;
                baseY = sprite.getY() >> 8;
            }
            // Same operands as case 0 plus a repeat count; a count of zero or less spawns nothing.
            int count = sprite.readValue(code, -1, false);
            for (int i = 0; i < count; i++) {
                World.spawnSprite(sprite.sectionIds[2], soundId, baseX + x, baseY + y, flip, volume, pan, pitch);
            }
            return;
        }

        case 3:
            World.stopSprite(arg);
            return;

        case 4:
            return;

        case 5:
            // The operand goes in the low bits under tag 0x20000, so operand 5 gives 0x20005; case
            // 6 uses 0x30000.
            sprite.state = 0x20000 | sprite.readValue(code, pc, false);
            return;

        case 6:
            sprite.state = 0x30000 | sprite.readValue(code, pc, false);
            return;

        case 7:
            return;

        case 8:
            return;

        case 9: {
            // pc moves past the destination byte so the word after it is read; a non-negative byte
            // indexes sectionIds, and -1 maps to chunkData[0], -3 to chunkData[2].
            byte dst = code[pc++];
            int value = sprite.readWord(code, pc, true);
            if (dst >= 0) {
                sprite.sectionIds[dst] = (short)value;
                return;
            }
            World.chunkData[-dst - 1] = (short)value;
            return;
        }

        case 10: {
            int spriteIndex = sprite.readValue(code, pc, false);
            int value = sprite.readWord(code, -1, true);
            // A value of -1 plays event spriteIndex on this sprite instead of setting another
            // sprite's state.
            if (value == -1) {
                sprite.playEvent(spriteIndex);
                return;
            }
            World.setSpriteState(spriteIndex, 0, value);
            return;
        }

        case 11:
            World.setSpriteState(sprite.readValue(code, pc, false), 1, sprite.readWord(code, -1, false));
            return;

        case 12: {
            int spriteIndex = sprite.readValue(code, pc, false);
            // A parent (0x4000000) sets the state of sprite spriteIndex; otherwise a child
            // (0x8000000) plays event spriteIndex on the sprite it is linked to through
            // sectionIds[70].
            if ((sprite.flags & 0x4000000) != 0) {
                World.setSpriteState(spriteIndex, 4, arg);
                return;
            }
            if ((sprite.flags & 0x8000000) != 0) {
                short linked = sprite.sectionIds[70];
                World.images[linked].playEvent(spriteIndex);
            }
            return;
        }

        case 13:
            return;

        case 14: {
            // A nonzero operand sets flag bit 2 and zero clears it.
            if (sprite.readValue(code, pc, false) != 0) {
                sprite.flags |= 2;
                return;
            }
            sprite.flags &= ~2;
            return;
        }

        case 15:
            return;

        case 16: {
            int index = sprite.readValue(code, pc, false);
            int value = sprite.readValue(code, -1, false);
            // The sequencer is created on first use, and flag bit 4 mirrors whether it is done
            // after the step is added.
            Drawable ds = sprite.sequencer;
            if (ds == null) {
                ds = new Drawable((byte)0);
                sprite.sequencer = ds;
            }
            ds.addStep(index, value);
            if (ds.isDone()) {
                sprite.flags |= 4;
                return;
            }
            sprite.flags &= ~4;
            return;
        }

        case 17: {
            // Operands are a step delta, a boolean and a restart switch; the current repeat
            // setting is kept.
            Drawable ds = sprite.sequencer;
            int delta = sprite.readValue(code, pc, false);
            int value = sprite.readValue(code, -1, false);
            boolean reset = sprite.readValue(code, -1, false) != 0;
            ds.setStep(delta, value != 0, ds.repeat);
            if (reset) {
                ds.restart();
            }
            sprite.stateFlags |= 1;
            if (ds.isDone()) {
                sprite.flags |= 4;
                return;
            }
            sprite.flags &= ~4;
            return;
        }

        case 18: {
            // Same destination rules as case 9, but the byte at pc is read without advancing.
            int value = sprite.sequencer.currentValue();
            byte dst = code[pc];
            if (dst >= 0) {
                sprite.sectionIds[dst] = (short)value;
                return;
            }
            World.chunkData[-dst - 1] = (short)value;
            return;
        }

        case 19:
            return;

        case 20: {
            if (sprite.readValue(code, pc, false) != 0) {
                sprite.flags |= 8;
                return;
            }
            sprite.flags &= ~8;
            return;
        }

        case 21: {
            // The operand's sign picks the bits of sectionIds[21]: positive sets bit 2 and clears
            // bit 1, negative sets bit 1 and clears bit 2, and zero clears both, since -4 is ~3.
            int value = sprite.readValue(code, pc, true);
            if (value > 0) {
                sprite.sectionIds[21] = (short)(sprite.sectionIds[21] | 2);
                sprite.sectionIds[21] = (short)(sprite.sectionIds[21] & -2);
                if (sprite.sequencer != null) sprite.sequencer.setMode(0);
            } else if (value < 0) {
                sprite.sectionIds[21] = (short)(sprite.sectionIds[21] | 1);
                sprite.sectionIds[21] = (short)(sprite.sectionIds[21] & -3);
                if (sprite.sequencer != null) sprite.sequencer.setMode(2);
            } else {
                sprite.sectionIds[21] = (short)(sprite.sectionIds[21] & -4);
            }
            // When arg is the focused index, focus is set again so it picks up the change.
            if (World.focusIndex == arg) {
                World.setFocus(arg);
            }
            return;
        }

        case 22:
            return;

        case 23:
            // Writes the current position back through the setters.
            sprite.setX(sprite.getX());
            sprite.setY(sprite.getY());
            return;

        case 24:
            // Whole coordinates are shifted into the 8-bit fixed-point form that getX and getY
            // return.
            sprite.setX(sprite.readWord(code, pc, true) << 8);
            sprite.setY(sprite.readWord(code, -1, true) << 8);
            return;

        case 25: {
            // The word is scaled by 4096/48, so 3 gives 12288/48 = 256, which is 1.0 in 8-bit
            // fixed point.
            int velX = (sprite.readWord(code, pc, true) << 8 << 4) / 48;
            sprite.flags &= ~0x1000;
            // Bit 0x80 is cleared only when bits 0x40 and 0x100 are both set.
            if ((sprite.stateFlags & 0x40) != 0 && (sprite.stateFlags & 0x100) != 0) {
                sprite.stateFlags &= ~0x80;
            }
            sprite.setSpeed(velX);
            return;
        }

        case 26:
            // From here most cases pass their operands to one handleOp method each, and cases that
            // only return do nothing.
            handleOp26(sprite, code, pc);
            return;

        case 27:
            handleOp27(sprite, code, pc);
            return;

        case 28:
            handleOp28(sprite, code, pc);
            return;

        case 29:
            handleOp29(sprite, code, pc);
            return;

        case 30:
            return;

        case 31:
            return;

        case 32:
            return;

        case 33:
            handleOp33(sprite, code, pc);
            return;

        case 34: {
            int velY = (sprite.readWord(code, pc, true) << 8 << 4) / 48;
            sprite.flags &= ~0x1000;
            sprite.setAngle(velY);
            return;
        }

        case 35:
            handleOp35(sprite, code, pc);
            return;

        case 36:
            sprite.setHeading((sprite.readWord(code, pc, true) << 8 << 4) / 48);
            return;

        case 37:
            handleOp37(sprite, code, pc);
            return;

        case 38:
            handleOp38(sprite);
            return;

        case 39:
            handleOp39(sprite, code, pc);
            return;

        case 40:
            handleOp40(sprite, code, pc);
            return;

        case 41:
            handleOp41(sprite, code, pc);
            return;

        case 42:
            handleOp42(arg, sprite, code, pc);
            return;

        case 43:
            handleOp43(arg, sprite, code, pc);
            return;

        case 44:
            handleOp44(arg, sprite, code, pc);
            return;

        case 45:
            handleOp45(code, pc);
            return;

        case 46:
            handleOp46(sprite, code, pc);
            return;

        case 47:
            handleOp47(sprite, code, pc);
            return;

        case 48:
            handleOp48(sprite, code, pc);
            return;

        case 49:
            handleOp49(sprite, code, pc);
            return;

        case 50:
            handleOp50(sprite, code, pc);
            return;

        case 51:
            handleOp51(sprite, code, pc);
            return;

        case 52:
            handleOp52(sprite, code, pc);
            return;

        case 53:
            handleOp53(sprite, code, pc);
            return;

        case 54:
            handleOp54(arg, sprite, code, pc);
            return;

        case 55:
            return;

        case 56:
            handleOp56(arg, sprite, code, pc);
            return;

        case 57:
            handleOp57(arg, sprite, code, pc);
            return;

        case 58:
            handleOp58(arg);
            return;

        case 59:
            return;

        case 60:
            handleOp60(sprite, code, pc);
            return;

        case 61:
            return;

        case 62:
            handleOp62();
            return;

        case 63:
            handleOp63(sprite, code, pc);
            return;

        case 64:
            return;

        case 65:
            handleOp65();
            return;

        case 66:
            handleOp66(sprite, code, pc);
            return;

        case 67:
            handleOp67(sprite, code, pc);
            return;

        case 68:
            handleOp68();
            return;

        case 69:
            handleOp69(sprite, code, pc);
            return;

        case 70:
            handleOp70(sprite, code, pc);
            return;

        case 71:
            return;

        case 72:
            handleOp72(sprite, code, pc);
            return;

        case 73:
            return;

        case 74:
            handleOp74(sprite, code, pc);
            return;

        case 75:
            return;

        case 76:
            return;

        case 77:
            return;

        case 78:
            return;

        case 79:
            handleOp79(sprite, code, pc);
            return;

        case 80:
            handleOp80(arg, sprite, code, pc);
            return;

        case 81:
            return;

        case 82:
            return;

        case 83:
            handleOp83(sprite, code, pc);
            return;

        case 84:
            handleOp84(arg);
            return;

        case 85:
            handleOp85(sprite, code, pc);
            return;

        case 86:
            handleOp86(sprite);
            return;

        case 87:
            handleOp87(sprite);
            return;

        case 88:
            handleOp88(arg, sprite, code, pc);
            return;

        case 89:
            handleOp89(sprite, code, pc);
            return;

        case 90:
            handleOp90(sprite, code, pc);
            return;

        case 91:
            handleOp91(arg);
            return;

        case 92:
            handleOp92();
            return;

        case 93:
            handleOp93(sprite, code, pc);
            break;

        // Opcodes outside 0..93 are ignored.
        default:
            break;
        }
    }

    /**
     * Resets the actor list and builds both sequencers with one step each; the first is started
     * and the second only reset.
     */
    public static void init() {
        elapsedTicks = 0;
        shortBuffer = new short[10];
        currentLayer = new Drawable((byte)0);
        currentLayer.addStep(2, 0);
        currentLayer.setStep(0, false, 0);
        currentLayer.start();
        secondarySequencer = new Drawable((byte)0);
        secondarySequencer.addStep(2, 0);
        secondarySequencer.setStep(1, false, 0);
        secondarySequencer.reset();
    }

    /**
     * Drops the actor list; init must run again before it is used.
     */
    public static void release() {
        shortBuffer = null;
    }

    /**
     * Sets the speed of the second sequencer, so init must have run first.
     */
    public static void scheduleDelay(int delay) {
        secondarySequencer.setSpeed(delay);
    }

    /**
     * For each listed actor, sectionIds[74] is the page and sectionIds[75] the mode; only mode 0
     * draws.
     */
    public static void updateSequences() {
        if (elapsedTicks > 0) {
            for (int i = 0; i < elapsedTicks; i++) {
                Sprite spriteObj = World.images[shortBuffer[i]];
                int lastPageIndex = pageIndex;
                pageIndex = spriteObj.sectionIds[74];
                int mode = spriteObj.sectionIds[75];
                switch (mode) {
                    case 0:
                        // A page higher than the last actor's, or the last call's, advances the
                        // second sequencer.
                        if (lastPageIndex < pageIndex) {
                            secondarySequencer.advance();
                        }
                        // Both sequencers draw at layer 23 plus gameLevel.
                        currentLayer.drawStep(23 + gameLevel, 15);
                        if (secondarySequencer.isFinished()) {
                            // A finished second sequencer is skipped for this actor and the loop
                            // moves on.
                            continue;
                        }
                        secondarySequencer.drawStep(23 + gameLevel, 15);
                        break;
                }
            }
        }
    }

    /**
     * Removes an index by shifting later entries down and shrinking the count.
     */
    public static void removeActor(int index) {
        for (int i = 0; i < elapsedTicks; i++) {
            if (shortBuffer[i] == index) {
                for (int j = i; j < elapsedTicks - 1; j++) {
                    shortBuffer[j] = shortBuffer[j + 1];
                }
                elapsedTicks--;
            }
        }
    }

    /**
     * Makes spriteIndex a child of targetIndex with the given depth; returns false when the target
     * is null, the sprite already has either link bit, or the target is already a child.
     */
    private static boolean linkActors(int spriteIndex, int targetIndex, int depth) {
        Sprite spriteObj = World.images[spriteIndex];
        Sprite targetSprite = World.images[targetIndex];
        if (targetSprite == null) {
            return false;
        }
        if ((spriteObj.flags & 0xc000000) != 0) {
            return false;
        }
        if ((targetSprite.flags & 0x8000000) != 0) {
            return false;
        }
        spriteObj.sectionIds[70] = (short)targetIndex;
        spriteObj.sectionIds[71] = (short)depth;
        // A parent's sectionIds[70] names its only child; a second child sets it to -1, so linking
        // A then B to P leaves P's field at A, then -1.
        if ((targetSprite.flags & 0x4000000) != 0) {
            targetSprite.sectionIds[70] = -1;
            targetSprite.sectionIds[71] = 0;
        } else {
            targetSprite.sectionIds[70] = (short)spriteIndex;
            targetSprite.sectionIds[71] = 0;
        }
        spriteObj.flags |= 0x8000000;
        targetSprite.flags |= 0x4000000;
        return true;
    }

    /**
     * Unlinks the child at index; -134217729 is ~0x8000000 and -67108865 is ~0x4000000.
     */
    public static void unlinkFromParent(int index) {
        Sprite spriteObj = World.images[index];
        if ((spriteObj.flags & 0x8000000) == 0) {
            return;
        }
        // The child's bit is cleared first so the count below leaves it out.
        spriteObj.flags &= -134217729;
        int parentIndex = spriteObj.sectionIds[70];
        Sprite parentSprite = World.images[parentIndex];
        // A non-negative field means this was the only child, so the parent loses its parent bit.
        if (parentSprite.sectionIds[70] >= 0) {
            parentSprite.flags &= -67108865;
            return;
        }
        // With several children, counting those left shows whether one remains; for P with
        // children A and B, removing A finds only B and points P's field at B.
        int childCount = 0;
        int lastIndex = -1;
        for (int i = 0; i < World.spriteCount; i++) {
            Sprite s = World.images[i];
            if (s == null || (s.flags & 0x8000000) == 0 || s.sectionIds[70] != parentIndex) continue;
            childCount++;
            lastIndex = i;
        }
        if (childCount == 1) {
            parentSprite.sectionIds[70] = (short)lastIndex;
            parentSprite.sectionIds[71] = 0;
        }
    }

    /**
     * Clears the parent bit at index and the child bit of its children, leaving their
     * sectionIds[70] unchanged.
     */
    public static void clearLinkFlags(int index) {
        Sprite spriteObj = World.images[index];
        if ((spriteObj.flags & 0x4000000) == 0) {
            return;
        }
        spriteObj.flags &= -67108865;
        // A non-negative field names the single child directly; -1 means a scan for every child
        // pointing at index.
        if (spriteObj.sectionIds[70] >= 0) {
            int parentIndex = spriteObj.sectionIds[70];
            World.images[parentIndex].flags &= -134217729;
        } else {
            for (int i = 0; i < World.spriteCount; i++) {
                Sprite s = World.images[i];
                if (s != null && (s.flags & 0x8000000) != 0 && index == s.sectionIds[70]) {
                    s.flags &= -134217729;
                }
            }
        }
    }

    /**
     * A non-negative sectionIds[70] nudges the one sprite it names; otherwise every active actor
     * whose sectionIds[70] equals minIdx and that has the child bit is nudged by x and y.
     */
    public static void moveLinkedActors(Sprite source, int minIdx, int x, int y) {
        int major = source.sectionIds[70];
        if (major >= 0) {
            Sprite linkedSprite = World.images[major];
            if (linkedSprite != null) {
                nudgeSprite(linkedSprite, major, x, y);
            }
        } else {
            for (int i = 0; i < World.activeCount; i++) {
                short actorIndex = World.values[i];
                Sprite actor = World.images[actorIndex];
                if (actor == null || (actor.flags & 0x8000000) == 0 || actor.sectionIds[70] != minIdx) continue;
                nudgeSprite(actor, actorIndex, x, y);
            }
        }
    }

}
