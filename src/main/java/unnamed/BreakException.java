package unnamed;

/**
 * Thrown by break to leave the nearest loop or switch; its subclass ContinueException is continue.
 */
public class BreakException extends RuntimeException {
}
