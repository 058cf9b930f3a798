package unnamed;

import java.util.Stack;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * The script parser: the LR tables generated from src/main/cup/script.cup (ScriptTables), the
 * reduce actions of ParseActions and the tokens of a Lexer. Lexical errors leave parse() as
 * java.lang.Error, syntax errors as Exception.
 */
public final class Parser extends ParserState {
	private final TokenSource lexer;
	private final ParseActions actions = new ParseActions(this);

	public Parser(TokenSource lexer) {
		super(new StackSymbolFactory());
		this.lexer = lexer;
	}

	public final StackSymbolFactory getFactory() {
		return (StackSymbolFactory) getSymbolFactory();
	}

	/**
	 * The program root built by the last parse.
	 */
	public final Expression getRoot() {
		return (Expression) actions.getFactory().getRoot();
	}

	public short[][] production_table() { return ScriptTables._production_table; }
	public short[][] action_table() { return ScriptTables._action_table; }
	public short[][] reduce_table() { return ScriptTables._reduce_table; }
	public int start_state() { return 0; }
	public int start_production() { return 0; }
	public int EOF_sym() { return ScriptTokens.EOF; }
	public int error_sym() { return ScriptTokens.error; }
	public Class getSymbolContainer() { return ScriptTokens.class; }

	/**
	 * Empty, because the reduce actions live in ParseActions, not in this class.
	 */
	protected void init_actions() {
	}

	public Symbol do_action(int action, lr_parser parser, Stack stack, int top) throws Exception {
		return actions.performAction(action, this, stack, top);
	}

	public Symbol scan() throws Exception {
		return lexer.nextToken();
	}

	/**
	 * Left empty, so errors recovered through the tables print nothing.
	 */
	public void syntax_error(Symbol token) {
	}

	public void unrecovered_syntax_error(Symbol token) throws Exception {
		// Thrown as Exception, so ScriptEngine.parse reports it as code 2. A token with no value,
		// such as end of input, is named by its symbol.
		throw new Exception("Syntax error at line " + token.left + ": "
				+ (token.value != null ? token.value : symbl_name_from_id(token.sym)));
	}
}
