package unnamed;

import java.io.ByteArrayInputStream;
import java.io.Reader;

/**
 * Runs scripts: parses them and evaluates them in scopes whose global object is the context (the
 * player's WindowScope once it is set). Also holds the libraries the script names reach.
 */
public final class ScriptEngine {
	public static final GlobalFunctions BASIC_LIBRARY = new GlobalFunctions();
	public static final MathObject MATH_LIBRARY = new MathObject();
	/** "Message", the SMS object. */
	public static final ScriptValue SMS_LIBRARY = new MessageBox();
	/** "AlarmRegistry". */
	public static final ScriptValue TIMER_LIBRARY = new AlarmRegisterer();
	public static final TimerTable TIMERS = new TimerTable();

	private static ScriptEngine instance;
	/**
	 * An empty object until setContext, so scopes made earlier see a plain empty global.
	 */
	private ScriptValue context = new ScriptObject();

	private ScriptEngine() {
	}

	public static synchronized ScriptEngine getInstance() {
		if (instance == null) instance = new ScriptEngine();
		return instance;
	}

	/**
	 * Sets the global object of the scopes made from now on.
	 */
	public final void setContext(ScriptValue context) {
		// Scopes made before this keep the old global, because createScope reads context when
		// called.
		this.context = context;
	}

	public final ScopeChain createScope() {
		return createScope(null);
	}

	/**
	 * A root scope over the global object, with thisObj as "this" (the global object when null).
	 * The scripts of a page (thisObj its Document or one of its elements) keep their variables
	 * and functions in that page, and find them there first: the page is not the current
	 * document yet while it loads, and a frame's page never is.
	 */
	public final ScopeChain createScope(final ScriptValue thisObj) {
		// Any other this-object, null included, gets the plain global scope.
		if (!(thisObj instanceof Document) && !(thisObj instanceof UiElement)) {
			return new ScopeChain(context, thisObj);
		}
		final ScriptValue global = context;
		return new ScopeChain(new BaseScriptObject() {
			private ScriptValue page() {
				return thisObj instanceof Document ? thisObj : ((UiElement) thisObj).getDocument();
			}

			public ScriptValue get(String name) {
				// With no page, or a name the page lacks, the global answers.
				ScriptValue page = page(), value = page == null ? null : page.get(name);
				return value != null ? value : global.get(name);
			}

			public void put(String name, ScriptValue value) throws ScriptException {
				(page() == null ? global : page()).put(name, value);
			}
		}, thisObj);
	}

	/**
	 * Runs the script in the scope and gives the value of its last statement.
	 */
	public final ScriptValue evaluateWithBlock(String script, Scope scope) throws ScriptException {
		// getBytes and the Lexer's InputStreamReader both use the platform default encoding.
		return run(parse(new Lexer(new ByteArrayInputStream(complete(script).getBytes()))), scope);
	}

	public final ScriptValue evaluateWithBlock(String script, ScriptValue thisObj) throws ScriptException {
		return evaluateWithBlock(script, createScope(thisObj));
	}

	public final ScriptValue execute(Reader script, Scope scope) throws ScriptException {
		return run(parse(new Lexer(script)), scope);
	}

	/**
	 * A function of the given body and parameter names, run with thisObj as "this".
	 */
	public final ScriptFunction createFunction(String body, String[] params, ScriptValue thisObj)
			throws ScriptException {
		Expression root = parse(new Lexer(new ByteArrayInputStream(complete(body).getBytes())));
		return new ScriptFunction(params, root, createScope(thisObj));
	}

	/**
	 * A last statement may leave out its semicolon, as in handler attributes, timers and new Function
	 * and as eval allows.
	 */
	static String complete(String script) {
		// "x = 1" becomes "x = 1\n;"; the newline keeps a trailing // comment from swallowing the
		// semicolon.
		return script.trim().endsWith(";") ? script : script + "\n;";
	}

	/**
	 * The program the lexer reads; a parse failure (Exception) is code 2, a lexical error (Error) code 1.
	 */
	static Expression parse(Lexer lexer) throws ScriptException {
		Parser parser = new Parser(lexer);
		try {
			parser.parse();
		} catch (Exception e) {
			throw new ScriptException((short) 2, e);
		} catch (Error e) {
			// Caught apart, because the Lexer throws java.lang.Error, which catch (Exception)
			// misses.
			throw new ScriptException((short) 1, e);
		}
		return parser.getRoot();
	}

	private static ScriptValue run(Expression root, Scope scope) throws ScriptException {
		try {
			return root.evaluate(scope);
		} catch (ValueException e) {
			// A top-level return ends the script with its value; an escaping break gives null.
			return e.value;
		} catch (BreakException e) {
			return null;
		} catch (RuntimeException e) {
			throw new ScriptException((short) 0, e);
		}
	}
}
