/*
 * Holds the settings for a feedforward network and reads them from Properties. Each field has a
 * plain getter and setter. initializeFromProperties fills every field except noData from mlp.*
 * keys, passing a default string for each key that has one.
 */
package com.quanetor.mllib.supervised.numeric;

import commonlib.PropertyUtils;

import java.util.Properties;

/**
 * This is the configuration parameters for feedforward neural nets
 * 
 */
public class MLPConfig {
	protected double learningRate;
	protected double stoppingMSE;
	protected int maxEpochs;
	protected int noInp;
	protected int noOut;
	protected int noHidden;
	protected boolean adaptive;
	
	protected String trainingDataFilename;
	/**
	 * initializeFromProperties never sets this, so it stays 0 unless setNoData is called.
	 */
	protected int noData;
	
	public void setLearningRate(double newLearningRate) {
		learningRate = newLearningRate;
	}
	
	public void setStoppingMSE(double newStoppingMSE) {
		stoppingMSE = newStoppingMSE;
	}
	
	public void setMaxEpochs(int newMaxEpochs) {
		maxEpochs = newMaxEpochs;
	}
	
	public void setNoInp(int newNoInp) {
		noInp = newNoInp;
	}
	
	public void setNoOut(int newNoOut) {
		noOut = newNoOut;
	}
	
	public void setNoHidden(int newNoHidden) {
		noHidden = newNoHidden;
	}
	
	public void setAdaptive(boolean newAdaptive) {
		adaptive = newAdaptive;
	}
	
	public void setTrainingDataFilename(String newTrainingDataFilename) {
		trainingDataFilename = newTrainingDataFilename;
	}
	
	public void setNoData(int newNoData) {
		noData = newNoData;
	}
	
	
	public double getLearningRate() {
		return learningRate;
	}
	
	public double getStoppingMSE() {
		return stoppingMSE;
	}
	
	public int getMaxEpochs() {
		return maxEpochs;
	}
	
	public int getNoInp() {
		return noInp;
	}
	
	public int getNoOut() {
		return noOut;
	}
	
	public int getNoHidden() {
		return noHidden;
	}
	
	public boolean getAdaptive() {
		return adaptive;
	}
	
	public String getTrainingDataFilename() {
		return trainingDataFilename;
	}
	
	public int getNoData() {
		return noData;
	}
	
	/**
	 * Creates a configuration from the given properties, using defaults for missing values
	 */
	public static MLPConfig initializeFromProperties(Properties props) {
		MLPConfig config = new MLPConfig();
		
		// Defaults go to PropertyUtils as strings: learning rate 0.1, stopping MSE 0.01, 1000
		// epochs, one input, one output, two hidden units and adaptive learning on.
		config.learningRate = PropertyUtils.getDouble("mlp.learning_rate", "0.1", props);
		config.stoppingMSE = PropertyUtils.getDouble("mlp.stopping_MSE", "0.01", props);
		config.maxEpochs = PropertyUtils.getInt("mlp.max_epochs", "1000", props);
		config.noInp = PropertyUtils.getInt("mlp.no_inputs", "1", props);
		config.noOut = PropertyUtils.getInt("mlp.no_outputs", "1", props);
		config.noHidden = PropertyUtils.getInt("mlp.no_hidden", "2", props);
		config.adaptive = PropertyUtils.getBoolean("mlp.adaptive_learning", "true", props);
		// There is no default here; Properties.getProperty returns null when the key is absent.
		config.trainingDataFilename = props.getProperty("mlp.training_file");
		
		return config;
	}
}
