package unnamed;

/**
 * Opaque link from a cached resource to the place where its store keeps it.
 */
public interface Engine {
}
