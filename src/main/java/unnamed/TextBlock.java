package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen text editor: a framed box of up to maxLines lines with a cursor at the end of the
 * text. Printable keys type, the clear key deletes the last character, and the Ok command or the
 * fire key hands the text to the listener.
 */
public class TextBlock extends Canvas implements CommandListener {

    /** The phone's clear key; MicroEmulator sends it for a desktop keyboard's Backspace too. */
    private static final int CLEAR_KEY = -8;
    /** A desktop keyboard's Delete arrives as this code, which prints nothing. */
    private static final int DELETE = 127;

    /**
     * The box is laid out from these constructor sizes, not from getWidth and getHeight.
     */
    private final int width;
    private final int height;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private final StringBuffer text = new StringBuffer();
    private int backgroundColor = 0xffffff;
    private int textColor = 0;
    private int cursorColor = 0;
    private int borderColor = 0;
    private int margin = 0;
    private int maxLines = 1;
    private TextInputListener listener = null;


    public TextBlock(final int width, final int height) {
        this.width = width;
        this.height = height;
    }


    public void setBackgroundColor(final int color) { backgroundColor = color; }

    public void setTextColor(final int color) { textColor = color; }

    public void setCursorColor(final int color) { cursorColor = color; }

    public void setBorderColor(final int color) { borderColor = color; }

    public void setListener(final TextInputListener listener) { this.listener = listener; }

    /** The space between the screen's edges and the box, and between the box and the text. */
    public void setMargin(final int margin) { this.margin = margin; }

    public void setMaxLines(final int lines) { maxLines = lines; }


    /** Takes the whole screen and offers the Ok command. */
    public void init() {
        setFullScreenMode(true);
        addCommand(new Command("Ok", Command.OK, 1));
        setCommandListener(this);
    }


    /** null counts as empty. */
    public void setText(final String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
        repaint();
    }


    public void commandAction(final Command command, final Displayable displayable) {
        // The listener is not checked, so setListener must run before Ok or fire can be pressed.
        listener.textEntered(text.toString());
    }


    protected void keyPressed(final int keyCode) {
        if (keyCode == CLEAR_KEY) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
        } else if (keyCode >= ' ' && keyCode != DELETE) {
            text.append((char) keyCode);
            // A character that would need a line past the last is not taken
            if (layOut(null, 0) > maxLines) {
                text.setLength(text.length() - 1);
            }
        } else if (getGameAction(keyCode) == FIRE) {
            listener.textEntered(text.toString());
            // Fire hands the text over and skips the repaint.
            return;
        }
        repaint();
    }


    protected void paint(final Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // For example, two lines of a 20-pixel font with margin 4 make a 48-pixel box.
        int boxHeight = maxLines * font.getHeight() + 2 * margin;
        int top = (height - boxHeight) / 2;
        g.setColor(borderColor);
        g.drawRect(margin, top, width - 2 * margin - 1, boxHeight - 1);
        layOut(g, top + margin);
    }


    /**
     * Breaks the text into lines as wide as the box holds; with g, draws them from top down and the
     * cursor after the last character. Returns the number of lines.
     */
    private int layOut(final Graphics g, final int top) {
        // The box sits a margin in from the screen and the text a margin in from the box, so the
        // line width loses both margins on each side.
        int left = 2 * margin;
        int lineWidth = width - 4 * margin;
        int lines = 1;
        int x = 0;
        if (g != null) {
            g.setFont(font);
            g.setColor(textColor);
        }
        int lineHeight = font.getHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // With x > 0, every line takes at least one character, even one wider than the line,
            // so no line is ever left empty.
            if (x > 0 && x + font.charWidth(c) > lineWidth) {
                lines++;
                x = 0;
            }
            if (g != null) {
                g.drawChar(c, left + x, top + (lines - 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            x += font.charWidth(c);
        }
        if (g != null) {
            g.setColor(cursorColor);
            // The cursor is 2 pixels wide and sits after the last character on the last line;
            // empty text puts it at the text's left edge.
            g.fillRect(left + x, top + (lines - 1) * lineHeight, 2, lineHeight);
        }
        return lines;
    }
}
