/**
 * Repeats one animated sprite across a rectangle, offset by a wrapped scroll value in each
 * direction. The setters configure the animator, the area and the scroll. drawTiles then fills the
 * area, clipped to both the area and the current clip, and restores the clip afterwards.
 */
public class TiledSprite {
	public SpriteAnimator tiles;
	private int scrollX;
	private int scrollY;

	private int x;
	private int y;
	private int width;
	private int height;

	public TiledSprite() {
		width = 0;
		height = 0;
		tiles = new SpriteAnimator();
		scrollX = 0;
		scrollY = 0;
		x = 0;
		y = 0;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setFrame(int frame) {
		tiles.seekFrame(frame);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void drawTiles(int x, int y) {
		// A zero size draws nothing. A negative size passes this check but gives no overlap below,
		// so it also draws nothing.
		if (width == 0 || height == 0) {
			return;
		}
		// computeBounds fills the shared static SpriteAnimator.bounds, so the entries are read at
		// once, before another animator overwrites them.
		this.tiles.computeBounds();
		int minX = SpriteAnimator.bounds[0];
		int minY = SpriteAnimator.bounds[1];
		int tileWidth = SpriteAnimator.bounds[4];
		int tileHeight = SpriteAnimator.bounds[5];

		minX -= this.tiles.offsetX;
		minY -= this.tiles.offsetY;

		// Only the low 10 bits of each scroll value are used, so scrolling wraps every 1024 units.
		int currentScrollX = scrollX & 0x3ff;
		int currentScrollY = scrollY & 0x3ff;
		int scrollDeltaX = FixedMath.fixedToInt(currentScrollX * tileWidth);
		int scrollDeltaY = FixedMath.fixedToInt(currentScrollY * tileHeight);
		// The range extends one tile past each side so partial edge tiles are drawn, and the clip
		// trims them.
		int startX = x + this.x + scrollDeltaX - minX - tileWidth;
		int endX = x + this.x + this.width + scrollDeltaX - minX + tileWidth;
		int startY = y + this.y + scrollDeltaY - minY - tileHeight;
		int endY = y + this.y + this.height + scrollDeltaY - minY + tileHeight;

		int oldClipX = ScreenGraphics.getClipX();
		int oldClipY = ScreenGraphics.getClipY();
		int oldClipW = ScreenGraphics.getClipWidth();
		int oldClipH = ScreenGraphics.getClipHeight();

		final int areaX = x + this.x;
		final int areaY = y + this.y;
		final int areaW = this.width;
		final int areaH = this.height;

		int ax1 = oldClipX;
		int ax2 = areaX;
		int bx1 = oldClipX + oldClipW;
		int bx2 = areaX + areaW;
		int ay1 = oldClipY;
		int ay2 = areaY;
		int by1 = oldClipY + oldClipH;
		int by2 = areaY + areaH;
		// Intersects the current clip with the area. For example, a clip at 0..240 and an area at
		// 200..300 give a new clip at x 200 with width 40.
		int newClipX = Math.max(ax1, ax2);
		int newClipY = Math.max(ay1, ay2);
		int newClipW = Math.min(bx1, bx2) - newClipX;
		int newClipH = Math.min(by1, by2) - newClipY;
		boolean overlap = newClipW > 0 && newClipH > 0;
		if (overlap == true) {
			// repeat the sprite over the intersection of the old clip and this area
			ScreenGraphics.setClip(newClipX, newClipY, newClipW, newClipH);
			for (int j = startY; j < endY; j += tileHeight) {
				for (int i = startX; i < endX; i += tileWidth) {
					this.tiles.renderAt(i, j);
				}
			}
			ScreenGraphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

		}
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setFrameX(int id) {
		tiles.setId = id;
	}

	public void setFrameY(int variant) {
		tiles.variantId = variant;
	}

	public void playAnimation(int i) {
		tiles.startSequence(i, true, 0);
	}

	public void setScrollX(int scrollX) {
		this.scrollX = scrollX;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}
}
