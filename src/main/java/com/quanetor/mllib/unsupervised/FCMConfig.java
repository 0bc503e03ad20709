package com.quanetor.mllib.unsupervised;

import commonlib.PropertyUtils;

import java.util.Properties;

/**
 * Holder for FCM parameters. noDimensions and noData matter only when dataFile is null; otherwise
 * the file header supplies them.
 */
public class FCMConfig {
	protected int noDimensions;

	protected int noData;

	protected String dataFile;

	protected float m;

	protected int noClusters;

	/**
	 * Sets the noDimensions field of this FCMConfig Instance.
	 * 
	 * @param newNoDimensions
	 */
	public void setNoDimensions(int newNoDimensions) {
		this.noDimensions = newNoDimensions;
	}

	/**
	 * Sets the noData field of this FCMConfig instance.
	 * 
	 * @param newNoData
	 */
	public void setNoData(int newNoData) {
		this.noData = newNoData;
	}

	/**
	 * Sets the dataFile field of this FCMConfig Instance.
	 * 
	 * @param newDataFile
	 */
	public void setDataFile(String newDataFile) {
		this.dataFile = newDataFile;
	}

	/**
	 * Sets the m field of this FCMConfig Instance.
	 * 
	 * @param newM
	 */
	public void setM(float newM) {
		this.m = newM;
	}

	/**
	 * Sets the noclusters field of this FCMConfig Instance.
	 * 
	 * @param newNoClusters
	 */
	public void setNoClusters(int newNoClusters) {
		this.noClusters = newNoClusters;
	}

	/**
	 * Gets the noDimensions field of this FCMConfig Instance.
	 * 
	 * @return int noDimensions
	 */
	public int getNoDimensions() {
		return this.noDimensions;
	}

	/**
	 * Gets the noData field of this FCMConfig Instance.
	 * 
	 * @return int noData
	 */
	public int getNoData() {
		return this.noData;
	}

	/**
	 * Gets the dataFile field of this FCMConfig Instance.
	 * 
	 * @return String dataFile
	 */
	public String getDataFile() {
		return this.dataFile;
	}

	/**
	 * Gets the m field of this FCMConfig Instance.
	 * 
	 * @return float m
	 */
	public float getM() {
		return this.m;
	}

	/**
	 * Gets the noClusters field of this FCMConfig Instance.
	 * 
	 * @return int noClusters
	 */
	public int getNoClusters() {
		return this.noClusters;
	}

	static public FCMConfig initializeFormProperties(String propsFile)
			throws Exception {
		FCMConfig config = new FCMConfig();
		Properties props = PropertyUtils.loadProperties(propsFile);
		// Keys fcm.no_dimensions and fcm.no_data are given without defaults.
		config.setNoDimensions(PropertyUtils.getInt("fcm.no_dimensions", props));
		config.setNoData(PropertyUtils.getInt("fcm.no_data", props));
        config.setM(PropertyUtils.getFloat("fcm.m", "2.0", props));
        config.setNoClusters(PropertyUtils.getInt("fcm.no_clusters", "2", props));
		// A missing fcm.data_file leaves null, so FCM then requires the data as an array.
		config.setDataFile(props.getProperty("fcm.data_file"));
		return config;
	}
}
