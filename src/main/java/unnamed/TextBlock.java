package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// SKELETON: replaced by the name editor
public class TextBlock extends Canvas {
    public TextBlock(int width, int height) {}
    public void setBackgroundColor(int c) {}
    public void setTextColor(int c) {}
    public void setCursorColor(int c) {}
    public void setBorderColor(int c) {}
    public void setListener(TextInputListener l) {}
    public void init() {}
    public void setMargin(int m) {}
    public void setMaxLines(int n) {}
    public void setText(String t) {}
    protected void paint(Graphics g) {}
}
