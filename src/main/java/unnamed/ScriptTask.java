package unnamed;

import java.io.ByteArrayInputStream;
import java.util.TimerTask;

final class ScriptTask extends TimerTask {
	private Scope context;
	private Expression root;

	/**
	 * Parser exceptions become code 2 and JVM errors become code 1. The text is encoded with the
	 * platform default charset; its last statement may leave out the semicolon.
	 */
	public ScriptTask(NameTable nt, String code, Scope scope) throws ScriptException {
		this.context = scope;
		Lexer reader = new Lexer(new ByteArrayInputStream(ScriptEngine.complete(code).getBytes()));
		this.root = ScriptEngine.parse(reader);
	}

	public final void run() {
		// Failures are discarded so a thrown error cannot cancel the timer thread.
		try { root.evaluate(context); } catch (Throwable pe) {}
	}
}
