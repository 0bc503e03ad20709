/*
 * Loads a symbolic training set from two text files: an attribute description file read by
 * getAttributes, then an instance file read by getInstances. getInstances must run second, because
 * each instance value is read through the attribute list built first. Discrete values are stored
 * as their position in the attribute's value list, continuous ones as parsed doubles, and class
 * names are numbered in order of first appearance. Open and read errors end the process through
 * System.exit rather than throwing.
 */
package com.quanetor.mllib.supervised.symbolic;

import commonlib.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TrainingInfo extends InstanceReader
{
    private Hashtable<String,DecisionClassInfo> classNames=null; 
    private Vector<TrainingInstance> trInstances=null;
    private 
    Vector<AttributeBase> attrList=null;
    private BufferedReader attrIn;
    private BufferedReader instIn;
    private StringTokenizer stok;
    public
    TrainingInfo(String attrFile,String instFile,short logLevel)
    {
	// FileReader reports a missing file as an IOException, so a bad path prints a message and
	// exits with -1 before any collection is built.
	try {
	    attrIn=new BufferedReader(new FileReader(attrFile));
	} catch (IOException e) {
	    System.err.println("Cannot open "+attrFile+"to read!");
	    System.exit(-1);
	}
	try {
	    instIn=new BufferedReader(new FileReader(instFile));
	    classNames=new Hashtable<String,DecisionClassInfo>();
	    trInstances=new Vector<TrainingInstance>();
	    attrList=new Vector<AttributeBase>();
	    this.logLevel=logLevel;
	} catch (IOException e) {
	    System.err.println("Cannot open "+instFile+"to read!");
	    System.exit(-1);
	}
    }
    // attr_name
    // type: [discrete|continuous]
    // values: val1 val2 .... valN
    // end  (this line is required as separator)
    // 
    public void
    getAttributes()
    {
	AttributeBase attribute=null;
	String attrName=null;
	short attrType=-1;
	boolean flag=true;
	String line;
	try {
	    while((line=attrIn.readLine())!=null) {
		// Space, colon and comma all split tokens, so "type: discrete" yields the tokens type and
		// discrete.
		stok=new StringTokenizer(line," :,");
		// A blank line stops reading the whole attribute file, not just the current block.
		if(stok.countTokens()==0)
		    break;
		// The first line of each block, and the first line after an end line, supplies only the
		// attribute name; the rest of that line is ignored.
		if(flag) {
		    attrName=stok.nextToken();
		    stok=null;
		    flag=false;
		    continue;
		} 
		// The keyword token picks the branch. The type line must come before the values line,
		// because attribute is only assigned when type is read. A values line for a continuous
		// attribute is skipped.
		String st=stok.nextToken();
		if(st.toLowerCase().equals("end")) {
		    flag=true;
		} else if(st.toLowerCase().equals("values") && 
			  attribute.type==AttributeBase.DISCRETE) {
		    Debug.println(Integer.toString(stok.countTokens()),3);
		    // The array is sized by the tokens left after the keyword, e.g. "values: low, mid,
		    // high" gives three entries.
		    attribute.values=new String[stok.countTokens()];
		    int i=0;
		    while(stok.hasMoreElements()) {
			attribute.values[i++]=new String(stok.nextToken());
			Debug.println("values="+attribute.values[i-1],3);
		    }
		} else if(st.toLowerCase().equals("type")) {
		    st=stok.nextToken();
		    if(st.toLowerCase().equals("discrete")) {
			attrType=AttributeBase.DISCRETE;
		    } else if(st.toLowerCase().equals("continuous")) {
			attrType=AttributeBase.CONTINUOUS;
		    } else {
			System.err.println("Not a supported type:"+st);
			System.exit(10);
		    }
		    // Only DISCRETE and CONTINUOUS reach this point, because any other type has
		    // already exited.
		    switch(attrType) {
		    case AttributeBase.DISCRETE:
			attribute=new Attribute(attrName);
			attrList.addElement(attribute);
			break;
		    case AttributeBase.CONTINUOUS:
			attribute=new NumericAttribute(attrName);
			attrList.addElement(attribute);
			break;
		    default:
			;
		    }
		    attribute.type=attrType;
		}
		stok=null;
		line=null;
	    } // while ((line=attrIn...
	} catch (IOException e) {
	    System.err.println("An IO exception occurred while reading attributes!");
	    System.exit(-1);
	}
	finally {
	    if (attrIn != null) {
		try {
		    attrIn.close();
		} catch (IOException e) {
		    // ignore
		}
	    }
	}
	noAttr=attrList.size();
    }
    private
    short
    getValue(String st,AttributeBase attribute)
    {
	// Linear, case-sensitive search; a value not in the list yields -1.
	for(short i=0;i<attribute.values.length;i++) {
	    if(st.equals(attribute.values[i]))
		return i;
	}
	return -1;
    }
    // instance file format
    //
    // value1 value2 ... valueN class_name
    //
    public void
    getInstances()
    {
	int count=attrList.size();
	TrainingInstance instance;
	short classCount=0;
	int trCount=0;
	String tempStr=null;
	String line;
	try {
	    while((line=instIn.readLine())!=null) {
		stok=new StringTokenizer(line," ,:");
		if((count=stok.countTokens())==0)
		    break;
		// A data instance will hold attributes and decision class
		// of each instance
		instance=new TrainingInstance(count-1);
		trInstances.addElement(instance);
		AttributeBase attribute;
		for (int i=0; i<count-1; i++) {
		    attribute=attrList.elementAt(i);
		    if(attribute.type==AttributeBase.DISCRETE) {
			// A discrete value becomes its index as a double, e.g. mid among low, mid, high is
			// stored as 1.0.
			instance.attributes[i]=
			    (double)getValue(stok.nextToken(),attribute);
		    } else {
			try {
			    instance.attributes[i]=
				new Double(tempStr=stok.nextToken()).
				doubleValue();
			} catch(NumberFormatException nfx) {
			    System.err.println("Not a double value:"+tempStr);
			    System.exit(11);
			}
		    }
		}
		String st=stok.nextToken();
		DecisionClassInfo existing;
		// Classes are numbered by first appearance: lines ending yes, no, yes get class numbers 0,
		// 1, 0.
		if((existing=
		    classNames.get(st))==null) {
		    classNames.put(st,
				   new DecisionClassInfo(classCount,st));
		    instance.classNo=classCount++;
		} else
		    instance.classNo=existing.No;
		instance.No=++trCount;
	    } // while((line=instIn.readLine...
	} catch (IOException e) {
	    System.err.println("An IO exception occured while reading training instances!");
	    System.exit(-1);
	}
	finally {
	    if (attrIn != null) {
		try {
		    attrIn.close();
		} catch (IOException e) {
		    // ignore
		}
	    }
	    if (instIn != null) {
		try {
		    instIn.close();
		} catch (IOException e) {
		    // ignore
		}
	    }
	}
	// The class count is known only after the last line, so continuous attributes receive it here
	// rather than while they are read.
	noClass=classCount;
	for (int i=0; i<noAttr; i++) {
	    AttributeBase attribute=attrList.elementAt(i);
	    if(attribute.type==AttributeBase.CONTINUOUS) {
		((NumericAttribute)attribute).setNoClass(noClass);
	    }
	}
    }
    public Vector<TrainingInstance> getTrInstances()
    {
	return trInstances;
    }
    public Vector<AttributeBase> getAttrList()
    {
	return attrList;
    }
    public Hashtable<String,DecisionClassInfo> getClassNames()
    {
	return classNames;
    }

    public int []
    getInstancesPerClass()
    {
	// Valid only after getInstances, since noClass sizes the array and each classNo indexes it.
	int clist[]=new int[noClass];
	int i;
	for(i=0;i<noClass;i++)
	    clist[i]=0;
	for(i=0;i<trInstances.size();i++) {
	    clist[trInstances.elementAt(i).classNo]++;
	}
	return clist;
    }
    public void cleanUp()
    {
	try {
	    attrIn.close();
	    instIn.close();
	    if(logLevel>=2) {
		int i;
		AttributeBase attribute;
		for(i=0;i<attrList.size();i++) {
		    attribute=attrList.elementAt(i);
		    attribute.print();
		}
		System.out.println("Training instances");
		TrainingInstance instance;
		for(i=0;i<trInstances.size();i++) {
		    instance=trInstances.elementAt(i);
		    instance.print();
		}
	    }
	} catch(IOException e) {
	    System.err.println("IO Exception");
	}

    }
}
