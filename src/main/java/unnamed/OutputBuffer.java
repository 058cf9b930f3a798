/*
 * Lets scripts append text to an in-memory byte buffer through a write call, encoding it with the
 * given charset or the platform default, and decodes it back with the same charset in toString.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Script access point for writing to a byte buffer.
 */
public final class OutputBuffer extends BaseScriptObject {
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private OutputStreamWriter writer;

    private String encoding;

    OutputBuffer() {
        writer = new OutputStreamWriter(buffer);
    }

    OutputBuffer(String encoding) throws UnsupportedEncodingException {
        writer = new OutputStreamWriter(buffer, encoding);
        this.encoding = encoding;
    }

    public final ScriptValue invoke(String name, ScriptValue[] args, Scope scope) {
        if ("write".equals(name) && args.length > 0) {
            try {
                writer.write(args[0].toStringValue());
                // Flushing after every write keeps the buffer current for toString; write failures
                // are dropped, and any other call or a write with no arguments does nothing and
                // returns null.
                writer.flush();
            } catch (IOException e) {}
        }
        return null;
    }

    /**
     * The bytes are decoded with the encoding the writer used.
     */
    public final String toString() {
        try {
            return encoding == null ? buffer.toString() : new String(buffer.toByteArray(), encoding);
        } catch (UnsupportedEncodingException e) {
            return buffer.toString();
        }
    }
}
