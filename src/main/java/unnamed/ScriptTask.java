package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

final class ScriptTask extends TimerTask {
	private Scope context;
	private Expression root;
	private TimerTable table;
	private Integer id;

	/**
	 * Parser exceptions become code 2 and JVM errors become code 1. The text is encoded with the
	 * platform default charset; its last statement may leave out the semicolon. A one-shot task
	 * has the id of its timer, which it cancels and drops from table once it has run.
	 */
	public ScriptTask(TimerTable table, String code, Scope scope, Integer id) throws ScriptException {
		this.context = scope;
		this.table = table;
		this.id = id;
		Lexer reader = new Lexer(new ByteArrayInputStream(ScriptEngine.complete(code).getBytes()));
		this.root = ScriptEngine.parse(reader);
	}

	public final void run() {
		// Failures are discarded so a thrown error cannot cancel the timer thread.
		try { root.evaluate(context); } catch (Throwable pe) {}
		Timer timer = id == null ? null : (Timer) table.timers.remove(id);
		if (timer != null) timer.cancel();
	}
}
