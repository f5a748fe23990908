/*
 * Runs the MIDlet lifecycle for a 3D puzzle app. The first startApp call checks for the M3G API,
 * then loads Settings, shows a splash screen, builds RubikCanvas, resets SolveTimer and starts the
 * canvas thread; without M3G it shows an error alert instead. Later startApp calls only restart
 * MainScreen's timer from the elapsed time that pauseApp stored. destroyApp saves Settings, and
 * canvases read and write an SMSC string through the accessors.
 */
package rubik;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//------------------------------------------------------------
// Rubik
//------------------------------------------------------------
public class Rubik extends MIDlet
{
    // Private data members
    private Display display = null;
    private RubikCanvas canvas = null;
    private SplashCanvas splash = null;
    private String smsc = "NULL";
    private boolean started = false;
    /**
     * -1 means no elapsed time has been captured yet; startApp resumes the timer only when this is
     * 0 or more.
     */
    private int savedTime = -1;

    //------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------
    public Rubik() {}

    //------------------------------------------------------------
    // MIDP applikation states handling
    //------------------------------------------------------------
    public void startApp()
    {
        if (started == false)
        {
            try
            {
                // Set before any setup work, so every later startApp call takes the resume branch,
                // even if setup threw part way.
                started = true;
                display = Display.getDisplay(this);

                if (supports3D() == true)
                {
                    Settings.load();
                    splash = new SplashCanvas(this);
                    // The splash is current only while RubikCanvas is being constructed;
                    // setCurrent(canvas) then replaces it.
                    display.setCurrent(splash);

                    canvas = new RubikCanvas(this);
                    SolveTimer.reset();
                    display.setCurrent(canvas);
                    canvas.startThread();
                }
                else // 3d libs not supported
                {
                    Alert alert = new Alert("3D ERROR", "3D graphics libraries missing. Exiting.", null,
                                    AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
        }
        else // restore timer state
        {
            // A null canvas means 3D setup never built the game screen, so there is no timer to
            // resume.
            if ((savedTime >= 0) && (canvas != null))
            {
                MainScreen.startTimer(savedTime);
            }
        }
    }

    public void pauseApp()
    {
        if (canvas != null)
        {
            savedTime = MainScreen.getElapsed();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        Settings.save();
    }

    //------------------------------------------------------------
    // Public methods used by canvases
    //------------------------------------------------------------

    public void setSMSC(String smsc)
    {
        this.smsc = smsc;
    }

    public String getSMSC()
    {
        return smsc;
    }

    //------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------

    // Returns flag if 3D libraries is included in midlet
    private static boolean supports3D()
    {
        try
        {
            // Loading the M3G Graphics3D class by name succeeds only when the optional 3D API is
            // on the device; any failure reports false.
            Class.forName("javax.microedition.m3g.Graphics3D");
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
