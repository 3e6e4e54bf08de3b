/*
 * Forwards drawing calls to one current MIDP Graphics held in a static field, and keeps an
 * off-screen image with its own Graphics as a back buffer. Every draw goes to the Graphics passed
 * to setGraphics, so drawing into the buffer needs setGraphics(offscreenGraphics). Calls made
 * before any setGraphics meet a null field.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenGraphics {
    public static Graphics graphics;
    public static Image offscreenImage = null;
    public static Graphics offscreenGraphics = null;
    public static Graphics spareGraphics = null;

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    // Creates the back buffer
    public static void createBuffer(int w, int h) {
        // Dropping the old image first lets it be collected before the new one is allocated.
        offscreenImage = null;
        offscreenImage = Image.createImage(w, h);
        // createBuffer does not change the current Graphics.
        offscreenGraphics = offscreenImage.getGraphics();
    }

    public static int getColor() {
        return graphics.getColor();
    }

    /**
     * The colour is 0xRRGGBB, as MIDP expects.
     */
    public static void setColor(int color) {
        graphics.setColor(color);
    }

    public static void setFont(Font f) {
        graphics.setFont(f);
    }

    public static int getClipX() {
        return graphics.getClipX();
    }

    public static int getClipY() {
        return graphics.getClipY();
    }

    public static int getClipWidth() {
        return graphics.getClipWidth();
    }

    public static int getClipHeight() {
        return graphics.getClipHeight();
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawChars(char[] characters, int offset, int length, int x, int y, int anchor) {
        graphics.drawChars(characters, offset, length, x, y, anchor);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest,
            int anchor) {
        graphics.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    /**
     * With processAlpha set, the top byte of each pixel is its alpha, and scanlength is the stride
     * between rows in rgbData.
     */
    public static void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }
}
