/*
 * Animates a sprite tiled over a rectangle whose size, position and scale are interpolated between
 * keyframes read from the stream. The constructor reads one fixed-size record per keyframe into
 * parallel arrays indexed by keyframe. Each update first lets the parent update through the base
 * class, then uses findKeyframe and interpolate to blend the bounding keyframes and pick the
 * sprite frame. draw only paints when the last update left dirty set.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class TileAnimation extends MapObject
{
	private DrawState dw=new DrawState();
	private int cellWidth,cellHeight;
	private boolean dirty;
	private int[]times;
	private short[]x,y;
	private byte[]types;
	private short[]width,height;
	private boolean[]enable;
	private byte[]tA,tB,tC;
	private boolean []loop;
	private int[] scaleX,scaleY;

	public TileAnimation(Level map,DataInputStream d)throws IOException
	{
		super(map,d);
		int c=d.readShort();

		times=new int[c];
		x=new short[c];
		y=new short[c];
		types=new byte[c];
		width=new short[c];
		height=new short[c];
		enable=new boolean[c];
		tA=new byte[c];
		tB=new byte[c];
		tC=new byte[c];
		loop=new boolean[c];
		scaleX = new int[c];
		scaleY = new int[c];

		for(int i=0;i<c;++i) // read animation states
		{
			times[i]=d.readInt();
			x[i]=d.readShort();
			y[i]=d.readShort();
			types[i]=d.readByte();
			width[i]=d.readShort();
			height[i]=d.readShort();
			enable[i]=d.readByte()!=0;
			tA[i]=d.readByte();
			tB[i]=d.readByte();
			tC[i]=d.readByte();
			loop[i]=d.readByte()!=0;
			// One int per record is read and discarded so the following fields stay aligned with
			// the stream.
			d.readInt();
			scaleX[i] = d.readInt()>>6;
			scaleY[i] = d.readInt()>>6;
		}
		dirty=false;
		for(int i=0;i<c;++i) AudioMixer.play(tA[i], 0); // preload animation states

		dw.setTransformA(tA[0]);
		dw.computeTransform();
		dw.setTransformC(tC[0]);
		dw.sprite.refresh();
		// These cell sizes serve as the ratio passed to scaleWidthBy and scaleHeightBy, and as the
		// tiling step in draw.
		cellWidth=ScreenConfig.layout[4];
		cellHeight=ScreenConfig.layout[5];
	}
		protected final int getX(){return dw.x;}
		protected final int getY(){return dw.y;}
		protected final int getWidth(){return dw.width;}
		protected final int getHeight(){return dw.height;}


	public final void update(int time)
	{
		if(updated)return;
		super.update(time);

		if(!owner.active) // not visible
		{
			dirty=false;
			return;
		}

		// find keyframe
		findKeyframe(time,times);
		// segmentStart is -1 when the first keyframe time is still later than time; a disabled
		// start keyframe also hides the object until the next update.
		if(segmentStart==-1||!enable[segmentStart]) // forbidden state
		{
			dirty=false;
			return;
		}

		// interpolate
		int s=interpolate(time,times[segmentStart],times[segmentEnd]);

		// update size
		int SW=scaleWidthBy(types[segmentStart], width[segmentStart] ,cellWidth)  << 10,SH=scaleHeightBy(types[segmentStart], height[segmentStart] , cellHeight ) << 10;
		int EW=scaleWidthBy(types[segmentEnd] , width[segmentEnd] ,cellWidth)  << 10, EH=scaleHeightBy(types[segmentEnd] , height[segmentEnd] , cellHeight ) << 10;
		// Sizes are shifted up by 10 before lerp so the blend keeps a fraction; for example
		// SW=100<<10, EW=200<<10 and s at half blend to 150<<10, which becomes 150.
		dw.width=FixedMath.lerp(SW,EW,s)>>10;
		dw.height=FixedMath.lerp(SH,EH,s)>>10;

		// update position
		SW=resolveX(types[segmentStart],x[segmentStart],SW>>10)<<10;
		// Each keyframe is positioned with its own scaled size, so center or right alignment
		// follows the size it has at that keyframe.
		SH=resolveY(types[segmentStart],y[segmentStart],SH>>10)<<10;
		EW=resolveX(types[segmentEnd],x[segmentEnd],EW>>10)<<10;
		EH=resolveY(types[segmentEnd],y[segmentEnd],EH>>10)<<10;
		dw.x=FixedMath.lerp(SW,EW,s)>>10;
		dw.y=FixedMath.lerp(SH,EH,s)>>10;

		dw.scaleX = FixedMath.lerp(scaleX[segmentStart],scaleX[segmentEnd],s);
		dw.scaleY = FixedMath.lerp(scaleY[segmentStart],scaleY[segmentEnd],s);

		// compute transform
		dw.setTransformA(tA[segmentStart]);
		dw.computeTransform();
		dw.setTransformC(tC[segmentStart]);

		// select animation frame
		int startTime=times[segmentStart];
		int t;
		// Walks back over earlier keyframes with identical tA, tB and tC so the frame clock starts
		// at the first of them; with keyframes 0 to 2 matching and segmentStart 2, startTime
		// becomes times[0].
		for(int i=segmentStart;i!=0;) if(tA[--i]==tA[segmentStart]&&tB[i]==tB[segmentStart]&&tC[i]==tC[segmentStart]) startTime=times[i]; else break;
		t=time-startTime;

		int f;
		// linear
		int total=0;
		// Picks the first frame whose duration covers the remaining t; with durations 100 and 100,
		// t=150 gives frame 1.
		for(f=0;f<dw.sprite.frameCount();++f,t-=dw.sprite.frameDurations[f-1])
		{
			if(dw.sprite.frameDurations[f]>=t)
			{
				break;
			}
			total+=dw.sprite.frameDurations[f];
		}
		// Past the last frame, t already has the total subtracted and is wrapped by total;
		// original t=250 leaves 50, which selects frame 0.
		if(f==dw.sprite.frameCount())
		{
			t%=total;
			for(f=0;f<dw.sprite.frameCount();++f,t-=dw.sprite.frameDurations[f-1]) if(dw.sprite.frameDurations[f]>=t) break;
			if(f==dw.sprite.frameCount())f=0;
		}

		dw.sprite.setFrame(f);

		dirty=true;
	}

	public final void draw()
	{
		if(dirty)
		{
			int mx = owner.offsetX;
			int my = owner.offsetY;
			DrawState d=dw;
			if(d.width==0||d.height==0)return;
			d.sprite.refresh();
			int ox=ScreenConfig.layout[0],oy=ScreenConfig.layout[1];
			int ddx=ScreenConfig.layout[4],ddy=ScreenConfig.layout[5];

			ox-=d.sprite.pivotX;
			oy-=d.sprite.pivotY;

			int fx = d.scaleX & 0x3FF;
			int fy = d.scaleY & 0x3FF;
			// The tiling range runs one cell beyond each edge and is shifted by the low ten bits
			// of the scale times the cell size, so partial tiles cover the borders.
			int cx1=mx+d.x+FixedMath.toPixels(fx*ddx)-ox-ddx,cx2=mx+d.x+d.width+ FixedMath.toPixels(fx*ddx) -ox+ddx;
			int cy1=my+d.y+FixedMath.toPixels(fy*ddy)-oy-ddy,cy2=my+d.y+d.height+FixedMath.toPixels(fy*ddy)-oy+ddy;

			// intersect clipping area
			int ca0=FixedMath.clipX(),ca1=FixedMath.clipY(),ca2=FixedMath.clipWidth(),ca3=FixedMath.clipHeight();
			int a0=mx+d.x,			a1=my+d.y,		a2=d.width,		a3=d.height;
			int x=Math.max(ca0,a0),y=Math.max(ca1,a1);
			a2=Math.min(ca0+ca2,a0+a2)-x;
			a3=Math.min(ca1+ca3,a1+a3)-y;
			// Nothing is drawn when the object's rectangle lies outside the current clip.
			if(a2<=0||a3<=0)return;

			// draw
			FixedMath.setClip(x,y,a2,a3);
			for(y=cy1;y<cy2;y+=ddy)for(x=cx1;x<cx2;x+=ddx)d.sprite.drawAt(x,y);
			// Restores the caller's clip so later drawing is not confined to this object.
			FixedMath.setClip(ca0,ca1,ca2,ca3);
		}
	}
}
