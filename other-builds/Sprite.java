/**
 * Holds one actor's state: a short array whose length depends on the actor's type level,
 * double-buffered event bit sets, flag words and references to per-type tables. Fixed-point ints
 * are split across two attrs slots and carry 8 fraction bits, so shifting right by 8 gives pixels.
 * setEvent raises events into nextEventBits, and swapEventBits makes them the readable eventBits.
 * moveStep integrates speed over elapsed/1000, runs homing, path and collision passes in pixel
 * space, then writes back position and speed. resolveValue, readByte and readShort decode script
 * operands through the static readPos cursor, which every instance shares.
 */
public class Sprite {
    /**
     * Indexes SpriteDataLoader.types and every per-type table the constructor fetches.
     */
    public int typeId;
    public int pendingState;
    /**
     * Bit set: setEvent sets bit 32, the sign bit marks the actor as grounded or carried in
     * moveStep, and other bits switch moveStep's passes on and off.
     */
    public int stateFlags;
    /**
     * Bit set: 524288 skips speed integration, 262144 turns on homing to the boundMin point,
     * 131072 calls pushApart, and 64 routes arrival to stopHomingLegacy.
     */
    public int optionFlags;
    /**
     * Slot 0 holds the type level, which decides which accessors may be used: level 1 allows
     * position, level 2 allows motion. Null when the type entry is negative.
     */
    public short[] attrs;
    /**
     * Three bytes, read by resolveValue key 66 at scratchIndex.
     */
    public byte[] scratch;
    /**
     * Readable event bit set, one bit per event number; it is filled only by swapping with
     * nextEventBits.
     */
    public byte[] eventBits;
    /**
     * Write-side event bit set that setEvent fills during a tick.
     */
    public byte[] nextEventBits;
    /**
     * Low four bits, set by setCollisionMode. moveStep tests bits 0-1 (mask 3) for the horizontal
     * screen clamp and bits 2-3 (mask 12) for the vertical one.
     */
    public int collisionMask;
    public SpriteAnimator scene;
    public int scratchIndex;
    /**
     * Static, so every Sprite shares one read cursor. Calls with a negative pos continue where the
     * last read stopped.
     */
    public static int readPos;
    /**
     * These hold references to the loader's shared per-type arrays; in Java an array assignment
     * does not copy, so writes through them reach every actor of the same type.
     */
    short[] frameTable;
    byte[] sequenceTable;
    short[] stepTable;
    byte[] directionTable;
    short[] rateTable;
    byte[] sizeTable;
    short[] offsetTable;
    byte[] lookupTable;


    public Sprite(int typeId) {
        this.typeId = typeId;
        this.stateFlags = 19;
        this.optionFlags = 0;
        // A negative type leaves attrs null, so moveStep skips all movement for this actor.
        byte type = SpriteDataLoader.types[typeId];
        if (type >= 0) {
            // Length comes from attrCounts: type 1 gets 17 slots, so index 10 exists; type 2 gets
            // 50, so index 48 exists. Each guarded write therefore stays in range.
            this.attrs = new short[SpriteTables.attrCounts[type]];
            this.attrs[0] = (short) type;
            this.attrs[1] = -1;
            if (type >= 1) {
                this.attrs[10] = -1;
            }
            if (type >= 2) {
                // Slot 48 holds a carrier actor index; -1 means no carrier.
                this.attrs[48] = -1;
            }
        }
        this.scratch = new byte[3];
        // Both buffers are sized from stateCounter at construction time, so an event number must
        // stay below stateCounter * 8.
        this.eventBits = new byte[ActorLayerManager.stateCounter];
        this.nextEventBits = new byte[ActorLayerManager.stateCounter];
        this.frameTable = SpriteDataLoader.segmentLengths[this.typeId];
        this.sequenceTable = SpriteDataLoader.segmentData[this.typeId];
        this.stepTable = SpriteDataLoader.pixelMarks[this.typeId];
        this.directionTable = SpriteDataLoader.markBytes[this.typeId];
        this.rateTable = SpriteDataLoader.pixelOffsets[this.typeId];
        this.sizeTable = SpriteDataLoader.pixelBytes[this.typeId];
        this.offsetTable = SpriteDataLoader.pixelValues[this.typeId];
        this.lookupTable = SpriteDataLoader.paletteBytes;
    }

    /**
     * Event n sets bit n & 7 of byte n >> 3; for example, 130 sets bit 2 of byte 16. The event
     * becomes visible in eventBits only after swapEventBits.
     */
    public void setEvent(int event) {
        byte[] bits = this.nextEventBits;
        int slot = event >> 3;
        bits[slot] = (byte) (bits[slot] | (1 << (event & 7)));
        this.stateFlags |= 32;
    }

    /**
     * Zeroes only the write buffer. eventBits and stateFlags bit 32 stay as they are.
     */
    public void clearEventBits() {
        for (int i = 0; i < ActorLayerManager.stateCounter; i++) {
            this.nextEventBits[i] = 0;
        }
    }

    /**
     * Exchanges the references without copying, so after a swap nextEventBits still holds the
     * older bits until clearEventBits runs.
     */
    public void swapEventBits() {
        byte[] bits = this.eventBits;
        this.eventBits = this.nextEventBits;
        this.nextEventBits = bits;
    }

    // Fixed-point values are stored as a high and a low short in attrs.
    public int getVelocityX() {
        // Requires level 2, the lowest level whose array (50 slots) reaches index 47.
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        // The low half is masked so a negative short doesn't sign-extend over the high half. For
        // example, attrs[36]=1 and attrs[38]=-1 give 65536|65535 = 131071.
        return (this.attrs[36] << 16) | (this.attrs[38] & 65535);
    }

    public int getVelocityY() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[37] << 16) | (this.attrs[39] & 65535);
    }

    public int getAccelX() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[40] << 16) | (this.attrs[41] & 65535);
    }

    public int getAccelY() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[42] << 16) | (this.attrs[43] & 65535);
    }

    public int getMaxSpeed() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[44] << 16) | (this.attrs[45] & 65535);
    }

    public int getSpeedCap() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[46] << 16) | (this.attrs[47] & 65535);
    }

    public int getPosX() {
        // Level 1 is enough here because slots 11 to 15 fit in the 17-slot array. The two halves
        // sit three slots apart, not side by side.
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 1, "");
        return (this.attrs[11] << 16) | (this.attrs[14] & 65535);
    }

    public int getPosY() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 1, "");
        return (this.attrs[12] << 16) | (this.attrs[15] & 65535);
    }

    public int getBoundMinX() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[17] << 16) | (this.attrs[19] & 65535);
    }

    public int getBoundMinY() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[18] << 16) | (this.attrs[20] & 65535);
    }

    public int getTargetX() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[22] << 16) | (this.attrs[25] & 65535);
    }

    public int getLimitX() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[28] << 16) | (this.attrs[32] & 65535);
    }

    public int getLimitY() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[29] << 16) | (this.attrs[33] & 65535);
    }

    public int getTargetY() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[23] << 16) | (this.attrs[26] & 65535);
    }

    public int getBoundX() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[30] << 16) | (this.attrs[34] & 65535);
    }

    public int getBoundY() {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        return (this.attrs[31] << 16) | (this.attrs[35] & 65535);
    }

    public void setVelocityX(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        // The arithmetic shift and the short casts round-trip exactly with the getter: -1 stores
        // -1 in both halves, and the getter rebuilds (-1 << 16) | 65535 = -1.
        this.attrs[36] = (short) (value >> 16);
        this.attrs[38] = (short) (value & 65535);
    }

    public void setVelocityY(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[37] = (short) (value >> 16);
        this.attrs[39] = (short) (value & 65535);
    }

    public void setAccelX(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[40] = (short) (value >> 16);
        this.attrs[41] = (short) (value & 65535);
    }

    public void setAccelY(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[42] = (short) (value >> 16);
        this.attrs[43] = (short) (value & 65535);
    }

    public void setMaxSpeed(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[44] = (short) (value >> 16);
        this.attrs[45] = (short) (value & 65535);
    }

    public void setSpeedCap(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[46] = (short) (value >> 16);
        this.attrs[47] = (short) (value & 65535);
    }

    public void setPosX(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 1, "");
        this.attrs[11] = (short) (value >> 16);
        this.attrs[14] = (short) (value & 65535);
    }

    public void setPosY(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 1, "");
        this.attrs[12] = (short) (value >> 16);
        this.attrs[15] = (short) (value & 65535);
    }

    public void setBoundMinX(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[17] = (short) (value >> 16);
        this.attrs[19] = (short) (value & 65535);
    }

    public void setBoundMinY(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[18] = (short) (value >> 16);
        this.attrs[20] = (short) (value & 65535);
    }

    public void setTargetX(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[22] = (short) (value >> 16);
        this.attrs[25] = (short) (value & 65535);
    }

    public void setLimitX(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[28] = (short) (value >> 16);
        this.attrs[32] = (short) (value & 65535);
    }

    public void setLimitY(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[29] = (short) (value >> 16);
        this.attrs[33] = (short) (value & 65535);
    }

    public void setTargetY(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[23] = (short) (value >> 16);
        this.attrs[26] = (short) (value & 65535);
    }

    public void setBoundX(int value) {
        CollisionSystem.logMessage(this.attrs != null && this.attrs[0] >= 2, "");
        this.attrs[30] = (short) (value >> 16);
        this.attrs[34] = (short) (value & 65535);
    }

    public void setCollisionMode(int mode) {
        // -1 selects all four bits (15); any other mode sets one bit, for example 2 gives 4.
        this.collisionMask = mode == -1 ? 15 : 1 << mode;
    }


    // Negative keys select global or scene values, non-negative keys select attributes.
    public int resolveValue(int index) {
        if (index < 0) {
            // Maps -1 to key 0 and -66 to key 65, so keys 0 to 64 read bucketFlags and keys 65 to
            // 75 read actor or scene values.
            int key = -index - 1;
            if (key < 65) {
                return ActorLayerManager.bucketFlags[key];
            }
            switch (key) {
                case 65:
                    return this.typeId;
                case 66:
                    return this.scratch[this.scratchIndex];
                case 67:
                    return this.scene.setId;
                case 68:
                    return this.scene.variantId;
                case 69:
                    return this.scene.sequence;
                case 70:
                    return this.scene.isLooping() ? 1 : 0;
                case 71:
                    return 1;
                case 72:
                    return 30;
                case 73:
                    return 0;
                case 74:
                    return 1;
                case 75:
                    return 1;
                // Keys above 75 return -1.
                default:
                    return -1;
            }
        }
        // A high-half slot returns whole pixels (value >> 8) and a low-half slot returns the full
        // fixed value. For example, posX 4736 gives 18 for index 11 and 4736 for index 14. Motion
        // slots also go through scaleUp; position and boundMin slots do not.
        switch (index) {
            case 11:
                return getPosX() >> 8;
            case 12:
                return getPosY() >> 8;
            case 14:
                return getPosX();
            case 15:
                return getPosY();
            case 17:
                return getBoundMinX() >> 8;
            case 18:
                return getBoundMinY() >> 8;
            case 19:
                return getBoundMinX();
            case 20:
                return getBoundMinY();
            case 22:
                return CollisionSystem.scaleUp(getTargetX() >> 8);
            case 23:
                return CollisionSystem.scaleUp(getTargetY() >> 8);
            case 25:
                return CollisionSystem.scaleUp(getTargetX());
            case 26:
                return CollisionSystem.scaleUp(getTargetY());
            case 28:
                return CollisionSystem.scaleUp(getLimitX() >> 8);
            case 29:
                return CollisionSystem.scaleUp(getLimitY() >> 8);
            case 30:
                return CollisionSystem.scaleUp(getBoundX() >> 8);
            case 31:
                return CollisionSystem.scaleUp(getBoundY() >> 8);
            case 32:
                return CollisionSystem.scaleUp(getLimitX());
            case 33:
                return CollisionSystem.scaleUp(getLimitY());
            case 34:
                return CollisionSystem.scaleUp(getBoundX());
            case 35:
                return CollisionSystem.scaleUp(getBoundY());
            case 36:
                return CollisionSystem.scaleUp(getVelocityX() >> 8);
            case 37:
                return CollisionSystem.scaleUp(getVelocityY() >> 8);
            case 38:
                return CollisionSystem.scaleUp(getVelocityX());
            case 39:
                return CollisionSystem.scaleUp(getVelocityY());
            case 40:
                return CollisionSystem.scaleUp(getAccelX() >> 8);
            case 41:
                return CollisionSystem.scaleUp(getAccelX());
            case 42:
                return CollisionSystem.scaleUp(getAccelY() >> 8);
            case 43:
                return CollisionSystem.scaleUp(getAccelY());
            case 44:
                return CollisionSystem.scaleUp(getMaxSpeed() >> 8);
            case 45:
                return CollisionSystem.scaleUp(getMaxSpeed());
            case 46:
                return CollisionSystem.scaleUp(getSpeedCap() >> 8);
            case 47:
                return CollisionSystem.scaleUp(getSpeedCap());
            default:
                // Every other index returns the raw short, including slot 0, the type level.
                return this.attrs[index];
        }
    }


    // A byte of -1 means the next byte is a key passed to resolveValue.
    public int readByte(byte[] data, int pos, boolean signed) {
        // Passing -1 keeps reading from the shared cursor, so callers can walk an operand stream
        // call by call.
        if (pos >= 0) {
            readPos = pos;
        }
        byte b = data[readPos++];
        if (b == -1) {
            // The escape uses two bytes, and the key byte stays signed: bytes FF FE give key -2,
            // which reads bucketFlags[1]. Escaped values are never biased.
            return resolveValue(data[readPos++]);
        }
        int value = b & 255;
        // Signed mode subtracts 127, so 0 becomes -127, 127 becomes 0 and 255 becomes 128.
        return signed ? value - 127 : value;
    }


    // A short of -1 means the next byte is a key passed to resolveValue.
    public int readShort(byte[] data, int pos, boolean signed) {
        if (pos >= 0) {
            readPos = pos;
        }
        // Big-endian. The high byte is sign-extended, so raw equals -1 only when both bytes are
        // FF; then a third byte supplies the key.
        int high = data[readPos++] << 8;
        int raw = (data[readPos++] & 255) | high;
        if (raw == -1) {
            return resolveValue(data[readPos++]);
        }
        int value = raw & 65535;
        // Bytes 80 00 give raw -32768, masked to 32768, and signed mode returns 1.
        return signed ? value - 32767 : value;
    }


    /**
     * Computes a new fixed-point position, lets collision passes move the pixel hitbox, and stores
     * the final speed in the target slots, which the next call reads back as the previous speed.
     */
    public void moveStep(int index, int elapsed) {
        if (this.attrs != null && this.attrs[0] >= 1) {
            int posX = getPosX();
            int posY = getPosY();
            int newX = posX;
            int newY = posY;
            int speedX = 0;
            // Both speed-integration blocks need level 2 and optionFlags bit 524288 clear;
            // otherwise the speed stays 0.
            if (this.attrs[0] >= 2 && (this.optionFlags & 524288) == 0) {
                int targetX = getTargetX();
                int velocityX = getVelocityX();
                int accelX = getAccelX();
                int oldSpeedX = targetX;
                // Velocity is added per 1000 elapsed units: speed 512, velocity 2000 and elapsed
                // 100 give 712.
                speedX = targetX + elapsed * velocityX / 1000;
                // A positive accel pulls speed toward zero and clamps at zero, so it never flips
                // the sign. Speed 100, accel 2000 and elapsed 100 give 0.
                if (accelX > 0) {
                    if (speedX < 0) {
                        speedX += elapsed * accelX / 1000;
                        if (speedX > 0) {
                            speedX = 0;
                        }
                    } else {
                        speedX -= elapsed * accelX / 1000;
                        if (speedX < 0) {
                            speedX = 0;
                        }
                    }
                }
                int limitX = getLimitX();
                int limitY = getLimitY();
                // Event 130 fires when speed is within ±limitX or its sign differs from the
                // previous speed; event 131 fires when its size reaches limitY.
                if ((-limitX <= speedX && speedX <= limitX) || (oldSpeedX ^ speedX) < 0) {
                    setEvent(130);
                }
                if (speedX <= -limitY || limitY <= speedX) {
                    setEvent(131);
                }
                int carrierSpeedX = 0;
                // A grounded actor with a carrier adds the carrier's stored speed. If the carrier
                // slot is empty, the actor detaches: the index is cleared, the ground bit is
                // cleared and event 124 is raised.
                if ((this.stateFlags & Integer.MIN_VALUE) != 0 && this.attrs[48] >= 0) {
                    Sprite carrier = ActorLayerManager.actors[this.attrs[48]];
                    if (carrier != null) {
                        carrierSpeedX = carrier.getTargetX();
                    } else {
                        this.attrs[48] = -1;
                        this.stateFlags &= Integer.MAX_VALUE;
                        setEvent(124);
                    }
                }
                // Averages the old and new speed: 512 and 712 average 612, which over elapsed 100
                // moves 61 units, under a quarter pixel.
                newX += elapsed * (((speedX + oldSpeedX) >> 1) + carrierSpeedX) / 1000;
            }
            int speedY = 0;
            if (this.attrs[0] >= 2 && (this.optionFlags & 524288) == 0) {
                // Saves the pixel Y from before this step.
                this.attrs[49] = (short) (posY >> 8);
                int targetY = getTargetY();
                int velocityY = getVelocityY();
                int accelY = getAccelY();
                int oldSpeedY = targetY;
                speedY = targetY + elapsed * velocityY / 1000;
                // Adds maxSpeed per 1000 elapsed when bit 1073741824 is set, unless the actor is
                // grounded and not moving vertically. A cap of 0 means no cap: cap 1000, speed
                // 950, maxSpeed 1000 and elapsed 100 give 1050, clamped to 1000.
                if ((this.stateFlags & 1073741824) != 0 && ((this.stateFlags & Integer.MIN_VALUE) == 0 || speedY != 0)) {
                    int speedCap = getSpeedCap();
                    if (speedY < speedCap || speedCap == 0) {
                        int maxSpeed = getMaxSpeed();
                        speedY += elapsed * maxSpeed / 1000;
                        if (speedCap > 0 && speedY > speedCap) {
                            speedY = speedCap;
                        }
                    }
                }
                if (accelY > 0) {
                    if (speedY < 0) {
                        speedY += elapsed * accelY / 1000;
                        if (speedY > 0) {
                            speedY = 0;
                        }
                    } else {
                        speedY -= elapsed * accelY / 1000;
                        if (speedY < 0) {
                            speedY = 0;
                        }
                    }
                }
                int boundX = getBoundX();
                int boundY = getBoundY();
                // The vertical counterparts of events 130 and 131, using the boundX and boundY
                // limits.
                if ((-boundX <= speedY && speedY <= boundX) || (oldSpeedY ^ speedY) < 0) {
                    setEvent(132);
                }
                if (speedY <= -boundY || boundY <= speedY) {
                    setEvent(133);
                }
                // Multiplies before halving, unlike the X axis, so rounding differs: old 0, new
                // 200 and elapsed 100 give 10000 / 1000 = 10.
                newY += (((oldSpeedY + speedY) * elapsed) >> 1) / 1000;
            }
            boolean arrived = false;
            // Homing: when the step reaches or crosses the boundMin coordinate on an axis, the
            // position snaps to it and that axis's speed becomes 0. posX 900, target 1000 and newX
            // 1100 snap to 1000.
            if ((this.optionFlags & 262144) != 0) {
                int boundMinX = getBoundMinX();
                int boundMinY = getBoundMinY();
                if ((posX < boundMinX && boundMinX <= newX) || (newX <= boundMinX && boundMinX < posX)) {
                    speedX = 0;
                    newX = boundMinX;
                }
                if ((posY < boundMinY && boundMinY <= newY) || (newY <= boundMinY && boundMinY < posY)) {
                    speedY = 0;
                    newY = boundMinY;
                }
                if (newX == boundMinX && newY == boundMinY) {
                    arrived = true;
                }
            }
            // Back-and-forth movement along a row or column of cells.
            if ((this.stateFlags & 16384) != 0) {
                // Path state lives in slots 74 to 80. Index 80 needs 81 slots, which only the last
                // attrCounts entry provides.
                short axis = this.attrs[74];
                short cellColumn = this.attrs[75];
                short cellRow = this.attrs[76];
                short pathLength = this.attrs[77];
                int step = this.attrs[78];
                short direction = this.attrs[79];
                // At most one cell advances per call, and the extra progress above 1000 carries
                // over. At an end the direction flips without moving: with length 3 the steps run
                // 0, 1, 2, flip, 1, 0, flip.
                int progress = this.attrs[80] + elapsed;
                if (progress >= 1000) {
                    progress -= 1000;
                    if (direction == 0) {
                        if (step == pathLength - 1) {
                            direction = 1;
                        } else {
                            step++;
                        }
                    } else if (step == 0) {
                        direction = 0;
                    } else {
                        step--;
                    }
                    this.attrs[78] = (short) step;
                    this.attrs[79] = direction;
                }
                this.attrs[80] = (short) progress;
                int cellWidth = LevelManager.getCellWidth();
                int cellHeight = LevelManager.getCellHeight();
                int pathX;
                int pathY;
                // Axis 0 runs down a column, centred horizontally. Direction 1 moves from the
                // cell's far edge back to its base, so stepping backward stays continuous.
                if (axis == 0) {
                    pathX = cellColumn * cellWidth + (cellWidth >> 1);
                    int base = (cellRow + step) * cellHeight;
                    if (direction == 0) {
                        pathY = base + cellHeight * progress / 1000;
                    } else {
                        pathY = base + (progress * -cellHeight / 1000 + cellHeight);
                    }
                } else {
                    int base = (cellColumn + step) * cellWidth;
                    pathY = cellRow * cellHeight + (cellHeight >> 1);
                    if (direction == 0) {
                        pathX = base + cellWidth * progress / 1000;
                    } else {
                        pathX = base + (progress * -cellWidth / 1000 + cellWidth);
                    }
                }
                newX = pathX << 8;
                newY = pathY << 8;
                if (elapsed > 0) {
                    // Derives speed from the displacement so the stored speed matches path motion:
                    // 256 units over elapsed 100 gives 2560.
                    speedX = 1000 * (newX - posX) / elapsed;
                    speedY = 1000 * (newY - posY) / elapsed;
                }
            }
            TileMap scrollLayer = LevelManager.getScrollLayer();
            if ((this.optionFlags & 131072) != 0) {
                // Hitbox in pixels: slots 6 and 7 are the offset, 8 and 9 the size.
                CollisionSystem.pushApart(this, index, (posX >> 8) + this.attrs[6], (posY >> 8) + this.attrs[7], (newX >> 8) + this.attrs[6], (newY >> 8) + this.attrs[7], this.attrs[8], this.attrs[9], scrollLayer);
            }
            // The mask is the union of the five bits tested inside (65536, 262144, 524288, 1048576
            // and 8388608).
            if ((this.stateFlags & 10289152) != 0) {
                short offsetX = this.attrs[6];
                short offsetY = this.attrs[7];
                short width = this.attrs[8];
                short height = this.attrs[9];
                int oldLeft = (posX >> 8) + offsetX;
                int oldTop = (posY >> 8) + offsetY;
                int left = (newX >> 8) + offsetX;
                int top = (newY >> 8) + offsetY;
                // The wanted position is kept so the code can tell whether any pass moved the box,
                // and which way the actor was heading.
                int wantedLeft = left;
                int wantedTop = top;
                if ((this.stateFlags & 262144) != 0 && (this.stateFlags & Integer.MIN_VALUE) == 0) {
                    top = CollisionSystem.findTriggerBelow(this, left, oldTop, width, height, top);
                }
                // Each pass reports its adjusted corner through the static CollisionSystem.hitX
                // and hitY, or through LevelManager.reserved1 to reserved3.
                if ((this.stateFlags & 65536) != 0 && CollisionSystem.resolveBlocking(this, index, oldLeft, oldTop, width, height, left, top)) {
                    left = CollisionSystem.hitX;
                    top = CollisionSystem.hitY;
                }
                // 196608 covers optionFlags bits 65536 and 131072; both must be clear.
                if ((this.stateFlags & 524288) != 0 && (this.optionFlags & 196608) == 0 && CollisionSystem.checkPlatformLanding(this, oldLeft, oldTop, width, height, left)) {
                    left = LevelManager.reserved1;
                    speedX = 0;
                }
                if ((this.stateFlags & 524288) != 0) {
                    // reserved2 starts at oldTop. Whatever it holds after checkHorizontal becomes
                    // groundTop for the vertical tests.
                    LevelManager.reserved2 = oldTop;
                    if (scrollLayer != null && scrollLayer.checkHorizontal(this, oldLeft, oldTop, width, height, left)) {
                        // A stop point on the far side of the old position raises 85 only.
                        // Otherwise the box snaps to the stop and raises 80, plus 82 when moving
                        // right or 81 otherwise.
                        if ((left > oldLeft && LevelManager.reserved1 < oldLeft) || (left < oldLeft && LevelManager.reserved1 > oldLeft)) {
                            setEvent(85);
                        } else {
                            left = LevelManager.reserved1;
                            setEvent(80);
                            if (wantedLeft > oldLeft) {
                                setEvent(82);
                            } else {
                                setEvent(81);
                            }
                        }
                    }
                    int groundTop = LevelManager.reserved2;
                    // The first screen-edge contact only raises 91 and sets bit 4194304, leaving
                    // the position alone. Later contacts use clampMove, which raises 86 and moves
                    // the box.
                    if ((this.stateFlags & 1048576) != 0 && (this.collisionMask & 3) != 0) {
                        if ((this.stateFlags & 4194304) != 0) {
                            if (CollisionSystem.clampMove(this, left, top, width, height, Camera.scrollX, Camera.scrollY, Screen.screenWidth, Screen.screenHeight, 86, (this.stateFlags & 2097152) != 0, this.collisionMask)) {
                                left = CollisionSystem.hitX;
                                top = CollisionSystem.hitY;
                            }
                        } else if (CollisionSystem.clampMoveNoEvent(this, left, top, width, height, Camera.scrollX, Camera.scrollY, Screen.screenWidth, Screen.screenHeight, (this.stateFlags & 2097152) != 0, this.collisionMask)) {
                            setEvent(91);
                            this.stateFlags |= 4194304;
                        }
                    }
                    // A grounded actor that gains vertical speed leaves the ground: bit cleared,
                    // event 124, carrier slot reset.
                    if ((this.stateFlags & Integer.MIN_VALUE) != 0 && speedY != 0) {
                        this.stateFlags &= Integer.MAX_VALUE;
                        setEvent(124);
                        if (this.attrs[48] >= 0) {
                            Sprite carrier = ActorLayerManager.actors[this.attrs[48]];
                            this.attrs[48] = -1;
                        }
                    }
                    if ((this.stateFlags & Integer.MIN_VALUE) != 0) {
                        // Probes ground under the left, middle and right of the hitbox.
                        int groundLeft = scrollLayer != null ? scrollLayer.findGroundY(left, groundTop + height) : -1;
                        int groundMiddle = scrollLayer != null ? scrollLayer.findGroundY(left + (width >> 1), groundTop + height) : -1;
                        int groundRight = scrollLayer != null ? scrollLayer.findGroundY(left + width, groundTop + height) : -1;
                        int dropLeft = groundLeft - (groundTop + height);
                        int dropMiddle = groundMiddle - (groundTop + height);
                        int dropRight = groundRight - (groundTop + height);
                        // While the hitbox overlaps the carrier horizontally, it sits one pixel
                        // above the carrier's top. Otherwise findSolidAt picks a new carrier, and
                        // a negative result detaches the actor.
                        if (this.attrs[48] >= 0) {
                            Sprite sprite = ActorLayerManager.actors[this.attrs[48]];
                            short carrierOffsetX = sprite.attrs[6];
                            short carrierOffsetY = sprite.attrs[7];
                            short carrierWidth = sprite.attrs[8];
                            int carrierLeft = (sprite.getPosX() >> 8) + carrierOffsetX;
                            int carrierTop = (sprite.getPosY() >> 8) + carrierOffsetY;
                            if (left <= carrierLeft + carrierWidth && left + width >= carrierLeft) {
                                top = carrierTop - height - 1;
                            } else {
                                short findSolidAt = CollisionSystem.findSolidAt(this, left, top, width, height);
                                if (findSolidAt < 0) {
                                    this.stateFlags &= Integer.MAX_VALUE;
                                    setEvent(124);
                                }
                                this.attrs[48] = findSolidAt;
                            }
                        } else if (groundMiddle >= 0 && dropMiddle <= (LevelManager.getCellHeight() >> 1)) {
                            top = groundMiddle - height;
                        } else if (groundLeft >= 0 && dropLeft <= (LevelManager.getCellHeight() >> 1)) {
                            top = groundLeft - height;
                        } else if (groundRight >= 0 && dropRight <= (LevelManager.getCellHeight() >> 1)) {
                            top = groundRight - height;
                        } else {
                            this.stateFlags &= Integer.MAX_VALUE;
                            setEvent(124);
                        }
                    } else {
                        // Passes speedY into landOnSolid and receives the adjusted speed back
                        // through reserved3.
                        LevelManager.reserved3 = speedY;
                        if ((this.optionFlags & 196608) == 0 && CollisionSystem.landOnSolid(this, left, groundTop, width, height, top, scrollLayer)) {
                            top = LevelManager.reserved2;
                            speedY = LevelManager.reserved3;
                        } else if (scrollLayer != null && scrollLayer.checkVertical(this, left, groundTop, width, height, top)) {
                            if ((top > groundTop && LevelManager.reserved2 < groundTop) || (top < groundTop && LevelManager.reserved2 > groundTop)) {
                                setEvent(85);
                            } else {
                                top = LevelManager.reserved2;
                                speedY = 0;
                                setEvent(80);
                                // Landing while moving down raises 84, sets the grounded bit and
                                // raises 125; hitting while moving up raises 83.
                                if (wantedTop > groundTop) {
                                    setEvent(84);
                                    this.stateFlags |= Integer.MIN_VALUE;
                                    setEvent(125);
                                } else {
                                    setEvent(83);
                                }
                            }
                        }
                    }
                    if ((this.stateFlags & 1048576) != 0 && (this.collisionMask & 12) != 0) {
                        if ((this.stateFlags & 4194304) != 0) {
                            if (CollisionSystem.clampMove(this, left, top, width, height, Camera.scrollX, Camera.scrollY, Screen.screenWidth, Screen.screenHeight, 86, (this.stateFlags & 2097152) != 0, this.collisionMask)) {
                                left = CollisionSystem.hitX;
                                top = CollisionSystem.hitY;
                            }
                        } else if (CollisionSystem.clampMoveNoEvent(this, left, top, width, height, Camera.scrollX, Camera.scrollY, Screen.screenWidth, Screen.screenHeight, (this.stateFlags & 2097152) != 0, this.collisionMask)) {
                            setEvent(91);
                            this.stateFlags |= 4194304;
                        }
                    }
                }
                if ((this.stateFlags & 8388608) != 0) {
                    if ((this.stateFlags & 33554432) != 0) {
                        // The level-bound clamp checks all four sides (mask 15) over the whole
                        // level. It follows the same first-contact pattern, with events 98 and 93.
                        if (CollisionSystem.clampMove(this, left, top, width, height, 0, 0, LevelManager.getWidthPx(), LevelManager.getHeightPx(), 93, (this.stateFlags & 16777216) != 0, 15)) {
                            left = CollisionSystem.hitX;
                            top = CollisionSystem.hitY;
                        }
                    } else if (CollisionSystem.clampMoveNoEvent(this, left, top, width, height, 0, 0, LevelManager.getWidthPx(), LevelManager.getHeightPx(), (this.stateFlags & 16777216) != 0, 15)) {
                        setEvent(98);
                        this.stateFlags |= 33554432;
                    }
                }
                // Converts the pixel box back to fixed point and drops the sub-pixel fraction:
                // left 20 with offset 4 gives 4096. Bits 4096 and 8192 make any such correction
                // count as arrival.
                if ((wantedLeft != left || wantedTop != top) && !arrived) {
                    newX = (left - offsetX) << 8;
                    newY = (top - offsetY) << 8;
                    if ((this.stateFlags & 12288) != 0) {
                        arrived = true;
                    }
                }
            }
            if (arrived) {
                // -4097 and -8193 clear only bits 4096 and 8192.
                if ((this.stateFlags & 4096) != 0) {
                    this.stateFlags &= -4097;
                    setTargetX(0);
                }
                if ((this.stateFlags & 8192) != 0) {
                    this.stateFlags &= -8193;
                    setTargetY(0);
                }
                if ((this.optionFlags & 64) != 0) {
                    CollisionSystem.stopHomingLegacy(index, this, true);
                } else {
                    // Without bit 64, arrival ends homing by clearing bit 262144 and raising 126.
                    this.optionFlags &= -262145;
                    setEvent(126);
                }
            }
            if (this.attrs[0] >= 2) {
                // Stores this step's speed for the next call's averaging.
                setTargetX(speedX);
                setTargetY(speedY);
            }
            int pixelX = newX >> 8;
            int pixelY = newY >> 8;
            if ((67108864 & this.stateFlags) != 0) {
                // Linked actors receive the pixel delta before the new position is stored.
                CollisionSystem.moveLinked(this, index, pixelX - (posX >> 8), pixelY - (posY >> 8));
            }
            setPosX(newX);
            setPosY(newY);
            // The camera follows only the selected actor.
            if (index == ActorLayerManager.selectedIndex) {
                Camera.moveBy(pixelX, pixelY, 0);
            }
            if ((this.stateFlags & 131072) != 0) {
                PointerState overlayPart = this.scene.getOverlayPart(1);
                // Fires contacts once per animation frame: the overlay's pointerX must match the
                // current frame and differ from the last handled frame in slot 63. Slot 61 must be
                // non-zero.
                if (overlayPart != null && overlayPart.pointerX >= 0 && overlayPart.pointerX == this.scene.getCurrentFrameId() && overlayPart.pointerX != this.attrs[63]) {
                    short contactId = this.attrs[61];
                    if (contactId != 0 && CollisionSystem.resolveContacts(this, index, contactId, (getPosX() >> 8) + overlayPart.pointerY, (getPosY() >> 8) + overlayPart.startX, overlayPart.startY, overlayPart.pressure)) {
                        this.attrs[63] = (short) overlayPart.pointerX;
                    }
                }
            }
        }
    }

    /**
     * Empty here: calling it has no effect.
     */
    public void onUpdate(int index) {
    }
}
