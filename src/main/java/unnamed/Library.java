/*
 * Keeps a document's named library entries, decoded images cached by CacheKey, and per-element
 * primary and secondary image values, and exposes them to scripts. Entries sit in a table keyed by
 * id, used for lookups, and in a vector kept in insertion order, used for loading and enumeration;
 * addEntry and removeEntry update both together. Lookups can climb through parent documents'
 * libraries. Scripts read document, size, entries or an entry id, and call load, unload or
 * unloadAll. dispose ends the library's use, because it nulls the tables the other methods read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Internal implementation of the <code>Library</code> class. Maintains
* the list of library entries and the image resources
* (<code>ImageCodec</code> objects) per <code>CacheKey</code>.
* Also implements <code>ScriptValue</code> so that it can be exposed
* to scripts.
*
* @see unnamed.ScriptValue
* @see unnamed.LibraryEntry
*/
public final class Library implements ScriptValue
{
	/**
	 * Its parentDocument drives findEntry's parent search, and its baseUrl resolves the URLs given
	 * to load.
	 */
	Document document;

	/**
	 * Maps entryId to entry, so each id names at most one entry.
	 */
	private Hashtable entryTable;
	/**
	 * Insertion order of the same entries, walked by loadEntries and getEntries.
	 */
	private Vector entryList;

	/**
	 * Filled by setValues and read by getCachedValue, keyed by CacheKey.
	 */
	private WeakCache cache;
	// Primary image values per UiElement
	private Hashtable primaryValues;
	// Secondary image values per UiElement
	private Hashtable secondaryValues;

	/**
	 * Fixed script names, listed by propertyNames ahead of the entry ids.
	 */
	private static final String[] reservedNames =  new String[] {
		"document", "size", "entries", "load", "unload"
	};

	// 14x16 palette PNG image used as the emergency entry; decoded on demand
	private static final byte[] emergencyImage = new byte[] {
		// .PNG
		(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,

    // IHDR Chunk
		0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x0E, 0x00, 0x00, 0x00, 0x10,
    0x08, 0x03, 0x00, 0x00, 0x00, 0x11, 0x4A, (byte)0xBE, 0x08,

    // tEXt Chunk
  	0x00, 0x00, 0x00, 0x19, 0x74, 0x45, 0x58, 0x74, 0x53, 0x6F, 0x66, 0x74, 0x77, 0x61, 0x72, 0x65, 
    0x00, 0x41, 0x64, 0x6F, 0x62, 0x65, 0x20, 0x49, 0x6D, 0x61, 0x67, 0x65, 
    0x52, 0x65, 0x61, 0x64, 0x79, 0x71, (byte)0xC9, 0x65, 0x3C,

    // PLTE Chunk
	 	0x00, 0x00, 0x00, 0x60, 0x50, 0x4C, 0x54, 0x45, (byte)0xE7, 
    0x59, 0x59, (byte)0xEA, 0x6C, 0x6C, (byte)0xE4, 0x41, 0x41, (byte)0xEE, (byte)0x87, 
    (byte)0x87, (byte)0xE8, 0x63, 0x63, (byte)0xE4, 0x45, 0x45, (byte)0xF8, (byte)0xCF, 
    (byte)0xCF, (byte)0xFD, (byte)0xF0, (byte)0xF0, (byte)0xE9, 0x66, 0x66, (byte)0xf8, (byte)0xCD, 
    (byte)0xCD, (byte)0xDA, 0x00, 0x00, (byte)0xE5, 0x47, 0x47, (byte)0xBC, (byte)0xA2, 
    (byte)0xA2, (byte)0xFB, (byte)0xE0, (byte)0xE0, (byte)0xF1, (byte)0x9C, (byte)0x9C, (byte)0xE3, 
		 0x3F, 0x3F, (byte)0xEF, (byte)0x8D, (byte)0x8D, (byte)0xCC, 
    0x4E, 0x4E, (byte)0xF2, (byte)0xA2, (byte)0xA2, (byte)0xF8, 
    (byte)0xD2, (byte)0xD2, (byte)0xF4, (byte)0xB1, (byte)0xB1, (byte)0xE5, 0x4B, 0x4B, (byte)0xEC, 
    0x7C, 0x7C, (byte)0xFE, (byte)0xF9, (byte)0xF9, (byte)0xFF, (byte)0xE7, (byte)0xE7, (byte)0xFF, 
    (byte)0xDF, (byte)0xDF, (byte)0xFF, (byte)0xF1, (byte)0xF1, (byte)0xFF, 
    (byte)0xF9, (byte)0xF9, (byte)0xB8, (byte)0xB8, (byte)0xB8, (byte)0xFF, (byte)0xFF, 
    (byte)0xFF, (byte)0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x55,

    // tRNS Chunk
    (byte)0x9E, (byte)0xB5, 0x4C, 0x00, 0x00, 0x00, 0x20, 0x74, 
    0x52, 0x4E, 0x53, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00, 
    0x5C, 0x5C, 0x1B, (byte)0xED,

    // IDAT Chunk
	 	0x00, 0x00, 0x00, 0x7C, 0x49, 0x44, 0x41, 0x54, 
    0x78, (byte)0xDA, 0x54, (byte)0xCF, (byte)0xD9, 0x12, (byte)0xC2, 0x20, 0x0C, 
    0x05, (byte)0xD0, 0x58, 0x5A, (byte)0xBA, 0x68, (byte)0xDD, 0x2D, (byte)0xA0, 
    0x21, (byte)0xF9, (byte)0xFF, (byte)0xBF, (byte)0xF4, 0x06, 0x70, (byte)0x9C, (byte)0xDE, 
    (byte)0xB7, 0x33, 0x21, 0x09, 0x21, (byte)0xF9, 0x47, 0x55, 0x49, 0x72, (byte)0x8B, 0x64, 
    (byte)0xD9, 0x13, (byte)0xDE, 0x31, 0x4B, (byte)0xA3, (byte)0x9F, (byte)0xC7, (byte)0xD2, 
    0x6E, 0x0C, (byte)0x8E, 0x2E, (byte)0xC7, (byte)0xE1, 0x76, 0x62, 
		 0x36, (byte)0x86, 0x69, 0x75, 0x07, (byte)0xDA, 0x7C, 
		 (byte)0xFF, 0x28, (byte)0x8F, (byte)0xCF, (byte)0xD7, (byte)0xBC, 0x2D, (byte)0x8B, (byte)0xBB, (byte)0x8F, 
		 0x5D, 0x61, 0x18, (byte)0x9E, 0x56, (byte)0x9D, (byte)0xC9, (byte)0x83, 
    (byte)0xCA, (byte)0xE8, (byte)0xED, (byte)0xBB, 0x17, 0x4D, (byte)0xAB, 0x4D, 0x56, 0x18, (byte)0xD3, 
    0x62, 0x5D, 0x46, (byte)0xF8, 0x0A, 0x7F, 0x7E, 0x01,
		 0x19, 0x7E, (byte)0xB7, (byte)0x80, (byte)0xD1, 0x1C, 0x6B, (byte)0xC0, (byte)0x94, (byte)0xCC,
		 (byte)0xA9, 0x04, (byte)0xAC, (byte)0xA7, (byte)0xB5, 0x1B,
		 (byte)0xBF, 0x02, 0x0C, 0x00, 0x26, (byte)0xF5, 0x15,	(byte)0x9F,
		 0x57, 0x55, (byte)0xFA, 0x7B, 0x00, 0x00, 0x00, 0x00, 

    // IEND Chunk
	 	0x49, 0x45, 0x4E, 0x44, (byte)0xAE, 0x42,
		 0x60, (byte)0x82
		};


	public final String toString ( ) {
		return this.getClass().getName() + "(" + document + ")";
		}	/*string*/

	/**
	 * Starts with empty tables; entries arrive only through addEntry.
	 */
	public Library ( Document document ) {
		this.document = document;

		entryTable = new Hashtable( );
		entryList = new Vector( );
		cache = new WeakCache( );
		primaryValues = new Hashtable( );
		secondaryValues = new Hashtable( );
		}	/*constructor*/

	/**
	* Finds a library entry, recursively searching parent libraries
	* as it goes.
	*
	* @param entryName Unique name of the entry to find.
	* @param searchParent If true, search for the entry hierarchically
	*/
	public final synchronized LibraryEntry findEntry ( final String entryName,
																											final boolean searchParent ) {
		// The local table is checked first, so a local entry shadows a parent's entry with the
		// same id: if both this document and its root hold "logo", this library's entry is
		// returned.
		LibraryEntry rv;
		if ( ( rv = (LibraryEntry) entryTable.get( entryName ) ) != null )
			return rv;
		// Search parent
		Document parent;
		// Passes searchParent on unchanged, so the search climbs until it finds the id or reaches
		// a document with no parent.
		if ( searchParent && ( parent = document.parentDocument ) != null )
			return parent.library.findEntry( entryName, searchParent );
		return null;
		}	/*findEntry*/

	/**
	* Returns the built-in emergency image entry, creating it from the
	* embedded 14x16 PNG image if it does not exist yet.
	*/
	final ImageElement2 getEmergencyEntry ( ) {
		ImageElement2 image;
		// The lookup searches ancestors, so an emergency entry registered higher up is reused
		// rather than rebuilt.
		if ( ( image = (ImageElement2) findEntry( "<&emergency", true ) ) == null ) {
			// The element is built with the root document's library, while addEntry below
			// registers it in this library.
			image = new ImageElement2( document.getRootDocument( ).library );
			try {
				ImageCodec img = ImageCodec.decode( new ByteArrayInputStream( emergencyImage ) );
				image.cacheable = false;
				// entryId must be set before addEntry, which keys the table on it.
				image.entryId = "<&emergency";
				image.onDataLoaded( img );
				image.mimeType = "image/png";
				addEntry( image );
			} catch ( IOException e ) {
				// On a decode failure the image is still returned, but unregistered, so the next
				// call tries again.
				e.printStackTrace( );
			}
		}
		return image;
	}

	/**
	* Adds a loaded library entry.
	*/
	public final synchronized void addEntry ( final LibraryEntry entry )	{
		// The entry is appended before the table put. If the id was already taken, the displaced
		// entry leaves the list and is disposed: adding A as "x", then B, then A2 as "x" leaves
		// the list as [B, A2] and disposes A.
		entryList.addElement( entry );
		LibraryEntry temp;
		if ( ( temp = (LibraryEntry) entryTable.put( entry.entryId, entry ) ) != null ) {
			entryList.removeElement( temp );
			temp.dispose( );
			// Requests a collection so that the disposed entry's resources can be reclaimed.
			System.gc( );
			}
		}	/*addEntry*/

	/**
	* Unloads and removes an entry.
	*/
	private synchronized void removeEntry ( final String entryId )	{
		// An unknown id does nothing; a known one leaves both the table and the list before it is
		// disposed.
		LibraryEntry temp;
		if ( ( temp = (LibraryEntry) entryTable.remove( entryId ) ) != null ) {
			entryList.removeElement( temp );
			temp.dispose( );
			System.gc( );
			}
		}	/*removeEntry*/

	/**
	* Unloads all entries.
	*/
	private void removeAllEntries ( ) {
		// Each id goes through removeEntry, so every entry is disposed and dropped from both
		// structures, one synchronized call at a time.
		Enumeration e = entryTable.keys( );
		while ( e.hasMoreElements( ) ) {
			String key = (String) e.nextElement( );
			removeEntry( key );
		}	// while
	}	// removeAllEntries

	/**
	* Loads all library entries which have not already been loaded.
	*/
	final void loadEntries ( final String documentId ) throws ScriptIOException {
		// Walks the list in insertion order and loads only entries not yet loaded, so a repeat
		// call loads only newly added ones.
		for ( Enumeration e = entryList.elements( );
					e.hasMoreElements( ); ) {
			LibraryEntry entry;
			if ( !( entry = (LibraryEntry) e.nextElement( ) ).isLoaded( ) ) {
        // notifyLoaded runs only after load returns; a collection is requested before each load.
        try { System.gc( ); entry.load( documentId ); entry.notifyLoaded( ); }
				catch ( final Throwable t ) {
					// The first failure ends the walk, and later entries stay unloaded; the
					// message names both the entry id and the document id.
					throw new ScriptIOException( new StringBuffer( )
                                       .append( "Error loading " )
                                       .append( entry.entryId )
                                       .append( " (" ).append( documentId )
                                       .append( "): " )
                                       .append( t ).toString( ),
                                       t );
			} }
		}	// for

	}	/*loadEntries*/

	/**
	* Returns the cached ImageCodec for the given CacheKey if it
	* exists.
	*/
	final ImageCodec getCachedValue ( final CacheKey request ) {
		// Only reads the cache; setValues is what stores into it.
		return (ImageCodec) cache.get( request );
		}	/*getCachedValue*/

	/**
	* Stores or clears the primary and secondary values of the given
	* <code>UiElement</code>, caching stored values per request.
	*/
	final void setValues ( final UiElement target,
												 final ImageCodec value1, final CacheKey r1,
												 final ImageCodec value2, final CacheKey r2 ) {
		// Each slot is handled on its own: a non-null value is stored for the target and also
		// cached under its key, and a null value clears that slot but leaves the cache alone. r1
		// and r2 are read only when their value is non-null.
		if ( value1 != null ) {
			primaryValues.put( target, value1 );
			cache.put( r1, value1 );
		}
		else if ( value1 == null ) {
			primaryValues.remove( target );	
		}
		if ( value2 != null ) {
			secondaryValues.put( target, value2 );
			cache.put( r2, value2 );
		}
		else if ( value2 == null ) {
			secondaryValues.remove( target );	
		}
	}	// setValues

	/**
	* Removes all values for the given <code>UiElement</code>.
	*/
	public final void removeValues ( final UiElement target ) {
		// The cache is left untouched, so getCachedValue can still return these images for their
		// keys.
		primaryValues.remove( target );
		secondaryValues.remove( target );
		}	/*removeValues*/
		
	/**
	 * Clears the cache and disposes every entry through the table before clearing and nulling both
	 * collections.
	 */
	public final void dispose ( ) {
		cache.clear( ); cache= null;
		primaryValues = null;
		primaryValues = null;
		if ( entryTable != null ) {
			String key;
			LibraryEntry entry;
			for ( Enumeration e = entryTable.keys( );
						e.hasMoreElements( ); ) {
				entry = (LibraryEntry) entryTable.get( key = (String) e.nextElement( ) );
				entry.dispose( );
				}		/*for*/
			entryTable.clear( ); entryTable = null;
			entryList.removeAllElements( ); entryList = null;
			}
		System.gc( );
		}	/*dispose*/

	// Library methods
	
	public final Enumeration getEntries ( ) { return entryList.elements( ); }

	// ScriptValue
	
	public final boolean toBoolean ( ) { return true; }

	/**
	 * Gives, for example, "[Library {document: X}]", where X is the document's string value.
	 */
	public final String toStringValue ( ) {
  	return new StringBuffer( )
  						.append( "[Library {document: " )
  						.append( document.toStringValue( ) )
  						.append( "}]" )
  						.toString( );
		}	/*toStringValue*/
	
	/**
	 * The numeric conversions say nothing about the entries: NaN here, 0 for toInt.
	 */
	public final double toNumber ( ) { return Double.NaN; }	

	public final int toInt ( ) {	return 0;	}
	
	/**
	 * Fixed names are checked first, then local entries only, with no parent search; any other
	 * name gives null. For a library holding "a" and "b", size is 2 and get("a") returns entry a.
	 */
	public final ScriptValue get ( final String name ) {
		if ( name.equals( "document" ) )
			return document;
		else if ( name.equals( "size" ) )
			return new NumberValue( entryTable.size( ) );
		else if ( name.equals( "entries" ) ) {
                	// A new array is built on every read, keyed by entry id, so changing it never
                	// touches entryTable.
                	ArrayValue array = new ArrayValue( );
			Object val;
                	for ( Enumeration e = entryTable.elements( );
				e.hasMoreElements( ); ) {
				array.put(
					( (LibraryEntry) ( val = e.nextElement( ) ) ).entryId,
					(ScriptValue) val );
				}	/*for*/
			return array;
      } else {
				LibraryEntry rv;
				if ( ( rv = findEntry( name, false ) ) != null ) {
					return rv;
				}
			}
    	return null;
  	}	/*get*/
	
	/**
	 * Every path throws: code 10 for the fixed names or an existing local entry id, code 12 for
	 * any other name. Scripts therefore cannot add or replace entries by assignment.
	 */
	public final void put ( String name, ScriptValue value )
	throws ScriptException {
		if ( name.equals( "document" ) )
			throw new ScriptException(
				(short) 10,
				new StringBuffer( )
					.append( "Cannot change the " )
					.append( name ).append( " of a library" ).toString( ) );
		else if ( name.equals( "size" ) )
			throw new ScriptException(
				(short) 10,
				new StringBuffer( )
					.append( "Cannot change the " )
					.append( name ).append( " of a library" ).toString( ) );
		else if ( name.equals( "entries" ) )
			throw new ScriptException(
				(short) 10,
				new StringBuffer( )
					.append( "Cannot set the " )
					.append( name ).append( " of a library in that way" ).toString( ) );
		else if ( findEntry( name, false ) != null )
			throw new ScriptException(
				(short) 10,
				new StringBuffer( )
					.append( "Cannot set " )
					.append( name ).append( ", a library entry does exist with that name" ).toString( ) );
		else
			throw new ScriptException(
				(short) 12, name + ScriptException.messageFor( 12 ) );
  	}	/*put*/
	
	/**
	 * Lists the reserved names followed by the current entry ids.
	 */
	public final Enumeration propertyNames ( ) {
		entryTable.keys( );
		return new PropertyEnumeration(
      reservedNames,
      entryTable.keys( ) );
    	}	/*propertyNames*/
	
	/**
	 * Ignored; scripts remove entries through invoke's unload.
	 */
	public final void deleteProperty ( String name ) {}

	// Invokable
	
  public final ScriptValue invoke ( String name, ScriptValue params[], Scope scope ) 
  throws ScriptException {
  	// unload takes the first argument's string value as the entry id. An unknown id is silently
  	// ignored, and no argument at all gives code 3.
  	if ( "unload".equals( name ) ) {
  		if ( params.length > 0 ) {
	  		removeEntry( params[0].toStringValue( ) );
  			return null;
  			}
  		throw new ScriptException(
  			(short) 3,
  			name + ": Missing library entry id argument" );
  		}
  	else if ( "unloadAll".equals( name ) ) {
  		// Any arguments are ignored.
  		removeAllEntries( );
  		return null;
  		}
  	else if ( "load".equals( name ) ) {
  		// load needs an id and a URL, or it throws code 4. An optional third object may carry
  		// "cache", where false sends a Cache-Control: no-cache header, and "type", which overrides
  		// the content type.
  		if ( params.length > 1 ) {
  			final String entryId= params[0].toStringValue( );
  			final String url= params[1].toStringValue( );
  			// This local shadows the cache field inside this branch.
  			boolean cache= true;
  			String contentType= null;
				if ( params.length > 2 ) {
					if ( params[2].get( "cache" ) != null )
						cache= params[2].get( "cache" ).toBoolean( );
					if ( params[2].get( "type" ) != null )
						contentType= params[2].get( "type" ).toStringValue( );
					}
				// The URL is resolved against the document's baseUrl, and the listener is given
				// this library, the raw URL and the entry id.
				ContentLoader request= LoaderConfig.newListenedRequest(
        	UrlResolver.resolve( url, document.baseUrl ),
					new LoadEventListener( this, url, entryId ) );
  			if ( !cache )
  				request.setRequestHeader( "Cache-Control", "no-cache" );
  			if ( contentType != null )
  				request.setContentType( contentType );
  			// The request is handed back to the script as an XmlHttpRequest wrapper.
  			XmlHttpRequest xr = new XmlHttpRequest( );
  			xr.setRequest( request );
  			return xr;
  			}
  		throw new ScriptException(
  			(short) 4,
  			name + ": " + ScriptException.messageFor( 4 ) );
  		}
  	// Any other name, including the property names, gives code 14.
  	throw new ScriptException(
			(short) 14,
			name + ": " + ScriptException.messageFor( 14 ) );
  	}	/*invoke*/

}
