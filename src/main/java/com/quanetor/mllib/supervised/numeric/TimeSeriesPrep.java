/*
 * Reads the MLP layer sizes, the lag count and the training and test query strings from the
 * inherited props; prepare does no work.
 */
package com.quanetor.mllib.supervised.numeric;

import com.quanetor.mllib.supervised.common.GenUtils;

import java.util.Properties;

/**
 * This class is responsible for extracting the training data to be fed into
 * MLP.
 */
public class TimeSeriesPrep extends DataPrepBase {
	private int noLag;
	private String trainingSelectQueryStr;
	private String testSelectQueryStr;

	public TimeSeriesPrep(String propsFilePath) {
		super(propsFilePath);
	}

	@Override
	protected void init() {
		// The second argument of GenUtils.getInt is used when the key is absent, giving defaults
		// of 1 input, 4 hidden units, 1 output and 3 lags.
		noInp = GenUtils.getInt(props.getProperty("mlp.noInp"), 1);
		noHid = GenUtils.getInt(props.getProperty("mlp.noHid"), 4);
		noOut = GenUtils.getInt(props.getProperty("mlp.noOut"), 1);
		noLag = GenUtils.getInt(props.getProperty("mlp.noLag"), 3);
		// Both query strings are kept exactly as read and stay null when their keys are missing.
		trainingSelectQueryStr = props.getProperty("mlp.trainingSelectQuery");
		testSelectQueryStr = props.getProperty("mlp.testSelectQuery");
	}

	@Override
	public void prepare(Properties props) {
		// nothing to prepare
	}
}
