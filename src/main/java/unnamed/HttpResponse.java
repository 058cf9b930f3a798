package unnamed;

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
	void parseHeader(String s)
        throws IOException
    {
        int i = s.indexOf(':');
        String s1;
        String s2;
        if(i == -1)
        {
            s1 = s;
            s2 = "";
        } else
        {
            s1 = s.substring(0, i).trim();
            s2 = s.substring(i + 1).trim();
        }
        headers.put(s1, s2);
        if(s1.equalsIgnoreCase("Content-Type"))
        {
            int j = s2.indexOf(';');
            // Parameters after ';' are dropped, for example "text/html; charset=utf-8" gives
            // "text/html".
            contentType = j == -1 ? s2 : s2.substring(0, j);
        } else
        if(s1.equalsIgnoreCase("Content-Encoding"))
            contentEncoding = s2;
        else
        if(s1.equalsIgnoreCase("Content-Length"))
            try
            {
                contentLength = Integer.parseInt(s2);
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
