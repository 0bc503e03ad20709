package com.quanetor.mllib.collection;

import commonlib.MathUtils;

import gnu.trove.TIntObjectHashMap;

/**
 * A bounded cache that ignores new entries once it is full.
 */
public class LRUCache2
{
	
	/** Internal Cache object */ 
	protected TIntObjectHashMap cache;
	/** Maximum cache size */
	protected int maxCacheSize;

	
	public static final int DEFAULT_MAX_CACHE_SIZE = 300000; 
	

	public LRUCache2(int maxCacheSize)
	{
		this.maxCacheSize = maxCacheSize;
		int size = MathUtils.findNextPrime(maxCacheSize);
		
		this.cache = new TIntObjectHashMap(size, .75f);

	}
	
	public LRUCache2()
	{
		this(DEFAULT_MAX_CACHE_SIZE);
	}
	
	/**
	 * Puts and entry to the cache, unless the cache is full. 
	 */
	public void put(int key, Object value)
	{
		// Nothing is ever evicted. Once full, new keys are dropped and existing keys are not
		// overwritten, until remove or clear frees space.
		if( cache.size() < maxCacheSize){
			cache.put(key,value);
		}
	}
	
	/**
	 * Gets an entry from the cache
	 */
	public Object get(int key)
	{	
		return cache.get(key);
	}
	
	
	
	/**
	 * Clears cache.
	 */
	public void clear()
	{
		cache.clear();
	}
	
	/**
	 * Removes an entry from the cache
	 */
	public void remove(int key)
	{
		cache.remove(key);
	}
}
