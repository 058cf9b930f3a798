package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/** Lee un template y lo convierte en un script Javascript.
 */
final public class TemplateReader extends Reader
{
   /**
    * Bit flags combined in state; a value of 0 means no output statement is open, so the next
    * template text must open an out.write(".
    */
   static final short TEMPLATE = 1;
   static final short SCRIPTLET = 2;
   static final short EXPRESSION = 4;
   /** Este objeto lee las lineas. */
   private LineReader lines;
   /**
    * Only SCRIPTLET may be combined with EXPRESSION (SCRIPTLET|EXPRESSION = 6 for "<%="); TEMPLATE
    * is always alone.
    */
   private byte state;
   /** Este buffer se utiliza para guardar el JavaScript antes de que sea leido. */
   private StringBuffer output;
   /** Posicion del cursor de lectura. */
   private int outputPos;

   /** Retorna un string como constante, con caracteres especiales escapados. */
   static private String escapeString(
      String text)
   {
      // Backslashes are escaped first, then newlines and double quotes.
      text = StringUtil.replace(text, "\\", "\\\\");  //NOI18N
      text = StringUtil.replace(text, "\n", "\\n");  //NOI18N
      text = StringUtil.replace(text, "\"", "\\\"");  //NOI18N

      return text;
   }

   /** Crea el objeto.
    *  @throws UnsupportedEncodingException
    */
   public TemplateReader(
      InputStream in,
      String encoding)
      throws UnsupportedEncodingException
   {
      lines = new LineReader(new InputStreamReader(in, encoding), 1024);
      output = new StringBuffer();
   }

   /** Lee caracteres del stream.  Esta funcion lee texto en bloques.
    * @throws IOException
    */
   public final int read(
      char[] buffer,
      int offset,
      int length)
      throws IOException
   {
      int read = 0;                 // Cantidad leida hasta el momento.
      int leftOver;                 // Cantidad que queda por leer en el buffer de salida.

      while(length > 0)
      {
         // When this reaches 0 the whole buffer has been handed out, so it is cleared and refilled
         // with one more translated line.
         leftOver = output.length() - outputPos;
         if(leftOver == 0)          // No hay mas sobra en el buffer de salida.
         {
            // Tira el buffer a la basura antes de cargar mas input.
            int outLength = output.length();
            if(outLength > 0)
            {
               output.delete(0, outLength);
               outputPos = 0;
            }
            String line = lines.readLine();
            if(line == null)
            {
               // At end of input an open template string or "<%=" expression is closed so the
               // generated script still parses; an open plain scriptlet needs no closing text.
               if((state & TEMPLATE) != 0) // Estaba en medio de un template.
               {
                  output.append('\"');
                  output.append(");");  //NOI18N
                  state = 0;
                  leftOver = output.length();
               }
               else if((state & EXPRESSION) != 0)
               {
                  output.append(");");  //NOI18N
                  state = 0;
                  leftOver = output.length();
               }
               else
               {
                  // -1 marks end of input; whatever was copied before it is still returned first.
                  leftOver = -1;  // Era el final del stream.
               }
            }
            else                    // Se leyo otra linea.
            {
               // readLine drops the line ending; adding it back keeps line breaks inside templates
               // (escaped as \n) and inside scriptlets.
               line = line + '\n';
               int endPos;
               int startPos = 0;
               int lineLength = line.length();
               while(startPos < lineLength)
               {
                  if((state & SCRIPTLET) != 0)
                  {
                     // "%>" is searched only inside the current line, so a scriptlet that spans
                     // lines is copied line by line until the marker appears.
                     endPos = line.indexOf("%>", startPos);  //NOI18N
                     if(endPos == -1)
                     {
                        endPos = lineLength;
                     }
                     String str = line.substring(startPos, endPos);
                     if(str.length() > 0)
                     {
                        output.append(str);
                     }
                     startPos = endPos;
                     if(endPos < lineLength)
                     {
                        startPos += "%>".length();  //NOI18N
                        if((state & EXPRESSION) != 0)
                        {
                           // An expression was opened as out.write( and must be closed before code
                           // resumes.
                           output.append(");");  //NOI18N
                        }
                        state = 0;
                     }
                  }
                  else
                  {
                     endPos = line.indexOf("<%", startPos);  //NOI18N
                     if(endPos == -1)
                     {
                        endPos = lineLength;
                     }
                     if(startPos < endPos)
                     {
                        String str = line.substring(startPos, endPos);

                        if(state == 0)
                        {
                           output.append("out.write(").append('\"');  //NOI18N
                           state = TEMPLATE;
                        }
                        str = escapeString(str);
                        output.append(str);
                     }
                     // The template string is closed only when a "<%" follows on this line;
                     // otherwise it stays open and continues on the next line.
                     if(((state & TEMPLATE) != 0) && (endPos < lineLength))
                     {
                        output.append('\"').append(");");  //NOI18N
                        state = 0;
                     }

                     startPos = endPos;
                     if(endPos < lineLength)
                     {
                        startPos += "<%".length();  //NOI18N
                        state = SCRIPTLET;
                        // "<%=" starts an expression whose value is passed straight to out.write;
                        // example: "a<%=x%>" gives out.write("a");out.write(x);.
                        if((startPos < lineLength) && (line.charAt(startPos) == '='))
                        {
                           output.append("out.write(");  //NOI18N
                           state |= EXPRESSION;
                           ++startPos;
                        }
                     }
                  }
               }
               leftOver = output.length();
            }
            // Only reached after a refill attempt; a refill that produced text falls through to
            // the copy below.
            if(leftOver == -1)
            {
               if(read == 0)
               {
                  return - 1;
               }
               else
               {
                  return read;
               }
            }
         }
         if(leftOver > 0)
         {
            int readBytes = leftOver;
            // Copies no more than the caller asked for; the rest stays in output for the next
            // call, tracked by outputPos.
            if(length < readBytes)
            {
               readBytes = length;
            }
            output.getChars(outputPos, outputPos + readBytes, buffer, offset);
            outputPos += readBytes;
            read += readBytes;
            length -= readBytes;
            offset += readBytes;
         }
      }
      return read;
   }

   public final void close()
      throws IOException
   {
      lines.close();
      // After close, toString throws because output is null.
      output = null;
   }

   public final String toString()
   {
      return output.toString();
   }
}
