import java.io.DataInputStream;
import java.io.IOException;

/**
 * Decodes a tile grid into a flag short per cell and tests moving boxes against it. The
 * constructor packs each tile type into bits: bit 0 is fully solid, bits 1 to 4 are one-way edges,
 * bits 8 to 14 hold slope data and bit 15 triggers an event. checkHorizontal and checkVertical
 * scan the cells a box sweeps between its old and new position. On a block they write the stop
 * position to LevelManager.resolvedX or resolvedY and return true. findGroundY scans down a column
 * for the first surface, and slopeHeight turns packed slope bits into a surface y at a given x.
 */
public class TileMap extends Effect {
    private short width, height;
    /**
     * Stored row-major at index y * width + x. Cells of type -1, or of any unmatched type, stay 0
     * and are empty.
     */
    private short[] tileFlags;

    public TileMap(DataInputStream dis) throws IOException {
        byte type;
        int extra, falling;

        // [mapWidth, mapHeight, tileID, tileData, tileData, ...]
        width = dis.readShort();
        // The height is a single signed byte, so the map has at most 127 rows.
        height = (byte) dis.readByte();
        tileFlags = new short[width * height];

        // The stream lists cells column by column, with x outer and y inner, while the array is
        // row-major.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) {
                type = dis.readByte();
                if (type == -1)
                    continue;

                extra = dis.readByte();

                switch (type) {
                    case 2:
                        // For a type 2 slope, a negative extra sets bit 11 and its magnitude goes
                        // to bits 8 to 10, while the next byte goes to bits 12 to 14. For example,
                        // extra -2 and a next byte of 1 give 0x0800 | 0x1000 | 0x0200 = 0x1A00.
                        falling = dis.readByte();

                        tileFlags[y * width + x] = 0;
                        if (extra < 0) {
                            tileFlags[y * width + x] = 1 << 11;
                            extra = -extra;
                        }

                        tileFlags[y * width + x] |= (falling << 12) & 0x7000;
                        tileFlags[y * width + x] |= (extra << 8) & 0x0700; // slope length

                        break;

                    case 1:
                        // Type 1 remaps the edge bits from the stream: input bit 2 becomes bit 3,
                        // 3 becomes 4, 4 becomes 1 and 5 becomes 2. In the checks below, bit 3
                        // stops rightward motion, bit 4 leftward, bit 1 falling and bit 2 rising.
                        final int UP = 1 << 2;
                        final int LEFT = 1 << 3;
                        final int RIGHT = 1 << 4;
                        final int DOWN = 1 << 5;

                        tileFlags[y * width + x] = 0;

                        if ((extra & UP) != 0)
                            tileFlags[y * width + x] |= 1 << 3;

                        if ((extra & LEFT) != 0)
                            tileFlags[y * width + x] |= 1 << 4;

                        if ((extra & RIGHT) != 0)
                            tileFlags[y * width + x] |= 1 << 1;

                        if ((extra & DOWN) != 0)
                            tileFlags[y * width + x] |= 1 << 2;

                        break;

                    case 0:
                        tileFlags[y * width + x] = 1;
                        break;

                    case 4:
                        // Sets the sign bit of the short. When widened to int it sign-extends, but
                        // bits 0 to 14 stay clear, so only the 0x8000 test matches it.
                        tileFlags[y * width + x] = (short) 0x8000; // 1 << 15
                        break;

                }
            }
        
    }

    /**
     * left and top give the box's current position and x its target left edge; width and height
     * shadow the map fields, which are reached as this.width. The scan starts at the column
     * nearest the starting point, so the first solid cell hit is the nearest one. resolvedY is
     * only ever lowered by slopes, so the caller must set it first.
     */
    public boolean checkHorizontal(Sprite sprite, int left, int top, int width, int height, int x) {
        int dx, dy;
        int tileX, tileY, tileWidth, tileHeight;
        int tileIncY;
        int tileID;
        int slopeHeight;

        int tileCursor;
        int solidBit;
        int tileCount;

        dx = LevelManager.getCellWidth();
        dy = LevelManager.getCellHeight();

        tileY = top / dy;
        // The number of rows the box spans. For example, with dy 16, top 10 and height 20, rows 0
        // to 1 give 2.
        tileHeight = (top + height) / dy - tileY + 1;

        int centerX;

        // Moving right, the scan covers columns from left / dx to (x + width) / dx. For example,
        // with dx 16, left 10, width 12 and x 30, it covers columns 0 to 2.
        if (x > left) {
            tileX = left / dx;
            tileWidth = (x + width) / dx - tileX + 1;
            tileCursor = (tileX) + (tileY) * this.width;
            // The inner loop moves the cursor down tileHeight rows, so this brings it back to the
            // top row, one column to the right.
            tileIncY = -this.width * tileHeight + 1;
            solidBit = 1 << 3;

            // A box that starts past the right edge of the map cannot hit anything.
            if (tileX >= this.width)
                return false;

            if ((tileX + tileWidth) > this.width)
                tileWidth = this.width - tileX;
        } else {
            tileX = (left + width) / dx;
            tileWidth = tileX - (x / dx) + 1;

            tileCursor = (tileX) + (tileY) * this.width;
            // Moving left, the scan starts at the column holding the box's right edge and steps
            // one column left each time.
            tileIncY = -this.width * tileHeight - 1;
            solidBit = 1 << 4;

            if (tileX < 0)
                return false;

            if (tileX - tileWidth + 1 < 0)
                tileWidth = tileX + 1;
        }

        tileCount = this.width * this.height;
        centerX = x + (width >> 1);

        for (tileX = 0; tileX < tileWidth; tileX++) {
            for (int ty = 0; ty < tileHeight; ty++) {
                if (tileCursor >= 0 && tileCursor < tileCount) {
                    int col = tileCursor % this.width;
                    int row = tileCursor / this.width;
                    tileID = tileFlags[tileCursor];

                    // A fully solid cell, or one whose edge blocks this direction, stops the box.
                    // Moving right puts its right edge one pixel before the cell; moving left puts
                    // its left edge at the cell's right side.
                    if ((tileID & (1 | solidBit)) != 0) {
                        int cx = col * dx;

                        if (x > left) {
                            cx -= width + 1;
                        } else {
                            cx += dx;
                        }

                        LevelManager.resolvedX = cx;
                        return true;
                    } else if ((tileID & 0x7F00) != 0) {
                        // A slope does not block sideways motion; it only raises resolvedY so the
                        // box sits on the surface under its target center.
                        slopeHeight = slopeHeight(tileID, col, row, centerX);
                        if (LevelManager.resolvedY > slopeHeight - height - 1)
                            LevelManager.resolvedY = slopeHeight - height - 1;
                    } else if ((tileID & 0x8000) != 0) {
                        // The event is raised and the scan carries on.
                        if (!Screen.eventsDisabled)
                            sprite.setEvent(78);
                    }
                }

                tileCursor += this.width;
            }

            tileCursor += tileIncY;
        }

        return false;
    }

    /**
     * left and top give the current box, y is the target top edge, and w and h are the box size.
     * The scan starts at the row nearest the starting point and moves across each row from left to
     * right.
     */
    public boolean checkVertical(Sprite sprite, int left, int top, int w,
                                 int h, int y) {
        int tileID;
        int dx, dy;
        int tileXSide;
        int tileCursor;
        int tileCount;
        int tileY;
        int tileWidth, tileHeight;
        int tileIncX;
        int solidBit;
        int slopeHeight;
        int centerX;

        dx = LevelManager.getCellWidth();
        dy = LevelManager.getCellHeight();

        tileXSide = left / dx;
        tileWidth = (left + w) / dx - tileXSide
                + 1;

        if (y > top) {
            tileY = top / dy;
            tileHeight = (y + h) / dy - tileY + 1;

            // After a row, this moves the cursor from the end of the scanned span to the first
            // column of the next row down.
            tileIncX = this.width - tileWidth;
            solidBit = 1 << 1;

            if (tileY >= this.height)
                return false;

            if ((tileY + tileHeight) > this.height)
                tileHeight = this.height - tileY;

        } else {
            tileY = (top + h) / dy;
            tileHeight = tileY - (y / dy) + 1;

            // Moving up, this moves the cursor back to the first column of the row above.
            tileIncX = -this.width - tileWidth;
            solidBit = 1 << 2;

            if (tileY < 0)
                return false;

            if (tileY - tileHeight + 1 < 0)
                tileHeight = tileY + 1;
        }

        tileCount = this.width * this.height;
        tileCursor = (tileXSide) + (tileY) * this.width;
        centerX = left + (w >> 1);

        for (tileY = 0; tileY < tileHeight; tileY++) {
            for (int tx = 0; tx < tileWidth; tx++) {
                if (tileCursor >= 0 && tileCursor < tileCount) {
                    int col = tileCursor % this.width;
                    int row = tileCursor / this.width;
                    tileID = tileFlags[tileCursor];

                    if ((tileID & 1) != 0) {
                        int cy = row * dy;

                        // A fully solid cell puts the box's bottom one pixel above the row when
                        // falling, or its top at the row's bottom when rising.
                        LevelManager.resolvedY = cy;
                        if (y > top) // if falling
                            LevelManager.resolvedY -= h + 1;
                        else
                            // if jumping
                            LevelManager.resolvedY += dy;

                        return true;
                    } else if ((tileID & solidBit) != 0) {
                        // one-way tile only stops movement in the direction its bit blocks
                        int cy = row * dy;
                        int edgeY;

                        if (y > top) // if falling
                            edgeY = cy - h - 1;
                        else
                            // if jumping
                            edgeY = cy + dy;

                        // Catches only a box that started on the open side of the edge, so a box
                        // already overlapping the tile passes through.
                        if (y > top ? edgeY >= top : edgeY <= top) {
                            LevelManager.resolvedY = edgeY;
                            return true;
                        }
                    } else if ((tileID & 0x7F00) != 0) {
                        // Slopes catch only a falling box, and only when the surface at its center
                        // is above the new bottom edge, y + h.
                        if (y > top) {
                            slopeHeight = slopeHeight(tileID, col, row, centerX);
                            if (slopeHeight < y + h) {
                                LevelManager.resolvedY = slopeHeight - h - 1;
                                return true;
                            }
                        }
                    }
                    else if ((tileID & 0x8000) != 0) {
                        if (!Screen.eventsDisabled)
                            sprite.setEvent(78);
                    }
                }

                // The row index is recomputed from the cursor, so a span that runs past the map's
                // right edge continues into the next row.
                tileCursor++; // next tile on the row
            }

            tileCursor += tileIncX; // next row
        }

        return false;
    }

    public int findGroundY(int x, int y) {
        int dx = LevelManager.getCellWidth();
        int dy = LevelManager.getCellHeight();
        int tileX = x / dx;
        // The scan starts one row above the row holding y, clamped to 0. x must lie within the
        // map, since tileX is not clamped.
        int tileY = y / dy - 1;
        int tileID;

        if (tileY < 0)
            tileY = 0;

        for (int ty = tileY; ty < height; ty++) {
            final int TOP = 1, BOTTOM = 1 << 1;

            tileID = tileFlags[tileX + ty * width];
            if ((tileID & (TOP | BOTTOM)) != 0) {
                int checkY = (ty) * dy - 1;
                // Only surfaces lower than half a cell above y count. For example, with dy 16 and
                // y 40, the scan starts at row 1, the threshold is 32, and a solid cell at row 3
                // returns 47.
                if (checkY > y - (dy >> 1))
                    return checkY;
            } else if ((tileID & 0x7F00) != 0) {
                int result = slopeHeight(tileID, tileX, ty, x);
                if (result > y - (dy >> 1))
                    return result;
            }

        }

        // -1 means no surface was found at or below the start row.
        return -1;
    }

    private static int slopeHeight(int tile, int tileX, int tileY, int cornerX) {
        int dx = LevelManager.getCellWidth();
        int dy = LevelManager.getCellHeight();
        // Bits 12 to 14 give how many cells back the slope begins, and bits 8 to 10 give its
        // length in cells. The length must be nonzero because slopeW is used as a divisor.
        int slopeHeight = (tile & 0x7000) >> 12;
        int slopeWidth = (tile & 0x0700) >> 8;
        int top = (tileY) * dy;

        // With bit 11 set, the surface runs from top - 2 at the slope's left end down to top + dy
        // - 2 at its right end.
        if((tile & (1 << 11)) != 0) {
            int slopeX = (tileX - slopeHeight) * dx;
            int slopeW = slopeWidth * dx;
            int contactPointX = cornerX - slopeX;

            // The contact point is clamped onto the slope, so x values beyond either end return
            // that end's height.
            if (contactPointX < 0)
                contactPointX = 0;

            if (contactPointX > slopeW)
                contactPointX = slopeW;

            return top + dy - ((slopeW - contactPointX) * dy) / slopeW - 2;
        }

        int slopeX = (tileX - slopeHeight) * dx;
        int slopeW = slopeWidth * dx;
        int contactPointX = cornerX - slopeX;

        if (contactPointX < 0)
            contactPointX = 0;

        if (contactPointX > slopeW)
            contactPointX = slopeW;

        // Without bit 11, the surface rises from left to right. For example, with dx and dy 16,
        // offset 1, length 2, tileX 5 and cornerX 80, slopeX is 64, slopeW is 32 and the contact
        // point is 16, giving top + 6.
        return top + dy - (contactPointX * dy) / slopeW - 2;
    }
}
