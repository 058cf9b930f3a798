package unnamed;

import java.util.Enumeration;

/** Excepcion JavaScript.
 */
public final class ScriptException extends Exception implements ScriptValue
{
   /** Codigos de error definibles dentro del motor.
    * @see #messageFor(int)
    */
   final static private short[] codeTable =
   {
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22
   };
   /** Mensajes de error para cada codigo.
    */
   final static private String[] messageTable =
   {
      "unspecified error",  //NOI18N
      "lexical error",  //NOI18N
      "syntax error",  //NOI18N
      "missing argument",  //NOI18N
      "not enough arguments",  //NOI18N
      "symbol is not defined",  //NOI18N
      "the calling variable is null or not an Object",  //NOI18N
      "array argument expected",  //NOI18N
      "cannot assign to 'this'",  //NOI18N
      "unable to read symbol",  //NOI18N
      "property is read-only",  //NOI18N
      "invalid state error",  //NOI18N
      "unable to create symbol",  //NOI18N
      "invalid type",  //NOI18N
      "is not a function",  //NOI18N
      "security error",  //NOI18N
      "network error",  //NOI18N
      "process aborted",  //NOI18N
      "timeout error",  //NOI18N
      "object is not a constructor",  //NOI18N
      "unable to assign primitive type",  //NOI18N
      "invalid argument",  //NOI18N
      "not implemented"  //NOI18N
   };
   /** Nombres de error ECMAScript para cada codigo.
    */
   final static private String[] nameTable =
   {
      "UnknownError",  //NOI18N
      "SyntaxError",  //NOI18N
      "SyntaxError",  //NOI18N
      "ReferenceError",  //NOI18N
      "ReferenceError",  //NOI18N
      "ReferenceError",  //NOI18N
      "ReferenceError",  //NOI18N
      "TypeError",  //NOI18N
      "ReferenceError",  //NOI18N
      "ReferenceError",  //NOI18N
      "ReferenceError",  //NOI18N
      "EvalError",  //NOI18N
      "EvalError",  //NOI18N
      "TypeError",  //NOI18N
      "TypeError",  //NOI18N
      "",
      "",
      "",
      "",
      "TypeError",//NOI18N
      "TypeError",//NOI18N
      "TypeError",//NOI18N
      ""
   };

   /** Retorna el mensaje de error para un codigo de error.
    */
   public static String messageFor(
      int code)
   {
      // Codes are matched by value, and the index gives the message; codeTable and messageTable
      // must stay the same length and order.
      for(int i = 0; i < codeTable.length; i++)
      {
         if(codeTable[i] == code)
         {
            return messageTable[i];
         }
      }
      return null;
   }


   /** Creates a Script Error.
    */
   public ScriptException()
   {
   }

   /** Creates a Script Error.
    */
   public ScriptException(
      String message)
   {
      super(message);
   }

   /** Constructor
    */
   public ScriptException(
      String message,
      short code,
      Throwable cause)
   {
      super(message);
      errorCode = code;
      this.cause = cause;
   }

   /** Constructor
    */
   public ScriptException(
      String message,
      Throwable cause)
   {
      super(message);
      this.cause = cause;
   }

   /** Constructor
    */
   public ScriptException(
      short code,
      Throwable cause)
   {
      errorCode = code;
      this.cause = cause;
   }

   /** Constructor
    */
   public ScriptException(
      short code)
   {
      errorCode = code;
   }

   /** Constructor
    */
   public ScriptException(
      Throwable cause)
   {
      this.cause = cause;
   }

   /** Constructor
    */
   public ScriptException(
      short code,
      String message)
   {
      super(message);
      errorCode = code;
   }

   /** Grab the error message.
    */
   public final String toString()
   {
      StringBuffer buf = new StringBuffer();
      String message = getMessage();
      if(message != null)
      {
         buf.append(message);
         // The numeric code is shown only with an explicit message; otherwise the table message
         // stands in for it.
         buf.append(" (").append(errorCode).append(")");  //NOI18N
      }
      else
      {
         String stMessage = messageFor(errorCode);
         buf.append(stMessage == null ? "Unknown Javascript Error" : stMessage);  //NOI18N
      }
      if(cause != null)
      {
         buf.append(", cause: ").append(cause);  //NOI18N
      }
      return buf.toString();
   }

   /** Error code that defines this error.
    */
   public final int getErrorCode()
   {
      return errorCode;
   }

   /** Error code. */
   private short errorCode = 0;

   /** Cause for this Exception.  May be null.
    */
   private Throwable cause;

   /** Returns the appropriate property.
    */
   public final ScriptValue get(
      String key)
   {
      if("code".equals(key))  //NOI18N
      {
         return new NumberValue(errorCode);
      }
      else if("message".equals(key))  //NOI18N
      {
         return new StringValue(toStringValue());
      }
      else if("name".equals(key))  //NOI18N
      {
         String name;
         // With code 0 and a cause, the name is taken from the cause class; the substring keeps
         // the leading dot, e.g. ".IOException".
         if(errorCode == 0 && cause != null)
         {
            String className = cause.getClass().getName();
            name = className.substring(className.lastIndexOf('.'));  //NOI18N
         }
         else
         {
            // Codes outside 0..22 throw ArrayIndexOutOfBoundsException here.
            name = nameTable[errorCode];
         }
         return new StringValue(name);
      }
      return null;
   }

   /** Exceptions are read-only.
    */
   public final void put(
      String key,
      ScriptValue toValue)
      throws ScriptException
   {
      // Code 9 is "unable to read symbol" in the tables above.
      throw new ScriptException((short)9);
   }

   /** Exceptions cannot be used as functions.
    */
   public final ScriptValue invoke(
      String key,
      ScriptValue[] argv,
      Scope localScope)
      throws ScriptException
   {
      throw new ScriptException((short)9);
   }

   /** Cannot enumerate error.
    */
   public final Enumeration propertyNames()
   {
      // Callers must handle a null enumeration.
      return null;
   }

   /** Convert it to boolean.  Always false.
    */
   public final boolean toBoolean()
   {
      return false;
   }

   /** Convert it to int.  Always 0.
    */
   public final int toInt()
   {
      return 0;
   }

   /** Convert it to string.
    */
   public final String toStringValue()
   {
      return new StringBuffer("[Exception ").append(toString()).append("]").toString();  //NOI18N
   }

   /** Convert it to double.  Always 0.
    */
   public final double toNumber()
   {
      return 0.0;
   }

   /** No-op.
    */
   public final void deleteProperty(
      String name)
   {
   }
}
