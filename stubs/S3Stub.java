// Stands in for Amazon S3 (001_s3's AmazonS3WriterModule): takes path-style PUT /<bucket>/<key>
// object uploads on localhost, stores each object as the file <folder>/<bucket>/<key> and prints
// one line per object with its key, size, content encoding, tags and user metadata.
// Signatures are not checked; a body sent as aws-chunked (signed chunks, as the SDK sends over
// plain HTTP) is stored decoded. Trailing checksums are not read: run the SDK with
// AWS_REQUEST_CHECKSUM_CALCULATION=when_required.
// Usage: java stubs/S3Stub.java <port, 0 for any free one> <folder>
// The first line printed is "listening on <port>".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class S3Stub {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/S3Stub.java <port> <folder>");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, folder);
            } catch (Exception e) {
                System.err.println("request failed: " + e);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange exchange, Path folder) throws Exception {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        String[] parts = path.substring(1).split("/", 2);
        // Every method but PUT gets 501 here, GET and HEAD included, whereas S3 serves them.
        if (!"PUT".equals(exchange.getRequestMethod()) || parts.length < 2 || parts[1].isEmpty()) {
            reply(exchange, 501, "NotImplemented", "only PUT /<bucket>/<key> is served");
            return;
        }
        // The bucket need not exist beforehand, since its folder is made on write. S3 answers 404
        // NoSuchBucket for a missing bucket.
        Path file = folder.resolve(parts[0]).resolve(parts[1]).normalize();
        if (!file.startsWith(folder)) {
            reply(exchange, 400, "InvalidArgument", "bad key");
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        // This header is used only to spot chunked bodies and is never compared with the body,
        // whereas S3 rejects a mismatch. Content-MD5 is not checked either, which S3 does.
        String sha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha256 != null && sha256.startsWith("STREAMING-")) {
            body = dechunk(body);
        }
        Files.createDirectories(file.getParent());
        Files.write(file, body);

        Map<String, String> meta = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-amz-meta-")) {
                meta.put(name.substring("x-amz-meta-".length()), String.join(",", header.getValue()));
            }
        }
        String tagging = exchange.getRequestHeaders().getFirst("x-amz-tagging");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null) {
            encoding = encoding.replaceAll("aws-chunked,?", "");
        }
        System.out.println("stored " + parts[0] + "/" + parts[1]
                + " size=" + body.length
                + " encoding=" + (encoding == null || encoding.isEmpty() ? "-" : encoding)
                + " tags=" + (tagging == null ? "-" : URLDecoder.decode(tagging, StandardCharsets.UTF_8))
                + " metadata=" + meta);
        System.out.flush();

        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
        exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    /** The data of "<hex size>;chunk-signature=...\r\n<data>\r\n" chunks, up to the empty one. */
    private static byte[] dechunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int eol = at;
            while (body[eol] != '\r') {
                eol++;
            }
            String head = new String(body, at, eol - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";", 2)[0].trim(), 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, eol + 2, size);
            at = eol + 2 + size + 2;
        }
    }

    private static void reply(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        exchange.getResponseBody().write(xml);
    }
}
