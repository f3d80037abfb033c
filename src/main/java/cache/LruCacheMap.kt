package cache

import android.util.LruCache

class LruCacheMap(maxSize: Int) : LruCache<Any, Any>(maxSize)
