/*
 * Writes the game's resource files into src/main/resources, in the formats the loaders read
 * (../shared/design/resources.md), in their plainest working form: blank placeholder images,
 * short plain labels for the strings, a font rendered from a system font so that text shows,
 * animations with the rectangles the screens lay out in, and one small level.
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
        a24.put(0x6A9, intList(0x22010001));    // level 1 tile images: /1 entry 1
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
        a12.put(0x6A1, animation(3, rect(-100, -120, 200, 240)));      // every other popup
        a12.put(0x698, animation(3, rect(-100, -120, 200, 240)));      // level select panel
        a12.put(0x6A6, animation(3, rect(20, 40, 200, 30), rect(20, 80, 200, 30),
                rect(20, 120, 200, 30), rect(20, 160, 200, 30), rect(20, 200, 200, 20),
                rect(20, 230, 200, 30)));                                // level select info
        a12.put(0x69A, animation(3, rect(-100, -120, 200, 40), rect(-100, -60, 200, 40),
                rect(-100, 0, 200, 40), rect(-100, 60, 200, 40)));     // level result
        a12.put(0x69B, animation(3));                                   // level failed
        for (int id : new int[]{0x699, 0x69D, 0x69E, 0x6A2}) {
            a12.put(id, animation(3));                                  // cutscenes
        }
        a12.put(0x6A4, animation(3, rect(-120, 80, 240, 80)));         // cutscene overlays
        a12.put(0x6A5, animation(3, rect(-120, 80, 240, 80)));
        writeArchive("c", a12);

        // /1: the locale archive: strings and the title image
        Map<Integer, byte[]> a1 = new TreeMap<>();
        for (int i = 0; i < STRINGS.length; i += 2) {
            a1.put((Integer) STRINGS[i], ((String) STRINGS[i + 1]).getBytes("UTF-8"));
        }
        a1.put(0x6D1, png(1, 1));                                       // title image
        a1.put(0x001, png(16, 16));                                     // level 1 tile image
        writeArchive("1", a1);

        write("6d0", png(80, 80));                                      // intro logo, >= 79 wide

        // the sprite archetypes: the shared header, then each archetype the game loads
        write("6f3", archetypeHeader());
        for (int arch : new int[]{2, 30, 31, 34}) {
            write(Integer.toHexString(0x6F4 + arch), archetype(40, 2));
        }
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
            d.writeInt(-1);
            d.writeShort(0);
            d.writeShort(0);
            d.writeByte(0);
        }
        for (int i = 0; i < 20; i++) {
            d.writeShort(0);
        }
        return b.toByteArray();
    }

    // one empty layer, one frame of it, animations of that frame, characters with no sprites
    static byte[] archetype(int animations, int characters) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(1);
        d.writeByte(0);
        d.writeShort(1);
        d.writeByte(1);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(animations);
        for (int i = 0; i < animations; i++) {
            d.writeByte(1);
            d.writeShort(0);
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

    // id -> label: one short plain label a string
    static final Object[] STRINGS = {
        0x10E, "Loading", 0x10F, "Yes", 0x110, "No", 0x111, "OK", 0x112, "Select", 0x113, "Back",
        0x114, "Sound|Enable sound?",
        0x6CA, "On", 0x6CB, "Buy", 0x115, "%0s", 0x116, "Overwrite saved game?", 0x117, "%0s",
        0x118, "Level complete", 0x119, "-", 0x11A, "Score|Press %0s",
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
        0x6C7, "Demo", 0x6EB, "Demo|Demo info", 0x6F0, "Demo|Demo over", 0x6C2, "Demo|Time is up",
        0x6EF, "Demo|Buy the game?", 0x6D4, "Demo|Unavailable",
        0x6F2, "Plays left: %p", 0x6D3, "Time left: %t", 0x6ED, "Levels: %g",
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

    // length ms long, segments 0, 1, 2 = [0,1), [1,2), [2,length)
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
        d.writeInt(1);
        d.writeInt(2);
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
}
