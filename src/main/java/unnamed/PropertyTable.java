package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A string table read from the properties format, standing in for java.util.Properties, which
 * CLDC lacks: "#" and "!" comments, "=", ":" or blank separators, backslash escapes (unicode
 * ones too) and line continuation. The text is read as ISO-8859-1.
 */
public class PropertyTable extends Hashtable {

    public String getProperty(String key) {
        return (String) get(key);
    }

    public synchronized void load(InputStream in) throws IOException {
        StringBuffer key = new StringBuffer(), value = new StringBuffer();
        int c = in.read();
        while (c >= 0) {
            while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') c = in.read();
            // "#" and "!" start a comment only at the start of an entry; elsewhere they are
            // ordinary characters.
            if (c == '#' || c == '!') {
                while (c >= 0 && c != '\n' && c != '\r') c = in.read();
                continue;
            }
            if (c < 0) break;
            key.setLength(0);
            value.setLength(0);
            StringBuffer sb = key;
            while (c >= 0 && c != '\n' && c != '\r') {
                // Only the first separator ends the key: "a=b=c" gives key "a" and value "b=c",
                // and "a = b" reads as "a=b".
                if (sb == key && (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f')) {
                    // The key ends at the first separator; blanks around it and one '=' or ':' are
                    // skipped.
                    while (c == ' ' || c == '\t' || c == '\f') c = in.read();
                    if (c == '=' || c == ':') {
                        c = in.read();
                        while (c == ' ' || c == '\t' || c == '\f') c = in.read();
                    }
                    sb = value;
                    continue;
                }
                if (c == '\\') {
                    c = in.read();
                    if (c == '\r' || c == '\n') {
                        // Line continuation: the next line's leading blanks are dropped.
                        if (c == '\r' && (c = in.read()) != '\n' && c != ' ' && c != '\t') continue;
                        while ((c = in.read()) == ' ' || c == '\t' || c == '\f') {}
                        continue;
                    }
                    if (c == 'u') {
                        int u = 0;
                        for (int i = 0; i < 4; i++) u = (u << 4) + Character.digit((char) in.read(), 16);
                        c = u;
                    } else if (c == 'n') c = '\n';
                    else if (c == 'r') c = '\r';
                    else if (c == 't') c = '\t';
                    else if (c == 'f') c = '\f';
                    else if (c < 0) break;
                }
                // Escaped separators land here as well, because the key test above saw only the
                // backslash.
                sb.append((char) c);
                c = in.read();
            }
            // A later duplicate key replaces the earlier one, and a line with no separator gets an
            // empty value.
            put(key.toString(), value.toString());
        }
    }
}
