package com.quanetor.mllib.collection;

import commonlib.MathUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntFloatIterator;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class represents a sparse vector. 
 */
public class SparseVector implements Serializable{

	private static final long serialVersionUID = 1L;
	
	//hashmap of data points
	protected TIntFloatHashMap data;
	//stores the index ordering
	protected TIntArrayList orderList;
	//caches the dot product of the vector with itself
	protected Double twoNormSQVal = null;
	
	static NumberFormat nf = DecimalFormat.getInstance();
	static{
		nf.setMaximumFractionDigits(2);
	}
	
	/**
	 * Constructor. Sets up the internal structures.
	 */
	public SparseVector(int initialSize){
		orderList = new TIntArrayList(initialSize);
		int size = MathUtils.findNextPrime(initialSize);
		data = new TIntFloatHashMap(size);
	}
	
	/**
	 * Default constructor.
	 */
	public SparseVector(){
		this(100);
	}
	
	public SparseVector(SparseVector other) {
		// Copies the cached squared norm so the copy does not recompute it.
		if(other.twoNormSQVal != null){
			this.twoNormSQVal = new Double(other.twoNormSQVal.doubleValue());
		}
		this.data = new TIntFloatHashMap(MathUtils.findNextPrime(other.data.size()));
		
		TIntFloatIterator iter = other.data.iterator();
		while(iter.hasNext()){
			iter.advance();
			this.data.put(iter.key(),iter.value());
		}
		if(other.orderList != null){
			this.orderList = new TIntArrayList(other.orderList.toNativeArray());
		}
	}

	/**
	 * Returns the size of the vector.
	 */
	public int size(){
		return data.size();
	}
	
	/**
	 * Adds a value to the vector.
	 */
	public void add(int key, float value){
		// Each call appends the key to orderList, so adding a key twice lists it twice. dotProduct
		// and toString then visit it twice. set() appends only a new key.
		data.put(key, value);
		orderList.add( key );
		if( twoNormSQVal != null){
			twoNormSQVal = null;
		}
	}
	
	/**
	 * Computes the dot product between two sparce vectors.
	 */
	public double dotProduct(SparseVector other){
		
		// Only this vector's keys are visited. A key absent from the other vector reads as 0 from
		// the Trove map, so it adds nothing.
		double dp = 0;
		int len = orderList.size();
		
		for(int i = 0 ;i <len ;i++){
			int key = orderList.get(i);
			dp += data.get(key) * other.data.get(key);
		}
		
		return dp;
	}
	
	/**
	 * Returns the squared two-norm of the vector.
	 */
	public double getTwoNormSQ(){
		if( twoNormSQVal == null ){
			twoNormSQVal = dotProduct(this);
		}
		
		return twoNormSQVal.doubleValue();
	}

	/**
	 * Represents the sparse vector as a string.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("SparseVector::[");
		int len = orderList.size();
		
		for(int i= 0;i<len;i++){
			int key = orderList.get(i);
			buf.append(key).append(':').append(nf.format(data.get(key)));
			buf.append(' ');
		}
		
		buf.append(']');
		
		return buf.toString();
	}

	/**
	 * Returns ordered indeces in the vector.
	 */
	public TIntArrayList getOrderList() { return orderList;	}

	/**
	 * Scales the vector with the given min and max values
	 */
	public void scale(double[] low, double[] high){
		TIntFloatIterator it = data.iterator();
		
		while( it.hasNext()){
			it.advance();			
			// Keys are 1-based and the bound arrays are 0-based, so key k uses low[k-1]. For
			// example, 5 with low 0 and high 10 becomes 0.5. If high equals low, the division
			// yields NaN or infinity.
			int idx = it.key() -1;
			double val = it.value();			
			val = (val-low[idx])/(high[idx]-low[idx]);		
			it.setValue((float)val);
		}
		twoNormSQVal = null;
		
	}

	/**
	 * Normalizes the sparse vector using two norm method.
	 */
	public void normalize(){
		double sum = 0;
		TIntFloatIterator it = data.iterator();
		
		while( it.hasNext()){
			it.advance();			
			sum += it.value() * it.value();
		}
		
		// A zero vector is left as is instead of being divided by zero. Values 3 and 4 give a norm
		// of 5 and become 0.6 and 0.8.
		if( sum > 0){
			sum = Math.sqrt(sum);
			it = data.iterator();
			
			while( it.hasNext()){
				it.advance();		
				it.setValue( (float) (it.value()/sum));
			}			
		}
		twoNormSQVal = null;
	}
	
	/**
	 * Returns a normalized representation of the vector.
	 */
	public float[] getNormalized(){
		
		// Values follow hash-map iteration order, not orderList, and carry no indices. Both loops
		// walk the same unchanged map, so their positions line up.
		float[] normalized = new float[data.size()];
		
		double sum = 0;
		int i=0;
		TIntFloatIterator it = data.iterator();
		
		while( it.hasNext()){
			it.advance();
			normalized[i] = it.value();
			sum += it.value() * it.value();
			i++;
		}
		
		if( sum > 0){
			sum = Math.sqrt(sum);
			i = 0;
			it = data.iterator();
			
			while( it.hasNext()){
				it.advance();		
				normalized[i] = (float) (normalized[i]/sum);
				i++;
			}			
		}
		
		return normalized;
	}
	
	public float get(int idx){
		return data.get(idx);
	}

	public float getCheck(int idx) {
		if(!data.containsKey(idx))
			return 0; 
		return data.get(idx);
	}

	public void set(int idx, float f) {
		if (!data.containsKey(idx))
			orderList.add(idx);
		data.put(idx,f);
		twoNormSQVal = null;
	}
	
	public int getMinIndex(){
		// An empty vector returns Integer.MAX_VALUE here and Integer.MIN_VALUE from getMaxIndex.
		int minIdx = Integer.MAX_VALUE;
		TIntFloatIterator it = data.iterator();
		while(it.hasNext()){
			it.advance();
			int idx = it.key();
			if(minIdx > idx)
				minIdx = idx;
		}
		return minIdx;
	}
	
	public int getMaxIndex(){
		int maxIdx = Integer.MIN_VALUE;
		TIntFloatIterator it = data.iterator();
		while(it.hasNext()){
			it.advance();
			int idx = it.key();
			if(maxIdx < idx)
				maxIdx = idx;
		}
		return maxIdx;
	}

	/**
	 * Copies the vector to a single dimensional array. 
	 */
	public float[] toFullVector(int size) {
		// Key k lands in vec[k-1]. Every key must be at least 1 and at most size, or the array
		// index is out of bounds.
		float[] vec = new float[size];
		TIntFloatIterator it = data.iterator();
		while(it.hasNext()){
			it.advance();
			int idx = it.key();
			vec[idx-1] = it.value();
		}
		return vec;
	}
}
