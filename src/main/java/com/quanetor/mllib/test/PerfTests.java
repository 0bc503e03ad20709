/*
 * Times RBF kernel evaluation and an LRU-cached kernel lookup using wall-clock milliseconds, and
 * prints the results instead of asserting anything. Each test fills a 100-entry SparseVector with
 * 1.0 at indices 0 to 99, wraps it in a FeatureVector, and evaluates the kernel of that vector
 * against itself. suite() selects only testLRUCache, and main runs that suite with the JUnit text
 * runner.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.collection.LRUCache;
import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;

import java.util.Random;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class PerfTests extends TestCase {

    public PerfTests(String testName) {
	super(testName);
    }

    public void testKernelSpeed() {
	// The clock starts before the kernel and vector are built, so setup time is included here,
	// unlike testLRUCache, which starts timing after setup.
	long start = System.currentTimeMillis();
	IKernel k = new RBFKernel(1.0f);
	SparseVector sp = new SparseVector();
	FeatureVector fv = new FeatureVector(0, sp, null, -1);
	for (int j = 0; j < 100; j++) {
	    sp.add(j, 1.0f);
	}
	for (int i = 0; i < 1000000; i++) {
	    k.calcKernel(fv, fv);
	}
	long diff = System.currentTimeMillis() - start;
	System.out.println("testKernelSpeed: (msec): " + diff);
    }

    public void testKernelSpeed2() {
	long start = System.currentTimeMillis();
	IKernel k = new RBFKernel(1.0f);
	SparseVector sp = new SparseVector();
	FeatureVector fv = new FeatureVector(0, sp, null, -1);
	for (int j = 0; j < 100; j++) {
	    sp.add(j, 1.0f);
	}
	// The nested loops give N * N = 400 * 400 = 160000 evaluations, which is the count printed
	// below.
	int N = 400;
	for (int i = 0; i < N; i++) {
	    for (int j = 0; j < N; j++) {
		k.calcKernel(fv, fv);
	    }
	}
	long diff = System.currentTimeMillis() - start;
	System.out.println("# of kernel evaluations: " + (N * N));
	System.out.println("testKernelSpeed: (msec): " + diff);
    }

    public void testLRUCache() {
	int N = 1000000;
	IKernel kernel = new RBFKernel(1.0f);
	SparseVector sp = new SparseVector();
	FeatureVector fv = new FeatureVector(0, sp, null, -1);
	for (int j = 0; j < 100; j++) {
	    sp.add(j, 1.0f);
	}
	long start = System.currentTimeMillis();
	for (int i = 0; i < N; i++) {
	    kernel.calcKernel(fv, fv);
	}
	long diff = System.currentTimeMillis() - start;
	System.out.println("# of kernel evaluations: " + N);
	System.out.println("testKernelSpeed: (msec): " + diff);

	LRUCache cache = new LRUCache(7000);
	Random rnd = new Random();
	start = System.currentTimeMillis();
	int cacheMiss = 0;
	// Keys are drawn from 0 to 9999, more values than the capacity of 7000 given above. Every null
	// from get counts as a miss and is followed by one kernel evaluation and a put, so cacheMiss
	// out of N shows how often the kernel had to be computed.
	for (int i = 0; i < N; i++) {
	    long k = rnd.nextInt(10000);
	    Long key = new Long(k);
	    Object o = cache.get(key);
	    if (o == null) {
		cache.put(key, new Double(kernel.calcKernel(fv, fv)));
		cacheMiss++;
	    }
	}
	diff = System.currentTimeMillis() - start;
	System.out.println("cacheMiss:" + cacheMiss + " N:" + N);
	System.out.println("testLRUCache: (msec): " + diff);
    }

    public static TestSuite suite() {
	// Only testLRUCache is added, so the two kernel-speed tests run only when named directly.
	TestSuite suite = new TestSuite();
	suite.addTest(new PerfTests("testLRUCache"));
	return suite;
    }

    // symmetric key: (i, j) and (j, i) map to the same value
    public static int createKey(int i, int j, int size) {
	// The smaller index always ends up multiplied by size. For example, with size 10, both (3, 7)
	// and (7, 3) give 3 * 10 + 7 = 37. Keys are distinct only while both indices are below size
	// and the product fits in an int.
	if (i > j)
	    return j * size + i;

	return i * size + j;
    }

    public static void main(String[] args) {
	TestRunner.run(suite());
    }
}
