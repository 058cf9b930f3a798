package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The phone's own editor for a text-input with native="true". OK writes the text back into the
 * element, ends its editing and returns to the player.
 */
public final class InputBox extends TextBox implements CommandListener {
	TextInputElement owner;
	DisplayManager callback;
	Command okCommand = new Command("OK", Command.OK, 1);

	public InputBox(TextInputElement owner, String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		this.owner = owner;
		addCommand(okCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Without a callback the command does nothing and the box stays shown.
		if (command == okCommand && callback != null) {
			// The element changes under Document.lock, like every other page change.
			synchronized (Document.lock) {
				String text = getString();
				// Unchanged text is neither written back nor marked dirty.
				if (!text.equals(owner.value)) {
					TextInputElement.setTextSilently(owner, text, false);
					TextInputElement.setDirty(owner, true);
					owner.setText(text);
				}
				// Editing ends whether or not the text changed.
				owner.setEditing(false);
			}
			// The player is shown again only after the lock is released.
			callback.setCurrent(owner.document.canvas);
		}
	}
}
