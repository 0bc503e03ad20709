package com.quanetor.mllib.supervised.symbolic;

import java.util.List;
import java.util.Map;

/**
 * 
 * This is the interface definition for training set. Implementations of this class should do the following:
 * <ol>
 * <li>Read a training instance. Training instance should be an array of attributes values 
 * of type float.If an attribute is discrete (like COLOR) current value should be represented by an
 * index into the array AttributeBase.values.
 * <li>Read class number of each instance. Class number can be a number from 0 to Number_of_classes-1.
 * <li>Fill the instance set list
 * <li>Fill attributes list
 * <li>Find number of instances per class. Number of the method's array parameter should be the number of distinct export classes.
 * <li>Find number of classes and attributes: noClass and noAttr fields
 * <li>Store decision class names
 * </ol>
 */
public abstract class InstanceReader
{
	/**
	 * Expected range is 0 to 5, as setLogLevel states.
	 */
	protected short logLevel=0;
	/**
	 * Both counts stay 0 until an implementation's getInstances sets them.
	 */
	protected int noAttr=0;
	protected int noClass=0;
      
//getinstances will set noAttr and noClass so these values cannot be known beforehand
   /**
    * Returns number of inputs (attributes).
    */
   public int getNoAttr()
   {
      return noAttr;         
   }
   
   /**
    * Returns number of distinct output classes.
    */
   public int getNoClass()
   {
      return noClass;         
   }
   
   /**
    * Sets debug information level
    * @param logLevel value between 0..5
    */
   public void setLogLevel(short logLevel)
   {
	   this.logLevel=logLevel;
   }
   
   /**
    * Reads instances from a record file, converts to training instance objects.
    */
   public abstract void getInstances();
   
   /**
    * Reads attributes and their values from a record file, converts to attribute objects. (this may be redundant because 
    * getInstances() method can fill this info).
    */
   
   public abstract void getAttributes();
   
   /**
    * Destroys all instances and attribute information.
    */
   public abstract void cleanUp();
   
   /**
    * Retrieves training instance list
    */
   public abstract List<TrainingInstance> getTrInstances();
   /**
    * Retrieves attribute list
    */
   public abstract List<? extends AttributeBase> getAttrList();
   /**
    * Rule finds a class name by matching DecisionClassInfo.No against a class number, so No must
    * equal the class number used in instances.
    */
   public abstract Map<String,DecisionClassInfo> getClassNames();
   /**
    * Retrieve number of instance per class
    */
   public abstract int[] getInstancesPerClass();
   
   public short getLogLevel()
   { return logLevel;
   }
		   
}
