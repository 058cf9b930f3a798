package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator 2.0.4 does not have: only the members
 * the player calls. MicroEmulator's players never hand one out.
 */
public interface VideoControl extends javax.microedition.media.Control {
	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayLocation(int x, int y);

	int getDisplayX();

	int getDisplayY();

	int getDisplayWidth();

	int getDisplayHeight();

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;
}
