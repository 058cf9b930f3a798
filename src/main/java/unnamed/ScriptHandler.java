package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptHandler implements ContentLoader2
	{
	private static String[] extensions={"jst"};

	/** Runs a JavaScript template and parses its output with the handler registered for the resulting content type */
	public final Object parse(InputStream from,ContentLoader loader) throws IOException
		{
		ContentWriter writer=null;
		//first, run the JavaScript code
		try
			{
			// The writer and the template run use the same charset, so the buffered output matches
			// what the script wrote.
			writer=TemplateLoader.newTemplate("ISO-8859-1");
			TemplateLoader.runTemplate(from,writer,"ISO-8859-1");
			}
		catch(ScriptException se)
			{
			// Failures surface as ScriptIOException, carrying the URL and the ScriptException as
			// cause.
			throw new ScriptIOException(
					"Error processing JavaScript template "+loader.getUrl()+": "+se,
					se);
			}
		//hand the script output to the handler for its content type, or return it as text if there is none
		ContentLoader2 handler=null;
		Object result=null;
		if(writer.contentType==null||(handler=LoaderConfig.findHandler(loader.getUrl(),writer.contentType))==null)
			{
			result=writer.out.toString();
			}
		else
			{
			// The buffered output is parsed again by the matched handler with the same loader.
			result=handler.parse(new ByteArrayInputStream(writer.out.buffer.toByteArray()), loader);
			}
		return result;
	}

	/** Use this method to register with the LoaderConfig. */
	public final void register()
		{
		// Registers for this MIME type and for the jst extension.
		LoaderConfig.registerHandler("application/vnd.talvirix.jst",this);
		LoaderConfig.registerAliases("application/vnd.talvirix.jst",extensions);
		}

	}// end of ScriptHandler
