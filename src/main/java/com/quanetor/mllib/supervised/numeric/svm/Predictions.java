/*
 * Pairs decision distances with document ids in two parallel lists and builds an id-to-distance
 * map on first lookup.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntFloatHashMap;

public class Predictions {
    private static final long serialVersionUID = -7545590947416141105L;

    TIntArrayList docIDList;
    TFloatArrayList distList;
    TIntFloatHashMap docId2DistMap;

    public Predictions(TFloatArrayList distanceList, TIntArrayList docidList) {
        this.distList = distanceList;
        this.docIDList = docidList;
    }

    /**
     * A non-positive size falls back to the lists' default capacities.
     */
    public Predictions(int size) {
        if (size <= 0) {
            this.docIDList = new TIntArrayList();
            this.distList = new TFloatArrayList();
        } else {
            this.docIDList = new TIntArrayList(size);
            this.distList = new TFloatArrayList(size);
        }
    }

    /**
     * The map is built once, on the first call, pairing distance i with the id at position i +
     * maxLabeledDocID, so the offset given to later calls has no effect. docIDList must therefore
     * hold at least that many entries past the offset, and an id not in the map yields the map's
     * default for missing keys.
     */
    public float getDistance(int docID, int maxLabeledDocID) {
        if (docId2DistMap == null) {
            int len = distList.size();
            docId2DistMap = new TIntFloatHashMap(len);
            for (int i = 0; i < len; i++) {
                docId2DistMap.put(docIDList.get(i + maxLabeledDocID), distList.get(i));
            }
        }
        return docId2DistMap.get(docID);
    }

    public TFloatArrayList getDistList() {
        return distList;
    }

    public TIntArrayList getDocIDList() {
        return docIDList;
    }
}
