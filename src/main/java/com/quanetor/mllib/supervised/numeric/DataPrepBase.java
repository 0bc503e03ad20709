package com.quanetor.mllib.supervised.numeric;

import commonlib.PropertyUtils;

import java.util.Properties;

/**
 * This is an abstract class to prepare data in suitable format used
 * by neural networks and many other classifications.
 * 
 */
public abstract class DataPrepBase {
	protected int noInp;
	protected int noHid;
	protected int noOut;
	
	protected int noEpochs;
	protected double etha;
	
	protected double finalMSE;
	protected boolean isAdaptive;
	
	protected Properties props;
	
	/**
	 * init() runs before any subclass constructor body or field initializer, so it can rely only
	 * on props.
	 */
	public DataPrepBase(String propsFile) {
		props = PropertyUtils.loadProperties(propsFile);
		
		init();
	}
	
	protected abstract void init();
	
	/**
	 * Receives properties explicitly instead of reading the loaded props field.
	 */
	public abstract void prepare(Properties props);

}
