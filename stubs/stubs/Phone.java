/*
 * Stand-in for the phone's SMS network and push registry, which MicroEmulator lacks (its sms://
 * connection is null and its PushRegistry.registerAlarm always throws). A message sent to
 * sms://number:port is delivered on this machine to the server connection sms://:port (the phone
 * sends to itself, so the sender's address is the number it was sent to); a message without a port
 * goes to no application. The push registry lists the server connections (with waiting messages when
 * asked for available ones) and keeps one alarm time per MIDlet. When the MIDlet is destroyed its
 * server connections close, but their ports stay registered: messages wait for the next run that
 * opens them. MicroEmulator loads it with "--impl stubs.Phone"; a test calls
 * new Phone().registerImplementation(null).
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.microedition.io.PushRegistryDelegate;

public final class Phone implements ImplementationInitialization, ConnectorDelegate, PushRegistryDelegate {

	/** Server connections by port. */
	private static final Hashtable ports = new Hashtable();
	/** Alarm times by MIDlet class name. */
	private static final Hashtable alarms = new Hashtable();

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
		ImplFactory.register(PushRegistryDelegate.class, this);
	}

	public void notifyMIDletStart() {
	}

	/** The MIDlet's hold on its server connections ends; their ports stay registered, with their messages. */
	public void notifyMIDletDestroyed() {
		for (Enumeration e = ports.elements(); e.hasMoreElements();)
			((Sms) e.nextElement()).release();
	}

	public Connection open(String name) throws IOException {
		return open(name, Connector.READ_WRITE, false);
	}

	public Connection open(String name, int mode) throws IOException {
		return open(name, mode, false);
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		String address = name.substring("sms://".length());
		int colon = address.lastIndexOf(':');
		String number = colon < 0 ? address : address.substring(0, colon);
		int port = colon < 0 ? -1 : Integer.parseInt(address.substring(colon + 1));
		if (number.length() > 0)
			return new Sms(number, port);
		Sms old = (Sms) ports.get(new Integer(port));
		if (old != null && !old.closed)
			throw new IOException("Port " + port + " is in use");
		Sms server = new Sms(null, port);
		if (old != null)
			server.inbox.addAll(old.inbox);
		ports.put(new Integer(port), server);
		return server;
	}

	public DataInputStream openDataInputStream(String name) throws IOException {
		throw new IOException("No stream on " + name);
	}

	public DataOutputStream openDataOutputStream(String name) throws IOException {
		throw new IOException("No stream on " + name);
	}

	public InputStream openInputStream(String name) throws IOException {
		throw new IOException("No stream on " + name);
	}

	public OutputStream openOutputStream(String name) throws IOException {
		throw new IOException("No stream on " + name);
	}

	/**
	 * Registers nothing for launch, unlike the MIDP push registry; listConnections reports open
	 * server ports instead.
	 */
	public void registerConnection(String connection, String midlet, String filter) {
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public String[] listConnections(boolean available) {
		Vector list = new Vector();
		for (Enumeration e = ports.elements(); e.hasMoreElements();) {
			Sms server = (Sms) e.nextElement();
			if (!available || server.inbox.size() > 0)
				list.addElement("sms://:" + server.port);
		}
		String[] names = new String[list.size()];
		list.copyInto(names);
		return names;
	}

	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}

	/** Keeps the time (0 removes it) and returns the one it replaces, 0 when there was none. */
	public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
		// Launches nothing at that time, unlike the MIDP push registry, which starts the MIDlet
		// then.
		Long previous = (Long) (time == 0 ? alarms.remove(midlet) : alarms.put(midlet, new Long(time)));
		return previous == null ? 0 : previous.longValue();
	}

	/** One end of an SMS connection: a client (number set) or the server on a port. */
	static final class Sms implements MessageConnection {
		final String number;
		final int port;
		final Vector inbox = new Vector();
		private MessageListener listener;
		private boolean closed;

		Sms(String number, int port) {
			this.number = number;
			this.port = port;
		}

		public Message newMessage(String type) {
			return newMessage(type, number == null ? null : "sms://" + number + (port < 0 ? "" : ":" + port));
		}

		public Message newMessage(String type, String address) {
			// WMA also makes binary messages; this stub makes only text ones.
			if (!TEXT_MESSAGE.equals(type))
				throw new IllegalArgumentException("Only text messages: " + type);
			Text message = new Text();
			message.setAddress(address);
			return message;
		}

		public int numberOfSegments(Message message) {
			String text = ((Text) message).getPayloadText();
			// A flat 160 characters per segment; WMA counts fewer per segment once a message needs
			// several, and fewer again for text outside the GSM alphabet.
			return text == null ? 1 : (text.length() + 159) / 160;
		}

		public void send(Message message) throws IOException {
			if (closed)
				throw new IOException("Connection closed");
			String to = message.getAddress();
			if (to == null || !to.startsWith("sms://"))
				throw new IllegalArgumentException("Bad address " + to);
			to = to.substring("sms://".length());
			int colon = to.lastIndexOf(':');
			Sms server = colon < 0 ? null : (Sms) ports.get(new Integer(to.substring(colon + 1)));
			if (server == null)
				return;
			Text copy = new Text();
			copy.setAddress("sms://" + to.substring(0, colon));
			copy.setPayloadText(((Text) message).getPayloadText());
			server.deliver(copy);
		}

		private void deliver(Text message) {
			MessageListener target;
			synchronized (this) {
				inbox.addElement(message);
				notifyAll();
				target = listener;
			}
			if (target != null)
				target.notifyIncomingMessage(this);
		}

		public synchronized Message receive() throws IOException {
			while (inbox.isEmpty() && !closed) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new java.io.InterruptedIOException();
				}
			}
			if (closed)
				throw new IOException("Connection closed");
			Message message = (Message) inbox.firstElement();
			inbox.removeElementAt(0);
			return message;
		}

		public synchronized void setMessageListener(MessageListener listener) throws IOException {
			if (number != null)
				throw new IOException("Not a server connection");
			this.listener = listener;
			for (int i = inbox.size(); listener != null && i > 0; i--)
				listener.notifyIncomingMessage(this);
		}

		public synchronized void close() {
			if (number == null && !closed)
				ports.remove(new Integer(port));
			release();
		}

		synchronized void release() {
			closed = true;
			listener = null;
			notifyAll();
		}
	}

	static final class Text implements TextMessage {
		private String address;
		private String text;
		private final Date time = new Date();

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return time;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
