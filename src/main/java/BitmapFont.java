/*
 * Draws strings from a single glyph image tinted to one color, which holds the glyphs as cells 28
 * to a row. Each glyph advances by its own width plus a fixed spacing. The constructor loads the
 * image with a palette built from the color, and charIndex maps a character to its cell.
 * charAdvance and the two measuring methods add up advances, and drawText uses that width to align
 * the string, then copies each glyph through a clip set to its cell. Only '!'..'Z' and 'a'..'z'
 * have glyphs; a space advances by half a cell plus spacing, and other characters are skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public int cellWidth;
    public int cellHeight;
    
    public int spacing;
    
    /**
     * Pixel width of each glyph, indexed by charIndex; it sets the clip width in drawText and is
     * added to every advance.
     */
    public byte[] charWidths;
    
    public Image glyphs;
    
    
    static private int charIndex(int c)
    {
        //
        // Glyph index in the font image: '!'..'Z' come first,
        // followed by 'a'..'z'. Other characters have no glyph.
        //
        
        if ((c >= '!') && (c <= 'Z'))
        {
            // '!' maps to 0 and 'Z' to 57, so these characters take cells 0 to 57.
            return c - '!';
        }
        
        if ((c >= 'a') && (c <= 'z'))
        {
            // Lowercase follows right after 'Z': 'a' is cell 58 and 'z' is cell 83.
            return 58 + (c - 'a');
        }
        
        return -1;
    }
    
    // Color the font image was loaded with
    public int color;

    // Was this font loaded with the given color?
    public final boolean matchesColor(int s)
    {
        return (color == s);
    }
    
    
    public BitmapFont(String name, int cellX, int cellY, int spacing, byte[] charWidths, int color)
    {
        final byte[] palette = new byte[4];

        this.color = color;

        // Free memory before loading the image.
        System.gc();
        
        // Palette entry: 0 followed by the RGB color
        palette[0] = 0x00;
        // Splits the 0xRRGGBB color into its red, green and blue bytes for the palette handed to
        // the image loader.
        palette[1] = (byte)((this.color >> 16) & 0xff);
        palette[2] = (byte)((this.color >>  8) & 0xff);
        palette[3] = (byte)( this.color        & 0xff);
        
        glyphs = Rocky.loadPatchedImage(name, palette, 1);

        this.cellWidth = cellX;
        this.cellHeight = cellY;
        
        this.spacing = spacing;
        this.charWidths = charWidths;
    }
    
    
    public final int charAdvance(int c)
    {
        if (' ' == c)
        {
            // A space has no glyph; with cellWidth 10 and spacing 1 it advances 1 + 5 = 6 pixels.
            return spacing + (cellWidth >> 1);
        }
        else
        {
            int i = charIndex(c);
            
            if (-1 == i)
            {
                // failsafe
                return 0;
            }
            
            return spacing + charWidths[i];
        }
    }
    
    
    private int measurePrefix(String text, int length)
    {
        int w = 0;
        
        // A length of -1 measures the whole string.
        if (-1 == length)
            length = text.length();
        
        for (int c = 0; c < length; ++c)
            w += charAdvance(text.charAt(c));
        
        return w;
    }
    
    
    public final int measureRange(String text, int start, int end)
    {
        int w = 0;
        
        for (int c = start; c < end; ++c)
            w += charAdvance(text.charAt(c));
        
        return w;
    }
    
    
    // anchor: 1 = 'length' is the width in pixels, 2 = center horizontally,
    // 4 = align right, 8 = center vertically, 16 = align bottom
    public final int drawText(Graphics g, int x, int y, String text, int length, int anchor)
    {
        if (null == glyphs)
        {
            return 0;
        }

        // Size of string to render
        int w = 0;

        int c;
        int count;
        
        int x0;

        int len = text.length();
        
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        
        count = length;
        
        // The whole string is drawn when length is -1, when bit 1 makes length a pixel width, or
        // when length exceeds the string.
        if ((-1 == length) || (0 != (anchor & 1)) || (count > len))
            count = len;
       
        // Size
        if (0 != (anchor & 1))
        {
            w = length;
        }
        else if (0 != (anchor & 6))
        {
            // The width is only needed for centering or right alignment, so it is measured just
            // for bits 2 and 4.
            w = measurePrefix(text, count);
        }
        
        // Position
        if (0 != (anchor & 2))
        {
            // For example, a width of 40 with bit 2 moves the start 20 pixels left.
            x -= (w / 2);
        }
        else if (0 != (anchor & 4))
        {
            x -= w;
        }
        
        // w is reused to hold the line height for vertical alignment.
        w = cellHeight;
        
        if (0 != (anchor & 8))
        {
            y -= (w / 2);
        }
        else if (0 != (anchor & 16))
        {
            y -= w;
        }
        
        x0 = x;
        
        
        //--------------------------------------------------
        
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();

        for (c = 0; c < count; ++c)
        {
            char charCode = text.charAt(c);
            int charIndex = charIndex(charCode);
            
            if (-1 == charIndex)
            {
                // A character without a glyph, other than a space, draws nothing and does not
                // advance.
                if (' ' != charCode)
                    continue;
                
                x += (spacing + (cellWidth >> 1));
                continue;
            }
            
            // The saved clip is restored before each glyph because clipRect only narrows the
            // current clip; without this, each glyph would be cut to the previous cell.
            g.setClip(clipX, clipY, clipW, clipH);
            
            g.clipRect(x, y, charWidths[charIndex], this.cellHeight);
            
            // Shifts the whole image so that the glyph's cell lands at x,y: cell 83 ('z') is
            // column 83 % 28 = 27 and row 83 / 28 = 2.
            g.drawImage(glyphs, x - (cellWidth * (charIndex % 28)), y - (this.cellHeight * (charIndex / 28)), Graphics.LEFT | Graphics.TOP);
            
            x += (spacing + charWidths[charIndex]);
        }
        
        g.setClip(clipX, clipY, clipW, clipH);
        
        // Returns the pixels advanced by the drawn characters, so following text can be placed
        // after it.
        return x - x0;
    }
}
