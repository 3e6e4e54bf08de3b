/*
 * Resolves contacts between a moving sprite and the other sprites listed in World.activeIds, using
 * pixel rectangles while sprites keep their positions in 24.8 fixed point (getX() >> 8 gives
 * pixels, setX(v << 8) stores them). Each resolver takes the sprite's old rectangle and its
 * requested new position. It may move other sprites directly and fires numbered events through
 * trigger. It leaves corrected coordinates in static fields (adjustedX/adjustedY, clampX, clampY)
 * for the caller to read after a true return. The scratch masks frameTick and colCount are reset
 * by the resolvers that use them, so results must be read before the next call.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine {
	private Image image;
	public int[] frameIds;
	private static int[] bitTable = new int[] {
		0, 0, 0, 184549634, 0, 0, 0, 0
	};
	public static short[][] shortTables;
	public static byte[][] byteTables;
	private static int lastY;
	private static int bgColor;
	/**
	 * Bit masks tested against attrs[65] of both sprites in resolveSpriteMove. Bits 1, 2, 4 and 8
	 * each suppress collision on one face. Bit 16 restricts a face to approaches that start fully
	 * clear of the other box.
	 */
	private static int FLAG_UP = 1;
	private static int FLAG_LEFT = 2;
	private static int FLAG_RIGHT = 4;
	private static int FLAG_DOWN = 8;
	private static int FLAG_FIRE = 16;
	/**
	 * Corrected position written by resolveSpriteMove and emitDirectionalCodes.
	 * emitDirectionalCodes, and resolveSpriteMove once past its mask check, first set it to the
	 * requested position, so it holds a usable value even when they return false.
	 */
	public static int adjustedX;
	public static int adjustedY;
	/**
	 * Reused as a mask of hit groups, bit n for group n taken from attrs[57]; bits 0 to 15 drive
	 * events 62 to 77.
	 */
	private static int frameTick;
	/**
	 * Reused as a mask of the moving sprite's touched sides: 1 left, 2 right, 4 top, 8 bottom.
	 */
	private static int colCount;
	private static boolean soundOn = true;
	/**
	 * Written by snapToSideWall (clampX) and snapToFloor (clampY, clampFlag) only on paths that
	 * return true; otherwise the previous values remain.
	 */
	public static int clampX;
	public static int clampY;
	public static int clampFlag;
	
	// Moves a sprite by the given offset through its own movement step, then restores its velocity and flags.
	private static void nudgeSprite(Sprite sprite, int spriteId, int dx, int dy) {
      // An attrs[0] of 0 or below leaves the sprite untouched. An attrs[0] of 1 shifts the
      // fixed-point position directly, without running move and without any save or restore.
      if(sprite.attrs[0] > 0) {
         if(sprite.attrs[0] == 1) {
            sprite.setX(sprite.getX() + (dx << 8));
            sprite.setY(sprite.getY() + (dy << 8));
            return;
         }

         // Sprites attached to a carrier follow the carrier's anchor point.
         if(sprite.attrs[0] >= 6 && sprite.attrs[71] != 0) {
            Sprite carrier = World.sprites[sprite.attrs[70]];
            if(carrier != null && carrier.anim != null && carrier.anim.getFrames() != null) {
               Bounds anchor = carrier.anim.getAnchor(sprite.attrs[71]);
               if(anchor != null) {
                  int relX = (sprite.getX() >> 8) - (carrier.getX() >> 8) - sprite.attrs[72];
                  int relY = (sprite.getY() >> 8) - (carrier.getY() >> 8) - sprite.attrs[73];
                  dx += anchor.offsetX - relX;
                  dy += anchor.offsetY - relY;
               }
            }
         }

         // Velocity, flags and attrs[21] are saved so the nudge can run as a one-off move, with
         // the offset as velocity, without disturbing the sprite's own motion.
         int savedFlags = sprite.flags;
         int savedVelX = sprite.getVelX();
         int savedVelY = sprite.getVelY();
         short savedAttr21 = sprite.attrs[21];
         sprite.setVelX(dx << 8);
         sprite.setVelY(dy << 8);
         sprite.attrs[21] = 0;
         // Clears flag bits 12, 13 and 30 and sets bit 28 for the duration of the move.
         // resolveSpriteMove reads bit 28 to skip collisions with the sprite whose id is in
         // attrs[70].
         sprite.flags &= -12289;
         sprite.flags &= -1073741825;
         sprite.flags |= 268435456;
         sprite.move(spriteId, 1000);
         // Bit 5 is the one flag that move can add here: if move set it, it survives the restore.
         // Every other bit, including a bit 5 that move cleared, reverts to savedFlags.
         boolean flag32Set = (sprite.flags & 32) != 0;
         sprite.flags = savedFlags;
         if(flag32Set) {
            sprite.flags |= 32;
         }

         sprite.setVelX(savedVelX);
         sprite.setVelY(savedVelY);
         sprite.attrs[21] = savedAttr21;
      }

   }

   /**
    * Succeeds when first's attrs[68] contains second's group bit, each sprite's attrs[69] shares a
    * bit with the side mask given for it, and linkActors agrees. Because of the && chain,
    * linkActors runs only after the mask tests pass. On success, first gets event 123. Side masks
    * of -1, as markCarriedSprites passes, make the side tests pass whenever attrs[69] is nonzero.
    */
   private static boolean tryPush(int firstId, int secondId, int firstSides, int secondSides) {
      Sprite first = World.sprites[firstId];
      Sprite second = World.sprites[secondId];
      if((first.attrs[68] & 1 << second.attrs[57]) != 0 && (first.attrs[69] & firstSides) != 0 && (second.attrs[69] & secondSides) != 0 && linkActors(firstId, secondId, 0)) {
         first.trigger(123);
         return true;
      }
      return false;
   }

   // Sweeps the sprite from (x, y) to (newX, newY) against other solid sprites; the corrected position ends up in adjustedX/adjustedY.
   public static boolean resolveSpriteMove(Sprite sprite, int spriteId, int x, int y, int width, int height, int newX, int newY) {
      // attrs[57] is this sprite's group index, and attrs[58..60] are masks of the groups that
      // stop it, that it merely touches and that it pushes. With all three empty it ignores every
      // other sprite and leaves adjustedX/adjustedY untouched.
      short group = sprite.attrs[57];
      short blockMask = sprite.attrs[58];
      short touchMask = sprite.attrs[59];
      short pushMask = sprite.attrs[60];
      short anyMask = (short)(blockMask | touchMask | pushMask);
      if(anyMask == 0) {
         return false;
      } else {
         int count = World.activeCount;
         short[] ids = World.activeIds;
         // The sweep box spans both the old and the new rectangle, so a long step still meets a
         // box lying between its start and end.
         int right = x + width;
         int bottom = y + height;
         int newRight = newX + width;
         int newBottom = newY + height;
         int sweepLeft = x;
         int sweepTop = y;
         int sweepRight = right;
         int sweepBottom = bottom;
         if(newX > x) {
            sweepRight = newRight;
         } else if(newX < x) {
            sweepLeft = newX;
         }

         if(newY > y) {
            sweepBottom = newBottom;
         } else if(newY < y) {
            sweepTop = newY;
         }

         adjustedX = newX;
         adjustedY = newY;
         frameTick = 0;
         colCount = 0;

         for(int i = 0; i < count; ++i) {
            short otherId = ids[i];
            Sprite other = World.sprites[otherId];
            // Candidates must carry every bit of the same flag mask used in markCarriedSprites. A
            // pairing through attrs[70] is ignored in both directions: when this sprite has bit 28
            // and other is its attrs[70], or when other has bit 27 and this sprite is its
            // attrs[70].
            if((other.flags & '老') == '老' && other != sprite && ((sprite.flags & 268435456) == 0 || sprite.attrs[70] != otherId) && ((other.flags & 134217728) == 0 || other.attrs[70] != spriteId)) {
               short otherGroup = other.attrs[57];
               boolean blocks = (blockMask & 1 << otherGroup) != 0;
               boolean touches = (touchMask & 1 << otherGroup) != 0;
               boolean pushes = (pushMask & 1 << otherGroup) != 0;
               // reacts is true when the other sprite's own three masks include this sprite's
               // group; it then receives events even if this sprite neither blocks on it nor
               // pushes it.
               boolean reacts = ((other.attrs[58] | other.attrs[59] | other.attrs[60]) & 1 << group) != 0;
               if(blocks || touches || pushes || reacts) {
                  short boxX = other.attrs[6];
                  short boxY = other.attrs[7];
                  short boxW = other.attrs[8];
                  short boxH = other.attrs[9];
                  int otherLeft = (other.getX() >> 8) + boxX;
                  int otherTop = (other.getY() >> 8) + boxY;
                  int otherRight = otherLeft + boxW;
                  int otherBottom = otherTop + boxH;
                  // Broad test against the sweep box; edges that merely touch count as overlap.
                  if(otherLeft <= sweepRight && otherRight >= sweepLeft && otherTop <= sweepBottom && otherBottom >= sweepTop) {
                     int hitSides = 0;
                     int otherSides = 0;
                     short sideFlags = sprite.attrs[65];
                     short otherSideFlags = other.attrs[65];
                     // Horizontal faces are considered only when the vertical spans overlapped at
                     // the old position, so a purely vertical approach is left to the section
                     // below.
                     if(otherTop <= bottom && otherBottom >= y) {
                        // Moving right, or not at all in x, hits the other's left face unless the
                        // other has side bit 1 or this sprite has bit 2. If either has bit 16, the
                        // sprite must also have started fully left of the box. Blocking stops one
                        // pixel short: otherLeft 100 and width 16 give newX 83, so the right edge
                        // is at 99.
                        if((otherSideFlags & FLAG_UP) == 0 && (sideFlags & FLAG_LEFT) == 0 && ((otherSideFlags & FLAG_FIRE) == 0 && (sideFlags & FLAG_FIRE) == 0 || right < otherLeft) && newX >= x) {
                           if(blocks) {
                              newX = otherLeft - width - 1;
                              newRight = newX + width;
                              sweepRight = newRight;
                           } else if(pushes) {
                              // Pushing moves the other so that its hit box starts one pixel past
                              // the new right edge; the whole sum is shifted, since << binds
                              // looser than + and -.
                              other.setX(newRight - boxX + 1 << 8);
                           }

                           hitSides = 2;
                           otherSides = 1;
                        } else if((otherSideFlags & FLAG_LEFT) == 0 && (sideFlags & FLAG_UP) == 0 && ((otherSideFlags & FLAG_FIRE) == 0 && (sideFlags & FLAG_FIRE) == 0 || x > otherRight) && newX <= x) {
                           if(blocks) {
                              newX = otherRight + 1;
                              newRight = newX + width;
                              sweepLeft = newX;
                           } else if(pushes) {
                              other.setX(newX - boxW - boxX - 1 << 8);
                           }

                           hitSides = 1;
                           otherSides = 2;
                        }
                     }

                     // Vertical faces use the already corrected horizontal span. A sprite stopped
                     // at otherLeft - 1 therefore fails this test and is not also stacked on the
                     // box.
                     if(otherLeft <= newRight && otherRight >= newX) {
                        // Moving down hits the other's top unless the other has bit 4 or this
                        // sprite has bit 8, and blocking leaves the bottom one pixel above
                        // otherTop. The upward case below mirrors this with bits 8 and 4.
                        if((otherSideFlags & FLAG_RIGHT) == 0 && (sideFlags & FLAG_DOWN) == 0 && ((otherSideFlags & FLAG_FIRE) == 0 && (sideFlags & FLAG_FIRE) == 0 || bottom < otherTop) && newY >= y) {
                           if(blocks) {
                              newY = otherTop - height - 1;
                              newBottom = newY + height;
                              sweepBottom = newBottom;
                           } else if(pushes) {
                              other.setY(newBottom - boxY + 1 << 8);
                           }

                           // Vertical bits are ORed onto the horizontal ones, so a diagonal move
                           // can report one horizontal and one vertical side.
                           hitSides |= 8;
                           otherSides |= 4;
                        } else if((otherSideFlags & FLAG_DOWN) == 0 && (sideFlags & FLAG_RIGHT) == 0 && ((otherSideFlags & FLAG_FIRE) == 0 && (sideFlags & FLAG_FIRE) == 0 || y > otherBottom) && newY <= y) {
                           if(blocks) {
                              newY = otherBottom + 1;
                              newBottom = newY + height;
                              sweepTop = newY;
                           } else if(pushes) {
                              other.setY(newY - boxH - boxY - 1 << 8);
                           }

                           hitSides |= 4;
                           otherSides |= 8;
                        }
                     }

                     // Records the group and the sides hit. A reacting other gets event 55, group
                     // + 62, and one event per side of its own, with left (58) checked before
                     // right (59) and top (60) before bottom (61).
                     if(hitSides != 0) {
                        frameTick |= 1 << otherGroup;
                        colCount |= hitSides;
                        if(reacts) {
                           other.trigger(55);
                           other.trigger(group + 62);
                           if((otherSides & 1) != 0) {
                              other.trigger(58);
                           } else if((otherSides & 2) != 0) {
                              other.trigger(59);
                           }

                           if((otherSides & 4) != 0) {
                              other.trigger(60);
                           } else if((otherSides & 8) != 0) {
                              other.trigger(61);
                           }
                        }

                        // Flag bit 29 on either sprite asks tryPush to link it to the other, with
                        // the side masks swapped for the reverse direction.
                        if((sprite.flags & 536870912) != 0) {
                           tryPush(spriteId, otherId, hitSides, otherSides);
                        }

                        if((other.flags & 536870912) != 0) {
                           tryPush(otherId, spriteId, otherSides, hitSides);
                        }
                     }

                     // Once both axes are clamped back to the start there is nothing left to
                     // resolve, so the remaining candidates are skipped.
                     if(newX == x && newY == y) {
                        break;
                     }
                  }
               }
            }
         }

         // adjustedX/adjustedY are republished only after a hit. The mover gets event 55, group
         // events 62 to 77 for bits 0 to 15, and the same side events; groups above 15 set bits in
         // frameTick but fire no group event.
         if(colCount != 0) {
            adjustedX = newX;
            adjustedY = newY;
            sprite.trigger(55);
            int event = 62;
            int bit = 1;

            // One event per group that was hit.
            while(event <= 77) {
               if((frameTick & bit) != 0) {
                  sprite.trigger(event);
               }

               ++event;
               bit <<= 1;
            }

            if((colCount & 1) != 0) {
               sprite.trigger(58);
            } else if((colCount & 2) != 0) {
               sprite.trigger(59);
            }

            if((colCount & 4) != 0) {
               sprite.trigger(60);
            } else if((colCount & 8) != 0) {
               sprite.trigger(61);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Fires contact events between this sprite and each active sprite whose group is in targetMask
    * and whose hit box meets the given pixel rectangle, edges included. Each match gets 101 and
    * group + 102. If anything matched, this sprite gets 100 plus 62 + group for groups 0 to 15. No
    * position is changed, and colCount and adjustedX/adjustedY are left alone.
    */
   public static boolean markCarriedSprites(Sprite sprite, int spriteId, int targetMask, int left, int top, int width, int height) {
      short group = sprite.attrs[57];
      int right = left + width;
      int bottom = top + height;
      int count = World.activeCount;
      short[] ids = World.activeIds;
      frameTick = 0;

      for(int i = 0; i < count; ++i) {
         short otherId = ids[i];
         Sprite other = World.sprites[otherId];
         if((other.flags & '老') == '老') {
            int otherGroup = other.attrs[57];
            if((targetMask & 1 << otherGroup) != 0 && other != sprite) {
               int otherLeft = (other.getX() >> 8) + other.attrs[6];
               int otherTop = (other.getY() >> 8) + other.attrs[7];
               int otherRight = otherLeft + other.attrs[8];
               int otherBottom = otherTop + other.attrs[9];
               if(otherLeft <= right && otherRight >= left && otherTop <= bottom && otherBottom >= top) {
                  frameTick |= 1 << otherGroup;
                  other.trigger(101);
                  other.trigger(group + 102);
                  if((sprite.flags & 536870912) != 0) {
                     tryPush(spriteId, otherId, -1, -1);
                  }

                  if((other.flags & 536870912) != 0) {
                     tryPush(otherId, spriteId, -1, -1);
                  }
               }
            }
         }
      }

      if(frameTick != 0) {
         sprite.trigger(100);
         int event = 62;
         int bit = 1;

         while(event <= 77) {
            if((frameTick & bit) != 0) {
               sprite.trigger(event);
            }

            ++event;
            bit <<= 1;
         }

         return true;
      } else {
         return false;
      }
   }

   // Keeps the sprite inside an area; fires baseEvent plus one event per side that was crossed.
   public static boolean emitDirectionalCodes(Sprite sprite, int newX, int newY, int width, int height, int areaX, int areaY, int areaW, int areaH, int baseEvent, boolean inflate, int sideMask) {
      // areaRight and areaBottom are the last pixels inside the area. inflate grows the area by
      // the sprite's size on every side, so the sprite can leave the area completely before a side
      // fires.
      int right = newX + width;
      int bottom = newY + height;
      int areaRight = areaX + areaW - 1;
      int areaBottom = areaY + areaH - 1;
      if(inflate) {
         areaX -= width;
         areaY -= height;
         areaRight += width;
         areaBottom += height;
      }

      colCount = 0;
      adjustedX = newX;
      adjustedY = newY;
      // sideMask bits 1, 2, 4 and 8 enable left, right, top and bottom; left wins over right and
      // top over bottom. Example: areaX 0, areaW 240 and width 16 give areaRight 239; newX 223
      // puts the right edge at 239, so baseEvent + 2 fires and adjustedX becomes 222.
      if(newX < areaX && (sideMask & 1) != 0) {
         sprite.trigger(baseEvent + 1);
         adjustedX = areaX + 1;
         colCount |= 1;
      } else if(right >= areaRight && (sideMask & 2) != 0) {
         sprite.trigger(baseEvent + 2);
         adjustedX = areaRight - width - 1;
         colCount |= 2;
      }

      if(newY < areaY && (sideMask & 4) != 0) {
         sprite.trigger(baseEvent + 3);
         adjustedY = areaY + 1;
         colCount |= 4;
      } else if(bottom >= areaBottom && (sideMask & 8) != 0) {
         sprite.trigger(baseEvent + 4);
         adjustedY = areaBottom - height - 1;
         colCount |= 8;
      }

      // baseEvent itself fires after the side events, and only when some side was crossed.
      if(colCount != 0) {
         sprite.trigger(baseEvent);
         return true;
      } else {
         return false;
      }
   }

   // With partial set, tests for any overlap; otherwise tests whether the rectangle lies strictly inside the area.
   public static boolean rectsOverlap(int x, int y, int width, int height, int areaX, int areaY, int areaW, int areaH, boolean partial) {
      // The area's right and bottom are inclusive, but every test is strict, so edge contact does
      // not count. Example: areaX 0 with areaW 10 gives areaRight 9; a rectangle at x 9 does not
      // overlap it partially.
      int right = x + width;
      int bottom = y + height;
      int areaRight = areaX + areaW - 1;
      int areaBottom = areaY + areaH - 1;
      if(partial) {
         if(right > areaX && x < areaRight && bottom > areaY && y < areaBottom) {
            return true;
         }
      } else if(x > areaX && right < areaRight && y > areaY && bottom < areaBottom) {
         return true;
      }

      return false;
   }

   /**
    * Runs rectsOverlap on the sprite's hit box: pixel position plus the attrs[6]/attrs[7] offset,
    * sized attrs[8] by attrs[9].
    */
   private static boolean overlapsRect(Sprite sprite, int areaX, int areaY, int areaW, int areaH, boolean partial) {
      int boxX = (sprite.getX() >> 8) + sprite.attrs[6];
      int boxY = (sprite.getY() >> 8) + sprite.attrs[7];
      int boxW = sprite.attrs[8];
      int boxH = sprite.attrs[9];
      return rectsOverlap(boxX, boxY, boxW, boxH, areaX, areaY, areaW, areaH, partial);
   }

   // Pushes pushable sprites out of the way of a moving sprite, first horizontally, then vertically.
   public static void separateSprites(Sprite sprite, int spriteId, int x, int y, int newX, int newY, int width, int height, Terrain terrain) {
      // Centers decide the push direction. The first pass sweeps horizontally from the old x to
      // the new x, using the old y span.
      int centerX = x + (width >> 1);
      int centerY = y + (height >> 1);
      int sweepLeft = Math.min(x, newX);
      int sweepRight = Math.max(x, newX) + width;
      int bottom = y + height;

      for(int i = 0; i < World.activeCount; ++i) {
         short otherId;
         Sprite other;
         // Pushable candidates have flag bit 19, lack extFlags bit 20, have attrs[0] of at least
         // 2, and do not name this sprite in their attrs[48]. snapToFloor stores the supporting
         // sprite's id there, so sprites standing on the mover are not shoved by it.
         if((otherId = World.activeIds[i]) != spriteId && (other = World.sprites[otherId]) != null && (other.flags & 524288) != 0 && (other.extFlags & 1048576) == 0 && other.attrs != null && other.attrs[0] >= 2 && other.attrs[48] != spriteId) {
            int otherX = other.getX() >> 8;
            int otherY = other.getY() >> 8;
            int otherLeft = otherX + other.attrs[6];
            int otherTop = otherY + other.attrs[7];
            int otherRight = otherLeft + other.attrs[8];
            int otherBottom = otherTop + other.attrs[9];
            if(sweepLeft < otherRight && sweepRight > otherLeft && y < otherBottom && bottom > otherTop) {
               // The other's center is (otherLeft + otherRight) >> 1, because + binds tighter than
               // >>. A mover left of that center places the other's box left at sweepRight;
               // otherwise its box right goes to sweepLeft. Sprites with attrs[0] of 6 or more
               // pass the pixel shift on to moveLinkedActors.
               if(centerX < otherLeft + otherRight >> 1) {
                  int oldX = other.getX() >> 8;
                  int pushedX = sweepRight - other.attrs[6];
                  other.setX(pushedX << 8);
                  if(other.attrs[0] >= 6) {
                     moveLinkedActors(other, otherId, pushedX - oldX, 0);
                  }
               } else {
                  int oldX = other.getX() >> 8;
                  int pushedX = sweepLeft - other.attrs[6] - other.attrs[8];
                  other.setX(pushedX << 8);
                  if(other.attrs[0] >= 6) {
                     moveLinkedActors(other, otherId, pushedX - oldX, 0);
                  }
               }
            }
         }
      }

      // The second pass uses the new x span, after any horizontal pushes, and sweeps vertically.
      int sweepTop = Math.min(y, newY);
      int newRight = newX + width;
      int sweepBottom = Math.max(y, newY) + height;

      for(int i = 0; i < World.activeCount; ++i) {
         short otherId;
         Sprite other;
         if((otherId = World.activeIds[i]) != spriteId && (other = World.sprites[otherId]) != null && (other.flags & 524288) != 0 && (other.extFlags & 1048576) == 0 && other.attrs != null && other.attrs[0] >= 2 && other.attrs[48] != spriteId) {
            int otherX = other.getX() >> 8;
            int otherY = other.getY() >> 8;
            int otherLeft = otherX + other.attrs[6];
            int otherTop = otherY + other.attrs[7];
            int otherRight = otherLeft + other.attrs[8];
            int otherBottom = otherTop + other.attrs[9];
            if(newX < otherRight && newRight > otherLeft && sweepTop < otherBottom && sweepBottom > otherTop) {
               if(centerY < otherTop + otherBottom >> 1) {
                  // Ground height under the other's center, used to tell whether a downward push
                  // would drive it into the floor.
                  int groundY = terrain.getGroundY(otherLeft + otherRight >> 1, otherTop);
                  // The pushed sprite would be squeezed against the ground.
                  if(sprite.getVelY() > 0 && ((other.flags & -2147483648) != 0 || sweepBottom + other.attrs[9] + 1 >= groundY)) {
                     // Example: sweepBottom 100 and other height 20 give 121, so a groundY of 121
                     // or less triggers the squeeze. The other is placed one pixel above the
                     // ground and gets flags bit 31 and extFlags bit 20. The method then returns
                     // at once, leaving later sprites unchecked. extFlags bit 20 also makes both
                     // snap methods return false for that sprite.
                     int oldY = other.getY() >> 8;
                     int pushedY = groundY - other.attrs[7] - other.attrs[9] - 1;
                     other.trigger(57);
                     other.setY(pushedY << 8);
                     other.trigger(80);
                     other.trigger(84);
                     other.flags |= -2147483648;
                     other.extFlags |= 1048576;
                     other.trigger(125);
                     if(other.attrs[0] >= 6) {
                        moveLinkedActors(other, otherId, 0, pushedY - oldY);
                     }

                     return;
                  }

                  // Otherwise the other's box top is placed at sweepBottom.
                  int oldY = other.getY() >> 8;
                  int pushedY = sweepBottom - other.attrs[7];
                  other.setY(pushedY << 8);
                  if(other.attrs[0] >= 6) {
                     moveLinkedActors(other, otherId, 0, pushedY - oldY);
                  }
               } else {
                  int oldY = other.getY() >> 8;
                  // Mover below the other's center: the other is pushed up so its box bottom sits
                  // one pixel above sweepTop.
                  int pushedY = sweepTop - other.attrs[7] - other.attrs[9] - 1;
                  other.setY(pushedY << 8);
                  if(other.attrs[0] >= 6) {
                     moveLinkedActors(other, otherId, 0, pushedY - oldY);
                  }
               }
            }
         }
      }

   }

   /**
    * Returns false at once when extFlags bit 20 is set. Otherwise the first active sprite with
    * extFlags bit 17 that overlaps the horizontal sweep at the old y stops the sprite, skipping
    * the one in attrs[48]. Comparing centers picks the side: clampX goes flush left of it
    * (otherLeft - width, no gap) with events 80 and 82, or flush right with 80 and 81.
    */
   public static boolean snapToSideWall(Sprite sprite, int x, int y, int width, int height, int newX) {
      if((sprite.extFlags & 1048576) != 0) {
         return false;
      } else {
         short standingOn = sprite.attrs[48];
         int centerX = x + (width >> 1);
         int sweepLeft = Math.min(x, newX);
         int sweepRight = Math.max(x, newX) + width;
         int bottom = y + height;

         for(int i = 0; i < World.activeCount; ++i) {
            Sprite other;
            if(standingOn != World.activeIds[i] && (other = World.sprites[World.activeIds[i]]) != null && other.attrs != null && other.attrs[0] >= 2 && (other.extFlags & 131072) != 0) {
               int otherX = other.getX() >> 8;
               int otherY = other.getY() >> 8;
               int otherLeft = otherX + other.attrs[6];
               int otherTop = otherY + other.attrs[7];
               int otherRight = otherLeft + other.attrs[8];
               int otherBottom = otherTop + other.attrs[9];
               if(sweepLeft < otherRight && sweepRight > otherLeft && y < otherBottom && bottom > otherTop) {
                  if(centerX < otherLeft + otherRight >> 1) {
                     clampX = otherLeft - width;
                     sprite.trigger(80);
                     sprite.trigger(82);
                     return true;
                  }

                  clampX = otherRight;
                  sprite.trigger(80);
                  sprite.trigger(81);
                  return true;
               }
            }
         }

         return false;
      }
   }

   // Lands the sprite on platforms and solid sprites, or stops it below them; the result goes to clampY.
   public static boolean snapToFloor(Sprite sprite, int x, int y, int width, int height, int newY, Terrain terrain) {
      if((sprite.extFlags & 1048576) != 0) {
         return false;
      } else {
         // extFlags bit 20, set when the sprite is squeezed, disables this check. Sprites with
         // extFlags bit 16 can be landed on from above only, while those with bit 17 are solid on
         // all sides. The first qualifying sprite ends the search.
         int centerY = y + (height >> 1);
         int sweepTop = Math.min(y, newY);
         int right = x + width;
         int sweepBottom = Math.max(y, newY) + height;

         for(int i = 0; i < World.activeCount; ++i) {
            Sprite other;
            if((other = World.sprites[World.activeIds[i]]) != null && other.attrs != null && other.attrs[0] >= 2) {
               int otherX;
               if((other.extFlags & 65536) != 0) {
                  otherX = other.getX() >> 8;
                  int otherY = other.getY() >> 8;
                  int otherLeft = otherX + other.attrs[6];
                  if(x < otherLeft + other.attrs[8] && right > otherLeft) {
                     int otherTop = otherY + other.attrs[7];
                     // Landing needs the old bottom at or above a top computed from attrs[49]
                     // instead of the current y, and the new bottom at or past the current top.
                     // The sprite then rests one pixel above that top.
                     if(y + height <= other.attrs[49] + other.attrs[7] && newY + height >= otherTop) {
                        clampY = otherTop - height - 1;
                        clampFlag = 0;
                        // attrs[48] records the supporting sprite, which separateSprites and
                        // snapToSideWall read. Flag bit 31 is set along with events 80, 84 and
                        // 125. A sprite with attrs[0] of 4 or more and attrs[57] of 0 also sends
                        // 79 to the support.
                        sprite.attrs[48] = World.activeIds[i];
                        sprite.trigger(80);
                        sprite.trigger(84);
                        sprite.flags |= -2147483648;
                        sprite.trigger(125);
                        if(sprite.attrs[0] >= 4) {
                           switch(sprite.attrs[57]) {
                           case 0:
                              other.trigger(79);
                           }
                        }

                        return true;
                     }
                  }
               } else if((other.extFlags & 131072) != 0) {
                  otherX = other.getX() >> 8;
                  int otherY = other.getY() >> 8;
                  int otherLeft = otherX + other.attrs[6];
                  int otherTop = otherY + other.attrs[7];
                  int otherRight = otherLeft + other.attrs[8];
                  int otherBottom = otherTop + other.attrs[9];
                  if(x < otherRight && right > otherLeft && sweepTop < otherBottom && sweepBottom > otherTop) {
                     // Above the solid's center: with negative y velocity the sprite is only held
                     // on top, without landing; otherwise it lands as on a platform.
                     if(centerY < otherTop + otherBottom >> 1) {
                        if(sprite.getVelY() < 0) {
                           clampY = otherTop - height - 1;
                           return true;
                        }

                        clampY = otherTop - height - 1;
                        clampFlag = 0;
                        sprite.attrs[48] = World.activeIds[i];
                        sprite.trigger(80);
                        sprite.trigger(84);
                        sprite.flags |= -2147483648;
                        sprite.trigger(125);
                        if(sprite.attrs[0] >= 4) {
                           switch(sprite.attrs[57]) {
                           case 0:
                              other.trigger(79);
                           }
                        }
                     } else {
                        // Below the center, the ground under the sprite's own center decides
                        // whether a solid with positive y velocity squeezes it. Otherwise clampY =
                        // otherBottom puts the sprite just under the solid, with events 80 and 83.
                        int groundY = terrain.getGroundY(x + (width >> 1), y);
                        // A rising solid sprite squeezes this one against the ground.
                        if(other.getVelY() > 0 && ((sprite.flags & -2147483648) != 0 || otherBottom + height + 1 >= groundY)) {
                           sprite.trigger(57);
                           clampY = groundY - height - 1;
                           clampFlag = 0;
                           sprite.trigger(80);
                           sprite.trigger(84);
                           sprite.flags |= -2147483648;
                           sprite.extFlags |= 1048576;
                           sprite.trigger(125);
                        } else {
                           clampY = otherBottom;
                           clampFlag = 0;
                           sprite.trigger(80);
                           sprite.trigger(83);
                        }
                     }

                     // Any overlap with a bit 17 solid returns true, including the case that only
                     // sets clampY.
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Returns the y that puts the sprite's bottom exactly on the top of the first qualifying active
    * sprite that the move from y to newY crosses, with no one-pixel gap. A qualifying sprite has
    * attrs[0] of 4 or more and a group in this sprite's attrs[62]. On a match, event 122 fires on
    * this sprite and 121 on the other; otherwise newY comes back unchanged. Example: y 50 and
    * height 20 put the bottom at 70, above a top of 80; newY 65 reaches 85, so 60 is returned.
    */
   public static int findSupportY(Sprite sprite, int x, int y, int width, int height, int newY) {
      for(int i = 0; i < World.activeCount; ++i) {
         Sprite other;
         if((other = World.sprites[World.activeIds[i]]) != null && other.attrs != null && other.attrs[0] >= 4 && (sprite.attrs[62] & 1 << other.attrs[57]) != 0) {
            int otherX = other.getX() >> 8;
            int otherY = other.getY() >> 8;
            int otherLeft = otherX + other.attrs[6];
            // Horizontal overlap here counts touching edges.
            if(x <= otherLeft + other.attrs[8] && x + width >= otherLeft) {
               int otherTop = otherY + other.attrs[7];
               if(y + height < otherTop && newY + height >= otherTop) {
                  sprite.trigger(122);
                  other.trigger(121);
                  return otherTop - height;
               }
            }
         }
      }

      return newY;
   }
}
