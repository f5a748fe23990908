// Stand-in for the game's high-score server: keeps submitted times in memory, ranks them per cube
// size and level, refuses a name that another player registered, and answers downloads. Every
// country is unk. Plain Java SE 8 on the JDK's com.sun.net.httpserver, listening on localhost.
//
// Protocol (rubik.ScoreTable is the client): plain UTF-8 text in the body of an HTTP POST to
// /scores; every line ends in "\n".
// - Upload: "submit", the user name, the registered name (empty when the server never accepted one
//   from this phone), the SMS centre number, then one line "size level tenths" per time.
//   Answer "ok\n", or "taken\n" when the user name is registered and the registered name sent
//   differs from it (another player holds it).
// - Download: "download", the registered name. Answer "ok\n", then for each size and level that
//   has times a line "table size level rank tenths" (the registered name's 0-based rank and time
//   there, -1 -1 when it has none), followed by the best rows, best first, "tenths country name"
//   (the name last, as it may hold spaces).
// Anything else is answered with status 400.
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScoreServer implements HttpHandler {

    /** The game's table shows at most nine rows. */
    private static final int ROWS = 9;

    private final HttpServer server;
    private final Set<String> registered = new HashSet<>();
    /** Best tenths per name, per "size level"; a name keeps the place of its first time on ties. */
    private final Map<String, Map<String, Integer>> times = new LinkedHashMap<>();

    private ScoreServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", this);
        server.start();
    }

    /** Starts a server on localhost; port 0 picks a free one (see getPort). */
    public static ScoreServer start(final int port) throws IOException {
        return new ScoreServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        ScoreServer scores = start(Integer.parseInt(args[0]));
        System.out.println("Score server on http://localhost:" + scores.getPort() + "/scores");
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        String[] lines = read(exchange.getRequestBody()).split("\n", -1);
        String answer = null;
        if (lines[0].equals("submit") && lines.length >= 4) {
            answer = submit(lines);
        } else if (lines[0].equals("download") && lines.length >= 2) {
            answer = download(lines[1]);
        }
        byte[] body = (answer == null ? "error\n" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String submit(final String[] lines) {
        String name = lines[1];
        if (registered.contains(name) && !name.equals(lines[2])) {
            return "taken\n";
        }
        registered.add(name);
        // lines[3] is the SMS centre number, from which a real server would tell the country
        // The body ends in "\n", so the last piece is empty
        for (int i = 4; i < lines.length - 1; i++) {
            String[] time = lines[i].split(" ");
            Map<String, Integer> table =
                    times.computeIfAbsent(time[0] + " " + time[1], k -> new LinkedHashMap<>());
            int tenths = Integer.parseInt(time[2]);
            Integer best = table.get(name);
            if (best == null || tenths < best) {
                table.put(name, tenths);
            }
        }
        return "ok\n";
    }

    private String download(final String name) {
        StringBuilder answer = new StringBuilder("ok\n");
        for (Map.Entry<String, Map<String, Integer>> table : times.entrySet()) {
            List<Map.Entry<String, Integer>> ranked = new ArrayList<>(table.getValue().entrySet());
            // A stable sort: equal times stay in the order they first came in
            ranked.sort((a, b) -> Integer.compare(a.getValue(), b.getValue()));
            int rank = -1;
            for (int i = 0; i < ranked.size(); i++) {
                if (ranked.get(i).getKey().equals(name)) {
                    rank = i;
                }
            }
            answer.append("table ").append(table.getKey()).append(' ').append(rank).append(' ')
                  .append(rank < 0 ? -1 : ranked.get(rank).getValue()).append('\n');
            for (int i = 0; i < ranked.size() && i < ROWS; i++) {
                answer.append(ranked.get(i).getValue()).append(" unk ").append(ranked.get(i).getKey())
                      .append('\n');
            }
        }
        return answer.toString();
    }

    private static String read(final InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
