/*
 * Builds a grid of tile bit flags from a stream and sweeps a sprite's box through it, stopping
 * movement at solid or one-way cells, tracking slope surfaces and calling markFlag on cells with
 * the top bit. Results go into static Display2 fields: pushedX for horizontal stops and landingY
 * for vertical stops and slope surfaces, which the caller reads after a sweep. Cell bits: 1 solid,
 * 2 and 4 block moving down and up, 8 and 16 block moving right and left, bits 8 to 14 and 0x800
 * describe a slope, and 0x8000 is the top bit. findSolidRow reads the same grid, with slopeHeight,
 * to find ground below a point.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileCollisionMap extends Effect {
    private short columns;
    private short rows;
    private short[] tiles;

    public TileCollisionMap(DataInputStream stream) throws IOException {
        this.columns = stream.readShort();
        this.rows = (short) stream.readByte();
        // Cells are stored row-major (row * columns + column) although the stream lists them
        // column by column.
        this.tiles = new short[this.rows * this.columns];
        for (int column = 0; column < this.columns; column++) {
            for (int row = 0; row < this.rows; row++) {
                byte tileType;
                // -1 is an empty cell with no parameter byte; any other type is followed by a
                // parameter byte, and types other than 0, 1, 2 and 4 consume only that byte and
                // stay 0.
                if ((tileType = stream.readByte()) != -1) {
                    int tileParam = stream.readByte();
                    switch (tileType) {
                        case 0:
                            this.tiles[row * this.columns + column] = 1;
                            break;
                        case 1:
                            this.tiles[row * this.columns + column] = 0;
                            // Parameter bits 4, 8, 16 and 32 become cell bits 8, 16, 2 and 4,
                            // which block rightward, leftward, downward and upward motion in the
                            // sweeps.
                            if ((tileParam & 4) != 0) {
                                this.tiles[row * this.columns + column] |= 8;
                            }
                            if ((tileParam & 8) != 0) {
                                this.tiles[row * this.columns + column] |= 16;
                            }
                            if ((tileParam & 16) != 0) {
                                this.tiles[row * this.columns + column] |= 2;
                            }
                            if ((tileParam & 32) != 0) {
                                this.tiles[row * this.columns + column] |= 4;
                            }
                            break;
                        case 2: {
                            byte extra = stream.readByte();
                            this.tiles[row * this.columns + column] = 0;
                            // A negative parameter sets the 0x800 slope bit and is negated:
                            // parameter -3 with extra byte 1 gives 0x800 | 0x1000 | 0x300 =
                            // 0x1B00.
                            if (tileParam < 0) {
                                this.tiles[row * this.columns + column] = (short) 2048;
                                tileParam = -tileParam;
                            }
                            this.tiles[row * this.columns + column] |= extra << 12 & 28672;
                            this.tiles[row * this.columns + column] |= tileParam << 8 & 1792;
                            break;
                        }
                        case 4:
                            // -32768 sets only the top bit 0x8000, which the sweeps answer with
                            // markFlag(78).
                            this.tiles[row * this.columns + column] = -32768;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sweeps horizontally so the sprite does not pass through solid tiles.
     * Returns true when a solid tile stops the sweep; the corrected x is left in Display2.pushedX.
     */
    public final boolean sweepHorizontal(SpriteObject sprite, int x, int y,
                                         int width, int height,
                                         int targetX) {
        int tileWidth = Display2.getTileWidth();
        int tileHeight = Display2.getTileHeight();
        // The box covers rows from y to y + height; columns span from the start position to the
        // target so no cell in between is skipped.
        int startRow = y / tileHeight;
        int rowCount = (y + height) / tileHeight - startRow + 1;
        int startCol;
        int colCount;
        int skip;
        int flagMask;
        if (targetX > x) {
            startCol = x / tileWidth;
            colCount = (targetX + width) / tileWidth - startCol + 1;
            // Walking down a column advances index by columns * rowCount, so skip returns to the
            // first row and steps one column right: with 10 columns and 3 rows, +30 then -29 nets
            // +1.
            skip = -this.columns * rowCount + 1;
            flagMask = 8;
            if (startCol >= this.columns) {
                return false;
            }
            if (startCol + colCount > this.columns) {
                colCount = this.columns - startCol;
            }
        } else {
            // Moving left starts at the column of the box's right edge and counts down to the
            // target's left column, clipped to the grid on both sides.
            colCount = (startCol = (x + width) / tileWidth) - targetX / tileWidth + 1;
            skip = -this.columns * rowCount - 1;
            flagMask = 16;
            if (startCol >= this.columns) {
                colCount -= startCol - this.columns + 1;
                startCol = this.columns - 1;
            }
            if (startCol < 0) {
                return false;
            }
            if (startCol - colCount + 1 < 0) {
                colCount = startCol + 1;
            }
        }
        int total = this.columns * this.rows;
        int index = startRow * this.columns + startCol;
        // Slopes are sampled at the horizontal centre of the box at its target position.
        int centerX = targetX + (width >> 1);
        for (int col = 0; col < colCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                // The range check skips cells above or below the grid, since rows are not clipped
                // here.
                if (index >= 0 && index < total) {
                    int cellX = index % this.columns;
                    int cellY = index / this.columns;
                    int cell = this.tiles[index];
                    if ((cell & (1 | flagMask)) != 0) {
                        // Moving right stops at the blocking cell's left edge minus the width
                        // minus one pixel; moving left stops at its right edge.
                        Display2.pushedX = cellX * tileWidth;
                        Display2.pushedX = targetX > x
                                ? Display2.pushedX - width - 1
                                : Display2.pushedX + tileWidth;
                        return true;
                    }
                    if ((cell & 0x7f00) != 0) {
                        int slope = slopeHeight(cell, cellX, cellY, centerX);
                        // landingY is only lowered here, so it must already hold the caller's
                        // starting bound before the sweep.
                        if (Display2.landingY > slope - height - 1) {
                            Display2.landingY = slope - height - 1;
                        }
                    } else if ((cell & 0x8000) != 0 && !Display2.debugMode) {
                        sprite.markFlag(78);
                    }
                }
                index += this.columns;
            }
            index += skip;
        }
        return false;
    }

    /**
     * Sweeps vertically so the sprite does not pass through solid tiles.
     * Returns true when a tile stops the sweep; the corrected y is left in Display2.landingY.
     */
    public final boolean sweepVertical(SpriteObject sprite, int x, int y,
                                       int width, int height,
                                       int targetY) {
        int tileWidth = Display2.getTileWidth();
        int tileHeight = Display2.getTileHeight();
        // Columns cover the box's width; rows span from the start to the target in the direction
        // of travel.
        int startCol = x / tileWidth;
        int colCount = (x + width) / tileWidth - startCol + 1;
        int startRow;
        int rowCount;
        int skip;
        int flagMask;
        if (targetY > y) {
            startRow = y / tileHeight;
            rowCount = (targetY + height) / tileHeight - startRow + 1;
            // After a row of colCount cells, skip moves to the first column of the next row down,
            // or of the row above for upward sweeps: with 10 columns and colCount 2, +2 then +8 or
            // -12.
            skip = this.columns - colCount;
            flagMask = 2;
            if (startRow >= this.rows) {
                return false;
            }
            if (startRow + rowCount > this.rows) {
                rowCount = this.rows - startRow;
            }
        } else {
            rowCount = (startRow = (y + height) / tileHeight) - targetY / tileHeight + 1;
            skip = -this.columns - colCount;
            flagMask = 4;
            if (startRow < 0) {
                return false;
            }
            if (startRow - rowCount + 1 < 0) {
                rowCount = startRow + 1;
            }
        }
        int total = this.columns * this.rows;
        int index = startRow * this.columns + startCol;
        int centerX = x + (width >> 1);
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (index >= 0 && index < total) {
                    int cellX = index % this.columns;
                    int cellY = index / this.columns;
                    int cell = this.tiles[index];
                    int rowTop;
                    int candidate;
                    // Solid cells stop either direction: moving down the box ends one pixel above
                    // the row top, moving up it starts at the row's bottom.
                    if ((cell & 1) != 0) {
                        Display2.landingY = cellY * tileHeight;
                        Display2.landingY = targetY > y
                                ? Display2.landingY - height - 1
                                : Display2.landingY + tileHeight;
                        return true;
                    }
                    if ((cell & flagMask) != 0) {
                        rowTop = cellY * tileHeight;
                        candidate = targetY > y
                                ? rowTop - height - 1
                                : rowTop + tileHeight;
                        // One-way tiles stop the sprite only when it starts on their open side:
                        // moving down onto a top that is not above the starting y, or moving up
                        // into a bottom that is not below it.
                        if (targetY > y ? candidate >= y : candidate <= y) {
                            Display2.landingY = candidate;
                            return true;
                        }
                    } else if ((cell & 0x7f00) != 0) {
                        // Slopes stop only downward movement, and only when the surface under the
                        // box centre lies above the target's bottom edge.
                        if (targetY > y) {
                            int slope = slopeHeight(cell, cellX, cellY, centerX);
                            if (slope < targetY + height) {
                                Display2.landingY = slope - height - 1;
                                return true;
                            }
                        }
                    } else if ((cell & 0x8000) != 0 && !Display2.debugMode) {
                        sprite.markFlag(78);
                    }
                }
                index++;
            }
            index += skip;
        }
        return false;
    }

    /**
     * Finds the closest solid row beneath the supplied position.
     */
    public final int findSolidRow(int x, int y) {
        int tileWidth = Display2.getTileWidth();
        int tileHeight = Display2.getTileHeight();
        int col = x / tileWidth;
        int row = y / tileHeight;
        // Starts one row above y's row, clamped to 0, so ground whose top is just above y is still
        // found.
        if (--row < 0) {
            row = 0;
        }
        for (; row < this.rows; row++) {
            int index = row * this.columns + col;
            int cell = this.tiles[index];
            int candidate;
            if ((cell & 3) != 0) {
                // A hit counts only when it is greater than y minus half a tile: with 16-pixel
                // tiles and y 40, a solid row 2 gives 31, not above 32, so row 3's 47 is returned
                // instead, while y 38 accepts 31.
                if ((candidate = row * tileHeight - 1) > y - (tileHeight >> 1)) {
                    return candidate;
                }
            } else {
                int slope;
                if ((cell & 0x7f00) != 0
                        && (slope = slopeHeight(cell, col, row, x)) > y - (tileHeight >> 1)) {
                    return slope;
                }
            }
        }
        // -1 means no solid or slope cell was found down to the last row.
        return -1;
    }

    private static int slopeHeight(int tile, int col, int row, int x) {
        int tileWidth = Display2.getTileWidth();
        int tileHeight = Display2.getTileHeight();
        // Bits 12 to 14 give how many columns left of this cell the slope starts, bits 8 to 10 its
        // width in tiles; the surface moves by one tile height over that whole span.
        int heightUnits = (tile & 28672) >> 12;
        int widthUnits = (tile & 1792) >> 8;
        int rowTop = row * tileHeight;
        // With 0x800 set the result is rowTop - 2 at the span's start and rowTop + tileHeight - 2
        // at its end; clamping offset holds x outside the span at the nearer end.
        if ((tile & 2048) != 0) {
            int startX = (col - heightUnits) * tileWidth;
            int span = widthUnits * tileWidth;
            int offset;
            if ((offset = x - startX) < 0) {
                offset = 0;
            }
            if (offset > span) {
                offset = span;
            }
            return rowTop + tileHeight - (span - offset) * tileHeight / span - 2;
        }
        int startX = (col - heightUnits) * tileWidth;
        int span = widthUnits * tileWidth;
        int offset;
        if ((offset = x - startX) < 0) {
            offset = 0;
        }
        if (offset > span) {
            offset = span;
        }
        // Without it the surface runs the other way: 16-pixel tiles, col 5, row 3, one column
        // back, width 2 and x 80 give startX 64, span 32, offset 16, so 48 + 16 - 8 - 2 = 54.
        return rowTop + tileHeight - offset * tileHeight / span - 2;
    }
}
