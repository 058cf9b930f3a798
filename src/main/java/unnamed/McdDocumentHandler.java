package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plug-in handler for .mcd (CLIP document) files.
 */
public final class McdDocumentHandler
  implements ContentLoader2
{

  /* Aliases registered for the document MIME type. */
  static private String[] mimeTypes = { "mcd" };

  static private ClipParser parser = new ClipParser();

  /**
   * Registers this handler as an available document parser.
   */
  public final void register()
  {
    LoaderConfig.registerHandler("application/vnd.talvirix.mcd",this);
    LoaderConfig.registerAliases("application/vnd.talvirix.mcd", mimeTypes);
  }

  /**
   * This method is called by the content loader when there is a .mcd file
   * to be loaded.
   *
   * @param input is the data stream to be parsed.
   * @param loader is the ContentLoader used to start this handler.
   */
  public final Object parse(InputStream input, ContentLoader loader)
    throws IOException
  {
    String url = loader.getUrl();
    String mimeType = loader.getContentType();

    try {
      // Content of another type is wrapped before parsing: images become a generated clip
      // document, scripts are run as templates.
      if (!"application/vnd.talvirix.mcd".equals(mimeType)) {
        ContentLoader2 handler = LoaderConfig.findHandler(url, mimeType);
        if (handler instanceof ImageHandler) {
          byte[] data = UrlResolver.readAll(input);
          /* create a dummy clip document containing the image data */
          String clipDoc =
            ("<clip-doc name=\"image-viewer\" style=\"background-color: #000000;\">"
             + "<library><lib-image id=\"img\" src='" + url + "' >"
             + Base64.encode(data, 0, data.length)
             + "</lib-image></library>"
             + "<image ref=\"img\" style=\"halign: center; valign: middle;\" /></clip-doc>");
          input = new ByteArrayInputStream(clipDoc.getBytes());
        } else if (handler instanceof ScriptHandler) {
          input = processTemplate(input, loader);
        }
      }
      Document doc = parser.parseDocument(input, url);
      // The library entries named by src are loaded before the document is returned.
      doc.library.loadEntries(url);
      return doc;
    } catch (DocumentError error) {
      throw new LoadException("Error parsing document " + url
                              + ": " + error, error);
    }
  }

  private static InputStream processTemplate(InputStream input,
                                             ContentLoader loader)
    throws LoadException
  {
    try {
      ContentWriter writer = TemplateLoader.newTemplate("ISO-8859-1");
      // Templates run while holding the document lock, so they never overlap with document
      // changes.
      synchronized (Document.lock) {
        TemplateLoader.runTemplate(input, writer, "ISO-8859-1");
      }
      // The template's buffered output, not the original stream, becomes the document that is
      // parsed.
      return new ByteArrayInputStream(writer.out.buffer.toByteArray());
    } catch (ScriptException sx) {
      throw new LoadException("Error processing JavaScript template "
                              + loader.getUrl() + ": " + sx, sx);
    }
  }

}
