package unnamed;

/**
 * The script "message" object (and the Message global): send(number, [port,] text) sends a text
 * message through SmsSender and waits until it is sent.
 */
public final class MessageBox extends ScriptObject {

	public final ScriptValue invoke(String name, ScriptValue[] params, Scope scope) throws ScriptException {
		if (!"send".equals(name))
			return super.invoke(name, params, scope);
		if (params.length < 2)
			throw new ScriptException((short) 3, name + ": " + ScriptException.messageFor(3));
		// With two arguments the port is -1; with more, params[1] is the port and the last one is
		// the text.
		SmsSender sender = new SmsSender(params[0].toStringValue(),
				params.length > 2 ? params[1].toInt() : -1, params[params.length - 1].toStringValue());
		// Started while holding the lock, so the sender cannot notify before this waits.
		synchronized (sender) {
			sender.worker.start();
			try {
				sender.wait();
			} catch (InterruptedException e) {
				throw new ScriptException(e);
			}
		}
		// The error field is read only after the wait; a SecurityException maps to code 15.
		if (sender.error instanceof SecurityException)
			throw new ScriptException((short) 15);
		if (sender.error != null)
			throw new ScriptException(sender.error);
		return ScriptValue.trueValue;
	}

	public final String toStringValue() {
		return "[Message]";
	}
}
