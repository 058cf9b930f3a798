/*
 * Base for cache keys made of a string key plus width, height and alpha; hashCode and equals both
 * use all four fields, so keys match only when every field matches.
 */
package unnamed;

abstract class CacheKey
{
   String key;
   int width;
   int height;
   int alpha;

   public CacheKey(String key, int width, int height, int alpha)
   {
      this.key = key;
      this.width = width;
      this.height = height;
      this.alpha = alpha;
   }

   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + alpha;
      result = prime * result + height;
      // A null key contributes 0, matching equals, where two null keys count as equal.
      result = prime * result + ((key == null) ? 0 : key.hashCode());
      result = prime * result + width;
      return result;
   }

   public boolean equals(Object obj)
   {
      if(this == obj)
      {
         return true;
      }
      if(obj == null)
      {
         return false;
      }
      // Comparing exact classes means keys of two different subclasses never match, even with
      // identical fields.
      if(getClass() != obj.getClass())
      {
         return false;
      }
      final CacheKey other = (CacheKey)obj;
      if(alpha != other.alpha)
      {
         return false;
      }
      if(height != other.height)
      {
         return false;
      }
      if(key == null)
      {
         if(other.key != null)
         {
            return false;
         }
      }
      else if(!key.equals(other.key))
      {
         return false;
      }
      if(width != other.width)
      {
         return false;
      }
      return true;
   }
}
