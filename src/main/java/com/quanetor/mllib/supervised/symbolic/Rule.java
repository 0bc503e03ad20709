package com.quanetor.mllib.supervised.symbolic;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents a rule (AND operands are combined to form a single rule). 
 * Can be used to show a rule or to determine if a term is valid for this rule.
 * The result can be MATCH: term (in the conclusion of the rule) is necessary to satisfy the rule,
 * NO_MATCH: term should not be included, SKIP: rule is not related with the term.
 */
public class Rule {
	public static final int SKIP=0,MATCH=1,NO_MATCH=2;
	private String className;
	private String[] attrs,values;
	/**
	 * Creates a rule from attribute-value index pairs and a decision class.
	 *
	 */
	Rule(int[] premiseList,int size,int action,List<? extends AttributeBase> atrList,Map<String,DecisionClassInfo> classNames)
	{
		// className stays null if no DecisionClassInfo has No equal to action.
		Iterator<DecisionClassInfo> iter=classNames.values().iterator();
		DecisionClassInfo cinf=null;
		while (iter.hasNext())
		{
			cinf=iter.next();
			if (cinf.No == action)
			{					
				this.className=cinf.name;
				break;
			}
		}
		// premiseList holds pairs [attribute index, value index, ...] in its first size entries,
		// so [2,0,5,1] with size 4 gives two terms.
		int len=size/2;
		attrs=new String[len];
		values=new String[len];
		AttributeBase attribute;
		for (int i=0;i<len;i++)
		{
			// Numeric terms read values2, so freezeValues must have run on that attribute or the
			// value is null.
			attribute=atrList.get(premiseList[2*i]);
			attrs[i]=attribute.name;
			//type 1: discrete attribute
			if (attribute.type==AttributeBase.DISCRETE)
				values[i]=attribute.values[premiseList[2*i+1]];
			else
			{
				//get numeric final values
				values[i]=((NumericAttribute)attribute).values2[premiseList[2*i+1]];
			}
		}
	}
	
	
	/**
	 * Displays a line
	 *
	 */
	public void show()
	{
		System.out.print("if ");
		for (int i=0;i<attrs.length;i++)
		{
			System.out.print(attrs[i]+" is "+values[i]);
			if (i!=attrs.length-1)
				System.out.print(" and ");
		}
		System.out.println(" then ("+className+").");
	}
	/**
	 * Returns decision class's descriptive name which is the literal result of the rule (single attribute of the conclusion part)
	 * @return name of decision class
	 */
	public String getClassName()
	{
		return className;
	}
	
	/**
	 * Checks if this rule reports on a specified term
	 * @param word  word to check
	 * @return MATCH or NO_MATCH if the word is contained in this rule, SKIP otherwise
	 */
	public int isSatisfied(String word)
	{
		// The first attribute with this name decides, and only the value "y" counts as a match.
		for (int i=0;i<attrs.length;i++)
			if (word.equals(attrs[i]))
				if (values[i].equals("y"))
					return MATCH;
				else
					return NO_MATCH;
		return SKIP;		
	}
	
	/**
	 * Returns attribute part of all attribute-valued pairs combined in the rule
	 * @return attributes
	 */
	public String[] getAttributes()
	{
		return attrs;
	}	
	
	/**
	 * Returns value part of all attribute-valued pairs combined in the rule
	 * @return values
	 */
	public String[] getValues()
	{
		return values;
	}
	
	/**
	 * Returns the name of the decision class of the rule.
	 * @return decision class name
	 */
	public String getAntecedent()
	{
		return className;
	}
	
}
