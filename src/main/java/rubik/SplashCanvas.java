package rubik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shown while the game canvas is built: black, with the icon in the middle. It hands the MIDlet
 * the phone's SMS centre number when the phone gives one.
 */
public final class SplashCanvas extends Canvas {

    private Image icon = null;


    public SplashCanvas(final Rubik rubik) {
        setFullScreenMode(true);
        try {
            // A missing or unreadable icon leaves it null, and paint then shows only black.
            icon = Image.createImage("icon.png");
        } catch (Exception e) {}
        String smsc = System.getProperty("wireless.messaging.sms.smsc");
        // Phones that give no centre number leave this null, and then the MIDlet is not told.
        if (smsc != null) {
            rubik.setSMSC(smsc);
        }
    }


    public final void paint(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (icon != null) {
            g.drawImage(icon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
