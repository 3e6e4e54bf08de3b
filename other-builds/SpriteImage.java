/*
 * Wraps one platform Image together with a packed width, height and per-index loaded mask, plus a
 * cache of pre-scaled copies keyed by percentage. load and prepareScaledFrames decode the image
 * from its bytes the first time, and unload drops it once no index is marked loaded. Drawing goes
 * through ScreenGraphics. drawAnchored turns the anchor bits into a top-left position, swapping
 * width and height for transforms 4 to 7. drawScaled prefers a cached frame within 5 percent, and
 * otherwise scales and transforms the pixels itself.
 */
import javax.microedition.lcdui.Image;

public class SpriteImage {
    /**
     * Shared decoded image, null until the first load and again after the last loaded index is
     * unloaded.
     */
    public Image image;
    /**
     * Pre-scaled images parallel to frameKeys: frameImages[i] is the copy at frameKeys[i] percent
     * of the full size.
     */
    public Image[] frameImages;
    /**
     * Scale percentages of the cached frames, or null when none are cached; kept the same length
     * as frameImages.
     */
    public int[] frameKeys;
    // bits 0-11 width, bits 12-23 height, bits 24 and up: loaded flags
    private int packedSize;
    /**
     * drawScaled skips rescaling only when its key equals this value.
     */
    private int lastScale = 0;

    public int getWidth() {
        return packedSize & 0xfff;
    }

    public int getHeight() {
        // Masks bits 12 to 23 before shifting so that the loaded flags above them do not leak in;
        // for example, 0x01032040 gives 0x032, which is 50.
        return (packedSize & 0xfff000) >>> 12;
    }

    private void setSize(int width, int height) {
        // Overwrites the whole word, which clears any loaded flags, so callers mark indexes loaded
        // only after calling this.
        packedSize = width | height << 12;
    }

    private void markLoaded(int index) {
        checkFrame(index);
        // + binds tighter than <<, so this sets bit index + 24; index 2 sets 1 << 26.
        packedSize |= 1 << index + 24;
    }

    private void markUnloaded(int index) {
        checkFrame(index);
        packedSize &= ~(1 << index + 24);
    }

    public boolean isLoaded(int index) {
        checkFrame(index);
        return (packedSize & 1 << index + 24) != 0;
    }

    public boolean hasAnyLoaded() {
        // True when any of bits 24 to 31 is set, that is, when at least one index is loaded.
        return (packedSize & ~0xffffff) != 0;
    }

    /**
     * Both offsets are fixed at 0, so drawRegion always takes the whole image from its top-left
     * corner.
     */
    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    protected SpriteImage() {
    }

    protected SpriteImage(byte[] data) {
        load(data, 0);
    }

    /**
     * Copies a width-by-height region at (x, y) of source's image into a new alpha-enabled RGB
     * image. setSize runs first, so the scan length getWidth() returns is the new width.
     */
    protected SpriteImage(SpriteImage source, int x, int y, int width, int height) {
        setSize(width, height);
        markLoaded(0);
        int[] pixels = new int[width * height];
        source.image.getRGB(pixels, 0, getWidth(), x, y, width, height);
        image = Image.createRGBImage(pixels, width, height, true);
    }

    public void load(byte[] data, int index) {
        checkFrame(index);
        // Decodes only once; later loads for other indexes just set their flag, reusing the same
        // image and ignoring data.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }

        markLoaded(index);
    }

    public void unload(int index) {
        checkFrame(index);
        markUnloaded(index);
        // The image is released only when the last loaded index goes, and the frame caches are
        // left as they are.
        if (!hasAnyLoaded()) {
            image = null;
        }
    }

    public boolean isImageNull(int index) {
        checkFrame(index);
        // Reports on the one shared image whatever the index.
        return image == null;
    }

    public void draw(int x, int y) {
        // In MIDP Graphics, anchor 20 is TOP (16) | LEFT (4).
        drawAnchored(x, y, 20, 0);
    }

    public void drawTransformed(int x, int y, int transform) {
        drawAnchored(x, y, 20, transform);
    }

    public void drawAnchored(int x, int y, int anchor, int transform) {
        // The bits follow MIDP Graphics: 0x20 is BOTTOM and 2 is VCENTER, and they shift y up by
        // the full or half drawn height. Transforms 4 to 7 turn the image a quarter turn, so the
        // drawn height is the image width.
        if ((anchor & 0x20) != 0) {
            if (transform >= 4 && transform <= 7) {
                y -= getWidth();
            } else {
                y -= getHeight();
            }
        } else if ((anchor & 2) != 0) {
            if (transform >= 4 && transform <= 7) {
                y -= getWidth() >> 1;
            } else {
                y -= getHeight() >> 1;
            }
        }

        // 8 is RIGHT and 1 is HCENTER, and they shift x left by the full or half drawn width. For
        // example, a 40x20 image drawn at x 100 with anchor 1 and transform 5 starts at x 90.
        if ((anchor & 8) != 0) {
            if (transform >= 4 && transform <= 7) {
                x -= getHeight();
            } else {
                x -= getWidth();
            }
        } else if ((anchor & 1) != 0) {
            if (transform >= 4 && transform <= 7) {
                x -= getHeight() >> 1;
            } else {
                x -= getWidth() >> 1;
            }
        }

        // After these shifts the position is a top-left corner, so the anchor passed on is reset
        // to TOP|LEFT.
        anchor = 20;

        // drawRegion applies the transform to the full image; an untransformed draw uses the plain
        // drawImage.
        if (transform != 0) {
            ScreenGraphics.drawRegion(image, getOffsetX(), getOffsetY(), getWidth(), getHeight(), transform, x, y, anchor);
        } else {
            ScreenGraphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Linear search for the cache slot of a scale key; returns -1 when nothing is cached or the
     * key is absent.
     */
    private int indexOfFrame(int key) {
        if (frameKeys == null) {
            return -1;
        }

        for (int i = 0; i < frameKeys.length; i++) {
            if (frameKeys[i] == key) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each key that is found is removed by shifting the later entries down one slot, and the
     * arrays are then cut to their length minus the number removed, or set to null when every
     * entry went. For example, removing 75 from {50, 75, 100} shifts the array to {50, 100, 100}
     * and cuts it to {50, 100}.
     */
    public void removeFrames(int[] keys, int index) {
        if (frameKeys == null) {
            return;
        }

        int i = 0;
        int removed = 0;

        for (int k = 0; k < keys.length; k++) {
            if ((i = indexOfFrame(keys[k])) != -1) {
                removed++;

                for (int j = i; j < frameKeys.length - 1; j++) {
                    frameKeys[j] = frameKeys[j + 1];
                    frameImages[j] = frameImages[j + 1];
                }
            }
        }

        if (frameKeys.length == removed) {
            frameKeys = null;
            frameImages = null;
        } else {
            int[] newKeys = new int[frameKeys.length - removed];
            Image[] newImages = new Image[frameImages.length - removed];
            System.arraycopy(frameKeys, 0, newKeys, 0, newKeys.length);
            System.arraycopy(frameImages, 0, newImages, 0, newImages.length);
            frameKeys = newKeys;
            frameImages = newImages;
        }
    }

    /**
     * Does nothing unless ready. Otherwise it decodes the image if needed, appends the keys not
     * yet cached to frameKeys with empty image slots, and fills each new slot with a copy scaled
     * to key percent of the image size.
     */
    public void prepareScaledFrames(int[] keys, boolean ready, byte[] data, int index) {
        if (!ready) {
            return;
        }

        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }

        int[] toCompute = null;
        int i = 0;

        // On the first call every key is computed, and the toCompute array also becomes frameKeys
        // itself.
        if (frameImages == null) {
            toCompute = new int[keys.length];
            System.arraycopy(keys, 0, toCompute, 0, toCompute.length);

            frameKeys = toCompute;
            frameImages = new Image[keys.length];
        } else {
            int[] pending = new int[keys.length];

            for (int k = 0; k < keys.length; k++) {
                int key = keys[k];

                if (indexOfFrame(key) == -1) {
                    pending[i++] = key;
                }
            }

            // Every requested key is already cached, so there is nothing to scale.
            if (i == 0) {
                return;
            }

            toCompute = new int[i];
            System.arraycopy(pending, 0, toCompute, 0, toCompute.length);

            int[] combined = new int[frameKeys.length + i];

            Image[] combinedImages = new Image[frameKeys.length + i];
            System.arraycopy(frameKeys, 0, combined, 0, frameKeys.length);
            System.arraycopy(pending, 0, combined, frameKeys.length, i);
            System.arraycopy(frameImages, 0, combinedImages, 0, frameImages.length);

            frameKeys = combined;
            frameImages = combinedImages;
        }

        // The source pixels are read once and shared by every scaling pass below.
        int[] srcPixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(srcPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        for (int k = 0; k < toCompute.length; k++) {
            int frameIndex = indexOfFrame(toCompute[k]);
            // The key is a percentage: key 50 on a 64x30 image gives 32x15. Sizes that round down
            // to 0 are raised to 1 so the pixel arrays are never empty.
            int scaledWidth = toCompute[k] * image.getWidth() / 100;
            int scaledHeight = toCompute[k] * image.getHeight() / 100;

            if (scaledWidth == 0) {
                scaledWidth = 1;
            }

            if (scaledHeight == 0) {
                scaledHeight = 1;
            }

            int[] scaledPixels = new int[scaledWidth * scaledHeight];
            scaleImage(srcPixels, image.getWidth(), image.getHeight(), scaledPixels, scaledWidth, scaledHeight);
            frameImages[frameIndex] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
        }
    }

    // Nearest-neighbour scaling with integer step and fractional error accumulators
    private void scaleImage(int[] srcPixels, int srcW, int srcH, int[] dstPixels, int dstW, int dstH) {
        // Each output pixel advances wholeX source pixels and carries frac_a/dstW of one more.
        // Scaling 64 to 32 gives a step of 2 with no carry. Scaling 30 to 20 gives a step of 1
        // with remainder 10, so every second step moves one extra pixel.
        int wholeX = srcW / dstW;
        int frac_a = srcW % dstW;
        int wholeY = srcH / dstH;
        int frac_b = srcH % dstH;
        int b = 0;
        int srcIndex = 0;
        int dstIndex = 0;

        for (int y = dstH; y > 0; y--) {
            int cx = 0;

            for (int x = dstW; x > 0; x--) {
                dstPixels[dstIndex++] = srcPixels[srcIndex];
                srcIndex += wholeX;
                cx += frac_a;

                if (cx >= dstW) {
                    cx -= dstW;
                    srcIndex++;
                }
            }

            // Across a row the steps add up to exactly srcW, so srcIndex sits at the start of the
            // next source row. Adding wholeY*srcW - srcW moves it to the row wholeY below instead,
            // and b adds the occasional extra row the same way cx does for columns.
            srcIndex += wholeY * srcW - srcW;
            b += frac_b;

            if (b >= dstH) {
                b -= dstH;
                srcIndex += srcW;
            }
        }
    }

    public void drawScaled(int x, int y, int transform, int key) {
        // Uses the same size rule as prepareScaledFrames, including the minimum of 1.
        int scaledWidth = key * getWidth() / 100;
        int scaledHeight = key * getHeight() / 100;

        if (scaledWidth == 0) {
            scaledWidth = 1;
        }

        if (scaledHeight == 0) {
            scaledHeight = 1;
        }

        int index = indexOfFrame(key);

        // An exact cached key is drawn with drawRegion, which applies the transform itself.
        if (index != -1) {
            ScreenGraphics.drawRegion(frameImages[index], 0, 0, frameImages[index].getWidth(), frameImages[index].getHeight(), transform, x, y, 20);
            return;
        } else if (frameKeys != null) {
            // Use the closest prepared frame if it is within 5 percent
            int min = Integer.MAX_VALUE;

            for (int k = 0; k < frameKeys.length; k++) {
                int diff = Math.abs(frameKeys[k] - key);

                if (diff < min) {
                    min = diff;
                    index = k;
                }
            }

            // The bounds are exclusive: key 73 uses a cached 75, which is 2 away, but key 70 is 5
            // away and falls through to scaling on the fly. On equal distances the earlier cache
            // slot wins, because the search uses a strict less-than.
            if (key > frameKeys[index] - 5 && key < frameKeys[index] + 5) {
                ScreenGraphics.drawRegion(frameImages[index], 0, 0, frameImages[index].getWidth(), frameImages[index].getHeight(), transform, x, y, 20);
                return;
            }
        }

        int[] img = new int[scaledWidth * scaledHeight];

        if (lastScale != key) {
            int[] pixels = new int[getWidth() * getHeight()];
            image.getRGB(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
            scaleImage(pixels, getWidth(), getHeight(), img, scaledWidth, scaledHeight);
        }

        // drawRGB takes no transform, so the pixels are rearranged here by hand. Transforms 5, 6,
        // 7 and 4 then swap the dimensions so that drawRGB receives the turned width and height.
        if (transform != 0) {
            int[] newImg = null;

            // New row i2 is source column i2 read from bottom to top, which is a quarter turn
            // clockwise.
            if (transform == 5) {
                newImg = new int[img.length];

                for (int i2 = 0; i2 < scaledWidth; i2++) {
                    for (int j2 = 0; j2 < scaledHeight; j2++) {
                        newImg[j2 + i2 * scaledHeight] = img[(scaledHeight - 1 - j2) * scaledWidth + i2];
                    }
                }

                img = newImg;
                int temp = scaledHeight;
                scaledHeight = scaledWidth;
                scaledWidth = temp;
            }

            // Reversing the whole array turns the image by 180 degrees.
            if (transform == 3) {
                newImg = new int[img.length];
                int k2 = 0;

                for (int l2 = img.length - 1; k2 < img.length;) {
                    newImg[k2] = img[l2];
                    k2++;
                    l2--;
                }

                img = newImg;
            }

            // New row k is source column W-1-k read from top to bottom, which is a quarter turn
            // counterclockwise.
            if (transform == 6) {
                newImg = new int[img.length];

                for (int j = 0; j < scaledHeight; j++) {
                    for (int k = 0; k < scaledWidth; k++) {
                        newImg[j + k * scaledHeight] = img[j * scaledWidth + (scaledWidth - 1 - k)];
                    }
                }

                img = newImg;
                int temp = scaledHeight;
                scaledHeight = scaledWidth;
                scaledWidth = temp;
            }

            // Reverses each row, mirroring the image left to right.
            if (transform == 2) {
                newImg = new int[img.length];

                for (int l = 0; l < scaledWidth; l++) {
                    for (int i1 = 0; i1 < scaledHeight; i1++) {
                        newImg[i1 * scaledWidth + l] = img[i1 * scaledWidth + (scaledWidth - 1 - l)];
                    }
                }

                img = newImg;
            }

            // Flips across the anti-diagonal, so new (r, c) takes old (H-1-c, W-1-r).
            if (transform == 7) {
                newImg = new int[img.length];

                for (int jj = 0; jj < scaledWidth; jj++) {
                    for (int ii = 0; ii < scaledHeight; ii++) {
                        newImg[(scaledWidth - 1 - jj) * scaledHeight + ii] = img[(scaledHeight - 1 - ii) * scaledWidth + jj];
                    }
                }

                img = newImg;
                int temp = scaledHeight;
                scaledHeight = scaledWidth;
                scaledWidth = temp;
            }

            // Reverses the row order, flipping the image top to bottom.
            if (transform == 1) {
                newImg = new int[img.length];

                for (int kk = 0; kk < scaledWidth; kk++) {
                    for (int jj = 0; jj < scaledHeight; jj++) {
                        newImg[kk + jj * scaledWidth] = img[kk + (scaledHeight - 1 - jj) * scaledWidth];
                    }
                }

                img = newImg;
            }

            // Transposes across the main diagonal, so new (r, c) takes old (c, r).
            if (transform == 4) {
                newImg = new int[img.length];

                for (int ii = 0; ii < scaledHeight; ii++) {
                    for (int jj = 0; jj < scaledWidth; jj++) {
                        newImg[(scaledWidth - 1 - jj) * scaledHeight + ii] = img[ii * scaledWidth + (scaledWidth - 1 - jj)];
                    }
                }

                img = newImg;
                int temp = scaledHeight;
                scaledHeight = scaledWidth;
                scaledWidth = temp;
            }
        }

        // The scan length is the width after any swap, and processAlpha true keeps transparent
        // pixels.
        ScreenGraphics.drawRGB(img, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
    }

    private void checkFrame(int index) {
    }
}
