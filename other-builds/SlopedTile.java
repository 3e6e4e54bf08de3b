import java.io.DataInputStream;
import java.io.IOException;

/**
 * A keyframed rectangle whose bounds are blended between two keyframes on each update, but only
 * while its screen is visible and the earlier keyframe is marked solid. The constructor reads one
 * record per keyframe after the base-class data. update calls the inherited findKeyframe and
 * interpolate to get keyPrev, keyNext and a normalized time, then uses FixedMath.lerp to blend
 * size and aligned position in fixed point with 10 fractional bits. The public getters report the
 * box offset by ScreenManager.x and y while it is active and zero otherwise; the protected
 * variants return the stored values unchanged.
 */
public class SlopedTile extends PositionedEntity
{
    /**
     * The last interpolated box before the ScreenManager offset is added; it is meaningful only
     * while active is true.
     */
    private int bx, by, width, height;

    private boolean active;


    /**
     * These per-keyframe ints go to findKeyframe along with the update time, and the pair for
     * keyPrev and keyNext goes to interpolate.
     */
    private int[] segmentIds;


    private short[] startOffsetX;
    private short[] startOffsetY;


    /**
     * This per-keyframe byte is passed to scaleX/scaleY for sizes and to alignX/alignY for
     * positions.
     */
    private byte[] edgeFlags;


    private short[] endOffsetX;
    private short[] endOffsetY;

    private boolean[] solid;


    public SlopedTile(FrameSequence seq, DataInputStream in) throws IOException
    {
        // The base class reads its part of the stream first, so the keyframe block has to follow
        // it.
        super(seq, in);

        int segCount;

        segCount = in.readShort();

        segmentIds = new int[segCount];
        startOffsetX = new short[segCount];
        startOffsetY = new short[segCount];
        edgeFlags = new byte[segCount];
        endOffsetX = new short[segCount];
        endOffsetY = new short[segCount];
        solid = new boolean[segCount];

        for(int i = 0; i < segCount; i++)
        {
            segmentIds[i] = in.readInt();
            startOffsetX[i] = in.readShort();
            startOffsetY[i] = in.readShort();
            edgeFlags[i] = in.readByte();
            endOffsetX[i] = in.readShort();
            endOffsetY[i] = in.readShort();

            // solid
            solid[i] = (in.readByte() != 0);

            // Drops the last byte of each 15-byte keyframe record.
            in.readByte();
        }
    }


    public int getX()
    {
        // An inactive tile reports a zero-sized box at 0, so callers see no area.
        return active ? bx + ScreenManager.x : 0;
    }


    public int getY()
    {
        return active ? by + ScreenManager.y : 0;
    }


    public int getWidth()
    {
        return active ? width : 0;
    }


    public int getHeight()
    {
        return active ? height : 0;
    }


    /**
     * These return the stored box whether or not the tile is active, and without the ScreenManager
     * offset.
     */
    protected int getX2()
    {
        return bx;
    }


    protected int getY2()
    {
        return by;
    }


    protected int getWidth2()
    {
        return width;
    }


    protected int getHeight2()
    {
        return height;
    }


    public void update(int time)
    {
        // Skips all work when the inherited updated flag is already set.
        if(updated)
            return;
        super.update(time);

        if(!ScreenManager.isVisible())
        {
            active = false;
            return;
        }

        findKeyframe(time, segmentIds);
        // With no earlier keyframe (-1), or with one that is not solid, the tile is turned off for
        // this update.
        if(keyPrev == -1 || !solid[keyPrev])
        {
            active = false;
            return;
        }

        int timeNorm;
        int width1, width2;
        int height1, height2;
        int x1, y1;
        int x2, y2;

        timeNorm = interpolate(time,
                segmentIds[keyPrev],
                segmentIds[keyNext]);

        // values are interpolated in fixed point with 10 fractional bits
        width1 =
                scaleX(edgeFlags[keyPrev],
                        endOffsetX[keyPrev]) <<
                        10;
        height1 =
                scaleY(edgeFlags[keyPrev],
                        endOffsetY[keyPrev]) <<
                        10;

        width2 =
                scaleX(edgeFlags[keyNext],
                        endOffsetX[keyNext]) <<
                        10;
        height2 =
                scaleY(edgeFlags[keyNext],
                        endOffsetY[keyNext]) <<
                        10;

        // The blended sizes are shifted back by 10 bits, which drops the fractional part.
        width = FixedMath.lerp(width1, width2, timeNorm) >> 10;
        height = FixedMath.lerp(height1, height2, timeNorm) >> 10;

        // Each keyframe's position is aligned using its own unshifted size before the two
        // positions are blended, so the edge flag anchors each box on its own.
        x1 = alignX(edgeFlags[keyPrev],
                startOffsetX[keyPrev],
                width1 >> 10) <<
                10;
        y1 = alignY(edgeFlags[keyPrev],
                startOffsetY[keyPrev],
                height1 >> 10) <<
                10;

        x2 = alignX(edgeFlags[keyNext],
                startOffsetX[keyNext],
                width2 >> 10) <<
                10;
        y2 = alignY(edgeFlags[keyNext],
                startOffsetY[keyNext],
                height2 >> 10) <<
                10;

        bx = FixedMath.lerp(x1, x2, timeNorm) >> 10;
        by = FixedMath.lerp(y1, y2, timeNorm) >> 10;

        // Set only after bx, by, width and height all hold new values.
        active = true;
    }
}
