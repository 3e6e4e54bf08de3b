import java.io.DataInputStream;
import java.io.IOException;

public class TileMap2 extends Effect {
    //map size in cells
    private short mapWidth;
    private short mapHeight;
    //map data: low bits hold the tile id, bits 13-15 the transform
    private short cells[];
    
    public TileMap2(DataInputStream in)
    throws IOException {
        //read header
        mapWidth = in.readShort();
        // The width is read as a short but the height is read as a single byte.
        mapHeight = (short) in.readUnsignedByte();

        //read map data
        int length = mapHeight * mapWidth;
        cells = new short[length];

        //mark every cell of the map as empty
        for(int y = 0; y < mapHeight; y++) {
            for(int x = 0; x < mapWidth; x++) {
                // 0xfff marks an empty cell, and apply skips it.
                cells[((y * mapWidth) + x)] = 0xfff;
            }            
        }
        //read tiles
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                short tid = in.readShort();
                if(tid != -1) {
                    // Source bits 10-12 move up to 13-15, e.g. tid 0x0C05 gives id 5 and transform
                    // 3, stored as 0x6005.
                    cells[((y * mapWidth) + x)] = (short) ((tid & 0x3ff) | ((tid >> 10 & 7) << 13));
                }
            }            
        }
    }
    
    public int getMapWidth() {
        return mapWidth;
    }
    
    public int getMapHeight() {
        return mapHeight;
    }
    
    @Override
    public void apply(int layer, int sprite, int originX, int originY, int width, int height) {
        //calculate the base address to read from
        int index = (originY * mapWidth) + originX;
        //x & y track the screen position of the cell being drawn
        int x = layer;
        int y = sprite;

        //clamp the width & height if needed (requested is outside map)
        if (originX + width > mapWidth) {
            width = mapWidth - originX;
        }
        if (originY + height > mapHeight) {
            height = mapHeight - originY;
        }

        //iterate over the map, drawing stored tile IDs at the specified locations
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int tile = (cells[index] & 0xfff);
                //skip spaces in the tile map
                if (tile != 0xfff) {
                    // Sign extension of the short does not matter because of the & 7.
                    int transform = (cells[index] >> 13) & 7;
                    Display2.subScreens[tile].draw(x, y, transform);
                }
                x += Display2.cellWidth2;
                index++;
            }
            x = layer;
            y += Display2.cellHeight2;
            // Skips the rest of the map row, e.g. mapWidth 20 and width 8 jump 12 cells.
            index += mapWidth - width;
        }
    }
}
