package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

//// HttpResponse
/// class for parsing raw http response
//
final class HttpResponse
{
	// response input stream
	InputStream input;
	
	HttpResponse(BlockResource layer, InputStream inputstream)
	{
		headers = new Hashtable();
		input = inputstream;
	}

	/**
	 * The line is split at the first colon only, so "Host: a:80" gives the value "a:80". A line
	 * with no colon is stored as a name with an empty value. A repeated header replaces the
	 * earlier entry.
	 */
	void parseHeader(String line)
        throws IOException
    {
        int i = line.indexOf(':');
        String name;
        String value;
        if(i == -1)
        {
            name = line;
            value = "";
        } else
        {
            name = line.substring(0, i).trim();
            value = line.substring(i + 1).trim();
        }
        headers.put(name, value);
        if(name.equalsIgnoreCase("Content-Type"))
        {
            int j = value.indexOf(';');
            // Parameters after ';' are dropped, for example "text/html; charset=utf-8" gives
            // "text/html".
            contentType = j == -1 ? value : value.substring(0, j);
        } else
        if(name.equalsIgnoreCase("Content-Encoding"))
            contentEncoding = value;
        else
        if(name.equalsIgnoreCase("Content-Length"))
            try
            {
                contentLength = Integer.parseInt(value);
            }
            catch(NumberFormatException numberformatexception)
            {
                // A bad length is reported as an IOException, so callers deal with one exception
                // type.
                throw new IOException("Invalid length format: " + numberformatexception);
            }
    }

	// hashtable for headers
	Hashtable headers;
	// http body
	byte body[];
	// value for content type
	String contentType;
	// value for content encoding
	String contentEncoding;
	// content length
	int contentLength;
	
	/**
	 * Clears the headers, type, encoding, length and body of the previous item.
	 */
	final void reset()
	{
		headers.clear();
		body = null;
		contentType = null;
		contentEncoding = null;
		contentLength = 0;
	}

	/**
	 * Reads the "Name: value" lines of the next item up to a blank line, then its Content-Length
	 * bytes of body. Blank lines before the headers are skipped. Returns false at the end of the
	 * stream.
	 */
	final boolean parseItemHeader()
		throws IOException
	{
		String line;
		while((line = readLine()) != null && (line.length() > 0 || headers.isEmpty()))
		{
			if(line.length() > 0)
				parseHeader(line);
		}
		if(headers.isEmpty())
			return false;
		body = new byte[contentLength];
		for(int n = 0, r; n < body.length; n += r)
		{
			if((r = input.read(body, n, body.length - n)) < 0)
				throw new IOException("Unexpected end of item data");
		}
		return true;
	}

	// one UTF-8 line without its CR LF, or null at the end of the stream
	private String readLine()
		throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while((c = input.read()) != -1 && c != '\n')
		{
			if(c != '\r')
				line.write(c);
		}
		if(c == -1 && line.size() == 0)
			return null;
		return new String(line.toByteArray(), "UTF-8");
	}

	/**
	 * The exact-case name is tried first, then the lowercased name.
	 */
	final String getHeader(String headerName)
	{
		String headerValue;
		if((headerValue = (String)headers.get(headerName)) == null)
		{
			headerName = headerName.toLowerCase();
			headerValue = (String)headers.get(headerName);
		}
		return headerValue;
	}

}
