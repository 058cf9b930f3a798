/*
 * Runs a script template on the shared ScriptEngine, writing output to a ContentWriter.
 * newTemplate builds the writer first; runTemplate then reads the input with the given encoding
 * and runs it in a fresh scope where the writer is declared as page and its out stream as out.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Loads and executes the specified script, using the given default scope, and the
 * specified encoding.
 */
public final class TemplateLoader
{

  private final static ScriptEngine engine = ScriptEngine.getInstance();

  public static ScriptValue runTemplate(InputStream document,
                                        ContentWriter page,
                                        String encoding)
    throws ScriptException
  {
    TemplateReader reader;
    try {
      reader = new TemplateReader(document, encoding);
    } catch (UnsupportedEncodingException x) {
      // An unsupported encoding is reported as a ScriptException.
      throw new ScriptException(x);
    }
    Scope scope = new ElementWrapper(engine.createScope());
    scope.declare("page", page);
    scope.declare("out", page.out);
    return engine.execute(reader, scope);
  }

  public static ContentWriter newTemplate(String encoding)
    throws ScriptException
  {
    return new ContentWriter(encoding);
  }
}
