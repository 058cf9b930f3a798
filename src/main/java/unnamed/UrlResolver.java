package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * URL helpers of the loader: resolving against a base, encoding, content-type parameters, and
 * reading a stream to its end.
 */
public final class UrlResolver {
    private static final String URI_CHARS = ";,/?:@&=+$-_.!~*'()#";

    /**
     * Resolves a URL against a base URL (http(s) or resource://). A URL with its own scheme, or a
     * null base, is returned as it is.
     */
    public static String resolve(String url, String base) {
        if (url == null || base == null || schemeEnd(url) > 0) {
            return url;
        }
        int start = base.indexOf("://");
        // Without "://", the origin is everything before the first '/', '?' or '#'.
        start = start < 0 ? 0 : start + 3;
        int pathStart = indexOfAny(base, "/?#", start);
        String origin = base.substring(0, pathStart);
        String path;
        if (url.startsWith("//")) {
            return base.substring(0, schemeEnd(base) + 1) + url;
        } else if (url.startsWith("/")) {
            path = url;
        } else if (url.startsWith("?") || url.startsWith("#")) {
            return base.substring(0, indexOfAny(base, url.startsWith("?") ? "?#" : "#", pathStart)) + url;
        } else {
            path = getBasePath(base).substring(pathStart);
            path = (path.length() == 0 ? "/" : path) + url;
        }
        // Dot segments of the path are removed; the query and fragment are kept as they are.
        int end = indexOfAny(path, "?#", 0);
        StringBuffer out = new StringBuffer(origin);
        // Each segment starts at a '/' and runs to the next one or to the query.
        for (int i = 0, j; i < end; i = j) {
            j = indexOfAny(path, "/", i + 1);
            j = j > end ? end : j;
            String seg = path.substring(i, j);
            if (seg.equals("/..")) {
                // "/.." removes the last segment without cutting into the origin: "/a/b/../c"
                // becomes "/a/c".
                out.setLength(Math.max(origin.length(), out.toString().lastIndexOf('/')));
            } else if (!seg.equals("/.")) {
                out.append(seg);
            }
            if (j == end && (seg.equals("/..") || seg.equals("/."))) {
                out.append('/');
            }
        }
        return out.append(path.substring(end)).toString();
    }

    /**
     * Percent-encodes a URI the way the script function encodeURI does, as UTF-8.
     */
    public static String encodeUri(String uri) {
        StringBuffer sb = new StringBuffer();
        byte[] b = new Utf8Bytes(uri).bytes;
        for (int i = 0; i < b.length; i++) {
            // Bytes are masked to 0 to 255; every byte of a multibyte character is escaped, so "é"
            // becomes "%C3%A9" and a space becomes "%20".
            int c = b[i] & 0xff;
            if (c < 128 && (Character.isDigit((char) c) || Character.toLowerCase((char) c) >= 'a'
                    && Character.toLowerCase((char) c) <= 'z' || URI_CHARS.indexOf(c) >= 0)) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the "encoding" parameter of a content type, else its "charset" parameter, or null.
     */
    public static String extractCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        String lower = contentType.toLowerCase();
        // ";encoding=" must follow a semicolon directly, while "charset=" matches anywhere. 10 and
        // 8 are the lengths of these keys.
        int i = lower.indexOf(";encoding=");
        if (i >= 0) {
            i += 10;
        } else if ((i = lower.indexOf("charset=")) >= 0) {
            i += 8;
        } else {
            return null;
        }
        // Indices found in the lowercased copy are used on the original, so the value keeps its
        // case.
        int end = contentType.indexOf(';', i);
        String value = contentType.substring(i, end < 0 ? contentType.length() : end).trim();
        // "\"utf-8\"" becomes utf-8; the length check keeps a lone quote from being stripped.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
            value = value.substring(1, value.length() - 1);
        }
        return value.length() == 0 ? null : value;
    }

    /**
     * Returns the directory of a URL with its trailing '/', without query or fragment.
     */
    public static String getBasePath(String url) {
        String path = url.substring(0, indexOfAny(url, "?#", 0));
        int slash = path.lastIndexOf('/');
        return slash < 0 || slash == path.indexOf("://") + 2 ? path + "/" : path.substring(0, slash + 1);
    }

    /**
     * Returns the directory of a URL, with its dot segments removed.
     */
    public static String normalize(String uri) {
        return resolve(".", uri);
    }

    /**
     * Deflates a request body (zlib format).
     */
    public static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflateOutputStream z = new DeflateOutputStream(out, -1);
        z.write(data, 0, data.length);
        z.close();
        return out.toByteArray();
    }

    /**
     * Reads a stream to its end.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // A read that returns 0 also ends the loop, as does -1.
        for (int n; (n = in.read(b, 0, b.length)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads a stream to its end as UTF-8 text.
     */
    public static String readText(InputStream in) throws IOException {
        return new String(readAll(in), "UTF-8");
    }

    private static int schemeEnd(String url) {
        int colon = url.indexOf(':');
        // A colon at index 0 or after a path character is not a scheme: "a/b:c" has none.
        return colon > 0 && colon < indexOfAny(url, "/?#", 0) ? colon : -1;
    }

    private static int indexOfAny(String s, String chars, int from) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return s.length();
    }
}
