/*
 * Script event that pairs an event type with a key code, and matchesKey requires both values to be
 * equal. It also exposes a fixed list of key names and a shared default KeyScope value.
 */
package unnamed;

public final class KeyCode extends ScriptEvent implements Task {
	private final static String[] KEY_NAMES = {"KEY_NUM1", "KEY_NUM2", "KEY_NUM3", "KEY_NUM4", "KEY_NUM5", "KEY_NUM6", "KEY_NUM7", "KEY_NUM8", "KEY_NUM9", "KEY_NUM0", "KEY_STAR", "KEY_POUND", "KEY_UP", "KEY_RIGHT", "KEY_DOWN", "KEY_LEFT", "KEY_FIRE", "KEY_GAME_A", "KEY_GAME_B", "KEY_GAME_C", "KEY_GAME_D", "KEY_LEFT_SK", "KEY_RIGHT_SK", "KEY_CANCEL", "KEY_BACK", "KEY_CLEAR", "KEY_MENU", "KEY_DOWN", "KEY_REPEATED", "KEY_UP"};
	public int eventType;
	public int keyCode;
	public static ScriptValue defaultValue = new KeyScope();

	public KeyCode(int eventType, int keyCode) {
		this.eventType = eventType;
		this.keyCode = keyCode;
	}

	public final boolean matchesKey(int eventType, int keyCode) {
		if (this.keyCode == keyCode && this.eventType == eventType) return true;
		return false;
	}

	/**
	 * Returns the array itself, so every caller shares the same instance.
	 */
	static String[] getKeyNames() { return KEY_NAMES; }
}
