package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import com.talvirix.mda.TalvirixAction;

/**
 * Keys and touches on src/test/resources/input/keys.mcd, sent to PlayerCanvas's key and pointer
 * methods with the codes of MicroEmulator's device; the main loop does not run, so each step
 * hands the queued input to the page as the loop does.
 */
public class InputTest {
	private static final int UP = -1, DOWN = -2, FIRE = -5;
	private PlayerCanvas player;

	@Before
	public void setUp() throws Exception {
		final J2SEInputMethod im = new J2SEInputMethod();
		final J2SEFontManager fm = new J2SEFontManager();
		final DeviceDisplay[] dd = new DeviceDisplay[1];
		final DisplayComponent screen = new DisplayComponent() {
			public void addDisplayRepaintListener(DisplayRepaintListener l) { }
			public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
			public MutableImage getDisplayImage() { return null; }
			public void repaintRequest(int x, int y, int w, int h) { }
		};
		EmulatorContext ctx = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd[0]; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String n) { return InputTest.class.getResourceAsStream(n); }
			public boolean platformRequest(String u) { return false; }
		};
		dd[0] = new J2SEDeviceDisplay(ctx);
		DeviceFactory.setDevice(DeviceImpl.create(ctx, getClass().getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		final RecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return rms; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return InputTest.class.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
		player = (PlayerCanvas) field(TalvirixAction.class, "host").get(new TalvirixAction());
		field(PlayerCanvas.class, "instance").set(null, player);
		field(PlayerCanvas.class, "running").set(player, Boolean.TRUE);
		player.history = new History(player);
		player.navigate("resource:///input/keys.mcd", null, 1);
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** What the main loop does with the queued input each frame. */
	private void flush() throws Exception {
		Method m = PlayerCanvas.class.getDeclaredMethod("flushInputs", new Class[0]);
		m.setAccessible(true);
		synchronized (Document.LOCK) {
			m.invoke(player, new Object[0]);
		}
	}

	private void key(int code) throws Exception {
		player.keyPressed(code);
		player.keyReleased(code);
		flush();
	}

	private Document page() {
		return player.getCurrentDocument();
	}

	private String focusedId() {
		UiElement e = player.getFocusHistory().current;
		return e == null ? null : e.id;
	}

	private String var(String name) {
		ScriptValue v = page().get(name);
		return v == null ? null : v.toStringValue();
	}

	private ScriptValue run(String script) throws Exception {
		return ScriptEngine.getInstance().evaluateWithBlock(script, page());
	}

	@Test
	public void arrowKeysMoveTheFocusAndFireOpensALink() throws Exception {
		assertEquals("a", focusedId());
		key(DOWN);
		key(DOWN);
		assertEquals("up", focusedId());
		key(UP);
		assertEquals("b", focusedId());
		key(FIRE);
		for (int i = 0; i < 100 && !"two".equals(page().name); i++) Thread.sleep(50);
		assertEquals("two", page().name);
	}

	@Test
	public void keyActionsRunAndFalseKeepsTheDefault() throws Exception {
		key('5');
		assertEquals("53", var("five"));
		run("player.focus('stop')");
		run("document.block = 1");
		key(FIRE);
		assertNull(var("fired"));
		run("document.block = 0");
		key(FIRE);
		assertEquals("stop", var("fired"));
	}

	@Test
	public void fireActsOnPressOrOnReleaseWithActionOnFireUp() throws Exception {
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
		assertTrue(run("player.focus('down')").toBoolean());
		run("player.nextFocus()");
		assertEquals("stop", focusedId());
		run("player.prevFocus()");
		assertEquals("down", focusedId());
		assertFalse(run("player.linkFocus()").toBoolean());
		run("player.fireKeyEvent(KeyEvent.KEY_NUM5)");
		run("player.fireKeyEvent(KeyEvent.KEY_DOWN)");
		flush();
		assertEquals("53", var("five"));
		assertEquals("stop", focusedId());
	}

	@Test
	public void touchPressesReleasesDragsAndScrolls() throws Exception {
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
		player.pointerPressed(105, 5);
		player.pointerDragged(115, 10);
		flush();
		assertEquals(110, drag.explicitX);
		assertEquals(5, drag.explicitY);

		ClipElement list = (ClipElement) page().findById("list");
		UiElement viewport = (UiElement) list.getChildren(false).elementAt(0);
		int y = viewport.computedY;
		player.pointerPressed(110, 50);
		player.pointerDragged(110, 30);
		flush();
		assertEquals(y - 20, viewport.computedY);
	}

	@Test
	public void textInputMultiTapModesMaxLengthAndHandlers() throws Exception {
		run("player.focus('t')");
		TextInputElement t = (TextInputElement) page().findById("t");
		assertTrue(t.get("editing").toBoolean());
		key('2');
		key('2');
		key('3');
		assertEquals("B", var("changed"));
		assertEquals("51", var("down"));
		key('*');
		key('4');
		key('5');
		assertEquals("Bd4", t.get("value").toStringValue());
		assertEquals("123", t.get("inputMode").toStringValue());
		key(DOWN);
		assertEquals("pin", focusedId());
		assertEquals("Bd4", var("changed"));
	}

	@Test
	public void echoCharAndPatternsShapeTheShownText() throws Exception {
		run("player.focus('pin')");
		TextInputElement pin = (TextInputElement) page().findById("pin");
		run("pin.value = '1234'");
		assertEquals("*****", pin.text);
		pin.put("echoChar", ScriptValue.undefinedValue);
		assertEquals("12-34", pin.text);
	}

	@Test
	public void nativeEditorWritesTheTextBackOnOk() throws Exception {
		run("player.focus('nat')");
		TextInputElement nat = (TextInputElement) page().findById("nat");
		key(FIRE);
		InputBox box = (InputBox) field(TextInputElement.class, "textBox").get(nat);
		assertSame(box, shown(box));
		box.setString("hello");
		box.commandAction(box.okCommand, box);
		assertEquals("hello", nat.get("value").toStringValue());
		assertFalse(nat.get("editing").toBoolean());
		assertSame(player, shown(player));
	}

	/** MicroEmulator shows a screen on its event thread. */
	private Displayable shown(Displayable expected) throws Exception {
		Display display = Display.getDisplay(player.action);
		for (int i = 0; i < 100 && display.getCurrent() != expected; i++) Thread.sleep(20);
		return display.getCurrent();
	}
}
