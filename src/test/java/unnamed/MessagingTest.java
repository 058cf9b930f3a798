/*
 * Runs scripts that send SMS, set alarms and make XMLHttpRequests, and checks what arrives at the
 * phone side or at a local HTTP server. The class setup installs stubs.Phone, an empty RMS, a
 * do-nothing MIDlet and the cache configuration, then starts one server for all tests. Before each
 * test a fresh global object gets "base", the server's root URL, and run evaluates scripts in a
 * new scope under it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * SMS, push, alarms and XMLHttpRequest from script, on the stand-ins of the phone's SMS network and
 * push registry (stubs.Phone) and an HTTP server on this machine.
 */
public class MessagingTest {
	private static HttpServer server;
	private final ScriptEngine js = ScriptEngine.getInstance();
	private ScriptObject global;

	@BeforeClass
	public static void phone() throws Exception {
		new stubs.Phone().registerImplementation(null);
		RmsFixture.install(0);
		// AppConfig2 needs a MIDlet; this one's lifecycle methods do nothing.
		AppConfig2.getInstance().midlet = new MIDlet() {
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean unconditional) {}
		};
		CacheManager.getInstance().configure();
		// Answers "METHOD body" with the X-Test request header echoed as X-Echo.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			StringBuilder body = new StringBuilder(ex.getRequestMethod() + " ");
			for (int c; (c = in.read()) >= 0;) body.append((char) c);
			byte[] out = body.toString().getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "text/plain");
			if (ex.getRequestHeaders().getFirst("X-Test") != null)
				ex.getResponseHeaders().add("X-Echo", ex.getRequestHeaders().getFirst("X-Test"));
			// The exact length is sent before the body is written, so the client knows where the
			// body ends.
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		// A new global per test keeps script variables such as x, y and states from leaking
		// between tests.
		global = new ScriptObject();
		global.put("base", new StringValue("http://localhost:" + server.getAddress().getPort() + "/"));
		js.setContext(global);
	}

	private ScriptValue run(String script) throws ScriptException {
		return js.evaluateWithBlock(script, js.createScope());
	}

	private void await(String condition) throws Exception {
		// Polls with the global object as "this", up to 100 times at 50 ms, then fails.
		PlayerFixture.await(null, condition);
	}

	@Test
	public void smsSentFromScriptArrives() throws Exception {
		// The inbox is opened before the send, so receive blocks until the message is there.
		MessageConnection inbox = (MessageConnection) Connector.open("sms://:16601");
		try {
			run("Message.send('5550123', 16601, 'hello')");
			TextMessage message = (TextMessage) inbox.receive();
			assertEquals("hello", message.getPayloadText());
			assertEquals("sms://5550123", message.getAddress());
		} finally {
			inbox.close();
		}
		try {
			// This call lacks the port argument and must raise a ScriptException; reaching fail()
			// means it did not.
			run("Message.send('', 'to nobody')");
			fail();
		} catch (ScriptException expected) {
		}
	}

	@Test
	public void alarmIsSetCheckedAndDeleted() throws Exception {
		long time = System.currentTimeMillis() + 3600000L;
		// setAlarm returns 0 here. checkAlarm returns the set time twice, so reading does not
		// clear it. deleteAlarm returns that time, and a later check gives 0.
		assertEquals(0, (long) run("AlarmRegistry.setAlarm(" + time + ")").toNumber());
		assertEquals(time, (long) run("AlarmRegistry.checkAlarm()").toNumber());
		assertEquals(time, (long) run("AlarmRegistry.checkAlarm()").toNumber());
		assertEquals(time, (long) run("AlarmRegistry.deleteAlarm()").toNumber());
		assertEquals(0, (long) run("AlarmRegistry.checkAlarm()").toNumber());
		try {
			// An alarm at 1000 ms after the epoch lies in the past and must fail with error code
			// 21.
			run("AlarmRegistry.setAlarm(1000)");
			fail();
		} catch (ScriptException e) {
			assertEquals(21, e.getErrorCode());
		}
	}

	@Test
	public void xmlHttpRequestGetAndPost() throws Exception {
		// Synchronous open, so send returns only after the exchange. The handler appends each
		// readyState, giving "1234", and a GET has no body, so the server answers "GET ".
		run("states = ''; x = new XMLHttpRequest(); x.onreadystatechange = function() { states += x.readyState; };"
				+ " x.open('GET', base + 'hello', false); x.send();");
		assertEquals("1234 200 GET ", run("states + ' ' + x.status + ' ' + x.responseText").toStringValue());
		run("y = new XMLHttpRequest(); y.open('POST', base + 'echo'); y.setRequestHeader('X-Test', 'abc'); y.send('a=1');");
		// The POST is asynchronous, so the test polls until readyState reaches 4 before reading
		// the response.
		await("y.readyState == 4");
		assertEquals("POST a=1 abc", run("y.responseText + ' ' + y.getResponseHeader('X-Echo')").toStringValue());
		// A relative URL is resolved against the calling page's base.
		Document page = new ClipParser().parseDocument(new ByteArrayInputStream("<clip-doc/>".getBytes()),
				run("base + 'dir/page.mcd'").toStringValue());
		// Evaluated with the page as "this", so 'data.txt' resolves to base + "dir/data.txt". The
		// server answers every path, so the 200 shows the request reached it.
		assertEquals("200 GET ", js.evaluateWithBlock("z = new XMLHttpRequest(); z.open('GET', 'data.txt', false); z.send();"
				+ " z.status + ' ' + z.responseText;", page).toStringValue());
	}
}
