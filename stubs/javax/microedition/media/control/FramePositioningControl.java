package javax.microedition.media.control;

/**
 * Stand-in for the JSR-135 FramePositioningControl, which MicroEmulator 2.0.4 does not have: only
 * the members the player calls.
 */
public interface FramePositioningControl extends javax.microedition.media.Control {
	int mapTimeToFrame(long time);

	int seek(int frame);

	long mapFrameToTime(int frame);
}
