package unnamed;

import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

/**
 * The LR driver state handed to the reduce actions.
 */
public abstract class ParserState extends lr_parser {

	protected ParserState(SymbolFactory factory) {
		super(factory);
	}

	/**
	 * Ends the parse; called by the action of the start production.
	 */
	public final void finish() {
		// Stops the LR loop after the current reduce, so parse() returns.
		done_parsing();
	}
}
