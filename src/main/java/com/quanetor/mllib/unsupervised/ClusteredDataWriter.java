package com.quanetor.mllib.unsupervised;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.FeatureVector;

import gnu.trove.TIntArrayList;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusteredDataWriter
{
	private ClusteredDataWriter()
	{

	}

	/**
	 * Bütün vektörleri üye olduðu cluster içinde ayný sýrada göstermek için. Yani öncelikle, fvList içindeki bütün vektörler vardýr.
	 */
	public static void save(List<FeatureVector> fvList, List<ClusterInfo> ciList, String path) throws IOException
	{
		// Output order: one line per cluster prototype, then vectors in no cluster, then the
		// remaining members of each cluster. A vector listed in several clusters is written once
		// per cluster.
		List<FeatureVector> notInClusterList = new ArrayList<FeatureVector>();
		Set<Integer> clusterMemberSet = new HashSet<Integer>();
		TObjectIntHashMap idxMap = new TObjectIntHashMap();

		// once yazilmamis olanlarini bul
		for (ClusterInfo ci : ciList)
		{
			for (Integer idx : ci.getFvIdxList())
			{
				clusterMemberSet.add(idx);
			}
		}

		int idx = 0;
		for (FeatureVector fv : fvList)
		{
			if (clusterMemberSet.contains(idx) == false)
			{
				notInClusterList.add(fv);
			}
			// Vectors that compare equal share one entry holding the last index.
			idxMap.put(fv, idx);
			++idx;
		}

		final int BUF_LEN = 4096;
		path = Utils.adjustPath(path);
		BufferedWriter out = null;

		try
		{
			out = new BufferedWriter(new FileWriter(path), BUF_LEN);
			// once cluster prototiplerini
			for (ClusterInfo ci : ciList)
			{
				// selectPrototype leaves -1 for an empty cluster, which has no prototype to save.
				int prototypeIdx = ci.getPrototype();
				if (prototypeIdx < 0)
					continue;
				FeatureVector fv = fvList.get(prototypeIdx);
				saveFeatureVector(out, prototypeIdx, fv, prototypeIdx);
			}

			for (FeatureVector fv : notInClusterList) // varsa
			{
				idx = idxMap.get(fv);
				saveFeatureVector(out, idx, fv, -1); // -1 indicates that it is not in any cluster
			}

			// simdi cluster'a da dahil id vektorleri
			for (ClusterInfo ci : ciList)
			{
				int prototypeIdx = ci.getPrototype();
				for (Integer fvIdx : ci.getFvIdxList())
				{
					if (fvIdx != prototypeIdx) // once protoypelarý yazmýþtýk
					{
						FeatureVector fv = fvList.get(fvIdx);
						saveFeatureVector(out, fvIdx, fv, prototypeIdx);
					}
				}
			}
		}
		finally
		{
			Utils.close(out);
		}
	}

	/**
	 * Line format: label, then key:value pairs in the vector's order, then '# idx'. A prototype
	 * adds ' [idx]' and a member adds ' (prototypeIdx)'; unclustered vectors get no suffix.
	 * Example: '1 4:0.5 9:2.0 # 7 (3)'.
	 */
	protected static void saveFeatureVector(BufferedWriter out, int idx, FeatureVector fv, int prototypeIdx)
			throws IOException
	{

		SparseVector sv = fv.getSparseVector();
		StringBuilder sb = new StringBuilder(200);
		sb.append(fv.getLabel()); // always in the beginning
		TIntArrayList orderList = sv.getOrderList();
		for (int i = 0; i < orderList.size(); ++i)
		{
			int ordIdx = orderList.get(i);
			sb.append(' ').append(ordIdx);
			sb.append(':').append(sv.get(ordIdx));
		}

		if (prototypeIdx < 0)
			sb.append(" # ").append(idx).append("\n");
		else if (idx == prototypeIdx) // the prototype itself
			sb.append(" # ").append(idx).append(" [").append(idx).append("]\n");
		else
		{
			sb.append(" # ").append(idx).append(" (").append(prototypeIdx).append(")\n");
		}
		out.write(sb.toString());

	}


}
