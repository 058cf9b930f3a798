/*
 * Holds one cached resource (its uri, content type, date, tag and body bytes) and converts it to
 * and from a binary record. writeTo writes an int length prefix, then four modified-UTF strings,
 * then the raw data. fromBytes reads that layout back into this same instance and works out the
 * body size by subtracting the string lengths from the prefix. The getters derive the MIME type
 * from type, and the etag, revision and version from the parsed ModuleSpec.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A CacheEntry is a representation of data in the content cache.
 */
final public class CacheEntry
{
   public String uri;
   public String type;
   public String date;
   public byte[] data;

   /** The ETag for the content.  May be null. */
   public ModuleSpec tag;

   /** Empty constructor, for internal use by the cache implementation. */
   CacheEntry()
   {
   }

   /** Creates a new cache entry. */
   CacheEntry(
      String uri,
      String type,
      String date,
      String tag,
      byte[] data)
   {
      this.uri = uri;
      this.type = type;
      this.date = date;
      // The tag string is kept as source of a ModuleSpec; the etag, revision and version getters
      // read fields parsed from it.
      this.tag = tag == null ? null : new ModuleSpec(tag);
      this.data = data;
   }


   public final String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("CacheEntry[");  //NOI18N
      buf.append("uri=").append(uri);  //NOI18N
      buf.append(",type=").append(type);  //NOI18N
      buf.append(",tag=").append(tag).append(",date=").append(date);  //NOI18N
      buf.append("]");  //NOI18N
      return buf.toString();
   }


   public final boolean equals(Object obj)
   {
      if(obj instanceof CacheEntry)
      {
         CacheEntry te = (CacheEntry)obj;
         // Only uri and data length are compared, so entries whose bytes, type, date or tag differ
         // can still be equal; a null uri here or null data on either side throws
         // NullPointerException.
         return uri.equals(te.uri) &&
            data.length == te.data.length;
      }
      return false;
   }

   /** Write an entry to an output stream.
    * @throws IOException
    */
   final void writeTo(
      OutputStream out)
      throws IOException
   {
      DataOutputStream dataOut;
      // A wrapper created here is closed afterwards, which also closes out; a DataOutputStream
      // passed in by the caller is left open.
      boolean closeStream = false;
      if(out instanceof DataOutputStream)
      {
         dataOut = (DataOutputStream)out;
      }
      else
      {
         dataOut = new DataOutputStream(out);
         closeStream = true;
      }
      try
      {
         // The prefix counts string and data bytes as StringUtil.utf8Length measures them,
         // excluding the int itself and the two-byte header writeUTF puts before each string;
         // readFrom subtracts the same quantities, so the two must stay in step.
         dataOut.writeInt(serializedLength());
         // Null fields are written as empty strings, so after reading they come back as "" rather
         // than null.
         dataOut.writeUTF(uri == null ? "" : uri);  //NOI18N
         dataOut.writeUTF(type == null ? "" : type);  //NOI18N
         dataOut.writeUTF(date == null ? "" : date);  //NOI18N
         dataOut.writeUTF(tag == null || tag.source == null ? "" : tag.source);  //NOI18N
         if(data != null)
         {
            dataOut.write(data);
         }
         // Flushing before the finally block pushes buffered bytes even when the caller's stream
         // is not closed here.
         dataOut.flush();
      }
      finally
      {
         if(closeStream)
         {
            try
            {
               dataOut.close();
            }
            catch(IOException ignore)
            {
            }
         }
      }
   }

   /** Parse a byte array and return its CacheEntry.
    */
   final CacheEntry fromBytes(
      byte[] b)
      throws IOException
   {
      // readFrom overwrites the fields of this instance and returns it; no new CacheEntry is
      // created.
      ByteArrayInputStream in = new ByteArrayInputStream(b);
      try
      {
         return readFrom(in);
      }
      finally
      {
         try
         {
            in.close();
         }
         catch(IOException ignore)
         {
         }
      }
   }

   private CacheEntry readFrom(
      InputStream in)
      throws IOException
   {
      boolean closeStream = false;
      DataInputStream dataIn;
      if(in instanceof DataInputStream)
      {
         dataIn = (DataInputStream)in;
      }
      else
      {
         dataIn = new DataInputStream(in);
         closeStream = true;
      }
      try
      {
         int dataLength = 0;
         int length = dataIn.readInt();
         uri = dataIn.readUTF();
         dataLength +=  StringUtil.utf8Length(uri == null ? "" : uri);
         type = dataIn.readUTF();
         dataLength +=  StringUtil.utf8Length(type == null ? "" : type);
         date = dataIn.readUTF();
         dataLength +=  StringUtil.utf8Length(date == null ? "" : date);
         String etag = dataIn.readUTF();
         tag = etag == null ? null : new ModuleSpec(etag);
         dataLength +=  StringUtil.utf8Length(etag == null ? "" : etag.toString());
         // Example: a prefix of 120 with uri, type, date and tag totalling 20 bytes leaves a
         // 100-byte body.
         data = new byte[length - dataLength];
         dataIn.read(data, 0, data.length);
         return this;
      }
      finally
      {
         if(closeStream)
         {
            try
            {
               dataIn.close();
            }
            catch(IOException ignore)
            {
            }
         }
      }
   }

   /** Returns the length of a serialised CacheEntry. */
   public final int serializedLength()
   {
      int serializedLength = 0;
      serializedLength += StringUtil.utf8Length(uri == null ? "" : uri);  //NOI18N
      serializedLength += StringUtil.utf8Length(type == null ? "" : type);  //NOI18N
      serializedLength += StringUtil.utf8Length(date == null ? "" : date);  //NOI18N
      serializedLength += StringUtil.utf8Length(tag == null || tag.source == null ? "" : tag.source);  //NOI18N
      // A null data throws NullPointerException here, and writeTo calls this first, so writing
      // also requires data.
      serializedLength += data.length;
      return serializedLength;
   }

   public final String getMimeType()
   {
      int pos;
      String mimeType = type;
      // Example: "text/html; charset=utf-8" yields "text/html"; the text is not trimmed, so a
      // space before ';' is kept.
      if((type != null) && ((pos = type.indexOf(';')) != -1))	//NOI18N
      {
         mimeType = type.substring(0, pos); 
      }
      return mimeType;
   }


   public final String getEtag()
   {
      return tag == null ? null : tag.name;
   }


   public final long getRevision()
   {
      // Revision and version come from the tag's size and version fields, and are 0 when there is
      // no tag.
      return tag == null ? 0 : tag.size;
   }


   public final short getVersion()
   {
      return tag == null ? 0 : tag.version;
   }
}
