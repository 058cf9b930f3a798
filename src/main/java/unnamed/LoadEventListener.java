/*
 * Turns state changes of one library resource load into document events and, on completion, into a
 * library entry. The first loading state fires loadstart once. On completion an entry type is
 * chosen from the handler class, filled, added to the library and notified, then load fires. Error
 * and cancel fire loaderror and loadabort, and each of these three outcomes is followed by
 * loadend.
 */
package unnamed;

final class LoadEventListener implements LoadListener {

    private boolean started;

	private final String url;

	private final String entryId;

	private final Library loader;

	LoadEventListener(Library loader, String url, String entryId) {
		this.loader = loader;
		this.url = url;
		this.entryId = entryId;
		this.started = false;
	}

    public final void onStateChanged( ContentLoader loadRequest ) {
        boolean dispatched = false;
        if (loadRequest.getState() == ContentLoader.STATE_LOADING) {
            // started limits loadstart to a single dispatch even if the loader reports the loading
            // state several times.
            if (!this.started) {
                this.loader.document.dispatch( "loadstart", loadRequest );
                this.started = true;
            }
        } else if (loadRequest.getState() == ContentLoader.STATE_COMPLETED) {
            LibraryEntry entry;
            ContentLoader2 handlerRef = null;
            // The handler that decoded the data picks the entry type, with both video handler
            // classes mapping to one entry class; any other handler throws before any event is
            // dispatched for the completion.
            if ( (handlerRef = loadRequest.getHandler()) instanceof ImageHandler) entry = new ImageElement2(loader);
            else if ( handlerRef instanceof BitmapFontLoader) entry = new LibraryFontNode( loader);
            else if ( handlerRef instanceof ScriptHandler) entry = new ScriptLoadHandler(loader);
            else if ( handlerRef instanceof MediaTypeRegistrar || handlerRef instanceof MprReaderFactory) {
                entry = new LibraryVideo( loader);
            } else throw new IllegalArgumentException("Cannot find any load handler for lib entry resource load request: " + this.url);
            // The entry gets its id, source and data before addEntry, and the response content
            // type is used only when onDataLoaded left mimeType unset; notifyLoaded runs after
            // addEntry, so the entry is already in the library when it reacts.
            entry.entryId = this.entryId;
            entry.source = this.url;
            entry.onDataLoaded( loadRequest.getResult() );
            if (entry.mimeType == null) entry.mimeType = loadRequest.getContentType();
            this.loader.addEntry( entry );
            entry.notifyLoaded();

            this.loader.document.dispatch( "load", loadRequest );
            dispatched = true;
        } else if (loadRequest.getState() == ContentLoader.STATE_ERROR) {
            this.loader.document.dispatch( "loaderror", loadRequest );
            dispatched = true;
        } else if (loadRequest.getState() == ContentLoader.STATE_CANCELED) {
            this.loader.document.dispatch( "loadabort", loadRequest );
            dispatched = true;
        }
        // Any other state dispatches nothing, so loadend follows only load, loaderror or
        // loadabort.
        if (dispatched) this.loader.document.dispatch( "loadend", loadRequest );
    }
}
