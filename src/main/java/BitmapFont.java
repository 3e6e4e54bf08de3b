/*
 * Draws and measures text with either a platform system font or a bitmap glyph atlas, chosen once
 * in the constructor from a packed 64-bit code. Every measuring and drawing method checks
 * systemFont to pick its path. Bitmap mode reads a metrics resource into parallel arrays and
 * merges two character strings into one lookup table searched by glyphIndex: a positive entry
 * names a drawn glyph and a negative one a width-only character. The width methods feed both the
 * anchor math in renderText and the line breaking in wrapLines, which returns offsets, lengths and
 * pixel widths packed into char arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	/**
	 * When non-null, the font is in system-font mode and every measuring and drawing call defers
	 * to this Font, leaving the bitmap fields unset.
	 */
	private Font systemFont;
	/**
	 * 24-bit RGB taken from the font code; the value 0xFFFFFE leaves the current drawing color
	 * unchanged in renderText.
	 */
	private int color;
	private int ascent;
	private boolean shadowed;
	/**
	 * Added to y before any drawing, and also counted in lineHeight and ascent.
	 */
	private int padding;
	private int lineHeight;
	/**
	 * Signed extra pixels added after each atlas glyph's advance, but not after width-only
	 * characters.
	 */
	private int spacing;
	private Display2 glyphImage;
	private int glyphCount;
	/**
	 * Characters in merge order, parallel to glyphIndexes.
	 */
	private int[] glyphChars;
	/**
	 * An entry i+1 means atlas glyph i in the per-glyph arrays; an entry -(i+1) means width-only
	 * character i in extraWidths.
	 */
	private int[] glyphIndexes;
	/**
	 * glyphOffsetX and glyphOffsetY give each glyph's position inside the atlas image, indexed by
	 * glyph number.
	 */
	private short[] glyphOffsetX;
	private short[] glyphOffsetY;
	private byte[] glyphWidths;
	private byte[] glyphHeights;
	private byte[] glyphLefts;
	private byte[] glyphTops;
	private byte[] glyphAdvances;
	private byte[] extraChars;
	private byte[] extraWidths;

	static {
		"\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc"
				.toCharArray();
	}

	public BitmapFont(long fontCode) {
		// All three top bytes set select a system font, and the rest of the code unpacks as face
		// 0x60, style 0x07 and size 0x18 (the MIDP Font constants), color bits 16-39, top padding
		// bits 12-15, leading bits 8-11 and a shadow flag in bit 7. For 0xFFFFFFFF00003281 this
		// gives color 0xFF0000, padding 3, leading 2, shadow on and a bold face.
		if ((fontCode & 0xFFFFFF0000000000L) == 0xFFFFFF0000000000L) {
			Font font = Font.getFont((int) (fontCode & 0x60), (int) (fontCode & 0x07), ((int) (fontCode & 0x18)));
			int rgb = (int) ((fontCode & 0x000000FFFFFF0000L) >> 16);
			int topPadding = (int) ((fontCode & 0x0000000000F000L) >> 12);
			int leading = (int) ((fontCode & 0x0000000000000F00L) >> 8);
			boolean shadow = (fontCode & 0x0000000000000080L) != 0L;
			Font selected = font;
			BitmapFont self = this;
			self.systemFont=selected;
			 self.color=rgb;self.padding=topPadding;self.shadowed=shadow;
			 // Padding is counted in both line height and ascent, so the downward shift renderText
			 // applies stays inside the line.
			 self.lineHeight=selected.getHeight()+ leading+ topPadding;
			self.ascent = selected.getBaselinePosition() + topPadding;
		 
			selected.charWidth('W');
		} else {
			// Otherwise the high 32 bits identify the atlas image resource and the low 32 bits the
			// metrics resource.
			loadFont((int) (fontCode >>> 32), (int) fontCode);
		}
	}

	/**
	 * Reads the metrics stream in a fixed order: four header bytes not kept, ascent, line height,
	 * signed spacing, one more byte not kept, then the atlas glyph count and the width-only count.
	 * Any exception ends loading silently and leaves the fields that were set up to that point.
	 */
	private void loadFont(int imagePath, int resourcePath) {
		try {
			glyphImage = new Display2(Display2.loadResourceBytes(imagePath));
			DataInputStream in;
			in = new DataInputStream(Display2.openResourceStream(resourcePath));
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			ascent = in.readUnsignedByte();
			lineHeight = in.readUnsignedByte();
			spacing = in.readByte();
			in.readByte();
			int count1 = in.readUnsignedShort();
			int count2 = in.readUnsignedShort();
			glyphCount = count1 + count2;
			glyphChars = new int[glyphCount];
			glyphIndexes = new int[glyphCount];
			glyphOffsetX = new short[count1];
			glyphOffsetY = new short[count1];
			glyphWidths = new byte[count1];
			glyphHeights = new byte[count1];
			glyphLefts = new byte[count1];
			glyphTops = new byte[count1];
			glyphAdvances = new byte[count1];
			extraChars = new byte[count2];
			extraWidths = new byte[count2];
			// The first UTF string holds one character per atlas glyph. Each glyph then has an
			// 8-byte record whose last byte is not kept.
			char[] charsA = in.readUTF().toCharArray();
			for (int i = 0; i < count1; i++) {
				glyphOffsetX[i] = in.readShort();
				glyphOffsetY[i] = in.readShort();
				glyphWidths[i] = in.readByte();
				glyphHeights[i] = in.readByte();
				glyphLefts[i] = in.readByte();
				glyphTops[i] = in.readByte();
				glyphAdvances[i] = in.readByte();
				in.readByte();
			}
			// The second UTF string holds the width-only characters, each followed by a byte pair
			// whose second byte is its advance.
			char[] charsB = in.readUTF().toCharArray();
			for (int i = 0; i < count2; i++) {
				extraChars[i] = in.readByte();
				extraWidths[i] = in.readByte();
			}
			in.close();
			// Merges both strings into glyphChars as in a merge-sort step, and on equal characters
			// the width-only entry goes first. For charsA "AC" and charsB "B" the table becomes
			// A,B,C with indexes 1,-1,2, and ascending inputs give an ascending table.
			int idx = 0;
			int ia = 0;
			int ib = 0;
			while (idx < glyphCount) {
				if (ib != count2 && (ia >= count1 || charsA[ia] >= charsB[ib])) {
					glyphIndexes[idx] = -ib - 1;
					glyphChars[idx++] = charsB[ib++];
				} else {
					glyphIndexes[idx] = ia + 1;
					glyphChars[idx++] = charsA[ia++];
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the signed entry from glyphIndexes, or 0 when Display2.binarySearch gives a negative
	 * result; callers treat 0 as a character with no width that draws nothing.
	 */
	private int glyphIndex(char c) {
		int idx;
		if ((idx = Display2.binarySearch(glyphChars, c, glyphCount - 1)) >= 0) {
			return glyphIndexes[idx];
		}
		return 0;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * System mode asks the Font for the whole string, while bitmap mode sums charWidth over the
	 * characters.
	 */
	public final int stringWidth(String s) {
		int length = s.length();
		String s1 = s;
		BitmapFont self = this;
		if (self.systemFont != null) {
			return self.systemFont.substringWidth(s1, 0, length);
		}
		int width = 0;
		if (s1 != null) {
			int pos = 0;
			while (pos < length) {
				width += self.charWidth(s1.charAt(pos++));
			}
		}
		return width;
	}

	public final int charWidth(char c) {
		if (systemFont != null) {
			return systemFont.charWidth(c);
		}
		// Codes 1 and 2 are layout markers: 1 takes no space and 2 takes one pixel, matching how
		// renderText steps over them.
		if (c == 1) {
			return 0;
		}
		if (c == 2) {
			return 1;
		}
		int w = 0;
		int index;
		// Atlas glyphs add spacing to their advance, width-only characters use their stored width
		// as is, and unknown characters measure 0.
		if ((index = glyphIndex(c)) > 0) {
			w = glyphAdvances[index - 1] + spacing;
		} else if (index < 0) {
			w = extraWidths[-1 - index];
		}
		return w;
	}

	/**
	 * Sums charWidth over chars[offset] through chars[offset+length-1]; a range past the array's
	 * end throws.
	 */
	public final int charsWidthRange(char[] chars, int offset, int length) {
		int width = 0;
		int i = offset;
		int end = offset + length;
		while (i < end) {
			width += charWidth(chars[i]);
			i++;
		}
		return width;
	}

	public final int charsWidth(char[] chars) {
		return charsWidthRange(chars, 0, chars.length);
	}

	/**
	 * Anchors at top-left and clips to the current Display2 clip.
	 */
	public final void drawString(String text, int x, int y) {
		renderText(text.toCharArray(), 0, text.length(), x, y, Display2.getClipX(), Display2
				.getClipY(), Display2.getClipWidth(), Display2.getClipHeight(), Graphics.TOP | Graphics.LEFT);
	}

	public final void drawStringAligned(String text, int x, int y, int anchor) {
		renderText(text.toCharArray(), 0, text.length(), x, y, Display2
				.getClipX(), Display2.getClipY(), Display2.getClipWidth(),
				Display2.getClipHeight(), anchor);
	}

	public final void drawChars(char[] chars, int x, int y) {
		renderText(chars, 0, chars.length, x, y, Display2.getClipX(),
				Display2.getClipY(), Display2.getClipWidth(), Display2
						.getClipHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs between pushClip and popClip, and the catch keeps popClip running after any drawing
	 * exception; this matters because bitmap mode replaces the clip for each glyph.
	 */
	public final void renderText(char[] chars, int offset, int length, int x,
			int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
		Display2.pushClip();
		try {
			y += padding;
			int i;
			if (systemFont != null) {
				i = charsWidthRange(chars, offset, length);
				// Anchors shift the pen by the measured width: HCENTER subtracts half (a width of
				// 41 moves x by 20) and RIGHT the full width. In this branch BOTTOM is applied and
				// then BASELINE or VCENTER too, so combined flags add up.
				if ((anchor & Graphics.HCENTER) > 0) {
					x -= i >> 1;
				} else if ((anchor & Graphics.RIGHT) > 0) {
					x -= i;
				}
				if ((anchor & Graphics.BOTTOM) > 0) {
					y -= lineHeight;
				}
				if ((anchor & Graphics.BASELINE) > 0) {
					y -= ascent;
				} else if ((anchor & Graphics.VCENTER) > 0) {
					y -= lineHeight >> 1;
				}
				Display2.setFont(systemFont);
				// The shadow is a black copy one pixel down and right, after which the prior color
				// is restored, so in that case the main text uses the prior color rather than the
				// stored one.
				if (shadowed) {
					i = Display2.getColor();
					Display2.setColor(0);
					Display2.drawChars(chars, offset, length, x + 1, y + 1);
					Display2.setColor(i);
				} else if (color != 0xFFFFFE) {
					Display2.setColor(color);
				}
				Display2.drawChars(chars, offset, length, x, y);
			} else {
				i = charsWidthRange(chars, offset, length);
				if ((anchor & Graphics.HCENTER) != 0) {
					x -= i >> 1;
				} else if ((anchor & Graphics.RIGHT) != 0) {
					x -= i;
				}
				// In bitmap mode the vertical anchors are exclusive: BOTTOM wins over BASELINE,
				// which wins over VCENTER.
				if ((anchor & Graphics.BOTTOM) != 0) {
					y -= lineHeight;
				} else if ((anchor & Graphics.BASELINE) != 0) {
					y -= ascent;
				} else if ((anchor & Graphics.VCENTER) > 0) {
					y -= lineHeight >> 1;
				}
				int pos = offset;
				int end = offset + length;
				while (pos < end) {
					// Character 1 is skipped entirely and character 2 moves the pen one pixel, as
					// charWidth counts them.
					if (chars[pos] != 1) {
						if (chars[pos] == 2) {
							x++;
						} else {
							int index;
							if ((index = glyphIndex(chars[pos])) > 0) {
								index--;
								int w = glyphWidths[index];
								int h = glyphHeights[index];
								int dx = glyphLefts[index];
								int dy = glyphTops[index];
								int adv = glyphAdvances[index];
								int gx = x + dx;
								int gy = y + dy;
								// Intersects the glyph box with the clip, and a negative clip
								// width or height leaves that axis unbounded. For gx 10, w 6,
								// clipX 0 and clipW 12, the visible part is 2 columns starting at
								// x 10.
								int left = Math.max(gx, clipX);
								int top = Math.max(gy, clipY);
								int w2 = clipW < 0 ? (gx + w) : Math.min(gx + w,clipX + clipW);
								int h2 = clipH < 0 ? (gy + h) : Math.min(gy + h,clipY + clipH);
								w2 -= left;
								h2 -= top;
								if (w2 > 0 && h2 > 0) {
									// The clip limits drawing to this glyph's box, and the whole
									// atlas is drawn shifted so that its (glyphOffsetX,
									// glyphOffsetY) point lands on the glyph origin.
									Display2.setClip(left, top, w2, h2);
									glyphImage.draw(
										x + dx - glyphOffsetX[index],
										y + dy - glyphOffsetY[index]);
								}
								// The pen advances even when the glyph was fully clipped, so later
								// glyphs stay in place.
								x += adv + spacing;
							} else if (index < 0) {
								x += extraWidths[-1 - index];
							}
						}
					}
					pos++;
				}
			}
		} catch (Exception e) {}
		Display2.popClip();
	}

	/**
	 * Breaks a line as soon as adding a character would make its width reach w, and returns four
	 * char arrays: the text, each line's start offset, its length and its pixel width, so every
	 * value must fit in 0..65535.
	 */
	public final char[][] wrapLines(String s, int w) {
		int pos = 0;
		int lineStart = 0;
		int lineWidth = 0;
		int breakPos = 0;
		int length = s.length();
		StringBuffer stringbuffer = new StringBuffer(200);
		StringBuffer stringbuffer1 = new StringBuffer(200);
		StringBuffer stringbuffer2 = new StringBuffer(200);
		char[] charsA = s.toCharArray();
		while (pos < length) {
			char ch = charsA[pos];
			switch (ch) {
			case 3:
			case 11:
			case 12:
				// skipped at the start of a line, otherwise a break point like a space
				if (lineWidth == 0) {
					pos++;
					continue;
				}
			// A space only records the latest break point; its width is measured like any other
			// character's.
			case 32:
				breakPos = pos;
				break;
			// A newline ends the line at its own position without being measured, and the next
			// line starts just after it.
			case 10:
				stringbuffer.append((char) lineStart);
				stringbuffer1.append((char) (pos - lineStart));
				stringbuffer2.append((char) lineWidth);
				lineWidth = 0;
				pos++;
				breakPos = pos;
				lineStart = pos;
				continue;
			}
			int preWidth = lineWidth;
			// Once the running width reaches w, the line ends. With no break point since lineStart
			// it is cut before the current character; otherwise it ends at the last break point,
			// and one space there is dropped.
			if ((lineWidth += charWidth(ch)) >= w) {
				stringbuffer.append((char) lineStart);
				stringbuffer2.append((char) (lineStart == breakPos ? preWidth
						: charsWidthRange(charsA, lineStart, breakPos - lineStart)));
				if (lineStart == breakPos) {
					stringbuffer1.append((char) (pos - lineStart));
					breakPos = pos;
					lineWidth = charWidth(ch);
				} else {
					// For example, with w 20, 5 pixels per character and "ab cd": at 'c' the width
					// reaches 20, so "ab" (width 10) is emitted, the space is skipped, and the new
					// line starts at 'c' with width 5.
					stringbuffer1.append((char) (breakPos - lineStart));
					if (charsA[breakPos] == 32) {
						breakPos++;
					}
					lineWidth = charsWidthRange(charsA, breakPos, pos + 1 - breakPos);
				}
				lineStart = breakPos;
			}
			pos++;
		}
		// Text left after the last break forms a final line, and text ending in a newline adds no
		// empty line.
		if (length - lineStart > 0) {
			stringbuffer.append((char) lineStart);
			stringbuffer1.append((char) (length - lineStart));
			stringbuffer2.append((char) charsWidthRange(charsA, lineStart, length - lineStart));
		}
		char[] result = charsA;
		char[] idx = stringbuffer.toString().toCharArray();
		return new char[][] {
			result,
			idx,
			stringbuffer1.toString().toCharArray(),
			stringbuffer2.toString().toCharArray()
		};
	}
}
