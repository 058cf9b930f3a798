package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * <p>
 * Loads content from a {@code resource://} or HTTP(S) URI, either in the
 * calling thread or in its own thread, and parses it with a
 * {@link ContentLoader2}. When no parser is found for the content, the
 * {@link #getResult() result} is the raw content as a byte array.
 * Supports caching and respects Cache-Control directives.
 * </p>
 *
 * @see ContentLoader2
 */
public class ContentLoader implements Runnable {

    /**
     * Error code of a time out while loading.
     */
    public static final short ERROR_TIME_OUT = 3;

    /**
     * Initial state. No operation is in progress or no content was loaded yet.
     */
    public static final int STATE_NONE 					= 0x0;

    /**
     * The content is being loaded. The low byte holds the progress step
     * (see {@link #SUBSTATE_MASK}).
     */
    public static final int STATE_LOADING				= 0x100;

    /**
     * All data has been loaded and processed.
     */
    public static final int STATE_COMPLETED				= 0x200;

    /**
     * An IO error occurred or the content parser threw an exception. The
     * exception can be obtained by using the {@link #getError()} method.
     */
    public static final int STATE_ERROR					= 0x1000;

    /**
     * The loading operation was canceled by the client.
     */
    public static final int STATE_CANCELED				= 0x1100;

    /**
     * The loader has been cleared by calling the {@link #reset()} method.
     */
    public static final int STATE_RESETED				= 0x300;

    /**
     * Selects the main state.
     */
    public static final int STATE_MASK					= 0xff00;

    /**
     * Selects the progress step within the loading state: 1 started,
     * 2 opened, 3 reading the content, 4 content read.
     */
    public static final int SUBSTATE_MASK				= 0xff;

    private static CacheManager cache = CacheManager.getInstance();

	private int state = STATE_NONE;

    public String url;

    protected boolean async;

    public byte[] postData;

    private java.util.Hashtable attributes;

    private long timeout = 0;

    protected long contentLength;

    protected long bytesLoaded;

    private int percent;

    public String contentType;

    private String contentEncoding;

    /**
     * Last modified response header.
     */
    public String lastModified;

    /**
     * Tag response header.
     */
    public String etag;

    public Object result;

    /**
     * Content is stored for one or more of the following reasons: 1) resource
     * entry is to be cached, 2) result is requested as a binary content.
     */
    private byte[] cachedData;

    /**
     * A stream instance of the currently processed data.
     */
    private java.io.InputStream stream;

    private Throwable error;

    public ContentLoader2 handler;

    private LoadListener listener;

    /**
     * The cache entry found for the URI before loading, if any.
     */
    private CacheEntry cacheEntry;

    protected int bufferSize = LoaderConfig.defaultBufferSize;

    public int responseCode;

    private String responseMessage;

    private String method;

    private java.util.Hashtable requestHeaders;

    private java.util.Hashtable responseHeaders;

    private boolean firstAttempt;

    /**
     * Set when a redirection has led to another origin than the one
     * requested; the session cookie is then neither sent nor taken.
     */
    private boolean crossOrigin;

    private int attempts;

    private int redirects;

    /**
     * Thread running the operation in an asynchronous mode.
     */
    private Thread worker;

    /**
     * Creates a new instance with the specified {@link #getUrl() location}. The
     * instance is in the {@link #STATE_NONE} state. The default content handler
     * is to be selected by {@link LoaderConfig#findHandler(String,
     * String)}. Use the {@link #setHandler(ContentLoader2)} method to use any custom
     * handler prior to starting the operation.
     */
    public ContentLoader(String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URL can not be null");
        }
        this.url = uri;
    }

    public ContentLoader(String uri, LoadListener listener) {
        if (uri == null) {
            throw new IllegalArgumentException("URL can not be null");
        }
        this.url = uri;
        this.async = true;
        this.listener = listener;
    }

    /**
     * Starts loading without a request body.
     */
    public final void start() {
        startWithData(null);
    }

    public final synchronized void startWithData(byte[] data) {
        // Only a loader whose main state is STATE_NONE may start. After a completion, an error, a
        // cancel or a reset the main state is never zero again, so a finished or reset loader
        // cannot be started a second time.
        if ((state & STATE_MASK) != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + state + ")");
        }
        // The state is set to loading before the worker thread exists, so a second start call made
        // while this one is running fails the check above.
        state = STATE_LOADING;

        // A null argument keeps any body already assigned to the public postData field.
        if (data != null) {
            this.postData = data;
        }

        if (async) {
            // A new worker is only created when none is running. The thread then enters run(),
            // which performs the load.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this);
                worker.start();
            }
        } else {
            // In synchronous mode the whole load, including its listener callbacks, runs in the
            // caller's thread while this monitor is held.
            run();
        }
    }

    /**
     * Cancels the loading operation. Throws when the loader is not loading.
     */
    public final synchronized void cancel() throws ScriptIOException {
        // setState rejects a cancel unless the main state is loading, and throws ScriptIOException
        // in that case.
        setState(STATE_CANCELED, true);
    }

    /**
     * Moves the loader to the reset state and clears all of its data.
     */
    public final synchronized void reset() throws ScriptIOException {
        // The state change comes first, so the listener is notified while all fields are still
        // populated. The fields are cleared afterwards.
        setState(STATE_RESETED, true);

        // Removes a pending time-out task, so onTimeout does not fire on a reset loader.
        TaskScheduler.cancel(this);

        url = null;

        postData = null;

        if (attributes != null) {
            attributes.clear();
            attributes = null;
        }

        contentType = null;

        contentEncoding = null;

        lastModified = null;

        etag = null;

        result = null;

        cachedData = null;

        error = null;

        handler = null;

        listener = null;

        // The cached entry's fields are cleared in place rather than only dropping the reference.
        if (this.cacheEntry != null) {
            CacheEntry ce = this.cacheEntry;

            ce.uri = null;

            ce.type = null;

            ce.date = null;

            ce.data = null;

            if (ce.tag != null) {
                ce.tag.reset();
                ce.tag = null;
            }
            this.cacheEntry = null;
        }

        responseMessage = null;

        method = null;

        if (requestHeaders != null) {
            requestHeaders.clear();
            requestHeaders = null;
        }

        if (responseHeaders != null) {
            responseHeaders.clear();
            responseHeaders = null;
        }

        crossOrigin = false;

        worker = null;
    }

    /**
     * Called by the task scheduler on a time out; fails the operation
     * when it is still loading.
     */
    final synchronized void onTimeout() throws ScriptIOException {
        // A time out that arrives after completion, cancellation or an error does nothing.
        if ((state & STATE_MASK) == STATE_LOADING) {
            error = new ScriptIOException("Time out loading: " + url,
                    ERROR_TIME_OUT);
            // ERROR is accepted from any state, so this transition cannot be rejected.
            setState(STATE_ERROR, true);
        }
    }

    /**
     * Sets the state of the operation and notifies the {@linkplain
     * LoadListener listener}. Throws when the state change is not allowed.
     */
    public final synchronized void setState(int state, boolean force) throws ScriptIOException {
        // Only the main state bits are compared. The progress step in the low byte does not affect
        // whether a transition is allowed.
        final int st = STATE_MASK & this.state;

        final int newst = STATE_MASK & state;

        // Allowed transitions are: into loading from none or from loading (progress steps); into
        // completed or canceled only from loading; into error or reset from any state.
        boolean change = (newst == STATE_LOADING
                && (st == STATE_NONE || st == STATE_LOADING)) ||

                (newst == STATE_COMPLETED && st == STATE_LOADING) ||

                (newst == STATE_CANCELED && st == STATE_LOADING) ||

                (newst == STATE_ERROR) ||

                (newst == STATE_RESETED);

        if (!change) {
            throw new ScriptIOException("State change not allowed", (short) 2);
        }

        // Example: 512 bytes loaded of a 2048-byte content gives 25 percent. When contentLength is
        // zero or negative (length unknown), the previous percent is kept.
        if ((newst == STATE_LOADING || newst == STATE_COMPLETED)
                && contentLength > 0) {
            percent = (int) ((bytesLoaded * 100) / contentLength);
        }

        this.state = state;

        // Interrupting the worker stops a sleeping retry or a blocking read. Clearing the field
        // lets a later start create a fresh thread.
        if (newst == STATE_CANCELED || newst == STATE_ERROR) {
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
                worker = null;
            }
        }
        // Listeners are called while this monitor is held, and from whichever thread changed the
        // state.
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onStateChanged(this);
        }
    }

    /**
     * Loads the content from a resource or over HTTP(S).
     */
    private void load() throws IOException {
        // The returned time is discarded.
        System.currentTimeMillis();

        notifyListener();

        if (url.startsWith("resource://")) {
            final String path = url.substring("resource://".length());

            try {
                setState(STATE_LOADING | 1, true);

                InputStream resource = ResourceLoader.getInstance().openResource(
                        getClass(), path);

                if (resource == null) {
                    throw new ScriptIOException("Resource not found: " + url,
                            (short) 2);
                }

                // available() serves as the content length here, so percent is only as accurate as
                // the resource stream's report.
                contentLength = resource.available();

                setState(STATE_LOADING | 2, true);

                stream = new BufferedInput(this, resource);

                setState(STATE_LOADING | 3, true);

                processStream(stream, false);

                setState(STATE_LOADING | 4, true);
            } finally {
                // This closes whatever stream field is current, which includes a stream set by a
                // nested load.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                // A "no-cache" request header skips the cache lookup entirely. A CacheException
                // falls through to a network load.
                if (!hasCacheControl("no-cache", 1)
                        && loadFromCache()) {
                    return;
                }
            } catch (CacheException e) {
                // Continue with a network load
            }
            try {
                stream = new HttpInputStream(this);

                connect((HttpInputStream) stream);

                // 200 and 206 are the only codes for which connect opened a body stream.
                if (responseCode == 200
                        || responseCode == 206) {
                    setState(STATE_LOADING | 3, true);

                    // The body is buffered for caching only when neither the request nor the
                    // response headers carry "no-cache" or "no-store".
                    boolean store = !hasCacheControl("no-cache", 0)
                            && !hasCacheControl("no-store", 0);

                    processStream(stream, store);

                    setState(STATE_LOADING | 4, true);

                    storeInCache();
                } else if (responseCode == 300
                        || responseCode == 301
                        || responseCode == 302
                        || responseCode == 303
                        || responseCode == 307)
                {
                    String newUrl = getResponseHeader("Location");

                    if (newUrl != null) {
                        if (!newUrl.startsWith("http://")
                                && !newUrl.startsWith("https://")) {
                            throw new ScriptIOException(
                                    "Invalid URI scheme: " + newUrl,
                                    (short) 1);
                        }
                        // Once set, the cross-origin flag stays set for every further redirection
                        // of this load. It stops the shared cookie being sent or replaced.
                        if (!originOf(newUrl).equals(originOf(this.url))) {
                            this.crossOrigin = true;
                        }
                        this.url = newUrl;

                        // The redirection's connection is closed before the new URL is loaded, and
                        // more than httpMaxReconnections redirections in a row fail the load.
                        stream.close();

                        if (++this.redirects > LoaderConfig.httpMaxReconnections) {
                            throw new ScriptIOException(
                                    "Too many redirections; uri: " + this.url);
                        }
                        // Each redirection recurses into load with the new URL and adds one stack
                        // level. The cache is checked again for the new URL.
                        load();
                    } else {
                        throw new ScriptIOException(
                                "Location not specified for redirection; uri: "
                                + this.url);
                    }
                } else if (responseCode == 304
                        || responseCode == 204) {
                    // 304 and 204 reuse the entry found by loadFromCache. Without one,
                    // applyCacheEntry throws "Cache data not available".
                    applyCacheEntry();
                } else if (responseCode == 404) {
                    throw new ScriptIOException("Not found: " + url,
                            (short) 2);
                } else
                {
                    throw new ScriptIOException(
                            "Invalid HTTP response: "
                            + responseMessage + " (" + responseCode
                            + "); uri: " + url);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            throw new ScriptIOException("Invalid URI scheme: " + url,
                    (short) 1);
        }
    }

    /**
     * Returns true when the cached entry was applied as the result. Returns false when a network
     * request is needed; in that case conditional request headers have been added. Throws when
     * "only-if-cached" is requested and nothing is cached.
     */
    protected boolean loadFromCache()
            throws IOException {
        this.cacheEntry = cache.getResource(this.url);

        if (this.cacheEntry != null) {
            // A "no-revalidate" request header accepts any cached entry without further checks.
            boolean valid = hasCacheControl("no-revalidate", 1);

            // valid == true will skip the below cache entry check

            if (!valid) {
                CacheEntry ce = this.cacheEntry;

                long revision = ce.getRevision();

                // With no stored revision, the entry is valid only if its tag names a block in the
                // cache that is marked validated.
                if (revision == 0) {
                    FeedEntry block;

                    valid = ce.getEtag() != null
                            && (block = cache.findBlock(ce.getEtag())) != null
                            && block.validated;
                } else if (revision == cache.headRevision) {
                    valid = true;
                } else if (ce.getEtag() != null) {
                    FeedEntry block = cache.findBlock(ce.getEtag());

                    valid = block != null && block.validated;
                }
            }
            // An invalid entry stays in cacheEntry, so a 304 or 204 reply can still apply it.
            if (!valid) {
                long revision = this.cacheEntry.getRevision();

                // A revision of 0 means none is stored, so the header is sent only for a known
                // revision.
                if (revision != 0) {
                    this.putRequestHeader("x-talvirix-revision",
                            String.valueOf(revision));
                }
                // The entry's date is sent as the conditional date.
                this.putRequestHeader("If-Modified-Since",
                        this.cacheEntry.date);

                // Go to connect and get the HTTP entity

                return false;
            } else {
                applyCacheEntry();

                return true;
            }
        } else if (hasCacheControl("only-if-cached", 1)) {
            throw new ScriptIOException(
                    "Not found in cache: " + this.url,
                    (short) 2);
        }
        return false;
    }

    /**
     * Replays a cached entry through the same progress steps and parser as a network load, then
     * sets cachedData to the entry's bytes.
     */
    protected void applyCacheEntry()
            throws IOException {
        if (this.cacheEntry == null) {
            throw new ScriptIOException("Cache data not available");
        }

        // A responseCode of 0 means no network response was received (a pure cache hit). After a
        // 304 or 204, connect has already reported steps 1 and 2.
        if (responseCode == 0) {
            setState(STATE_LOADING | 1, true);
        }

        this.contentLength =
                this.cacheEntry.data.length;

        this.contentType =
                this.cacheEntry.getMimeType();

        // The charset taken from the stored type becomes the encoding. A stored type written by
        // storeInCache carries it as ";encoding=...".
        this.contentEncoding =
                this.cacheEntry.type != null
                ? UrlResolver.extractCharset(this.cacheEntry.type) : null;

        this.lastModified = this.cacheEntry.date;

        this.etag =
                this.cacheEntry.tag == null
                ? null : this.cacheEntry.tag.source;

        if (responseCode == 0) {
            setState(STATE_LOADING | 2, true);
        }

        setState(STATE_LOADING | 3, true);

        this.cachedData = this.cacheEntry.data;

        this.processStream(new java.io.ByteArrayInputStream(cachedData),
                false);
        setState(STATE_LOADING | 4, true);
    }

    /**
     * Called after the response headers have been read; does nothing
     * by default.
     */
    protected void onHeadersReceived() {
    }

    /**
     * Only fresh network content is stored, in place of any entry found before. If the buffer is
     * null or empty, nothing is written.
     */
    protected void storeInCache() {
        if (this.cachedData != null
                && this.cachedData.length > 0
                && !hasCacheControl("no-cache", 0)
                && !hasCacheControl("no-store", 0)) {
            String ct = this.contentType;

            if (this.contentEncoding != null) {
                // Example: "text/html" with encoding "utf-8" is stored as
                // "text/html;encoding=utf-8".
                ct += ";encoding=" + this.contentEncoding;
            }
            try {
                cache.storeResource(
                        this.url, ct,
                        this.lastModified, this.etag,
                        this.cachedData, true);
            } catch (CacheException e) {
                // Caching is optional; the failure is ignored
            }
        }
    }

    /**
     * The source argument selects which headers are searched: 0 for request and response, 1 for
     * request only, 2 for response only. The match is a case-insensitive substring search on the
     * concatenated values, so "no-cache" also matches inside a longer directive.
     */
    public final boolean hasCacheControl(String constraint, int source) {
        StringBuffer b = new StringBuffer();

        // Keys are looked up in lower case. Request headers only match here when they were added
        // through setRequestHeader or with a lower-case key.
        String nm = "Cache-Control".toLowerCase();

        if ((source == 1 || source == 0) && requestHeaders != null
                && requestHeaders.containsKey(nm)) {
            b.append((String) this.requestHeaders.get(nm));
        }
        if ((source == 2 || source == 0) && responseHeaders != null
                && responseHeaders.containsKey(nm)) {
            b.append((String) responseHeaders.get(nm));
        }
        if (b.length() > 0) {
            if (b.toString().toLowerCase().indexOf(constraint) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the content through the handler, or stores it as raw bytes when no handler exists. When
     * requiresBuffer is set, or the content is gzip-encoded, the whole stream is first read into
     * memory.
     */
    private void processStream(InputStream is, boolean requiresBuffer)
            throws IOException {
        byte[] data = null;

        // gzip content must be read fully before decompression, so it is always buffered even when
        // it will not be cached.
        boolean alwaysCache = "gzip".equals(this.contentEncoding);

        if (requiresBuffer || alwaysCache) {
            // Existing cachedData (for example from the cache path) is reused instead of reading
            // the stream.
            if (this.cachedData == null) {
                data = readAll(is);

                // For gzip content the compressed bytes are kept for caching, while the parser
                // sees the decompressed bytes.
                if (requiresBuffer) {
                    this.cachedData = data;
                }
            } else {
                data = this.cachedData;
            }
            try {
                // The original stream is exhausted and closed here. From this point the method
                // reads from memory.
                is.close();
            } catch (IOException e1) {
            }
            if (alwaysCache) {
                is = new java.io.ByteArrayInputStream(
                        Gzip.decompress(data));
            } else {
                is = new java.io.ByteArrayInputStream(data);
            }
        }

        // A handler set by the caller takes priority over the one found from the URL and content
        // type.
        if (this.handler == null) {
            this.handler = LoaderConfig.findHandler(
                    this.url, this.contentType);
        }
        if (this.handler == null) {
            // Without a handler the result is the raw byte array, and it is the same array held in
            // cachedData. For gzip content cachedData keeps the compressed bytes and the result is
            // the decompressed ones.
            if (this.cachedData == null) {
                this.cachedData = data == null ? readAll(is) : data;
            }
            this.result = alwaysCache ? readAll(is) : this.cachedData;
        } else {
            // Parse the content.

            this.result = this.handler.parse(is, this);
        }
    }

    /**
     * Opens the HTTP connection with retries, sends headers and the body, and reads the status and
     * headers. A body stream is opened only for 200 and 206. The time-out task runs from after the
     * open until the end of this method.
     */
    private void connect(HttpInputStream h) throws IOException {
        int retryCounter = 0;

        while (true) {
            try {
                h.connection = (HttpConnection) Connector.open(
                        AccessPointBase.getInstance().resolveUrl(this.url));

                // The connection counter is static, so only the first connection made since class
                // load gets the first-time time-out.
                this.firstAttempt = LoaderConfig.connectionCount++ == 0;

                this.attempts++;

                // The first connection uses its own default timeout

                long delay = this.timeout == 0
                        ? this.firstAttempt
                        ? LoaderConfig.httpFirstTimeout
                        : LoaderConfig.httpDefaultTimeout
                        : this.timeout;

                if (delay > 0) {
                    TaskScheduler.schedule(this, delay);
                }
                h.connection.setRequestProperty("Accept-Encoding", "gzip");

                h.connection.setRequestProperty(
                        "Accept-Ranges", "bytes");

                // A cache headRevision of 0 is treated as "no revision known", so the header is
                // omitted.
                long cacheSize = ContentLoader.cache.headRevision;

                if (cacheSize != 0) {
                    h.connection.setRequestProperty("x-talvirix-top-revision",
                            String.valueOf(cacheSize));
                }
                long storeSize = -1;

                try {
                    storeSize = ContentLoader.cache.store.size();
                } catch (CacheException e) {
                }
                // -1 means the size could not be read, either because the store threw or because
                // it returned -1.
                if (storeSize != -1) {
                    h.connection.setRequestProperty("x-talvirix-avail-size",
                            String.valueOf(storeSize));
                }

                // On a repeated attempt with data already loaded, ask only
                // for the rest when the server accepts byte ranges

                if (this.attempts > 1
                        && this.bytesLoaded > 0) {
                    String ranges = getResponseHeader("Accept-Ranges");

                    if (ranges != null && ranges.indexOf("bytes") != -1) {
                        h.connection.setRequestProperty(
                                "Range",
                                String.valueOf(this.bytesLoaded) + "-");
                    }
                }

                // The session cookie is kept in LoaderConfig.sessionCookie and is sent only to the
                // origin that set it.
                if (LoaderConfig.sessionCookie != null && !this.crossOrigin
                        && originOf(this.url).equals(LoaderConfig.cookieOrigin)) {
                    h.connection.setRequestProperty(
                            "Cookie", LoaderConfig.sessionCookie);
                }

                // Send headers specified by the caller

                final Hashtable headers = requestHeaders;

                if (headers != null) {
                    for (Enumeration keys = headers.keys(); keys.hasMoreElements(); ) {
                        String key = (String) keys.nextElement();

                        String value = (String) headers.get(key);

                        h.connection.setRequestProperty(key, value);
                    }
                }
                // A body without an explicit method makes the request a POST.
                if (this.method == null && this.postData != null) {
                    this.method = HttpConnection.POST;
                }
                if (this.method != null) {
                    h.connection.setRequestMethod(this.method);
                }
                // Send a POST body if specified

                if (this.postData != null) {
                    HttpConnection connection = h.connection;

                    byte[] body = this.postData;

                    // Content-Length is set explicitly only when the configuration asks for it.
                    if (LoaderConfig.httpSendContentLength) {
                        connection.setRequestProperty("Content-Length",
                                String.valueOf(body.length));
                    }
                    OutputStream os = null;

                    try {
                        os = connection.openOutputStream();

                        os.write(body, 0, body.length);
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Throwable e1) {
                            }
                        }
                    }
                }

                // Save the status

                this.responseCode = h.connection.getResponseCode();

                this.responseMessage = h.connection.getResponseMessage();

                // Break the retry loop when anything except a connection exception

            } catch (ScriptIOException e) {
                throw e;
            } catch (IOException e) {
                // Other IOExceptions are retried up to httpMaxConnectRetries more times. The pause
                // between tries happens only when a connection had been opened.
                if (++retryCounter <= LoaderConfig.httpMaxConnectRetries) {
                    if (h.connection != null)
                    {
                        try {
                            h.connection.close();
                        } catch (Throwable e1) {
                        } finally {
                            h.connection = null;
                        }

                        // A cancel or time out interrupts the pause and ends the retries.
                        try {
                            Thread.sleep(LoaderConfig.httpConnectRetryInterval);
                        } catch (InterruptedException e1) {
                            throw new ScriptIOException("Interrupted loading: " + this.url);
                        }
                    }
                    continue;
                } else {
                    throw new ScriptIOException(
                            "Maximum connection retries exceeded ("
                            + LoaderConfig.httpMaxConnectRetries + ")");
                }
            }
            // Reached only on success, which leaves the retry loop.
            break;
        }

        // Step 1 (started) is reported only after a response status has been obtained.
        setState(STATE_LOADING | 1, true);

        // Content-Type, not a redirection's own: the type set by the caller or read from the
        // response that carries the content

        if (this.contentType == null && this.responseCode / 100 != 3) {
            this.contentType = h.connection.getType();
        }

        // Content-Length

        this.contentLength = h.connection.getLength();

        // Enumerate headers

        int index = 0;

        String key;

        // Response header names are stored in lower case. A repeated header keeps only its last
        // value.
        while ((key = h.connection.getHeaderFieldKey(index)) != null) {
            String value = h.connection.getHeaderField(index);

            if (value != null) {
                if (this.responseHeaders == null) {
                    this.responseHeaders = new java.util.Hashtable();
                }
                this.responseHeaders.put(
                        key.toLowerCase(), value);
            }
            ++index;
        }

        // Content encoding, else the charset of the content type

        if (this.contentEncoding == null) {
            this.contentEncoding = getResponseHeader("Content-Encoding");

            if (this.contentEncoding == null) {
                this.contentEncoding = UrlResolver.extractCharset(
                        this.contentType);
            }
        }

        // Save the last modified date

        this.lastModified = getResponseHeader("Last-Modified");

        // When Last-Modified is missing, the response Date is used as the date for later
        // If-Modified-Since requests.
        if (this.lastModified == null) {
            this.lastModified = getResponseHeader("Date");
        }

        // Take the head revision when none is known yet

        String head;

        // The server's head revision is adopted only while the cache has none. A value that does
        // not parse is ignored.
        if (ContentLoader.cache.headRevision == 0
                && (head = getResponseHeader(
                "x-talvirix-head-revision")) != null
                && head.length() > 0) {
            try {
                ContentLoader.cache.headRevision =
                        Long.parseLong(head);
            } catch (NumberFormatException e) {
            }
        }

        this.etag = getResponseHeader("x-talvirix-tag");

        // Session management, check for a cookie

        String cookie = h.connection.getHeaderField(
                "Set-Cookie");

        // The shared cookie is replaced only by a same-origin response.
        if (cookie != null && !this.crossOrigin) {
            LoaderConfig.sessionCookie = cookie;
            LoaderConfig.cookieOrigin = originOf(this.url);
        }

        // Subclasses see all headers here, before the body is opened.
        onHeadersReceived();

        setState(STATE_LOADING | 2, true);

        if (this.responseCode == 200
                || this.responseCode == 206) {
            // For 206, the content length is taken as the full length after the slash in
            // Content-Range, when one is given.
            if (this.responseCode == 206) {
                final String contentRange = getResponseHeader(
                        "Content-Range");

                if (contentRange != null) {
                    final long contentRangeLength = parseContentRange(
                            contentRange);

                    if (contentRangeLength != -1) {
                        this.contentLength = contentRangeLength;
                    }
                }
            }
            // An unknown length (-1) uses a plain input stream. A known length uses a data input
            // stream.
            InputStream stream = this.contentLength == -1
                    ? h.connection.openInputStream()
                    : h.connection.openDataInputStream();

            h.setStream(stream);

            if (stream == null) {
                throw new ScriptIOException(
                        "Unable to open stream; uri: " + this.url);
            }
        }

        // The time-out covers only connecting and headers, not reading the body.
        TaskScheduler.cancel(this);
    }

    private static String originOf(String uri) {
        int start = uri.indexOf("://");

        if (start == -1) {
            return uri.toLowerCase();
        }
        int end = start + 3;

        while (end < uri.length() && "/?#".indexOf(uri.charAt(end)) == -1) {
            end++;
        }
        return uri.substring(0, end).toLowerCase();
    }

    /**
     * Returns the total length from "bytes first-last/total", e.g. "bytes 0-99/1000" gives 1000.
     * Returns -1 for "*", a missing slash, another unit or an unparsable number.
     */
    private static long parseContentRange(String range) {
        long length = -1;

        range = range.trim();

        if (range.startsWith("bytes ")) {
            int slash = range.indexOf("/", 6);

            if (slash != -1 && !range.substring(slash + 1).startsWith("*")) {
                try {
                    length = Long.parseLong(
                            range.substring(slash + 1));
                } catch (NumberFormatException e) {
                }
            }
        }
        return length;
    }

    /**
     * The entry point of the loader's task in asynchronous mode or
     * is called from the {@linkplain #start() start method} in the
     * synchronous mode.
     */
    public void run() {
        try {
            load();

            setState(STATE_COMPLETED, true);
        }
        catch (Throwable e) {
            Throwable c = e;

            // An error already recorded, such as a time out, or a cancel is kept and not
            // overwritten.
            if ((state & STATE_MASK) == STATE_ERROR || (state & STATE_MASK) == STATE_CANCELED) {
                return;
            }
            if (c instanceof ScriptIOException) {
                ScriptIOException ce = (ScriptIOException) c;

                // A wrapped cause is reported in place of the wrapping ScriptIOException.
                if (ce.cause != null) {
                    c = ce.cause;
                }
            }
            error = c;

            // An error during the error transition, such as one thrown by a listener, is dropped.
            try {
                setState(STATE_ERROR, true);
            } catch (Throwable e1) {
            }
        }
    }

    /**
     * Reads until read returns 0 or -1, buffering bufferSize bytes at a time.
     */
    private byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        int k = 0;

        byte[] b = new byte[bufferSize];

        while ((k = is.read(b)) > 0) {
            os.write(b, 0, k);
        }
        return os.toByteArray();
    }

    public String toString() {
        StringBuffer b = new StringBuffer("LoadRequest[");

        b.append("uri=").append(this.url);

        b.append("] (").append(this.bytesLoaded).append("/")
                .append(this.contentLength).append(")")
                .append("-(").append(this.percent).append("%)");
        return b.toString();
    }

    /**
     * Returns the main state without the progress step.
     */
    public final int getState() {
        return state & STATE_MASK;
    }

    public final int getSubState() {
        return state & SUBSTATE_MASK;
    }

    public final boolean isLoading() {
        return (state & STATE_MASK) == STATE_LOADING;
    }

    /**
     * True while loading and in the completed state.
     */
    public final boolean isRunning() {
        return (state & STATE_MASK) == STATE_LOADING || (state & STATE_MASK) == STATE_COMPLETED;
    }

    public final boolean isAlive() {
        return worker != null && worker.isAlive();
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setAsync(boolean value) {
        // All of these setters require the full state to be zero, meaning not started and with no
        // progress step.
        if (this.state != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + this.state + ")");
        }
        this.async = value;
    }

    public final Object getAttribute(String key) {
        if (this.attributes == null) {
            return null;
        }
        return this.attributes.get(key);
    }

    public final void setAttribute(String key, Object value) {
        if (this.attributes == null) {
            this.attributes = new java.util.Hashtable();
        }
        this.attributes.put(key, value);
    }

    public final long getTimeout() {
        return this.timeout;
    }

    public final void setTimeout(long timeout) {
        if (this.state != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + this.state + ")");
        }
        this.timeout = timeout;
    }

    public final long getContentLength() {
        return this.contentLength;
    }

    public final long getBytesLoaded() {
        return this.bytesLoaded;
    }

    public final int getPercent() {
        return this.percent;
    }

    /**
     * The actual received content type
     */
    public final String getContentType() {
        return this.contentType;
    }

    /**
     * Overrides the retrieved resource type in order to
     * choose the appropriate handler
     */
    public final void setContentType(String value) {
        if (this.state != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + this.state + ")");
        }
        this.contentType = value;
    }

    public final Object getResult() {
        return this.result;
    }

    public final Throwable getError() {
        return this.error;
    }

    public final ContentLoader2 getHandler() {
        return this.handler;
    }

    public final void setHandler(ContentLoader2 handler) {
        if (this.state != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + this.state + ")");
        }
        this.handler = handler;
    }

    public final LoadListener getListener() {
        return this.listener;
    }

    public final void setListener(LoadListener listener) {
        if (this.state != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + this.state + ")");
        }
        this.listener = listener;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final String getResponseMessage() {
        return this.responseMessage;
    }

    /**
     * http.POST / GET
     */
    public final void setMethod(String method) {
        if (this.state != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + this.state + ")");
        }
        this.method = method;
    }

    public final void setRequestHeader(String key, String value) {
        if (this.state != 0) {
            throw new IllegalStateException(
                    "Operation is not allowed in the current state ("
                    + this.state + ")");
        }
        // The key is stored in lower case, which is how hasCacheControl and the cache-control
        // lookups find it.
        putRequestHeader(key.toLowerCase(), value);
    }

    /**
     * Unlike setRequestHeader, this works in any state and keeps the key as given. It is used
     * internally for conditional headers during a load.
     */
    public final void putRequestHeader(String key, String value) {
        if (requestHeaders == null) {
            requestHeaders = new java.util.Hashtable();
        }
        requestHeaders.put(key, value);
    }

    /**
     * Tries the exact key, then its lower-case form. Returns null when no headers have been
     * received.
     */
    public final String getResponseHeader(String key) {
        String result = null;

        if (this.responseHeaders != null
                && (result =
                (String) this.responseHeaders.get(key)) == null) {
            result = (String) this.responseHeaders.get(
                    key.toLowerCase());
        }
        return result;
    }

    /**
     * Returns null, not an empty enumeration, when no headers have been received.
     */
    public final java.util.Enumeration getResponseHeaderNames() {
        java.util.Enumeration result = null;

        if (this.responseHeaders != null) {
            result = this.responseHeaders.keys();
        }
        return result;
    }
}
