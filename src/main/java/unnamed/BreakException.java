package unnamed;

/**
 * Thrown by break to leave the nearest loop or switch; its subclass ScriptGlobal is continue.
 */
public class BreakException extends RuntimeException {
}
