/*
 * Handles how the sprites held in SpriteManager act on each other. It covers swept collision with
 * blocking, pushing and contact events, plain overlap events, clamping a move to a box, pushing
 * neighbours aside, and a link system that pairs sprites so a move of one is passed on to the
 * other. Positions from getX/getY are fixed point with 8 fractional bits, and every test works on
 * pixel hitboxes built from data[6..9] (offset x, offset y, width, height). Results go out through
 * markFlag calls and static fields: pageIndex and coinCount2 hold the corrected target, cameraX
 * the touched groups and cameraY the touched sides. Callers must read these right after the call
 * that set them. A small id list also drives two Metrics animators that are painted for each
 * entry.
 */
import javax.microedition.lcdui.Image;

public final class Display2 {
    private Image image;
    public int[] frameIndices;
    private static int[] flagTable = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    private static int[] keyCodes = {587990684, 587990691};
    public static short[][] layerTiles;
    public static short[][] animData;
    private static boolean active2 = true;
    private static int currentMask;
    private static int lastMask;
    private static int FLAG_1 = 1;
    private static int FLAG_2 = 2;
    private static int FLAG_4 = 4;
    private static int FLAG_8 = 8;
    private static int FLAG_16 = 16;
    /**
     * Corrected target x written by resolveCollision and clampMove; it equals the requested x when
     * nothing was hit.
     */
    public static int pageIndex;
    /**
     * Corrected target y, set alongside pageIndex.
     */
    public static int coinCount2;
    /**
     * Reused as a scratch result: the bitmask of groups (1 << data[57]) touched in the last
     * resolveCollision or markOverlaps call.
     */
    private static int cameraX;
    /**
     * Reused as a scratch result: side bits from the last resolveCollision or clampMove call (1
     * left, 2 right, 4 top, 8 bottom).
     */
    private static int cameraY;
    private static short[] activeIds;
    private static int activeCount;
    private static Metrics animatorA;
    private static Metrics animatorB;
    /**
     * data[74] of the last entry processed by updateActors; it keeps its value across calls, so
     * the first entry of a call is compared with the last entry of the previous call.
     */
    private static int cursorHeight;
    private static boolean ready = true;
    private static int baseOffset;
    private static boolean dirty;
    /**
     * Output of pushAgainstWall: the pixel x that puts the sprite flush against the wall it met.
     */
    public static int pushedX;

    /**
     * Must run before any other use, since it allocates activeIds (room for 10) and creates both
     * animators. A gets sequence 0 and is locked for rendering; B gets sequence 1 and is turned
     * around.
     */
    public static void initialize() {
        activeCount = 0;
        activeIds = new short[10];
        animatorA = new Metrics((byte) 0);
        animatorA.setSequence(2, 0);
        animatorA.initSequence(0, false, 0);
        animatorA.lockRender();
        animatorB = new Metrics((byte) 0);
        animatorB.setSequence(2, 0);
        animatorB.initSequence(1, false, 0);
        animatorB.turnAround();
    }

    public static void release() {
        activeIds = null;
    }

    public static void tickAnimatorB(int speed) {
        animatorB.advance(speed);
    }

    /**
     * For each active id with data[75] == 0, paints animator A at (baseOffset + 30, 23), then
     * paints B there unless B is at its end. B steps forward once whenever data[74] has grown
     * since the previous entry.
     */
    public static void updateActors() {
        if (activeCount > 0) {
            for (int i = 0; i < activeCount; ++i) {
                SpriteObject sprite = SpriteManager.sprites[activeIds[i]];
                int previousCursor = cursorHeight;
                cursorHeight = sprite.data[74];
                switch (sprite.data[75]) {
                    case 0: {
                        // Only a rise steps B; an equal or lower value leaves it in place.
                        if (previousCursor < cursorHeight) {
                            animatorB.moveForward();
                        }
                        animatorA.paint(baseOffset + 30, 23);
                        if (animatorB.isAtEnd()) break;
                        animatorB.paint(baseOffset + 30, 23);
                    }
                }
            }
        }
    }

    /**
     * Deletes matching ids by shifting the later entries left, so the order is kept. The index is
     * not stepped back after a shift, so an entry moved into slot i is not tested again in that
     * pass.
     */
    public static void removeActive(int id) {
        for (int i = 0; i < activeCount; ++i) {
            if (activeIds[i] != id) continue;
            for (int j = i; j < activeCount - 1; ++j) {
                activeIds[j] = activeIds[j + 1];
            }
            --activeCount;
        }
    }

    /**
     * Links first (primary, bit 0x8000000) to second (secondary, bit 0x4000000). It fails if
     * second is null, if first is already primary or secondary (0xc000000 covers both bits), or if
     * second is already a primary. data[70] holds the partner index and data[71] the link offset.
     */
    private static boolean linkPair(int firstIndex, int secondIndex, int linkOffset) {
        SpriteObject first = SpriteManager.sprites[firstIndex];
        SpriteObject second = SpriteManager.sprites[secondIndex];
        if (second == null) {
            return false;
        }
        if ((first.stateFlags & 0xc000000) != 0) {
            return false;
        }
        if ((second.stateFlags & 0x8000000) != 0) {
            return false;
        }
        first.data[70] = (short) secondIndex;
        first.data[71] = (short) linkOffset;
        // A second primary on an already linked secondary turns its back-reference into -1, which
        // marks it as shared by several primaries; moveLinked and the unlink methods then scan for
        // every primary pointing at it.
        if ((second.stateFlags & 0x4000000) != 0) {
            second.data[70] = -1;
            second.data[71] = 0;
        } else {
            second.data[70] = (short) firstIndex;
            second.data[71] = 0;
        }
        first.stateFlags |= 0x8000000;
        second.stateFlags |= 0x4000000;
        return true;
    }

    /**
     * Clears the primary bit; data[70] keeps the old partner index. A partner with a direct
     * back-link loses its secondary bit. A shared partner (data[70] < 0) is rescanned, and if
     * exactly one primary still points at it, the direct back-link to that sprite is restored.
     */
    public static void unlinkPrimary(int index) {
        SpriteObject sprite = SpriteManager.sprites[index];
        if ((sprite.stateFlags & 0x8000000) == 0) {
            return;
        }
        sprite.stateFlags &= 0xf7ffffff;
        short partner = sprite.data[70];
        SpriteObject other = SpriteManager.sprites[partner];
        if (other.data[70] >= 0) {
            other.stateFlags &= 0xfbffffff;
        } else {
            // partner is shared: if only one primary is left, link back to it directly
            int count = 0;
            int found = -1;
            // The sprite being unlinked already had its primary bit cleared above, so it is not
            // counted here.
            for (int i = 0; i < SpriteManager.capacity; ++i) {
                SpriteObject candidate = SpriteManager.sprites[i];
                if (candidate == null || (candidate.stateFlags & 0x8000000) == 0 || candidate.data[70] != partner) continue;
                ++count;
                found = i;
            }
            if (count == 1) {
                other.data[70] = (short) found;
                other.data[71] = 0;
            }
        }
    }

    /**
     * Reverse of unlinkPrimary. It clears the secondary bit, then clears the primary bit of the
     * single back-linked sprite, or of every primary whose data[70] names this index when the link
     * was shared.
     */
    public static void unlinkSecondary(int index) {
        SpriteObject sprite = SpriteManager.sprites[index];
        if ((sprite.stateFlags & 0x4000000) == 0) {
            return;
        }
        sprite.stateFlags &= 0xfbffffff;
        if (sprite.data[70] >= 0) {
            short partner = sprite.data[70];
            SpriteManager.sprites[partner].stateFlags &= 0xf7ffffff;
        } else {
            for (int i = 0; i < SpriteManager.capacity; ++i) {
                SpriteObject candidate = SpriteManager.sprites[i];
                if (candidate == null || (candidate.stateFlags & 0x8000000) == 0 || index != candidate.data[70]) continue;
                candidate.stateFlags &= 0xf7ffffff;
            }
        }
    }

    /**
     * Passes a pixel displacement (x, y) to linked sprites. A non-negative data[70] names one
     * partner. A value of -1 means this is a shared secondary, so every active primary whose
     * data[70] equals id is moved instead.
     */
    public static void moveLinked(SpriteObject sprite, int id, int x, int y) {
        SpriteObject target;
        SpriteObject candidate;
        int i;
        short linked = sprite.data[70];
        if (linked >= 0) {
            target = SpriteManager.sprites[linked];
            if (target != null) {
                Display2.moveEntityTo(target, linked, x, y);
            }
            return;
        }
        for (i = 0; i < SpriteManager.activeSize; ++i) {
            short other = SpriteManager.activeList[i];
            candidate = SpriteManager.sprites[other];
            if (candidate == null || (candidate.stateFlags & 0x8000000) == 0 || candidate.data[70] != id) continue;
            Display2.moveEntityTo(candidate, other, x, y);
        }
    }

    // Moves a linked sprite by (x, y) pixels through its own movement step, restoring its state afterwards.
    private static void moveEntityTo(SpriteObject sprite, int id, int x, int y) {
        // data[0] selects the kind: 0 or below is never moved, 1 is shifted directly in fixed
        // point (x << 8), and anything higher goes through its own advance step so its normal
        // movement rules apply.
        if (sprite.data[0] <= 0) {
            return;
        }
        if (sprite.data[0] == 1) {
            sprite.setX(sprite.getX() + (x << 8));
            sprite.setY(sprite.getY() + (y << 8));
            return;
        }
        SpriteObject target;
        Slot slot;
        // For kinds 6 and up with a non-zero link offset, the move is changed so the sprite ends
        // at the target's slot position. ownerDx is how far the sprite has drifted from its offset
        // data[72]. For example, with the sprite 20 px right of the target, data[72] = 4 and
        // slot.endFrame = 10, ownerDx is 16, and x grows by 10 - 16 = -6.
        if (sprite.data[0] >= 6 && sprite.data[71] != 0 && (target = SpriteManager.sprites[sprite.data[70]]) != null && target.context != null
                && target.context.getEntryPool() != null && (slot = target.context.findEntry(sprite.data[71])) != null) {
            int ownerDx = (sprite.getX() >> 8) - (target.getX() >> 8) - sprite.data[72];
            int ownerDy = (sprite.getY() >> 8) - (target.getY() >> 8) - sprite.data[73];
            x += slot.endFrame - ownerDx;
            y += slot.offsetX - ownerDy;
        }
        // The displacement is handed over through maxX/maxY and data[21]. Those values and the
        // flags are saved here and restored after advance, so the forced step leaves the sprite's
        // own motion state as it was.
        int savedFlags = sprite.stateFlags;
        int savedTempX1 = sprite.getMaxX();
        int savedTempY1 = sprite.getMaxY();
        short savedTempX2 = sprite.data[21];
        sprite.setMaxX(x << 8);
        sprite.setMaxY(y << 8);
        sprite.data[21] = 0;
        sprite.stateFlags &= ~0x3000;
        sprite.stateFlags &= 0xbfffffff;
        // Bit 0x10000000 makes resolveCollision skip this sprite's link partner during the forced
        // step, so the pair does not block each other.
        sprite.stateFlags |= 0x10000000;
        sprite.advance(id, 1000);
        // Bit 0x20 is the only flag result of advance kept after the flags are restored.
        int movedAwayFromMask = (sprite.stateFlags & 0x20) != 0 ? 1 : 0;
        sprite.stateFlags = savedFlags;
        if (movedAwayFromMask != 0) {
            sprite.stateFlags |= 0x20;
        }
        sprite.setMaxX(savedTempX1);
        sprite.setMaxY(savedTempY1);
        sprite.data[21] = (short) savedTempX2;
    }

    /**
     * Links only if first's data[68] allows second's group and both data[69] masks share a bit
     * with the contact sides passed in (-1 matches any side). A successful link raises event 123
     * on first.
     */
    private static boolean tryLink(int firstIndex, int secondIndex, int firstMask, int secondMask) {
        SpriteObject first = SpriteManager.sprites[firstIndex];
        SpriteObject second = SpriteManager.sprites[secondIndex];
        if ((first.data[68] & 1 << second.data[57]) != 0 && (first.data[69] & firstMask) != 0 && (second.data[69] & secondMask) != 0 && Display2.linkPair(firstIndex, secondIndex, 0)) {
            first.markFlag(123);
            return true;
        }
        return false;
    }

    /**
     * Clips a move of the box (x, y, width, height) to (targetX, targetY) against active sprites.
     * For a hit, mask A (data[58]) clamps this sprite's target, mask C (data[60]) shoves the other
     * sprite out of the way instead, and the other sprite's own masks naming this group raise
     * events on it. The result is in pageIndex/coinCount2, and the return value is true when any
     * side was touched.
     */
    public static boolean resolveCollision(SpriteObject sprite, int ownerId, int x, int y, int width, int height, int targetX, int targetY) {
        SpriteObject other;
        short ownerGroup = sprite.data[57];
        short maskA = sprite.data[58];
        short maskB = sprite.data[59];
        short maskC = sprite.data[60];
        if ((maskA | maskB | maskC) == 0) {
            return false;
        }
        int count = SpriteManager.activeSize;
        short[] list = SpriteManager.activeList;
        int right = x + width;
        int bottom = y + height;
        int targetRight = targetX + width;
        int targetBottom = targetY + height;
        int medianX = x;
        int medianY = y;
        int medianW = width;
        int medianH = height;
        // Builds the swept bounding box of start and target. Example: x = 10, width = 8, targetX =
        // 14 gives medianX = 10 and medianW = 12, which becomes right edge 22 below.
        if (targetX > x) {
            medianW = targetX + width - medianX;
        } else if (targetX < x) {
            medianX = targetX;
            medianW = x + width - medianX;
        }
        if (targetY > y) {
            medianH = targetY + height - medianY;
        } else if (targetY < y) {
            medianY = targetY;
            medianH = y + height - medianY;
        }
        // from here on medianW and medianH hold the right and bottom edges of the swept area
        medianW += medianX;
        medianH += medianY;
        pageIndex = targetX;
        coinCount2 = targetY;
        cameraX = 0;
        cameraY = 0;
        for (int index = 0; index < count; ++index) {
            short otherId = list[index];
            // A candidate needs both bits of 0x8001 set and must not be this sprite, a primary
            // linked to it, or its own partner during a linked move (bit 0x10000000).
            if (((other = SpriteManager.sprites[otherId]).stateFlags & 0x8001) != 32769 || other == sprite || (other.stateFlags & 0x8000000) != 0 && other.data[70] == ownerId || (sprite.stateFlags & 0x10000000) != 0 && sprite.data[70] == otherId) continue;
            short otherGroup = other.data[57];
            int groupBit = 1 << otherGroup;
            boolean hitA = (maskA & groupBit) != 0;
            boolean hitB = (maskB & groupBit) != 0;
            boolean hitC = (maskC & groupBit) != 0;
            boolean hitOwner = ((other.data[58] | other.data[59] | other.data[60]) & 1 << ownerGroup) != 0;
            if (!hitA && !hitB && !hitC && !hitOwner) continue;
            short offsetX = other.data[6];
            short offsetY = other.data[7];
            short otherW = other.data[8];
            short otherH = other.data[9];
            int otherLeft = (other.getX() >> 8) + offsetX;
            int otherTop = (other.getY() >> 8) + offsetY;
            int otherRight = otherLeft + otherW;
            int otherBottom = otherTop + otherH;
            // A cheap reject against the swept box before the per-axis tests.
            if (otherLeft > medianW || otherRight < medianX || otherTop > medianH || otherBottom < medianY) continue;
            int sideBits = 0;
            int otherSideBits = 0;
            short flagsSelf = sprite.data[65];
            short flagsOther = other.data[65];
            // The horizontal test uses the original vertical span and runs first. The vertical
            // test below then uses the already clipped targetX, so a sprite that is stopped
            // sideways can still land or hit its head.
            if (otherTop <= bottom && otherBottom >= y) {
                // Blocking from the left needs no FLAG_1 on the other and no FLAG_2 on this
                // sprite, and a move right or none at all. If either has FLAG_16, it only blocks
                // when this sprite started fully left of the other.
                if ((flagsOther & FLAG_1) == 0 && (flagsSelf & FLAG_2) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || right < otherLeft) && targetX >= x) {
                    if (hitA) {
                        // Stops one pixel short of the obstacle. Example: otherLeft = 30, width =
                        // 8 gives targetX = 21, so the right edge is 29. The swept right edge
                        // shrinks with it, so later candidates are tested against the shorter
                        // path.
                        targetX = otherLeft - width - 1;
                        targetRight = targetX + width;
                        medianW = targetRight;
                    } else if (hitC) {
                        // Shift binds looser than +, so this is (targetRight - offsetX + 1) << 8:
                        // the other's hitbox left edge is placed one pixel past this sprite's
                        // target right edge.
                        other.setX(targetRight - offsetX + 1 << 8);
                    }
                    // This sprite touched with its right side (2) and the other with its left side
                    // (1).
                    sideBits = 2;
                    otherSideBits = 1;
                } else if ((flagsOther & FLAG_2) == 0 && (flagsSelf & FLAG_1) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || x > otherRight) && targetX <= x) {
                    if (hitA) {
                        targetX = otherRight + 1;
                        targetRight = targetX + width;
                        medianX = targetX;
                    } else if (hitC) {
                        other.setX(targetX - otherW - offsetX - 1 << 8);
                    }
                    sideBits = 1;
                    otherSideBits = 2;
                }
            }
            if (otherLeft <= targetRight && otherRight >= targetX) {
                // The same rules apply on the vertical axis, with FLAG_4/FLAG_8 in place of
                // FLAG_1/FLAG_2 and a downward move giving bottom contact (8) for this sprite and
                // top contact (4) for the other.
                if ((flagsOther & FLAG_4) == 0 && (flagsSelf & FLAG_8) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || bottom < otherTop) && targetY >= y) {
                    if (hitA) {
                        targetY = otherTop - height - 1;
                        targetBottom = targetY + height;
                        medianH = targetBottom;
                    } else if (hitC) {
                        other.setY(targetBottom - offsetY + 1 << 8);
                    }
                    sideBits |= 8;
                    otherSideBits |= 4;
                } else if ((flagsOther & FLAG_8) == 0 && (flagsSelf & FLAG_4) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || y > otherBottom) && targetY <= y) {
                    if (hitA) {
                        targetY = otherBottom + 1;
                        targetBottom = targetY + height;
                        medianY = targetY;
                    } else if (hitC) {
                        other.setY(targetY - otherH - offsetY - 1 << 8);
                    }
                    sideBits |= 4;
                    otherSideBits |= 8;
                }
            }
            if (sideBits != 0) {
                cameraX |= 1 << otherGroup;
                cameraY |= sideBits;
                // The other sprite gets event 55, a group event 62 + this sprite's group, and side
                // events 58 to 61 for left, right, top and bottom. Left wins over right and top
                // wins over bottom when both are set.
                if (hitOwner) {
                    other.markFlag(55);
                    other.markFlag(ownerGroup + 62);
                    if ((otherSideBits & 1) != 0) {
                        other.markFlag(58);
                    } else if ((otherSideBits & 2) != 0) {
                        other.markFlag(59);
                    }
                    if ((otherSideBits & 4) != 0) {
                        other.markFlag(60);
                    } else if ((otherSideBits & 8) != 0) {
                        other.markFlag(61);
                    }
                }
                // Bit 0x20000000 lets a sprite start links on contact, in either direction.
                if ((sprite.stateFlags & 0x20000000) != 0) {
                    Display2.tryLink(ownerId, otherId, sideBits, otherSideBits);
                }
                if ((other.stateFlags & 0x20000000) != 0) {
                    Display2.tryLink(otherId, ownerId, otherSideBits, sideBits);
                }
            }
            // The scan stops as soon as the target equals the start, so later candidates are not
            // examined; this happens when a block cancels the move or when no move was asked for.
            if (targetX != x || targetY != y) continue;
            break;
        }
        // pageIndex and coinCount2 already held the requested target from before the loop; they
        // are refreshed here with the clipped one.
        if (cameraY != 0) {
            pageIndex = targetX;
            coinCount2 = targetY;
            sprite.markFlag(55);
            int key = 62;
            int bit = 1;
            // Events 62 to 77 stand for groups 0 to 15, one per bit of cameraX.
            while (key <= 77) {
                if ((cameraX & bit) != 0) {
                    sprite.markFlag(key);
                }
                ++key;
                bit <<= 1;
            }
            if ((cameraY & 1) != 0) {
                sprite.markFlag(58);
            } else if ((cameraY & 2) != 0) {
                sprite.markFlag(59);
            }
            if ((cameraY & 4) != 0) {
                sprite.markFlag(60);
            } else if ((cameraY & 8) != 0) {
                sprite.markFlag(61);
            }
            return true;
        }
        return false;
    }

    /**
     * Reports overlap without moving anything: every eligible sprite whose group bit is in
     * groupMask and whose hitbox touches the box (edges count) gets events 101 and 102 + this
     * group. This sprite gets event 100 plus group events 62 to 77, and either side may start a
     * link whatever sides touched.
     */
    public static boolean markOverlaps(SpriteObject sprite, int ownerId, int groupMask, int x, int y, int width, int height) {
        short ownerGroup = sprite.data[57];
        int right = x + width;
        int bottom = y + height;
        int count = SpriteManager.activeSize;
        short[] list = SpriteManager.activeList;
        cameraX = 0;
        for (int index = 0; index < count; ++index) {
            short otherId = list[index];
            SpriteObject other = SpriteManager.sprites[otherId];
            if ((other.stateFlags & 0x8001) != 32769) continue;
            short group = other.data[57];
            if ((groupMask & 1 << group) == 0) continue;
            int otherLeft = (other.getX() >> 8) + other.data[6];
            int otherTop = (other.getY() >> 8) + other.data[7];
            int otherW = other.data[8];
            int otherH = other.data[9];
            int otherRight = otherLeft + otherW;
            int otherBottom = otherTop + otherH;
            if (otherLeft > right || otherRight < x || otherTop > bottom || otherBottom < y || other == sprite) continue;
            cameraX |= 1 << group;
            other.markFlag(101);
            other.markFlag(102 + ownerGroup);
            if ((sprite.stateFlags & 0x20000000) != 0) {
                Display2.tryLink(ownerId, otherId, -1, -1);
            }
            if ((other.stateFlags & 0x20000000) == 0) continue;
            Display2.tryLink(otherId, ownerId, -1, -1);
        }
        if (cameraX != 0) {
            sprite.markFlag(100);
            int key = 62;
            int bit = 1;
            while (key <= 77) {
                if ((cameraX & bit) != 0) {
                    sprite.markFlag(key);
                }
                ++key;
                bit <<= 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps a box of size dx by dy at the target inside (boxX, boxY, boxW, boxH), only on the
     * sides enabled in mask (1 left, 2 right, 4 top, 8 bottom). Events use actionBase for any hit
     * and actionBase + 1 to + 4 per side. With ignoreEdges, the box is widened by the sprite's
     * size on every side.
     */
    public static boolean clampMove(SpriteObject sprite, int targetX, int targetY, int dx, int dy, int boxX, int boxY, int boxW, int boxH, int actionBase, boolean ignoreEdges, int mask) {
        int targetRight = targetX + dx;
        int targetBottom = targetY + dy;
        int boxRight = boxX + boxW - 1;
        int boxBottom = boxY + boxH - 1;
        if (ignoreEdges) {
            boxX -= dx;
            boxY -= dy;
            boxRight += dx;
            boxBottom += dy;
        }
        cameraY = 0;
        pageIndex = targetX;
        coinCount2 = targetY;
        if (targetX < boxX && (mask & 1) != 0) {
            sprite.markFlag(actionBase + 1);
            pageIndex = boxX + 1;
            cameraY |= 1;
        } else if (targetRight >= boxRight && (mask & 2) != 0) {
            sprite.markFlag(actionBase + 2);
            pageIndex = boxRight - dx - 1;
            cameraY |= 2;
        }
        if (targetY < boxY && (mask & 4) != 0) {
            sprite.markFlag(actionBase + 3);
            coinCount2 = boxY + 1;
            cameraY |= 4;
        } else if (targetBottom >= boxBottom && (mask & 8) != 0) {
            sprite.markFlag(actionBase + 4);
            coinCount2 = boxBottom - dy - 1;
            cameraY |= 8;
        }
        if (cameraY != 0) {
            sprite.markFlag(actionBase);
            return true;
        }
        return false;
    }

    /**
     * With inclusive set, this tests whether the rectangles overlap, where touching edges do not
     * count. Example: x1 = 0, w1 = 10 against x2 = 10 gives right1 = 10, which is not greater than
     * 10. Otherwise it tests whether rectangle 1 lies strictly inside rectangle 2: x1 = 5, w1 = 3
     * inside x2 = 0, w2 = 10 passes because 5 > 0 and 8 < 9.
     */
    public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, boolean inclusive) {
        int bottom1;
        int right1 = x1 + w1;
        int right2 = x2 + w2 - 1;
        boolean insideX = false;
        if (inclusive) {
            if (right1 > x2 && x1 < right2) {
                insideX = true;
            }
        } else if (x1 > x2 && right1 < right2) {
            insideX = true;
        }
        boolean insideY = false;
        int bottom2 = y2 + h2 - 1;
        if (inclusive) {
            if ((bottom1 = y1 + h1) > y2 && y1 < bottom2) {
                insideY = true;
            }
        } else if (y1 > y2 && (bottom1 = y1 + h1) < bottom2) {
            insideY = true;
        }
        if (insideX && insideY) {
            return true;
        }
        return false;
    }

    /**
     * Runs rectOverlap with the sprite's pixel hitbox as the first rectangle.
     */
    private static boolean spriteOverlap(SpriteObject sprite, int x, int y, int w, int h, boolean inclusive) {
        return Display2.rectOverlap((sprite.getX() >> 8) + sprite.data[6], (sprite.getY() >> 8) + sprite.data[7], sprite.data[8], sprite.data[9], x, y, w, h, inclusive);
    }

    /**
     * Pushes sprites that are in the way of a move from (x, y) to (newX, newY) out of the swept
     * area, first along x using the old vertical span, then along y using the new horizontal span.
     * Only sprites with stateFlags bit 0x80000, kind 2 or above, no 0x100000 move flag, and a
     * data[48] other than ownerId are pushed. Kinds 6 and up pass their shift on through
     * moveLinked.
     */
    public static void pushNeighbours(SpriteObject sprite, int ownerId, int x, int y, int newX, int newY, int width, int height, TileCollisionMap map) {
        int medX = x + (width >> 1);
        int medY = y + (height >> 1);
        int minX = Math.min(x, newX);
        int maxX = Math.max(x, newX) + width;
        int bottomEdge = y + height;
        for (int index = 0; index < SpriteManager.activeSize; ++index) {
            SpriteObject other;
            short otherId;
            if ((otherId = SpriteManager.activeList[index]) == ownerId || (other = SpriteManager.sprites[otherId]) == null || (other.stateFlags & 0x80000) == 0 || (other.moveFlags & 0x100000) != 0 || other.data == null || other.data[0] < 2 || other.data[48] == ownerId) continue;
            int otherLeft = other.getX() >> 8;
            int otherTop = other.getY() >> 8;
            // otherRight and otherBottom first get the offset and then the size added, so both end
            // up as position + offset + size.
            int otherRight = otherLeft + other.data[6];
            int otherBottom = otherTop + other.data[7];
            otherLeft += other.data[6];
            otherTop += other.data[7];
            otherRight += other.data[8];
            otherBottom += other.data[9];
            if (minX >= otherRight || maxX <= otherLeft || y >= otherBottom || bottomEdge <= otherTop) continue;
            // The side is chosen by comparing centres: a pusher centred left of the other sends it
            // right, to hitbox left = maxX; otherwise the other's hitbox right edge is placed at
            // minX.
            if (medX < (otherLeft + otherRight >> 1)) {
                int oldX = other.getX() >> 8;
                other.setX(maxX - other.data[6] << 8);
                if (other.data[0] < 6) continue;
                Display2.moveLinked(other, otherId, maxX - other.data[6] - oldX, 0);
                continue;
            }
            int oldX = other.getX() >> 8;
            other.setX(minX - other.data[6] - other.data[8] << 8);
            if (other.data[0] < 6) continue;
            Display2.moveLinked(other, otherId, minX - other.data[6] - other.data[8] - oldX, 0);
        }
        int minY = Math.min(y, newY);
        int rightEdge = newX + width;
        int maxY = Math.max(y, newY) + height;
        for (int index = 0; index < SpriteManager.activeSize; ++index) {
            SpriteObject other;
            short otherId;
            if ((otherId = SpriteManager.activeList[index]) == ownerId || (other = SpriteManager.sprites[otherId]) == null || (other.stateFlags & 0x80000) == 0 || (other.moveFlags & 0x100000) != 0 || other.data == null || other.data[0] < 2 || other.data[48] == ownerId) continue;
            int otherLeft = other.getX() >> 8;
            int otherTop = other.getY() >> 8;
            int otherRight = otherLeft + other.data[6];
            int otherBottom = otherTop + other.data[7];
            otherLeft += other.data[6];
            otherTop += other.data[7];
            otherRight += other.data[8];
            otherBottom += other.data[9];
            if (newX >= otherRight || rightEdge <= otherLeft || minY >= otherBottom || maxY <= otherTop) continue;
            if (medY < (otherTop + otherBottom >> 1)) {
                // Pushing down looks for the solid row below the other sprite's centre to decide
                // whether it can still move.
                int solidRow = map.findSolidRow(otherLeft + otherRight >> 1, otherTop);
                // pushed up against solid ground: the other sprite gets squashed
                if (sprite.getMaxY() > 0 && ((other.stateFlags & Integer.MIN_VALUE) != 0 || maxY + other.data[9] + 1 >= solidRow)) {
                    int oldY = other.getY() >> 8;
                    int newTop = solidRow - other.data[7] - other.data[9] - 1;
                    other.markFlag(57);
                    other.setY(newTop << 8);
                    other.markFlag(80);
                    other.markFlag(84);
                    // The sign bit and move flag 0x100000 mark the squash; the 0x100000 flag keeps
                    // the sprite out of later pushes here and in pushAgainstWall.
                    other.stateFlags |= Integer.MIN_VALUE;
                    other.moveFlags |= 0x100000;
                    other.markFlag(125);
                    // A squash returns from the whole method, so sprites later in the list are not
                    // pushed on this call.
                    if (other.data[0] < 6) return;
                    Display2.moveLinked(other, otherId, 0, newTop - oldY);
                    return;
                }
                int oldY = other.getY() >> 8;
                other.setY(maxY - other.data[7] << 8);
                if (other.data[0] < 6) continue;
                Display2.moveLinked(other, otherId, 0, maxY - other.data[7] - oldY);
                continue;
            }
            int oldY = other.getY() >> 8;
            // Pushed upward, the other sprite's hitbox bottom ends one pixel above the top of the
            // swept span.
            other.setY(minY - other.data[7] - other.data[9] - 1 << 8);
            if (other.data[0] < 6) continue;
            Display2.moveLinked(other, otherId, 0, minY - other.data[7] - other.data[9] - 1 - oldY);
        }
    }

    /**
     * Stops a horizontal move from x to newX at the first active sprite with move flag 0x20000,
     * skipping the sprite's own data[48] owner. It returns false at once when the sprite already
     * carries 0x100000. On a hit, pushedX holds the flush x, and events 80 plus 82 (wall on the
     * right) or 81 (wall on the left) are raised.
     */
    public static boolean pushAgainstWall(SpriteObject sprite, int x, int y, int width, int height, int newX) {
        SpriteObject other;
        boolean pushed = false;
        if ((sprite.moveFlags & 0x100000) != 0) {
            return false;
        }
        short ownerId = sprite.data[48];
        int midX = x + (width >> 1);
        int minX = Math.min(x, newX);
        int maxX = Math.max(x, newX) + width;
        int bottom = y + height;
        int index = 0;
        while (index < SpriteManager.activeSize) {
            // Once a wall is found, the pushed test skips every later entry, so only the first
            // wall in list order counts.
            if (!pushed && ownerId != SpriteManager.activeList[index] && (other = SpriteManager.sprites[SpriteManager.activeList[index]]) != null && other.data != null && other.data[0] >= 2 && (other.moveFlags & 0x20000) != 0) {
                int otherX = other.getX() >> 8;
                int otherY = other.getY() >> 8;
                int otherLeft = otherX + other.data[6];
                int otherTop = otherY + other.data[7];
                int otherRight = otherLeft + other.data[8];
                int otherBottom = otherTop + other.data[9];
                if (minX < otherRight && maxX > otherLeft && y < otherBottom && bottom > otherTop) {
                    pushed = true;
                    if (midX < (otherLeft + otherRight >> 1)) {
                        // Flush with no gap: the sprite's right edge equals the wall's left edge.
                        pushedX = otherLeft - width;
                        sprite.markFlag(80);
                        sprite.markFlag(82);
                    } else {
                        pushedX = otherRight;
                        sprite.markFlag(80);
                        sprite.markFlag(81);
                    }
                }
            }
            ++index;
        }
        return pushed;
    }
}
