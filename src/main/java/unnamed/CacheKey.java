package unnamed;

abstract class CacheKey
{
   String key;
   int slot;
   int size;
   int flags;

   public CacheKey(String key, int slot, int size, int flags)
   {
      this.key = key;
      this.slot = slot;
      this.size = size;
      this.flags = flags;
   }

   public int hashCode()
   {
      // Uses the same four fields as equals, so equal keys hash alike.
      final int prime = 31;
      int result = 1;
      result = prime * result + flags;
      result = prime * result + size;
      result = prime * result + ((key == null) ? 0 : key.hashCode());
      result = prime * result + slot;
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
      // Keys of different subclasses are never equal even with the same fields.
      if(getClass() != obj.getClass())
      {
         return false;
      }
      final CacheKey other = (CacheKey)obj;
      if(flags != other.flags)
      {
         return false;
      }
      if(size != other.size)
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
      if(slot != other.slot)
      {
         return false;
      }
      return true;
   }
}
