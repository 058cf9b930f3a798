package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Fabrica de readers para recursos multi parte.  Se registra para su tipo MIME
 *  y su extension.
 */
public final class MprReaderFactory implements ContentLoader2
{
   /** Registra esta fabrica para el tipo MIME y su extension.
    */
   public final void register()
   {
      // The same MIME type is used for both the handler and the "mpr" extension alias, so both
      // lookups reach this factory.
      LoaderConfig.registerHandler("application/vnd.talvirix.mpr", this);  //NOI18N
      String[] alias = new String[]
         {
            "mpr"
         };
      LoaderConfig.registerAliases("application/vnd.talvirix.mpr", alias);  //NOI18N
   }

   /** Este es el metodo que se utiliza para parsear el resultado. Funciona tambien como una factory.
    * @throws ScriptIOException
    */
   public final Object parse(
      InputStream in,
      ContentLoader loader)
      throws ScriptIOException
   {
      Object result = null;
      try
      {
         // Returns a PartStream over the unread stream; both parse and read failures are wrapped
         // into ScriptIOException with their cause.
         result = new PartStream(in, loader.getUrl());
      }
      catch(MarkupException me)
      {
         throw new ScriptIOException("Error parsing multi part resource reader metadata: " + me.getMessage(), me);
      }
      catch(IOException ioe)
      {
         throw new ScriptIOException("Error reading multi part resource reader metadata: " + ioe.getMessage(), ioe);  //NOI18N
      }
      return result;
   }
}
