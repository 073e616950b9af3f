package com.tordaro.blue.standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the app's web server (product catalogue, help files, CofA and MSDS PDFs, and the
 * alarm e-mail relay), which is not available here. It serves the URL scheme util/NetworkUtilities
 * uses, relative to http://127.0.0.1:8765/, from a data folder (stubs/server/data), and writes
 * relayed e-mails into an outbox folder instead of sending them:
 * <pre>
 *   GET  products/products.json          data/products/products.json (ETag, 304 on If-None-Match)
 *   GET  help/index.txt, help/NAME       data/help/... (ETag, 304)
 *   GET  cofa/PART/BATCH.pdf             generated placeholder PDF; 404 if PART is not in products.json
 *   GET  msds/PATH                       generated placeholder PDF; 404 if PATH is no msds_url in products.json
 *   POST email                           {"to","subject","body","attachment_name","attachment"} -> outbox
 * </pre>
 * Run: java -cp CLASSPATH com.tordaro.blue.standin.StandInServer [port [dataDir [outboxDir]]]
 * (defaults 8765, stubs/server/data, target/outbox). Listens on 127.0.0.1 only.
 */
public class StandInServer {
    private static final String PRODUCTS_PATH = "products/products.json";

    private final HttpServer mServer;
    private final File mDataDir;
    private final File mOutboxDir;
    private final AtomicInteger mMessageCount = new AtomicInteger();

    public StandInServer(int port, File dataDir, File outboxDir) throws IOException {
        mDataDir = dataDir.getCanonicalFile();
        mOutboxDir = outboxDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File outbox = new File(args.length > 2 ? args[2] : "target/outbox");
        new StandInServer(port, data, outbox).start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ data=" + data + " outbox=" + outbox);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("POST") && path.equals("email")) {
                handleEmail(exchange);
            } else if (!method.equals("GET")) {
                sendText(exchange, 405, "Method not allowed");
            } else if (path.equals(PRODUCTS_PATH) || path.startsWith("help/")) {
                sendDataFile(exchange, path);
            } else if (path.matches("cofa/[^/]+/[^/]+\\.pdf")) {
                String[] parts = path.split("/");
                String batch = parts[2].substring(0, parts[2].length() - 4);
                if (productValues("part_number").contains(parts[1])) {
                    sendWithETag(exchange, "application/pdf",
                            pdf("Certificate of analysis " + parts[1] + " " + batch));
                } else {
                    sendText(exchange, 404, "Unknown part number " + parts[1]);
                }
            } else if (path.startsWith("msds/") && productValues("msds_url").contains(path.substring(5))) {
                sendWithETag(exchange, "application/pdf", pdf("Safety data sheet " + path.substring(5)));
            } else {
                sendText(exchange, 404, "Not found: " + path);
            }
            System.out.println("StandInServer: " + method + " /" + path + " -> " + exchange.getResponseCode());
        } catch (IOException | RuntimeException e) {
            System.out.println("StandInServer: " + method + " /" + path + " failed: " + e);
            if (exchange.getResponseCode() == -1) {
                sendText(exchange, 500, e.toString());
            }
        } finally {
            exchange.close();
        }
    }

    private void sendDataFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(mDataDir, path).getCanonicalFile();
        File folder = new File(mDataDir, path.substring(0, path.indexOf('/')));
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            sendText(exchange, 404, "Not found: " + path);
            return;
        }
        String type = path.endsWith(".json") ? "application/json; charset=utf-8"
                : path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        sendWithETag(exchange, type, Files.readAllBytes(file.toPath()));
    }

    /** 200 with an ETag (a hash of the bytes), or 304 with no body when If-None-Match carries it. */
    private static void sendWithETag(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        String eTag = "\"" + sha1(body) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null && (ifNoneMatch.trim().equals("*") || ifNoneMatch.contains(eTag))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Writes the message as outbox/mail-TIME-N.txt (To, Subject, blank line, body) and the attachment beside it. */
    private void handleEmail(HttpExchange exchange) throws IOException {
        Map<String, String> fields;
        try (InputStream in = exchange.getRequestBody()) {
            fields = readFlatJson(in.readAllBytes());
        } catch (JsonProcessingException e) {
            sendText(exchange, 400, "Bad JSON: " + e.getOriginalMessage());
            return;
        }
        if (fields.get("to") == null) {
            sendText(exchange, 400, "Missing \"to\"");
            return;
        }
        mOutboxDir.mkdirs();
        String attachmentName = fields.get("attachment_name");
        StringBuilder message = new StringBuilder();
        message.append("To: ").append(fields.get("to")).append('\n');
        message.append("Subject: ").append(nullToEmpty(fields.get("subject"))).append('\n');
        if (attachmentName != null) {
            attachmentName = new File(attachmentName).getName();
            message.append("Attachment: ").append(attachmentName).append('\n');
            Files.write(new File(mOutboxDir, attachmentName).toPath(),
                    nullToEmpty(fields.get("attachment")).getBytes(StandardCharsets.UTF_8));
        }
        message.append('\n').append(nullToEmpty(fields.get("body"))).append('\n');
        String name = "mail-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
                + "-" + mMessageCount.incrementAndGet() + ".txt";
        Files.write(new File(mOutboxDir, name).toPath(), message.toString().getBytes(StandardCharsets.UTF_8));
        sendText(exchange, 200, "Queued " + name);
    }

    /** The top-level scalar members of a JSON object as text (JSON null gives null). */
    private static Map<String, String> readFlatJson(byte[] json) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new JsonParseException(parser, "Not a JSON object");
            }
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String key = parser.currentName();
                JsonToken value = parser.nextToken();
                if (value.isStructStart()) {
                    parser.skipChildren();
                } else {
                    fields.put(key, value == JsonToken.VALUE_NULL ? null : parser.getText());
                }
            }
        }
        return fields;
    }

    /** Every string value of the given field anywhere in products.json, read afresh on each call. */
    private Set<String> productValues(String field) throws IOException {
        Set<String> values = new HashSet<>();
        try (JsonParser parser = new JsonFactory().createParser(new File(mDataDir, PRODUCTS_PATH))) {
            JsonToken token;
            while ((token = parser.nextToken()) != null) {
                if (token == JsonToken.FIELD_NAME && field.equals(parser.currentName())
                        && parser.nextToken() == JsonToken.VALUE_STRING) {
                    values.add(parser.getText());
                }
            }
        }
        return values;
    }

    /** A minimal one-page PDF (Helvetica) showing the given line, with a correct xref table. */
    static byte[] pdf(String line) {
        String text = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\")
                .replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 72 760 Td (" + text + ") Tj 0 -28 Td /F1 11 Tf"
                + " (Placeholder document from the stand-in server) Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
