package com.quanetor.mllib.collection;

import commonlib.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implementes a simple FIXED Size Least Recently Used Replacement strategy
 * in memory cache. It also supports entry grouping. 
 *
 */
public class LRUCache
{
	
	/** Internal Cache object */ 
	protected LinkedHashMap<Object,Object> cache;
	/** Maximum cache size */
	protected int maxCacheSize;
	
	protected Map<Long,Boolean> groupMap = new HashMap<Long,Boolean>();
	
	//indicates if groups are used for distinguishing different groups
	protected boolean usingGrouping = false;
	
	public static final int DEFAULT_MAX_CACHE_SIZE = 2000000; 
	

	public LRUCache(int maxCacheSize)
	{
		this.maxCacheSize = maxCacheSize;
		int size = MathUtils.findNextPrime(maxCacheSize);
		
		// Access order is on, so a get moves an entry to the end. The eldest entry is then the
		// least recently used.
		this.cache = new LinkedHashMap<Object, Object>(size, .75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) 
			{
				// At most one entry is evicted per put, which keeps the size at maxCacheSize. With
				// grouping on, the evicted entry's group is marked dirty. The cast requires every
				// key to be a CacheKey once any grouped put has happened.
				boolean ok = size() > LRUCache.this.maxCacheSize;
				if (ok && usingGrouping)
				{
					CacheKey key = (CacheKey) eldest.getKey(); 
					groupMap.put(key.group,  false);
				}
				return ok;
			}
		};

	}
	
	public LRUCache()
	{
		this(DEFAULT_MAX_CACHE_SIZE);
	}
	
	/**
	 * Puts and entry to the cache without grouping. 
	 */
	public void put(Long key, Object value)
	{
		cache.put(key,value);
	}
	
	/**
	 * Puts and entry to the cache with a group id. 
	 */
	public void put(Long key, Object value, long group)
	{
		CacheKey ck = new CacheKey(key,group);
		cache.put(ck,value);
		// After the first grouped put, get(Long) throws for the rest of this cache's life. clear()
		// does not reset this.
		usingGrouping = true;
		// This marks the group clean again, even if one of its entries was evicted earlier.
		groupMap.put(group, true);
	}
	
	/**
	 * Gets an entry from the cache
	 */
	public Object get(Long key)
	{	
		if (usingGrouping)
		{
			throw new RuntimeException("Cannot used with grouped cache!");
		}
		return cache.get(key);
	}
	
	/**
	 * Retrieves an entry with a group id. 
	 */
	public Object get(Long key, long group)
	{
		CacheKey ck = new CacheKey(key,group);
		return cache.get(ck);
	}
	
	/**
	 * Checks if a group is unknown or has had an entry evicted.
	 */
	public boolean isGroupDirty(long group){
		
		// A group never put counts as dirty, just like one that lost an entry.
		Boolean bool = groupMap.get(group);
		
		return (bool == null)|| (bool == false) ;	
	}
	
	/**
	 * Clears cache.
	 */
	public void clear()
	{
		cache.clear();
		groupMap.clear();
	}
	
	/**
	 * Removes an entry from the cache
	 */
	public void remove(Long key)
	{
		// Only entries keyed by a plain Long are matched. Grouped entries are keyed by CacheKey,
		// and groupMap is left untouched.
		cache.remove(key);
	}
	
	/**
	 * Returns the cache keys.
	 */
	public List<Object> getKeys(){
		return new ArrayList<Object>(cache.keySet());
	}
	/**
	 * Equality uses both key and group, so the same key in two groups makes two separate entries.
	 */
	class CacheKey{
		long key;
		long group;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (group ^ (group >>> 32));
			result = prime * result + (int) (key ^ (key >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheKey other = (CacheKey) obj;
			if (group != other.group)
				return false;
			if (key != other.key)
				return false;
			return true;
		}
		public CacheKey(long key, long group){
			this.key = key;
			this.group = group;
		}	
	}

	/**
	 * Return the entry size of the cache. 
	 */
	public final int getSize() {
		return cache.size();
	}
}
