/*
 * Wraps a char array as a script string value, with conversions to number, integer and boolean, a
 * length property, and string methods dispatched by name in invoke. Each method builds a String
 * from the array and returns a new StringValue, NumberValue, ArrayValue or shared boolean value,
 * leaving the wrapped array unchanged. When the wrapped array is null, toStringValue gives the
 * text "null". Assigning any property fails, so scripts can only read from a string.
 */
package unnamed;

import java.util.Enumeration;

/**
 * An ECMAScript string wrapper. String values always expose the property
 * <i>length</i>.
 */
public final class StringValue
  implements ScriptValue
{
  /**
   * Null when either constructor is given null.
   */
  private char[] chars;
  
  public StringValue(String text)
  {
    if (text != null)
      chars = text.toCharArray();
  }

  /**
   * Keeps the given array itself rather than a copy, so later writes to that array show through
   * this value.
   */
  public StringValue(char[] value)
  {
    chars = value;
  }

  //@ also ensures \result != null;
  public final String toStringValue()
  {
    if (chars == null)
      return "null";
    return String.valueOf(chars);
  }

  public final ScriptValue get(String name)
  {
    // length is the only property; every other name gives Java null.
    if ("length".equals(name))
      return new NumberValue(chars.length);
    return null;
  }

  public final void deleteProperty(String name)
  { /* do nothing */ }

  public final void put(String name, ScriptValue value)
    throws ScriptException
  {
    // Every assignment fails with error 12.
    throw new ScriptException((short) 12,
                              name + ScriptException.messageFor(12));
  }

  public final Enumeration propertyNames()
  {
    return null;
  }

  public final double toNumber()
  {
    // Null or empty text converts to 0; other text is parsed only when StringUtil.isNumeric
    // accepts it, otherwise the result is NaN.
    if ((chars == null) || (chars.length == 0))
      return 0;
    String str = new String(chars);
    if (StringUtil.isNumeric(str)) {
      return Double.parseDouble(str);
    }
    return Double.NaN;
  }

  /**
   * Unlike toNumber, text that isNumeric rejects gives 0 rather than NaN, and empty text gives 0
   * as well.
   */
  public final int toInt()
  {
    String str = new String(chars);
    // Numeric text is read as a double and truncated, so "1.5" gives 1.
    if (StringUtil.isNumeric(str) && (str.length() > 0)) {
      return (int) Double.parseDouble(str);
    }
    return 0;
  }

  public final boolean toBoolean()
  {
    // True for any non-empty text, so "0" and "false" are both true.
    if (chars.length > 0)
      return true;
    return false;
  }

  /**
   * Names are matched one after another by exact spelling; anything unmatched reaches the final
   * error 14.
   */
  public final ScriptValue invoke(String name, ScriptValue[] params,
                                  Scope scope)
    throws ScriptException
  {
    // charAt(n)
    if ("charAt".equals(name)) {
      String str = new String(chars);
      int index = 0;
      // With no argument the index is 0; an out-of-range index gives an empty string.
      if (params.length > 0)
        index = params[0].toInt();
      return new StringValue(index < 0 || index >= chars.length ? "" : String.valueOf(str.charAt(index)));
    }
    // charCodeAt(n)
    if ("charCodeAt".equals(name)) {
      String str = new String(chars);
      int index = 0;
      if (params.length > 0)
        index = params[0].toInt();
      // Out-of-range indexes give NaN, otherwise the UTF-16 code unit, e.g. "abc" at index 1 gives
      // 98.
      if (index < 0 || index >= chars.length)
        return ScriptValue.nanValue;
      return new NumberValue(str.charAt(index));
    }
    // indexOf(needle [, offset])
    if ("indexOf".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        String needle = params[0].toStringValue();
        int offset = 0;
        if (params.length > 1) {
          offset = params[1].toInt();
          // A negative start is raised to 0; with no needle at all the result is -1.
          if (offset < 0)
            offset = 0;
        }
        return new NumberValue(str.indexOf(needle, offset));
      }
      return new NumberValue(-1.0);
    }
    // lastIndexOf(needle [, offset])
    if ("lastIndexOf".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        String needle = params[0].toStringValue();
        // The start position defaults to the text length and a negative one is raised to 0; the
        // search itself is done by StringUtil.lastIndexOf.
        int offset = chars.length;
        if (params.length > 1) {
          offset = params[1].toInt();
          if (offset < 0)
            offset = 0;
        }
        return new NumberValue(StringUtil.lastIndexOf(str, needle, offset));
      }
      return new NumberValue(-1.0);
    }
    // replace(needle, replacement)
    if ("replace".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        String needle = params[0].toStringValue();
        String replacement = null;
        // A missing replacement uses the undefined value's text; which matches change is decided
        // by StringUtil.replace.
        if (params.length > 1)
          replacement = params[1].toStringValue();
        else
          replacement = ScriptValue.undefinedValue.toStringValue();
        return new StringValue(StringUtil.replace(str, needle, replacement));
      }
      return new StringValue(chars);
    }
    // split(delim [, limit])
    if ("split".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        String delim = params[0].toStringValue();

        // -1 stands for no limit.
        int limit = -1;
        if (params.length > 1)
          limit = params[1].toInt();

        String[] elements = StringUtil.split(str, delim);
        // A limit of -1, or one at least the number of pieces, keeps every piece; a smaller limit
        // keeps only the leading ones, e.g. 3 pieces with limit 2 keeps pieces 0 and 1.
        if (limit == -1)
          limit = elements.length;
        else if (elements.length <= limit)
          limit = elements.length;

        ScriptValue[] values = new ScriptValue[limit];
        for (int i = 0; i < values.length; i++) {
          values[i] = new StringValue(elements[i]);
        }
        return new ArrayValue(values);
      }
      else {
        // With no delimiter the whole text becomes a one-element array.
        ScriptValue[] values = new ScriptValue[1];
        values[0] = new StringValue(chars);
        return new ArrayValue(values);
      }
    }
    // substr(begin [, len])
    if ("substr".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        // begin is passed straight to String.substring, which throws for a negative begin or one
        // past the length.
        int begin = params[0].toInt();
        if (params.length > 1) {
          // The second argument is a length: substr(2, 3) on "abcdefg" returns "cde", and a
          // length past the end stops at the end.
          int end = params[1].toInt();
          return new StringValue(str.substring(begin, Math.min(begin + end, chars.length)));
        }
        return new StringValue(str.substring(begin));
      }
      return new StringValue(chars);
    }
    // substring(begin [, end])
    if ("substring".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        int begin = params[0].toInt();
        if (params.length > 1) {
          int end = params[1].toInt();
          // end is capped at the length, so substring(1, 10) on "abcdef" gives "bcdef";
          // String.substring throws when begin is negative or greater than end.
          return new StringValue(str.substring(begin, Math.min(end, chars.length)));
        }
        return new StringValue(str.substring(begin));
      }
      return new StringValue(chars);
    }
    // startsWith(searchString [, pos])
    if ("startsWith".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        String searchString = params[0].toStringValue();
        int pos = 0;
        if (params.length > 1) {
          // pos goes to String.startsWith, which returns false rather than throwing when pos is
          // negative or too large.
          pos = params[1].toInt();
        }
        if (str.startsWith(searchString, pos))
          return ScriptValue.trueValue;
        return ScriptValue.falseValue;
      }
      return ScriptValue.falseValue;
    }
    // endsWith(searchString)
    if ("endsWith".equals(name)) {
      if (params.length > 0) {
        String str = new String(chars);
        String searchString = params[0].toStringValue();
        // Only the first argument is used; endsWith takes no position.
        if (str.endsWith(searchString))
        	return ScriptValue.trueValue;
        return ScriptValue.falseValue;
      }
      return ScriptValue.falseValue;
    }
    // toLowerCase()
    if ("toLowerCase".equals(name)) {
      String str = new String(chars);
      return new StringValue(str.toLowerCase());
    }
    // toUpperCase()
    if ("toUpperCase".equals(name)) {
      String str = new String(chars);
      return new StringValue(str.toUpperCase());
    }
    // concat(string1 [, string2, [, ... stringN]])
    if ("concat".equals(name)) {
      String str = new String(chars);
      StringBuffer buffer = new StringBuffer(str); 
      // Each argument is converted with toStringValue and appended in order; with no arguments the
      // result equals this text.
      for (int i = 0; i < params.length; i++) {
        buffer.append(params[i].toStringValue());
      }
      return new StringValue(buffer.toString());
    }
    // valueOf(), toString()
    if ("valueOf".equals(name) || "toString".equals(name)) {
      // A new wrapper is returned, and null content gives the text "null".
      return new StringValue(toStringValue());
    }

    //Unimplemented String methods
    if ("fromCharCode".equals(name)
    || "match".equals(name)
    || "search".equals(name)
    || "slice".equals(name)) {
      // These names get error 14 like unknown ones, but with the message for code 22.
      throw new ScriptException((short) 14,
                                name + ": " + ScriptException.messageFor(22));
    }

    throw new ScriptException((short) 14,
                              name + ": " + ScriptException.messageFor(14));
  }

  public final String toString()
  {
    return toStringValue();
  }

  public final boolean equals(Object o)
  {
    // Equal only to another StringValue whose chars ArrayUtils.charArrayEquals accepts.
    if ((o instanceof StringValue) &&
        ArrayUtils.charArrayEquals(((StringValue)o).chars, chars))
      return true;
    return false;
  }

}
