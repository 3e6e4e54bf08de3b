public class TextBlock
{
    char[] text;
    int width;
    int height;
    BitmapFont[] fonts;
    private Display2[] images;
    int currentLine;
    int currentColumn;
    char[][] layoutData;
    int lineSpacing;
    int pendingOffset;
    int tokenIndex;
    int charOffset;
    int segmentStart;
    int segmentLength;
    int segmentWidth;
    int segmentHeight;
    BitmapFont currentFont;
    private Display2 currentImage;
    boolean atLineEnd;
    boolean atLayoutEnd;
    int scrollLine;
    int visibleLines;
    private int alignment;
    private static Metrics scrollUpIcon;
    private static int scrollUpIconWidth;
    private static int scrollUpIconHeight;
    private static Metrics scrollDownIcon;
    private static int scrollDownIconWidth;
    private static int scrollDownIconHeight;
    static int upIconX;
    static int upIconY;
    private static int upIconWidth;
    private static int upIconHeight;
    static int downIconX;
    static int downIconY;
    private static int downIconWidth;
    private static int downIconHeight;
    
    public TextBlock(final int width, final int height, final int lineSpacing) {
        this.text = null;
        this.width = width;
        this.height = height;
        this.fonts = null;
        this.images = null;
        this.currentLine = 0;
        this.currentColumn = 0;
        this.layoutData = null;
        this.lineSpacing = lineSpacing;
        this.pendingOffset = 0;
        this.tokenIndex = 0;
        this.charOffset = 0;
        this.segmentStart = 0;
        this.segmentLength = 0;
        this.segmentWidth = 0;
        this.segmentHeight = 0;
        this.currentFont = null;
        this.atLineEnd = false;
        this.atLayoutEnd = false;
        this.scrollLine = 0;
        this.visibleLines = 0;
        this.alignment = 0;
    }
    
    // Ported from TextWrapper (its field defaults: no text, size 0, line spacing 10): A builds the
    // box as new ImagePanel() in Display2.4.
    public TextBlock() {
        this(0, 0, 10);
    }
    
    public void setText(final String s) {
        this.text = s.toCharArray();
        this.layoutData = null;
        this.scrollLine = 0;
        this.resetScroll();
    }
    
    public void setWidth(final int newWidth) {
        if (newWidth != this.width) {
            this.width = newWidth;
            this.layoutData = null;
        }
    }
    
    public void setHeight(final int newHeight) {
        if (newHeight != this.height) {
            this.height = newHeight;
            this.layoutData = null;
        }
    }
    
    public int getTextHeight() {
        if (this.layoutData == null) {
            this.layoutData = this.wrapText(this.text, this.width);
        }
        int total = 0;
        for (int i = 0; i < this.layoutData[4].length; ++i) {
            total += this.layoutData[4][i];
        }
        return total;
    }
    
    public void addFont(final BitmapFont font) {
        if (this.fonts == null) {
            (this.fonts = new BitmapFont[1])[0] = font;
        }
        else {
            final BitmapFont[] fonts = new BitmapFont[this.fonts.length + 1];
            for (int i = 0; i < this.fonts.length; ++i) {
                fonts[i] = this.fonts[i];
            }
            fonts[this.fonts.length] = font;
            this.fonts = fonts;
        }
    }
    
    public boolean isAtEnd() {
        if (this.height > 0) {
            if (this.layoutData != null) {
                return this.scrollLine >= this.layoutData[5].length - 1 && this.currentLine >= this.layoutData[3].length;
            }
            return false;
        }
        else {
            return true;
        }
    }
    
    public void resetScroll() {
        if (this.height > 0) {
            if (this.layoutData != null) {
                this.currentLine = this.layoutData[5][this.scrollLine];
            }
            else {
                this.currentLine = 0;
            }
        }
        else {
            this.currentLine = this.scrollLine;
        }
        this.currentColumn = 0;
        this.pendingOffset = 0;
    }
    
    private void seekToLine() {
        this.tokenIndex = 0;
        this.charOffset = 0;
        this.atLineEnd = false;
        this.atLayoutEnd = false;
        if (this.height > 0) {
            while (this.tokenIndex < this.layoutData[5][this.scrollLine]) {
                final int nextToken = this.nextToken();
                if (nextToken != 3) {
                    if (nextToken != 0) {
                        continue;
                    }
                    break;
                }
            }
        }
        else {
            while (this.tokenIndex < this.scrollLine) {
                final int nextToken2 = this.nextToken();
                if (nextToken2 != 3) {
                    if (nextToken2 != 0) {
                        continue;
                    }
                    break;
                }
            }
        }
    }
    
    // Token codes: 0 end, 1 empty line, 2 text run, 3 font change, 5 line break,
    // 6 left image, 7 centered image, 8 right image, 9 inline image.
    int nextToken() {
        if (this.layoutData == null) {
            return 0;
        }
        if (this.atLineEnd) {
            this.segmentHeight = this.layoutData[4][this.tokenIndex];
            ++this.tokenIndex;
            this.charOffset = 0;
            this.atLineEnd = false;
            return 5;
        }
        if (this.atLayoutEnd) {
            return 0;
        }
        if (this.height > 0 && this.tokenIndex >= this.layoutData[5][this.scrollLine] + this.layoutData[6][this.scrollLine]) {
            return 0;
        }
        if (this.height < 0 && this.tokenIndex >= this.scrollLine + this.visibleLines) {
            return 0;
        }
        int result = 0;
        if (this.tokenIndex < this.layoutData[1].length) {
            if (this.charOffset < this.layoutData[2][this.tokenIndex]) {
                if (this.layoutData[0][this.layoutData[1][this.tokenIndex] + this.charOffset] != '%') {
                    this.segmentStart = this.layoutData[1][this.tokenIndex] + this.charOffset;
                    this.segmentLength = 0;
                    while (this.charOffset < this.layoutData[2][this.tokenIndex] && this.layoutData[0][this.layoutData[1][this.tokenIndex] + this.charOffset] != '%') {
                        ++this.segmentLength;
                        ++this.charOffset;
                        if (this.charOffset >= this.layoutData[2][this.tokenIndex]) {
                            this.atLineEnd = true;
                            break;
                        }
                        if (this.tokenIndex >= this.currentLine && this.charOffset >= this.currentColumn) {
                            this.atLayoutEnd = true;
                            break;
                        }
                    }
                    this.segmentWidth = this.currentFont.charsWidthRange(this.layoutData[0], this.segmentStart, this.segmentLength);
                    this.segmentHeight = this.layoutData[4][this.tokenIndex];
                    return 2;
                }
                ++this.charOffset;
                switch (this.layoutData[0][this.layoutData[1][this.tokenIndex] + this.charOffset]) {
                    case 105: {
                        ++this.charOffset;
                        switch (this.layoutData[0][this.layoutData[1][this.tokenIndex] + this.charOffset]) {
                            case 108: {
                                result = 6;
                                break;
                            }
                            case 99: {
                                result = 7;
                                break;
                            }
                            case 114: {
                                result = 8;
                                break;
                            }
                            case 105: {
                                result = 9;
                                break;
                            }
                        }
                        ++this.charOffset;
                        final int imageIndex = this.layoutData[0][this.layoutData[1][this.tokenIndex] + this.charOffset] - 48;
                        ++this.charOffset;
                        this.currentImage = this.images[imageIndex];
                        this.segmentWidth = this.images[imageIndex].getWidth2();
                        this.segmentHeight = this.images[imageIndex].getHeight2();
                        break;
                    }
                    case 102: {
                        ++this.charOffset;
                        final int fontIndex = this.layoutData[0][this.layoutData[1][this.tokenIndex] + this.charOffset] - 48;
                        this.currentFont = this.fonts[fontIndex];
                        ++this.charOffset;
                        result = 3;
                        break;
                    }
                    case 98: {
                        ++this.charOffset;
                        break;
                    }
                }
                if (this.charOffset >= this.layoutData[2][this.tokenIndex]) {
                    this.atLineEnd = true;
                }
                if (this.tokenIndex >= this.currentLine && this.charOffset >= this.currentColumn) {
                    this.atLayoutEnd = true;
                }
            }
            else {
                result = 1;
                this.atLineEnd = true;
            }
        }
        return result;
    }
    
    public void scroll(final int elapsed) {
        if (this.layoutData == null) {
            this.layoutData = this.wrapText(this.text, this.width);
        }
        if (this.height > 0) {
            if (Display2.isKeyPressed(4194320) || (Display2.pauseOnBlur && (Display2.keyState & 0x200000) == 0x0)) {
                if (this.currentLine < this.layoutData[5][this.scrollLine] + this.layoutData[6][this.scrollLine]) {
                    this.currentLine = this.layoutData[1].length;
                }
                else {
                    final int scrollLine = this.scrollLine;
                    this.scrollLine = Math.min(this.layoutData[5].length - 1, this.scrollLine + 1);
                    if (this.scrollLine != scrollLine) {
                        this.resetScroll();
                    }
                }
            }
        }
        else {
            final int step = 1;
            if (Display2.isKeyPressed(256)) {
                this.scrollLine = Math.max(0, this.scrollLine - step);
            }
            else if (Display2.isKeyPressed(128)) {
                this.scrollLine = Math.min(this.layoutData[4].length - this.visibleLines, this.scrollLine + step);
            }
            if (Display2.backKeyHeld) {
                if (TextBlock.upIconX <= Display2.pointerX && Display2.pointerX < TextBlock.upIconX + TextBlock.upIconWidth && TextBlock.upIconY <= Display2.pointerY2 && Display2.pointerY2 < TextBlock.upIconY + TextBlock.upIconHeight) {
                    this.scrollLine = Math.max(0, this.scrollLine - step);
                }
                else if (TextBlock.downIconX <= Display2.pointerX && Display2.pointerX < TextBlock.downIconX + TextBlock.downIconWidth && TextBlock.downIconY <= Display2.pointerY2 && Display2.pointerY2 < TextBlock.downIconY + TextBlock.downIconHeight) {
                    this.scrollLine = Math.min(this.layoutData[4].length - this.visibleLines, this.scrollLine + step);
                }
            }
        }
        int remaining = elapsed + this.pendingOffset;
        while (this.currentLine < this.layoutData[1].length && this.currentColumn <= this.layoutData[2][this.currentLine] && remaining >= this.lineSpacing) {
            remaining -= this.lineSpacing;
            ++this.currentColumn;
            if (this.currentColumn >= this.layoutData[2][this.currentLine]) {
                this.currentColumn = 0;
                ++this.currentLine;
            }
        }
        this.pendingOffset = remaining;
        if (this.currentLine >= this.layoutData[1].length) {
            this.pendingOffset = 0;
        }
    }
    
    public void drawText(final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        final int anchor = 20;
        if (this.layoutData == null) {
            this.layoutData = this.wrapText(this.text, this.width);
        }
        this.currentFont = this.fonts[0];
        this.seekToLine();
        final int left = x;
        final int top = y;
        int indentRemaining = 0;
        int lineStartX;
        if (this.tokenIndex < this.layoutData[3].length) {
            if ((this.alignment & 0x1) != 0x0) {
                lineStartX = left + (this.width - this.layoutData[3][this.tokenIndex] >> 1);
            }
            else if ((this.alignment & 0x8) != 0x0) {
                lineStartX = left + this.width - this.layoutData[3][this.tokenIndex];
            }
            else {
                lineStartX = left;
            }
        }
        else {
            lineStartX = left;
        }
        int cursorY;
        if (this.height > 0) {
            cursorY = top;
        }
        else {
            final int viewHeight = -this.height;
            if (this.visibleLines >= this.layoutData[4].length) {
                if ((this.alignment & 0x2) != 0x0) {
                    cursorY = top + (viewHeight - this.layoutData[4].length * this.fonts[0].getLineHeight() >> 1);
                }
                else if ((this.alignment & 0x20) != 0x0) {
                    cursorY = top + viewHeight - this.layoutData[4].length * this.fonts[0].getLineHeight();
                }
                else {
                    cursorY = top;
                }
            }
            else {
                cursorY = top + TextBlock.scrollUpIconHeight + (viewHeight - this.visibleLines * this.fonts[0].getLineHeight() >> 1);
                if (this.scrollLine > 0) {
                    TextBlock.scrollUpIcon.paint(x + (this.width - TextBlock.scrollUpIconWidth >> 1), y);
                    TextBlock.upIconX = x + (this.width - TextBlock.scrollUpIconWidth >> 1);
                    TextBlock.upIconY = y;
                    TextBlock.upIconWidth = TextBlock.scrollUpIconWidth;
                    TextBlock.upIconHeight = TextBlock.scrollUpIconHeight;
                }
                else {
                    TextBlock.upIconWidth = 0;
                    TextBlock.upIconHeight = 0;
                }
                if (this.scrollLine < this.layoutData[4].length - this.visibleLines) {
                    TextBlock.scrollDownIcon.paint(x + (this.width - TextBlock.scrollDownIconWidth >> 1), y + viewHeight);
                    TextBlock.downIconX = x + (this.width - TextBlock.scrollDownIconWidth >> 1);
                    TextBlock.downIconY = y + viewHeight;
                    TextBlock.downIconWidth = TextBlock.scrollDownIconWidth;
                    TextBlock.downIconHeight = TextBlock.scrollDownIconHeight;
                }
                else {
                    TextBlock.downIconWidth = 0;
                    TextBlock.downIconHeight = 0;
                }
            }
        }
        int cursorX = lineStartX;
        int token;
        while ((token = this.nextToken()) != 0) {
            switch (token) {
                case 2: {
                    this.currentFont.renderText(this.text, this.segmentStart, this.segmentLength, cursorX, cursorY, clipX, clipY, clipWidth, clipHeight, 20);
                    cursorX += this.segmentWidth;
                    continue;
                }
                case 3: {
                    continue;
                }
                case 5: {
                    if (indentRemaining > 0) {
                        indentRemaining -= this.segmentHeight;
                    }
                    if (indentRemaining <= 0) {
                        lineStartX = left;
                    }
                    if (this.tokenIndex < this.layoutData[3].length) {
                        if ((this.alignment & 0x1) != 0x0) {
                            cursorX = lineStartX + (this.width - this.layoutData[3][this.tokenIndex] >> 1);
                        }
                        else if ((this.alignment & 0x8) != 0x0) {
                            cursorX = lineStartX + this.width - this.layoutData[3][this.tokenIndex];
                        }
                        else {
                            cursorX = lineStartX;
                        }
                    }
                    else {
                        cursorX = lineStartX;
                    }
                    cursorY += this.segmentHeight;
                    continue;
                }
                case 6: {
                    this.currentImage.draw(x, cursorY);
                    indentRemaining = this.segmentHeight;
                    cursorX = (lineStartX = x + this.segmentWidth);
                    continue;
                }
                case 9: {
                    this.currentImage.draw(cursorX, cursorY);
                    cursorX += this.segmentWidth;
                    continue;
                }
                case 7: {
                    this.currentImage.draw(x + (this.width - this.segmentWidth) / 2, cursorY);
                    cursorX = (lineStartX = x);
                    continue;
                }
                case 8: {
                    this.currentImage.draw(x + this.width - this.segmentWidth, cursorY);
                    continue;
                }
            }
        }
    }
    
    // Layout rows: 0 text, 1 line starts, 2 line lengths, 3 line widths, 4 line heights,
    // 5 first line of each page, 6 line count of each page.
    char[][] wrapText(final char[] chars, int maxWidth) {
        int pos = 0;
        final int length = chars.length;
        int lineStart = 0;
        int lineWidth = 0;
        int wordStart = 0;
        int breakPos = 0;
        int breakWidth = 0;
        int breakHeight = 0;
        int floatRemaining = 0;
        int savedMaxWidth = maxWidth;
        boolean atSpace = true;
        BitmapFont font = this.fonts[0];
        int fontHeight = font.getLineHeight();
        int lineHeight = fontHeight;
        final StringBuffer lineStarts = new StringBuffer(200);
        final StringBuffer lineLengths = new StringBuffer(200);
        final StringBuffer lineWidths = new StringBuffer(200);
        final StringBuffer lineHeights = new StringBuffer(200);
        while (pos < length) {
            switch (chars[pos]) {
                case 32: {
                    if (!atSpace) {
                        breakPos = pos;
                        breakWidth = lineWidth;
                        breakHeight = lineHeight;
                    }
                    lineWidth += font.charWidth(chars[pos]);
                    ++pos;
                    atSpace = true;
                    continue;
                }
                case 10: {
                    if (!atSpace || breakPos <= lineStart) {
                        breakPos = pos;
                        breakWidth = lineWidth;
                        breakHeight = lineHeight;
                    }
                    lineStarts.append((char)lineStart);
                    lineLengths.append((char)(breakPos - lineStart));
                    lineWidths.append((char)breakWidth);
                    lineHeights.append((char)breakHeight);
                    if (floatRemaining > 0) {
                        floatRemaining -= lineHeight;
                    }
                    if (floatRemaining <= 0) {
                        maxWidth = savedMaxWidth;
                    }
                    ++pos;
                    lineStart = pos;
                    wordStart = pos;
                    breakWidth = (lineWidth = 0);
                    breakHeight = (lineHeight = fontHeight);
                    atSpace = true;
                    continue;
                }
                case 37: {
                    if (atSpace) {
                        wordStart = pos;
                    }
                    ++pos;
                    switch (chars[pos++]) {
                        case 98: {
                            // The break always follows the sequence, so the line ends with it;
                            // after a space the width stays the one measured there.
                            breakPos = pos;
                            if (!atSpace) {
                                breakWidth = lineWidth;
                                breakHeight = lineHeight;
                            }
                            lineWidth += maxWidth;
                            atSpace = true;
                            continue;
                        }
                        case 102: {
                            final int fontIndex = chars[pos++] - '0';
                            font = this.fonts[fontIndex];
                            fontHeight = font.getLineHeight();
                            atSpace = false;
                            continue;
                        }
                        case 105: {
                            switch (chars[pos++]) {
                                case 99: {
                                    final int imageIndex = chars[pos++] - '0';
                                    if (breakPos > lineStart) {
                                        lineStarts.append((char)lineStart);
                                        lineLengths.append((char)(breakPos - lineStart));
                                        lineWidths.append((char)breakWidth);
                                        lineHeights.append((char)breakHeight);
                                        // The word before the sequence is measured again and
                                        // moves onto the image's line.
                                        pos = lineStart = breakPos = wordStart;
                                        lineWidth = (breakWidth = 0);
                                        lineHeight = (breakHeight = fontHeight);
                                        continue;
                                    }
                                    breakPos = pos;
                                    lineWidth += this.images[imageIndex].getWidth2();
                                    breakHeight = Math.max(lineHeight, this.images[imageIndex].getHeight2());
                                    lineStarts.append((char)lineStart);
                                    lineLengths.append((char)(breakPos - lineStart));
                                    lineWidths.append((char)lineWidth);
                                    lineHeights.append((char)breakHeight);
                                    wordStart = (lineStart = pos);
                                    breakWidth = (lineWidth = 0);
                                    breakHeight = (lineHeight = fontHeight);
                                    atSpace = false;
                                    continue;
                                }
                                case 105: {
                                    final int imageIndex = chars[pos++] - '0';
                                    lineWidth += this.images[imageIndex].getWidth2();
                                    if (lineWidth >= maxWidth) {
                                        if (breakPos > lineStart) {
                                            lineStarts.append((char)lineStart);
                                            lineLengths.append((char)(breakPos - lineStart));
                                            lineWidths.append((char)breakWidth);
                                            lineHeights.append((char)breakHeight);
                                            if (floatRemaining > 0) {
                                                floatRemaining -= lineHeight;
                                            }
                                            if (floatRemaining <= 0) {
                                                maxWidth = savedMaxWidth;
                                            }
                                            pos = wordStart;
                                            lineStart = wordStart;
                                            breakWidth = (lineWidth = 0);
                                            breakHeight = (lineHeight = fontHeight);
                                        }
                                        else {
                                            breakPos = pos - 4;
                                            lineStarts.append((char)lineStart);
                                            lineLengths.append((char)(breakPos - lineStart));
                                            lineWidths.append((char)lineWidth);
                                            lineHeights.append((char)lineHeight);
                                            if (floatRemaining > 0) {
                                                floatRemaining -= lineHeight;
                                            }
                                            if (floatRemaining <= 0) {
                                                maxWidth = savedMaxWidth;
                                            }
                                            lineStart = pos - 4;
                                            lineWidth = this.images[imageIndex].getWidth2();
                                            breakWidth = lineWidth;
                                            breakHeight = (lineHeight = fontHeight);
                                        }
                                    }
                                    else {
                                        lineHeight = Math.max(lineHeight, this.images[imageIndex].getHeight2());
                                    }
                                    atSpace = false;
                                    continue;
                                }
                                case 108:
                                case 114: {
                                    final int imageIndex = chars[pos++] - '0';
                                    floatRemaining = this.images[imageIndex].getHeight2();
                                    savedMaxWidth = maxWidth;
                                    maxWidth -= this.images[imageIndex].getWidth2();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    atSpace = false;
                    continue;
                }
                default: {
                    if (atSpace) {
                        wordStart = pos;
                    }
                    final int charWidth = font.charWidth(chars[pos]);
                    if ((lineWidth += charWidth) >= maxWidth) {
                        if (breakPos > lineStart) {
                            lineStarts.append((char)lineStart);
                            lineLengths.append((char)(breakPos - lineStart));
                            lineWidths.append((char)breakWidth);
                            lineHeights.append((char)breakHeight);
                            if (floatRemaining > 0) {
                                floatRemaining -= lineHeight;
                            }
                            if (floatRemaining <= 0) {
                                maxWidth = savedMaxWidth;
                            }
                            lineStart = pos = wordStart;
                            breakWidth = (lineWidth = 0);
                            breakHeight = (lineHeight = fontHeight);
                        }
                        else {
                            breakPos = pos;
                            lineStarts.append((char)lineStart);
                            lineLengths.append((char)(breakPos - lineStart));
                            lineWidths.append((char)lineWidth);
                            lineHeights.append((char)lineHeight);
                            if (floatRemaining > 0) {
                                floatRemaining -= lineHeight;
                            }
                            if (floatRemaining <= 0) {
                                maxWidth = savedMaxWidth;
                            }
                            lineStart = pos++;
                            lineWidth = charWidth;
                            breakWidth = lineWidth;
                            breakHeight = (lineHeight = fontHeight);
                        }
                    }
                    else {
                        lineHeight = Math.max(lineHeight, fontHeight);
                        ++pos;
                    }
                    atSpace = false;
                    continue;
                }
            }
        }
        final int end = length;
        lineStarts.append((char)lineStart);
        lineLengths.append((char)(end - lineStart));
        lineWidths.append((char)lineWidth);
        lineHeights.append((char)lineHeight);
        final char[][] layout = { chars, lineStarts.toString().toCharArray(), lineLengths.toString().toCharArray(), lineWidths.toString().toCharArray(), lineHeights.toString().toCharArray(), null, null };
        if (this.height > 0) {
            final StringBuffer pageStarts = new StringBuffer();
            final StringBuffer pageLengths = new StringBuffer();
            int line = 0;
            int pageHeight = 0;
            int pageStart = 0;
            while (line < layout[4].length) {
                pageHeight += layout[4][line];
                if (pageHeight > this.height && line > pageStart) {
                    pageStarts.append((char)pageStart);
                    pageLengths.append((char)(line - pageStart));
                    pageHeight = 0;
                    pageStart = line;
                }
                else if (pageHeight == this.height || hasBreakAt(layout, line)) {
                    pageStarts.append((char)pageStart);
                    pageLengths.append((char)(line - pageStart + 1));
                    pageHeight = 0;
                    pageStart = ++line;
                }
                else {
                    ++line;
                }
            }
            if (layout[4].length - pageStart > 0) {
                pageStarts.append((char)pageStart);
                pageLengths.append((char)(layout[4].length - pageStart));
            }
            layout[5] = pageStarts.toString().toCharArray();
            layout[6] = pageLengths.toString().toCharArray();
        }
        else {
            final int viewHeight = -this.height;
            this.visibleLines = Math.min(layout[4].length, viewHeight / this.fonts[0].getLineHeight());
            if (layout[4].length > this.visibleLines) {
                this.visibleLines = (viewHeight - TextBlock.scrollUpIconHeight) / this.fonts[0].getLineHeight();
            }
            layout[5] = new char[] { '\0' };
            layout[6] = new char[] { (char)layout[4].length };
        }
        return layout;
    }
    
    // True when the given line ends with a "%b" page-break marker.
    private static boolean hasBreakAt(final char[][] layout, final int line) {
        return 0 <= line && line < layout[2].length && layout[2][line] >= '\u0002' && layout[0][layout[1][line] + layout[2][line] - 2] == '%' && layout[0][layout[1][line] + layout[2][line] - 1] == 'b';
    }
}
