/*
 * JUnit tests for CacheManager that fill its kernel or Q cache for pairs of ids, then count the
 * lookups that miss, to check filling, freezing and removal of an id. testUnregister checks that
 * unregisterId clears every stored pair whose row or column is that id, in both orientations,
 * using correctRowColCleanup. The cm field is replaced in testUnregister, and main runs only that
 * test through suite.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.smo.KernelValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class CacheManagerTests extends TestCase
{

    CacheManager cm = new CacheManager( 10, true, true );

    /**
     * Ids 0 to 3, so each pass covers 16 ordered pairs.
     */
    int numIdx = 4;
    public CacheManagerTests(String name)
    {
	super(name);
    }

    protected void setUp() throws Exception
    {
	super.setUp();
    }

    public void testCacheManager()
    {
	long startTime = System.currentTimeMillis();
	for( int i = 0; i < numIdx; i++ ) {
	    for( int j = 0; j < numIdx; j++ ) {
		KernelValue kv = cm.getKernel( i, j );
		if( kv == null ) {
		    // Only misses are filled, with the placeholder value -1.0 and the start time as
		    // timestamp.
		    cm.putKernel( i, j, -1.0, startTime );
		}
	    }
	}
	
	int numCacheMisses = 0;
	for( int i = 0; i < numIdx; i++ ) {
	    for( int j = 0; j < numIdx; j++ ) {
		KernelValue kv = cm.getKernel( i, j );
		if( kv == null ) {
		    numCacheMisses++;
		}
	    }
	}
	assertEquals(numCacheMisses, 0);
	// Misses after removing id 2 are printed, not asserted.
	cm.unregisterId( 2 );
	numCacheMisses = 0;
	for( int i = 0; i < numIdx; i++ ) {
	    for( int j = 0; j < numIdx; j++ ) {
		KernelValue kv = cm.getKernel( i, j );
		if( kv == null ) {
		    numCacheMisses++;
		}
	    }
	}
	System.out.println( numCacheMisses );
    }

    public void testCacheManagerFreeze()
    {
	long startTime = System.currentTimeMillis();
	for( int i = 0; i < numIdx; i++ ) {
	    // Caches freeze once i reaches 2, so pairs with row 2 or 3 are put only after freezing;
	    // the test expects at least one lookup to miss.
	    if( i >= 2 ) {
		cm.freezeCaches();
	    }
	    for( int j = 0; j < numIdx; j++ ) {
		KernelValue kv = cm.getKernel( i, j );
		if( kv == null ) {
		    cm.putKernel( i, j, -1.0, startTime );
		}
	    }
	}
	
	int numCacheMisses = 0;
	for( int i = 0; i < numIdx; i++ ) {
	    for( int j = 0; j < numIdx; j++ ) {
		KernelValue kv = cm.getKernel( i, j );
		if( kv == null ) {
		    numCacheMisses++;
		}
	    }
	}
	assertTrue( numCacheMisses > 0);
	System.out.println( numCacheMisses );
    }
    
    public void testUnregister()
    {
        int MAXID = 1000000;
	long startTime = System.currentTimeMillis();
	cm = new CacheManager( MAXID, false, true );
	Random rnd = new Random( 3498760l );
	List<Pair<Integer, Integer>> rndIdPairList = new ArrayList<Pair<Integer,Integer>>();
	List<Integer> rndIdList = new ArrayList<Integer>();
	// 50 random rows with 10 random columns each, every pair stored in both orientations, gives up
	// to 1000 entries; repeated ids can make fewer.
	for (int i=0; i<50; i++ ) {
	    int ri = rnd.nextInt( MAXID );
	    for( int j = 0 ; j < 10; j++ ) {
		int rj = rnd.nextInt( MAXID );
		cm.putQ( ri, rj, new Integer(ri*MAXID+rj).intValue(), startTime );
		rndIdPairList.add(new Pair<Integer, Integer>(ri, rj));
		cm.putQ( rj, ri, new Integer(rj*MAXID+ri).intValue(), startTime );
		rndIdPairList.add(new Pair<Integer, Integer>(rj, ri));
	    }
	    rndIdList.add(ri);
        }
	System.out.println("qCache size:"+cm.getQCacheSize());
	
	int count = 0;
	for(Iterator<Integer> it = rndIdList.iterator(); it.hasNext(); ) {
		Integer ri = it.next();
		System.out.println("Before\n-------------");
		// Before removal each id must still have an entry; after unregisterId none may remain.
		assertFalse(correctRowColCleanup(ri, rndIdPairList, MAXID));
	    cm.unregisterId( ri );
		System.out.println("After\n-------------");
		assertTrue(correctRowColCleanup(ri, rndIdPairList, MAXID));
		it.remove();
		count ++;
	}
    }

	/**
	 * Scans only pairs involving ri and returns false at the first one still found in either
	 * orientation, printing its key and whether checkKey reports it.
	 */
	boolean correctRowColCleanup(Integer ri, List<Pair<Integer, Integer>> rndIdPairList, int maxID) {
		for(Pair<Integer, Integer> p : rndIdPairList) {
    		Integer i = p.x;
    		Integer j = p.y;
    		if( i.intValue() != ri.intValue() && j.intValue() != ri.intValue() ) continue;
    		KernelValue q = cm.getQ( i, j );
    		if( q != null ) {
    			// The key is computed in long arithmetic because row times maxID exceeds the int
    			// range, e.g. 999999 * 1000000 is about 10^12.
    			long key = (long)i.intValue() * maxID + j.intValue();
    			System.out.println( "still exists r:" + i + " c:" + j + " key:" + key );
    			if( cm.checkKey( key ) ) {
    				System.out.println("found key in qCache:" + key);
    			}
    			return false;
    		}
    		q = cm.getQ( j, i );
    		if( q != null ) {
    			long key = (long)j.intValue() * maxID + i.intValue();
    			System.out.println( "still exists r:" + j + " c:" + i + " key:" + key );
    			if( cm.checkKey( key ) ) {
    				System.out.println("found key in qCache:" + key);
    			}
    			return false;
    		}
    	}
		return true;
	}
	
	public static class Pair<X, Y> {
		X x;
		Y y;		
		public Pair(X x, Y y) {
			this.x = x;
			this.y = y;
		}
	}
	
    public static TestSuite suite()
    {
	TestSuite suite = new TestSuite();
	suite.addTest( new CacheManagerTests( "testUnregister" ) );
	return suite;
    }
    public static void main(String args[]) {
	TestRunner.run(suite());
    }

}
