/*
 * Prints, for each cluster, the documents whose membership degree in a document-by-cluster matrix
 * reaches a threshold, plus the document with the highest degree. Document names come from a text
 * file, one per non-blank line, and are matched to matrix rows by position. The matrix is either
 * passed in or deserialized from a file; in that case the cluster count is its column count.
 */
package com.quanetor.mllib.unsupervised;

import com.quanetor.mllib.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class ClusterAnalyzer
{
	private List<String> docList;
	private float[][] U; // [#doc][noClust] Uij: closeness of docI to clusterJ 
	private int noClust;

	public ClusterAnalyzer(String docListFilename, String objectFilename)
	{
		this(docListFilename, (float[][]) Utils.loadObject(objectFilename));
	}

	private ClusterAnalyzer(String docListFilename, float[][] U)
	{
		// Needs at least one row, because the column count of row 0 is taken as the number of
		// clusters.
		this(docListFilename, U, U[0].length);
	}

	public ClusterAnalyzer(String docListFilename, float[][] U, int noClust)
	{
		this.U = U;
		// U.length only presizes the list; the line count of the file decides its size.
		docList = readDocList(docListFilename, U.length);
		this.noClust = noClust;
		System.out.println("docList size ==>" + docList.size());
	}

	public void analyze()
	{
		// Does nothing when the name count and row count differ, so row j always pairs with
		// docList.get(j).
		if (docList.size() == U.length)
			analyze(0.50f);
	}

	protected List<String> readDocList(String docListFilename, int initialSize)
	{
		List<String> lst = new ArrayList<String>(initialSize);

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(docListFilename));
			String line = null;
			while ((line = in.readLine()) != null)
			{
				// Lines are trimmed and blank lines dropped, so row j of U pairs with the j-th
				// non-blank line.
				line = line.trim();
				if (line.length() > 0)
					lst.add(line);
			}
		}
		catch (IOException iox)
		{
			// On a read error the lines read so far are returned, and the list is then shorter
			// than expected.
			iox.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception x)
			{
			}
		}
		return lst;
	}

	public static Object loadObject(String filename)
	{
		ObjectInputStream in = null;
		Object o = null;
		try
		{
			in = new ObjectInputStream(new FileInputStream(filename));
			o = in.readObject();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any failure, such as a missing file or an unknown class, yields null.
			o = null;
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception x)
			{
			}
		}
		return o;
	}

	public void analyze(float th)
	{
		for (int i = 0; i < noClust; ++i)
		{
			System.out.println("Documents belonging to cluster " + (i + 1) + " (threshold=" + th + ")");
			// maxMu starts at 0, so a column of all zeros reports document 0 with maxMu 0. The
			// strict comparison keeps the first of tied maxima.
			double maxMu = 0;
			int maxMuDocIdx = 0;
			for (int j = 0; j < U.length; ++j)
			{
				if (maxMu < U[j][i])
				{
					maxMu = U[j][i];
					maxMuDocIdx = j;
				}

				// The test is inclusive: with th 0.5, degrees 0.7, 0.5 and 0.2 list the first two
				// documents.
				if (U[j][i] >= th)
				{
					System.out.println("\t" + docList.get(j) + " (mu=" + U[j][i] + ")");
				}
			}

			System.out.println(">> maxMu = " + maxMu + ", " + docList.get(maxMuDocIdx));
		}
	}

}
