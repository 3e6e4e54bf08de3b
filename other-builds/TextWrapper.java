/**
 * Text layout and word-wrap engine.
 * Supports multiple fonts and inline icon placement.
 */
public final class TextWrapper
{
    char[] chars = null;

    int offset = 0;

    /**
     * Page height in pixels. Positive values split the wrapped lines into pages,
     * negative values limit the number of visible lines.
     */
    int maxWidth = 0;

    /** Array of fonts used for wrapping. */
    GlyphMetrics[] fonts = null;

    /** Line at which the character reveal limit applies. */
    int lineCount = 0;

    /** Character limit (used for delayed text reveal). */
    int charLimit = 0;

    /**
     * Wrapped layout data.
     * <ul>
     * <li>[0] = processed char[] (original text with control codes intact)</li>
     * <li>[1] = char[] → start index of each line within text[]</li>
     * <li>[2] = char[] → length (in chars) of each line</li>
     * <li>[3] = char[] → pixel width of each line</li>
     * <li>[4] = char[] → height of each line</li>
     * <li>[5] = char[] → start line of each page</li>
     * <li>[6] = char[] → line count of each page</li>
     * </ul>
     */
    char[][] layoutData = null;

    /** Default line height in pixels. */
    int lineHeight = 10;

    int pos = 0;

    /** Current line index during rendering. */
    int lineIndex = 0;

    /** Current character index within the current line. */
    int charIndex = 0;

    /** Start of the current token being processed. */
    int tokenStart = 0;

    /** Length (in chars) of the current token. */
    int tokenLength = 0;

    /** Pixel width of the current token. */
    int tokenWidth = 0;

    /** Height of the current line. */
    int tokenHeight = 0;

    /** Currently active font during rendering. */
    GlyphMetrics currentFont = null;

    /** True if current token ends at end of line. */
    boolean atSegmentEnd = false;

    /** True once the reveal limit has been reached. */
    boolean clipped = false;

    /** Current page index, or first visible line when maxWidth is negative. */
    int startLine = 0;

    /** Number of visible lines when maxWidth is negative. */
    int wrappedLines = 0;

    /**
     * Adds a new font to the internal font array.
     * Used for mapping font IDs (%f0, %f1, ...) to GlyphMetrics entries.
     */
    public final void addFont(GlyphMetrics font)
    {
        // Fonts are numbered in the order they are added. %f takes a single digit, so only the
        // first ten can be selected.
        if (fonts == null)
        {
            fonts = new GlyphMetrics[1];
            fonts[0] = font;
            return;
        }

        GlyphMetrics[] grown = new GlyphMetrics[fonts.length + 1];
        for (int i = 0; i < fonts.length; i++)
            grown[i] = fonts[i];

        grown[fonts.length] = font;
        fonts = grown;
    }

    /**
     * Resets wrapped line range to the current alignment block.
     */
    public final void resetLine()
    {
        // In paged mode, startLine is a page index and the reveal limit starts at that page's
        // first line. Otherwise startLine is already a line index.
        if (maxWidth > 0)
        {
            if (layoutData != null)
                lineCount = layoutData[5][startLine];
            else
                lineCount = 0;
        } else
            lineCount = startLine;

        charLimit = 0;
        pos = 0;
    }

    /**
     * Advances the text renderer to the next segment (word, icon, font change, etc.).
     *
     * @return An integer code describing the type of the next segment.
     *         - 0 : end of text, a %b break or an unknown command
     *         - 1 : end of line
     *         - 2 : normal text
     *         - 3 : font change
     *         - 5 : advance to the next line
     *         - 6 : icon placed on the left
     *         - 7 : centered icon
     *         - 8 : icon placed on the right
     *         - 9 : inline icon
     */
    final int nextSegment()
    {
        // Nothing wrapped yet -> nothing to show
        if(layoutData == null) return 0;

        // Case 1: We finished previous line and must advance to the next one
        if(atSegmentEnd)
        {
            // This reports the height of the line just finished before moving on, so the caller
            // can advance by it.
            tokenHeight = layoutData[4][lineIndex];
            lineIndex++;
            charIndex = 0;
            atSegmentEnd = false;
            return 5;
        }

        // Case 2: Text is visually clipped (used for animated reveal)
        if(clipped) return 0;

        // Case 3: Check alignment block boundaries
        // If maxWidth > 0 → do not render beyond the current page
        if(maxWidth > 0 && lineIndex >= (layoutData[5][startLine] + layoutData[6][startLine]))
            return 0;

        // If maxWidth < 0 → do not render beyond startLine + wrappedLines
        if(maxWidth < 0 && lineIndex >= (startLine + wrappedLines))
            return 0;

        // By default assume we’re processing regular text
        int segmentType = 0;

        // Case 4: Normal text processing
        if(lineIndex < this.layoutData[1].length)
        {
            if(charIndex < this.layoutData[2][lineIndex])
            {
                // Detect control sequence (starts with '%')
                if(this.layoutData[0][this.layoutData[1][lineIndex] + charIndex] == '%')
                {
                    // Control sequences have fixed lengths: %b is two chars, %f with its digit is
                    // three, and %i with its type and one more char is four. wrapText uses the
                    // same lengths.
                    charIndex++;
                    char command = this.layoutData[0][this.layoutData[1][lineIndex] + charIndex];

                    // --- CONTROL TOKENS ---
                    switch(command)
                    {
                    case 'b': // Breaks current line
                        segmentType = 0;
                        charIndex++;
                        break;

                    case 'i': // Icon / button symbol
                        charIndex++;
                        command = this.layoutData[0][this.layoutData[1][lineIndex] + charIndex];
                        // An unknown icon type leaves segmentType at 0 but still consumes four
                        // chars and sets the icon size.
                        switch(command)
                        {
                        case 'c': // Icon newline (centered icons)
                            segmentType = 7;
                            break;
                        case 'i': // Icon symbol
                            segmentType = 9;
                            break;
                        case 'l': // Icon placed on left
                            segmentType = 6;
                            break;
                        case 'r': // Icon placed on right
                            segmentType = 8;
                            break;
                        }
                        charIndex++;
                        charIndex++;
                        tokenWidth = FixedMath.iconWidth();
                        tokenHeight = FixedMath.iconHeight();
                        break;

                    case 'f': // Font identifier
                    {
                        charIndex++;
                        int fontId = this.layoutData[0][this.layoutData[1][lineIndex] + charIndex] - '0';
                        segmentType = 3;
                        currentFont = fonts[fontId];
                        charIndex++;
                        break;
                    }
                    }

                    // If the command ended the line, the next call returns 5.
                    if(charIndex >= this.layoutData[2][lineIndex])
                        atSegmentEnd = true;
                }
                else
                {
                    // --- NORMAL TEXT SEGMENT ---
                    segmentType = 2;
                    tokenStart = this.layoutData[1][lineIndex] + charIndex;
                    tokenLength = 0;

                    // Continue until next %X command or the reveal limit is reached
                    while(charIndex < this.layoutData[2][lineIndex] &&
                            this.layoutData[0][this.layoutData[1][lineIndex] + charIndex] != '%')
                    {
                        tokenLength++;
                        charIndex++;

                        // If we reached maximum, end segment
                        if(charIndex >= this.layoutData[2][lineIndex])
                        {
                            atSegmentEnd = true;
                            break;
                        }

                        // If we reached the visible text limit → clip
                        if(lineIndex >= lineCount && charIndex >= charLimit)
                        {
                            clipped = true;
                            break;
                        }
                    }

                    // Compute the pixel width of this text token
                    tokenWidth = currentFont.measure(this.layoutData[0], tokenStart, tokenLength);
                    tokenHeight = this.layoutData[4][lineIndex];
                    return segmentType;
                }

                // Stop once the reveal limit is reached
                if(lineIndex >= lineCount && charIndex >= charLimit)
                    clipped = true;
            }
            else
            {
                // End of this line, notify renderer to finalize line
                segmentType = 1;
                // The next call then returns 5 and moves to the following line.
                atSegmentEnd = true;
            }
        }

        // Past the last line nothing matches, and 0 is returned, the same as for end of text.
        return segmentType;
    }

    /**
     * Wraps a character array into multiple lines based on pixel width.
     *
     * @param text     Input text as char[]
     * @param maxWidth Maximum width per line (before alignment)
     * @return Wrapped layout array (see {@link #layoutData} for format)
     */
	final char[][] wrapText(char[] text,int maxWidth)
	{
		// --- General ---------------------------------------------------------
		int pos = 0;
		int length = text.length;
		int lineStart = 0;
		int wordStart = 0;
		int breakPos = 0;
		int lineWidth = 0;
		int breakWidth = 0;
		int breakHeight = 0;
		// remaining height of a side icon that narrows the lines
		int sideIconHeight = 0;
		int fullWidth = maxWidth;
		// non-zero while the previous character ended a word
		int afterSpace = 1;

		GlyphMetrics font;
		int fontHeight;
		// Wrapping always starts in fonts[0], so at least one font must be added first.
		int rowHeight = fontHeight = (font = this.fonts[0]).getHeight();
		// Every per-line value is stored as a char, so each must fit in 0 to 65535.
		StringBuffer starts  = new StringBuffer(200);
		StringBuffer lengths = new StringBuffer(200);
		StringBuffer widths  = new StringBuffer(200);
		StringBuffer height   = new StringBuffer(200);
		while(pos<length)
		{
			char c;
			switch(c=text[pos])
			{
			case '\n':
				{
					// Inside a word, the line ends at the newline itself. After trailing spaces
					// the earlier break is kept, which leaves those spaces out of the length and
					// width.
					if(afterSpace==0||breakPos<=lineStart)
					{
						breakPos = pos;
						breakWidth = lineWidth;
						breakHeight = rowHeight;
					}
					starts.append((char)lineStart);
					lengths.append((char)(breakPos-lineStart));
					widths.append((char)breakWidth);
					height.append((char)breakHeight);
					// A side icon narrows only the rows it spans. Each emitted row uses up part of
					// its height, and then the full width returns.
					if(sideIconHeight>0) sideIconHeight-=rowHeight;
					if(sideIconHeight<=0) maxWidth = fullWidth;
					pos++;
					lineStart = pos;
					wordStart = pos;
					lineWidth = 0;
					breakWidth = 0;
					rowHeight = fontHeight;
					breakHeight = fontHeight;
					afterSpace = 1;
					continue;
				}
			// --- check for space characters ------------------------------------
			case ' ':
				{
					// Only the first space after a word moves the break, so the break width
					// excludes the run of spaces.
					if(afterSpace==0)
					{
						breakPos = pos;
						breakWidth = lineWidth;
						breakHeight = rowHeight;
					}
					lineWidth += font.advance(c);
					pos++;
					afterSpace = 1;
					continue;
				}
			// --- check control characters --------------------------------------
			case '%':
				{
					// A sequence that starts a word becomes the word start, so a wrap carries it
					// to the next line with the word.
					if(afterSpace!=0) wordStart = pos;
					pos++;
					char command;
					// Every '%' needs its command and arguments after it, or the read runs past
					// the end of the array and throws.
					if((command=text[pos++])=='f')
					{
						int fontId = text[pos++]-('0');
						// The new height reaches later chars through fontHeight. rowHeight does
						// not change until one of them is read.
						fontHeight = (font=this.fonts[fontId]).getHeight();
					}
					else if(command=='i')
					{
						char iconType;
						if((iconType=text[pos++])=='c')
						{
							pos++;
							if(breakPos>lineStart)
							{
								starts.append((char)lineStart);
								lengths.append((char)(breakPos-lineStart));
								widths.append((char)breakWidth);
								height.append((char)breakHeight);
								// This goes back to the word start, so the word before the
								// sequence is measured again and moves onto the icon line.
								pos = wordStart;
								lineStart = wordStart;
								lineWidth = 0;
								breakWidth = 0;
								rowHeight = fontHeight;
								breakHeight = fontHeight;
								continue;
							}
							// iconWidth is called through a null cast. A static call does not
							// dereference the reference, so it does not throw.
							int iconLineWidth = lineWidth+((FixedMath)null).iconWidth();
							int iconLineHeight = Math.max(rowHeight,((FixedMath)null).iconHeight());
							breakPos = pos;
							starts.append((char)lineStart);
							lengths.append((char)(breakPos-lineStart));
							widths.append((char)iconLineWidth);
							height.append((char)iconLineHeight);
							lineStart = pos;
							wordStart = pos;
							lineWidth = 0;
							breakWidth = 0;
							rowHeight = fontHeight;
							breakHeight = fontHeight;
						}
						else if(iconType=='i')
						{
							pos++;
							if((lineWidth += ((FixedMath)null).iconWidth())>=maxWidth)
							{
								if(breakPos>lineStart)
								{
									starts.append((char)lineStart);
									lengths.append((char)(breakPos-lineStart));
									widths.append((char)breakWidth);
									height.append((char)breakHeight);
									if(sideIconHeight>0) sideIconHeight-=rowHeight;
									if(sideIconHeight<=0) maxWidth = fullWidth;
									// This goes back to the word start, so that word is measured
									// again on the new line.
									pos = wordStart;
									lineStart = wordStart;
									lineWidth = 0;
									breakWidth = 0;
									rowHeight = fontHeight;
									breakHeight = fontHeight;
								}
								else
								{
									// With no break on the line, the line ends before the icon's
									// '%', and the icon starts the next line with its own width.
									breakPos = pos-4;
									starts.append((char)lineStart);
									lengths.append((char)(breakPos-lineStart));
									widths.append((char)lineWidth);
									height.append((char)rowHeight);
									if(sideIconHeight>0) sideIconHeight-=rowHeight;
									if(sideIconHeight<=0) maxWidth = fullWidth;
									lineStart = pos-4;
									breakWidth = lineWidth = ((FixedMath)null).iconWidth();
									rowHeight = fontHeight;
									breakHeight = fontHeight;
								}
							}
							else rowHeight = Math.max(rowHeight,((FixedMath)null).iconHeight());
						}
						else if(iconType=='l'||iconType=='r')
						{
							pos++;
							sideIconHeight = ((FixedMath)null).iconHeight();
							fullWidth = maxWidth;
							// Following rows get the line width minus the icon width until
							// sideIconHeight is used up.
							maxWidth -= ((FixedMath)null).iconWidth();
						}
					}
					else if(command=='b')
					{
						breakPos = pos;
						if(afterSpace==0)
						{
							breakWidth = lineWidth;
							breakHeight = rowHeight;
						}
						// Adding a full line width makes the next visible char overflow, so the
						// line wraps at this break.
						lineWidth += maxWidth;
						afterSpace = 1;
						continue;
					}
					afterSpace = 0;
					continue;
				}
			// --- default: normal text characters -------------------------------
			default:
				{
					if(afterSpace!=0) wordStart = pos;
					int advance = font.advance(c);
					// Reaching maxWidth exactly also wraps. With maxWidth 100, a char that brings
					// the line to 100 moves to the next line.
					if((lineWidth += advance)>=maxWidth)
					{
						if(breakPos>lineStart)
						{
							starts.append((char)lineStart);
							lengths.append((char)(breakPos-lineStart));
							widths.append((char)breakWidth);
							height.append((char)breakHeight);
							if(sideIconHeight>0) sideIconHeight-=rowHeight;
							if(sideIconHeight<=0) maxWidth = fullWidth;
							// This resumes at wordStart, so the carried word is measured again on
							// the new line.
							pos = wordStart;
							lineStart = wordStart;
							lineWidth = 0;
							breakWidth = 0;
							rowHeight = fontHeight;
							breakHeight = fontHeight;
						}
						else
						{
							// A single word wider than the line is cut before this char, which
							// then starts the next line with its advance.
							breakPos = pos;
							starts.append((char)lineStart);
							lengths.append((char)(breakPos-lineStart));
							widths.append((char)lineWidth);
							height.append((char)rowHeight);
							if(sideIconHeight>0) sideIconHeight-=rowHeight;
							if(sideIconHeight<=0) maxWidth = fullWidth;
							lineStart = pos++;
							lineWidth = advance;
							breakWidth = advance;
							rowHeight = fontHeight;
							breakHeight = fontHeight;
						}
					}
					else
					{
						rowHeight = Math.max(rowHeight,fontHeight);
						pos++;
					}
					afterSpace = 0;
					continue;
				}
			}
		}
		// The last line is always added, so empty text gives one line of length 0.
		starts.append((char)lineStart);
		lengths.append((char)(length-lineStart));
		widths.append((char)lineWidth);
		height.append((char)rowHeight);
        char[][] wrapData = new char[7][];
		wrapData[0] = text;
		wrapData[1] = starts.toString().toCharArray();
		wrapData[2] = lengths.toString().toCharArray();
		wrapData[3] = widths.toString().toCharArray();
		wrapData[4] = height.toString().toCharArray();
		// Pages use the maxWidth field, which holds a page height, not the width parameter.
		if(this.maxWidth>0)
		{
			// split the lines into pages
			StringBuffer pageStarts=new StringBuffer();
			StringBuffer pageLengths=new StringBuffer();
			int line = 0;
			int pageHeight = 0;
			int pageStart = 0;
			while(line<wrapData[4].length)
			{
				// An overflowing line closes the page before it and is checked again as the first
				// line of the next page. A first line taller than the page gets a page of its own.
				if((pageHeight += wrapData[4][line])>this.maxWidth&&line>pageStart)
				{
					pageStarts.append((char)pageStart);
					pageLengths.append((char)(line-pageStart));
					pageHeight = 0;
					pageStart = line;
					continue;
				}
				// A page filled exactly or over, or a line ending with %b, closes the page with this
				// line included.
				if(pageHeight<this.maxWidth)
				{
					// a line ending with %b also closes the page
					boolean endsWithBreak = line>=0&&line<wrapData[2].length&&wrapData[2][line]>=2
							&&wrapData[0][wrapData[1][line]+wrapData[2][line]-2]=='%'
							&&wrapData[0][wrapData[1][line]+wrapData[2][line]-1]=='b';
					if(!endsWithBreak)
					{
						++line;
						continue;
					}
				}
				pageStarts.append((char)pageStart);
				pageLengths.append((char)(line-pageStart+1));
				pageHeight = 0;
				pageStart = ++line;
			}
			if(wrapData[4].length-pageStart>0)
			{
				pageStarts.append((char)pageStart);
				pageLengths.append((char)(wrapData[4].length-pageStart));
			}
			wrapData[5] = pageStarts.toString().toCharArray();
			wrapData[6] = pageLengths.toString().toCharArray();
		}
		else
		{
			int visibleHeight = -this.maxWidth;
            // Visible rows use the height of fonts[0]. With a field value of -50 and height 10, at
            // most 5 lines show.
            this.wrappedLines = Math.min(wrapData[4].length, visibleHeight/this.fonts[0].getHeight());
			if(wrapData[4].length>this.wrappedLines) this.wrappedLines = visibleHeight/this.fonts[0].getHeight();
			// A single page holds every line, so nextSegment and resetLine can still index page 0.
			wrapData[5] = new char[]{0};
			wrapData[6] = new char[]{(char)wrapData[4].length};
		}
		return wrapData;
	}
}
