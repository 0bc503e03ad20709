/*
 * Holds one cluster: its mean sparse vector, the indices of its member vectors in an outside
 * feature-vector list, an id and a prototype index. Distances are Euclidean but summed only over
 * the keys present in the measured vector, with the mean looked up at each key. selectPrototype
 * needs the member list and the mean filled first and stores the nearest member as prototype.
 * toString and normalize also need the mean set.
 */
package com.quanetor.mllib.unsupervised;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Cluster Information:
 * - the mean vector
 * - the number of elements
 *
 */
public class ClusterInfo implements Serializable
{

	private static final long serialVersionUID = 3071705762036524632L;
	SparseVector mean;// the mean vector
	List<Integer> fvIdxList = new LinkedList<Integer>(); // feature vector index list

	int id;
	/**
	 * Holds 0 until selectPrototype runs, and -1 after it runs on a cluster with no members.
	 */
	int prototype; // index to prototype feature vector

	/**
	 * Not serialized, so it reads back as 0.0 after deserialization.
	 */
	transient double distance; // used temporarily

	public ClusterInfo(int id)
	{
		this.id = id;
	}

	public void selectPrototype(List<FeatureVector> fvList)
	{
		// Stays -1 when there are no members; ties keep the earlier member because the comparison
		// is strict.
		int minIdx = -1;
		double minDist = Double.POSITIVE_INFINITY;

		for (Integer fvIdx : fvIdxList)
		{
			// find the nearest
			FeatureVector fv = fvList.get(fvIdx);
			double dist = findDistance(fv);
			if (dist < minDist)
			{
				minIdx = fvIdx;
				minDist = dist;
			}
		}

		prototype = minIdx;
	}

	public SparseVector getMean()
	{
		return mean;
	}

	public void setMean(SparseVector mean)
	{
		this.mean = mean;
	}

	public int getN()
	{
		return fvIdxList.size();
	}

	public void normalize()
	{
		mean.normalize();
	}

	protected double findDistance(FeatureVector fv)
	{
		SparseVector sv = fv.getSparseVector();

		TIntArrayList orderList = sv.getOrderList();
		int len = orderList.size();
		double sum = 0;
		for (int i = 0; i < len; ++i)
		{
			int key = orderList.get(i);
			// Keys that the mean has but the vector lacks add nothing, so swapping the two vectors
			// can change the result.
			double diff = sv.get(key) - mean.getCheck(key);
			sum += (diff * diff);
		}
		if (sum == 0)
			return 0;
		return Math.sqrt(sum);
	}

	public double findDistance(FVInfo fvi)
	{
		SparseVector sv = fvi.getFv().getSparseVector();

		TIntArrayList orderList = sv.getOrderList();
		int len = orderList.size();
		double sum = 0;
		for (int i = 0; i < len; ++i)
		{
			int key = orderList.get(i);
			double diff = sv.get(key) - mean.getCheck(key);
			sum += (diff * diff);
		}
		if (sum == 0)
			return 0;
		return Math.sqrt(sum);
	}

	public double findDistance(FVInfo fvi, double minDistSquared)
	{
		SparseVector sv = fvi.getFv().getSparseVector();

		TIntArrayList orderList = sv.getOrderList();
		int len = orderList.size();
		double sum = 0;
		for (int i = 0; i < len; ++i)
		{
			int key = orderList.get(i);
			double diff = sv.get(key) - mean.getCheck(key);
			sum += (diff * diff);
			// Stops once the partial sum passes the bound, so the result only shows that the
			// vector lies farther than sqrt(minDistSquared). With bound 4 and differences 1, 2, 3
			// it stops at sum 5 and returns about 2.24 instead of sqrt(14).
			if (sum > minDistSquared)
				break;
		}
		if (sum == 0)
			return 0;
		return Math.sqrt(sum);
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("ClusterInfo::[");
		buf.append("N=").append(fvIdxList.size());
		buf.append("\nmembers=[");
		for (Integer i : fvIdxList)
		{
			buf.append(i).append(' ');
		}
		buf.append(']');

		// The mean is printed only when it has fewer than 30 entries.
		if (mean.size() < 30)
		{
			buf.append("\nmean=");
			buf.append(mean.toString());
		}
		buf.append(']');

		return buf.toString();
	}

	public List<Integer> getFvIdxList()
	{
		// Returns the live list, so indices a caller adds change this cluster's membership and
		// getN().
		return fvIdxList;
	}

	public int getPrototype()
	{
		return prototype;
	}

}
