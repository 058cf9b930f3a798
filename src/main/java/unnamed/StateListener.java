package unnamed;

/**
 *  Listener interface for receiving notifications about a
 *  resource's state changes.
 */
public interface StateListener
{

  /**
   * This method is called when the tracked resource has changed
   * its state.
   *
   * @param state is the new state.
   */
  void onStateChanged(short state);

}
