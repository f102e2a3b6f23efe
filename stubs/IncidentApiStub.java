// Stands in for the cloud incidents API that 003_icdmedr's HttpSensorModule polls: HTTPS on
// localhost with
//   POST /v1/oauth2/tokens       Basic auth with the data file's client_id and client_secret;
//                                200 {"access_token": ...}, 403 for a wrong id or secret
//   POST /v1/incidents           Bearer token; body {"start_date", "end_date", "limit", "next"};
//                                answers {"total", "next", "incidents": [...]}
//   POST /v1/incidents/events    the same for "events", or for "incident_associate" when the body
//                                has "incident_associate": true (listed under "events" too)
// The data file is a JSON object: {"client_id", "client_secret", "incidents": [...],
// "incident_associate": [...], "events": [...]}. A record is in the window when its time (for
// incidents "modified", else "created"; for the others "time"; ISO-8601 text, a +0000 offset
// allowed) lies in [start_date, end_date). Records are sorted by that time; "next" is the offset
// of the page, and the reply's "next" is the offset after it (equal to "total" on the last page).
// The file is read again at each request, so records can be added while it runs.
// Keystore: <folder>/stub.p12 is made with keytool (CN=localhost) on the first start, and its
// certificate is put into <folder>/trust.p12 (password "changeit") for the client's
// -Djavax.net.ssl.trustStore.
// Needs jackson-databind on the class path, e.g. 003_icdmedr/target/lib after a build.
// Usage: java -cp "003_icdmedr/target/lib/*" stubs/IncidentApiStub.java <port, 0 for any free one>
//        <data.json> <folder>
// The first line printed is "listening on <port>"; then one line per request.

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class IncidentApiStub {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter NUMERIC_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static Path dataFile;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java -cp <jackson jars> stubs/IncidentApiStub.java <port> <data.json> <folder>");
            System.exit(2);
        }
        dataFile = Paths.get(args[1]);
        Path folder = Files.createDirectories(Paths.get(args[2]));
        Path keystore = folder.resolve("stub.p12");
        if (Files.notExists(keystore)) {
            makeKeystores(keystore, folder.resolve("trust.p12"));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/oauth2/tokens", IncidentApiStub::token);
        server.createContext("/v1/incidents", IncidentApiStub::records);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void makeKeystores(Path keystore, Path truststore) throws Exception {
        Path cert = keystore.resolveSibling("stub.pem");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keystore.toString(), "-storepass", "changeit",
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-keystore", truststore.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    private static void token(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, Map.of("message", "POST only"));
                return;
            }
            Map<String, Object> data = data();
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (data.get("client_id") + ":" + data.get("client_secret")).getBytes(StandardCharsets.UTF_8));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                reply(ex, 401, Map.of("message", "Basic authorization required"));
            } else if (!expected.equals(auth)) {
                reply(ex, 403, Map.of("message", "Invalid client credentials"));
            } else {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(ex, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, Map.of("message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void records(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean events = path.equals("/v1/incidents/events");
            if (!events && !path.equals("/v1/incidents")) {
                reply(ex, 404, Map.of("message", "No such path: " + path));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, Map.of("message", "POST only"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply(ex, 401, Map.of("message", "Invalid or missing bearer token"));
                return;
            }
            Map<String, Object> body;
            Instant start;
            Instant end;
            int limit;
            int next;
            try {
                body = mapper.readValue(ex.getRequestBody(), Map.class);
                start = parseTime(body.get("start_date"));
                end = parseTime(body.get("end_date"));
                limit = ((Number) body.get("limit")).intValue();
                next = body.get("next") == null ? 0 : ((Number) body.get("next")).intValue();
            } catch (Exception e) {
                reply(ex, 400, Map.of("message", "Bad request body: " + e.getMessage()));
                return;
            }
            if (start == null || end == null || limit <= 0 || next < 0) {
                reply(ex, 400, Map.of("message", "start_date, end_date, a positive limit and next >= 0 are required"));
                return;
            }
            String feed = !events ? "incidents" : Boolean.TRUE.equals(body.get("incident_associate")) ? "incident_associate" : "events";
            List<Map<String, Object>> all = (List<Map<String, Object>>) data().getOrDefault(feed, List.of());
            List<Map<String, Object>> window = new ArrayList<>();
            for (Map<String, Object> r : all) {
                Instant t = parseTime(recordTime(feed, r));
                if (t != null && !t.isBefore(start) && t.isBefore(end)) {
                    window.add(r);
                }
            }
            window.sort(Comparator.comparing(r -> parseTime(recordTime(feed, r))));
            List<Map<String, Object>> page = window.subList(Math.min(next, window.size()), Math.min(next + limit, window.size()));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("total", window.size());
            if (!page.isEmpty()) {
                answer.put("next", next + page.size());
            }
            answer.put(events ? "events" : "incidents", page);
            System.out.printf("%s %s [%s, %s) next %d limit %d: %d of %d%n", path, feed, body.get("start_date"),
                    body.get("end_date"), next, limit, page.size(), window.size());
            reply(ex, 200, answer);
        } catch (RuntimeException e) {
            reply(ex, 500, Map.of("message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static Object recordTime(String feed, Map<String, Object> r) {
        return "incidents".equals(feed) ? r.getOrDefault("modified", r.get("created")) : r.get("time");
    }

    private static Instant parseTime(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String s = (String) value;
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException e) {
            try {
                return OffsetDateTime.parse(s, NUMERIC_OFFSET).toInstant();
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    private static Map<String, Object> data() throws IOException {
        return mapper.readValue(dataFile.toFile(), Map.class);
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        if (status != 200) {
            System.out.println(ex.getRequestURI().getPath() + " -> " + status);
        }
    }
}
