/*
 * Stands in for the email security data feed that 009_sesc's EmailModule polls: HTTP on
 * localhost with Basic auth, serving the items of <data-dir>/<feed>.jsonl (one JSON item a line;
 * lines may be appended while it runs) at the path /<feed>.
 *
 *   GET /<feed>?reset=<instant, e.g. 2024-01-01T00:00:00Z>  200; the cookie "position" is set to
 *       the first item whose first "timestamp" (epoch seconds) is not before the instant
 *   GET /<feed> with that cookie  the next <page-size> items as a JSON array: 206 while more
 *       remain, 200 for the last page, 204 with no body when nothing is new; the cookie moves on
 *
 * usage: java stubs/EmailFeedStub.java <port> <username> <password> <data-dir> [page-size, default 2]
 * Each request is logged on standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailFeedStub {

    private static final Pattern TIMESTAMP = Pattern.compile("\"timestamp\"\\s*:\\s*(\\d+)");
    private static final Pattern POSITION = Pattern.compile("(?:^|;)\\s*position=(\\d+)");

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java stubs/EmailFeedStub.java <port> <username> <password> <data-dir> [page-size]");
            System.exit(2);
        }
        String authorization = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        Path dir = Path.of(args[3]);
        int pageSize = args.length > 4 ? Integer.parseInt(args[4]) : 2;

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, authorization, dir, pageSize);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on http://localhost:" + server.getAddress().getPort() + "/<feed>");
    }

    private static void serve(HttpExchange exchange, String authorization, Path dir, int pageSize)
            throws IOException {
        String feed = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String log = "GET /" + feed + (query == null ? "" : "?" + query)
                + (cookie == null ? "" : " cookie " + cookie);

        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"datafeed\"");
            reply(exchange, log, 401, "{\"message\": \"bad credentials\"}");
            return;
        }
        Path file = dir.resolve(feed + ".jsonl");
        if (feed.isEmpty() || feed.contains("/") || !Files.isRegularFile(file)) {
            reply(exchange, log, 404, "{\"message\": \"no such data feed\"}");
            return;
        }
        List<String> items = Files.readAllLines(file).stream().filter(l -> !l.isBlank()).toList();

        if (query != null && query.startsWith("reset=")) {
            Instant reset = Instant.parse(query.substring("reset=".length()));
            int position = 0;
            while (position < items.size() && before(items.get(position), reset)) {
                position++;
            }
            setPosition(exchange, position);
            reply(exchange, log, 200, "{\"reset\": \"" + reset + "\"}");
            return;
        }
        Matcher m = POSITION.matcher(cookie == null ? "" : cookie);
        if (!m.find()) {
            reply(exchange, log, 400, "{\"message\": \"no position cookie: reset first\"}");
            return;
        }
        int position = Math.min(Integer.parseInt(m.group(1)), items.size());
        int end = Math.min(position + pageSize, items.size());
        if (position == end) {
            reply(exchange, log, 204, null);
            return;
        }
        setPosition(exchange, end);
        reply(exchange, log, end < items.size() ? 206 : 200,
                "[" + String.join(",\n", items.subList(position, end)) + "]");
    }

    private static boolean before(String item, Instant reset) {
        Matcher m = TIMESTAMP.matcher(item);
        return m.find() && Long.parseLong(m.group(1)) < reset.getEpochSecond();
    }

    private static void setPosition(HttpExchange exchange, int position) {
        exchange.getResponseHeaders().add("Set-Cookie", "position=" + position + "; Path=/");
    }

    private static void reply(HttpExchange exchange, String log, int status, String body) throws IOException {
        System.out.println(log + " -> " + status
                + (exchange.getResponseHeaders().containsKey("Set-Cookie")
                        ? " set " + exchange.getResponseHeaders().getFirst("Set-Cookie") : ""));
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
