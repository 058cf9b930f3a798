/*
 * Base for an item in a document library: it holds the item's id, source and MIME type, gets its
 * data and passes the result to the subclass through onDataLoaded. load fetches the data through a
 * ContentLoader, while storeData takes bytes already in hand, parses them with the handler found
 * for the URL and type, and may cache them. Registered StateListener objects hear state 0 from
 * notifyLoaded, 1 after a reload and 2 on dispose. Scripts can read id, src, type, cache and
 * library, may assign only src, which reloads the entry, and may call reload.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class LibraryEntry
  implements ScriptValue
{
  public String entryId;
  public String source;
  public String mimeType;
  public boolean cacheable;
  Library library;
  /**
   * Created on the first addListener and dropped by dispose.
   */
  private Vector listeners; //StateListener (lazy initialized)

  private static final String[] entryProperties =
    { "id", "library", "src", "type", "cache", "embed", "reload" };
  
  /**
   * Shared by all entries; storeData is what writes into it.
   */
  private static CacheManager cacheStore = CacheManager.getInstance();

  public LibraryEntry(Library owner)
  {
    library = owner;
  }

  public String toString()
  {
    return getClass().getName() + "(" + entryId + ")";
  }

  public final void load(String baseUrl)
    throws IOException
  {
    // A relative source resolves against baseUrl, so it follows the owning document's location.
    String url = UrlResolver.resolve(source, baseUrl);
    ContentLoader loader = LoaderConfig.newRequest(url);
    applyHeaders(loader);
    loader.start();
    // In this branch the result goes to onDataLoaded, and the response's content type is used only
    // when no MIME type was set.
    if (loader.isRunning()) {
      onDataLoaded(loader.getResult());
      if (mimeType == null)
        mimeType = loader.getContentType();
      loader.reset();
    } else {
      // The error is read before reset; LoadException and IOException pass through as they are,
      // any other error is wrapped in a LoadException, and with no error the call just returns.
      Throwable error = loader.getError();
      loader.reset();
      if (error != null) {
        if (error instanceof LoadException)
          throw (LoadException)error;
        if (error instanceof IOException)
          throw (IOException)error;
        throw new LoadException("Error de carga: "+error.getMessage(), error);
      }
    }
  }

  /**
   * Non-cacheable entries ask for fresh content; this method is not final, so subclasses may add
   * headers.
   */
  void applyHeaders(ContentLoader loader)
  {
    if (!cacheable)
      loader.setRequestHeader("Cache-Control", "no-cache");
  }

  private void reload()
    throws ScriptException
  {
    try {
      // Listeners get state 1 only after a load that did not throw; an IOException becomes a
      // ScriptException naming this entry.
      load(library.document.baseUrl);
      notifyListeners((short) 1);
    } catch (IOException x) {
      throw new ScriptException("Could not reload " + this + ".", x);
    }
  }

  public final void storeData(byte[] data, String baseUrl)
    throws IOException
  {
    /* saves the resource data by passing it to the parser plug-in
     * and the cache module. */
    String url = (source == null) ? null : UrlResolver.resolve(source, baseUrl);
    ContentLoader2 parser = LoaderConfig.findHandler(url, mimeType);
    // With no handler for the URL and type, the raw byte array itself goes to onDataLoaded.
    Object value = (parser == null) ? (Object)data
                                    : parser.parse(new ByteArrayInputStream(data),
                                                   null);
    onDataLoaded(value);
    /* add the resource to the cache, if necessary */
    if (url != null && cacheable) {
      // Only entries with a source that are cacheable are cached; a CacheException is dropped, so
      // the data already delivered still stands.
      try {
        cacheStore.storeResource(url, mimeType, null, null, data, true);
      } catch (CacheException cx) { }
    }
  }

  void notifyLoaded()
  {
    notifyListeners((short) 0);
  }

  public abstract boolean isLoaded();

  protected abstract void onDataLoaded(Object value);

  public void dispose()
  {
    // Id and source are cleared before listeners hear state 2, and the listener list is discarded
    // afterwards.
    entryId = null;
    source = null;
    notifyListeners((short) 2);
    if (listeners != null) {
      listeners.removeAllElements();
      listeners = null;
    }
  }

  public final void addListener(StateListener listener)
  {
    if (listeners == null)
      listeners = new Vector();
    listeners.addElement(listener);
  }

  public final void removeListener(StateListener listener)
  {
    listeners.removeElement(listener);
  }

  private void notifyListeners(short event)
  {
    if (listeners != null) {
      StateListener[] values;
      int i = 0;
      // Listeners are copied into an array under the vector's lock and called after it is
      // released, so a listener may add or remove listeners while being notified.
      synchronized (listeners) {
        Enumeration en = listeners.elements();
        int count = listeners.size();
        values = new StateListener[count];
        for (; i < count; ++i) {
          values[i] = (StateListener)en.nextElement();
        }
      }
      for (i = 0; i < values.length; ++i)
        values[i].onStateChanged(event);
    }
  }

  // -- ScriptValue implementation --

  public final boolean toBoolean()
  {
    return true;
  }

  public String toStringValue()
  {
    return "[LibEntry {id: " + entryId + "}]";
  }

  public final double toNumber()
  {
    return Double.NaN;
  }

  public final int toInt()
  {
    return 0;
  }

  /**
   * Names other than these five return Java null rather than an undefined value.
   */
  public ScriptValue get(String name)
  {
    if (name.equals("id"))
      return new StringValue(entryId);
    if (name.equals("src"))
      return new StringValue(source);
    if (name.equals("type"))
      return new StringValue(mimeType);
    if (name.equals("cache"))
      return (cacheable) ? ScriptValue.trueValue
                         : ScriptValue.falseValue;
    if (name.equals("library"))
      return library;
    return null;
  }

  public final void deleteProperty(String name)
  { /* do nothing */ }

  public final void put(String name, ScriptValue value)
    throws ScriptException
  {
    // Only src is writable: assigning it reloads at once from the library document's base URL; the
    // other known names raise error 10, and unknown names raise 12.
    if (name.equals("id"))
      throw new ScriptException((short) 10,
                                "Cannot change the " + name
                                + " of a library entry");
    if (name.equals("src")) {
      source = value.toStringValue();
      reload();
      return;
    }
    if (name.equals("type"))
      throw new ScriptException((short) 10,
                                "Cannot change the " + name
                                + " of a library entry");
    if (name.equals("library"))
      throw new ScriptException((short) 10,
                                "Cannot change the " + name
                                + " of a library entry");
    if (name.equals("cache"))
      throw new ScriptException((short) 10,
                                "Cannot set the property " + name
                                + " of a library entry");
    throw new ScriptException((short) 12,
                              name + ScriptException.messageFor(12));
  }

  public final ScriptValue invoke(String name, ScriptValue[] params,
                                  Scope scope)
    throws ScriptException
  {
    // reload returns null to the script; any other method name raises error 14.
    if ("reload".equals(name)) {
      reload();
      return null;
    }
    throw new ScriptException((short) 14,
                              name + ": " + ScriptException.messageFor(14));
  }

  public final Enumeration propertyNames()
  {
    return new PropertyEnumeration(entryProperties);
  }
}
