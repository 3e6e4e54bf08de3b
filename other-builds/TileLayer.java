/*
 * Holds a grid of tile cells read from the stream and draws any rectangular part of it. Cells are
 * stored row by row but read column by column.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileLayer extends Layer
{
	short columns,rows;
	private short[]cells;

	public TileLayer(DataInputStream d)throws IOException
	{
		// read size
		columns=d.readShort();
		rows=(short)d.readByte();

		// create tile map
		cells=new short[rows*columns];
		// 0xFFF in the index bits marks an empty cell, which drawRegion skips.
		for(int y=0;y<rows;++y)for(int x=0;x<columns;++x) cells[y*columns+x]=(short)0xFFF;

		// read cells
		for(int x=0;x<columns;++x)for(int y=0;y<rows;++y)
		{
			short c;
			if((c=d.readShort())==(short)0xFFFF)continue; // empty
			// Keeps the low ten bits as the tile index and moves the rest to bit 13 for the
			// modifier; 0x0C05 gives index 5, modifier 3.
			cells[y*columns+x]=(short)((c&0x3FF)|((c>>10)<<13));
		}
	}

	public final void drawRegion(int destX,int destY,int srcX,int srcY,int width,int height)
	{
		int off=srcY*columns+srcX,x=destX;
		if(srcX+width>columns)width=columns-srcX;
		if(srcY+height>rows)height=rows-srcY;

		// draw
		for(int y=0;y<height;++y)
		{
			for(int i=0;i<width;++i,x+=FixedMath.stepX(),++off)
			{
				int t;
				if((t=cells[off]&0xFFF)==0xFFF)continue;
				int modify  = (cells[off]>>13)&7; // get modifier
				FixedMath.tiles[t].draw(
						x   ,
						destY   ,
						modify
				);
			}
			x=destX;
			destY+=FixedMath.stepY();
			off+=columns-width;
		}
	}
}
