package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull reader of the markup files, handed on to kXML 2. Node types: 1 end of document,
 * 2 start tag, 3 end tag, 4 text; text made only of white space between tags is skipped, and an
 * empty tag gives a start and an end tag.
 */
public final class MarkupReader {
	private KXmlParser parser = new KXmlParser();
	private Reader reader;
	private InputStream stream;
	private boolean closed;

	public final void open(Reader in) throws MarkupException {
		reader = in;
		try {
			parser.setInput(in);
		} catch (XmlPullParserException e) {
			// Passing this puts the parser's position into the message.
			throw new MarkupException(null, this, e);
		}
	}

	public final void open(InputStream in, String encoding) throws MarkupException {
		stream = in;
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new MarkupException(null, this, e);
		}
	}

	/** Moves to the next node and gives its type. */
	public final int next() throws IOException, MarkupException {
		try {
			int type;
			while ((type = parser.next()) == XmlPullParser.TEXT && parser.isWhitespace());
			return type;
		} catch (XmlPullParserException e) {
			throw new MarkupException(null, this, e);
		}
	}

	/** Type of the current node, without moving. */
	public final int peek() throws MarkupException {
		try {
			// After close this reports END_DOCUMENT without asking the parser.
			return closed ? XmlPullParser.END_DOCUMENT : parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new MarkupException(null, this, e);
		}
	}

	public final String name() {
		return parser.getName();
	}

	public final String text() {
		return parser.getText();
	}

	public final String attribute(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}

	/** Checks that the current node has the given type and, where not null, namespace and name. */
	public final void expect(int type, String namespace, String name) throws IOException, MarkupException {
		try {
			if (closed) {
				// When closed, only END_DOCUMENT passes; namespace and name are not checked.
				if (type != XmlPullParser.END_DOCUMENT) throw new MarkupException("expected " + type + ", reader closed", this, null);
				return;
			}
			// A null namespace or name matches any, as XmlPullParser.require defines.
			parser.require(type, namespace, name);
		} catch (XmlPullParserException e) {
			throw new MarkupException(null, this, e);
		}
	}

	/** Closes the input; the reader then stands at the end of the document. */
	public final void close() throws IOException {
		// If closing the reader throws, the stream stays open and closed stays false.
		if (reader != null) reader.close();
		if (stream != null) stream.close();
		reader = null;
		stream = null;
		closed = true;
	}

	/**
	 * Line and column, e.g. "12:5".
	 */
	public final String getPosition() {
		return parser.getLineNumber() + ":" + parser.getColumnNumber();
	}
}
