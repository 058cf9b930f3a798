/*
 * Parses an input stream into an AppConfig and validates it before returning it. register makes
 * this object the handler for one content type and adds the entries of the types array as aliases
 * for that type.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final
class AppConfigLoader implements ContentLoader2
{
    private static String[] types = {"mad"};
    
    public final 
    Object parse (InputStream in, ContentLoader loader) throws IOException
    {
        AppConfig config = new AppConfig ();
        config.load (in);
        try
        {
            config.validate ();
        }
        catch (CodedException2 e)
        {
            // Validation errors are rethrown as ScriptIOException, with the loader's URL added to
            // the message and the original kept as the cause, so parse only ever fails with
            // IOException.
            throw new ScriptIOException ("Invalid app config: "
            + e.getMessage () + ", uri: " + loader.getUrl (), e);
        }
        return config;
    }
    
    public final 
    void register ()
    {
        LoaderConfig.registerHandler
        ("application/vnd.talvirix.mad",  this);
        LoaderConfig.registerAliases
        ("application/vnd.talvirix.mad", types);
    }
}
