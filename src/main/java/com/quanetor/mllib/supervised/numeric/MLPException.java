package com.quanetor.mllib.supervised.numeric;

/**
 * an exception to throw for multi level perceptron
 * 
 */
public class MLPException extends Exception{

	/**
	 * A fixed serialVersionUID keeps serialized instances readable. Changing it breaks
	 * deserialization of earlier streams.
	 */
	private static final long serialVersionUID = 668545593829708585L;

	public MLPException() {
		super();
	}
	
	public MLPException(String msg) {
		super(msg);
	}
}
