/*
 * Turns a character stream into parser symbols one at a time, each tagged with the current line.
 * nextToken skips blanks and comments, then dispatches on the current character to number, string,
 * name or punctuator scanning. Keywords and punctuators share one lookup table built from two
 * parallel arrays: a name found there gets its token id, and any other name is an identifier. The
 * scanner keeps one character of lookahead in c, so every scanning routine must leave c on the
 * first character after its token.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The scanner of the script language: source text to the tokens of ScriptTokens. A character
 * that starts no token, an unclosed string or an unclosed comment is a lexical error, thrown as
 * java.lang.Error.
 */
public final class Lexer implements TokenSource, ScriptTokens {
	/**
	 * WORDS and IDS are parallel arrays, with WORDS[i] mapping to IDS[i], so both must keep the
	 * same length and order.
	 */
	private static final String[] WORDS = {"null", "undefined", "this", "new", "delete", "typeof", "void",
			"in", "var", "if", "else", "do", "while", "for", "continue", "break", "return", "switch", "case",
			"default", "try", "catch", "finally", "function",
			">>>=", "===", "!==", ">>>", "<<=", ">>=", "++", "--", "<<", ">>", "<=", ">=", "==", "!=", "&&",
			"||", "*=", "/=", "%=", "+=", "-=", "&=", "|=", "^=", "(", ")", "[", "]", "{", "}", ".", ",", ";",
			":", "?", "+", "-", "~", "!", "*", "/", "%", "<", ">", "&", "^", "|", "="};
	private static final int[] IDS = {NULL, UNDEFINED, THIS, NEW, DELETE, TYPEOF, VOID,
			IN, VAR, IF, ELSE, DO, WHILE, FOR, CONTINUE, BREAK, RETURN, SWITCH, CASE,
			DEFAULT, TRY, CATCH, FINALLY, FUNCTION,
			URSHIFTASSIGN, SEQ, SNE, URSHIFT, LSHIFTASSIGN, RSHIFTASSIGN, PLUSPLUS, MINUSMINUS, LSHIFT, RSHIFT,
			LE, GE, EQ, NE, ANDAND, OROR, MULASSIGN, DIVASSIGN, MODASSIGN, PLUSASSIGN, MINUSASSIGN, ANDASSIGN,
			ORASSIGN, XORASSIGN, LPAREN, RPAREN, LBRACKET, RBRACKET, LBRACE, RBRACE, DOT, COMMA, SEMI,
			COLON, QUESTION, PLUS, MINUS, TILDE, NOT, TIMES, DIVIDE, MOD, LT, GT, BITAND, BITXOR, BITOR, ASSIGN};
	/**
	 * Maps each keyword or punctuator to its token id as an Integer; name scanning and punctuator
	 * growth both look here.
	 */
	private static final Hashtable TOKENS = new Hashtable();

	static {
		for (int i = 0; i < WORDS.length; i++) {
			TOKENS.put(WORDS[i], new Integer(IDS[i]));
		}
	}

	private final Reader in;
	/** The current character, -1 at the end, -2 before the first read. */
	private int c = -2;
	/**
	 * Raised only in next() when stepping past '\n', so a lone '\r' does not advance it.
	 */
	private int line = 1;

	public Lexer(InputStream in) {
		this(new InputStreamReader(in));
	}

	public Lexer(Reader in) {
		this.in = in;
	}

	/**
	 * The line count rises when leaving a newline rather than on reading it, so a token that ends
	 * a line still reports that line.
	 */
	private void next() throws IOException {
		if (c == '\n') line++;
		c = in.read();
	}

	private static boolean isNamePart(int ch) {
		return ch == '_' || ch == '$' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
				|| (ch >= '0' && ch <= '9') || ch > 127;
	}

	private Error error(String what) {
		return new Error(what + " at line " + line);
	}

	public StackSymbol nextToken() throws IOException {
		// The first call performs the first read, so c holds -2 only until then.
		if (c == -2) next();
		String punctuator = null;
		for (;;) {
			if (c == -1) return new StackSymbol(EOF, line, null);
			// Control characters, space, non-breaking space and the byte-order mark all count as
			// blanks.
			if (c <= ' ' || c == 0xA0 || c == 0xFEFF) {
				next();
			} else if (c == '/') {
				next();
				if (c == '/') {
					while (c != -1 && c != '\n' && c != '\r') next();
				} else if (c == '*') {
					next();
					int last = 0;
					while (!(last == '*' && c == '/')) {
						if (c == -1) throw error("Unclosed comment");
						last = c;
						next();
					}
					next();
				} else {
					// A slash that starts no comment becomes the punctuator "/", which may still
					// grow to "/=" below; c already stands after it.
					punctuator = "/";
					break;
				}
			} else break;
		}
		StringBuffer text = new StringBuffer();
		// A dot followed by a digit starts a number such as ".5"; otherwise it is the punctuator
		// ".".
		if (punctuator == null && c == '.') {
			next();
			if (c < '0' || c > '9') punctuator = ".";
			else text.append('.');
		}
		// text is non-empty here only when it holds that leading dot.
		if (punctuator == null && (text.length() > 0 || (c >= '0' && c <= '9'))) {
			return number(text);
		}
		if (punctuator == null && (c == '"' || c == '\'')) {
			return new StackSymbol(STRING, line, string());
		}
		if (punctuator == null && isNamePart(c)) {
			while (isNamePart(c)) {
				text.append((char) c);
				next();
			}
			String name = text.toString();
			// true and false are BOOLEAN tokens carrying Boolean values, not names.
			if (name.equals("true") || name.equals("false")) {
				return new StackSymbol(BOOLEAN, line, name.equals("true") ? Boolean.TRUE : Boolean.FALSE);
			}
			Integer id = (Integer) TOKENS.get(name);
			return new StackSymbol(id == null ? IDENTIFIER : id.intValue(), line, name);
		}
		if (punctuator == null) {
			punctuator = String.valueOf((char) c);
			// Only a single character found in the table can start a punctuator.
			if (!TOKENS.containsKey(punctuator)) throw error("Unexpected character '" + punctuator + "'");
			next();
		}
		// The longest punctuator wins; every prefix of a punctuator is one too.
		while (c != -1 && TOKENS.containsKey(punctuator + (char) c)) {
			// Example: "<" then "<" gives "<<", then "=" gives "<<="; a further "=" would make
			// "<<==", which is not in the table, so the token stays "<<=".
			punctuator += (char) c;
			next();
		}
		return new StackSymbol(((Integer) TOKENS.get(punctuator)).intValue(), line, punctuator);
	}

	/**
	 * Integers become Long, and hexadecimal "0x1F" parses the digits after the prefix in base 16,
	 * giving 31.
	 */
	private StackSymbol number(StringBuffer text) throws IOException {
		boolean real = text.length() > 0;
		// A leading zero is consumed and then re-appended, so "012" reads as decimal 12.
		if (!real && c == '0') {
			next();
			if (c == 'x' || c == 'X') {
				next();
				while ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
					text.append((char) c);
					next();
				}
				return new StackSymbol(INTEGER, line, new Long(Long.parseLong(text.toString(), 16)));
			}
			text.append('0');
		}
		for (;;) {
			if (c >= '0' && c <= '9') {
				text.append((char) c);
			} else if (c == '.' && !real) {
				real = true;
				text.append('.');
			} else if (c == 'e' || c == 'E') {
				real = true;
				// After 'e' a sign is taken if present; otherwise the loop re-examines c without
				// consuming it, so in "1e5" the digit 5 is read next.
				text.append('e');
				next();
				if (c == '+' || c == '-') text.append((char) c);
				else continue;
			} else break;
			next();
		}
		String s = text.toString();
		try {
			if (!real) return new StackSymbol(INTEGER, line, new Long(Long.parseLong(s)));
			return new StackSymbol(FLOAT, line, Double.valueOf(s));
		} catch (NumberFormatException e) {
			// A decimal literal too long for a long, such as "99999999999999999999", falls back to
			// a FLOAT.
			if (!real) return new StackSymbol(FLOAT, line, Double.valueOf(s));
			throw error("Bad number " + s);
		}
	}

	/**
	 * Reads from the opening quote to the matching one, so the other quote kind may appear inside
	 * unescaped; a raw line break or the end of input is an error.
	 */
	private String string() throws IOException {
		int quote = c;
		StringBuffer text = new StringBuffer();
		next();
		while (c != quote) {
			if (c == -1 || c == '\n' || c == '\r') throw error("Unterminated string");
			int ch = c;
			if (c == '\\') {
				next();
				// An escape not listed below stands for the character itself, so \" and \\ give
				// the quote and the backslash.
				ch = c;
				switch (c) {
					case 'n': ch = '\n'; break;
					case 't': ch = '\t'; break;
					case 'r': ch = '\r'; break;
					case 'b': ch = '\b'; break;
					case 'f': ch = '\f'; break;
					case 'v': ch = 0x0B; break;
					case '0': ch = 0; break;
					case 'u':
					case 'x':
						ch = 0;
						for (int i = c == 'u' ? 4 : 2; i > 0; i--) {
							next();
							int digit = Character.digit((char) c, 16);
							if (digit < 0) throw error("Bad escape");
							ch = ch * 16 + digit;
						}
						break;
					// A backslash before a newline continues the string, and both characters are
					// dropped.
					case '\n':
						next();
						continue;
					case -1:
						throw error("Unterminated string");
				}
			}
			text.append((char) ch);
			next();
		}
		// Steps past the closing quote.
		next();
		return text.toString();
	}
}
