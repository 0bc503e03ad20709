package com.quanetor.mllib.supervised.symbolic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * 
 * This class provides basic functionality to handle
 * numeric attributes in ARFF format files. 
 * <p>prepare() method organizes training instances in increasing
 * order of an attribute. When this is done values of instances which are same
 * are linked to a number called crossover point. Then searches for best split point.
 * The attribute is thus handled as a two valued attribute
 * and will produce a rule with attribute like "A1&lt;=4".
 */
public class NumericAttribute extends AttributeBase
{
	private List<NumericValue> nvalues=null;
	/**
	 * Sorted values after which the class changes. These are the candidate split points.
	 */
	private List<NumericValue> xoverPoints=null;		
	/**
	 * Index into xoverPoints of the chosen split.
	 */
	private short splitIdx=-1;
	private List<TrainingInstance> tris=null;
	private int noClass=-1;
	private double splitValue;
	/**
	 * Snapshot taken by freezeValues, which Rule reads. Both entries are null until freezeValues
	 * runs.
	 */
	String[] values2=new String[2];
	/**
	 * The split value frozen with values2, which matchesValue tests once freezeValues has run.
	 */
	private double frozenSplitValue;

	/**
	 * Each training instance's value is transformed into a NumericValue object. They are
	 * ordered in increasing order.
	 *
	 */
	private class NumericValue
	{
		double value;
		/**
		 * Positions in tris of every instance with this value; after duplicates are merged there
		 * can be several.
		 */
		int[] idxs=null;
		/**
		 * Distinct class numbers among those instances.
		 */
		short[] classNos;
		/**
		 * Constructor
		 * @param value
		 * @param classNo class id 
		 * @param trIdx training instance number
		 */
		NumericValue(double value,short classNo,int trIdx)
		{
			this.value=value;
			classNos=new short[1];
			classNos[0]=classNo;
			idxs=new int[1];
			idxs[0]=trIdx;
		}
		NumericValue(double value)
		{
			this.value=value;				
		}
	}
	/**
	 * Constructor
	 * @param name attribute's name
	 */
	public NumericAttribute(String name)
	{
		super(name);
		// A numeric attribute always has two values: at or below the split, and above it.
		values=new String[2];
		nvalues=new ArrayList<NumericAttribute.NumericValue>();
	}

	/**
	 * Set number of classes. This method must be called before 
	 * processing the attribute.
	 * @param noClass
	 */
	public void setNoClass(int noClass)
	{
		this.noClass=noClass;			
	}
	
	/**
	 * Prepares attribute with the previously given training instances.
	 * <p>Use this method only for testing purposes.
	 * @param attrID
	 */
	public void prepare(int attrID)
	{
		prepare(null,attrID);			
	}
	/**
	 * Prepares the attribute but uses instances list tris.
	 * Goes through the set of instances and builds an array
	 * of values.
	 * @param tris a list of training instances
	 * @param attrID
	 */
	public void prepare(List<TrainingInstance> tris,int attrID)
	{
		TrainingInstance tr=null;
		//add instance values without checking members of nvalues
		if (tris!=null)
			this.tris=tris;
		else
			tris=this.tris;
		// Rebuilt from scratch on each call, so repeated prepare calls do not accumulate.
		nvalues.clear();
		for (int i=0;i<tris.size();i++)
		{
			tr=tris.get(i);
			// Position i is stored, so idxs stay valid only while tris is unchanged.
			nvalues.add(new NumericValue(tr.attributes[attrID],tr.classNo,i));
		}
		Collections.sort(nvalues,new Comparator<NumericValue>() {

			public int compare(NumericValue o1, NumericValue o2) {
				double diff=o1.value-o2.value;
				if (diff>0.0)
					return 1;
				else
				if (diff<0.0)
					return -1;
				else
					return 0;					
			}
			
		});
		
		// Scratch buffers sized for the worst case, where every instance shares one value.
		int[] temp=new int[tris.size()];
		short[] cnos=new short[tris.size()];
		int idx=0;
		int cidx=0;
		NumericValue prev=null;
		NumericValue nv=null;
		/*
		 *eliminate duplicates also add all the indices of an instance with the same value
		 */
		Iterator<NumericValue> iter=nvalues.iterator();
		while (iter.hasNext())
		{
			nv=iter.next();
			if (prev!=null)
			{
				//if same value
				if (prev.value==nv.value)
				{
					//accumulate instance index and class number;
					temp[idx++]=nv.idxs[0];
					cnos[cidx++]=nv.classNos[0];
					// Duplicates are dropped and prev collects their indices and classes. Values
					// 2,2,3 with classes 0,1,0 leave two entries: 2 with both indices and classes
					// [0,1], and 3.
					iter.remove();
				}
				else
				{
					// prev is finalized only when a new value appears, so the last group is
					// handled after the loop.
					prev.idxs=new int[idx];
					for (int i=0;i<idx;i++)
						prev.idxs[i]=temp[i];
					//eliminate repeating values
					if (cidx>1)
					{
						short[] lst=getDistinctClasses(cnos,cidx);
						prev.classNos=lst;
					}
					idx=0;
					cidx=0;
					prev=nv;
					temp[idx++]=nv.idxs[0];
					cnos[cidx++]=nv.classNos[0];								
				}
			}
			else
			{
					prev=nv;
					temp[idx++]=nv.idxs[0];
					cnos[cidx++]=nv.classNos[0];					
			}
		}			
		
		// A single-instance last group already holds its one index from the constructor.
		if (idx>1)
		{//for the last cell
			prev.idxs=new int[idx];
			for (int i=0;i<idx;i++)
				prev.idxs[i]=temp[i];
			prev.classNos=getDistinctClasses(cnos,cidx);
		}
		
		temp=null;
		// With no values left there is nothing to split: the previous split stays.
		if (nvalues.isEmpty())
			return;
		//find crossover values///////////////////////////////////
		xoverPoints=new ArrayList<NumericValue>();
		prev=null;
		Iterator<NumericValue> iter1=nvalues.iterator();
		while (iter1.hasNext())
		{
			nv=iter1.next();
			if (prev!=null)
			{
				// prev is a crossover if it holds mixed classes, or if its single class differs
				// from the next value's first class.
				if (((prev.classNos.length==1)&&(prev.classNos[0]!=nv.classNos[0]))|| (prev.classNos.length>1))
				{
					xoverPoints.add(prev);
					prev=nv;
				}
				else
					prev=nv;
			}
			else
				prev=nv;
		}
		//the last value is a crossover point if its class differs from the one before it; a single
		//value is one if it holds mixed classes
		prev=nvalues.get(Math.max(nvalues.size()-2,0));
		// nv is still the last element from the loop above.
		if (((prev.classNos.length==1)&&(prev.classNos[0]!=nv.classNos[0]))|| (prev.classNos.length>1))
			xoverPoints.add(nv);
		// Must follow the crossover search, since split reads xoverPoints.
		split();		
	}
	
	private short[] getDistinctClasses(short[] cnos,int cidx)
	{
		// Sized by noClass, so setNoClass must run before prepare; with the default -1 this
		// allocation throws.
		short[] lst=new short[noClass];
		int idx=0;
		// Keeps first-seen order, so [1,0,1,2] gives [1,0,2].
		for(int i=0;i<cidx;i++)
		{
			boolean contained=false;
			for (int j=0;j<idx;j++)
			{
				if (lst[j]==cnos[i])
				{
					contained=true;
					break;
				}						
			}
			if (!contained)
				lst[idx++]=cnos[i];
		}
		short[] lst2=new short[idx];
		System.arraycopy(lst,0,lst2,0,idx);
		return lst2;
	}
	@Override
	public String getValue(int idx) {
		return null;
	}
	@Override
	public int getValueCount() {
		return -1;
	}
	/**
	 * For debugging
	 *
	 */
	public void show()
	{
		NumericValue nv=null;
		System.out.println("--- Ordered nvalues ----");
		Iterator<NumericValue> iter=nvalues.iterator();
		while (iter.hasNext())
		{
			nv=iter.next();
			System.out.print("\tvalue="+nv.value+",classes=[");
			for (int i=0;i<nv.classNos.length;i++)
			{
				System.out.print(nv.classNos[i]);
				if (i==nv.classNos.length-1)
					System.out.print("] ");
				else
					System.out.print(",");
			}
			System.out.print(",indices=[");
			for (int i=0;i<nv.idxs.length;i++)
			{
				System.out.print(nv.idxs[i]);
				if (i==nv.idxs.length-1)
					System.out.println("]");
				else
					System.out.print(",");
			}
		}
		System.out.println("--- Crossover points ----");
		Iterator<NumericValue> iter1=xoverPoints.iterator();
		while (iter1.hasNext())
		{
			nv=iter1.next();
			System.out.println("\tvalue="+nv.value+",index="+nv.idxs[nv.idxs.length-1]);
		}
		showList(getClassFreqsForAValue(-1,xoverPoints.size()-1));				
	}
	
	public static void showList(int[] lst)
	{
		System.out.print(">> ");
		for (int i=0;i<lst.length;i++)
			System.out.print(lst[i]+" ");
		System.out.println("");
	}
	
	/**
	 * Splits the attribute, gain is calculated for each split point and
	 * the best one is selected so converts into a discrete valued attribute
	 * with two values. 
	 */
	public void split()
	{
		// Without a class change there is no split point: the previous split stays. Without one,
		// the split lies at the largest value, so that every instance is at or below it.
		if (xoverPoints.isEmpty())
		{
			if (values[0]!=null)
				return;
			xoverPoints.add(nvalues.get(nvalues.size()-1));
		}
		// Entropy of all instances, taken over the full range (-1, -1).
		double entrpy=entropy(getClassFreqsForAValue(-1,-1),tris.size());
		double g=0;
		double max=0;
		int maxIdx=0;
		for (int i=0;i<xoverPoints.size();i++)
		{
			g=gain(entrpy,getClassFreqs(i));				
			System.out.println(">> gain="+g);
			// max starts at 0, so only a positive gain replaces index 0; if no gain is positive,
			// the first crossover is used.
			if (max<g)
			{
				max=g;
				maxIdx=i;
			}
		}
		splitIdx=(short)maxIdx;
		int nvIdx=nvalues.indexOf(xoverPoints.get(splitIdx));
		// The split lies midway between the crossover value and the next distinct value: 4.0 and
		// 6.0 give 5.0, so the values become "<=5.0" and ">5.0". The largest value is its own split.
		splitValue=(nvIdx+1<nvalues.size())?(nvalues.get(nvIdx).value+nvalues.get(nvIdx+1).value)/2.0
				:nvalues.get(nvIdx).value;
		values[0]="<="+splitValue;
		values[1]=">"+splitValue;
		System.out.println("attribute: "+name+">> "+values[0]+","+values[1]);
	}
	
	/**
	 * Checks if the value of this attribute in a training instance falls into the interval
	 * with the given value index (0: not greater than the split value, 1: greater than the split value).
	 * Once freezeValues has run, the split value is the frozen one, which the rules print.
	 * @param tr instance tested
	 * @param attrIdx index of this attribute in the example
	 * @param valueIdx value index (value is 0 or 1)
	 * @return true if the example has this attribute (discrete) value
	 */
	public boolean matchesValue(TrainingInstance tr,int attrIdx,int valueIdx)
	{
		double val=tr.attributes[attrIdx];
		double splitValue=(values2[0]!=null)?frozenSplitValue:this.splitValue;
		// Any valueIdx other than 0 or 1 never matches.
		if ((valueIdx==0)&&(val<=splitValue))
			return true;
		else
		if ((valueIdx==1)&&(val>splitValue))
			return true;
		return false;
	}
	/**
	 * constraints of this attribute are frozen by creating another array of strings. Since
	 * with other discrete attributes, constraints cannot be handled dynamically.
	 *
	 */
	public void freezeValues()
	{
		values2[0]=new String(values[0]);
		values2[1]=new String(values[1]);
		frozenSplitValue=splitValue;
		System.out.println("Freezed values: "+values2[0]+","+values2[1]);
	}
	/**
	 * Find class frequencies for current values of an attribute's interval
	 * @param low lowest index in this attribute
	 * @param upp upper index in the same attribute
	 * @return number of instances per class in the interval
	 */
	int[] getClassFreqsForAValue(int low,int upp)
	{
		int[] freqs=new int[noClass];
		for (int i=0;i<noClass;i++)
			freqs[i]=0;
		// Counts nvalues entries after crossover low, through crossover upp inclusive; -1 means an
		// open end. With crossovers at positions 2 and 5, low=0 and upp=1 count positions 3 to 5.
		int startIdx=(low==-1)?0:nvalues.indexOf(xoverPoints.get(low))+1;
		int endIdx=(upp==-1)?nvalues.size():nvalues.indexOf(xoverPoints.get(upp))+1;
		if (endIdx>nvalues.size())
			endIdx=nvalues.size();
		System.out.println("startIdx="+startIdx+" endIdx="+endIdx);
		for (int i=startIdx;i<endIdx;i++)
		{
			NumericValue nv=nvalues.get(i);
			for (int j=0;j<nv.idxs.length;j++)
				freqs[tris.get(nv.idxs[j]).classNo]++;		
		}
		return freqs;
	}
	
	/**
	 * Generates a two dimensional array representing class frequencies
	 * @param splitIndex index of the crossover point used as split point
	 * @return class frequencies below and above the split point
	 */
	int[][] getClassFreqs(int splitIndex)
	{
		int[][] mat=new int[2][];
		// Row 0 runs up to and including the crossover and row 1 covers the rest, matching
		// matchesValue's indices 0 and 1.
		mat[0]=getClassFreqsForAValue(-1,splitIndex);				
		showList(mat[0]);
		mat[1]=getClassFreqsForAValue(splitIndex,-1);				
		showList(mat[1]);
		return mat;
	}
	

	/**
	 * Calculates entropy of an system based on the class frequencies.
	 * @param classFreqs vector of class frequencies (i.th vector element corresponds to
	 * frequency of i.th class).
	 * @param total total number of instances
	 * @return entropy of the subset
	 */
	public double entropy(int[] classFreqs,int total)
	{
	   double sum=0;
	   //number of instances belonging to class i
	   double p=0;
	   //total is the number of instances having attribute Ak with value p
	   for (int i=0;i<classFreqs.length;i++)
	   {
	      p=(double)classFreqs[i]/total;
	      // Dividing by ln 2 (0.69314718) gives bits, so [2,2] over 4 gives 1.0. Zero counts are
	      // skipped because log(0) is undefined. With total 0 every p is NaN, so the result is 0.
	      if (p>0)
	         sum+=(-p*Math.log(p)/0.69314718);
	   }
	   return sum;
	}
	/**
	 * Calculates information gain of an attribute based on the class distribution before 
	 * and after a certain split point. For example <br>
	 * Entropy(whole set)=3, AttributeB splits set into 2 subsets: 
	 * S1:3 examples with positive class, 5 with negative class.AttributeB has type A. Positive Class
	 * S2:5 examples with positive class, 2 with negative class.AttributeB has type B. Negative Class
	 * Overall gain is 3-(8/15*E(S1)+7/15*E(S2))
	 * 
	 * @param entrpy initial entropy before the split
	 * @param mat matrix; rows: number of subsets created by the split point, columns: number of classes
	 * where each row provides class frequencies of the subset associated to the row.
	 * @return information gain of the split
	 */
	double gain(double entrpy,int[][] mat)
	{
	   double sum=entrpy;
	   int[] noEx=new int[mat.length];
	   int noTrInstances=0;
	   for (int i=0;i<mat.length;i++)
	      for (int j=0;j<mat[i].length;j++)
	      {
	         noTrInstances+=mat[i][j];
	         noEx[i]+=mat[i][j];
	      }
	   for (int i=0;i<mat.length;i++)
	      sum-=((double)noEx[i]/noTrInstances*entropy(mat[i],noEx[i]));
	   return sum;
	}
	/**
	 * Small test with ten instances of random classes.
	 */
	public static void main(String[] args)
	{
		Vector<TrainingInstance> tris=new Vector<TrainingInstance>(10);
		TrainingInstance tr=null;
		Random rnd=new Random();
		for (int i=0;i<10;i++)
		{
			tr=new TrainingInstance(1);
			tris.addElement(tr);
			// Values run from 10 down to 1, so sorting reverses the insertion order.
			tr.attributes[0]=10-i;
			// The absolute value of nextInt()%3 gives classes 0 to 2, matching setNoClass(3).
			tr.classNo=(short)Math.abs(rnd.nextInt()%3);
		}
		NumericAttribute na=new NumericAttribute("pressure");
		na.setNoClass(3);
		na.prepare(tris,0);
		na.show();
		
	}
}
