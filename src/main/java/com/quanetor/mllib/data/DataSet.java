/*
 * Holds labelled training instances together with a term id to term map, and keeps each URL id at
 * most once. addInstance rejects repeated URL ids and keeps a counter for each class. The class
 * queries read those counters, while getTrInstancesForClass scans the instance list. The
 * cross-validation filter relies on URL id uniqueness to tell instances apart.
 */
package com.quanetor.mllib.data;

import commonlib.Assertion;
import commonlib.MutableInt;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet {

	List<TrInstance> trInstances = new ArrayList<TrInstance>();
	/**
	 * A LinkedHashMap, so getClassIDs returns class ids in the order each class was first added.
	 */
	Map<Integer, MutableInt> classIDMap = new LinkedHashMap<Integer, MutableInt>();
	TIntObjectHashMap tid2TermMap = new TIntObjectHashMap();
	TIntHashSet seenURLIDSet = new TIntHashSet();
	
	
	public DataSet() { }
	
	/**
	 * The given map is stored by reference, so terms added here are visible to every set built
	 * from the same map.
	 */
	public DataSet(TIntObjectHashMap tid2TermMap) {
		this.tid2TermMap = tid2TermMap;
	}
	
	public void addInstance(TrInstance trInstance) {
		// A repeated URL id is reported and dropped without touching the class counts.
		if (seenURLIDSet.contains(trInstance.getUrlID())) {
			System.err.println("Training instance for URLID '" + trInstance.getUrlID() +
			"' is already in data set. Ignoring it..");
			return;
		}
		seenURLIDSet.add(trInstance.getUrlID());
		
		Integer cid = new Integer(trInstance.getClassID());
		if (classIDMap.get(cid) == null)
			classIDMap.put(cid, new MutableInt(1));
		else {
			MutableInt trCount = classIDMap.get(cid);
			trCount.setValue(trCount.getValue() + 1);
			classIDMap.put(cid, trCount);
		}
			
		trInstances.add(trInstance);
	}
	
	public void addTerm(int termID, String term) {
		tid2TermMap.put(termID, term);
	}
	
	public String getTerm(int termID) {
		return (String)tid2TermMap.get(termID);
	}
	
	public TIntObjectHashMap getTermID2TermMap() {
		return tid2TermMap;
	}
	
	public int getClassCount() {
		return classIDMap.size();
	}
	
	public int sizeForClass(int classID) {
		// Asserts that the class has at least one instance in this set.
		MutableInt trCount = classIDMap.get(new Integer(classID));
		Assertion.assertIt(trCount != null);
		return trCount.getValue();
	}
	
	/**
	 * Returns the live list; adding to it directly bypasses the URL id check and the class
	 * counters.
	 */
	public List<TrInstance> getTrInstances() {
		return trInstances;
	}
	
	
	public List<TrInstance> getTrInstancesForClass(int classID) {
		List<TrInstance> classInstances = new ArrayList<TrInstance>();
		Iterator<TrInstance> iter = trInstances.iterator();
		while (iter.hasNext()) {
			TrInstance trInstance = iter.next();
			if (trInstance.getClassID() == classID) {
				classInstances.add(trInstance);
			}
		}
		return classInstances;
	}
	
	
	public int size() {
		return trInstances.size();
	}
	
	
	public int[] getClassIDs() {
		int classIDs[] = new int[classIDMap.size()];
		int i = 0;
		Iterator<Integer> iter = classIDMap.keySet().iterator();
		while (iter.hasNext()) {
			Integer classID = iter.next();
			classIDs[i++] = classID.intValue();
		}
		return classIDs;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(32000);
		buf.append("DataSet::[");
		buf.append("No Classes: ").append(getClassCount()).append('\n');
		buf.append("No Instances: ").append(trInstances.size()).append('\n');
		Iterator<TrInstance> iter = trInstances.iterator();
		while (iter.hasNext()) {
			TrInstance trInstance = iter.next();
			buf.append(trInstance.toString()).append('\n');
		}
		buf.append("]");
		
		return buf.toString();
	}

}
