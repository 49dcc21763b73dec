import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//
// Text box that accepts text entered with a phone keypad,
// cycling through the characters of a key on repeated presses.
//
public final class TextInputField extends BaseCanvas
{
    private int cursor;
    private int scrollStart;
    private boolean cycling;
    
    private int maxLength;
    
    public BitmapFont font;
    
    // The cursor color; can be set by the application.
    
    static public int cursorColor = 0x000000;
    
    private int lineIndex;
    
    
    
    //--------------------------------------------------
    // Characters that may be cycled through
    // for each phone key, each list ending with 0.
    //--------------------------------------------------
    
    private static final char[][] keyChars = {
        {' ', '0', 0},
        {'.', '-', '!', '?', '1', 0},
        {'A', 'B', 'C', '2', 0},
        {'D', 'E', 'F', '3', 0},
        {'G', 'H', 'I', '4', 0},
        {'J', 'K', 'L', '5', 0},
        {'M', 'N', 'O', '6', 0},
        {'P', 'Q', 'R', 'S', '7', 0},
        {'T', 'U', 'V', '8', 0},
        {'W', 'X', 'Y', 'Z', '9', 0}
    };
    
    
    // State for text 'cycle' mode
    private long lastKeyTime;
    private int lastKey;
    private int cycleIndex;

    
    // A field is multi-line when 'height' holds more than one line of the font.
    public TextInputField(BaseCanvas parent, int originX, int originY, int anchor, int width, int height, int fieldFlags, int textColor, int fillColor, int maxLength)
    {
        this.textColor = textColor;
        this.fillColor = fillColor;
        
        baseFont = loadFont(this.textColor, (0x0800 == (0x0800 & fieldFlags)));
        
        font = baseFont;
        
        this.flags = fieldFlags;
        
        lineCount = (height / font.cellHeight);
        
        if (lineCount <= 0)
            lineCount = 1;
        
        lineStarts = new int[2 * (lineCount + 2)];
        
        
        this.maxLength = maxLength;
        
        this.width = width;
        
        // Default size when none is specified
        if (this.maxLength <= 0)
        {
            this.maxLength = (this.width / font.charAdvance('W')) - 1;
        }
        
        if ((1 == lineCount) && ((this.maxLength * font.charAdvance('W')) > this.width))
        {
            // The text input is scrollable
            this.flags |= 4;
        }
        
        cursor = 0;
        scrollStart = 0;
        
        // 'True' while the characters of a key are being cycled through
        cycling = false;
        
        lineIndex = 0;
        
        setBounds(parent, originX, originY, anchor, width, height, fieldFlags | 2);
        
        this.flags &= ~1;
        
        linesFilled = 0;
        text = "";
        
        focusable = true;
    }
    
    
    public final void paint(Graphics g)
    {
        super.paint(g);
        
        // Draw the cursor when the field has the focus
        if (0x2000 == (flags & 0x2000))
        {
            paintCursor(g);
        }
    }
    
    
    // Handle an event.
    //
    // type 513: key pressed; 'key' is the action key, 'charCode' the character
    // type 517: delete the character before the cursor
    //
    // return 1 when the event is consumed
    public final int handleKey(int type, int key, int charCode)
    {
        long currentTime;
        int newCursor;
        
        switch (type)
        {
        case 258:
        case 263:
            // Put the cursor to the end and scroll all the way left.
            cursor = text.length();
            scrollStart = 0;
            break;
            
        case 513:
            GameCanvas.removeTimer(this);
            
            switch (charCode)
            {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
                {
                    boolean turnover = false;
                    int table = charCode - '0';
                    
                    currentTime = System.currentTimeMillis();
                    
                    //
                    // Show the next character of the key if
                    //	 same key as last key press AND within 1 second of last key event.
                    // Otherwise, start again from the first character.
                    //
                    if (
                    (cycling) &&
                    (charCode == lastKey) &&
                    ((currentTime - lastKeyTime) < 1000))
                    {
                        cycleIndex++;
                        
                        if (0 == keyChars[table][cycleIndex])
                        {
                            cycleIndex = 0;
                        }
                        
                    }
                    else
                    {
                        // Keep the character being cycled and move past it
                        if (cycling)
                        {
                            cycling = false;
                            cursor += 1;
                        }
                        
                        cycleIndex = 0;
                    }
                    
                    //--------------------------------------------------
                    
                    if (
                    ((0x0020 == (flags & 0x0020)) && ('1' == charCode)) &&
                    ((0x0010 == (flags & 0x0010)) && ('1' == charCode)))
                    {
                        return 1;
                    }
                    
                    //--------------------------------------------------
                    
                    if (
                    ((0x0008 == (flags & 0x0008)) && ('1' != charCode)) ||
                    ((0x0010 == (flags & 0x0010)) && ('1' == charCode)))
                    {
                        // Take the last character of the key right away
                        while (0 != keyChars[table][cycleIndex + 1])
                        {
                            ++cycleIndex;
                        }
                        
                        turnover = true;
                    }
                    else
                    {
                        if (
                        (0x0020 == (flags & 0x0020)) &&
                        (0 == keyChars[table][cycleIndex + 1]))
                        {
                            cycleIndex = 0;
                        }
                        //--------------------------------------------------
                    }
                    
                    if (turnover)
                    {
                        cycling = false;
                    }
                    else
                    {
                        cycling = true;
                        GameCanvas.addTimer(this, 1000/*ms*/);
                    }
                    
                    lastKey = charCode;
                    lastKeyTime = currentTime;
                    
                    insertChar(keyChars[table][cycleIndex], turnover);
                    
                    return 1;
                }
                
            default:
                
                // Return 'not consumed' when the cursor cannot move.
                switch (key)
                {
                case Canvas.UP:
                    // Up: same position on the previous line
                    cycling = false;
                    
                    if ((lineCount <= 1) || (lineIndex <= 0))
                    {
                        return 0;
                    }
                    
                    // the number of characters in the previous line
                    newCursor = lineStarts[(2 * lineIndex) + 0];
                    
                    cursor -=
                    (newCursor - lineStarts[(2 * (lineIndex - 1)) + 0]);
                    
                    newCursor = lineStarts[(2 * (lineIndex - 1)) + 0] +
                    lineStarts[(2 * (lineIndex - 1)) + 1];
                    
                    if (cursor > newCursor)
                    {
                        cursor = newCursor;
                    }
                    
                    break;
                    
                case Canvas.LEFT:
                    // Left
                    cycling = false;
                    
                    if (0 != cursor)
                    {
                        --cursor;
                    }
                    
                    break;
                    
                case Canvas.RIGHT:
                    // Right
                    cycling = false;
                    
                    if ((cursor < text.length()) && (cursor <= maxLength))
                    {
                        ++cursor;
                    }
                    
                    break;
                    
                case Canvas.DOWN:
                    // Down: same position on the next line
                    cycling = false;
                    
                    if (
                    (lineCount <= 1) ||
                    ((lineIndex + 1) >= lineCount) ||
                    (0 == lineStarts[(2 * (lineIndex + 1)) + 1]))
                    {
                        return 0;
                    }
                    
                    // the number of characters in the current line
                    newCursor = lineStarts[(2 * lineIndex) + 0];
                    
                    cursor +=
                    (lineStarts[(2 * (lineIndex + 1)) + 0] - newCursor);
                    
                    newCursor = lineStarts[(2 * (lineIndex + 1)) + 0] +
                    lineStarts[(2 * (lineIndex + 1)) + 1];
                    
                    if (cursor > newCursor)
                    {
                        cursor = newCursor;
                    }
                    
                    break;
                    
                case Canvas.FIRE:
                    // Fire: a single-line field with text reports it
                    cycling = false;
                    
                    if ((null != listener) && (lineCount <= 1) && (text.length() > 0))
                    {
                        listener.handleKey(265, itemId, 0);
                    }
                    
                    return 1;
                    
                default:
                    break;
                }
                
                updateScroll();
                
                return 1;
            }
            
        case 514:
            return 1;
            
        case 517:
            cycling = false;
            
            if (cursor > 0)
            {
                lastKey = 517;
                
                --cursor;
                text = text.substring(0, cursor) + text.substring(cursor + 1);
                
                if (null != listener)
                {
                    listener.handleKey(272, itemId, 0);
                }
                
                updateScroll();
                
                return 1;
            }
            
            return 0;
            
        case 518:
            handleKey(513, 8, 0);
            return 1;
            
        default:
            break;
        }
        
        return super.handleKey(type, key, charCode);
    }
    
    
    // Text entered so far
    public final String getText()
    {
        return new String(text);
    }
    
    
    // Timer expired: keep the character being cycled and move past it.
    public final void update(int count, int delay)
    {
        GameCanvas.removeTimer(this);
        cycling = false;
        ++cursor;
        updateScroll();
    }
    
    
    // Replace the text and lay it out again.
    public final void setText(String assignedText)
    {
        text = assignedText;
        
        linesFilled = layoutText(font, text, lineStarts, width, lineCount, false);
        
        // Keep the cursor inside the text
        final int len = text.length();
        
        if (cursor > len)
            cursor = len;
    }
    
    
    // Insert a character at the current cursor position.
    private void insertChar(char theChar, boolean moveRight)
    {
        if (cursor >= maxLength)
        {
            // Attempt to overflow the limit
            GameCanvas.removeTimer(this);
            cycling = false;
            return;
        }
        
        if ((cursor <= (maxLength - 1)) && (cursor >= text.length()))
        {
            // Cursor at the end: append the character.
            text = text.substring(0, cursor) + theChar;
            
            if (fitsInField())
            {
                if (moveRight)
                {
                    ++cursor;
                }
            }
            else
            {
                // did not fit
                text = text.substring(0, cursor);
                GameCanvas.removeTimer(this);
                cycling = false;
            }
        }
        else
        {
            // Cursor on a character: replace it.
            text = text.substring(0, cursor) + theChar + text.substring(cursor + 1);
            
            if (moveRight)
            {
                ++cursor;
            }
            
            while (!fitsInField())
            {
                final int lastPos = text.length() - 1;
                
                // did not fit: drop the last character
                if (cursor >= lastPos)
                {
                    cursor--;
                }
                
                text = text.substring(0, lastPos);
            }
        }
        
        if (null != listener)
        {
            listener.handleKey(272, itemId, 0);
        }
        
        updateScroll();
    }
    
    
    
    
    //--------------------------------------------------
    
    // Does the current text fit within field size?
    // A multi-line field takes at most 'lineCount' lines, the last one without a line break.
    private boolean fitsInField()
    {
        if (4 == (flags & 4))
        {
            // Scrollable field accepts a limited number of symbols
            return true;
        }
        else
        {
            // Leave room for one wide character.
            final int W = font.charAdvance('W');
            linesFilled = layoutText(font, text, lineStarts, width - W, lineCount + 1, true);

            // More lines than the field can show?
            if (linesFilled > lineCount)
            {
                return false;
            }

            if ((linesFilled == lineCount) && (-1 != text.indexOf('\n', lineStarts[2 * (lineCount - 1)])))
            {
                return false;
            }

            return true;
        }

    }
    
    
    // Draw the cursor: a thin bar, or a box behind the character
    // while the characters of a key are being cycled through.
    private void paintCursor(Graphics g)
    {
        int line;
        int offset;
        int lineStart;        
        int charAdvance;        
        int cursorX;
        int cursorY;
        final int h;
        
        
        //--------------------------------------------------
        // Find the line with the cursor
        //--------------------------------------------------
        if (4 == (flags & 4))
        {
            line = 0;
            lineStart = scrollStart;
        }
        else
        {
            for (line = 0; line < lineCount; ++line)
            {
                // no more lines
                if (0 == lineStarts[(2 * line) + 1])
                    break;
                
                // line starts after the cursor
                if (lineStarts[2 * line] > cursor)
                    break;
            }
            
            if (0 != line)
                --line;
            
            lineStart = lineStarts[(2 * line) + 0];
        }
        
        //--------------------------------------------------
        // Find cursor offset relative to line start
        //--------------------------------------------------
        
        offset = (cursor - lineStart);
        h = font.cellHeight;
        
        charAdvance = text.length();
        char c;
        
        c = (cursor < charAdvance) ? text.charAt(cursor) : 0;
        
        if ((0 == c) || ('\n' == c) || ('\r' == c))
            c = 'H';
        
        charAdvance = font.charAdvance(c);
        
        cursorX = (originX + 2) + font.measureRange(text, lineStart, lineStart + offset);
        cursorY = originY + ((height - (lineCount * font.cellHeight)) / 2) + (h * line);
        
        lineIndex = line;
        
        // If the cursor does not fit, or follows a '\r' at the end of the text,
        // draw it at the start of the next line.
        if (((cursorX + charAdvance) > (originX + width)) || ((0 != cursor) && ((cursor >= text.length())) && ('\r' == text.charAt(cursor - 1))))
        {
            cursorX = originX;
            cursorY += font.cellHeight;
            ++lineIndex;
        }
        
        // failsafe
        if ((cursorY + h) > (originY + height))
            return;
        
        
        
        //--------------------------------------------------
        // Draw the cursor
        //--------------------------------------------------
        
        g.setColor(cursorColor);
        g.setClip(originX, originY, width, height);
        
        if (cycling)
        {
            g.fillRect(cursorX, cursorY, charAdvance, h);
            font.drawText(g, cursorX, cursorY, text.substring(lineStart + offset, lineStart + offset + 1), -1, 0);
        }
        else
            g.fillRect(cursorX, cursorY, 1, h);
    }
    
    
    // Scroll so the cursor stays visible, then lay out the lines again.
    private void updateScroll()
    {
        if (4 == (flags & 4))
        {
            int left;
            // Adjust offset as needed
            if (cursor > scrollStart)
            {
                left = font.measureRange(text, scrollStart, cursor + 1);
                
                // Too wide: scroll right
                while (left > width)
                {
                    left -= font.charAdvance(text.charAt(scrollStart++));
                }
            }
            
            // Keep two characters before the cursor visible
            
            while ((scrollStart > 0) && ((scrollStart + 2) > cursor))
            {
                --scrollStart;
            }
        }
        
        if (lineCount > 1)
        {
            linesFilled = layoutText(font, text, lineStarts, width - font.charAdvance('W'), lineCount, true);
        }
        else
        {
            //
            // Single line: count the characters that fit
            //
            
            int index = scrollStart;
            int pixW = 0;
            
            // Line start
            lineStarts[0] = scrollStart;
            lineStarts[1] = 0;
            
            linesFilled = 1;
            
            while ((pixW <= width) && (index < text.length()))
            {
                pixW += font.charAdvance(text.charAt(index));
                ++index;
                ++lineStarts[1];
            }
        }
        
        // Redraw the field.
        refresh();
    }
    //--------------------------------------------------
}
