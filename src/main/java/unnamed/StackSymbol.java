package unnamed;

import java_cup.runtime.Symbol;

/**
 * A symbol on the parser stack: a token from the Lexer or a reduced nonterminal with its node.
 */
public class StackSymbol extends Symbol {

	public StackSymbol(int id, Symbol left, Symbol right, Object value) {
		super(id, left, right, value);
	}

	/**
	 * A token on one line: its left and right positions are both that line.
	 */
	public StackSymbol(int id, int line, Object value) {
		super(id, line, line, value);
	}

	public StackSymbol(int id, Object value) {
		super(id, value);
	}
}
