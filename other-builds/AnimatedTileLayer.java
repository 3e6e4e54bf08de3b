/*
 * Animated layer that reads a keyframe table from a stream and, on each update, blends two
 * keyframes into a rectangle plus six values for FixedMath.drawGradient. The constructor reads
 * this table after the base class has read its own data, so the stream layout is fixed in that
 * order. update sets drawable, and draw paints only while that flag is set, offset by the parent's
 * position.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class AnimatedTileLayer extends AnimationBase
{
	private int posX;
	
	private int posY;
	
	private int width;
	
	private int height;
	
	private boolean drawable;
	
	/**
	 * valueA to valueF hold the latest blend of the matching startA to startF keyframe bytes and
	 * go to drawGradient in that order.
	 */
	private int valueA;
	
	private int valueB;
	
	private int valueC;
	
	private int valueD;
	
	private int valueE;
	
	private int valueF;
	/**
	 * Parallel per-keyframe arrays, all sized by the count read in the constructor and indexed by
	 * the keyframe numbers that selectKeyframes picks.
	 */
	private int[] ids;
	private short[] offsetX;
	private short[] offsetY;
	private byte[] tileIndex;
	private short[] cellX;
	private short[] cellY;
	private boolean[] enabled;
	private short[] startA;
	private short[] startB;
	private short[] startC;
	private short[] startD;
	private short[] startE;
	private short[] startF;
	
	public AnimatedTileLayer( final Animation anim, final DataInputStream dis ) throws IOException
	{
		super( anim, dis );
		
		// Each record after this count is 20 bytes: an int id, two shorts, a byte, two shorts, an
		// enabled byte and six unsigned bytes. A negative count makes the array allocation throw.
		final int length = dis.readShort();
		
		ids = new int[length];
		offsetX = new short[length];
		offsetY = new short[length];
		tileIndex = new byte[length];
		cellX = new short[length];
		cellY = new short[length];
		enabled = new boolean[length];
		startA = new short[length];
		startB = new short[length];
		startC = new short[length];
		startD = new short[length];
		startE = new short[length];
		startF = new short[length];
		
		for( int i = 0; i < length; ++i )
		{
			ids[ i ] = dis.readInt();
			offsetX[ i ] = dis.readShort();
			offsetY[ i ] = dis.readShort();
			tileIndex[ i ] = dis.readByte();
			cellX[ i ] = dis.readShort();
			cellY[ i ] = dis.readShort();
			enabled[ i ] = dis.readByte() != 0;
			// Read unsigned so that 0 to 255 is kept; a plain byte would turn 200 into -56.
			startA[ i ] = (short) dis.readUnsignedByte();
			startB[ i ] = (short) dis.readUnsignedByte();
			startC[ i ] = (short) dis.readUnsignedByte();
			startD[ i ] = (short) dis.readUnsignedByte();
			startE[ i ] = (short) dis.readUnsignedByte();
			startF[ i ] = (short) dis.readUnsignedByte();
		}
	}
	
	protected int getX()
	{
		return posX;
	}
	
	protected int getY()
	{
		return posY;
	}
	
	protected int getWidth()
	{
		return width;
	}
	
	protected int getHeight()
	{
		return height;
	}
	
	public void update( final int delta )
	{
		if( stopped )
		{
			return;
		}
		
		super.update( delta );
		
		if( !parent.isVisible() )
		{
			drawable = false;
			return;
		}
		
		AnimationBase.selectKeyframes( delta, ids );
		
		// These are static fields shared by every AnimationBase, so they are copied right after
		// the selectKeyframes call.
		final int a = AnimationBase.currentKeyframe;
		
		final int b = AnimationBase.nextKeyframe;
		
		if( a != -1 && enabled[ a ] ) 
		{	
			/* Values are interpolated in 22.10 fixed point */
			final int tween = AnimationBase.blendFactor(delta, ids[a], ids[b] );
		
			// Sizes are widened to 22.10 before lerp, and shifting back by 10 truncates the
			// result.
			final int left = frameWidth(tileIndex[a], cellX[a]) << 10;
			final int top = frameHeight(tileIndex[a], cellY[a]) << 10;
			
			final int right = frameWidth(tileIndex[b], cellX[b]) << 10;
			final int bottom = frameHeight(tileIndex[b], cellY[b]) << 10;
				
			width = FixedMath.lerp( left, right, tween ) >> 10;
			height = FixedMath.lerp( top, bottom, tween ) >> 10;
			
			final int startX= frameX(tileIndex[a], offsetX[a], left >> 10) << 10;
			final int startY = frameY(tileIndex[a], offsetY[a], top >> 10) << 10;
			
			final int endX = frameX(tileIndex[b], offsetX[b], right >> 10) << 10;
			final int endY = frameY(tileIndex[b], offsetY[b], bottom >> 10) << 10;
			
			posX = FixedMath.lerp( startX, endX, tween ) >> 10;
			posY = FixedMath.lerp( startY, endY, tween ) >> 10;
			
			// The two weights sum to 1024: with tween 256, startA 200 in a and 100 in b, (768*200
			// + 256*100) >> 10 = 175.
			valueA = ( ( 1024 - tween )*startA[a] + tween*startA[b] ) >> 10;
			valueB = ( ( 1024 - tween )*startB[a] + tween*startB[b] ) >> 10;
			valueC = ( ( 1024 - tween )*startC[a] + tween*startC[b] ) >> 10;
			valueD = ( ( 1024 - tween )*startD[a] + tween*startD[b] ) >> 10;
			valueE = ( ( 1024 - tween )*startE[a] + tween*startE[b] ) >> 10;
			valueF = ( ( 1024 - tween )*startF[a] + tween*startF[b] ) >> 10;
			
			drawable = true;
		}
		else
		{
			drawable = false;
		}
	}
	
	public void draw()
	{
		if( drawable )
		{
			FixedMath.drawGradient( posX + parent.x, posY + parent.y, width, height, valueA, valueB, valueC, valueD, valueE, valueF );
		}
	}
}
