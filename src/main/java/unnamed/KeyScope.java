package unnamed;

import java.util.Enumeration;

/**
 * The script global "KeyEvent": the KEY_* names of KeyCode.getKeyNames, each read as a key code
 * (the device's code for the game keys UP to GAME_D) or, for the last three, a key event type.
 */
public final class KeyScope extends BaseScriptObject {
	/**
	 * Entry i belongs to name i of KeyCode.getKeyNames, so both must keep the same order and
	 * length.
	 */
	private static final int[] VALUES = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35, 1, 5, 6, 2, 8, 9, 10, 11, 12,
		KeyCodes.SOFTKEY_LEFT, KeyCodes.SOFTKEY_RIGHT, KeyCodes.CANCEL, KeyCodes.BACK, KeyCodes.CLEAR, KeyCodes.MENU, 1, 3, 2};

	public ScriptValue get(String name) {
		String[] names = KeyCode.getKeyNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				PlayerCanvas player = PlayerCanvas.getInstance();
				// Indexes 12 to 20 go through the player's getKeyCode when a player exists;
				// without one the table value is returned.
				return new NumberValue(i >= 12 && i <= 20 && player != null ? player.getKeyCode(VALUES[i]) : VALUES[i]);
			}
		}
		return null;
	}

	public Enumeration propertyNames() {
		return new PropertyEnumeration(KeyCode.getKeyNames());
	}

	public String toStringValue() {
		return "[KeyEvent]";
	}
}
