/*
 * Callback interface that is handed the player and an integer event type.
 */
package unnamed;

public interface Callback {
	void handle(VideoPlayer player, int eventType);
}
