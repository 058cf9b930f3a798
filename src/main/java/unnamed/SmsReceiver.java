package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * The script "activator": listens for SMS on the port of MIDlet-Push-1. pushActivated tells whether
 * a message was waiting when the player started; each text message that arrives is handed to the
 * script handler onmessage(text, address).
 */
public final class SmsReceiver extends ScriptObject implements MessageListener, Runnable {
	public boolean pushActivated;
	public MessageConnection connection;
	public int port;

	public SmsReceiver(int port) {
		this.port = port;
	}

	public final ScriptValue get(String name) {
		if ("pushActivated".equals(name))
			return pushActivated ? ScriptValue.trueValue : ScriptValue.falseValue;
		if ("port".equals(name))
			return new NumberValue(port);
		return super.get(name);
	}

	/** The message is read on a thread of its own, not on the platform's callback thread. */
	public final void notifyIncomingMessage(MessageConnection source) {
		// Each notification starts a new thread, and each thread reads one message.
		new Thread(this).start();
	}

	public final void run() {
		try {
			// receive blocks until a message is there; a non-text message fails the cast and is
			// only printed.
			TextMessage message = (TextMessage) connection.receive();
			// The handler is looked up per message, so a script can replace it at any time; a
			// non-function drops the message.
			ScriptValue handler = properties.get("onmessage");
			if (handler instanceof ScriptFunction) {
				// Holds Document.lock while the handler runs, as XmlHttpRequest does for its
				// handler.
				synchronized (Document.lock) {
					((ScriptFunction) handler).invoke(new ScriptValue[] {
							new StringValue(message.getPayloadText()), new StringValue(message.getAddress()) }, this);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
