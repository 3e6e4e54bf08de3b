import java.io.DataInputStream;

/**
 * Reads a resource that holds a table of records into static parallel arrays, keeping either every
 * record or only those listed in ids, in the order given. A table of sizes gives each record's
 * byte length, and the stream is skipped forward past records that were not requested. For each
 * kept, non-empty record it reads a type byte, segment lengths, segment bytes, per-entry count
 * bytes, optional mark bytes, pixel bytes and pixel shorts, and then a palette block that ends the
 * resource. releaseData drops every array.
 */
public class SpriteDataLoader
{

    public static byte[] types;
    public static short[][] segmentLengths;
    public static byte[][] segmentData;
    public static short[][] pixelOffsets;
    public static byte[][] pixelBytes;
    public static short[][] pixelValues;
    public static byte[][] auxBytes;
    public static byte[] paletteBytes;
    public static short[][] pixelMarks;
    public static byte[][] markBytes;

    /**
     * ids must be strictly ascending, because the stream can only be skipped forward. A record
     * listed twice, or out of order, would be read from the wrong bytes.
     */
    public static void load(int id, short[] ids)
    {
        DataInputStream dis = null;
        try
        {
            dis = ResourceLoader.openStream(id);
            short count = dis.readShort();

            int total = 0;
            if (ids == null) {
                total = count;
            } else {
                total = ids.length;
            }

            // These are prefix sums: lens[i] is where record i starts and lens[i + 1] - lens[i] is
            // its length. For example, sizes 5, 0 and 7 give 0, 5, 5, 12. The sums are stored as
            // shorts, so totals above 32767 wrap.
            short[] lens = new short[count + 1];
            lens[0] = 0;
            for (int i = 0; i < count; i++)
            {
                lens[i + 1] = (short)(lens[i] + dis.readShort());
            }

            types = new byte[total];
            segmentLengths = new short[total][];
            segmentData = new byte[total][];
            pixelOffsets = new short[total][];
            pixelBytes = new byte[total][];
            pixelValues = new short[total][];
            auxBytes = new byte[total][];

            pixelMarks = new short[total][];
            markBytes = new byte[total][];

            // The offset, relative to the start of the records, that the stream has reached.
            int seenOff = 0;
            for (int i = 0; i < total; i++)
            {
                int type = ids == null ? i : ids[i];

                // Skips the bytes of records between the last one read and this one.
                if(lens[type] > seenOff)
                    dis.readFully(new byte[lens[type] - seenOff]);

                seenOff = lens[type + 1];

                // For a zero-length record, every array entry stays null and its type stays 0.
                if(seenOff != lens[type])
                {
                    types[i] = dis.readByte();

                    byte segs = dis.readByte();
                    segmentLengths[i] = new short[segs + 1];
                    segmentLengths[i][0] = 0;

                    // Segment lengths are read as signed bytes and summed, so segmentLengths[i][n]
                    // is where segment n starts within segmentData.
                    for(int n = 0; n < segs; n++)
                        segmentLengths[i][n + 1] = (short)(segmentLengths[i][n] + dis.readByte());

                    short segData = segmentLengths[i][segs];
                    segmentData[i] = new byte[segData];

                    dis.readFully(segmentData[i]);

                    pixelOffsets[i] = new short[segData + 1];
                    pixelMarks[i] = new short[segData];

                    pixelOffsets[i][0] = 0;

                    int markSeen = 0;
                    int markCount = 0;
                    for(int n = 0; n < segData; n++)
                    {
                        // The low 7 bits add to the pixel count for entry n. A set high bit, which
                        // reads as a negative byte, also reserves four mark bytes and stores their
                        // start in pixelMarks; otherwise the mark is -1. For example, bytes 0x83
                        // and 0x02 give offsets 0, 3, 5, marks 0 and -1, and a markCount of 4.
                        byte diff = dis.readByte();
                        if(diff < 0)
                        {
                            pixelMarks[i][n] = (short) markSeen;
                            markSeen += 4;
                            markCount += 4;
                        } else {
                            pixelMarks[i][n] = -1;
                        }
                        pixelOffsets[i][n + 1] = (short)(pixelOffsets[i][n] + (diff & 0x7F));
                    }

                    short pixelCount = pixelOffsets[i][segData];

                    if (markCount > 0) {
                        markBytes[i] = new byte[markCount];
                        dis.readFully(markBytes[i]);
                    }

                    pixelBytes[i] = new byte[pixelCount];
                    dis.readFully(pixelBytes[i]);

                    pixelValues[i] = new short[pixelCount];

                    for(int p = 0; p < pixelCount; p++)
                        pixelValues[i][p] = dis.readShort();

                }
            }
            // Skips any records after the last one requested, so the palette is read from the
            // right place.
            if (lens[count] > seenOff)
                dis.readFully(new byte[lens[count] - seenOff]);
            // The palette is prefixed with its length as a short.
            paletteBytes = new byte[dis.readShort()];
            dis.readFully(paletteBytes);

        }
        catch (Exception e)
        {
        }
        finally
        {
            // The stream is closed whether or not reading failed. Because the earlier exception is
            // swallowed, a failed load leaves the arrays partly filled.
            if (dis != null) {
                try { dis.close(); } catch (Exception e) { }
            }
        }
    }

    public static void releaseData() {
        types = null;
        segmentLengths = null;
        segmentData = null;
        pixelOffsets = null;
        pixelBytes = null;
        pixelValues = null;
        auxBytes = null;
        paletteBytes = null;

        pixelMarks = null;
        markBytes = null;

        // Asks the VM to reclaim the arrays that were just released.
        System.gc();
    }
}
