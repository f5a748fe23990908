package rubik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online high scores: sends the player's best times not yet submitted and fetches the tables of
 * every cube size and level, each transfer on its own thread.
 *
 * Protocol: plain UTF-8 text in the body of an HTTP POST to the address in the MIDlet property
 * Score-Server; every line ends in "\n".
 * - Upload: "submit", the user name, the registered name, the SMS centre number, then one line
 *   "size level tenths" per time. Answer "ok" (accepted) or "taken" (the name belongs to a player
 *   whose registered name differs); anything else, or a status other than 200, is a failure.
 * - Download: "download", the registered name. Answer "ok", then for each size and level that has
 *   times a line "table size level rank tenths" (the registered name's 0-based rank and time there,
 *   -1 -1 when it has none), followed by its rows, best first, "tenths country name" (the name
 *   last, as it may hold spaces; the country is a flag's name under res/flagsgif/).
 */
public final class ScoreTable {

    /**
     * This guards transfer, connection and the wait of a finished transfer for its screen.
     */
    private static final Object LOCK = new Object();
    /** Numbers the transfers; only the latest may show its outcome, and abort() moves it on. */
    private static int transfer = 0;
    /**
     * This is the latest connection opened, so abort() can close it from another thread.
     */
    private static HttpConnection connection = null;
    private static boolean downloaded = false;
    /** Per size index and level index; null where nobody is listed. */
    private static Table[][] tables = new Table[4][18];

    private final RubikCanvas canvas;
    private final Rubik midlet;


    /** One size and level of the downloaded tables. */
    private static final class Table {
        /**
         * -1 here means the registered name is not listed in this table.
         */
        int rank = -1;
        int time = -1;
        Vector times = new Vector();
        Vector countries = new Vector();
        Vector names = new Vector();
    }


    public ScoreTable(final RubikCanvas canvas, final Rubik midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
    }


    /**
     * Starts the upload of every best time not yet submitted; false, with nothing sent, while the
     * player has no name.
     */
    public boolean submit() {
        String name = Settings.getUserName();
        if (name.length() == 0) {
            return false;
        }
        StringBuffer request = new StringBuffer("submit\n");
        // The request is one value per line: user name, registered name, SMS centre number.
        request.append(name).append('\n').append(Settings.getRegisteredName()).append('\n')
               .append(midlet.getSMSC()).append('\n');
        // Only levels 1..18 are sent; bestTime's column 0 never is.
        for (int size = 2; size <= 5; size++) {
            for (int level = 1; level <= 18; level++) {
                int time = Settings.getBestTime(size, level);
                if (time > 0 && !Settings.isSubmitted(size, level)) {
                    request.append(size).append(' ').append(level).append(' ').append(time).append('\n');
                }
            }
        }
        // 20 is the screen the upload waits on; the name becomes the registered name once it is
        // accepted.
        start(request.toString(), 20, name);
        return true;
    }


    /** Starts fetching the tables of every size and level; they open when they are in. */
    public void download() {
        // The registered name, not the user name, is the one whose rank and time the answer
        // carries.
        start("download\n" + Settings.getRegisteredName() + "\n", 19, null);
    }


    /** Ends the transfer in progress; its outcome is dropped, as the player is back in the menu. */
    public static void abort() {
        synchronized (LOCK) {
            // A new number makes every running Transfer stale, so it returns without touching the
            // screen. Closing the connection makes its blocked read or write throw.
            transfer++;
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {}
            }
        }
    }


    public static boolean needsDownload() {
        return !downloaded;
    }


    /** Tenths of a second; -1 past the last row. */
    public static int getTime(final int sizeIndex, final int levelIndex, final int row) {
        Table table = tables[sizeIndex][levelIndex];
        return table != null && row < table.times.size()
               ? ((Integer) table.times.elementAt(row)).intValue() : -1;
    }


    public static String getName(final int sizeIndex, final int levelIndex, final int row) {
        Table table = tables[sizeIndex][levelIndex];
        return table != null && row < table.names.size() ? (String) table.names.elementAt(row) : "";
    }


    public static String getCountry(final int sizeIndex, final int levelIndex, final int row) {
        Table table = tables[sizeIndex][levelIndex];
        // "unk" is the flag name used where there is no row.
        return table != null && row < table.countries.size()
               ? (String) table.countries.elementAt(row) : "unk";
    }


    /** The player's 0-based place in the whole table, -1 when not listed. */
    public static int getOwnRank(final int sizeIndex, final int levelIndex) {
        Table table = tables[sizeIndex][levelIndex];
        return table != null ? table.rank : -1;
    }


    public static int getOwnTime(final int sizeIndex, final int levelIndex) {
        Table table = tables[sizeIndex][levelIndex];
        return table != null ? table.time : -1;
    }


    /** The screen an upload's answer leads to: the level list, Name taken or Transfer failed. */
    static int stateAfterUpload(final String answer) {
        // The match is exact, trailing newline included: "ok\n" followed by anything else counts
        // as a failure.
        if (answer.equals("ok\n")) {
            return 14;
        }
        return answer.equals("taken\n") ? 21 : 18;
    }


    /**
     * Reads a download's answer into the tables; false, leaving the old tables, when it is not one.
     */
    static boolean readTables(final String answer) {
        if (!answer.startsWith("ok\n")) {
            return false;
        }
        // The new tables are built apart and swapped in only at the end, so a parse that fails
        // keeps the old ones.
        Table[][] read = new Table[4][18];
        Table table = null;
        try {
            // start = 3 skips the "ok\n" line. A last line without "\n" makes indexOf give -1, and
            // substring throws.
            for (int start = 3, end; start < answer.length(); start = end + 1) {
                end = answer.indexOf('\n', start);
                String line = answer.substring(start, end);
                if (line.startsWith("table ")) {
                    table = new Table();
                    table.rank = number(line, 3);
                    table.time = number(line, 4);
                    // Sizes 2..5 map to 0..3 and levels 1..18 to 0..17. Anything else throws and
                    // fails the parse.
                    read[number(line, 1) - 2][number(line, 2) - 1] = table;
                } else {
                    table.times.addElement(new Integer(number(line, 0)));
                    // Example: "1234 de Anna Maria" gives time 1234, country "de" and name "Anna
                    // Maria". The name runs from the second space to the end, its spaces kept.
                    table.countries.addElement(
                            line.substring(wordStart(line, 1), wordStart(line, 2) - 1));
                    table.names.addElement(line.substring(wordStart(line, 2)));
                }
            }
        } catch (RuntimeException e) {
            // A garbled answer (a row before any table, a number that is none, a line cut off) is a
            // failed transfer
            return false;
        }
        tables = read;
        return true;
    }


    private static int wordStart(final String line, final int word) {
        int start = 0;
        for (int i = 0; i < word; i++) {
            start = line.indexOf(' ', start) + 1;
        }
        return start;
    }


    private static int number(final String line, final int word) {
        int start = wordStart(line, word);
        int end = line.indexOf(' ', start);
        // A word runs to the next space, or to the end of the line for the last one.
        return Integer.parseInt(line.substring(start, end < 0 ? line.length() : end));
    }


    private void start(final String request, final int waiting, final String name) {
        int id;
        synchronized (LOCK) {
            // Taking a new number makes any earlier transfer stale.
            id = ++transfer;
        }
        new Thread(new Transfer(id, request, waiting, name)).start();
    }


    /** Sends the request to the server and gives its answer. */
    private String post(final String request) throws IOException {
        HttpConnection http = (HttpConnection) Connector.open(midlet.getAppProperty("Score-Server"));
        synchronized (LOCK) {
            connection = http;
        }
        try {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = http.openOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.close();
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            InputStream in = http.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return new String(answer.toByteArray(), "UTF-8");
        } finally {
            http.close();
        }
    }


    /** One upload (waiting state 20) or download (19) on its own thread. */
    private final class Transfer implements Runnable {
        private final int id;
        private final String request;
        private final int waiting;
        private final String name;

        Transfer(final int id, final String request, final int waiting, final String name) {
            this.id = id;
            this.request = request;
            this.waiting = waiting;
            this.name = name;
        }

        public void run() {
            String answer = null;
            // 18 is Transfer failed, the outcome unless something better is found.
            int failure = 18;
            try {
                answer = post(request);
            } catch (SecurityException e) {
                // The phone gave the game no permission to use the network
                failure = 22;
            } catch (Exception e) {
                // Server not there, closed by abort(), or not answering 200: Transfer failed
            }
            // The outcome is handled under LOCK, so abort() cannot slip in between the id check
            // and the screen change.
            synchronized (LOCK) {
                // MainScreen shows "Downloading..." or "Submitting..." just after starting the
                // transfer: a fast answer waits for that screen, or it would be painted over
                while (id == transfer && canvas.getState() != waiting) {
                    try {
                        // wait releases LOCK, so abort() and other transfers can proceed. Nothing
                        // notifies, so this polls every 20 ms.
                        LOCK.wait(20L);
                    } catch (InterruptedException e) {}
                }
                if (id != transfer) {
                    return;
                }
                int state = failure;
                if (answer != null && waiting == 20) {
                    state = stateAfterUpload(answer);
                    if (state == 14) {
                        // These are the times sent: no solve can end while "Submitting..." shows
                        for (int size = 2; size <= 5; size++) {
                            for (int level = 1; level <= 18; level++) {
                                if (Settings.getBestTime(size, level) > 0) {
                                    Settings.setSubmitted(size, level);
                                }
                            }
                        }
                        // Later downloads ask for the rank of this name.
                        Settings.setRegisteredName(name);
                        // The tables downloaded before lack these times
                        downloaded = false;
                    }
                } else if (answer != null && readTables(answer)) {
                    downloaded = true;
                    // showHighScores changes the screen itself, so the setState below is skipped.
                    canvas.getTouchController().showHighScores();
                    return;
                }
                // 22 means the network was not permitted.
                if (state == 18 || state == 22) {
                    // Their Ok goes back to where the transfer began
                    canvas.getTouchController().setReturnState(waiting == 20 ? 14 : 1);
                }
                canvas.setState(state);
                RubikCanvas.refresh(false);
            }
        }
    }
}
