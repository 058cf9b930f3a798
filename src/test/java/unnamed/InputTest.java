/*
 * Runs keys.mcd with the player's main loop running, through PlayerFixture.start with a JAD whose
 * homeURL is that page. Key and pointer events enter through PlayerCanvas's methods and queue in
 * pendingInputs. flush waits up to 200 × 10 ms for the queue to empty, then takes the player's
 * monitor and Document.LOCK in turn; the main loop holds both while dispatching, so after flush
 * the last event has been handled. Assertions read the focus scope, page variables and element
 * fields, and tearDown stops the app after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Keys and touches on src/test/resources/input/keys.mcd, sent to PlayerCanvas's key and pointer
 * methods with the codes of MicroEmulator's device while the player's main loop runs.
 */
public class InputTest {
	/**
	 * MicroEmulator's codes for the up, down and fire keys; digit keys are sent as their
	 * characters, e.g. '5'.
	 */
	private static final int UP = -1, DOWN = -2, FIRE = -5;
	private PlayerFixture app;
	private PlayerCanvas player;

	@Before
	public void setUp() throws Exception {
		Hashtable jad = new Hashtable();
		jad.put("homeURL", "resource:///input/keys.mcd");
		// Starts the app with the main loop, then waits until page keys is shown.
		app = PlayerFixture.start(jad);
		player = app.player;
		app.waitForPage("keys");
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	/** Waits until the main loop has dispatched the queued input (it holds both locks meanwhile). */
	private void flush() throws Exception {
		// The player's pending input queue, read from its field through PlayerFixture.field.
		Vector queue = (Vector) PlayerFixture.field(player, "pendingInputs");
		for (int i = 0; i < 200 && queue.size() > 0; i++) Thread.sleep(10);
		synchronized (player) {
			synchronized (Document.LOCK) {
			}
		}
	}

	private void key(int code) throws Exception {
		// A full press and release, as a device sends them, followed by a flush so the handlers
		// have run.
		player.keyPressed(code);
		player.keyReleased(code);
		flush();
	}

	private Document page() {
		return player.getCurrentDocument();
	}

	private String focusedId() {
		// No element may have focus, which gives null.
		UiElement e = player.getFocusScope().current;
		return e == null ? null : e.id;
	}

	private String var(String name) {
		ScriptValue v = page().get(name);
		return v == null ? null : v.toStringValue();
	}

	private ScriptValue run(String script) throws Exception {
		return app.run(script);
	}

	@Test
	public void arrowKeysMoveTheFocusAndFireOpensALink() throws Exception {
		// Focus starts on a, and two DOWN presses reach up, which shows the order a, b, up; UP
		// then returns to b.
		assertEquals("a", focusedId());
		key(DOWN);
		key(DOWN);
		assertEquals("up", focusedId());
		key(UP);
		assertEquals("b", focusedId());
		key(FIRE);
		assertEquals("two", app.waitForPage("two").name);
	}

	@Test
	public void keyActionsRunAndFalseKeepsTheDefault() throws Exception {
		// The handler stores the pressed key's code: '5' is 53.
		key('5');
		assertEquals("53", var("five"));
		run("player.focus('stop')");
		// While document.block is 1, FIRE on stop leaves fired unset; once it is 0, FIRE sets it
		// to "stop".
		run("document.block = 1");
		key(FIRE);
		assertNull(var("fired"));
		run("document.block = 0");
		key(FIRE);
		assertEquals("stop", var("fired"));
	}

	@Test
	public void fireActsOnPressOrOnReleaseWithActionOnFireUp() throws Exception {
		// On a the press alone fires the action. On up the press does nothing, and only the
		// release sets fired to "up".
		player.keyPressed(FIRE);
		flush();
		assertEquals("a", var("fired"));
		run("player.focus('up')");
		player.keyPressed(FIRE);
		flush();
		assertEquals("a", var("fired"));
		player.keyReleased(FIRE);
		flush();
		assertEquals("up", var("fired"));
	}

	@Test
	public void playerFocusNextPrevAndFireKeyEvent() throws Exception {
		// focus returns true on success, while linkFocus returns false here.
		assertTrue(run("player.focus('down')").toBoolean());
		run("player.nextFocus()");
		assertEquals("stop", focusedId());
		run("player.prevFocus()");
		assertEquals("down", focusedId());
		assertFalse(run("player.linkFocus()").toBoolean());
		// fireKeyEvent queues like a real key, so flush is needed; KEY_NUM5 gives 53, and KEY_DOWN
		// moves focus from down to stop.
		run("player.fireKeyEvent(KeyEvent.KEY_NUM5)");
		run("player.fireKeyEvent(KeyEvent.KEY_DOWN)");
		flush();
		assertEquals("53", var("five"));
		assertEquals("stop", focusedId());
	}

	@Test
	public void touchPressesReleasesDragsAndScrolls() throws Exception {
		// A touch on a fires only on release; on down it fires and focuses at the press.
		player.pointerPressed(5, 5);
		flush();
		assertNull(var("fired"));
		player.pointerReleased(5, 5);
		flush();
		assertEquals("a", var("fired"));
		assertEquals("5", var("touched"));
		player.pointerPressed(5, 65);
		flush();
		assertEquals("down", var("fired"));
		assertEquals("down", focusedId());

		UiElement drag = page().findById("drag");
		// Dragging from (105, 5) to (115, 10) moves the element by +10, +5 and leaves it at (110,
		// 5).
		player.pointerPressed(105, 5);
		player.pointerDragged(115, 10);
		flush();
		assertEquals(110, drag.explicitX);
		assertEquals(5, drag.explicitY);

		ClipElement list = (ClipElement) page().findById("list");
		UiElement viewport = (UiElement) list.getChildren(false).elementAt(0);
		int y = viewport.computedY;
		// An upward drag of 20 pixels inside the list scrolls its viewport up by the same 20.
		player.pointerPressed(110, 50);
		player.pointerDragged(110, 30);
		flush();
		assertEquals(y - 20, viewport.computedY);
	}

	@Test
	public void textInputMultiTapModesMaxLengthAndHandlers() throws Exception {
		// Focusing the text input puts it straight into editing.
		run("player.focus('t')");
		TextInputElement t = (TextInputElement) page().findById("t");
		assertTrue(t.get("editing").toBoolean());
		key('2');
		key('2');
		key('3');
		assertEquals("B", var("changed"));
		// down records the last key's code: '3' is 51.
		assertEquals("51", var("down"));
		key('*');
		key('4');
		key('5');
		assertEquals("Bd4", t.get("value").toStringValue());
		assertEquals("123", t.get("inputMode").toStringValue());
		// Leaving the field moves focus to pin and reports the final value through the change
		// handler.
		key(DOWN);
		assertEquals("pin", focusedId());
		assertEquals("Bd4", var("changed"));
		assertEquals("window-top-left", run("t.style.inputmodeIndicatorPositioning").toStringValue());
		// with the input-mode indicator hidden, typing past the box still scrolls the caret into sight
		run("player.focus('t'); t.maxLength = 15");
		// Types the 12 digits 1 to 9 and then 1 to 3; a negative leftOffset means the text was
		// shifted left to keep the caret in view.
		for (int i = 0; i < 12; i++) key('1' + i % 9);
		assertTrue(t.leftOffset < 0);
	}

	@Test
	public void echoCharAndPatternsShapeTheShownText() throws Exception {
		run("player.focus('pin')");
		TextInputElement pin = (TextInputElement) page().findById("pin");
		run("pin.value = '1234'");
		// With the echo character set, the shown text "12-34" has five characters, the pattern's
		// dash included, so four digits show as five stars.
		assertEquals("*****", pin.text);
		pin.put("echoChar", ScriptValue.nullValue);
		assertEquals("12-34", pin.text);
	}

	@Test
	public void nativeEditorWritesTheTextBackOnOk() throws Exception {
		run("player.focus('nat')");
		TextInputElement nat = (TextInputElement) page().findById("nat");
		// FIRE on nat opens the native editor, which the fixture waits to become the current
		// screen. OK writes the text back, ends editing and returns the screen to the player.
		key(FIRE);
		InputBox box = (InputBox) PlayerFixture.field(nat, "textBox");
		app.waitFor(box);
		assertSame(box, app.current());
		box.setString("hello");
		box.commandAction(box.okCommand, box);
		assertEquals("hello", nat.get("value").toStringValue());
		assertFalse(nat.get("editing").toBoolean());
		app.waitFor(player);
		assertSame(player, app.current());
	}
}
