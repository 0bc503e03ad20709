/*
 * Reads small files through DataReader, checks that a sparse vector's squared norm tracks each
 * change made to it, and checks that clearing the LRU cache marks a group dirty.
 */
package com.quanetor.mllib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.TestData;
import com.quanetor.mllib.collection.LRUCache;
import com.quanetor.mllib.collection.SparseVector;

/** Data files, the sparse vectors read from them and the cache beside them. */
public class DataReadingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void blankLinesAreSkipped() throws Exception {
		// The empty middle line yields no vector, so the second vector is the one with id 1.
		String data = TestData.write(tmp.newFile(), "1 1:3 2:4 # 0", "", "-1 1:1.2345E-4 # 1");
		List<FeatureVector> fvs = new DataReader(data).loadInstances(true);
		assertEquals(2, fvs.size());
		assertEquals("1:1.23E-4", fvs.get(1).prepareKey(2, null));
	}

	@Test
	public void normFollowsChanges() throws Exception {
		SparseVector sv = new DataReader(TestData.write(tmp.newFile(), "1 1:3 2:4")).loadInstances(true).get(0)
				.getSparseVector();
		assertEquals(25, sv.getTwoNormSQ(), 1e-6);
		sv.normalize();
		assertEquals(1, sv.getTwoNormSQ(), 1e-6);
		// After normalising, (3, 4) is (0.6, 0.8); scaling each feature with 0 and 0.1 gives (6,
		// 8), whose squared norm, 100, is the asserted value.
		sv.scale(new double[] { 0, 0 }, new double[] { 0.1, 0.1 });
		assertEquals(100, sv.getTwoNormSQ(), 1e-3);
		sv.set(3, 1);
		assertEquals(101, sv.getTwoNormSQ(), 1e-3);
		// Only feature 3 is shared with the second vector, so the dot product is 1 times 1.
		assertEquals(1, sv.dotProduct(new DataReader(TestData.write(tmp.newFile(), "1 3:1")).loadInstances(true).get(0)
				.getSparseVector()), 0);
	}

	@Test
	public void clearedGroupsAreDirty() {
		LRUCache cache = new LRUCache(10);
		cache.put(1L, "a", 7);
		assertFalse(cache.isGroupDirty(7));
		cache.clear();
		assertTrue(cache.isGroupDirty(7));
	}
}
