package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.collection.LRUCache;
import com.quanetor.mllib.supervised.numeric.svm.smo.KernelValue;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;

import java.util.Iterator;
import java.util.List;

/**
 *
 * Manages cache related data.
 *
 */
public class CacheManager {
	protected TIntObjectHashMap errorCache; // for the error term  (Integer -> Double)
	protected LRUCache qCache; // for kernel eval
	protected LRUCache kernelCache; // second level cache above kernel and qCache
	protected TIntObjectHashMap fCache; // for function values: (Integer -> Double)
	int maxDataSize; // maximum # of feature vectors

	// state control
	protected boolean useFunctionCache = false;
	protected boolean useKernelCache = true;
	protected boolean freezeKernelCache = false;
	protected boolean freezeErrorCache = false;
	protected boolean freezeFunctionCache = false;
	protected int maxId = -1;

	// debug
	protected int numKernelCalcs = 0;
	protected int numFuncCalcs = 0;

	protected TIntIntHashMap cloakedFVIdSet = new TIntIntHashMap(7);

	// idx - feature vector id (support vector id)
	protected  TIntIntHashMap globalIdxMap = new TIntIntHashMap();

	/**
	 * Passes 500000 and 1500000 as the qCache and kernelCache sizes.
	 */
	public CacheManager(int maxDataSize, boolean useFunctionCache, boolean useKernelCache) {
		this(maxDataSize, useFunctionCache, useKernelCache, 500000, 1500000);
	}

	public CacheManager(int maxDataSize, boolean useFunctionCache, boolean useKernelCache, int qCacheSize, int kCacheSize) {
		this.maxDataSize = maxDataSize;

		// check for overflow
		long i = (long) maxDataSize * (long) maxDataSize;

		if (i < 0) {
			throw new RuntimeException("maxDataSize '" + maxDataSize
					+ "' is too big for long!" + Long.MAX_VALUE + " i=" + (long) maxDataSize * (long) maxDataSize);
		}

		this.useFunctionCache = useFunctionCache;
		this.useKernelCache = useKernelCache;
		if (useFunctionCache) {
			 fCache = new TIntObjectHashMap();
		}
		
		errorCache = new TIntObjectHashMap();
		// When useKernelCache is false, qCache and kernelCache stay null, and getQCacheSize and
		// checkKey then throw NullPointerException.
		if (useKernelCache) {
			qCache = new LRUCache(qCacheSize); // samples
			kernelCache = new LRUCache(kCacheSize); // kernel-level
		}
	}


	public void unregisterIdOld(int id) {
		if (maxId < id) {
			return;
		}

		if (useFunctionCache) {
			fCache.remove(id);
		}

		errorCache.remove(id);

		if (useKernelCache) {
			for (int i = 0; i <= maxId; i++) {
				long key = (maxDataSize * id) + i;
				qCache.remove(key);

				if (i != id) {
					key = (maxDataSize * i) + id;
					qCache.remove(key);
				}
			}
		}
	}

	/**
	 * Drops every cached value involving id: its function and error entries, and each qCache key
	 * in id's row or column. With maxDataSize 10 and id 3, that removes keys from 30 up and keys
	 * 3, 13, 23. Ids above maxId are ignored.
	 */
	public void unregisterId(int id) {
		if (maxId < id) {
			return;
		}

		if (useFunctionCache) {
			fCache.remove(id);
		}

		errorCache.remove(id);

		if (useKernelCache) {
			List<Object> keys = qCache.getKeys();
			for (Iterator<Object> it = keys.iterator();it.hasNext() ;) {
				Long key = (Long) it.next();
				long intKey = key.longValue();
				long k = intKey - id;

				long low = (long) maxDataSize * id;
				long high = (long) maxDataSize * (id + 1);

				if ((low <= intKey) && (intKey <= high)) {
					qCache.remove(key);
				} else if ((k % maxDataSize) == 0) {
					qCache.remove(key);
				}
			}
		}
	}

	/**
	 * Scans every qCache key, so the cost grows with the cache size.
	 */
	public boolean checkKey(long key2Check) {
		List<Object> keys = qCache.getKeys();
		for (Iterator<Object> it = keys.iterator();it.hasNext() ;) {
			Long key = (Long) it.next();
			if (key.longValue() == key2Check) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Orders the pair so that (i,j) and (j,i) share a key. With maxDataSize 1000, both (7,3) and
	 * (3,7) give 3007. An index at or above maxDataSize throws.
	 */
	private final long createKernelCacheKey(long i, long j) {
		if (((i < maxDataSize) && (j < maxDataSize))) {
			if (i > j) {
				return (j * maxDataSize + i);
			} else {
				return (i * maxDataSize + j);
			}
		} else {
			throw new RuntimeException(
					"An index cannot be larger than or equal to maxDataSize:"
							+ maxDataSize);
		}
	}

	/**
	 * Returns null both when caching is off and when either id is cloaked, so a caller sees these
	 * the same as a miss.
	 */
	public KernelValue getQ(int i, int j) {

		if (!useKernelCache) {
			return null;
		}

		if (!cloakedFVIdSet.isEmpty() && (cloakedFVIdSet.containsKey(i) || cloakedFVIdSet.containsKey(j))) {
			return null;
		}

		long key = createKernelCacheKey(i, j);
		return (KernelValue) qCache.get(key);
	}

	/**
	 * A store raises maxId, which bounds unregisterId. A frozen cache or a cloaked id skips the
	 * store and leaves maxId unchanged.
	 */
	public void putQ(int i, int j, double kernelValue, long startTime) {
		if (freezeKernelCache) {
			return;
		}

		if (!useKernelCache) {
			return;
		}

		// check here if the id to be cached is for a valid sample.
		// if it is NOT valid then return ( one or both of them is likely to be ileggal, i.e. a non-sv or a no-longer sv)
		if (!cloakedFVIdSet.isEmpty() && (cloakedFVIdSet.containsKey(i) || cloakedFVIdSet.containsKey(j))) {
			return;
		}

		if (i > maxId) {
			maxId = i;
		}

		if (j > maxId) {
			maxId = j;
		}

		// key is symmetric
		long key = createKernelCacheKey(i, j);
		KernelValue kv = KernelValue.create(kernelValue, System
				.currentTimeMillis(), startTime);

		// Counts values stored through putQ and putKernel.
		numKernelCalcs++;
		qCache.put(key, kv);
	}

	public int getQCacheSize() {
		return qCache.getSize();
	}

	/**
	 * The following two methods make use of the kernelCache, i.e. the 2nd level
	 * cache that sits just above kernel calculation.
	 *
	 *
	 * @param i
	 * @param j
	 * @return
	 */
	public KernelValue getKernel(int i, int j) {
		if (!useKernelCache) {
			return null;
		}

		long key = createKernelCacheKey(i, j);

		return (KernelValue) kernelCache.get(key);
	}

	/**
	 * Unlike putQ, this ignores cloaked ids.
	 */
	public void putKernel(int i, int j, double kernelValue, long startTime) {
		if (freezeKernelCache) {
			return;
		}

		if (!useKernelCache) {
			return;
		}

		if (i > maxId) {
			maxId = i;
		}

		if (j > maxId) {
			maxId = j;
		}

		// key is symmetric
		long key = createKernelCacheKey(i, j);

		KernelValue kv = KernelValue.create(kernelValue, System.currentTimeMillis(), startTime);
		numKernelCalcs++;
		kernelCache.put(key, kv);
	}

	public Double getError(int idx) {
		return (Double) errorCache.get(idx);
	}

	/**
	 * Error entries are kept whether or not the kernel cache is used. Freezing skips the write.
	 */
	public void putError(int idx, Double error) {
		if (freezeErrorCache) {
			return;
		}

		if (idx > maxId) {
			maxId = idx;
		}

		errorCache.put(idx, error);
	}

	public int[] getErrorCacheKeys() {
		return errorCache.keys();
	}

	/**
	 * Raises maxId even on a read. Returns null when the function cache is off.
	 */
	public Double getF(int idx) {
		if (!useFunctionCache) {
			return null;
		}

		if (idx > maxId) {
			maxId = idx;
		}
		return (Double) fCache.get(idx);
	}

	public void removeF(int idx) {
		if (useFunctionCache) {
			fCache.remove(idx);
		}
	}

	public void putF(int idx, Double fValue) {
		if (freezeFunctionCache) {
			return;
		}

		if (!useFunctionCache) {
			return;
		}

		numFuncCalcs++;
		fCache.put(idx, fValue);
	}

	/**
	 * fCache exists only if useFunctionCache was true at construction. Otherwise this throws
	 * NullPointerException.
	 */
	public int[] getFCacheKeys() {
		return fCache.keys();
	}


	/**
	 * kernelCache is not cleared here.
	 */
	public void clearCaches() {
		// qCache, fCache, errorCache
		if (qCache != null)
			qCache.clear();
		if (errorCache != null)
			errorCache.clear();
		if (fCache != null)
			fCache.clear();
	}


	// control cache freezing state
	public void freezeKernelCache() {
		freezeKernelCache = true;
	}

	public void thawKernelCache() {
		freezeKernelCache = false;
	}

	public void freezeErrorCache() {
		freezeErrorCache = true;
	}

	public void thawErrorCache() {
		freezeErrorCache = false;
	}

	public void freezeFunctionCache() {
		freezeFunctionCache = true;
	}

	public void thawfunctionCache() {
		freezeFunctionCache = false;
	}

	public void freezeCaches() {
		freezeErrorCache = true;
		freezeFunctionCache = true;
		freezeKernelCache = true;
	}

	public void thawCaches() {
		freezeErrorCache = false;
		freezeFunctionCache = false;
		freezeKernelCache = false;
	}

	public boolean isFreezeFunctionCache() {
		return freezeFunctionCache;
	}

	public void setFreezeFunctionCache(boolean freezeFunctionCache) {
		this.freezeFunctionCache = freezeFunctionCache;
	}

	public boolean isFreezeErrorCache() {
		return freezeErrorCache;
	}

	public boolean isFreezeKernelCache() {
		return freezeKernelCache;
	}

	public boolean isUseFunctionCache() {
		return useFunctionCache;
	}

	public void setUseFunctionCache(boolean useFunctionCache) {
		this.useFunctionCache = useFunctionCache;
		if (useFunctionCache && fCache == null)
			fCache = new TIntObjectHashMap();
	}

	public boolean isUseKernelCache() {
		return useKernelCache;
	}

	public void setUseKernelCache(boolean useKernelCache) {
		this.useKernelCache = useKernelCache;
	}

	// make the function cache stale
	public void clearFCache() {
		if (useFunctionCache) {
			fCache.clear();
		}
	}

	public void showStats() {
		System.out.println("CacheManager Stats");
		System.out.println("------------------");
		System.out.println("# of kernel calcs:" + numKernelCalcs);
		System.out.println("# of function calcs:" + numFuncCalcs);
	}

	/**
	 * @return the numKernelCalcs
	 */
	public int getNumKernelCalcs() {
		return numKernelCalcs;
	}

	/**
	 * @return the numFuncCalcs
	 */
	public int getNumFuncCalcs() {
		return numFuncCalcs;
	}

	// a sample id that is marked by this is then exempted from the q cache,
	// i.e. once this method is called wrt a certain id then q cache results
	// involving that id are neither stored nor returned to the caller.
	public void cloakFeatureVector(int id) {
		cloakedFVIdSet.put(id, 1);
	}

	public void uncloakFeatureVector(int id) {
		cloakedFVIdSet.remove(id);
	}
}
