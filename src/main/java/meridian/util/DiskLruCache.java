/*
 * An LRU cache of key/value pairs kept in memory. When diskCache is set, each value is also
 * serialized to disk under the string form of its key's hashCode. put stores in memory, writes
 * through to disk, then trims. lookup checks memory, then disk, then the overridable create hook,
 * inserting any value it finds and trimming. Memory state and counters are guarded by the instance
 * lock, while disk I/O and the entryRemoved callback run outside it.
 */
package meridian.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DiskLruCache {
   private static final String TAG = DiskLruCache.class.getSimpleName();
   /**
    * Built in access order, so iteration starts at the least recently used entry, which trimToSize
    * evicts first.
    */
   private final LinkedHashMap map;
   /**
    * The limit is in the units returned by sizeOf2; with the default size of 1 per value it is an
    * entry count.
    */
   private int maxSize;
   private int currentSize;
   private int putCount;
   private int createCount;
   private int evictionCount;
   private int hitCount;
   private int missCount;

   /**
    * Null disables the disk layer, leaving a memory-only cache.
    */
   DiskCache diskCache;

   public DiskLruCache(int maxSize) {
      if (maxSize <= 0) {
         throw new IllegalArgumentException("maxSize <= 0");
      }

      this.maxSize = maxSize;
      this.map = new LinkedHashMap(0, 0.75F, true);
   }

   /**
    * Evicts head entries until currentSize is at most maxSizeA; a limit of -1 therefore empties
    * the map. Each removal is reported to entryRemoved with evicted true, after the lock is
    * released.
    */
   private void trimToSize(int maxSizeA) {
      while (true) {
         Object key;
         Object value;

         synchronized (this) {
            // A negative size, or a nonzero size with no entries, means sizeOf2 gave different
            // answers for the same value over time.
            if (this.currentSize < 0 || this.map.isEmpty() && this.currentSize != 0) {
               throw new IllegalStateException(this.getClass().getName() + ".sizeOf() is reporting inconsistent results!");
            }

            if (this.currentSize <= maxSizeA || this.map.isEmpty()) {
               break;
            }

            Map.Entry toEvict = (Map.Entry) this.map.entrySet().iterator().next();
            key = toEvict.getKey();
            value = toEvict.getValue();
            this.map.remove(key);
            this.currentSize -= this.safeSizeOf(key, value);
            ++this.evictionCount;
         }

         this.entryRemoved(true, key, value, (Object) null);
      }
   }

   private int safeSizeOf(Object key, Object value) {
      int result = this.sizeOf2(value);
      if (result < 0) {
         throw new IllegalStateException("Negative size: " + key + "=" + value);
      } else {
         return result;
      }
   }

   /**
    * Default weight of one per value. An override may weight entries differently but must return
    * the same non-negative number for a given value each time.
    */
   public int sizeOf2(Object value) {
      return 1;
   }

   public final Object put(Object key, Object value) {
      if (key != null && value != null) {
         Object previous;

         synchronized (this) {
            ++this.putCount;
            // The new value's size is added before the map insert, and the replaced value's size
            // is subtracted afterwards, so replacing a key keeps the total balanced.
            this.currentSize += this.safeSizeOf(key, value);
            previous = this.map.put(key, value);
            if (previous != null) {
               this.currentSize -= this.safeSizeOf(key, previous);
            }
         }

         // write to disk
         if (this.diskCache != null) {
            try {
               DiskEditor editor = this.diskCache.edit(String.valueOf(key.hashCode()));
               if (editor != null) {
                  OutputStream out = editor.newOutputStream();
                  try {
                     ObjectOutputStream oos = new ObjectOutputStream(out);
                     oos.writeObject(value);
                     oos.flush();
                  } finally {
                     out.close();
                  }
                  // A write that set hasErrors is completed as unsuccessful and its key removed
                  // from the disk cache; otherwise the edit is committed.
                  if (editor.hasErrors) {
                     DiskCache.completeEdit(editor.diskCache, editor, false);
                     editor.diskCache.remove(editor.entry.key);
                  } else {
                     DiskCache.completeEdit(editor.diskCache, editor, true);
                  }
               }
            } catch (IOException e) {
               Log.e(TAG, "Error", e);
            }
         }

         if (previous != null) {
            this.entryRemoved(false, key, previous, value);
         }

         this.trimToSize(this.maxSize);
         return previous;
      } else {
         throw new NullPointerException("key == null || value == null");
      }
   }

   /**
    * Returns the memory value, or else the disk value, or else (when create is true) the value
    * from create; null otherwise. Hits and misses count only the memory lookup.
    */
   public final Object lookup(Object key, boolean create) {
      if (key == null) {
         throw new NullPointerException("key == null");
      } else {
         Object mapValue;
         synchronized (this) {
            mapValue = this.map.get(key);
            if (mapValue != null) {
               ++this.hitCount;
               return mapValue;
            }

            ++this.missCount;
         }

         // lookup from disk
         if (this.diskCache != null) {
            DiskSnapshot snapshot = null;
            try {
               snapshot = this.diskCache.get(String.valueOf(key.hashCode()));
            } catch (IOException e) {}
            if (snapshot != null) {
               Object diskValue = null;
               try {
                  // The value is read from the snapshot's first stream only, but every stream is
                  // closed afterwards; a read or class failure is logged and treated as a miss.
                  InputStream diskStream = snapshot.streams[0];
                  ObjectInputStream ois = new ObjectInputStream(diskStream);
                  diskValue = ois.readObject();
               } catch (Exception e) {
                  Log.e(TAG, "Error", e);
               } finally {
                  for (InputStream in : snapshot.streams) {
                     try {
                        in.close();
                     } catch (IOException e) {}
                  }
               }
               if (diskValue != null) {
                  synchronized (this) {
                     // Another thread may have inserted the key while the disk was read. In that
                     // case its value is put back and returned, and the disk value is reported to
                     // entryRemoved as the displaced one.
                     mapValue = this.map.put(key, diskValue);
                     if (mapValue != null) {
                        this.map.put(key, mapValue);
                     } else {
                        this.currentSize += this.safeSizeOf(key, diskValue);
                     }
                  }

                  if (mapValue != null) {
                     this.entryRemoved(false, key, diskValue, mapValue);
                     return mapValue;
                  }

                  this.trimToSize(this.maxSize);
                  return diskValue;
               }
            }
         }

         if (!create) {
            return null;
         } else {
            Object createdValue = this.create(key);
            if (null == createdValue) {
               return null;
            } else {
               synchronized (this) {
                  ++this.createCount;
                  // Same race handling as for the disk value: an entry added in the meantime wins
                  // over the created value.
                  mapValue = this.map.put(key, createdValue);
                  if (mapValue != null) {
                     this.map.put(key, mapValue);
                  } else {
                     this.currentSize += this.safeSizeOf(key, createdValue);
                  }
               }

               if (mapValue != null) {
                  this.entryRemoved(false, key, createdValue, mapValue);
                  return mapValue;
               } else {
                  this.trimToSize(this.maxSize);
                  return createdValue;
               }
            }
         }
      }
   }

   /**
    * Empties memory through trimToSize with limit -1, then closes the disk cache and reopens it on
    * the same directory and size limit.
    */
   public final void evictAll() {
      this.trimToSize(-1);

      // evict disk cache
      if (this.diskCache != null) {
         try {
            long maxSize = this.diskCache.maxSize;
            File directory = this.diskCache.directory;
            this.diskCache.close();
            this.diskCache = DiskCache.open(directory, maxSize);
         } catch (IOException e) {
            Log.e(TAG, "Error", e);
         }
      }
   }

   public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {}

   public final synchronized int size() {
      return this.currentSize;
   }

   public Object create(Object paramObject) {
      return null;
   }

   @Override
   public final synchronized String toString() {
      int accesses = this.hitCount + this.missCount;
      // Example: 3 hits and 1 miss give 4 accesses and 100*3/4 = 75 percent; with no accesses the
      // rate is 0.
      int hitPercent = accesses != 0 ? 100 * this.hitCount / accesses : 0;
      return String.format(Locale.getDefault(), "LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]", new Object[]{Integer.valueOf(this.maxSize), Integer.valueOf(this.hitCount), Integer.valueOf(this.missCount), Integer.valueOf(hitPercent)});
   }
}
