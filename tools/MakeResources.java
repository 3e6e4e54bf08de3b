/*
 * Writes the game's resource files into src/main/resources, in the formats the loaders read
 * (../shared/design/resources.md), in their plainest working form: blank placeholder images,
 * short plain labels for the strings, a font rendered from a system font so that text shows,
 * animations with the rectangles the screens lay out in, the levels and the cutscenes.
 *
 *     java tools/MakeResources.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeResources {

    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        // /24: the resource index (one locale, strings in archive /1) and the int lists
        Map<Integer, byte[]> a24 = new TreeMap<>();
        a24.put(0x6A7, intList());              // splash images: none
        a24.put(0x6A8, intList());              // sounds to preload: none
        for (int level = 0; level < LEVELS; level++) {
            a24.put(0x6A9 + level, intList(0x22010001));    // each level's tile images: /1 entry 1
        }
        a24.put(0x6B5, index());
        writeArchive("24", a24);

        // /7: the soft-key icons
        Map<Integer, byte[]> a7 = new TreeMap<>();
        for (int id = 0x10B; id <= 0x10D; id++) {
            a7.put(id, png(16, 16));
        }
        writeArchive("7", a7);

        // /a: four fonts, image and metrics each
        Map<Integer, byte[]> a10 = new TreeMap<>();
        for (int id = 0x103; id <= 0x109; id += 2) {
            byte[][] font = font(id == 0x103 ? 14 : 12);
            a10.put(id, font[0]);
            a10.put(id + 1, font[1]);
        }
        writeArchive("a", a10);

        // /c: animations
        Map<Integer, byte[]> a12 = new TreeMap<>();
        // most animations are drawn about the screen's centre: their rectangles are given from it
        a12.put(0x6A0, animation(3, rect(-100, -80, 200, 200)));       // main-menu popup
        // every other popup, on a blank panel: paint leaves the screen to an open popup, and the
        // screens the demo hook takes over (27 to 29) ask for no clear, so the panel covers what
        // the screen before them drew
        a12.put(0x6A1, animation(3, colourRect(new int[][]{{0, -100, -120, 200, 240, 1, 0}}),
                rect(-100, -120, 200, 240)));
        a12.put(0x698, animation(3, rect(-100, -120, 200, 240)));      // level select panel
        // level select info, given from the panel's centre (2.8 drawScreen): title, marker,
        // score, stars, level bar, medal
        a12.put(0x6A6, animation(3, rect(-90, -110, 180, 30), rect(-90, -70, 40, 30),
                rect(-40, -70, 130, 30), rect(-90, -30, 180, 30), rect(-70, 20, 140, 32),
                rect(50, -30, 40, 30)));
        a12.put(0x69A, animation(3, rect(-100, -120, 200, 40), rect(-100, -60, 200, 40),
                rect(-100, 0, 200, 40), rect(-100, 60, 200, 40)));     // level result
        a12.put(0x69B, animation(3));                                   // level failed
        for (int id : new int[]{0x699, 0x69D, 0x69E, 0x6A2}) {
            a12.put(id, animation(3));                                  // cutscenes
        }
        a12.put(0x69E, cutsceneAnimation());                            // level 1's cutscene
        // the last cutscene's, drawn with no overlay: a backdrop over the loading title
        a12.put(0x6A2, animation(3, backdrop()));
        a12.put(0x6A4, animation(3, rect(-120, 80, 240, 80)));         // cutscene overlays
        a12.put(0x6A5, animation(3, rect(-120, 80, 240, 80)));
        writeArchive("c", a12);

        // /1: the locale archive: strings and the title image
        Map<Integer, byte[]> a1 = new TreeMap<>();
        for (int i = 0; i < STRINGS.length; i += 2) {
            a1.put((Integer) STRINGS[i], ((String) STRINGS[i + 1]).getBytes("UTF-8"));
        }
        a1.put(0x6D1, png(1, 1));                                       // title image
        a1.put(0x001, png(16, 16));                                     // the levels' tile image
        writeArchive("1", a1);

        write("6d0", png(80, 80));                                      // intro logo, >= 79 wide

        // the sprite archetypes: the shared header, then each archetype the game loads
        write("6f3", archetypeHeader());
        // archetype 30, the menus: animation 21 is the list's highlight bar (Display2 cursor2)
        int[][][] menus = new int[23][][];
        java.util.Arrays.fill(menus, new int[0][]);
        menus[21] = new int[][]{{3321, -70, -10}};
        write(Integer.toHexString(0x6F4 + 30), archetype(menus, 40, 2));
        for (int arch : new int[]{31, 34}) {
            write(Integer.toHexString(0x6F4 + arch), archetype(new int[][][]{{}}, 40, 2));
        }

        levels();
        cutsceneScripts();
    }

    // 2 palettes, 22 packs, 1607 tints, 3316 image sprites, 24 rects, 20 spritemaps: all empty
    static byte[] archetypeHeader() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0);
        d.writeShort(0);
        for (int i = 0; i < 22; i++) {
            d.writeShort(0);
        }
        for (int i = 0; i < 1607; i++) {
            d.writeShort(0);
            d.writeByte(-1);
        }
        for (int i = 0; i < 3316; i++) {
            d.writeInt(0);
        }
        for (int i = 0; i < 24; i++) {
            int[] rect = i < RECTS.length ? RECTS[i] : new int[]{-1, 0, 0, 0};
            d.writeInt(rect[0]);
            d.writeShort(rect[1]);
            d.writeShort(rect[2]);
            d.writeByte(rect[3]);
        }
        for (int i = 0; i < 20; i++) {
            d.writeShort(0);
        }
        return b.toByteArray();
    }

    // id -> label: one short plain label a string
    static final Object[] STRINGS = {
        0x10E, "Loading", 0x10F, "Yes", 0x110, "No", 0x111, "OK", 0x112, "Select", 0x113, "Back",
        0x114, "Sound|Enable sound?",
        0x6CA, "On", 0x6CB, "Buy", 0x115, "%0s", 0x116, "Overwrite saved game?", 0x117, "%0s",
        0x118, "Level complete", 0x119, "-", 0x11A, "Score |Press %3s",
        0x6DD, "Level 1", 0x6DB, "Level 2", 0x6D6, "Level 3", 0x6B8, "Level 4", 0x6B6, "Level 5",
        0x6EC, "Level 6", 0x6E9, "Level 7", 0x6DA, "Level 8", 0x6C9, "Level 9",
        0x6EA, "Resume", 0x6C8, "Restart", 0x6C5, "Options", 0x6E2, "Help", 0x6BC, "Quit",
        0x6BB, "Continue", 0x6DC, "Play", 0x6C1, "Play demo", 0x6CD, "More games", 0x6E7, "About",
        0x6C4, "Exit", 0x6BF, "Exit|Exit the game?",
        0x6E5, "Sound", 0x6BE, "Off", 0x6E0, "Vibration", 0x6BD, "Reset progress",
        0x6B7, "Reset|Reset progress?",
        0x6CE, "Help\nUp: %0s\nLeft: %1s\nRight: %2s\nOK: %3s\nDown: %4s",
        0x6D2, "2", 0x6D7, "4", 0x6BA, "6", 0x6E6, "5", 0x6CF, "8",
        0x6D5, "%0s\nVersion %1s\n%2s\n%3s\n%4s\n%5s",
        0x6C6, "About", 0x6DF, "Field 2", 0x6B9, "Field 3", 0x6D8, "Field 4", 0x6E3, "Build",
        0x6C0, "More games|Open the web page?", 0x6E1, "More games|%0s",
        0x6CC, "Quit|Quit to the menu?", 0x6DE, "Restart|Restart the level?",
        0x6C7, "Demo", 0x6EB, "Demo|Demo info", 0x6F0, "Demo over", 0x6C2, "Time is up",
        0x6EF, "Buy the game?", 0x6D4, "Demo|Unavailable",
        // 28 shows its prompt whole (no '|' split); 27 appends each limit line to the info text
        0x6F2, "\nPlays left: %p", 0x6D3, "\nTime left: %t", 0x6ED, "\nLevels: %g",
        // the cutscenes' dialogue lines, 0x67C + textId: two in script 0, one in each other
        0x67C, "Line 1", 0x67D, "Line 2", 0x67E, "Scene 2", 0x67F, "Scene 3", 0x680, "Scene 4",
    };

    static byte[] index() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);          // no indirect ids
        d.writeByte(1);         // one locale
        d.writeUTF("en");
        d.writeUTF("English");
        d.writeInt(1);          // its strings live in archive /1
        return b.toByteArray();
    }

    static byte[] intList(int... ids) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(ids.length);
        for (int id : ids) {
            d.writeInt(id);
        }
        return b.toByteArray();
    }

    // a type-6 rectangle element with one key at time 0, on a 240x320 design
    static byte[] rect(int x, int y, int w, int h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(6);
        d.writeByte(0xFF);
        d.writeShort(1);
        d.writeInt(0);
        d.writeShort(x);
        d.writeShort(y);
        d.writeByte(0xF0);      // scale position and size from the design to the screen
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(1);
        d.writeByte(0);
        return b.toByteArray();
    }

    // length ms long, in three segments of a third each
    static byte[] animation(int length, byte[]... elements) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(240);
        d.writeShort(320);
        d.writeInt(length);
        d.writeShort(elements.length + 1);
        d.writeByte(5);
        d.writeByte(0xFF);
        d.writeShort(2);
        d.writeInt(length / 3);
        d.writeInt(2 * length / 3);
        for (byte[] e : elements) {
            d.write(e);
        }
        return b.toByteArray();
    }

    // { atlas PNG, metrics }: printable ASCII in white
    static byte[][] font(int size) throws IOException {
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(f);
        int cellH = m.getAscent() + m.getDescent();
        StringBuilder chars = new StringBuilder();
        int atlasW = 0;
        for (char c = 33; c < 127; c++) {
            chars.append(c);
            atlasW += m.charWidth(c);
        }
        BufferedImage atlas = new BufferedImage(atlasW, cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setFont(f);
        g.setColor(Color.WHITE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeByte(m.getAscent());
        d.writeByte(cellH + 2);
        d.writeByte(0);
        d.writeByte(0);
        d.writeShort(chars.length());
        d.writeShort(1);
        d.writeUTF(chars.toString());
        int x = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int w = m.charWidth(c);
            g.drawString(String.valueOf(c), x, m.getAscent());
            d.writeShort(x);
            d.writeShort(0);
            d.writeByte(w);
            d.writeByte(cellH);
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(w);
            d.writeByte(0);
            x += w;
        }
        d.writeUTF(" ");                    // the space: width only
        d.writeByte(0);
        d.writeByte(m.charWidth(' '));
        return new byte[][]{png(atlas), b.toByteArray()};
    }

    static byte[] png(int w, int h) throws IOException {
        return png(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    // header 0x4000: entry ids listed, 32-bit offsets from the start of the file
    static void writeArchive(String name, Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int offset = 4 + 2 * entries.size() + 4 * entries.size() + 4;
        d.writeShort(0x4000);
        d.writeShort(entries.size());
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            d.writeShort(e.getKey());
            d.writeInt(offset);
            offset += e.getValue().length;
        }
        d.writeInt(offset);
        for (byte[] data : entries.values()) {
            d.write(data);
        }
        write(name, b.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(OUT, name));
        out.write(data);
        out.close();
    }

    // ---- The levels -------------------------------------------------------------------------
    // The level files, the sprite tables, the archetype their sprites are drawn from and the HUD
    // animation. Coloured rect sprites stand in for sprite images.

    // rect sprites 3316 on: { colour (-1 none), width, height, depth }; the rects of depth 4 and 5
    // are where the HUD draws the level's total and the count (Display2.dispatchCommand)
    static final int[][] RECTS = {
        {0xFFCC00, 16, 16, 0},  // 3316: the player
        {0x00CC00, 16, 32, 0},  // 3317: the goal
        {-1, 0, 0, 5},          // 3318: HUD count
        {-1, 0, 0, 4},          // 3319: HUD total
        {0x808080, 16, 16, 0},  // 3320: the moving block
        {0xF2B700, 140, 20, 0}, // 3321: the menus' highlight bar
        {0x3060FF, 8, 24, 0},   // 3322: the checkpoint
    };

    static final int COLUMNS = 48, ROWS = 24, CELL = 16, FLOOR = 20, LEVELS = 11;

    // one layout serves all 11 levels: /155 + level
    static void levels() throws IOException {
        for (int level = 0; level < LEVELS; level++) {
            write(Integer.toHexString(0x155 + level), levelMap());
        }
        write("6f1", spriteTables());
        // archetype 3, the level's sprites: animation 0 the player, 1 the goal, 2 the block, 3 the
        // checkpoint
        write(Integer.toHexString(0x6F4 + 3), archetype(new int[][][]{{{3316, -8, -16}}, {{3317, 0, -32}},
                {{3320, -8, 0}}, {{3322, -4, -24}}}, 4, 1));
        // archetype 2 again: its animation 0 is the HUD (Display2.updateActors), the rest empty
        write(Integer.toHexString(0x6F4 + 2), archetype(new int[][][]{{{3318, 0, 0}, {3319, 30, 0}}, {}}, 40, 1));
    }

    // 48x24 cells of 16 px: a floor on row 20, walls at both ends, a hazard at column 2 just left
    // of the start. Layers: 0 an empty backdrop (type 3, its own 30x24 grid), 1 the tiles, 2 the
    // collision layer, 3 the sprites (the player, the goal and a checkpoint between them), 4 a
    // block moving up and down beyond the goal
    static byte[] levelMap() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(5);
        d.writeByte(CELL);
        d.writeByte(CELL);
        d.writeShort(COLUMNS);
        d.writeShort(ROWS);
        d.writeByte(0);
        d.write(new byte[]{0x40, (byte) 0x80, (byte) 0xC0});   // background colour
        d.writeShort(0);                                        // start sprite: type 0
        d.writeByte(1);                                         // archetype/character pairs
        d.writeByte(3);
        d.writeByte(0);
        d.writeByte(3);                                         // backdrop
        d.writeShort(30);
        d.writeByte(ROWS);
        for (int i = 0; i < 30 * ROWS; i++) {
            d.writeShort(-1);
        }
        d.writeByte(0);                                         // tiles: image 0 of list 0x6A9
        d.writeShort(COLUMNS);
        d.writeByte(ROWS);
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                d.writeShort(solid(x, y) ? 0 : -1);
            }
        }
        d.writeByte(2);                                         // collision
        d.writeShort(COLUMNS);
        d.writeByte(ROWS);
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (solid(x, y)) {
                    d.writeByte(0);
                    d.writeByte(0);
                } else if (x == 2 && y < FLOOR) {
                    d.writeByte(4);
                    d.writeByte(0);
                } else {
                    d.writeByte(-1);
                }
            }
        }
        d.writeByte(1);                                         // sprites: x, y, type
        d.writeShort(3);
        d.writeShort(4 * CELL);
        d.writeShort(FLOOR * CELL - 24);
        d.writeShort(1);
        d.writeShort(12 * CELL);
        d.writeShort(FLOOR * CELL);
        d.writeShort(2);
        d.writeShort(9 * CELL);                                 // where the player stands, as
        d.writeShort(FLOOR * CELL - 1);                         // Continue puts it there
        d.writeShort(4);
        d.writeByte(4);                                         // moving: axis, column, row,
        d.writeShort(1);                                        // tiles, -, x, y, type
        d.writeByte(0);
        d.writeShort(30);
        d.writeShort(FLOOR - 4);
        d.writeShort(3);
        d.writeByte(0);
        d.writeShort(30 * CELL);
        d.writeShort((FLOOR - 4) * CELL);
        d.writeShort(3);
        return b.toByteArray();
    }

    static boolean solid(int x, int y) {
        return y >= FLOOR || x == 0 || x == COLUMNS - 1;
    }

    // the sprite flags the scripts answer (Display2.dispatchKeyChanges, resolveCollision,
    // TileCollisionMap): created, right/left pressed and released, touched group 0 or 1, hazard
    static final int CREATED = 0, RIGHT = 0x18, RIGHT_UP = 0x12, LEFT = 0x19, LEFT_UP = 0x13,
            TOUCH_GROUP_0 = 62 + 0, TOUCH_GROUP_1 = 62 + 1, HAZARD = 78;
    // operand biases: signed ("equated") bytes and shorts are stored plus these
    static final int EB = 127, ES = 32767;

    // type 0 the start sprite (does nothing), 1 the player, 2 the goal, 3 the moving block, 4 the
    // checkpoint
    static byte[] spriteTables() throws IOException {
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        byte[][] types = {
            spriteType(0, pool, new int[][][]{}),
            spriteType(8, pool, new int[][][]{
                {{CREATED},
                    {45, 11},                                   // sort sprites by x
                    {43, 1},                                    // the keys go to this sprite
                    {42, 0, 1, 0},                              // the camera follows it
                    {48, hi(ES - 8), lo(ES - 8), hi(ES - 16), lo(ES - 16), 0, 16, 0, 16},  // hit box
                    {49, 1},                                    // collides with the collision layer
                    {46, hi(600), lo(600)},                     // gravity
                    {52, EB + 0},                               // group 0
                    {53, EB + 1, 1},                            // told of touching group 1
                    {16, 3, 0},                                 // archetype 3, character 0
                    {17, 0, 1, 0},                              // animation 0, looping
                    {80, EB + 0},                               // its count on the HUD
                    {9, -17 & 0xFF, hi(ES + 1000), lo(ES + 1000)}},  // global flag 16: the drag
                // run right at 100 px/s, with no drag: a touch release (Display2.releaseKeys)
                // stops the player by setting global flag 16 as its drag
                {{RIGHT}, {25, hi(ES + 200), lo(ES + 200)}, {36, hi(ES), lo(ES)}},
                {{RIGHT_UP}, {25, hi(ES), lo(ES)}},
                {{LEFT}, {25, hi(ES - 200), lo(ES - 200)}, {36, hi(ES), lo(ES)}},
                {{LEFT_UP}, {25, hi(ES), lo(ES)}},
                {{TOUCH_GROUP_1}, {90, 1}},                     // the goal: level complete
                {{HAZARD}, {90, 0}},                            // the hazard: level failed
            }),
            spriteType(4, pool, new int[][][]{
                {{CREATED},
                    {48, hi(ES), lo(ES), hi(ES - 32), lo(ES - 32), 0, 16, 0, 32},
                    {52, EB + 1},                               // group 1
                    {16, 3, 0},
                    {17, 1, 1, 0}},
            }),
            spriteType(8, pool, new int[][][]{
                {{CREATED},
                    {48, hi(ES - 8), lo(ES - 8), hi(ES), lo(ES), 0, 16, 0, 16},
                    {16, 3, 0},
                    {17, 2, 1, 0}},
            }),
            // state 0 waits for the player (group 0); its touch records this checkpoint (op 84,
            // which saves) and moves on to state 1, which answers nothing
            spriteType(4, pool, new int[][][]{
                {{CREATED},
                    {48, hi(ES - 4), lo(ES - 4), hi(ES - 24), lo(ES - 24), 0, 8, 0, 24},
                    {52, EB + 2},                               // group 2
                    {53, EB + 0, 1},                            // told of touching group 0
                    {87},                                       // flagged as a checkpoint
                    {16, 3, 0},
                    {17, 3, 1, 0}},
                {{TOUCH_GROUP_0}, {84}, {5, 1}},
            }, new int[][][]{}),
        };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(types.length);
        for (byte[] type : types) {
            d.writeShort(type.length);
        }
        for (byte[] type : types) {
            d.write(type);
        }
        d.writeShort(pool.size());
        d.write(pool.toByteArray());
        return b.toByteArray();
    }

    // one type, each state a list of handlers { {flag}, {opcode, operand bytes...}... }; the
    // operands go into the shared pool
    static byte[] spriteType(int kind, ByteArrayOutputStream pool, int[][][]... states) throws IOException {
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
        DataOutputStream opcodes = new DataOutputStream(ops);
        ByteArrayOutputStream offs = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(offs);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(kind);
        d.writeByte(states.length);
        for (int[][][] handlers : states) {
            d.writeByte(handlers.length);
        }
        for (int[][][] handlers : states) {
            for (int[][] h : handlers) {
                d.writeByte(h[0][0]);
            }
        }
        for (int[][][] handlers : states) {
            for (int[][] h : handlers) {
                d.writeByte(h.length - 1);
                for (int c = 1; c < h.length; c++) {
                    opcodes.writeByte(h[c][0]);
                    offsets.writeShort(pool.size());
                    for (int i = 1; i < h[c].length; i++) {
                        pool.write(h[c][i]);
                    }
                }
            }
        }
        d.write(ops.toByteArray());
        d.write(offs.toByteArray());
        return b.toByteArray();
    }

    static int hi(int v) {
        return (v >> 8) & 0xFF;
    }

    static int lo(int v) {
        return v & 0xFF;
    }

    // layers of rect/image sprites { id, x, y }; frame i shows layer i; animation a shows frame
    // a, or the last one; characters with no image sprites
    static byte[] archetype(int[][][] layers, int animations, int characters) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(layers.length);
        for (int[][] layer : layers) {
            d.writeByte(layer.length);
            for (int[] sprite : layer) {
                d.writeShort(sprite[0]);
                d.writeShort(sprite[1]);
                d.writeShort(sprite[2]);
            }
        }
        d.writeShort(layers.length);
        for (int i = 0; i < layers.length; i++) {
            d.writeByte(1);
            d.writeShort(i);
            d.writeShort(0);
            d.writeShort(0);
        }
        d.writeShort(animations);
        for (int i = 0; i < animations; i++) {
            d.writeByte(1);
            d.writeShort(Math.min(i, layers.length - 1));
            d.writeShort(10);
        }
        d.writeByte(characters);
        for (int i = 0; i < characters; i++) {
            d.writeShort(3316);
            d.writeShort(0);
            d.write(new byte[(3316 + 7) / 8]);
            d.writeByte(-1);
        }
        return b.toByteArray();
    }
    // ---- end of the levels ------------------------------------------------------------------

    // ---- The cutscenes ---------------------------------------------------------------------
    // The scripts of /6e8, one for each that the story (Display2.portalPairs) names. Script 0,
    // before level 1, in slot 2: it plays animation /c 0x69E, with no overlay; its steps play
    // segment 0 once (a block slides in), then loop segment 1 and segment 2, each under a dialogue
    // banner (strings 0x67C + textId; speakers 0 and 1, who have no sound). Scripts 1 to 3, after
    // levels 2 and 7 and at the story's end, loop segment 0 of their slot's animation (slots 0 and
    // 1 empty, inside their overlays; slot 3 a backdrop) under one line each.

    static void cutsceneScripts() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // slot, then the steps: command, textId, speaker
        int[][][] scripts = {
            {{2}, {1, -1, -1}, {0, 0, 0}, {0, 1, 1}},
            {{0}, {0, 2, 0}},
            {{1}, {0, 3, 1}},
            {{3}, {0, 4, 0}},
        };
        d.writeByte(scripts.length);
        for (int[][] script : scripts) {
            d.writeByte(script[0][0]);
            d.writeShort(script.length - 1);
            for (int i = 1; i < script.length; i++) {
                d.writeByte(script[i][0]);
                d.writeShort(script[i][1]);
                d.writeShort(script[i][2]);
            }
        }
        write("6e8", b.toByteArray());
    }

    // 3 s: segments [0,1000), [1000,2000), [2000,3000). A dark backdrop; a yellow block (speaker
    // 0) slides in from the left in segment 0 and stays; a green block (speaker 1) shows in
    // segment 2
    static byte[] cutsceneAnimation() throws IOException {
        return animation(3000, backdrop(),
                colourRect(new int[][]{{0, -200, -40, 40, 40, 1, 0xFFCC00}, {999, -80, -40, 40, 40, 1, 0xFFCC00}}),
                colourRect(new int[][]{{0, 40, -40, 40, 40, 0, 0x00CC00}, {2000, 40, -40, 40, 40, 1, 0x00CC00}}));
    }

    // a dark backdrop over the whole screen
    static byte[] backdrop() throws IOException {
        return colourRect(new int[][]{{0, -120, -160, 240, 320, 1, 0x202040}});
    }

    // a type-7 coloured rectangle, keys { t, x, y, w, h, shown, rgb }, scaled from the design
    static byte[] colourRect(int[][] keys) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(7);
        d.writeByte(0xFF);
        d.writeShort(keys.length);
        for (int[] k : keys) {
            d.writeInt(k[0]);
            d.writeShort(k[1]);
            d.writeShort(k[2]);
            d.writeByte(0xF0);
            d.writeShort(k[3]);
            d.writeShort(k[4]);
            d.writeByte(k[5]);
            for (int i = 0; i < 2; i++) {       // the same colour at the top and the bottom
                d.writeByte(k[6] >> 16);
                d.writeByte(k[6] >> 8);
                d.writeByte(k[6]);
            }
        }
        return b.toByteArray();
    }
    // ---- end of the cutscenes ---------------------------------------------------------------
}
