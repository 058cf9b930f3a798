/*
 * Subclass of BreakException that adds no fields or methods.
 */
package unnamed;

public final class ContinueException extends BreakException {
}
