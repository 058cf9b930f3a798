package unnamed;

/**
 * Key codes of the keys that have no MIDP constant. Soft keys and clear are the codes that
 * MicroEmulator's default device sends; its device has no cancel, back or menu key, so those
 * get codes that it never sends.
 */
public final class KeyCodes {
	public static final int SOFTKEY_LEFT = -6;
	public static final int SOFTKEY_RIGHT = -7;
	public static final int CLEAR = -8;
	public static final int CANCEL = -9;
	public static final int BACK = -11;
	public static final int MENU = -12;

	/**
	 * The digit of a number key, or -1 for any other key.
	 */
	public static int toDigit(int keyCode) {
		// Only keys '0' to '9' give a digit: code 55 ('7') gives 7, and SOFTKEY_LEFT gives -1.
		return keyCode >= '0' && keyCode <= '9' ? keyCode - '0' : -1;
	}
}
