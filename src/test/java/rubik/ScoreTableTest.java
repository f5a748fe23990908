/*
 * Tests the game's score upload and download against an in-memory ScoreServer on a free localhost
 * port, with one canvas and one server shared by every test. Each test reaches screens through
 * Emulator taps and soft keys, then waits for the state that the server's answer leads to. The
 * server keeps its registered names and times between tests, and so does Settings, so a name a
 * test registers stays registered. readsTheServersAnswers parses answer text directly, with no
 * network.
 */
package rubik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import scoreserver.ScoreServer;

public class ScoreTableTest {

    /**
     * Static and reassignable: transferFailsWhenTheServerIsNotThere stops it and starts a new one
     * on the same port, because the canvas keeps the URL it was started with.
     */
    private static ScoreServer server;
    private static RubikCanvas canvas;

    @BeforeClass
    public static void startGameAndServer() throws Exception {
        server = ScoreServer.start(0);
        canvas = Emulator.start("Score-Server", "http://localhost:" + server.getPort() + "/scores");
    }

    /** As MainScreen does: the transfer starts, then "Submitting..." shows, here after the answer. */
    private static void upload(final int outcome) throws InterruptedException {
        // submit is true when a transfer starts; with an empty user name it is false and nothing
        // is sent.
        assertTrue(new ScoreTable(canvas, Emulator.midlet()).submit());
        // The pause lets the answer arrive before state 20 is set, so the answer must still move
        // the game on.
        Thread.sleep(300L);
        canvas.setState(20);
        // The outcome is 14 after "ok", 21 after "taken" and 18 after a failed connection.
        Emulator.waitForState(canvas, outcome, 10000L);
    }

    /** From the menu to High Scores, downloading the tables when the game asks to. */
    private static void openHighScores() throws Exception {
        Emulator.tapMenuRow(canvas, 4);
        // State 15 asks whether to download; when it isn't shown, High Scores (16) is expected
        // directly.
        if (canvas.getState() == 15) {
            Emulator.softKey(canvas, 1); // Yes, download
        }
        Emulator.waitForState(canvas, 16, 10000L);
    }

    @Test
    public void aNewRecordUnderANewNameShowsInHighScores() throws Exception {
        // Back to the menu, whatever screen an earlier test left.
        canvas.setState(1);
        openHighScores();
        Emulator.softKey(canvas, 2); // Back
        // With no user name, Yes leads to state 17 instead of uploading.
        Settings.setUserName("");
        Settings.storeResult(4, 153);
        Emulator.tapMenuRow(canvas, 1);
        Emulator.waitForState(canvas, 14, 5000L);
        Emulator.softKey(canvas, 1); // Submit
        Emulator.waitForState(canvas, 24, 5000L);
        Emulator.softKey(canvas, 1); // Yes, but no name yet
        Emulator.waitForState(canvas, 17, 5000L);
        Emulator.softKey(canvas, 1); // Ok opens the name editor
        // The backspace deletes the x, so "Newbie" is the name registered.
        Emulator.enterName("Newbiex\b");
        Emulator.waitForState(canvas, 14, 10000L);
        assertEquals("Newbie", Settings.getRegisteredName());
        assertTrue(Settings.isSubmitted(3, 4));

        // The tables downloaded before lack the new time
        Emulator.softKey(canvas, 2); // Back
        Emulator.tapMenuRow(canvas, 4); // High Scores
        // The upload made the earlier tables stale, so the game asks to download again.
        Emulator.waitForState(canvas, 15, 5000L);
        Emulator.softKey(canvas, 1); // Yes, download
        Emulator.waitForState(canvas, 16, 10000L);
        // Indexes are size minus 2 and level minus 1: size 3, level 4 gives (1, 3), and the new
        // time ranks first, at 0.
        assertEquals("Newbie", ScoreTable.getName(1, 3, 0));
        assertEquals(153, ScoreTable.getTime(1, 3, 0));
        assertEquals(0, ScoreTable.getOwnRank(1, 3));
        assertEquals(153, ScoreTable.getOwnTime(1, 3));
    }

    @Test
    public void readsTheServersAnswers() {
        assertEquals(14, ScoreTable.stateAfterUpload("ok\n"));
        assertEquals(21, ScoreTable.stateAfterUpload("taken\n"));
        assertEquals(18, ScoreTable.stateAfterUpload("error\n"));
        assertFalse(ScoreTable.readTables("error\n"));
        // A row with no "table" header before it makes the whole answer fail.
        assertFalse(ScoreTable.readTables("ok\n153 unk Ann\n"));
        // "table 3 2 4 210" fills index (1, 1): own rank 4, own time 210 tenths, then two rows.
        assertTrue(ScoreTable.readTables("ok\ntable 3 2 4 210\n153 fi Ann Lee\n170 unk Bob\n"));
        assertEquals("Ann Lee", ScoreTable.getName(1, 1, 0));
        assertEquals("fi", ScoreTable.getCountry(1, 1, 0));
        assertEquals(170, ScoreTable.getTime(1, 1, 1));
        // A row past those sent, or a table never sent, reads as -1.
        assertEquals(-1, ScoreTable.getTime(1, 1, 2));
        assertEquals(4, ScoreTable.getOwnRank(1, 1));
        assertEquals(210, ScoreTable.getOwnTime(1, 1));
        assertEquals(-1, ScoreTable.getTime(1, 0, 0));
        assertEquals(-1, ScoreTable.getOwnRank(1, 0));
    }

    @Test
    public void highScoresNextAndPrevWrapAroundTheLevelsAndATabPicksTheSize() throws Exception {
        canvas.setState(1);
        openHighScores();
        MainScreen screen = canvas.getTouchController();
        int text = Emulator.textHeight(canvas);
        int line = ((Integer) Emulator.field(screen, "lineHeight")).intValue();
        // The y of the Prev and Next buttons, derived from the screen's line height and the text
        // height.
        int buttons = line + 3 * text / 2 + 30 + 25;
        // At most 18 taps, stopping once level 18 shows.
        for (int i = 0; i < 18 && !Emulator.field(screen, "scoreLevel").equals(18); i++) {
            Emulator.tap(canvas, 300, buttons); // Next
        }
        assertEquals(18, Emulator.field(screen, "scoreLevel"));
        Emulator.tap(canvas, 300, buttons);
        assertEquals(1, Emulator.field(screen, "scoreLevel"));
        Emulator.tap(canvas, 60, buttons); // Prev
        assertEquals(18, Emulator.field(screen, "scoreLevel"));
        Emulator.tap(canvas, 45, line + text); // the 2x2x2 tab
        assertEquals(2, Emulator.field(screen, "currentCubeSize"));
    }

    @Test
    public void refusesAnEmptyNameAndANameAnotherPlayerHoldsUntilAFreeOneIsEntered() throws Exception {
        Settings.setUserName("");
        assertFalse(new ScoreTable(canvas, Emulator.midlet()).submit());
        Settings.setUserName("Bob");
        // As for a phone the server never accepted a name from.
        Settings.setRegisteredName("");
        upload(14);
        assertEquals("Bob", Settings.getRegisteredName());
        // Carl differs from Bob, whom the server now holds, so the upload is answered "taken".
        Settings.setRegisteredName("Carl"); // as on another phone
        upload(21);
        Emulator.softKey(canvas, 1); // Ok opens the name editor again
        Emulator.enterName("Fay");
        Emulator.waitForState(canvas, 14, 10000L);
        assertEquals("Fay", Settings.getRegisteredName());
    }

    @Test
    public void anAbortedTransferShowsNothing() throws Exception {
        // Kept so the test can show that the abort leaves the need to download unchanged.
        boolean needed = ScoreTable.needsDownload();
        new ScoreTable(canvas, Emulator.midlet()).download();
        ScoreTable.abort();
        // As the screen would show the transfer; no answer may move the state within the next 500
        // ms.
        canvas.setState(19);
        Thread.sleep(500L);
        assertEquals(19, canvas.getState());
        assertEquals(needed, ScoreTable.needsDownload());
    }

    @Test
    public void transferFailsWhenTheServerIsNotThere() throws Exception {
        int port = server.getPort();
        server.stop();
        try {
            Settings.setUserName("Dora");
            upload(18);
            Emulator.softKey(canvas, 1); // Ok goes back to the level list after an upload
            Emulator.waitForState(canvas, 14, 5000L);
            new ScoreTable(canvas, Emulator.midlet()).download();
            canvas.setState(19);
            Emulator.waitForState(canvas, 18, 10000L);
            Emulator.softKey(canvas, 1); // and to the menu after a download
            Emulator.waitForState(canvas, 1, 5000L);
        } finally {
            // The new server starts with no names and no times.
            server = ScoreServer.start(port);
        }
    }
}
