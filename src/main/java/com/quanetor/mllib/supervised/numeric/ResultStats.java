/*
 * Carries the outcome of a classification run: the correct count, instance count, percentage, RMSE
 * and per-class correct counts, and prints them in toString. The full constructor takes noClass
 * from the array's length, while the setters change only the scalar fields.
 */
package com.quanetor.mllib.supervised.numeric;

/**
 * Results for classification
 * 
 * 
 */
public class ResultStats {
	protected int noCorrect;
	protected int noInstances;
	
	protected double percentCorrect;
	
	protected double RMSE;
	
	protected int [] noCorrects = new int[0];
	protected int noClass;
	
	/**
	 * Without the per-class counts of the full constructor, toString lists none.
	 */
	public ResultStats() {
		
	}
	
	public ResultStats(
			int noCorrect, 
			int noInstances, 
			double percentCorrect, 
			double RMSE,
			int [] noCorrects
			) {
		this.noCorrect = noCorrect;
		this.noInstances = noInstances;
		this.percentCorrect = percentCorrect;
		this.RMSE = RMSE;
		// Stores the caller's array itself, so later changes to that array show up in toString.
		this.noCorrects = noCorrects;
		this.noClass = noCorrects.length;
	}
	
	public void setNoCorrect(int newNoCorrect) {
		noCorrect = newNoCorrect;
	}
	
	public void setNoInstances(int newNoInstances) {
		noInstances = newNoInstances;
	}
	
	public void setPercentCorrect(double newPercentCorrect) {
		percentCorrect = newPercentCorrect;
	}
	
	public void setRMSE(double newRMSE) {
		RMSE = newRMSE;
	}
	
	public int getNoCorrect() {
		return noCorrect;
	}
	
	public int getNoInstances() {
		return noInstances;
	}
	
	public double getPercentCorrect() {
		return percentCorrect;
	}
	
	public double getRMSE() {
		return RMSE;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(128);
		
		buf.append("ResultStats::[");
		buf.append("noCorrect=").append(noCorrect);
		buf.append(", noInstances=").append(noInstances);
		buf.append(", percentCorrect=").append(percentCorrect);
		buf.append(", RMSE=").append(RMSE);
		buf.append( "\n" );
		
		// Entry i counts GradDescentRBF's class i+1, because that code stores class c at index
		// c-1.
		for ( int i=0 ; i<noCorrects.length ; i++ ) {
			buf.append("\t# of corrects for class ").append(i).append(" : ");
			buf.append(noCorrects[i]).append("\n");
		}
		
		buf.append( ']' );
		
		return buf.toString();
	}
}
