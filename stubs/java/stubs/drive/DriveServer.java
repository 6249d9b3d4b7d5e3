// Stand-in for Google Drive v3 (not to be had here): an HTTP server on 127.0.0.1 that answers the
// Drive calls cloud.DriveService makes, keeping the files in memory:
//   POST   /upload/drive/v3/files?uploadType=multipart   metadata + content (multipart/related) -> {"id"}
//   GET    /drive/v3/files?q=...&pageSize=&pageToken=    -> {"files":[{id,name,mimeType,...}], "nextPageToken"}
//   DELETE /drive/v3/files/<id>                          -> 204
// Each call carries "Authorization: Bearer stub-accesstoken:<email>" (the Google token stand-ins'
// access token) and sees only that account's files; other calls get 401.
// Queries: terms joined by "and": appProperties has { key='k' and value='v' }, name = 'v', trashed = false.
// The app finds it through the setting pelvoto.drive (a system property, default http://127.0.0.1:3001/).
// Run: mvn -q compile exec:java -Dexec.mainClass=stubs.drive.DriveServer -Dexec.args="--port 3001"
package stubs.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Imitates the Drive v3 file endpoints with files held only in memory for as long as the process
 * runs: handle takes the text after the bearer prefix as the owner, sends the call to upload, list
 * or delete, and turns any IllegalArgumentException into a 400 in Drive's error shape. Unlike
 * Drive, it does no check of the access token at all; any non-empty text after the prefix is an
 * account, and each account sees only the files it uploaded.
 */
public class DriveServer {

    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern PROPERTY_TERM =
            Pattern.compile("appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*" + QUOTED + "\\s+and\\s+value\\s*=\\s*" + QUOTED + "\\s*\\}");
    private static final Pattern NAME_TERM = Pattern.compile("name\\s*=\\s*" + QUOTED);
    private static final Pattern TRASHED_TERM = Pattern.compile("trashed\\s*=\\s*false");
    private static final Pattern AND = Pattern.compile("\\s+and\\s+");

    static class StoredFile {
        final String id = UUID.randomUUID().toString();
        String owner;
        JsonObject metadata = new JsonObject();
        byte[] content = new byte[0];
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();

    public DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            System.out.println("drive: " + method + " " + exchange.getRequestURI());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String owner = authorization != null && authorization.startsWith("Bearer stub-accesstoken:")
                    ? authorization.substring("Bearer stub-accesstoken:".length()) : null;

            if (owner == null || owner.isEmpty()) {
                error(exchange, 401, "Invalid Credentials");
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                upload(exchange, query, owner);
            } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
                list(exchange, query, owner);
            } else if (method.equals("DELETE") && path.startsWith("/drive/v3/files/")) {
                StoredFile removed;
                synchronized (this) {
                    String id = path.substring("/drive/v3/files/".length());
                    removed = files.get(id) != null && owner.equals(files.get(id).owner) ? files.remove(id) : null;
                }
                if (removed == null) {
                    error(exchange, 404, "File not found");
                } else {
                    exchange.sendResponseHeaders(204, -1);
                }
            } else {
                error(exchange, 404, "Not found: " + method + " " + path);
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** A multipart upload: the first part is the metadata (JSON), the second the content. */
    private void upload(HttpExchange exchange, Map<String, String> query, String owner) throws IOException {
        if (!"multipart".equals(query.get("uploadType"))) {
            throw new IllegalArgumentException("Only uploadType=multipart is served here");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IllegalArgumentException("No multipart boundary");
        }
        List<byte[]> parts = splitParts(readBody(exchange), boundary.group(1));
        if (parts.size() != 2) {
            throw new IllegalArgumentException("Expected metadata and content, got " + parts.size() + " parts");
        }
        StoredFile file = new StoredFile();
        file.owner = owner;
        file.metadata = JsonParser.parseString(new String(parts.get(0), StandardCharsets.UTF_8)).getAsJsonObject();
        file.content = parts.get(1);
        store(file);
        send(exchange, 200, describe(file));
    }

    private synchronized void store(StoredFile file) {
        file.metadata.addProperty("id", file.id);
        files.put(file.id, file);
    }

    private void list(HttpExchange exchange, Map<String, String> query, String owner) throws IOException {
        Predicate<StoredFile> filter = parseQ(query.getOrDefault("q", ""));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        // The page token here is a decimal offset into the matching files, so a non-numeric token
        // fails Integer.parseInt with a NumberFormatException, which is an
        // IllegalArgumentException, and the caller gets 400; Drive's page tokens are opaque
        // strings. For example, with 250 matches and pageSize 100, token 100 returns files 100 to
        // 199 and nextPageToken "200".
        int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));

        List<StoredFile> found = new ArrayList<>();
        synchronized (this) {
            for (StoredFile file : files.values()) {
                if (owner.equals(file.owner) && filter.test(file)) {
                    found.add(file);
                }
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + pageSize; i++) {
            page.add(describe(found.get(i)));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        if (offset + pageSize < found.size()) {
            answer.addProperty("nextPageToken", String.valueOf(offset + pageSize));
        }
        answer.add("files", page);
        send(exchange, 200, answer);
    }

    private static JsonObject describe(StoredFile file) {
        JsonObject description = file.metadata.deepCopy();
        description.addProperty("kind", "drive#file");
        description.addProperty("size", String.valueOf(file.content.length));
        return description;
    }

    /** The subset of the Drive query language the app uses, as a test on a stored file. */
    static Predicate<StoredFile> parseQ(String q) {
        // Only terms joined by "and" are read. The forms or, not, contains, parentheses and
        // trashed = true, all of which Drive accepts, end in a 400 here.
        Predicate<StoredFile> all = file -> true;
        String rest = q.trim();
        while (!rest.isEmpty()) {
            Matcher m;
            if ((m = PROPERTY_TERM.matcher(rest)).lookingAt()) {
                String key = unquote(m.group(1));
                String value = unquote(m.group(2));
                all = all.and(file -> {
                    JsonElement properties = file.metadata.get("appProperties");
                    return properties != null && properties.isJsonObject()
                            && properties.getAsJsonObject().has(key)
                            && value.equals(properties.getAsJsonObject().get(key).getAsString());
                });
            } else if ((m = NAME_TERM.matcher(rest)).lookingAt()) {
                String name = unquote(m.group(1));
                all = all.and(file -> file.metadata.has("name") && name.equals(file.metadata.get("name").getAsString()));
            } else if ((m = TRASHED_TERM.matcher(rest)).lookingAt()) {
                // Nothing is ever trashed here.
            } else {
                throw new IllegalArgumentException("Invalid Value: q=" + q);
            }
            rest = rest.substring(m.end());
            Matcher and = AND.matcher(rest);
            if (and.lookingAt()) {
                rest = rest.substring(and.end());
            } else if (!rest.trim().isEmpty()) {
                throw new IllegalArgumentException("Invalid Value: q=" + q);
            } else {
                rest = "";
            }
        }
        return all;
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private static List<byte[]> splitParts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;  // closing delimiter
            }
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            // Headers end at the first empty line; the part's CRLF before the next delimiter is not content.
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int contentStart = headersEnd < 0 || headersEnd > next ? partStart : headersEnd + 4;
            int contentEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] part = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, part, 0, part.length);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Errors in Drive's shape: {"error":{"code","message"}}. */
    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, body);
    }

    public static void main(String[] args) throws IOException {
        int port = 3001;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        DriveServer server = new DriveServer(port);
        server.start();
        System.out.println("Drive stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
