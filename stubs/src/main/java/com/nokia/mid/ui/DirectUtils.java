// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils): getFont gives the lcdui
// Font whose height is nearest to the pixel height asked for.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;

public class DirectUtils {

    public static Font getFont(int face, int style, int height) {
        int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        Font nearest = null;
        for (int i = 0; i < sizes.length; i++) {
            Font font = Font.getFont(face, style, sizes[i]);
            if (nearest == null || Math.abs(font.getHeight() - height) < Math.abs(nearest.getHeight() - height)) {
                nearest = font;
            }
        }
        return nearest;
    }
}
