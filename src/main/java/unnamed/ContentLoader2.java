/*
 * Content handlers parse a stream into a result object and register themselves.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public
interface ContentLoader2 
{
    public Object parse (InputStream in, ContentLoader loader) throws IOException;
    public void register ();
}
