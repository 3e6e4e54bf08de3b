import java.io.DataInputStream;
import java.io.IOException;

public abstract class MapObject
{
	public boolean updated;
	protected Level owner;
	private short parentIndex;

	public  MapObject(Level map,DataInputStream d)throws IOException
	{
		owner=map;
		// 255 means no parent and 254 the other zone. Any other value indexes owner.objects.
		parentIndex=(short)d.readUnsignedByte();
	}
	
	public void update(int time)
	{
		// The flag is set before the parent is updated, so a parent cycle ends instead of
		// recursing forever.
		if(!updated)
		{
			updated=true;
			if(parentIndex!=255&&parentIndex!=254) owner.objects[parentIndex].update(time);
		}
	}
	
	public void draw(){}
	
	protected final int resolveX(int flags,int x,int width)
	{
		if(parentIndex!=255) // parent is map object
		{
			int base,w;
			if(parentIndex==254) // parent is other zone
			{
				base=-FixedMath.unitX;
				w=FixedMath.unitWidth;
			}
			else
			{
				MapObject o=owner.objects[parentIndex];
				base=o.getX();
				w=o.getWidth();
			}
			
			if((flags&32)!=0) x+=w; // align right to parent object
			x+=base;  // align to base
			if((flags&8)!=0) x-=w; // align right to parent object
		}
		else
		{
			// This scales by unitWidth rounded up to even. unitWidth 239, x 100 and widthScale 480
			// give 50.
			if((flags&32)!=0) x=x*(FixedMath.unitWidth+(FixedMath.unitWidth&1))/owner.widthScale;
			
			if((flags&4)!=0) x-=width>>1; // align center
			else if((flags&8)!=0) x-=width; // align right
		}
		return x;
	}
	
	protected final int resolveY(int flags,int y,int height)
	{
		if(parentIndex!=255) // parent is map object
		{
			int base,h;
			if(parentIndex==254)
			{
				base=-FixedMath.unitY;
				h=FixedMath.unitHeight;
			}
			else
			{
				MapObject o=owner.objects[parentIndex];
				base=o.getY();
				h=o.getHeight();
			}
			
			if((flags&16)!=0) y+=h; // align to bottom of parent object
			y+=base;  // align to base
			if((flags&2)!=0) y-=h; // align bottom to parent object
		}
		else
		{
			if((flags&16)!=0) y=y*(FixedMath.unitHeight+(FixedMath.unitHeight&1))/owner.heightScale;
			
			if((flags&1)!=0) y-=height>>1; // align center
			else if((flags&2)!=0) y-=height; // align bottom
		}
		return y;
	}

	protected final int scaleX(int flags, int w){ return scaleWidthBy(flags, w, 1024); }
	/**
	 * r is a ratio in 1024ths, so w 10 with r 512 gives 5. Flag 128 ignores r.
	 */
	protected final int scaleWidthBy(int flags, int w, int r){
		int width;
		if((flags&128)!=0) // scale x
			width=w*(FixedMath.unitWidth+(FixedMath.unitWidth&1))/owner.widthScale;
		else
			width = w*(r)>>10;
		return width;
	}

	protected final int scaleY(int flags, int h){ return scaleHeightBy(flags, h, 1024); }
	protected final int scaleHeightBy(int flags, int h, int r){
		int height;
		if((flags&64)!=0) // scale y
			height=h*(FixedMath.unitHeight+(FixedMath.unitHeight&1))/owner.heightScale;
		else
			height= h*(r)>>10;
		return height;
	}
	
	/** returns x position, used for children objects with resolveX */
	protected int getX(){return 0;}

	/** returns y position, used for children objects with resolveY */
	protected int getY(){return 0;}
	
	/** returns width, used for children objects with resolveX */
	protected int getWidth(){return 0;}
	
	/** returns height, used for children objects with resolveY */
	protected int getHeight(){return 0;}
	
	/**
	 * Results are static and shared by all objects. Read them right after findKeyframe, before any
	 * other object calls it.
	 */
	protected static int segmentStart;
	protected static int segmentEnd;
	/**
	 * times must be ascending. Before the first keyframe, start is -1 and end is 0. At or after
	 * the last keyframe, both are the last index. An empty array leaves both at -1.
	 */
	protected static void findKeyframe(int time,int[]times)
	{
		segmentStart=segmentEnd=-1;
		for(int i=0;i<times.length;++i)
		{
			if(times[i]>time)
			{
				if(i>0) segmentStart=i-1;
				segmentEnd=i;
				return;
			}
		}
		segmentStart=segmentEnd=times.length-1; // last keyframe is reached
	}

	protected static int interpolate(int t,int l,int h)
	{
		// t is clamped to the range from l to h. Equal bounds return 0, which covers the last
		// keyframe, where start and end match.
		if(t<l) t=l;
		else if(t>h) t=h;
		int time=FixedMath.toFixed(t);
		int lNew=FixedMath.toFixed(l);
		int delta;
		if((delta=FixedMath.toFixed(h)-lNew) ==0) return 0;
		time-=lNew;
		time=FixedMath.divide(time,delta);
		return time;
	}
}
