/*
 * Signals an input/output failure tied to the cache, adding nothing beyond IOException.
 */
package unnamed;

import java.io.IOException;

public final class CacheIOException
  extends IOException
{

  public CacheIOException()
  { /* do nothing */ }

  public CacheIOException(String message)
  {
    super(message);
  }
}
