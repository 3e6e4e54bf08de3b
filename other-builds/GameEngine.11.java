/*
 * Static handlers for a byte-coded script run against a Sprite. Each reads its operands from data,
 * taking the given offset for the first read and -1 for the ones after, then changes the sprite's
 * vars or flags, World state, or World.jumpOffset. Adding to jumpOffset is how a handler skips
 * script code. The branch handlers share condStack and condDepth to build if/else-if chains, and
 * randomSkip and addIfWithinLimit share rangeStart and rangeValue for weighted random choices.
 * Several handlers turn a speed operand into a larger scale with (w << 12) / 48 before storing it.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine
{
	
	private Image image;
	private Image[] frameImages;
	public int[] frameIds;
	
	private int mode;
	   
	/**
	 * Read only by playMusicIfEnabled, indexed by a script byte, so that byte must be 0..7. As
	 * shown, only entry 3 is non-zero; a zero entry plays nothing.
	 */
	private static int[] bitTable = {
		0, 0, 0, 184549634, 0, 0, 0, 0
	};
	          
	public static final byte[] keyCodes = new byte[] {
			6, 17, 50, 57, 66, 68, 74, 76, 81
	};
	 	      
	public static short[][] shortTables;
	public static short[][] tileMap;
	public static short[][] collisionTable;
	public static int activeIndex;
	    
	private static boolean firstRun = true;
	private static int frameCounter;
	    
	private static int lastY;
	private static int bgColor;
	private static int fadeStep;
	    
	private static int FLAG_UP = 1;
	private static int FLAG_LEFT = 2;
	private static int FLAG_RIGHT = 4;
	private static int FLAG_DOWN = 8;
	private static int FLAG_FIRE = 16;
	    
	private static int frameTick;
	private static int colCount;
	/**
	 * Queue of at most 10 slot numbers filled by registerSlot; elapsedTicks is the count of
	 * entries used.
	 */
	private static short[] shortBuffer;
	private static int elapsedTicks;
	private static int pageIndex;
	private static int idleThreshold = 0;
	private static int hoverIndex = 0;
	public static int lastEvent;
	private static boolean soundOn = true;
	
	public static int screenHeight;           // canvas height
	public static int screenWidth;
	public static int cursorX3;
	public static int centerX2;
	private static int cacheMisses = 0;
	private static int cacheLimit = 0;
	private static boolean frameReady = true;
	private static boolean dirty = true;
	private static boolean isGameOver = false;
	    
	private static int cursorX;
	private static int cursorY;
	private static boolean dirty2;
	private static int frameIndex;
	private static boolean demoFinished;
	private static boolean hasFocus;
	private static boolean isMuted;
	private static int activeSlot;
	public static int hoveredItem;
	private static int animTick;
	public static int cameraX;
	public static int cameraY;
	private static int cacheLimit2;
	private static int mapWidth;
	private static int currentSlot;
	private static int tileWidth;
	private static int tileHeight;
	private static int boundsW;
	private static int boundsH;
	private static int currentLevel;
	/**
	 * Parallel arrays of (slot, vars[66], vars[67]) triples; linkCount is the number in use, and
	 * recordUnique appends to it.
	 */
	private static short linkCount;
	private static short[] linkSources;
	private static short[] linkTargets;
	private static short[] linkWeights;
	/**
	 * Per slot, the highest pageIndex seen by updateRoute.
	 */
	private static short[] mapHeights;
	/**
	 * condStack[condDepth] is true once a branch at the current level has matched, so later tests
	 * at that level are skipped.
	 */
	private static int condDepth;
	private static boolean[] condStack;
	private static Random rng;
	/**
	 * rangeValue holds a roll in 0..127 and rangeStart is the start of the next band, as
	 * randomSkip advances them.
	 */
	private static int rangeStart;
	private static int rangeValue;
	/**
	 * Separate generator used only by randomize; rng serves randomSkip.
	 */
	private static Random randomGen;

	/**
	 * Operand two picks a mask slot 0..4 in vars[58..62]; slots 5 and up are ignored. A value of 0
	 * or more sets that bit, and a negative value clears the whole mask. Slots 0-2 share one flag
	 * bit, while slots 3 and 4 each have their own.
	 */
	private static void setBoundsX(final Sprite sprite, final byte[] data, int n) {
		final int value = sprite.readByte(data, n, true);
		final int n2;
		if ((n2 = sprite.readByte(data, -1, false)) < 5) {
			if (value >= 0) {
				sprite.vars[58 + n2] |= (short)(1 << value);  // set bit in the slot's mask
				if (n2 == 0 || n2 == 1 || n2 == 2) {
					sprite.flags |= 65536;
				}
				else if (n2 == 3) {
					sprite.flags |= 131072;
					sprite.vars[63] = -1;
				}
				else if (n2 == 4) {
					sprite.flags |= 262144;
				}
			}
			else {
				sprite.vars[58 + n2] = 0;
				if (n2 == 0 || n2 == 1 || n2 == 2) {
					if (sprite.vars[58] == 0 && sprite.vars[59] == 0 && sprite.vars[60] == 0) {
						sprite.flags &= -65537;                  // no mask left in slots 0-2
					}
				}
				else if (n2 == 3) {
					sprite.flags &= -131073;
					sprite.vars[63] = -1;
				}
				else if (n2 == 4) {
					sprite.flags &= -262145;
				}
			}
		}
	}
	
	/**
	 * Non-zero operand sets stateFlags bit 4096 and zero clears it.
	 */
	private static void setHoldFlag(final Sprite sprite, final byte[] data, int n) {
		if (sprite.readByte(data, n, false) != 0) {
			sprite.stateFlags |= 4096;
		}
		else {
			sprite.stateFlags &= -4097;
		}
	}
	
	/**
	 * Places this sprite at sprite value's position plus two signed whole-unit offsets, shifted
	 * left 8 to match getX. This happens only when value is 0 or more and linkActors agrees.
	 */
	private static void linkSprite(final int n, final Sprite sprite, final byte[] data, int n2) {
		final int value = sprite.readByte(data, n2, true);
		final int b = sprite.readWord(data, -1, true);
		final int b2 = sprite.readWord(data, -1, true);
		if (value >= 0 && linkActors(n, value, 0)) {
			final Sprite sprite2 = World.sprites[value];
			sprite.setX(sprite2.getX() + (b << 8));
			sprite.setY(sprite2.getY() + (b2 << 8));
		}
	}

	/**
	 * Snaps to box b of the linked sprite's animation, and only while that box belongs to the
	 * frame now shown. The offsets are kept in vars[72] and vars[73].
	 */
	private static void moveToLinked(final int n, final Sprite sprite, final byte[] data, int n2) {
		final int a;
		final int a2 = a = sprite.readByte(data, n2, false);
		final int b = sprite.readByte(data, -1, false);
		final int b2 = sprite.readWord(data, -1, true);
		final int b3 = sprite.readWord(data, -1, true);
		if (linkActors(n, a, b)) {
			final Sprite sprite2 = World.sprites[a2];
			final Bounds a3;
			if ((a3 = sprite2.anim.getBox(b)) != null && a3.frame >= 0 && a3.frame == sprite2.anim.getFrame()) {
				final int c = a3.offsetX;
				final int a4 = sprite2.getX();
				final int d = a3.offsetY;
				final int y = sprite2.getY();
				sprite.vars[72] = (short)b2;
				sprite.vars[73] = (short)b3;
				// Addition binds tighter than <<, so the whole sum in units is shifted. For
				// example, box 4 + (2560 >> 8) + offset 2 = 16 becomes 4096.
				sprite.setX(c + (a4 >> 8) + b2 << 8);
				sprite.setY(d + (y >> 8) + b3 << 8);
			}
		}
	}

	private static void clampSpeed(final Sprite sprite) {
		final int f = sprite.getMaxSpeed();
		final int e;
		if ((e = sprite.getVelX()) < -f) {
			sprite.setVelX(-f);
		}
		else if (e > f) {
			sprite.setVelX(f);
		}
	}                                             // clamp horizontal velocity to [-max, max]
	
	/**
	 * Adds the current triple unless the same triple already exists, so repeats leave linkCount
	 * unchanged.
	 */
	private static void recordUnique(final Sprite sprite) {
		final short n;
		final short n2 = n = sprite.vars[66];
		final short n3 = sprite.vars[67];
		final short n4 = (short)currentSlot;
		boolean b = true;
		for (int i = 0; i < linkCount; ++i) {
			if (linkSources[i] == n4) {
				if (linkTargets[i] == n && linkWeights[i] == n3) {
					b = false;
					break;
				}
			}
		}
		if (b) {
			linkSources[linkCount] = n4;
			linkTargets[linkCount] = n;
			linkWeights[linkCount] = n3;
			++linkCount;
		}
	}

	private static void playEvent(final int slot) {
			unlinkFromParent(slot);
	}

	/**
	 * Jumps only if a branch at the current condition level has already matched, which skips the
	 * rest of an if/else-if chain.
	 */
	private static void addIfFlagged(final Sprite sprite, final byte[] data, int n) {
		if (condStack[condDepth]) {
			World.jumpOffset += sprite.readByte(data, n, true);
		}
	}
	
	/**
	 * Jumps when the roll fell in an earlier band, that is, when an earlier randomSkip option was
	 * already taken.
	 */
	private static void addIfWithinLimit(final Sprite sprite, final byte[] data, int n) {
		if (rangeValue < rangeStart) {
			World.jumpOffset += sprite.readByte(data, n, true);
		}
	}
	
	private static void resetDirty() {
			setActive(false);
	}

	private static void popCondition() {
		--condDepth;
	}
	
	private static void popConditionLevel() {
		--condDepth;
	}

	private static void popConditionScope() {
		--condDepth;
	}
	
	private static void playSfx(final Sprite sprite, final byte[] data, int n) {
		setupMenus(sprite.readByte(data, n, false), sprite.readByte(data, -1, true));
	}

	private static void setNoCollide(final Sprite entity) {
		entity.stateFlags |= 32768;
	}

	/**
	 * Operand byte 0 or more indexes sprite.vars. A negative byte -k indexes World.globals[k-1],
	 * so -1 gives globals[0].
	 */
	private static void storeShort(final int n, final Sprite sprite, final byte[] data, int n2) {
		final byte b = data[n2];
		if (b >= 0) {
			sprite.vars[b] = (short)n;
		}
		else {
			World.globals[-b - 1] = (short)n;
		}
	}

	/**
	 * A negative jump operand opens a new level with nothing matched, and its absolute value is
	 * the jump. If the level has already matched, the test is skipped and the jump is taken.
	 * Otherwise the operand test decides it, and a true result stores true and falls through.
	 */
	private static void branchCompare(final Sprite sprite, final byte[] data, int n) {
		int jump = 1;
		int a2;
		if ((a2 = sprite.readByte(data, n, true)) < 0) {
			a2 = -a2;
			condStack[++condDepth] = false;
		}
		boolean b2;
		if (!(b2 = condStack[condDepth])) {
			final int a3 = sprite.getVar(data[Sprite.readPos++]);
			final int a4 = sprite.readByte(data, -1, false);
			final int b3 = sprite.readWord(data, -1, true);
			switch (a4) {
				case 0: {
					b2 = (a3 == b3);
					break;
				}
				case 1: {
					b2 = (a3 != b3);
					break;
				}
				case 2: {
					b2 = (a3 > b3);
					break;
				}
				case 3: {
					b2 = (a3 < b3);
					break;
				}
				case 4: {
					b2 = (a3 >= b3);
					break;
				}
				case 5: {
					b2 = (a3 <= b3);
					break;
				}
				case 6: {
					// Cases 6 and 7 compare the low 16 bits as unsigned. For example, -1 gives
					// 65535, which is greater than 1 here, while case 2 would say false.
					b2 = ((a3 & 0xFFFF) > (b3 & 0xFFFF));
					break;
				}
				case 7: {
					b2 = ((a3 & 0xFFFF) < (b3 & 0xFFFF));
					break;
				}
				// An unknown operator leaves b2 false, so the jump is taken.
				default: {
					break;
				}
			}
			jump = (b2 ? 0 : 1);
			condStack[condDepth] = b2;
		}
		if (jump != 0) {
			World.jumpOffset += a2;
		}
	}
	
	/**
	 * Maps operand bits 1, 2, 4 and 8 to 64, 256, 32 and 128 for testFlag. For example, operand 3
	 * tests 320. While firstRun is set the test counts as false. n is reused as the jump switch.
	 */
	private static void branchOnFlags(final Sprite sprite, final byte[] data, int n) {
		int a;
		if ((a = sprite.readByte(data, n, true)) < 0) {
			a = -a;
			condStack[++condDepth] = false;
		}
		boolean b2;
		if (!condStack[condDepth]) {
			final int b3 = sprite.readWord(data, -1, false);
			int n2 = 0;
			if ((b3 & 1) != 0x0) {
				n2 = 64;
			}
			if ((b3 & 2) != 0x0) {
				n2 |= 256;
			}
			if ((b3 & 4) != 0x0) {
				n2 |= 32;
			}
			if ((b3 & 8) != 0x0) {
				n2 |= 128;
			}
			if (!firstRun) {
				b2 = testFlag(n2);
			}
			else {
				b2 = false;
			}
			n = ( b2 ? 0 : 1);
			condStack[condDepth] = b2;
		}
		else {
			n = 1;
		}
		if (n != 0) {
			World.jumpOffset += a;
		}
	}
	
	/**
	 * Mirror of branchOnFlags with the result inverted, so while firstRun is set the test counts
	 * as true and no jump is taken.
	 */
	private static void branchOnNotFlags(final Sprite sprite, final byte[] data, int n) {
		int a;
		if ((a = sprite.readByte(data, n, true)) < 0) {
			a = -a;
			condStack[++condDepth] = false;
		}
		boolean b2;
		if (!condStack[condDepth]) {
			final int b3 = sprite.readWord(data, -1, false);
			int n2 = 0;
			if ((b3 & 1) != 0x0) {
				n2 = 64;
			}
			if ((b3 & 2) != 0x0) {
				n2 |= 256;
			}
			if ((b3 & 4) != 0x0) {
				n2 |= 32;
			}
			if ((b3 & 8) != 0x0) {
				n2 |= 128;
			}
			if (!firstRun) {
				b2 = !testFlag(n2);
			}
			else {
				b2 = true;
			}
			n = ( b2 ? 0 : 1);
			condStack[condDepth] = b2;
		}
		else {
			n = 1;
		}
		if (n != 0) {
			World.jumpOffset += a;
		}
	}
	
	/**
	 * A negative jump operand rolls a new value 0..127 and restarts the bands at 0. Each call
	 * takes the next a2 values as its band and jumps unless the roll lands in it. For example,
	 * with a roll of 50 and widths 40 then 30, the first call jumps and the second falls through.
	 */
	private static void randomSkip(final Sprite sprite, final byte[] data, int n) {
		final int a = sprite.readByte(data, n, true);
		final int a2 = sprite.readByte(data, -1, false);
		if (a < 0) {
			n = -a;
			final int nextInt = rng.nextInt();
			rangeValue = (nextInt & 127);
			rangeStart = 0;
		}
		else {
			n = a;
		}
		if (rangeValue < rangeStart || rangeValue >= rangeStart + a2) {
			World.jumpOffset += n;
		}
		rangeStart += a2;
	}

	/**
	 * The target byte follows the same vars/globals indexing as storeShort. Operators 0-9 are add,
	 * sub, mul, div, mod, and, or, xor, max and min; any other code leaves the target unchanged.
	 * The result is cut to 16 bits.
	 */
	private static void arithmeticOp(final Sprite sprite, final byte[] data, final int n) {
		int n2 = data[n + 0];
		final int b = sprite.readWord(data, n + 1, true);
		final int a = sprite.readByte(data, -1, false);
		final int b2 = sprite.readWord(data, -1, true);
		short[] array = sprite.vars;
		if (n2 < 0) {
			n2 = -n2 - 1;
			array = World.globals;
		}
		switch (a) {
			case 0: {
				array[n2] = (short)(b + b2);
				break;
			}
			case 1: {
				array[n2] = (short)(b - b2);
				break;
			}
			case 2: {
				array[n2] = (short)(b * b2);
				break;
			}
			case 3: {
				array[n2] = (short)(b / b2);
				break;
			}
			case 4: {
				array[n2] = (short)(b % b2);
				break;
			}
			case 5: {
				array[n2] = (short)(b & b2);
				break;
			}
			case 6: {
				array[n2] = (short)(b | b2);
				break;
			}
			case 7: {
				array[n2] = (short)(b ^ b2);
				break;
			}
			case 8: {
				array[n2] = (short)Math.max(b, b2);
				break;
			}
			case 9: {
				array[n2] = (short)Math.min(b, b2);
				break;
			}
		}
	}
	
	/**
	 * Only mode 3 acts. It aims the velocity at the target plus an offset, at the given speed. A
	 * distance whose square overflows to a negative value is treated as 65535.
	 */
	private static void steerToward(final Sprite sprite, final byte[] data, int n) {
		final int target = sprite.readWord(data, n, false);
		final int offsetX = sprite.readWord(data, -1, true);
		final int offsetY = sprite.readWord(data, -1, true);
		final int speed = (sprite.readWord(data, -1, true) << 8 << 4) / 48;
		final int steerMode = sprite.readByte(data, -1, false);
		sprite.readByte(data, -1, false);
		final Sprite targetSprite = World.sprites[target];
		if (steerMode == 3) {
			sprite.flags &= -4097;
			sprite.flags &= -8193;
			final int x = sprite.getX();
			final int dx = (targetSprite.getX() + (offsetX << 8) - x) >> 8;
			final int y = sprite.getY();
			final int dy = (targetSprite.getY() + (offsetY << 8) - y) >> 8;
			final int sq = dx * dx + dy * dy;
			int dist;
			if (sq < 0) {
				dist = 65535;
			}
			else if (sq != 0) {
				// integer square root of 4 * sq by Newton's method, then halved
				final int sq4 = sq << 2;
				int guess = sq4;
				int next;
				while (true) {
					next = (guess + sq4 / guess) / 2;
					if (guess <= next) {
						break;
					}
					guess = next;
				}
				// For example, dx 3 and dy 4 give sq 25 and sq4 100, guesses 100, 50, 26, 14, 10,
				// 10, so dist is 5.
				dist = next >>> 1;
			}
			else {
				dist = 0;
			}
			if (dist != 0) {
				// With speed word 6, speed is 512 and speed >> 8 is 2. Then vx = 3*2/5 = 1,
				// shifted to 256. Integer division drops the fraction.
				sprite.setVelX(dx * (speed >> 8) / dist << 8);
				sprite.setVelY(dy * (speed >> 8) / dist << 8);
			}
		}
	}

	/**
	 * Sets velocity against the last move on each axis, with magnitude b shifted left 8. An axis
	 * that did not move keeps its velocity.
	 */
	private static void pushAway(final Sprite sprite, final byte[] data, int n) {
		final int b = sprite.readWord(data, n, true);
		sprite.stateFlags |= 262144;
		if (sprite.getPrevX() < sprite.getX()) {
			sprite.setVelX(-b << 8);
		}
		else if (sprite.getPrevX() > sprite.getX()) {
			sprite.setVelX(b << 8);
		}
		if (sprite.getPrevY() < sprite.getY()) {
			sprite.setVelY(-b << 8);
		}
		else if (sprite.getPrevY() > sprite.getY()) {
			sprite.setVelY(b << 8);
		}
	}

	private static void playMusicIfEnabled(final Sprite sprite, final byte[] data, int n) {
		final int index = sprite.readByte(data, n, false);
		final int repeat = sprite.readByte(data, -1, false);
		sprite.readByte(data, -1, false);
		if (bitTable[index] != 0 && hasFocus) {
			if (!isGameOver && bitTable[index] != 184549634 && bitTable[index] != 0) {
				return;
			}
			// Sounds are stopped first so that the new one plays alone. A non-zero repeat operand
			// is passed as true.
			stopAllSounds();
			playSound(bitTable[index], repeat != 0);
		}
	}

	private static void stopSoundOp(final Sprite sprite, final byte[] data, int start) {
		notifyMidlet(sprite.readWord(data, start, false));
	}

	private static void randomize(final Sprite sprite, final byte[] data, int n) {
		int index = data[n++];
		final int range = sprite.readWord(data, n, false);
		short[] array = sprite.vars;
		if (index < 0) {
			index = -index - 1;
			array = World.globals;
		}
		// Gives a value in 0..range-1 to the target chosen by the storeShort indexing rule.
		array[index] = (short)(Math.abs(randomGen.nextInt()) % range);
	}
	
	/**
	 * Raises this slot's recorded page if pageIndex is higher. A non-zero operand also runs the
	 * chain of level-end calls and sets mapWidth to 1. State is saved only when something changed.
	 */
	private static void updateRoute(final Sprite sprite, final byte[] data, int n) {
		final int a = sprite.readByte(data, n, false);
		final int page = pageIndex;
		boolean changed = false;
		final int slot = currentSlot;
		if (mapHeights[slot] < page) {
			mapHeights[slot] = (short)page;
			changed = true;
		}
		if (a == 0) {
			mapWidth = 0;
		}
		else {
			changed = true;
			applyFlags();
			releaseIndexes(currentLevel);
			advancePath(currentLevel);
			clearLinks();
			mapWidth = 1;
		}
		if (changed) {
			saveState();
		}
	}
	
	/**
	 * Links the current slot to the entry's id, saves, and only then removes the entry.
	 */
	private static void setLinksFromWorld(final int n) {
		final int entryId = World.getEntryId(n);
		setLinks((short)currentSlot, (short)entryId);
		saveState();
		World.removeEntry(n);
	}

	/**
	 * Word 3 becomes (3 << 12) / 48 = 256. Clearing flags 4096 and 8192 happens before both move
	 * values are set.
	 */
	private static void setPosition(final Sprite sprite, final byte[] data, int n) {
		final int vx72 = (sprite.readWord(data, n, true) << 8 << 4) / 48;
		final int vy72 = (sprite.readWord(data, -1, true) << 8 << 4) / 48;
		sprite.flags &= -4097;
		sprite.flags &= -8193;
		sprite.setMoveX(vx72);
		sprite.setMoveY(vy72);
	}
	
	/**
	 * Despite its name, this sets only the Y move and clears flag 8192.
	 */
	private static void setSpeedX(final Sprite sprite, final byte[] data, int n) {
		n = (sprite.readWord(data, n, true) << 8 << 4) / 48;
		sprite.flags &= -8193;
		sprite.setMoveY(n);
	}

	private static void setSprites(final Sprite sprite, final byte[] data, int n) {
		n = sprite.readWord(data, n, true);
		final int b = sprite.readWord(data, -1, true);
		final int b2 = sprite.readWord(data, -1, false);
		final int b3 = sprite.readWord(data, -1, false);
		sprite.vars[6] = (short)n;
		sprite.vars[7] = (short)b;
		sprite.vars[8] = (short)b2;
		sprite.vars[9] = (short)b3;
	}
		
	private static void drawSprite(final int slot, final Sprite sprite, final byte[] data, int n) {
		// Java evaluates arguments left to right, so the three operand bytes are read in script
		// order.
		World.showSprite(slot, sprite.readByte(data, n, false), sprite.readByte(data, -1, false) != 0, sprite.readByte(data, -1, false) != 0);
	}
		
	private static void setVolume(final Sprite sprite, final byte[] data, int n) {
		final int a = sprite.readByte(data, n, false);
		final int a2 = sprite.readByte(data, -1, false);
		// Offset is half the screen width times a / 128. For example, width 240 and a 64 give 120
		// * 64 >> 7 = 60. Zero operands leave each setting unchanged.
		if (a > 0) {
			World.setOffset((screenWidth >> 1) * a >> 7);
		}
		if (a2 > 0) {
			cacheLimit2 = a2;
		}
	}

	private static void resetSlots(final Sprite sprite, final byte[] data, int n) {
		final int n2 = 57;
		// -229377 clears bits 32768, 65536 and 131072, which covers the bits setBoundsX sets.
		// vars[63] is left as it is.
		sprite.flags &= -229377;
		sprite.vars[57] = -1;
		for (int i = 58; i <= 62; ++i) {
			sprite.vars[i] = 0;
		}
		if ((n = sprite.readByte(data, n, true)) >= 0) {
			sprite.vars[n2] = (short)n;
			sprite.flags |= 32768;
		}
	}

	/**
	 * Splits the scaled value into a high half in vars[42] and a low half in vars[43]. For
	 * example, 256 gives 0 and 256.
	 */
	private static void setVelX(final Sprite sprite, final byte[] data, int n) {
		n = (sprite.readWord(data, n, true) << 8 << 4) / 48;
		sprite.vars[42] = (short)(n >> 16);
		sprite.vars[43] = (short)n;
	}

	private static void setVelY(final Sprite sprite, final byte[] data, int n) {
		// The operand is read unsigned here, and flag 1073741824 marks a non-zero value.
		n = (sprite.readWord(data, n, false) << 8 << 4) / 48;
		sprite.vars[44] = (short)(n >> 16);
		sprite.vars[45] = (short)n;
		if (n != 0) {
			sprite.flags |= 1073741824;
		}
		else {
			sprite.flags &= -1073741825;
		}
	}

	/**
	 * A negative operand removes the actor. Otherwise the slot is queued with its value in
	 * vars[75] until 10 entries are used, and calls after that are dropped.
	 */
	private static void registerSlot(final int n, final Sprite sprite, final byte[] data, int n2) {
		if ((n2 = sprite.readByte(data, n2, true)) < 0) {
			removeActor(n);
			return;
		}
		if (elapsedTicks < 10) {
			World.sprites[n].vars[75] = (short)n2;
			shortBuffer[elapsedTicks++] = (short)n;
		}
	}
	
	/**
	 * A non-zero operand makes this slot the active one, and zero clears the active index to -1
	 * whichever slot held it.
	 */
	private static void setAnimIndex(final int slot, final Sprite sprite, final byte[] data, int n2) {
		if (sprite.readByte(data, n2, false) != 0) {
			activeIndex = slot;
		}
		else {
			activeIndex = -1;
		}
	}

	private static void beginMove(final Sprite entity0, final byte[] buffer, int n71) {
		n71 = entity0.readByte(buffer, n71, true);
		// Clears the three bits 0x00800000, 0x01000000 and 0x02000000. Operand 0 or 1 enables the
		// check, 1 also sets 0x1000000, and any other operand leaves all three clear.
		entity0.flags &= 0xFC7FFFFF;
		if (n71 >= 0 && n71 < 2) {
			entity0.flags |= 8388608;
			final boolean b2 = n71 == 1;
			if (b2) {
				entity0.flags |= 0x1000000;
			}
			final int v9 = 0;
			final int v10 = 0;
			// The rectangle is the whole map, boundsW tiles by boundsH tiles. A sprite outside it
			// fires trigger 99.
			final int v11 = boundsW * tileWidth;
			final int v12 = boundsH * tileHeight;
			if (overlapsRect(entity0, v9, v10, v11, v12, b2)) {
				entity0.flags |= 0x2000000;
			}
			else {
				entity0.trigger(99);
			}
		}
	}

	private static void setBackground(final byte[] data, int n) {
		final byte b = data[n];
		if (b >= 0) {
			World.background = b;
		}
	}
	
	private static void setTile(final int n, final Sprite sprite, final byte[] data, int n2) {
		n2 = sprite.readByte(data, n2, true);
		// Clears both bits 0x10000 and 0x20000, then sets one of them for operand 0 or 1. Any
		// other operand detaches the slot. World.dirty is set in every case.
		sprite.stateFlags &= 0xFFFCFFFF;
		if (n2 == 0) {
			sprite.stateFlags |= 0x10000;
		}
		else if (n2 == 1) {
			sprite.stateFlags |= 0x20000;
		}
		else {
			World.detach(n);
		}
		World.dirty = true;
	}

	private static void setTrack(final Sprite sprite, final byte[] data, int n) {
		final int a = sprite.readByte(data, n, true);
		n = sprite.readByte(data, -1, true);
		// Clears bits 0x100000 through 0x400000. The check is against the camera's screen
		// rectangle, and trigger 92 fires when the sprite is outside it.
		sprite.flags &= 0xFF8FFFFF;
		if (a >= 0 && a < 2) {
			sprite.flags |= 1048576;
			boolean b = false;
			if (a == 1) {
				b = true;
			}
			if (b) {
				sprite.flags |= 2097152;
			}
			final int left = cameraX;
			final int top = cameraY;
			final int width = screenWidth;
			final int height = screenHeight;
			if (overlapsRect(sprite, left, top, width, height, b)) {
				sprite.flags |= 4194304;
			}
			else {
				sprite.trigger(92);
			}
			int mask;
			// An operand of -1 sets all four low bits (15), while any other value sets just bit n.
			if (n == -1) {
				mask = 15;
			}
			else {
				mask = 1 << n;
			}
			sprite.trackMask = mask;
		}
	}
	
	private static void setBoundsY(final Sprite entity, final byte[] buffer, int b) {
		// Same scaling and high/low split as setVelX, stored in vars[30] and vars[34]. The two
		// sibling handlers below use vars 29/33 and 28/32.
		final int v72 = (((b = entity.readWord(buffer, b, true)) << 8) << 4) / 48;
		Sprite ent2;
		ent2 = entity;
		entity.vars[30] = (short)(v72 >> 16 & 65535);
		ent2.vars[34] = (short)(v72 & 65535);
	}

	private static void setBoundsX2(final Sprite entity, final byte[] buffer, int b) {
		final int v72 = (((b = entity.readWord(buffer, b, true)) << 8) << 4) / 48;
		Sprite ent2;
		ent2 = entity;
		entity.vars[29] = (short)(v72 >> 16 & 65535);
		ent2.vars[33] = (short)(v72 & 65535);
	}
	
	private static void setScaleY(final Sprite entity, final byte[] buffer, int b) {
		final int v72 = (((b = entity.readWord(buffer, b, true)) << 8) << 4) / 48;
		Sprite ent2;
		ent2 = entity;
		entity.vars[28] = (short)(v72 >> 16 & 65535);
		ent2.vars[32] = (short)(v72 & 65535);
	}

	/**
	 * Despite its name, this sets Y velocity. When stateFlags has both 0x40 and 0x80, bit 0x100 is
	 * cleared first.
	 */
	private static void setTargetX(final Sprite sprite, final byte[] data, int n) {
		final int n2 = (sprite.readWord(data, n, true) << 8 << 4) / 48;
		sprite.flags &= -8193;
		if ((sprite.stateFlags & 0x40) != 0x0 && (sprite.stateFlags & 0x80) != 0x0) {
			sprite.stateFlags &= 0xFFFFFEFF;
		}
		sprite.setVelY(n2);
	}
	
	private static void setTargetY(final Sprite sprite, final byte[] data, int n) {
		n = (sprite.readWord(data, n, true) << 8 << 4) / 48;
		sprite.vars[46] = (short)(n >> 16);
		sprite.vars[47] = (short)n;
	}

	private static void setPaused(final Sprite sprite, final byte[] data, int n) {
		if (sprite.readByte(data, n, false) != 0) {
			sprite.flags |= 524288;
		}
		else {
			sprite.flags &= -524289;
		}
	}
	
	/**
	 * Reads two words and passes the second before the first.
	 */
	private static void setTimer(final int n, final Sprite sprite, final byte[] data, int n2) {
		n2 = sprite.readWord(data, n2, false);
		World.setTimer(n, sprite.readWord(data, -1, false), n2);
	}
	
	/**
	 * Records the chosen item, restarts animTick and activates. It then fires five triggers on the
	 * active sprite, if one exists, and stops its X motion.
	 */
	private static void beginLevel(final int n) {
		hoveredItem = n;
		animTick = 0;
		setActive(true);
		final Sprite sprite;
		if (activeIndex >= 0 && (sprite = World.sprites[activeIndex]) != null) {
			sprite.trigger(19);
			sprite.trigger(21);
			sprite.trigger(18);
			sprite.trigger(20);
			sprite.trigger(22);
			sprite.setVelX(0);
		}
	}

	private static void setLocked(final Sprite sprite, final byte[] data, int n) {
		if (sprite.readByte(data, n, false) != 0) {
			sprite.stateFlags |= 524288;
		}
		else {
			sprite.stateFlags &= 0xFFF7FFFF;
		}
	}
}
