package cz.obrirel.libmapy.util

import android.util.Log

/**
 * Generic helper class to cache objects. For example bitmaps, shaders etc.
 * Automatically deletes the objects when the number of references fall to zero.
 */
class ReferenceCache<T> {

    private val cache: HashMap<String, CachedItem> = HashMap()

    /**
     * Obtains the cached item or creates a new item and increments the reference count.
     * Do not forget to call release method if obtain returns any value!!
     */
    fun obtain(key: String, creator: CacheItemCreator<T>): T {
        var item: T
        // The item is created inside the lock, so concurrent obtains of one key create it once. A
        // slow creator blocks every other caller.
        synchronized(cache) {
            var targetCache: CachedItem? = cache[key]
            if (targetCache == null) {
                targetCache = CachedItem(creator.createItem(key))
                cache[key] = targetCache
            }
            // The count starts at 0, so a newly created item has exactly one user after this line.
            targetCache.useCount++

            item = targetCache.item
        }

        return item
    }

    /**
     * Do not forget to call release method if obtain returns any value!!
     */
    fun release(key: String, creator: CacheItemCreator<T>) {
        synchronized(cache) {
            val targetCache = cache[key]
            if (targetCache != null) {
                targetCache.useCount--
                if (targetCache.useCount == 0) {
                    cache.remove(key)
                    creator.deleteItem(targetCache.item)
                }
            }
        }
    }

    /**
     * Release the item. Has slower lookup with search by value as there is no caching ID here...
     * Do not forget to call release method if obtain returns any value!!
     */
    fun release(item: T, creator: CacheItemCreator<T>) {
        synchronized(cache) {
            var idToRemove: String? = null
            for ((key, value) in cache.entries) {
                // Identity comparison, so an equal but distinct object is not matched. The scan is
                // linear in the cache size.
                if (value.item === item) {
                    idToRemove = key
                    break
                }
            }

            if (idToRemove != null) {
                // Re-enters the same monitor, which works because JVM locks are reentrant.
                release(idToRemove, creator)
            } else {
                Log.w("TextureCache", "Texture not found!!")
            }
        }
    }

    /**
     * Holds owned cached item ant its counter.
     *
     */
    private inner class CachedItem(val item: T) {
        var useCount: Int = 0
    }

    interface CacheItemCreator<T> {
        /**
         * Creates the object of defined type
         *
         * @param id of the object. Can hold any identifier that can be used to create the object.
         * @return The item representing the type. Cannot return null!!
         */
        fun createItem(id: String): T

        /**
         * Deletes the cached object.
         */
        fun deleteItem(item: T)
    }

}
