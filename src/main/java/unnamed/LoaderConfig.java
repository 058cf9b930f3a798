package unnamed;

import java.util.Hashtable;

/**
 * Represents Content Loader settings.
 */
public final class LoaderConfig {

    static int connectionCount;

    static String sessionCookie;

    static String cookieOrigin;

    /**
     * Represents the HTTP timeout for the first request.
     */
    static long httpFirstTimeout = 30000;

    /**
     * Represents the default HTTP timeout for requests.
     */
    static long httpDefaultTimeout = 10000;

    /**
     * Represents the maximum number of HTTP reconnections (redirections followed by one load).
     */
    static int httpMaxReconnections = 5;

    /**
     * Represents the maximum number of retries allowed if a connection fails.
     */
    static int httpMaxConnectRetries = 3;

    /**
     * Represents the period to wait between two consecutive HTTP retries.
     */
    static long httpConnectRetryInterval = 250;


    /**
     * Determines whether the Content-Length header is sent along with the HTTP request.
     */
    static boolean httpSendContentLength = true;

    /**
     * Defines the default size of the content loader buffer.
     */
    public static int defaultBufferSize = 8192;

    /**
     * The registered load handlers.
     */
    private static Hashtable handlers;

    /**
     * The registered aliases.
     */
    private static Hashtable aliases;


    static {
        handlers = new Hashtable();
        aliases = new Hashtable();
    }

    static {
        loadSettings();
    }

    /**
     * Loads default settings for the Content Loader.
     */
    private static void loadSettings() {
        AppConfig2 settings = AppConfig2.getInstance();
        if (settings.containsKey("load.httpFirstTimeout"))
            LoaderConfig.httpFirstTimeout = settings.getIntValue("load.httpFirstTimeout");
        if (settings.containsKey("load.httpDefaultTimeout"))
            LoaderConfig.httpDefaultTimeout = settings.getIntValue("load.httpDefaultTimeout");
        if (settings.containsKey("load.httpMaxReconnections"))
            LoaderConfig.httpMaxReconnections = settings.getIntValue("load.httpMaxReconnections");
        if (settings.containsKey("load.httpMaxConnectRetries"))
            LoaderConfig.httpMaxConnectRetries = settings.getIntValue("load.httpMaxConnectRetries");
        if (settings.containsKey("load.httpConnectRetryInterval"))
            LoaderConfig.httpConnectRetryInterval = settings.getLongValue("load.httpConnectRetryInterval");
        if (settings.containsKey("load.httpSendContentLength"))
            LoaderConfig.httpSendContentLength = settings.getBoolean("load.httpSendContentLength");
        if (settings.containsKey("load.defaultBufferSize"))
            LoaderConfig.defaultBufferSize = settings.getIntValue("load.defaultBufferSize");
        // Register load handlers
        new ImageHandler().register();
        new TextLoader().register();
        new MediaTypeRegistrar().register();
        new MprReaderFactory().register();
        ContentLoader2 handler = null;
        int i = 0;
        String className;
        // Handlers are read from load.handler0, load.handler1 and so on until the first missing
        // index; a gap ends the list. A class that fails to load or instantiate is skipped
        // silently.
        while ((className = settings.getString("load.handler" + i)) != null) {
            try {
                handler = (ContentLoader2) Class.forName(className).newInstance();
                handler.register();
            } catch (Exception ignored) {}
            i++;
        }
    }

    /**
     * Creates a new load request.
     */
    public static ContentLoader newRequest(final String url) {
        return new ContentLoader(url);
    }

    /**
     * Creates a new asynchronous load request with a listener.
     */
    public static ContentLoader newListenedRequest(final String url, final LoadListener event) {
        ContentLoader l = new ContentLoader(url);
        l.setListener(event);
        // Requests with a listener are marked async; plain newRequest leaves async at its default.
        l.async = true;
        return l;
    }


    /**
     * Registers a content load handler.
     *
     * @param mimeType The mime type to link it to.
     * @param handler  The content load handler for the specified mime type.
     */
    public static void registerHandler(final String mimeType, final ContentLoader2 handler) {
        // A later registration for the same MIME type replaces the earlier one.
        handlers.put(mimeType, handler);
    }


    /**
     * Registers a group of aliases for a specified mime type.
     *
     * @param mimeType The mime type which to register the aliases for.
     * @param aliases  An array of aliases.
     */
    public static void registerAliases(final String mimeType, final String[] aliases) {
        for (int i = 0; i < aliases.length; i++)
            LoaderConfig.aliases.put(aliases[i], mimeType);
    }


    /**
     * Finds the mime type handler for a Content.
     *
     * @param resource The url resource.
     * @return The handler responsible for loading the resource.
     */
    public static ContentLoader2 findHandler(final String resource, String type) {
        if (type == null) if ((type = MimeUtil.extensionOf(resource)) != null) {
            type = (String) aliases.get(type);
        }
        if (type == null) return null;
        // Parameters after ';' are stripped: "text/plain; charset=UTF-8" becomes "text/plain". A
        // ';' in first position is kept.
        if (type.indexOf(';') > 0)
            type = type.substring(0, type.indexOf(';')).trim();
        return (ContentLoader2) handlers.get(type);
    }

}
