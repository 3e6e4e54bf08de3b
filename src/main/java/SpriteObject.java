/**
 * Holds one sprite's state in a short array of slots sized by the kind from Display2.dataBuffer,
 * with 32-bit fixed-point values split across pairs of slots, and steps its movement per frame.
 * advance integrates rates over deltaMs, then applies target approach, tile back-and-forth paths,
 * and tile, sprite, screen and map checks through Display2 and TileCollisionMap, before storing
 * the new position and rates. Outcomes are reported as bits that markFlag sets in a byte bitmap;
 * swapFlags exchanges that bitmap with altFlagBits and clearFlags zeroes it. readValue,
 * readByteOperand and readShortOperand decode operands from byte arrays, either literals or sprite
 * slots and global SpriteManager.flags, through the static readPos cursor shared by every
 * instance.
 */
public final class SpriteObject {
    /**
     * This cursor is shared by readByteOperand and readShortOperand. A start below zero continues
     * from it, so decoding one operand stream must not interleave with another, even one from a
     * different sprite.
     */
    public static int readPos;
    public int id;
    public int stateFlags;
    public int moveFlags;
    /**
     * Second event bitmap, exchanged with flagBits by swapFlags. The swap zeroes neither buffer.
     */
    public byte[] altFlagBits;
    public byte[] extraBytes;
    public int slot;
    public int pathMode;
    public Metrics context;
    public int rank;
    /**
     * data[0] is the kind that selected the array length; kinds 2 and up use slots up to 80 in
     * advance. The array stays null when Display2.dataBuffer gives a negative kind.
     */
    public short[] data;
    short[] tableA;
    byte[] tableB;
    short[] tableC;
    byte[] tableD;
    short[] tableE;
    byte[] tableF;
    short[] tableG;
    byte[] tableH;
    /**
     * Bitmap written by markFlag, one bit per flag number and eight flags per byte.
     */
    private byte[] flagBits;

    public SpriteObject(int type) {
        this.id = type;
        this.stateFlags = 19;
        this.moveFlags = 0;
        int slotsType;
        // A negative entry leaves data null, and advance then returns at once.
        if ((slotsType = Display2.dataBuffer[type]) >= 0) {
            this.data = new short[Display2.itemTypes[slotsType]];
            this.data[0] = (short) slotsType;
            this.data[1] = -1;
            if (slotsType > 0) {
                // Slot 10 exists only for kinds above zero, so itemTypes for those kinds must
                // exceed 10.
                this.data[10] = -1;
            }
            if (slotsType >= 2) {
                // Slot 48 holds the index of a supporting sprite, -1 meaning none; itemTypes for
                // kind 2 and up must reach at least 81 because advance reads up to slot 80.
                this.data[48] = -1;
            }
        }
        // readValue reads extraBytes[slot], so slot must stay within 0..2.
        this.extraBytes = new byte[3];
        // markFlag writes byte index >> 3, so spriteKind must be larger than the highest flag
        // number shifted right by 3. advance marks up to 133, which needs at least 17 bytes (133
        // >> 3 = 16).
        this.altFlagBits = new byte[SpriteManager.spriteKind];
        this.flagBits = new byte[SpriteManager.spriteKind];
        // These rows are looked up once by id and kept as references; tableH is the same array for
        // every sprite.
        this.tableA = Display2.layerTiles[this.id];
        this.tableB = Display2.animationData[this.id];
        this.tableC = Display2.animData[this.id];
        this.tableD = Display2.animFrames[this.id];
        this.tableE = Display2.layerCollisions[this.id];
        this.tableF = Display2.layerFlags[this.id];
        this.tableG = Display2.levelData[this.id];
        this.tableH = Display2.objectData;
    }

    /**
     * For example, index 130 sets bit 2 (130 & 7) of byte 16 (130 >> 3). Any mark also sets bit 32
     * of stateFlags.
     */
    public final void markFlag(int index) {
        this.flagBits[index >> 3] |= 1 << (index & 7);
        this.stateFlags |= 32;
    }

    /**
     * Only the current flagBits are zeroed, over spriteKind bytes; altFlagBits keeps its contents.
     */
    public final void clearFlags() {
        for (int i = 0; i < SpriteManager.spriteKind; ) {
            this.flagBits[i] = 0;
            i++;
        }
    }

    /**
     * After a swap, marks go into the former altFlagBits, which still holds its old bits. Calling
     * clearFlags next starts it empty while the previous marks stay readable in altFlagBits.
     */
    public final void swapFlags() {
        byte[] temp = this.altFlagBits;
        this.altFlagBits = this.flagBits;
        this.flagBits = temp;
    }

    // Values are stored as two shorts: high half and low half of a fixed-point int.
    private int getVelocityX() {
        // With data[36] = 1 and data[38] = -32768 the result is 65536 | 32768 = 98304. The mask
        // stops the low half's sign from spreading into the high half.
        return this.data[36] << 16 | (this.data[38] & 65535);
    }

    private int getVelocityY() {
        return this.data[37] << 16 | (this.data[39] & 65535);
    }

    private int getDragX() {
        return this.data[40] << 16 | (this.data[41] & 65535);
    }

    private int getDragY() {
        return this.data[42] << 16 | (this.data[43] & 65535);
    }

    private int getAccelY() {
        return this.data[44] << 16 | (this.data[45] & 65535);
    }

    private int getMaxSpeedY() {
        return this.data[46] << 16 | (this.data[47] & 65535);
    }

    /**
     * The position is in 1/256 pixel units: readValue and advance shift it right by 8 for whole
     * pixels. data[11] = 2 with data[14] = -32768 gives 163840, which is pixel 640. The two halves
     * sit in slots 11 and 14, not in adjacent slots.
     */
    public final int getX() {
        return this.data[11] << 16 | (this.data[14] & 65535);
    }

    public final int getY() {
        return this.data[12] << 16 | (this.data[15] & 65535);
    }

    public final int getMinX() {
        return this.data[17] << 16 | (this.data[19] & 65535);
    }

    public final int getMinY() {
        return this.data[18] << 16 | (this.data[20] & 65535);
    }

    public final int getMaxX() {
        // advance stores the horizontal rate through setMaxX at the end of each step and reads it
        // back here as the starting rate of the next one.
        return this.data[22] << 16 | (this.data[25] & 65535);
    }

    private int getClampX() {
        // advance uses this value as the threshold for flag 130 and getSpanX as the threshold for
        // flag 131.
        return this.data[28] << 16 | (this.data[32] & 65535);
    }

    public final int getSpanX() {
        return this.data[29] << 16 | (this.data[33] & 65535);
    }

    public final int getMaxY() {
        // advance stores the vertical rate here, as setMaxX does for the horizontal one.
        return this.data[23] << 16 | (this.data[26] & 65535);
    }

    private int getClampY() {
        return this.data[30] << 16 | (this.data[34] & 65535);
    }

    private int getSpanY() {
        return this.data[31] << 16 | (this.data[35] & 65535);
    }

    public final void setVelocityX(int value) {
        // Splitting this way lets the matching getter rebuild the value exactly: the cast keeps 16
        // bits of each half, so 98304 stores 1 and -32768.
        this.data[36] = (short) (value >> 16);
        this.data[38] = (short) value;
    }

    public final void setVelocityY(int value) {
        this.data[37] = (short) (value >> 16);
        this.data[39] = (short) value;
    }

    public final void setDragX(int value) {
        this.data[40] = (short) (value >> 16);
        this.data[41] = (short) value;
    }

    public final void setX(int value) {
        this.data[11] = (short) (value >> 16);
        this.data[14] = (short) value;
    }

    public final void setY(int value) {
        this.data[12] = (short) (value >> 16);
        this.data[15] = (short) value;
    }

    public final void setMinX(int value) {
        this.data[17] = (short) (value >> 16);
        this.data[19] = (short) value;
    }

    public final void setMinY(int value) {
        this.data[18] = (short) (value >> 16);
        this.data[20] = (short) value;
    }

    public final void setMaxX(int value) {
        this.data[22] = (short) (value >> 16);
        this.data[25] = (short) value;
    }

    public final void setMaxY(int value) {
        this.data[23] = (short) (value >> 16);
        this.data[26] = (short) value;
    }

    // Negative offsets address global flags and special values, others address the data slots.
    public final int readValue(int offset) {
        // Offset -1 maps to flags[0] and -65 to flags[64]. Offsets -66 through -76 select the
        // cases below, and anything lower returns -1.
        if (offset < 0) {
            int index = (-offset) - 1;
            if (index < 65) return SpriteManager.flags[index];
            switch (index) {
                case 65:
                    return this.id;
                case 66:
                    return this.extraBytes[this.slot];
                case 67:
                    return this.context.sequenceId;
                case 68:
                    return this.context.slotIndex;
                case 69:
                    return this.context.currentFrame;
                case 70:
                    return this.context.isLooping() ? 1 : 0;
                case 71:
                    return 0;
                case 72:
                    return 80;
                case 73:
                    return -30;
                case 74:
                    return 0;
                case 75:
                    return 1;
                default:
                    return -1;
            }
        } else {
            // Each high-half slot returns its value shifted right by 8 and each low-half slot
            // returns the full value, so with getX() = 163840 offset 11 yields 640 and offset 14
            // yields 163840. Slots from 22 up pass through Display2.doubleValue. Any other offset
            // reads data directly and must be below data.length.
            switch (offset) {
                case 11:
                    return getX() >> 8;
                case 12:
                    return getY() >> 8;
                case 14:
                    return getX();
                case 15:
                    return getY();
                case 17:
                    return getMinX() >> 8;
                case 18:
                    return getMinY() >> 8;
                case 19:
                    return getMinX();
                case 20:
                    return getMinY();
                case 22:
                    return Display2.doubleValue(getMaxX() >> 8);
                case 23:
                    return Display2.doubleValue(getMaxY() >> 8);
                case 25:
                    return Display2.doubleValue(getMaxX());
                case 26:
                    return Display2.doubleValue(getMaxY());
                case 28:
                    return Display2.doubleValue(getClampX() >> 8);
                case 29:
                    return Display2.doubleValue(getSpanX() >> 8);
                case 30:
                    return Display2.doubleValue(getClampY() >> 8);
                case 31:
                    return Display2.doubleValue(getSpanY() >> 8);
                case 32:
                    return Display2.doubleValue(getClampX());
                case 33:
                    return Display2.doubleValue(getSpanX());
                case 34:
                    return Display2.doubleValue(getClampY());
                case 35:
                    return Display2.doubleValue(getSpanY());
                case 36:
                    return Display2.doubleValue(getVelocityX() >> 8);
                case 37:
                    return Display2.doubleValue(getVelocityY() >> 8);
                case 38:
                    return Display2.doubleValue(getVelocityX());
                case 39:
                    return Display2.doubleValue(getVelocityY());
                case 40:
                    return Display2.doubleValue(getDragX() >> 8);
                case 41:
                    return Display2.doubleValue(getDragX());
                case 42:
                    return Display2.doubleValue(getDragY() >> 8);
                case 43:
                    return Display2.doubleValue(getDragY());
                case 44:
                    return Display2.doubleValue(getAccelY() >> 8);
                case 45:
                    return Display2.doubleValue(getAccelY());
                case 46:
                    return Display2.doubleValue(getMaxSpeedY() >> 8);
                case 47:
                    return Display2.doubleValue(getMaxSpeedY());
                default:
                    return this.data[offset];
            }
        }
    }

    /**
     * Decodes one operand at readPos and moves the cursor on by one byte, or by two when the first
     * byte is -1. In that case the second byte, taken as signed, goes to readValue, so negative
     * values reach global flags and others reach data slots. A literal byte is taken unsigned
     * (0..254) and shifted by 127 when equated, giving -127..127: 0x80 gives 128, or 1 when
     * equated.
     */
    public final int readByteOperand(byte[] src, int start, boolean equated) {
        if (start >= 0) {
            readPos = start;
        }
        byte marker;
        if ((marker = src[readPos++]) == -1) {
            return readValue(src[readPos++]);
        }
        int value = marker & 255;
        if (equated) {
            return value - 127;
        }
        return value;
    }

    /**
     * Reads a big-endian two-byte literal. Only the pair 0xFF 0xFF forms -1, because the first
     * byte sign-extends before the shift; a third byte is then passed to readValue as an offset.
     * Otherwise the value is 0..65534 and is shifted by 32767 when equated, so bytes 0x80 0x00
     * give 32768, or 1 when equated.
     */
    public final int readShortOperand(byte[] src, int start, boolean equated) {
        if (start >= 0) {
            readPos = start;
        }
        int packed = src[readPos++] << 8;
        int combined;
        if ((combined = packed | (src[readPos++] & 255)) == -1) {
            return readValue(src[readPos++]);
        }
        int value = combined & 65535;
        if (equated) {
            return value - 32767;
        }
        return value;
    }

    /**
     * Steps movement by deltaMs milliseconds. Rates are per second in the same 1/256 pixel units
     * as the position, so each product with deltaMs is divided by 1000. index is compared with
     * SpriteManager.focusIndex and passed to the Display2 calls. Only kinds above zero move at
     * all, and rate integration needs kind 2 or more.
     */
    public final void advance(int index, int deltaMs) {
        if (this.data == null || this.data[0] <= 0) {
            return;
        }
        int curX = getX();
        int curY = getY();
        int newX = curX;
        int newY = curY;
        int rateX = 0;
        // Starting from the stored rate, the value read as velocity is added as a change per
        // second. For example, base 256, velocity 512 and deltaMs 500 give rateX 512.
        if (this.data[0] >= 2 && (this.moveFlags & 524288) == 0) {
            int baseX = getMaxX();
            int vel = getVelocityX();
            int drag = getDragX();
            int base = baseX;
            rateX = baseX + (vel * deltaMs) / 1000;
            // Drag pulls the rate toward zero but never across it. With drag 2000 and deltaMs 100
            // the step is 200, so a rate of 100 ends at 0 rather than -100.
            if (drag > 0) {
                if (rateX < 0) {
                    if ((rateX += (drag * deltaMs) / 1000) > 0) {
                        rateX = 0;
                    }
                } else if ((rateX -= (drag * deltaMs) / 1000) < 0) {
                    rateX = 0;
                }
            }
            int clampX = getClampX();
            int spanX = getSpanX();
            // Flag 130 marks a rate within plus or minus clampX, or one whose sign differs from
            // the starting rate (the XOR of opposite signs is negative). Flag 131 marks a
            // magnitude of at least spanX.
            if (((-clampX) <= rateX && rateX <= clampX) || (base ^ rateX) < 0) {
                markFlag(130);
            }
            if (rateX <= (-spanX) || spanX <= rateX) {
                markFlag(131);
            }
            int extra = 0;
            // A grounded sprite (sign bit of stateFlags) with a support index in data[48] adds
            // that sprite's stored rate, so the support carries it along. A support that is gone
            // from SpriteManager.sprites is dropped, and flag 124 marks the loss of ground.
            if ((this.stateFlags & Integer.MIN_VALUE) != 0 && this.data[48] >= 0) {
                SpriteObject neighbor;
                if ((neighbor = SpriteManager.sprites[this.data[48]]) != null) {
                    extra = neighbor.getMaxX();
                } else {
                    this.data[48] = -1;
                    // This clears the grounded state bit.
                    this.stateFlags &= Integer.MAX_VALUE;
                    markFlag(124);
                }
            }
            // The move uses the average of the old and new rates. Base 256, rateX 512, no carry
            // and deltaMs 500 give (384 * 500) / 1000 = 192, which is 0.75 pixel.
            newX = curX + ((((rateX + base) >> 1) + extra) * deltaMs) / 1000;
        }
        int rateY = 0;
        if (this.data[0] >= 2 && (this.moveFlags & 524288) == 0) {
            // Keeps the whole-pixel Y from before this step.
            this.data[49] = (short) (curY >> 8);
            int baseY = getMaxY();
            int vel = getVelocityY();
            int drag = getDragY();
            int base = baseY;
            rateY = baseY + (vel * deltaMs) / 1000;
            // With bit 1073741824 set, acceleration from getAccelY applies when the sprite is
            // airborne, or when it is grounded but already has vertical rate. It is only added
            // while the rate is below the maximum, or always when the maximum is zero, and a
            // positive maximum caps the result.
            if ((this.stateFlags & 1073741824) != 0 && (((this.stateFlags & Integer.MIN_VALUE) == 0) || rateY != 0)) {
                int maxSpeed = getMaxSpeedY();
                if (rateY < maxSpeed || maxSpeed == 0) {
                    rateY += (getAccelY() * deltaMs) / 1000;
                    if (maxSpeed > 0 && rateY > maxSpeed) {
                        rateY = maxSpeed;
                    }
                }
            }
            if (drag > 0) {
                if (rateY < 0) {
                    if ((rateY += (drag * deltaMs) / 1000) > 0) {
                        rateY = 0;
                    }
                } else if ((rateY -= (drag * deltaMs) / 1000) < 0) {
                    rateY = 0;
                }
            }
            int clampY = getClampY();
            int spanY = getSpanY();
            if (((-clampY) <= rateY && rateY <= clampY) || (base ^ rateY) < 0) {
                markFlag(132);
            }
            if (rateY <= (-spanY) || spanY <= rateY) {
                markFlag(133);
            }
            // Here the sum is halved after multiplying by deltaMs. Base 0, rateY 1000 and deltaMs
            // 20 give (20000 >> 1) / 1000 = 10.
            newY = curY + (((base + rateY) * deltaMs) >> 1) / 1000;
        }
        int layerDone = 0;
        // Target approach: an axis that would reach or pass the target in MinX or MinY this step
        // stops on it, with its rate zeroed. For example, curX 100, newX 160 and minX 150 end at
        // 150. Reaching both coordinates sets layerDone.
        if ((this.moveFlags & 262144) != 0) {
            int minX = getMinX();
            int minY = getMinY();
            if ((curX < minX && minX <= newX) || (newX <= minX && minX < curX)) {
                rateX = 0;
                newX = minX;
            }
            if ((curY < minY && minY <= newY) || (newY <= minY && minY < curY)) {
                rateY = 0;
                newY = minY;
            }
            if (newX == minX && newY == minY) {
                layerDone = 1;
            }
        }
        // Back-and-forth movement along a row or column of tiles.
        if ((this.stateFlags & 16384) != 0) {
            // Slots 74 to 80 hold the axis, column, row, step count, current step, direction (0
            // forward) and the milliseconds spent in the current tile.
            short axis = this.data[74];
            short col = this.data[75];
            short row = this.data[76];
            short frameCount = this.data[77];
            int step = this.data[78];
            short frameState = this.data[79];
            int progress;
            // Each time progress passes 1000 ms one step is taken. At the last step (frameCount -
            // 1) going forward, or at step 0 going back, the direction flips instead. Only one
            // step is taken per call, even when deltaMs exceeds 1000.
            if ((progress = this.data[80] + deltaMs) >= 1000) {
                progress -= 1000;
                if (frameState == 0) {
                    if (step == frameCount - 1) {
                        frameState = 1;
                    } else {
                        step++;
                    }
                } else if (step == 0) {
                    frameState = 0;
                } else {
                    step--;
                }
                this.data[78] = (short) step;
                this.data[79] = frameState;
            }
            this.data[80] = (short) progress;
            int tileW = Display2.getTileWidth();
            int tileHeight = Display2.getTileHeight();
            int targetX;
            int targetY;
            // Axis 0 moves along Y through tile row row+step at the column's centre; other axes
            // move along X through column col+step at the row's centre. With tile height 16, row
            // 2, step 1 and progress 250, forward gives 48 + 4 = 52 and backward gives 48 + 12 =
            // 60.
            if (axis == 0) {
                targetX = col * tileW + (tileW >> 1);
                int rowStart = (row + step) * tileHeight;
                if (frameState == 0) {
                    targetY = rowStart + tileHeight * progress / 1000;
                } else {
                    targetY = rowStart + (progress * -tileHeight / 1000 + tileHeight);
                }
            } else {
                int colStart = (col + step) * tileW;
                targetY = row * tileHeight + (tileHeight >> 1);
                if (frameState == 0) {
                    targetX = colStart + tileW * progress / 1000;
                } else {
                    targetX = colStart + (progress * -tileW / 1000 + tileW);
                }
            }
            // The pixel target replaces the integrated position, and the rates become the implied
            // speed per second. A zero deltaMs keeps the earlier rates and avoids dividing by
            // zero.
            newX = targetX << 8;
            newY = targetY << 8;
            if (deltaMs > 0) {
                rateX = (1000 * (newX - curX)) / deltaMs;
                rateY = (1000 * (newY - curY)) / deltaMs;
            }
        }
        // The active layer may be null; collision is checked for null before its own methods are
        // called below.
        TileCollisionMap collision = Display2.getActiveLayer();
        if ((this.moveFlags & 131072) != 0) {
            // Neighbours are pushed along the path of the sprite's box in whole pixels. The box is
            // offset from the position by data[6] and data[7] and is data[8] wide and data[9]
            // high.
            Display2.pushNeighbours(this, index, (curX >> 8) + this.data[6], (curY >> 8) + this.data[7], (newX >> 8) + this.data[6], (newY >> 8) + this.data[7], this.data[8], this.data[9], collision);
        }
        // The mask is the sum of the five bits tested inside this block: 65536, 262144, 524288,
        // 1048576 and 8388608.
        if ((this.stateFlags & 10289152) != 0) {
            short spX = this.data[6];
            short spY = this.data[7];
            short spW = this.data[8];
            short spH = this.data[9];
            int prevAbsX = (curX >> 8) + spX;
            int prevAbsY = (curY >> 8) + spY;
            int tgtAbsX = (newX >> 8) + spX;
            int tgtAbsY = (newY >> 8) + spY;
            // The unadjusted target is kept so the checks below can tell the direction of travel
            // and the end of the block can tell whether anything moved it.
            int origAbsX = tgtAbsX;
            int origAbsY = tgtAbsY;
            // Bumping from below is only tried while the sprite is not grounded.
            if ((this.stateFlags & 262144) != 0 && (this.stateFlags & Integer.MIN_VALUE) == 0) {
                tgtAbsY = Display2.bumpFromBelow(this, tgtAbsX, prevAbsY, spW, spH, tgtAbsY);
            }
            if ((this.stateFlags & 65536) != 0 && Display2.resolveCollision(this, index, prevAbsX, prevAbsY, spW, spH, tgtAbsX, tgtAbsY)) {
                tgtAbsX = Display2.hitX;
                tgtAbsY = Display2.hitY;
            }
            // 196608 is moveFlags bits 65536 and 131072; the wall push is skipped when either is
            // set, and a successful push stops horizontal rate.
            if ((this.stateFlags & 524288) != 0 && (this.moveFlags & 196608) == 0 && Display2.pushAgainstWall(this, prevAbsX, prevAbsY, spW, spH, tgtAbsX)) {
                tgtAbsX = Display2.pushedX;
                rateX = 0;
            }
            if ((this.stateFlags & 524288) != 0) {
                // landingY is seeded with the previous top, so oldY equals prevAbsY when nothing
                // updates it.
                Display2.landingY = prevAbsY;
                if (collision != null && collision.sweepHorizontal(this, prevAbsX, prevAbsY, spW, spH, tgtAbsX)) {
                    // A stop that would put the box back past its horizontal start only marks flag
                    // 85 and keeps the target. Otherwise the box stops at pushedX with flag 80,
                    // plus 82 when the unadjusted target lies right of the start, or 81 otherwise.
                    if ((tgtAbsX > prevAbsX && Display2.pushedX < prevAbsX) || (tgtAbsX < prevAbsX && Display2.pushedX > prevAbsX)) {
                        markFlag(85);
                    } else {
                        tgtAbsX = Display2.pushedX;
                        markFlag(80);
                        if (origAbsX > prevAbsX) {
                            markFlag(82);
                        } else {
                            markFlag(81);
                        }
                    }
                }
                // landingY is read after the horizontal sweep, which may update it.
                int oldY = Display2.landingY;
                // pathMode bits 0 and 1 run the screen check before vertical resolution; bits 2
                // and 3 run it after. Until bit 4194304 is set, the box is only tested for overlap
                // with the camera rectangle, and the first overlap marks flag 91 and sets that
                // bit. After that, clampMove runs with code 86, and when it returns true its hitX
                // and hitY replace the target.
                if ((this.stateFlags & 1048576) != 0 && (this.pathMode & 3) != 0) {
                    if ((this.stateFlags & 4194304) != 0) {
                        if (Display2.clampMove(this, tgtAbsX, tgtAbsY, spW, spH, Display2.cameraX, Display2.cameraY, Display2.screenWidth, Display2.screenHeight, 86, (this.stateFlags & 2097152) != 0, this.pathMode)) {
                            tgtAbsX = Display2.hitX;
                            tgtAbsY = Display2.hitY;
                        }
                    } else if (Display2.rectOverlap(tgtAbsX, tgtAbsY, spW, spH, Display2.cameraX, Display2.cameraY, Display2.screenWidth, Display2.screenHeight, (this.stateFlags & 2097152) != 0)) {
                        markFlag(91);
                        this.stateFlags |= 4194304;
                    }
                }
                // A grounded sprite with vertical rate leaves the ground, marking flag 124 and
                // dropping its support.
                if ((this.stateFlags & Integer.MIN_VALUE) != 0 && rateY != 0) {
                    this.stateFlags &= Integer.MAX_VALUE;
                    markFlag(124);
                    if (this.data[48] >= 0) {
                        this.data[48] = -1;
                    }
                }
                if ((this.stateFlags & Integer.MIN_VALUE) != 0) {
                    // Grounded sprites follow the floor; without a collision map no floor is found.
                    int probeL = collision != null ? collision.findSolidRow(tgtAbsX, oldY + spH) : -1;
                    int probeC = collision != null ? collision.findSolidRow(tgtAbsX + (spW >> 1), oldY + spH) : -1;
                    int probeR = collision != null ? collision.findSolidRow(tgtAbsX + spW, oldY + spH) : -1;
                    // Each gap is the distance from the box's bottom at the old Y to the solid row
                    // found. A probe of -1 yields a negative gap, which is why each test below
                    // also requires the probe to be non-negative.
                    int gapL = probeL - (oldY + spH);
                    int gapC = probeC - (oldY + spH);
                    int gapR = probeR - (oldY + spH);
                    if (this.data[48] >= 0 && SpriteManager.sprites[this.data[48]] == null) {
                        this.data[48] = -1;
                    }
                    if (this.data[48] >= 0) {
                        SpriteObject o;
                        // The supporting sprite was checked for null just above.
                        short oSpX = (o = SpriteManager.sprites[this.data[48]]).data[6];
                        short oSpY = o.data[7];
                        short oW = o.data[8];
                        int oX = (o.getX() >> 8) + oSpX;
                        int oY = (o.getY() >> 8) + oSpY;
                        // While the boxes overlap horizontally, the sprite sits one pixel above
                        // its support: a support top of 200 and a height of 32 give Y 167.
                        // Otherwise findHitSprite looks for another support. Its result is stored
                        // even when negative, and in that case ground is lost.
                        if (tgtAbsX <= oX + oW && tgtAbsX + spW >= oX) {
                            tgtAbsY = (oY - spH) - 1;
                        } else {
                            short foundObj;
                            if ((foundObj = Display2.findHitSprite(this, tgtAbsX, tgtAbsY, spW, spH)) < 0) {
                                this.stateFlags &= Integer.MAX_VALUE;
                                markFlag(124);
                            }
                            this.data[48] = foundObj;
                        }
                    } else {
                        // Snaps the bottom to a floor at most half a tile away, trying the centre,
                        // then the left, then the right probe. Tile height 16 allows a gap of up
                        // to 8, and a floor above the bottom gives a negative gap that also snaps.
                        // With no floor in reach the sprite loses ground (flag 124).
                        if (probeC >= 0 && gapC <= Display2.getTileHeight() >> 1) {
                            tgtAbsY = probeC - spH;
                        } else {
                            if (probeL >= 0 && gapL <= Display2.getTileHeight() >> 1) {
                                tgtAbsY = probeL - spH;
                            } else {
                                if (probeR >= 0 && gapR <= Display2.getTileHeight() >> 1) {
                                    tgtAbsY = probeR - spH;
                                } else {
                                    this.stateFlags &= Integer.MAX_VALUE;
                                    markFlag(124);
                                }
                            }
                        }
                    }
                } else {
                    // landingVelocity is seeded with rateY and taken back as the new rate when
                    // landOnPlatform succeeds.
                    Display2.landingVelocity = rateY;
                    if ((this.moveFlags & 196608) == 0 && Display2.landOnPlatform(this, tgtAbsX, oldY, spW, spH, tgtAbsY, collision)) {
                        tgtAbsY = Display2.landingY;
                        rateY = Display2.landingVelocity;
                    } else if (collision != null && collision.sweepVertical(this, tgtAbsX, oldY, spW, spH, tgtAbsY)) {
                        // As in the horizontal sweep, a stop back past the start only marks flag
                        // 85. Otherwise the box stops at landingY with vertical rate zero and flag
                        // 80. Moving down marks 84 and 125 and makes the sprite grounded; any
                        // other case marks 83.
                        if ((tgtAbsY > oldY && Display2.landingY < oldY) || (tgtAbsY < oldY && Display2.landingY > oldY)) {
                            markFlag(85);
                        } else {
                            tgtAbsY = Display2.landingY;
                            rateY = 0;
                            markFlag(80);
                            if (origAbsY > oldY) {
                                markFlag(84);
                                this.stateFlags |= Integer.MIN_VALUE;
                                markFlag(125);
                            } else {
                                markFlag(83);
                            }
                        }
                    }
                }
                if ((this.stateFlags & 1048576) != 0 && (this.pathMode & 12) != 0) {
                    if ((this.stateFlags & 4194304) != 0) {
                        if (Display2.clampMove(this, tgtAbsX, tgtAbsY, spW, spH, Display2.cameraX, Display2.cameraY, Display2.screenWidth, Display2.screenHeight, 86, (this.stateFlags & 2097152) != 0, this.pathMode)) {
                            tgtAbsX = Display2.hitX;
                            tgtAbsY = Display2.hitY;
                        }
                    } else if (Display2.rectOverlap(tgtAbsX, tgtAbsY, spW, spH, Display2.cameraX, Display2.cameraY, Display2.screenWidth, Display2.screenHeight, (this.stateFlags & 2097152) != 0)) {
                        markFlag(91);
                        this.stateFlags |= 4194304;
                    }
                }
            }
            if ((this.stateFlags & 8388608) != 0) {
                if ((this.stateFlags & 33554432) != 0) {
                    // The map check follows the screen pattern with the whole map rectangle, code
                    // 93, flag 98, bits 33554432 and 16777216, and all four pathMode bits (15).
                    if (Display2.clampMove(this, tgtAbsX, tgtAbsY, spW, spH, 0, 0, Display2.getMapWidth(), Display2.getMapHeight(), 93, (this.stateFlags & 16777216) != 0, 15)) {
                        tgtAbsX = Display2.hitX;
                        tgtAbsY = Display2.hitY;
                    }
                } else if (Display2.rectOverlap(tgtAbsX, tgtAbsY, spW, spH, 0, 0, Display2.getMapWidth(), Display2.getMapHeight(), (this.stateFlags & 16777216) != 0)) {
                    markFlag(98);
                    this.stateFlags |= 33554432;
                }
            }
            // Any adjustment is converted back to the fixed-point position without the box offset,
            // dropping the fraction: tgtAbsX 120 with spX 4 gives 116 << 8 = 29696. A finished
            // target approach keeps its own result. 12288 (bits 4096 and 8192) counts a collision
            // stop as done.
            if ((origAbsX != tgtAbsX || origAbsY != tgtAbsY) && layerDone == 0) {
                newX = (tgtAbsX - spX) << 8;
                newY = (tgtAbsY - spY) << 8;
                if ((this.stateFlags & 12288) != 0) {
                    layerDone = 1;
                }
            }
        }
        // -4097 and -8193 clear bits 4096 and 8192, each zeroing the matching stored rate. Unless
        // moveFlags bit 64 is set, target approach (bit 262144) ends and flag 126 is marked.
        if (layerDone != 0) {
            if ((this.stateFlags & 4096) != 0) {
                this.stateFlags &= -4097;
                setMaxX(0);
            }
            if ((this.stateFlags & 8192) != 0) {
                this.stateFlags &= -8193;
                setMaxY(0);
            }
            if ((this.moveFlags & 64) == 0) {
                this.moveFlags &= -262145;
                markFlag(126);
            }
        }
        // These rates become the starting rates of the next call.
        if (this.data[0] >= 2) {
            setMaxX(rateX);
            setMaxY(rateY);
        }
        int newAbsX = newX >> 8;
        int newAbsY = newY >> 8;
        if ((this.stateFlags & 67108864) != 0) {
            // Linked movement gets the whole-pixel displacement, computed from the old position
            // before setX and setY overwrite it.
            Display2.moveLinked(this, index, newAbsX - (curX >> 8), newAbsY - (curY >> 8));
        }
        setX(newX);
        setY(newY);
        // The focused sprite scrolls the view to its new pixel position.
        if (index == SpriteManager.focusIndex) {
            Display2.setScroll(newAbsX, newAbsY);
        }
        Slot entry;
        // Entry 1 of the context fires an event when its startFrame matches the current tile, at
        // most once per startFrame because data[63] records the last one fired. data[61] holds the
        // event type, and 0 disables it. data[63] is only updated when markOverlaps returns true,
        // so a miss is tried again on the next call.
        if ((this.stateFlags & 131072) != 0 && (entry = this.context.findEntry(1)) != null && entry.startFrame >= 0 && entry.startFrame == this.context.getCurrentTile() && entry.startFrame != this.data[63]) {
            short eventType;
            if ((eventType = this.data[61]) != 0 && Display2.markOverlaps(this, index, eventType, (getX() >> 8) + entry.endFrame, (getY() >> 8) + entry.offsetX, entry.offsetY, entry.delay)) {
                this.data[63] = (short) entry.startFrame;
            }
        }
    }
}
