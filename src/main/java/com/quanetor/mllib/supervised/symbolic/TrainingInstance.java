package com.quanetor.mllib.supervised.symbolic;

/**
 * One row of training data: its attribute values by position, its class number and its 1-based
 * number in the file.
 */
public class TrainingInstance {
	// number assigned to the instance
	int No;
	// number of decision class
	short classNo;
	boolean finished;
	// Attribute values are stored in an array
	// Attributes are either discrete or continuous
	// Definition of double is more than enough for any values
	double attributes[];

	// constructor: attrNo is the number of attribute values
	public
	TrainingInstance(int attrNo) {
		attributes=new double[attrNo];
		finished=false;
	}
	void print() {
		for ( int i=0; i<attributes.length; i++) {
			System.out.print(" "+attributes[i]);
		}
		System.out.println(":"+classNo);
	}
}
