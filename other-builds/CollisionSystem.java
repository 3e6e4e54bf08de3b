/**
 * Resolves movement and contact between actors held in ActorStore, using each actor's pixel box:
 * its 8.8 fixed-point position plus the offsets and sizes in attrs 6 to 9, checked against the
 * visible list. Results come back through return values, the shared static hit fields,
 * LevelManager.reserved1 to reserved3, and setEvent calls on both actors. A link system ties
 * holders to targets through attrs 70 and 71 plus two stateFlags bits, and moveLinked and slideTo
 * carry holders along when a target moves. A ten-slot pending queue feeds processPending, which
 * draws two animators, and init must run before that queue is used.
 */
public class CollisionSystem {
    /**
     * Face bits for the per-actor push flags in attrs[65] that resolveBlocking reads. A block
     * carrying SIDE_LEFT cannot be struck on its left face, and a moving sprite carrying
     * SIDE_RIGHT cannot strike with its right face. The same values 1, 2, 4 and 8 are the side
     * bits in hitSides.
     */
    public static int SIDE_LEFT = 1;
    public static int SIDE_RIGHT = 2;
    public static int SIDE_TOP = 4;
    public static int SIDE_BOTTOM = 8;
    /**
     * When either actor carries NO_PUSH, a face still collides, but only if the mover's starting
     * box lay fully outside that face, so an overlap that already exists is left alone.
     */
    public static int NO_PUSH = 16;

    public static int MODE_NONE = 0;
    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;

    /**
     * Outputs of the latest resolveBlocking or clampMove call: hitX and hitY hold the corrected
     * pixel position, and hitSides holds which of the mover's faces were struck (1 left, 2 right,
     * 4 top, 8 bottom). hitMask holds one bit per struck solid type and is also rebuilt by
     * resolveContacts.
     */
    public static int hitX;
    public static int hitY;
    public static int hitMask;
    public static int hitSides;
    /**
     * Actor ids waiting for processPending, filled by enqueue; pendingCount is the number of slots
     * in use.
     */
    public static short[] pendingIds;
    public static int pendingCount;

    /**
     * Animators built by init. processPending draws the primary on every pass and overlays the
     * secondary until it finishes, restarting the secondary when an actor's step value rises.
     */
    private static SpriteAnimator primaryTimer;
    private static SpriteAnimator secondaryTimer;

    /**
     * Step value read from attrs[74] of the last actor processPending handled. It persists across
     * calls so the next read can tell whether the step rose, and printValue type 5 draws it.
     */
    public static int cachedStep;

    /**
     * Empties the queue and allocates it with ten slots, matching the limit enqueue checks. Then
     * it builds both animators: the primary on sequence 0 prepared with 16, and the secondary on
     * sequence 1 set to play backward. It must run before enqueue or processPending, since both
     * index pendingIds.
     */
    public static void init(int capacity) {
        pendingCount = 0;
        pendingIds = new short[10];
        primaryTimer = new SpriteAnimator();
        primaryTimer.setIds(2, 0);
        primaryTimer.startSequence(0, false, 0);
        primaryTimer.prepare(16);
        secondaryTimer = new SpriteAnimator();
        secondaryTimer.setIds(2, 0);
        secondaryTimer.startSequence(1, false, 0);
        secondaryTimer.playBackward();
    }

    /**
     * Drops the queue array but leaves pendingCount as it is, so init has to run again before
     * enqueue or processPending index pendingIds.
     */
    public static void releasePending() {
        pendingIds = null;
    }

    /**
     * Steps only the secondary animator by the given frame count; nothing here advances the
     * primary.
     */
    public static void advanceSecondary(int frames) {
        secondaryTimer.advance(frames);
    }

    /**
     * Walks the queue in insertion order without removing entries, so each queued actor is handled
     * on every call until dequeue drops it. Only entries of type 0 draw; any other type value
     * stored by enqueue falls to the empty default.
     */
    public static void processPending() {
        if (pendingCount > 0) {
            for (int i = 0; i < pendingCount; i++) {
                Sprite a = ActorStore.actors[pendingIds[i]];
                // cachedStep still holds the value from the previous entry or the previous call.
                // So oldStep < cachedStep detects a rise, for example 2 then 3, and restarts the
                // secondary animation; an equal or lower value leaves it running.
                int oldStep = cachedStep;
                cachedStep = a.attrs[74];
                switch (a.attrs[75]) {
                    case 0:
                        if (oldStep < cachedStep) {
                            secondaryTimer.reset();
                            int latestStep = cachedStep;
                        }

                        // Both animators draw at the same spot, 42 pixels right of
                        // ScreenLayout.marginX and 38 down, with the secondary on top while it has
                        // not finished.
                        int renderY = 38;
                        primaryTimer.renderAt(42 + ScreenLayout.marginX, renderY);
                        if (!secondaryTimer.isFinished()) {
                            secondaryTimer.renderAt(42 + ScreenLayout.marginX, renderY);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the type in the actor's attrs[75], where processPending reads it, then appends the
     * id. With ten entries already queued the call does nothing, and the same id may be queued
     * more than once.
     */
    public static void enqueue(int oid, int type) {
        if (pendingCount < 10) {
            ActorStore.actors[oid].attrs[75] = (short) type;
            pendingIds[pendingCount++] = (short) oid;
        }
    }

    /**
     * Removes every occurrence of oid by shifting later entries down one place. The i-- rechecks
     * the slot that just received the next entry, so [3, 5, 3] with oid 3 becomes [5], and [3, 3]
     * becomes empty.
     */
    public static void dequeue(int oid) {
        for (int i = 0; i < pendingCount; i++) {
            if (pendingIds[i] == oid) {
                for (int k = i; k < pendingCount - 1; k++) {
                    pendingIds[k] = pendingIds[k + 1];
                }
                pendingCount--;
                i--;
            }
        }
    }

    /**
     * Draws one value as text at (x, y): type 4 draws the level title in the title font, type 5
     * draws the cachedStep number in the bold font, and any other type draws nothing.
     */
    public static void printValue(int type, int x, int y) {
        switch (type) {
            case 4:
                GameMain.titleFont.drawString(String.valueOf(LevelManager.levelTitle), x, y);
                break;
            case 5:
                GameMain.boldFont.drawString(String.valueOf(cachedStep), x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Only passes a fixed message to logMessage as a non-error; the actor and its flags are not
     * touched.
     */
    public static void stopHomingLegacy(int oid, Sprite sprite, boolean enabled) {
        logMessage(false, "AG_Utility.stopHoming is no longer supported");
    }

    /**
     * Like stopHomingLegacy, only passes the same fixed message to logMessage.
     */
    public static void stopHoming(int refOid) {
        logMessage(false, "AG_Utility.stopHoming is no longer supported");
    }

    /**
     * Makes holder hang on target. It fails when the target slot is empty, when the holder already
     * carries either link bit (201326592 is 134217728 plus 67108864), or when the target is itself
     * a holder. On success the holder's attrs 70 and 71 store the target id and attachSlot. The
     * target's attrs[70] names its single holder, or becomes -1 once a second holder attaches,
     * which is how the unlink methods tell one holder from several.
     */
    public static boolean linkToTarget(int holderOid, int targetOid, int attachSlot) {
        Sprite holder = ActorStore.actors[holderOid];
        Sprite target = ActorStore.actors[targetOid];
        if (target == null) {
            return false;
        } else if ((holder.stateFlags & 201326592) != 0) {
            return false;
        } else if ((target.stateFlags & 134217728) != 0) {
            return false;
        } else {
            holder.attrs[70] = (short) targetOid;
            holder.attrs[71] = (short) attachSlot;
            // The target bit already being set means another holder exists, so the target stops
            // naming a single holder.
            if ((target.stateFlags & 67108864) != 0) {
                target.attrs[70] = -1;
                target.attrs[71] = 0;
            } else {
                target.attrs[70] = (short) holderOid;
                target.attrs[71] = 0;
            }

            // 134217728 marks a holder and 67108864 marks a target; the other link methods test
            // these bits before trusting attrs[70].
            holder.stateFlags |= 134217728;
            target.stateFlags |= 67108864;
            return true;
        }
    }

    /**
     * Detaches a holder from its target. If the target named a single holder in attrs[70], its
     * target bit is simply cleared. If the target had several holders (attrs[70] is -1), the
     * holders still attached are counted, and when exactly one is left the target names it again.
     * So three holders dropping to two keep -1, while two dropping to one restore a direct id. The
     * holder's own attrs 70 and 71 keep their old values.
     */
    public static void unlinkFromLeader(int oid) {
        Sprite sp = ActorStore.actors[oid];
        if ((sp.stateFlags & 134217728) != 0) {
            // Cleared before the scan so this holder is not counted among the ones still attached.
            sp.stateFlags &= -134217729;
            short leaderOid = sp.attrs[70];
            Sprite leader = ActorStore.actors[leaderOid];
            if (leader.attrs[70] >= 0) {
                leader.stateFlags &= -67108865;
            } else {
                int linkCount = 0;
                int lastBuddy = -1;

                // Scans every slot up to actorCapacity, not just the visible list, so holders
                // outside the visible list are counted too.
                for (int b = 0; b < ActorStore.actorCapacity; b++) {
                    Sprite buddy = ActorStore.actors[b];
                    if (buddy != null && (buddy.stateFlags & 134217728) != 0 && buddy.attrs[70] == leaderOid) {
                        linkCount++;
                        lastBuddy = b;
                    }
                }

                if (linkCount == 1) {
                    leader.attrs[70] = (short) lastBuddy;
                    leader.attrs[71] = 0;
                }

            }
        }
    }

    /**
     * Detaches a target from all its holders. A single holder named in attrs[70] loses its holder
     * bit directly. With several, every actor up to actorCapacity whose holder bit is set and
     * whose attrs[70] equals oid has that bit cleared. Holders keep their stored target id and
     * slot; only the bit is removed.
     */
    public static void unlinkChild(int oid) {
        Sprite sp = ActorStore.actors[oid];
        if ((sp.stateFlags & 67108864) != 0) {
            sp.stateFlags &= -67108865;
            if (sp.attrs[70] >= 0) {
                short anchorOid = sp.attrs[70];
                ActorStore.actors[anchorOid].stateFlags &= -134217729;
            } else {
                for (int b = 0; b < ActorStore.actorCapacity; b++) {
                    Sprite buddy = ActorStore.actors[b];
                    if (buddy != null && (buddy.stateFlags & 134217728) != 0 && oid == buddy.attrs[70]) {
                        buddy.stateFlags &= -134217729;
                    }
                }
            }

        }
    }

    /**
     * Carries the holders of a target by the pixel offset (posX, posY); the sprite passed in is
     * the target, and nothing happens unless it carries the target bit. With a single holder,
     * leaderId holds that holder's id and it is moved through slideTo. With several, only holders
     * currently in the visible list are found and moved.
     */
    public static void moveLinked(Sprite leader, int leaderOid, int posX, int posY) {
        if ((leader.stateFlags & 67108864) == 0) {
            return;
        }
        short leaderId = leader.attrs[70];
        if (leaderId >= 0) {
            Sprite leaderSprite = ActorStore.actors[leaderId];
            if (leaderSprite != null) {
                slideTo(leaderSprite, leaderId, posX, posY);
            }

        } else {
            for (int i = 0; i < ActorStore.visibleCount; i++) {
                short buddyId = ActorStore.visibleList[i];
                Sprite buddy = ActorStore.actors[buddyId];
                if (buddy != null && (buddy.stateFlags & 134217728) != 0 && buddy.attrs[70] == leaderOid) {
                    slideTo(buddy, buddyId, posX, posY);
                }
            }

        }
    }

    // Positions are kept in 8.8 fixed point; offsets here are whole pixels.
    public static void slideTo(Sprite sprite, int oid, int targetX, int targetY) {
        // Moves a sprite by a pixel offset according to its category in attrs[0]. A category of 0
        // or below is not moved, and category 1 is shifted directly (an offset of 3 adds 768 to
        // the fixed-point position). Category 2 or more goes through its own moveStep so its
        // collision handling runs.
        if (sprite.attrs[0] >= 1) {
            if (sprite.attrs[0] == 1) {
                sprite.setPosX(sprite.getPosX() + (targetX << 8));
                sprite.setPosY(sprite.getPosY() + (targetY << 8));
            } else {
                // A holder of category 6 or more with a nonzero attach slot also closes the gap to
                // the leader's overlay part. relX and relY are its current pixel offset from the
                // leader minus its stored offsets in attrs 72 and 73. The part's pointerY and
                // startX are added after subtracting that gap, so relX 5 and pointerY 8 add 3
                // pixels to the X move.
                if (sprite.attrs[0] >= 6 && sprite.attrs[71] != 0) {
                    Sprite leader = ActorStore.actors[sprite.attrs[70]];
                    if (leader != null && leader.scene != null && leader.scene.getOverlay() != null) {
                        PointerState pointer = leader.scene.getOverlayPart(sprite.attrs[71]);
                        if (pointer != null) {
                            int relX = (sprite.getPosX() >> 8) - (leader.getPosX() >> 8) - sprite.attrs[72];
                            int relY = (sprite.getPosY() >> 8) - (leader.getPosY() >> 8) - sprite.attrs[73];
                            targetX += pointer.pointerY - relX;
                            targetY += pointer.startX - relY;
                        }
                    }
                }

                // Run a single move step with the offset as velocity, then restore the saved state.
                int oldFlags = sprite.stateFlags;
                int oldX = sprite.getTargetX();
                int oldY = sprite.getTargetY();
                short oldSpeed = sprite.attrs[21];
                sprite.setTargetX(targetX << 8);
                sprite.setTargetY(targetY << 8);
                sprite.attrs[21] = 0;
                // Clears the 4096 and 8192 bits and the 1073741824 bit for this step and sets
                // 268435456, which resolveBlocking reads to skip the actor named in this sprite's
                // attrs[70].
                sprite.stateFlags &= -12289;
                sprite.stateFlags &= -1073741825;
                sprite.stateFlags |= 268435456;
                sprite.moveStep(oid, 1000);
                // Of the flags the step changes, only bit 32 survives: it is added back after the
                // saved flags are restored, and the saved target and attrs[21] are put back as
                // well.
                boolean landed = (sprite.stateFlags & 32) != 0;
                sprite.stateFlags = oldFlags;
                if (landed) {
                    sprite.stateFlags |= 32;
                }

                sprite.setTargetX(oldX);
                sprite.setTargetY(oldY);
                sprite.attrs[21] = oldSpeed;
            }
        }
    }

    /**
     * Links mover to target only when the mover's attrs[68] mask includes the target's solid type
     * from attrs[57], and the sides in contact pass both actors' attrs[69] side masks. Passing -1
     * for both sides, as resolveContacts does, makes any nonzero side mask pass. On success the
     * mover gets event 123.
     */
    public static boolean tryLink(int moverOid, int targetOid, int moverSide, int targetSide) {
        Sprite moverRef = ActorStore.actors[moverOid];
        Sprite targetRef = ActorStore.actors[targetOid];
        if ((moverRef.attrs[68] & 1 << targetRef.attrs[57]) != 0 && (moverRef.attrs[69] & moverSide) != 0 && (targetRef.attrs[69] & targetSide) != 0 && linkToTarget(moverOid, targetOid, 0)) {
            moverRef.setEvent(123);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sweeps the sprite's box from (srcX, srcY) to (posX, posY), with the given size in pixels,
     * against the visible solid actors, and clamps the destination at each face it would cross.
     * attrs 58, 59 and 60 are per-type masks: 58 marks types that stop the sprite, 60 marks types
     * the sprite shoves along instead, and 59 only widens which blocks are examined. A block whose
     * own masks include the sprite's type is notified by events. It returns false at once when all
     * three masks are empty.
     */
    public static boolean resolveBlocking(Sprite sprite, int oid, int srcX, int srcY, int srcWidth, int srcHeight, int posX, int posY) {
        short solidType = sprite.attrs[57];
        short rightMask = sprite.attrs[58];
        short leftMask = sprite.attrs[59];
        short bottomMask = sprite.attrs[60];
        if ((rightMask | leftMask | bottomMask) == 0) {
            return false;
        } else {
            int count = ActorStore.visibleCount;
            short[] visible = ActorStore.visibleList;
            // wb and hb are the source box's far edges, and px and py are the destination's. left,
            // top, right and bottom become the swept box covering both positions, so a block lying
            // between them is still found. For example, srcX 10, posX 30 and width 8 give left 10
            // and right 38.
            int wb = srcX + srcWidth;
            int hb = srcY + srcHeight;
            int px = posX + srcWidth;
            int py = posY + srcHeight;
            int left = srcX;
            int top = srcY;
            int right = wb;
            int bottom = hb;
            if (posX > srcX) {
                right = px;
            } else if (posX < srcX) {
                left = posX;
            }

            if (posY > srcY) {
                bottom = py;
            } else if (posY < srcY) {
                top = posY;
            }

            // hitX and hitY start at the requested destination, so a caller reads it unchanged
            // when nothing is hit.
            hitX = posX;
            hitY = posY;
            hitMask = 0;
            hitSides = 0;

            for (int v = 0; v < count; v++) {
                short b = visible[v];
                Sprite block = ActorStore.actors[b];
                // Skips actors without both the 1 and 32768 flag bits, the sprite itself, and a
                // holder attached to this sprite. While slideTo has set 268435456, it also skips
                // the actor this sprite is attached to, so linked actors do not block each other.
                if ((block.stateFlags & 32769) == 32769 && block != sprite && ((block.stateFlags & 134217728) == 0 || block.attrs[70] != oid) && ((sprite.stateFlags & 268435456) == 0 || sprite.attrs[70] != b)) {
                    int bType = block.attrs[57];
                    int blocksMe = (rightMask & 1 << bType) != 0 ? 1 : 0;
                    int pushesMe = (leftMask & 1 << bType) != 0 ? 1 : 0;
                    int pushesBlock = (bottomMask & 1 << bType) != 0 ? 1 : 0;
                    int notify = ((block.attrs[58] | block.attrs[59] | block.attrs[60]) & 1 << solidType) != 0 ? 1 : 0;
                    if (blocksMe != 0 || pushesMe != 0 || pushesBlock != 0 || notify != 0) {
                        short w = block.attrs[6];
                        short h = block.attrs[7];
                        short w2 = block.attrs[8];
                        short h2 = block.attrs[9];
                        int blockX = (block.getPosX() >> 8) + w;
                        int blockY = (block.getPosY() >> 8) + h;
                        int blockX2 = blockX + w2;
                        int blockY2 = blockY + h2;
                        // Swept-box test with inclusive edges, so touching boxes count as
                        // overlapping.
                        if (blockX <= right && blockX2 >= left && blockY <= bottom && blockY2 >= top) {
                            int hitMaskBits = 0;
                            int otherSides = 0;
                            short blockPushFlags = block.attrs[65];
                            short spritePushFlags = sprite.attrs[65];
                            // Horizontal faces are tested only when the block overlaps the source
                            // box's rows, so a block met only by vertical motion is not treated as
                            // a side wall.
                            if (blockY <= hb && blockY2 >= srcY) {
                                // Moving right or not at all, the sprite's right face meets the
                                // block's left face. A stopping block clamps the destination one
                                // pixel short: width 10 against blockX 100 gives posX 89 and right
                                // edge 99. A shoved block moves so its box starts one pixel past
                                // the sprite's new right edge. The swept right edge shrinks so
                                // later blocks are tested against the clamped path.
                                if ((blockPushFlags & SIDE_LEFT) == 0 && (spritePushFlags & SIDE_RIGHT) == 0 && ((blockPushFlags & NO_PUSH) == 0 && (spritePushFlags & NO_PUSH) == 0 || wb < blockX) && posX >= srcX) {
                                    if (blocksMe != 0) {
                                        posX = blockX - srcWidth - 1;
                                        px = posX + srcWidth;
                                        right = px;
                                    } else if (pushesBlock != 0) {
                                        block.setPosX(px - w + 1 << 8);
                                    }

                                    hitMaskBits |= 2;
                                    otherSides |= 1;
                                } else if ((blockPushFlags & SIDE_RIGHT) == 0 && (spritePushFlags & SIDE_LEFT) == 0 && ((blockPushFlags & NO_PUSH) == 0 && (spritePushFlags & NO_PUSH) == 0 || srcX > blockX2) && posX <= srcX) {
                                    if (blocksMe != 0) {
                                        posX = blockX2 + 1;
                                        px = posX + srcWidth;
                                        left = posX;
                                    } else if (pushesBlock != 0) {
                                        block.setPosX(posX - w2 - w - 1 << 8);
                                    }

                                    hitMaskBits |= 1;
                                    otherSides |= 2;
                                }
                            }

                            // Vertical faces use the destination columns px and posX, already
                            // adjusted by any horizontal clamp above, so this test follows the
                            // horizontally corrected position.
                            if (blockX <= px && blockX2 >= posX) {
                                // Moving down or not at all into the block's top, a stopping block
                                // leaves the sprite's bottom one pixel above it. A shoved block
                                // moves so its top is one pixel below the sprite's new bottom. The
                                // upward case below mirrors this against the block's bottom.
                                if ((blockPushFlags & SIDE_TOP) == 0 && (spritePushFlags & SIDE_BOTTOM) == 0 && ((blockPushFlags & NO_PUSH) == 0 && (spritePushFlags & NO_PUSH) == 0 || hb < blockY) && posY >= srcY) {
                                    if (blocksMe != 0) {
                                        posY = blockY - srcHeight - 1;
                                        py = posY + srcHeight;
                                        bottom = py;
                                    } else if (pushesBlock != 0) {
                                        block.setPosY(py - h + 1 << 8);
                                    }

                                    hitMaskBits |= 8;
                                    otherSides |= 4;
                                } else if ((blockPushFlags & SIDE_BOTTOM) == 0 && (spritePushFlags & SIDE_TOP) == 0 && ((blockPushFlags & NO_PUSH) == 0 && (spritePushFlags & NO_PUSH) == 0 || srcY > blockY2) && posY <= srcY) {
                                    if (blocksMe != 0) {
                                        posY = blockY2 + 1;
                                        py = posY + srcHeight;
                                        top = posY;
                                    } else if (pushesBlock != 0) {
                                        block.setPosY(posY - h2 - h - 1 << 8);
                                    }

                                    hitMaskBits |= 4;
                                    otherSides |= 8;
                                }
                            }

                            // Records the block's solid type in hitMask and the struck faces in
                            // hitSides. A notified block receives 55 and 62 plus the sprite's
                            // type. It also gets at most one horizontal and one vertical face
                            // event for its own faces from otherSides (58 left, 59 right, 60 top,
                            // 61 bottom).
                            if (hitMaskBits != 0) {
                                hitMask |= 1 << bType;
                                hitSides |= hitMaskBits;
                                if (notify != 0) {
                                    block.setEvent(55);
                                    block.setEvent(62 + solidType);
                                    if ((otherSides & 1) != 0) {
                                        block.setEvent(58);
                                    } else if ((otherSides & 2) != 0) {
                                        block.setEvent(59);
                                    }

                                    if ((otherSides & 4) != 0) {
                                        block.setEvent(60);
                                    } else if ((otherSides & 8) != 0) {
                                        block.setEvent(61);
                                    }
                                }

                                // Either side may request a link when it carries the 536870912
                                // flag. The face bits passed are those of the actor asking, then
                                // those of the other actor, which tryLink checks against each
                                // attrs[69].
                                if ((sprite.stateFlags & 536870912) != 0) {
                                    tryLink(oid, b, hitMaskBits, otherSides);
                                }

                                if ((block.stateFlags & 536870912) != 0) {
                                    tryLink(b, oid, otherSides, hitMaskBits);
                                }
                            }

                            // Once both axes are clamped back to the start there is nothing left
                            // to shorten, so the scan stops; blocks later in the list then get no
                            // events.
                            if (posX == srcX && posY == srcY) {
                                break;
                            }
                        }
                    }
                }
            }

            // The sprite gets 55, one event per struck type from 62 for type 0 up to 77 for type
            // 15, and face events 58 to 61, with left taking priority over right and top over
            // bottom.
            if (hitSides != 0) {
                hitX = posX;
                hitY = posY;
                sprite.setEvent(55);
                int bit = 1;

                for (int a = 62; a <= 77; bit <<= 1) {
                    if ((hitMask & bit) != 0) {
                        sprite.setEvent(a);
                    }

                    a++;
                }

                if ((hitSides & 1) != 0) {
                    sprite.setEvent(58);
                } else if ((hitSides & 2) != 0) {
                    sprite.setEvent(59);
                }

                if ((hitSides & 4) != 0) {
                    sprite.setEvent(60);
                } else if ((hitSides & 8) != 0) {
                    sprite.setEvent(61);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Overlap-only counterpart of resolveBlocking: finds visible solid actors whose type is in
     * mask and whose box touches the rectangle (px, py, pw, ph), without moving anything. Each
     * touched actor gets 101 and 102 plus the sprite's type, and links are tried with all side
     * bits. The sprite gets 100 plus one event per type from 62 to 77. Only hitMask is rewritten;
     * hitX, hitY and hitSides keep their earlier values.
     */
    public static boolean resolveContacts(Sprite sprite, int oid, int mask, int px, int py, int pw, int ph) {
        short solidType = sprite.attrs[57];
        int right = px + pw;
        int bottom = py + ph;
        int count = ActorStore.visibleCount;
        short[] visible = ActorStore.visibleList;
        hitMask = 0;

        for (int v = 0; v < count; v++) {
            short b = visible[v];
            Sprite block = ActorStore.actors[b];
            if ((block.stateFlags & 32769) == 32769) {
                short bType = block.attrs[57];
                if ((mask & 1 << bType) != 0 && block != sprite) {
                    int blockX = (block.getPosX() >> 8) + block.attrs[6];
                    int blockY = (block.getPosY() >> 8) + block.attrs[7];
                    int blockX2 = blockX + block.attrs[8];
                    int blockY2 = blockY + block.attrs[9];
                    if (blockX <= right && blockX2 >= px && blockY <= bottom && blockY2 >= py) {
                        hitMask |= 1 << bType;
                        block.setEvent(101);
                        block.setEvent(102 + solidType);
                        if ((sprite.stateFlags & 536870912) != 0) {
                            tryLink(oid, b, -1, -1);
                        }

                        if ((block.stateFlags & 536870912) != 0) {
                            tryLink(b, oid, -1, -1);
                        }
                    }
                }
            }
        }

        if (hitMask != 0) {
            sprite.setEvent(100);
            int bit = 1;

            for (int b = 62; b <= 77; bit <<= 1) {
                if ((hitMask & bit) != 0) {
                    sprite.setEvent(b);
                }

                b++;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps a sprite moving by (targetX, targetY) from (sx, sy) inside the rectangle (px, py, pw,
     * ph). Only faces whose bit is in allowedSides (1 left, 2 right, 4 top, 8 bottom) are
     * enforced. Each struck face sends eventBase plus 1 to 4, any hit also sends eventBase itself,
     * and hitX and hitY receive the corrected position.
     */
    public static boolean clampMove(Sprite sprite, int sx, int sy, int targetX, int targetY, int px, int py, int pw, int ph, int eventBase, boolean useLastFrame, int allowedSides) {
        int newX = sx + targetX;
        int newY = sy + targetY;
        // px2 and py2 are the last pixels inside the rectangle. With useLastFrame, px moves back
        // by the step and px2 forward, so targetX 4 with px 0 and pw 240 gives bounds -4 to 243.
        int px2 = px + pw - 1;
        int py2 = py + ph - 1;
        if (useLastFrame) {
            px -= targetX;
            py -= targetY;
            px2 += targetX;
            py2 += targetY;
        }

        hitSides = 0;
        hitX = sx;
        hitY = sy;
        // The left and top tests use the start position, while the right and bottom tests use the
        // destination, and the else-if allows at most one face per axis. For example, px2 239, sx
        // 230 and targetX 10 give newX 240, so hitX becomes 239 - 10 - 1 = 228.
        if (sx < px && (allowedSides & 1) != 0) {
            sprite.setEvent(eventBase + 1);
            hitX = px + 1;
            hitSides |= 1;
        } else if (newX >= px2 && (allowedSides & 2) != 0) {
            sprite.setEvent(eventBase + 2);
            hitX = px2 - targetX - 1;
            hitSides |= 2;
        }

        if (sy < py && (allowedSides & 4) != 0) {
            sprite.setEvent(eventBase + 3);
            hitY = py + 1;
            hitSides |= 4;
        } else if (newY >= py2 && (allowedSides & 8) != 0) {
            sprite.setEvent(eventBase + 4);
            hitY = py2 - targetY - 1;
            hitSides |= 8;
        }

        if (hitSides != 0) {
            sprite.setEvent(eventBase + 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the box at (posX, posY) of size width by height with the rectangle (x, y, w, h),
     * whose far edges r and b are its last pixels; l and t hold the first box's far edges. With
     * inclusive set it reports any strict overlap. Otherwise it reports only a first box lying
     * strictly inside the rectangle: x 0 and w 100 with posX 10 and width 20 passes, since 10 > 0
     * and 30 < 99.
     */
    public static boolean overlapsRect(Sprite sprite, int posX, int posY, int width, int height, int x, int y, int w, int h, boolean inclusive, int color) {
        int l = posX + width;
        int t = posY + height;
        int r = x + w - 1;
        int b = y + h - 1;
        if (inclusive) {
            if (l > x && posX < r && t > y && posY < b) {
                return true;
            }
        } else if (posX > x && l < r && posY > y && t < b) {
            return true;
        }

        return false;
    }

    /**
     * Builds the actor's pixel box the same way the collision scans do, from its 8.8 position plus
     * the offsets in attrs 6 and 7 and the size in attrs 8 and 9, then tests it with overlapsRect.
     */
    public static boolean overlapsActor(Sprite sprite, int x, int y, int w, int h, boolean inclusive, int color) {
        int posX = (sprite.getPosX() >> 8) + sprite.attrs[6];
        int posY = (sprite.getPosY() >> 8) + sprite.attrs[7];
        int width = sprite.attrs[8];
        int height = sprite.attrs[9];
        return overlapsRect(sprite, posX, posY, width, height, x, y, w, h, inclusive, color);
    }

    /**
     * Finds a visible actor of category 2 or more that the sprite meets vertically between lastY
     * and posY. It reports the resolved Y in LevelManager.reserved2, sets reserved3 to 0, and
     * stops at the first match in visible order. It returns false at once while the sprite carries
     * option 1048576, which this method itself sets when it puts the sprite on the ground below a
     * box.
     */
    public static boolean landOnSolid(Sprite sprite, int posX, int posY, int w, int h, int lastY, TileMap tileMap) {
        if ((sprite.optionFlags & 1048576) != 0) {
            return false;
        }
        int spriteCenterY = posY + (h >> 1);
        int overlapX = posX;
        int lastTop = Math.min(posY, lastY);
        int overlapR = overlapX + w;
        int lastBottom = Math.max(posY, lastY) + h;

        Sprite bg;
        for (int v = 0; v < ActorStore.visibleCount; v++) {
            bg = ActorStore.actors[ActorStore.visibleList[v]];
            if (bg != null && bg.attrs != null && bg.attrs[0] >= 2) {
                int bgX;
                int bgY;
                int bgR;
                int bgTop;
                int bgBottom;
                // Actors with option 65536 are tested only at their top. They need horizontal
                // overlap, the sprite's bottom at posY at most attrs[49] plus attrs[7], and its
                // bottom at lastY at or below the top edge. A landing records the actor in
                // attrs[48], sets the sign bit of stateFlags, and sends 80, 84 and 125. A type 0
                // sprite of category 4 or more also sends 79 to the actor.
                if ((bg.optionFlags & 65536) != 0) {
                    bgX = bg.getPosX() >> 8;
                    bgY = bg.getPosY() >> 8;
                    bgR = bgX + bg.attrs[6];
                    if (posX < bgR + bg.attrs[8] && posX + w > bgR) {
                        bgTop = bgY + bg.attrs[7];
                        bgBottom = bg.attrs[49] + bg.attrs[7];
                        if (posY + h <= bgBottom && lastY + h >= bgTop) {
                            // Puts the sprite's bottom one pixel above the top edge: a top of 200
                            // with h 16 gives 183.
                            LevelManager.reserved2 = bgTop - h - 1;
                            LevelManager.reserved3 = 0;
                            sprite.attrs[48] = ActorStore.visibleList[v];
                            sprite.setEvent(80);
                            sprite.setEvent(84);
                            sprite.stateFlags |= -2147483648;
                            sprite.setEvent(125);
                            if (sprite.attrs[0] >= 4) {
                                switch (sprite.attrs[57]) {
                                    case 0:
                                        bg.setEvent(79);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            return true;
                        }
                    }
                } else if ((bg.optionFlags & 131072) != 0) {
                    bgX = bg.getPosX() >> 8;
                    bgY = bg.getPosY() >> 8;
                    bgR = bgX + bg.attrs[6];
                    bgTop = bgY + bg.attrs[7];
                    bgBottom = bgR + bg.attrs[8];
                    int bgBottomY = bgTop + bg.attrs[9];
                    if (overlapX < bgBottom && overlapR > bgR && lastTop < bgBottomY && lastBottom > bgTop) {
                        // A sprite whose centre is above the box's middle (above 120 for a box
                        // from 100 to 140) is placed on top. It only counts as landed while its
                        // target Y is zero or more; otherwise only the position is reported.
                        if (spriteCenterY < bgTop + bgBottomY >> 1) {
                            if (sprite.getTargetY() >= 0) {
                                LevelManager.reserved2 = bgTop - h - 1;
                                LevelManager.reserved3 = 0;
                                sprite.attrs[48] = ActorStore.visibleList[v];
                                sprite.setEvent(80);
                                sprite.setEvent(84);
                                sprite.stateFlags |= -2147483648;
                                sprite.setEvent(125);
                                if (sprite.attrs[0] >= 4) {
                                    switch (sprite.attrs[57]) {
                                        case 0:
                                            bg.setEvent(79);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                LevelManager.reserved2 = bgTop - h - 1;
                            }

                            return true;
                        }

                        // Otherwise the sprite is on the lower half of the box. If the box's
                        // target Y is above zero and either the sprite already has the sign bit or
                        // the gap from the box's bottom to the tileMap ground is at most h + 1,
                        // the sprite is set on the ground with 57 and option 1048576. Otherwise it
                        // is placed at the box's bottom with events 80 and 83.
                        int groundY = tileMap.findGroundY(posX + (w >> 1), posY);
                        if (bg.getTargetY() > 0 && ((sprite.stateFlags & -2147483648) != 0 || bgBottomY + h + 1 >= groundY)) {
                            sprite.setEvent(57);
                            LevelManager.reserved2 = groundY - h - 1;
                            LevelManager.reserved3 = 0;
                            sprite.setEvent(80);
                            sprite.setEvent(84);
                            sprite.stateFlags |= -2147483648;
                            sprite.optionFlags |= 1048576;
                            sprite.setEvent(125);
                        } else {
                            LevelManager.reserved2 = bgBottomY;
                            LevelManager.reserved3 = 0;
                            sprite.setEvent(80);
                            sprite.setEvent(83);
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Horizontal counterpart for option 131072 boxes, testing the sprite's sweep from lastX to
     * posX at its current rows and skipping the actor in attrs[48]; brTop here holds the box's
     * bottom edge. Left of the box's middle, LevelManager.reserved1 puts the sprite's right edge
     * at the box's left edge and 82 is sent. Otherwise the sprite starts at the box's right edge
     * and 81 is sent. Both cases send 80, and option 1048576 makes the method return false at
     * once.
     */
    public static boolean checkPlatformLanding(Sprite sprite, int posX, int posY, int w, int h, int lastX) {
        if ((sprite.optionFlags & 1048576) != 0) {
            return false;
        } else {
            short bridgeRef = sprite.attrs[48];
            int spriteCent = posX + (w >> 1);
            int lastLeft = Math.min(posX, lastX);
            int overlapY = posY;
            int lastRight = Math.max(posX, lastX) + w;
            int overlapB = overlapY + h;

            for (int v = 0; v < ActorStore.visibleCount; v++) {
                if (bridgeRef != ActorStore.visibleList[v]) {
                    Sprite br = ActorStore.actors[ActorStore.visibleList[v]];
                    if (br != null && br.attrs != null && br.attrs[0] >= 2 && (br.optionFlags & 131072) != 0) {
                        int brX = (br.getPosX() >> 8) + br.attrs[6];
                        int brY = (br.getPosY() >> 8) + br.attrs[7];
                        int brR = brX + br.attrs[8];
                        int brTop = brY + br.attrs[9];
                        if (lastLeft < brR && lastRight > brX && overlapY < brTop && overlapB > brY) {
                            if (spriteCent < brX + brR >> 1) {
                                LevelManager.reserved1 = brX - w;
                                sprite.setEvent(80);
                                sprite.setEvent(82);
                                return true;
                            }

                            LevelManager.reserved1 = brR;
                            sprite.setEvent(80);
                            sprite.setEvent(81);
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Shoves other visible actors out of the box swept by a sprite moving from (posX, posY) to
     * (targetX, targetY), first along X at the start rows, then along Y at the target columns.
     * Only actors with the 524288 flag, category 2 or more, no option 1048576, and an attrs[48]
     * that does not name this sprite are moved. Shoves are written in 8.8 fixed point, and for
     * category 6 or more the delta goes to moveLinked so their holders follow.
     */
    public static void pushApart(Sprite sprite, int spriteOid, int posX, int posY, int targetX, int targetY, int w, int h, TileMap tileMap) {
        int spriteCX = posX + (w >> 1);
        int spriteCY = posY + (h >> 1);
        int overlapX = Math.min(posX, targetX);
        int overlapY = posY;
        int overlapR = Math.max(posX, targetX) + w;
        int overlapB = overlapY + h;

        int bi;
        Sprite s;
        int sx;
        int sy;
        int sr;
        int sb;
        int newX;
        // Horizontal pass.
        for (int v = 0; v < ActorStore.visibleCount; v++) {
            bi = ActorStore.visibleList[v];
            if (bi != spriteOid) {
                s = ActorStore.actors[bi];
                if (s != null && (s.stateFlags & 524288) != 0 && (s.optionFlags & 1048576) == 0 && s.attrs != null && s.attrs[0] >= 2 && s.attrs[48] != spriteOid) {
                    sx = (s.getPosX() >> 8) + s.attrs[6];
                    sy = (s.getPosY() >> 8) + s.attrs[7];
                    sr = sx + s.attrs[8];
                    sb = sy + s.attrs[9];
                    if (overlapX < sr && overlapR > sx && overlapY < sb && overlapB > sy) {
                        // The side is chosen by centres. When the sprite's centre is left of the
                        // other box's middle, the other actor moves so its box starts at the
                        // sweep's right edge; otherwise so its box ends at the sweep's left edge.
                        // newX keeps the old pixel position so the delta can be computed.
                        if (spriteCX < sx + sr >> 1) {
                            newX = s.getPosX() >> 8;
                            int newSX = overlapR - s.attrs[6];
                            s.setPosX(newSX << 8);
                            if (s.attrs[0] >= 6) {
                                moveLinked(s, bi, newSX - newX, 0);
                            }
                        } else {
                            newX = s.getPosX() >> 8;
                            int newSX = overlapX - s.attrs[6] - s.attrs[8];
                            s.setPosX(newSX << 8);
                            if (s.attrs[0] >= 6) {
                                moveLinked(s, bi, newSX - newX, 0);
                            }
                        }
                    }
                }
            }
        }

        // Vertical pass.
        overlapX = targetX;
        overlapY = Math.min(posY, targetY);
        overlapR = overlapX + w;
        overlapB = Math.max(posY, targetY) + h;

        for (int v = 0; v < ActorStore.visibleCount; v++) {
            bi = ActorStore.visibleList[v];
            if (bi != spriteOid) {
                s = ActorStore.actors[bi];
                if (s != null && (s.stateFlags & 524288) != 0 && (s.optionFlags & 1048576) == 0 && s.attrs != null && s.attrs[0] >= 2 && s.attrs[48] != spriteOid) {
                    sx = (s.getPosX() >> 8) + s.attrs[6];
                    sy = (s.getPosY() >> 8) + s.attrs[7];
                    sr = sx + s.attrs[8];
                    sb = sy + s.attrs[9];
                    if (overlapX < sr && overlapR > sx && overlapY < sb && overlapB > sy) {
                        // When the sprite is above the other actor's middle, it pushes that actor
                        // down. If the sprite's target Y is above zero and the other actor has the
                        // sign bit or its pushed bottom would come within one pixel of the ground
                        // under its centre, it is set one pixel above that ground. It then gets
                        // 57, 80, 84, 125 and option 1048576, and the method returns without
                        // checking the remaining actors.
                        if (spriteCY < sy + sb >> 1) {
                            int groundY = tileMap.findGroundY(sx + sr >> 1, sy);
                            if (sprite.getTargetY() > 0 && ((s.stateFlags & -2147483648) != 0 || overlapB + s.attrs[9] + 1 >= groundY)) {
                                newX = s.getPosY() >> 8;
                                int newSY = groundY - s.attrs[7] - s.attrs[9] - 1;
                                s.setEvent(57);
                                s.setPosY(newSY << 8);
                                s.setEvent(80);
                                s.setEvent(84);
                                s.stateFlags |= -2147483648;
                                s.optionFlags |= 1048576;
                                s.setEvent(125);
                                if (s.attrs[0] >= 6) {
                                    moveLinked(s, bi, 0, newSY - newX);
                                }

                                return;
                            }

                            newX = s.getPosY() >> 8;
                            int newSY = overlapB - s.attrs[7];
                            s.setPosY(newSY << 8);
                            if (s.attrs[0] >= 6) {
                                moveLinked(s, bi, 0, newSY - newX);
                            }
                        } else {
                            newX = s.getPosY() >> 8;
                            int newSY = overlapY - s.attrs[7] - s.attrs[9] - 1;
                            s.setPosY(newSY << 8);
                            if (s.attrs[0] >= 6) {
                                moveLinked(s, bi, 0, newSY - newX);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the id of the first visible option-65536 actor of category 2 or more whose top edge
     * lies within 3 pixels of the box's bottom and which overlaps the box horizontally, edges
     * included; otherwise it returns -1. A top edge at 100 matches a bottom from 97 to 103. A type
     * 0 sprite of category 4 or more also sends 79 to the actor found.
     */
    public static short findSolidAt(Sprite sprite, int posX, int posY, int w, int h) {
        byte tol = 3;
        int overlapX = posX;
        int overlapY = posY;
        int overlapR = overlapX + w;
        int overlapB = overlapY + h;

        for (int v = 0; v < ActorStore.visibleCount; v++) {
            Sprite sx = ActorStore.actors[ActorStore.visibleList[v]];
            if (sx != null && sx.attrs != null && sx.attrs[0] >= 2 && (sx.optionFlags & 65536) != 0) {
                int bgX = (sx.getPosX() >> 8) + sx.attrs[6];
                int bgY = (sx.getPosY() >> 8) + sx.attrs[7];
                int bgR = bgX + sx.attrs[8];
                if (overlapX <= bgR && overlapR >= bgX && overlapB >= bgY - tol && overlapB <= bgY + tol) {
                    if (sprite.attrs[0] >= 4) {
                        switch (sprite.attrs[57]) {
                            case 0:
                                sx.setEvent(79);
                                break;
                            default:
                                break;
                        }
                    }

                    return ActorStore.visibleList[v];
                }
            }
        }

        return -1;
    }

    /**
     * Scans visible actors of category 4 or more whose solid type is in the sprite's attrs[62]
     * mask and that overlap it horizontally. A match needs the sprite's bottom at posY to be above
     * the actor's top while its bottom at lastY is at or below it. The sprite then gets 122, the
     * actor gets 121, and the result rests the sprite's bottom on that top: a top of 200 with h 16
     * gives 184. With no match, lastY is returned unchanged.
     */
    public static int findTriggerBelow(Sprite sprite, int posX, int posY, int w, int h, int lastY) {
        for (int v = 0; v < ActorStore.visibleCount; v++) {
            Sprite trigger = ActorStore.actors[ActorStore.visibleList[v]];
            if (trigger != null && trigger.attrs != null && trigger.attrs[0] >= 4 && (sprite.attrs[62] & 1 << trigger.attrs[57]) != 0) {
                int triggerX = (trigger.getPosX() >> 8) + trigger.attrs[6];
                if (posX <= triggerX + trigger.attrs[8] && posX + w >= triggerX) {
                    int triggerY = (trigger.getPosY() >> 8) + trigger.attrs[7];
                    if (posY + h < triggerY && lastY + h >= triggerY) {
                        sprite.setEvent(122);
                        trigger.setEvent(121);
                        return triggerY - h;
                    }
                }
            }
        }

        return lastY;
    }

    /**
     * Scales by 48/32, multiplying first and then dividing, with truncation toward zero: 10
     * becomes 15 and 7 becomes 10. Inputs above about 44 million overflow int in the
     * multiplication.
     */
    public static int scaleUp(int val) {
        return val * 48 / 32;
    }

    /**
     * Inverse scale of 32/48 with the same truncation: 15 gives 10, 10 gives 6 and -7 gives -4, so
     * a round trip through scaleUp can lose a pixel.
     */
    public static int scaleDown(int val) {
        return val * 32 / 48;
    }

    public static void logMessage(boolean isError, String message) {
    }
}
