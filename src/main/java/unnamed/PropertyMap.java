/*
 * Wraps a public Hashtable of script values. put stores null as ScriptValue.nullValue, so get
 * returns null only for keys that are absent.
 */
package unnamed;

import java.util.Hashtable;

public final
class PropertyMap
{
   public Hashtable map;

   public
   PropertyMap ()
   {
      map = new Hashtable ();
   }

   public final
   ScriptValue get (Object key)
   {
      return (ScriptValue) map.get (key);
   }

   public final
   void put (Object key, ScriptValue value)
   {
      map.put (key, value == null ? ScriptValue.nullValue :
      value);
   }

   public final
   void remove (Object key)
   {
      map.remove (key);
   }
   
   public final
   boolean containsKey (Object key)
   {
      return map.containsKey (key);
   }
}
