package rubik;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------
// Helper that wraps text at word borders and chooses largest
// font to fit it
//------------------------------------------------------------
public final class FittedText
{
    /**
     * Word-wrapped, justified text whose font is the largest size that fits the height.
     */
    private String text;
    private String currentLine;
    private Font font;
    private int height;
    private int maxWidth;
    private int textHeight;
    private int startSize;
    private int lineHeight;
    private int length;

    public FittedText(String txt, int h, int mw, int ss)
    {
        text = txt;
        maxWidth = mw;
        // height is the vertical space available; maxWidth is the line width.
        height = h;
        length = txt.length();
        startSize = ss;
        currentLine = "";
        lineHeight = fitFont(); // Set font size and line spacing
    }

    public final void drawText(Graphics g, int x, int y, int align)
    {
        int linebreak = 0;
        int lastbreak = 0;
        int vmargin = 0;

        // textHeight is the total height of the chosen font's lines, set by fitFont; half the
        // leftover space goes above the text.
        if (textHeight > 0) // Center text vertically in the available height
        {
            vmargin = (height - textHeight) / 2;
        }

        g.setFont(font);
        g.setColor(0x000000);

        while ((linebreak >= 0) && (linebreak < length))
        {
            linebreak = findLineEnd(text, lastbreak, maxWidth);

            if (linebreak >= 0)
            {
                // Strip the leading line break character
                if (text.charAt(lastbreak) == '\n')
                {
                    lastbreak++;
                }

                if (linebreak > lastbreak)
                {
                    String line = text.substring(lastbreak, linebreak);

                    // Justify text if its not last line
                    if ((linebreak < length) && (text.charAt(linebreak) != '\n'))
                    {
                        // Split line in words
                        int length = line.length();

                        // Count spaces to equalize words spacing
                        // Calculate words width and space between words
                        int spaces = 0;
                        int index = 0;

                        while ((index = line.indexOf(' ', index) + 1) > 0)
                        {
                            spaces++;
                        }

                        // Don't take into account spaces before line breaks
                        if (line.charAt(length - 1) == ' ')
                        {
                            spaces--;
                        }

                        float xpos = x;
                        float sw = 0;

                        if (spaces > 0)
                        {
                            // Spare pixels are shared equally between gaps, e.g. 30 spare pixels
                            // over 3 spaces gives 10 each.
                            sw = (float) (maxWidth - font.stringWidth(line)) / spaces;
                        }

                        int start = 0;
                        int end = 0;

                        while (start < length)
                        {
                            end = line.indexOf(' ', start) + 1;

                            if (end <= 0)
                            {
                                end = length;
                            }

                            String word = line.substring(start, end);

                            // Draw each word at its justified position
                            g.drawString(word, (int) xpos, y + vmargin, Graphics.TOP | Graphics.LEFT);
                            // The position is kept as a float so rounding errors don't add up
                            // across the line.
                            xpos += font.stringWidth(word) + sw;
                            start = end;
                        }
                    }
                    else
                    {
                        g.drawString(line, x, y + vmargin, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // A line holding only a break advances half a line, giving shorter paragraph gaps.
                y += (lastbreak == linebreak) ? (lineHeight / 2) : (lineHeight);

                lastbreak = linebreak;
            }
        }
    }

    /**
     * Returns the index where the line starting at start ends: a newline, just past a space, or
     * the text length.
     */
    private int findLineEnd(String text, int start, int maxWidth)
    {
        int linebreak = -1;
        int index = text.indexOf(' ', start + 1);
        // A newline before the next space, or with no space after it, ends the line at once.
        if (((linebreak = text.indexOf('\n', start + 1)) >= 0) && ((linebreak < index) || (index < 0)))
        {
            return linebreak;
        }
        else
        {
            // No more spaces: the rest of the text is one line.
            if (index < 0)
            {
                return text.length();
            }
            else
            {
                currentLine = text.substring(start, index);
                int width = font.stringWidth(currentLine);

                // First word alone is already too wide, break after it
                if (width >= maxWidth)
                {
                    return index + 1;
                }

                int lastspace = index;

                // Add words while the line still fits
                while (width < maxWidth)
                {
                    lastspace = index;
                    linebreak = text.indexOf('\n', lastspace + 1);
                    index = text.indexOf(' ', lastspace + 1);

                    if ((linebreak >= 0) && ((linebreak < index) || (index < 0)))
                    {
                        currentLine = text.substring(start, linebreak);
                        width = font.stringWidth(currentLine);
                        if (width < maxWidth)
                        {
                            return linebreak;
                        }
                        else
                        {
                            return lastspace + 1;
                        }
                    }
                    else
                    {
                        if (index < 0)
                        {
                            currentLine = text.substring(start);
                            width = font.stringWidth(currentLine);
                            if (width < maxWidth)
                            {
                                return text.length();
                            }
                            else
                            {
                                return lastspace + 1;
                            }
                        }
                        else
                        {
                            currentLine = text.substring(start, index);
                        }
                    }

                    width = font.stringWidth(currentLine);
                }

                return lastspace + 1;
            }
        }
    }

    /**
     * Tries growing sizes from startSize + 1 until the text overflows, then keeps the previous
     * size.
     */
    private int fitFont()
    {
        int fontsize = startSize;
        int totalHeight = 0;

        // Stops when the lines fill the height, or the size alone does (a text with no lines).
        while ((totalHeight < height) && (fontsize < height))
        {
            // Remember the height of the last size that fitted
            textHeight = totalHeight;
            // The height is measured with the same layout rules as drawText, so the centering in
            // drawText matches.
            totalHeight = 0;
            int linebreak = 0;
            int lastbreak = 0;
            fontsize++;
            int lineheight = fontsize;

            while ((linebreak >= 0) && (linebreak < length))
            {
                font = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, lineheight);
                linebreak = findLineEnd(text, lastbreak, maxWidth);

                if (linebreak >= 0)
                {
                    // Strip the leading linebreak character
                    if (text.charAt(lastbreak) == '\n')
                    {
                        lastbreak++;
                    }

                    // Must match the spacing in drawText, or the fitted size and centering won't
                    // fit what is drawn.
                    totalHeight += (lastbreak == linebreak) ? (lineheight / 2) : (lineheight);
                    lastbreak = linebreak;
                }
            }
        }

        // fontsize is one step past the last size that fitted, so the font is rebuilt one size
        // smaller.
        font = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontsize - 1);
        return fontsize - 1;
    }
}
