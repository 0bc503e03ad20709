package com.quanetor.mllib.supervised.symbolic;

import commonlib.Debug;

import java.util.List;
import java.util.Vector;

/**
 * Reorders instances based on an attribute. This class can put instance
 * indices into different lists based on a discrete or numerical valued
 * attribute's values.
 */
public class InstanceOrganizer
{

   /**
    * Holds its own list: stripClassifieds removes instances from it, and the reader's list is left
    * as it was.
    */
   private List<TrainingInstance> tri;
   private int noClass;
   private int noAttr;
   private short logLevel=0;
   private List<? extends AttributeBase> attrList=null;
   /**
    * Constructor
    * @param ti set of training instance reader
    * @param noClass number of output classes
    * @param noAttr number of input attributes
    * @param logLevel depth of debug info
    */
   public InstanceOrganizer(InstanceReader ti,int noClass,int noAttr,short logLevel)
   {
	   List<TrainingInstance> triv=ti.getTrInstances();
	   attrList=ti.getAttrList();
      this.noClass=noClass;
      this.noAttr=noAttr;
      this.logLevel=logLevel;
      tri=new Vector<TrainingInstance>(triv.size());
      for (int i=0; i<triv.size();i++)
      {
         tri.add(triv.get(i));
      }
      // Split points must exist before any frequency matrix is built, because matchesValue
      // compares against the split value chosen here.
      updateNumericAttributes();
   }
   
  /**
   * Searches the instance list, for each numeric attribute finds it possible split points
   * and the best one.
   *
   */
   public void updateNumericAttributes()
   {
       // Assumes attrList has at least noAttr entries, and that entry i describes column i of
       // every instance.
       for (int i=0;i<noAttr;i++)
       {
          // prepare keeps a reference to tri and records positions in it. After stripClassifieds
          // removes instances, those positions are stale until this method runs again.
          AttributeBase ab=attrList.get(i);
          //type 3: numeric attribute
          if (ab.type==AttributeBase.CONTINUOUS)
             ((NumericAttribute)ab).prepare(tri,i);
       }       
   } 
   /**
    * Displays a matrix. For debug purposes.
    *
    * @param m input matrix
    * @param descp description text
    */
    void showMatrix(int[][] m,String descp)
   {
      System.out.println(descp);
      for (int i=0;i<m.length;i++)
      {
         for (int j=0;j<m[i].length;j++)
            System.out.print(" "+m[i][j]);
         System.out.println();
      }
      System.out.println();
   }
   /**
    * 
    * Prepares class frequencies matrix for a given attribute. This is a 2 dimensional integer array.
    * For each value of this attribute, number of instances per class is found.
    * Matrix is organized as attribute values by class ids: <p><center>
    * <table border=1 cellspacing=0>
    * <tr><td></td>    		<td>class 1</td>          <td>..</td>      <td>class n</td></tr>
    * <tr><td>value 1</td> 	<td>number of instances<br> having value 1 with class 1</td><td>..</td><td>number of instances<br> having value 1 with class n</td></tr>
    * <tr><td>value 2</td> 	<td>number of instances<br> having value 2 with class 1</td><td>..</td><td>number of instances<br> having value 2 with class n</td></tr><tr><td>..</td> <td></td><td></td><td></td></tr>
    * <tr><td>value m</td> 	<td>number of instances<br> having value m with class 1</td><td>..</td><td>number of instances<br> having value m with class n</td></tr>
    * </table></center>
    * <p>Number of values for an attribute is found by looking at number of distinct values initially.
    *
    * @param attr attribute object defining number of possible values
    * @param attrId attribute's number
    * @param al list of attribute objects (it is redundant)
    * @return a two dimensional integer array containing class frequencies.
    */
   int[][] getClassFreqs(AttributeBase attr,int attrId, List<? extends AttributeBase> al)
   {
      // One row per attribute value and one column per class. A numeric attribute always has two
      // rows: at or below the split, and above it. Discrete values and class numbers must be valid
      // indices, or the increment throws.
      int[][] matrix=new int[attr.values.length][noClass];
      TrainingInstance tr=null;
      short value;
      int len=tri.size();
      //type 1: discrete attribute
      if (attr.type==AttributeBase.DISCRETE)
      {
    	  for (int i=0;i<len; i++)
	    	  {
	         tr=tri.get(i);
	         // A discrete value is stored as a float holding an index into attr.values; the cast
	         // truncates it.
	         value=(short)tr.attributes[attrId];
	         matrix[value][tr.classNo]++;	      
	      }
      }
      else
      {
    	  NumericAttribute na=(NumericAttribute)attr;
    	  int valueIdx=0;
    	  for (int i=0;i<len; i++)
    	  {
    		  tr=tri.get(i);
    		  // Row 0 is at or below the split value, row 1 above it.
    		  if (na.matchesValue(tr,attrId,0))
    			  valueIdx=0;
    		  else
    			  valueIdx=1;
    		  matrix[valueIdx][tr.classNo]++;
    	  }
      }
      //print if debugging is enabled
      if (logLevel>3)
         showMatrix(matrix,"getClassFreqs "+attr.name);
      return matrix;
   }
   /**
    * 
    * Prepares class frequencies matrix for a given attribute. This is a 2 dimensional integer array.
    * For each value of this attribute, number of instances per class is found.
    * Matrix is organized as attribute values by class ids: <p><center>
    * <table border=1 cellspacing=0 >
    * <tr><td></td>    		<td>class 1</td>          <td>..</td>      <td>class n</td></tr>
    * <tr><td>value 1</td> 	<td>number of instances<br> having value 1 with class 1</td><td>..</td><td>number of instances<br> having value 1 with class n</td></tr>
    * <tr><td>value 2</td> 	<td>number of instances<br> having value 2 with class 1</td><td>..</td><td>number of instances<br> having value 2 with class n</td></tr><tr><td>..</td> <td></td><td></td><td></td></tr>
    * <tr><td>value m</td> 	<td>number of instances<br> having value m with class 1</td><td>..</td><td>number of instances<br> having value m with class n</td></tr>
    * </table></center>
    * <p>Only instances whose second attribute has the given value are counted. This method
    * uses attribute information from the parameter <i>al</i>.
    *
    * @param attr attribute object defining number of possible values
    * @param attrId attribute's number
    * @param attrBId different attribute's number
    * @param valueId value of the different attribute
    * @param al list of attribute objects
    * @return a two dimensional integer array containing class frequencies.
    */
   int[][] getClassFreqs(AttributeBase attr,int attrId, int attrBId, int valueId,List<? extends AttributeBase> al)
   {
      // Same layout as the first overload, but only instances passing the filter on attribute
      // attrBId are counted.
      int[][] matrix=new int[attr.values.length][noClass];
      TrainingInstance tr=null;
      int len=tri.size();
      if (attr.type==AttributeBase.DISCRETE)
      {      
	      AttributeBase a2=al.get(attrBId);
	      for (int i=0;i<len;i++)
	      {
	         tr=tri.get(i);
	         // Under a numeric attribute, valueId is its interval index.
	         if (a2.type==AttributeBase.DISCRETE ? tr.attributes[attrBId]==valueId : ((NumericAttribute)a2).matchesValue(tr,attrBId,valueId))
	            matrix[(short)tr.attributes[attrId]][tr.classNo]++;
	      }
      }
      else
      {//attribute is numeric
    	  NumericAttribute na=(NumericAttribute)attr;
    	  int valueIdx=0;
    	  //find the type of the second attribute
    	  AttributeBase a2=al.get(attrBId);
    	  // When the filtering attribute is numeric, valueId is its interval index (0 or 1), not a
    	  // raw value.
    	  int type=a2.type;
    	  boolean passed=false;
    	  for (int i=0;i<len;i++)
	      {
	         tr=tri.get(i);
	         if (type==AttributeBase.DISCRETE)
	        	 passed=(tr.attributes[attrBId]==valueId);
	         else
	        	 passed=((NumericAttribute)a2).matchesValue(tr,attrBId,valueId);
	         if (na.matchesValue(tr,attrId,0))
	        	 valueIdx=0;
	         else
	        	 valueIdx=1;
	         if (passed)
	            matrix[valueIdx][tr.classNo]++;
	      }    	  
      }
    //print if debugging is enabled
      if (logLevel>3)
         showMatrix(matrix,"getClassFreqs 2 "+attr.name+","+attrBId);
      return matrix;
   }
   /**
    * prepares class frequencies vector for a specified value of an attribute
    * @param attrId attribute's id
    * @param valueId value's id
    * @param al list of attribute objects
    * @return class frequencies vector
    */
   int[] getClassFreqsForAValue(int attrId,int valueId,List<? extends AttributeBase> al)
   {
      int[] vec=new int[noClass];
      TrainingInstance tr=null;
      int len=tri.size();
      Debug.println("getClassFreqsForAValue "+attrId+" value="+valueId,4);
      AttributeBase ab=al.get(attrId);
      boolean passed=false;
      for (int i=0;i<len; i++)
      {
         tr=tri.get(i);
         // For a numeric attribute, valueId is the interval index 0 or 1.
         if (ab.type==AttributeBase.DISCRETE)
        	 passed=(tr.attributes[attrId]==valueId);
         else
        	 passed=((NumericAttribute)ab).matchesValue(tr,attrId,valueId);
         if (passed)
         {
            vec[tr.classNo]++;
            Debug.print(tr.No+"("+tr.classNo+") ",4);
         }
      }
      Debug.println("",4);
      return vec;
   }
   /**
    * 
    * @return true if list is not empty.
    */
   boolean anyInstancesLeft()
   {
      return (tri.size()>0); 
   }
   /**
    * Finds the class which has the most training instances with a certain value of an attribute
    * @param attrId attribute index
    * @param valueId specified value
    * @param al list of attribute objects
    * @return the class no yielding max number
    */
   int getClassForAValue(int attrId,int valueId,List<? extends AttributeBase> al)
   {
      TrainingInstance tr=null;
      int len=tri.size();
      Debug.println("---> getClassForAValue * attrId="+attrId+" valueId= "+valueId,4);
      AttributeBase ab=al.get(attrId);
      int[] classList=new int[noClass];
      boolean passed=false;
      for (int i=0;i<len;i++)
      {    	 
         tr=tri.get(i);
         Debug.println("* "+tr.No,4);
         if (ab.type==AttributeBase.DISCRETE)
        	 passed=(tr.attributes[attrId]==valueId);
         else
        	 passed=((NumericAttribute)ab).matchesValue(tr,attrId,valueId);
         if (passed)
            classList[tr.classNo]++;     
      }
      // Ties go to the lowest class number. If no instance matches, class 0 is returned.
      int max=classList[0];
      int maxind=0;
      for (int i=0;i<classList.length;i++)
         if (max<classList[i])
         {
            max=classList[i];
            maxind=i;
         }
      return maxind;
   }
   /**
    * Removes instances which has an attribute (and value) yielding a classified sub set
    * from the instance list. (i.e. a leaf).
    *
    * @param matrix describes class frequencies of different values of the specified attribute
    * @param attrId attribute index
    * @param attrBId second attribute index, if -1 then all instances are considered.
    * @param valueId value id of second attribute
    * @param al list of attributes
    * @return classification information about the specified attribute's values.
    */
   int[] stripClassifieds(int[][] matrix,int attrId,int attrBId,int valueId,List<? extends AttributeBase> al)
   {
      // ind is only read for leaf rows, and for those it was set while scanning that same row.
      int ind=0,count=0;//number of classes where there is no related training instances
      //list of uniquely classified values (i.e. end of searching)
      int[] leafs=new int[matrix.length];
      //indice list of values which yield leafs
      int[] leafList=new int[matrix.length];
      TrainingInstance tr=null;
      AttributeBase ab=al.get(attrId);
      Debug.println("-->in stripClassifieds",3);
      //find if any row of the matrix contains only one entry which is greater than 0   
      int k=0;
      for (int i=0;i<matrix.length;i++)
      {
         leafs[i]=-1;
         count=0;
         for (int j=0;j<noClass;j++)
            if (matrix[i][j]==0)
               count++;
            else
               ind=j;//if row is like [0 0 123 0 0], ind is set to 2         
         // A row is a leaf when exactly one count is non-zero; an all-zero row (count == noClass)
         // is not. With three classes, [0 5 0] is a leaf of class 1 and [0 0 0] is not.
         if (count==noClass-1)
         {//there is only one class for the value i of the attribute
            leafs[i]=ind;   
            leafList[k++]=i;
         }
      }
      //leafs[] contains index of classified values and class index. For example [-1 3 4 -1]
      //means, 2nd and 3rd values of the attribute are classified (leaf) as 3. class and 4. class
      if (k>0)
      {
         // The do-while reads tri.get(0) before any size check, so tri must be non-empty. A leaf
         // row counted from tri implies that.
         int i=0;
         do
         {
            tr=tri.get(i);
            boolean flag=true;//do not remove i.th element
            // The first else below pairs with the type test, the second with this attrBId test.
            if (attrBId==-1)
               if (ab.type==AttributeBase.DISCRETE)
	            {
	               for (int j=0;j<k;j++)
	                  if ((tr.attributes[attrId]==leafList[j])&&
	                     (tr.classNo==leafs[leafList[j]]))
	                  {
	                     Debug.println(">>> "+ab.name+"("+ab.values[(short)tr.attributes[attrId]]+") class="+tr.classNo,3);
	                     // Only instances whose class equals the leaf's class are removed; others
	                     // with the same value stay.
	                     tri.remove(i);
	                     //tr list is changed so do not advance
	                     flag=false;
	                     break;                     
	                  }
	            }
               else
            	   {
            	   	   NumericAttribute na=(NumericAttribute)ab;
            	   	   for (int j=0;j<k;j++)
            	   	   {
            	   		   //see if current value of the attribute matches value[i] of the attribute
            	   		   boolean passed=na.matchesValue(tr,attrId,leafList[j]);
            	   		   if (passed)
            	   		   {
            	   			   if (tr.classNo==leafs[leafList[j]])
        	                   {
        	                     Debug.println(">>> "+ab.name+"("+ab.values[leafList[j]]+") class="+tr.classNo,3);
        	                     tri.remove(i);
		                         //tr list is changed so do not advance
        	                     flag=false;
        	                     break; 
        	                   }
            	   		   }
            	   	   }
            	   	  
            	   }
            else
            {//attrBId!=-1
               // With a second attribute, an instance is removed only if it also passes the
               // attrBId/valueId filter that the matrix was built with.
               AttributeBase a2=al.get(attrBId);
               boolean passed=false;
               if (ab.type==AttributeBase.DISCRETE)
            	   for (int j=0;j<k;j++)
            	   {            		   
            		   if (a2.type==AttributeBase.DISCRETE)
            			   passed=(tr.attributes[attrBId]==valueId);
                        else
                        	passed=((NumericAttribute)a2).matchesValue(tr, attrBId, valueId);
                        if (passed)
                        {
                           if ((tr.attributes[attrId]==leafList[j])&&
                              (tr.classNo==leafs[leafList[j]]))
                           {
                              Debug.println(">>> "+ab.name+"("+ab.values[(short)tr.attributes[attrId]]+") class="+tr.classNo,3);
                              tri.remove(i);
                              //tr list is changed so do not advance
                              flag=false;
                              break;                            
                           }
                        }
                     }
                  
               else
               {//attribute is numeric
            	   NumericAttribute na=(NumericAttribute)ab;
            	   for (int j=0;j<k;j++)
            	   {       		   
            		   if (a2.type==AttributeBase.DISCRETE)
            			   passed=(tr.attributes[attrBId]==valueId);
                        else
                        	passed=((NumericAttribute)a2).matchesValue(tr, attrBId, valueId);
                        if (passed)
                        {
                        	if (na.matchesValue(tr,attrId,leafList[j]))
                        	{
                        		if (tr.classNo==leafs[leafList[j]])
	                           {
	                              Debug.println(">>> "+ab.name+"("+ab.values[leafList[j]]+") class="+tr.classNo,3);
	                              tri.remove(i);
	                              //tr list is changed so do not advance
	                              flag=false;
	                              break;                            
	                           }
                        	}                        	
                        }
                     }
            	   
               }
            }
            // Advance only when nothing was removed, because remove(i) shifts the next instance
            // into position i.
            if (flag)
               i++;
         } while (i<tri.size());
      }
      // One entry per matrix row: the leaf's class number, or -1 when the row is not a leaf.
      return leafs;
   }
}
