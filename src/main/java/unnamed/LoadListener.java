package unnamed;

/**
 * Receives every state change of a {@link ContentLoader}, while the loader's monitor is held.
 */
public interface LoadListener {
    /**
     * Avoid blocking here: the loader's monitor stays held meanwhile.
     */
    void onStateChanged(ContentLoader loader);
}
