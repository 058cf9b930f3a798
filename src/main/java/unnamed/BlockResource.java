/*
 * Loads a block resource through the cache, and the fields cachedEntry, dataLength and
 * bytesWritten carry state between the steps. loadFromCache either serves a valid cached FeedEntry
 * or prepares a conditional request with a revision header, If-Modified-Since and the entry's
 * suffix list. onHeadersReceived records the length the response announces. parse then reads the
 * body item by item: it stores each item under the URL's base path, or applies a change list that
 * deletes cached blocks or marks them incomplete. saveBlockRecord writes the FeedEntry keyed by
 * the response's block id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final
class BlockResource extends ContentLoader implements ContentLoader2
{
    private static String[] types = {"blk"};
    private static CacheManager cache2 = CacheManager.getInstance ();
    /**
     * Found by loadFromCache or written by saveBlockRecord; parse returns it, so it is null when
     * no block id header was seen and nothing was cached.
     */
    private FeedEntry cachedEntry;
    /**
     * Declared by the data-length header, and 0 when that header is absent; compared with
     * bytesWritten to set the entry's completed flag.
     */
    private long dataLength;
    /**
     * Running sum of the content lengths of the items that parse stored in the cache.
     */
    private long bytesWritten;
    
    BlockResource (String url, LoadListener listener)
    {
        super (url, listener);
        // The loader is its own content handler, so parse runs on this instance and can use its
        // url, etag and response headers.
        handler = this;
    }
    
    /**
     * Returns true only when the cached entry becomes the result; false lets the request go ahead,
     * possibly carrying the conditional headers and post data set here.
     */
    protected final boolean loadFromCache () throws IOException
    {
        cachedEntry = cache2.findBlockByName (url);
        if (cachedEntry == null)
        {
            // When the caller allows only cached data, a missing entry is an error instead of a
            // fetch.
            if (hasCacheControl ("only-if-cached", 1)) 
            {
                throw new ScriptIOException ("Not found in cache: " +
                url, (short) 2);
            }
            else return false;
        }
        else if (hasCacheControl ("no-revalidate", 1) ||
            cache2.isValid (cachedEntry))
        {
            applyCacheEntry ();
            return true;
        }
        else
        {
            // A zero tag means no revision is known, so no revision header is sent.
            long tag = cachedEntry.getTagValue ();
            if (tag != 0)
            {
                putRequestHeader ("x-talvirix-revision",
                    String.valueOf (tag));
            }
            
            putRequestHeader ("If-Modified-Since",
                cachedEntry.date);
            
            // With no revision, or when the last download stopped short, the entry's known
            // suffixes are sent as deflated, newline-separated post data.
            if (tag == 0 || ! cachedEntry.completed)
            {
                String [] suffixes = cachedEntry.listSuffixes ();
                if (suffixes != null)
                {
                    postData = UrlResolver.deflate
                    (joinLines (suffixes));
                }
            }
            return false;
        }
    }

    /**
     * Replays the cached entry as if it were a response: it copies the content metadata and steps
     * the loader state. The first two state steps are skipped when a response code is already set.
     */
    protected final void applyCacheEntry () throws IOException
    {
        if (cachedEntry == null)
        {
            throw new IOException ("Cache data not available");
        }
        if (responseCode == 0)
        {
            setState (257, true);
        }
        cachedEntry.validated = true;
        contentType = "application/vnd.talvirix.blk";
        lastModified = cachedEntry.date;
        etag = cachedEntry.getTagText ();
        if (responseCode == 0)
        {
            setState (258, true);
        }
        setState (259, true);
        result = cachedEntry;
        setState (260, true);
    }

    protected final void storeInCache ()
    {
        // Failures in commit are not passed on to the caller.
        saveBlockRecord ();
        try
        {
            cache2.store.commit ();
        }
        catch (CacheException ignore)
        {
        }
    }

    protected final void onHeadersReceived ()
    {
        String s = getResponseHeader ("x-talvirix-data-length");
        // A missing header resets the length to 0; a header that cannot be parsed leaves the
        // earlier value in place.
        if (s == null) dataLength = 0;
        else
        {
            try
            {
                dataLength = Long.parseLong (s);
            }
            catch (NumberFormatException ignore) {}
        }

        // 304 and 204 responses carry no body, so the block record is built from the headers
        // alone.
        if (responseCode == 304 || responseCode == 204)
        {
            saveBlockRecord ();
        }
    }

    private void saveBlockRecord ()
    {
        // Without a block id header nothing is recorded.
        String id = getResponseHeader ("x-talvirix-block-id");
        if (id == null) return;

        // The entry counts as complete when every announced byte was stored. For example,
        // dataLength 500 with bytesWritten 500 gives true, and 500 with 0 gives false.
        FeedEntry entry = new FeedEntry
        (id, url, lastModified, etag,
        getResponseHeader ("x-talvirix-block-next-url"),
        dataLength == bytesWritten);
        entry.validated = true;
        // Equal entries are not saved again; if the save fails, the earlier cachedEntry and result
        // stay in place.
        if (cachedEntry == null || ! cachedEntry.equals (entry))
        {
            try
            {
                cache2.saveBlock (entry);
                cachedEntry = entry;
                result = entry;
            }
            catch (CacheException ignore) {}
        }
    }
    
    public final
    Object parse (InputStream in, ContentLoader loader) throws IOException
    {
        String pathPrefix = UrlResolver.getBasePath (url);
        
        int itemCount = 0;
        HttpResponse reader = new HttpResponse (this, in);
		while (true)
		{
			// Per-item state is reset before each item header is read; a false return from
			// parseItemHeader ends the loop.
			reader.reset ();
			System.gc ();
			boolean fine = reader.parseItemHeader ();
			if (! fine) break;
            
            String type = reader.contentType;
            String encoding = reader.contentEncoding;
            String path = reader.getHeader
            ("x-talvirix-path");
            String tag = reader.getHeader
            ("x-talvirix-tag");
            // An item without its own tag falls back to the response's etag.
            if (tag == null) tag = etag;

            // A change-list item is applied to existing cache entries rather than stored; a gzip
            // encoding is undone first.
            if ("application/vnd.talvirix.vrl".equals
            (type))
            {
                byte[] data = reader.body;
                if ("gzip".equals (encoding))
                {
                    data = Gzip.decompress (data);
                }           

                try
                {
                    applyChangeList (new ByteArrayInputStream (data));
                }
                catch (CacheException e)
                {
                    throw new ScriptIOException ("Cache Error: " + e,
                    e);
                }
                saveBlockRecord ();

            }
            else
            {
                // The record is saved before the first item is stored, when bytesWritten is still
                // 0. For example, dataLength 500 marks it incomplete at this point.
                if (itemCount == 0) saveBlockRecord ();
                
                if (encoding != null)
                {
                    // The encoding becomes part of the stored type, so text/plain with gzip is
                    // stored as text/plain;encoding=gzip.
                    type += ";encoding=" + encoding;
                }
                try
                {
                    // An item whose path has a .. segment is skipped and neither stored nor
                    // counted in bytesWritten.
                    if (isWithinBase (path))
                    {
                        cache2.storeResource (pathPrefix + path, type,
                            lastModified, tag, reader.body, true);
                        bytesWritten += reader.contentLength;
                    }
                }
                catch (CacheException e)
                {
                    throw new ScriptIOException ("Cache Error: " + e, e);
                }
            }
            itemCount ++;
        }
        return cachedEntry;
    }

    public final void register ()
    {
        LoaderConfig.registerHandler 
        ("application/vnd.talvirix.blk", this);
        LoaderConfig.registerAliases
        ("application/vnd.talvirix.blk", types);
    }

    /**
     * Each line holds an action and a path. D removes the block's entry; any other action marks
     * the block incomplete, which makes loadFromCache send the suffix list next time. A path with
     * no block record but an existing resource has that resource removed.
     */
    private void applyChangeList (InputStream in) throws CacheException
    {
        String pathPrefix = UrlResolver.getBasePath (url);

        LineReader reader = new LineReader (new InputStreamReader (in));
        try
        {
            String line;
            String[] items;

            while ((line = reader.readLine ()) != null)
            {
                line = line.trim ();
                if (line.length () == 0) continue;
                items = StringUtil.split (line, ' ');
                // A line such as "D a/b.png" splits into two items; lines that split into more or
                // fewer items are skipped.
                if (items == null || items.length != 2) continue;

                String action = items[0].trim ();
                String path = items[1].trim ();
                if (! isWithinBase (path)) continue;

                String absPath = pathPrefix + path;
                FeedEntry blk = cache2.findBlockByName (absPath);
                if (blk == null)
                {
                    if (cache2.exists (absPath))
                    {
                        cache2.removeResource (absPath);
                    }
                    continue;
                }
                if ("D".equals (action))
                {
                    cache2.removeEntry (blk.entryId, true);
                }
                else
                {
                    blk.completed = false;
                    cache2.saveBlock (blk);
                }
            }
        }
        catch (IOException ignore) {}
     }

    /**
     * Rejects any path with a segment that is exactly "..", splitting on both / and \. The virtual
     * trailing / at i == len also catches a final segment, so "a/.." is rejected while "a/..."
     * passes. For "a/../b", the / at index 4 closes the segment that starts at 2, which has length
     * 2 and is "..", so the result is false. A null path passes.
     */
    private static boolean isWithinBase (String path)
    {
        if (path == null) return true;
        int len = path.length ();
        int start = 0;
        for (int i = 0; i <= len; i ++)
        {
            char c = i < len ? path.charAt (i) : '/';
            if (c == '/' || c == '\\')
            {
                if (i - start == 2 && path.charAt (start) == '.' &&
                    path.charAt (start + 1) == '.')
                {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    /**
     * Each line is followed by a newline, so {"a", "b"} gives the bytes of "a\nb\n" in the
     * platform default charset.
     */
    private static byte[] joinLines (String[] lines) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        try
        {
            for (int i = 0; i < lines.length; i ++)
            {
                out.write (lines[i].getBytes ());
                out.write ('\n');
            }
            return out.toByteArray ();
        }
        finally
        {
            try
            {
                out.close ();
            }
            catch (IOException ignore) {}
        }
    }

}
