package rubik;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import scoreserver.ScoreServer;

/**
 * A start whose name, swipe mode and an unsent time are already in Settings, as Settings.load
 * gives them from the phone's record store; Settings is never opened.
 */
public class KeptSettingsTest extends AtTheMenu {

    /** Shadows AtTheMenu's start: another phone has registered "Ada" before the game starts. */
    @BeforeClass
    public static void start() throws Exception {
        // The server starts on a free port first, so its URL can be handed to the game at start.
        String url = "http://localhost:" + ScoreServer.start(0).getPort() + "/scores";
        HttpURLConnection other = (HttpURLConnection) new URL(url).openConnection();
        other.setDoOutput(true);
        OutputStream body = other.getOutputStream();
        // The lines are submit, user name Ada, an empty registered name, an empty SMS centre
        // number and no times, so the server now holds Ada for another phone.
        body.write("submit\nAda\n\n\n".getBytes("UTF-8"));
        body.close();
        assertEquals(200, other.getResponseCode());
        Settings.setUserName("Ada");
        Settings.setRotationMode(2);
        Settings.setPlayCount(2);
        Settings.storeResult(4, 153);
        // The game starts only after Settings holds these values, as a load would have given them.
        canvas = Emulator.start("Score-Server", url);
    }

    @Test
    public void nameTakenShowsTheKeptNameAndItsOkEditsIt() throws Exception {
        Emulator.tapMenuRow(canvas, 1);
        Emulator.waitForState(canvas, 14, 5000L);
        Emulator.softKey(canvas, 1); // Submit
        Emulator.waitForState(canvas, 24, 5000L);
        Emulator.softKey(canvas, 1); // Yes
        Emulator.waitForState(canvas, 21, 10000L);
        assertEquals("Ada", Emulator.field(canvas.getTouchController(), "userName"));
        Emulator.softKey(canvas, 1); // Ok opens the name editor, and a free name ends the upload
        assertEquals("Ada", Emulator.enterName("Adax"));
        Emulator.waitForState(canvas, 14, 10000L);
    }

    @Test
    public void playInTheKeptSwipeModeStartsFromTheDefaultView() throws Exception {
        // Two plays: after the swipe has left moveState at 9, the second play must still begin at
        // 1.
        for (int play = 0; play < 2; play++) {
            Emulator.play(canvas, 0); // Training
            Emulator.waitIdle(canvas);
            assertEquals(1, Emulator.field(canvas, "moveState"));
            Emulator.drag(canvas, 20, 120, 320, 120);
            Emulator.waitIdle(canvas);
            assertEquals(9, Emulator.field(canvas, "moveState"));
            Emulator.backToMenu(canvas);
        }
    }
}
