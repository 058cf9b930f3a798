/*
 * Stand-in for the product's content server, which cannot be had: it serves a folder (the example
 * site, site/) over HTTP on this machine, with what the player's loader, cache and app engine read:
 * Content-Type by extension, Last-Modified and 304, a session cookie, the x-talvirix-* revision
 * headers, .mad app descriptors (with their base URL filled in) and blocks built from an app's
 * folder. Start: java -cp target/talvirix-stubs.jar [-Dcontent.port=8765] stubs.ContentServer site
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ContentServer implements HttpHandler {

    private final File root;
    private int sessions;

    private ContentServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "site");
        HttpServer server = start(root, Integer.getInteger("content.port", 8765).intValue());
        System.out.println("Content server: http://localhost:" + server.getAddress().getPort() + "/ serves " + root);
    }

    /** Serves root on localhost:port (0 picks a free port) until stop() is called on the result. */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ContentServer(root));
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            // The phone's connector takes off the access point a URL names (";nokia_apnid=N", from
            // com.nokia.mid.iapinfo.AccessPoint); MicroEmulator's sends it on, so it is dropped here.
            String path = ex.getRequestURI().getPath().split(";")[0];
            File file = new File(root, path);
            if (file.isDirectory()) file = new File(file, "index.mcd");
            byte[] body = readAll(ex.getRequestBody());
            if (ex.getRequestHeaders().getFirst("Cookie") == null) {
                ex.getResponseHeaders().set("Set-Cookie", "session=" + (++sessions));
            }
            ex.getResponseHeaders().set("x-talvirix-head-revision", String.valueOf(revision(root)));
            if (path.endsWith(".blk") && !file.exists()) {
                sendBlock(ex, path, file.getParentFile());
            } else if ("POST".equals(ex.getRequestMethod()) && !file.isFile()) {
                // A form or XMLHttpRequest post to a path with no file gets its own body back.
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                send(ex, 200, type == null ? "text/plain" : type, body);
            } else if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            } else if (!notModified(ex, file.lastModified())) {
                byte[] data = Files.readAllBytes(file.toPath());
                if (path.endsWith(".mad")) data = withBaseUrl(ex, path, data);
                send(ex, 200, typeOf(file.getName()), data);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Answers 304 when the client's copy is current: its If-Modified-Since is not older than the
     * content, or its x-talvirix-revision is the content's revision. Sets Last-Modified otherwise.
     */
    private static boolean notModified(HttpExchange ex, long modified) throws IOException {
        long seconds = modified / 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        String revision = ex.getRequestHeaders().getFirst("x-talvirix-revision");
        ex.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
        boolean current = String.valueOf(seconds).equals(revision);
        try {
            current |= since != null && httpDate().parse(since).getTime() / 1000 >= seconds;
        } catch (java.text.ParseException e) {
        }
        if (current) send(ex, 304, null, null);
        return current;
    }

    /**
     * A block "dir/name.blk" holds every file under dir but .mad and .blk files, each as an item:
     * header lines (Content-Type, Content-Length, x-talvirix-path relative to dir), a blank line and
     * the data. The block id, its tag (id!priority^revision), the data length and the next URL
     * (the folder's index.mcd, opened once the block is in) go in the response headers.
     */
    private void sendBlock(HttpExchange ex, String path, File dir) throws IOException {
        if (dir == null || !dir.isDirectory()) {
            send(ex, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            return;
        }
        long modified = lastModified(dir);
        String id = path.substring(1);
        ex.getResponseHeaders().set("x-talvirix-block-id", id);
        ex.getResponseHeaders().set("x-talvirix-tag", id + "!1^" + (modified / 1000));
        if (new File(dir, "index.mcd").isFile()) ex.getResponseHeaders().set("x-talvirix-block-next-url", "index.mcd");
        if (notModified(ex, modified)) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long length = addItems(out, dir, "");
        ex.getResponseHeaders().set("x-talvirix-data-length", String.valueOf(length));
        send(ex, 200, "application/vnd.talvirix.blk", out.toByteArray());
    }

    private static long addItems(ByteArrayOutputStream out, File dir, String prefix) throws IOException {
        long length = 0;
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                length += addItems(out, files[i], prefix + name + "/");
            } else if (!name.endsWith(".mad") && !name.endsWith(".blk")) {
                byte[] data = Files.readAllBytes(files[i].toPath());
                out.write(("Content-Type: " + typeOf(name) + "\r\nContent-Length: " + data.length
                        + "\r\nx-talvirix-path: " + prefix + name + "\r\n\r\n").getBytes("UTF-8"));
                out.write(data);
                length += data.length;
            }
        }
        return length;
    }

    /** A descriptor with no mad-base-url gets its own folder's URL as base. */
    private static byte[] withBaseUrl(HttpExchange ex, String path, byte[] data) throws IOException {
        String text = new String(data, "ISO-8859-1");
        if (java.util.regex.Pattern.compile("(?im)^[ \t]*mad-base-url").matcher(text).find()) return data;
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
        String base = "http://" + host + path.substring(0, path.lastIndexOf('/') + 1);
        return (text + "\nmad-base-url: " + base + "\n").getBytes("ISO-8859-1");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Date", httpDate().format(new Date()));
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data == null ? -1 : data.length);
        if (data != null) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }

    /** The site's head revision: the newest modification time under root, in seconds. */
    private static long revision(File root) {
        return lastModified(root) / 1000;
    }

    private static long lastModified(File dir) {
        long max = dir.lastModified();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            max = Math.max(max, files[i].isDirectory() ? lastModified(files[i]) : files[i].lastModified());
        }
        return max;
    }

    private static final String[] TYPES = {
        "mcd", "application/vnd.talvirix.mcd", "mad", "application/vnd.talvirix.mad",
        "blk", "application/vnd.talvirix.blk", "mpr", "application/vnd.talvirix.mpr",
        "jst", "application/vnd.talvirix.jst", "mbf", "application/vnd.ydilo.multimedia-bitmap-font",
        "js", "application/javascript", "json", "application/json", "txt", "text/plain; charset=utf-8",
        "html", "text/html; charset=utf-8", "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg",
        "mp3", "audio/mpeg", "amr", "audio/amr", "wav", "audio/x-wav", "mpg", "video/mpeg", "3gp", "video/3gpp"
    };

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < TYPES.length; i += 2) {
            if (TYPES[i].equals(ext)) return TYPES[i + 1];
        }
        return "application/octet-stream";
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
