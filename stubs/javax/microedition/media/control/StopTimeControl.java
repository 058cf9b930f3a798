package javax.microedition.media.control;

/**
 * Stand-in for the JSR-135 StopTimeControl, which MicroEmulator 2.0.4 does not have: only the
 * member the player calls.
 */
public interface StopTimeControl extends javax.microedition.media.Control {
	void setStopTime(long time);
}
