package com.quanetor.mllib.supervised.symbolic;

import commonlib.Debug;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class DecisionTree {

  private InstanceReader tin;
  private InstanceOrganizer instOrg;
  private DTree decT;
  private int matrix[][];

  /* matrix[i][j]: 
   no of instances with class j for a value (leaf node) i */
  private List<int[][]> classFreqList;
  private double gains[];
  private List<AttributeBase> atl = null;
  private List<int[]> leafList;
  private List<? extends AttributeBase> al = null; // Primary reference
  private int noValues; // A temp vaiable
  private int newMaxIndCount;
  /**
   * Attribute indices into al chosen for each non-terminal branch of the previous and current tree
   * level, in child order.
   */
  private int oldMaxInds[], newMaxInds[];
  private List<DNode> parentList = null;
  private List<DNode> childList = null;
  private Map<String, DecisionClassInfo> classNames = null;

  /* flat rule list */
  private List<Rule> ruleList = null;
  private short logLevel;

  public DecisionTree(final String attrFile, final String instFile, final short logLevel) {
    tin = new TrainingInfo(attrFile, instFile, logLevel);
    tin.getAttributes();
    tin.getInstances();
    tin.cleanUp();

    al = tin.getAttrList();
    classNames = tin.getClassNames();
    this.logLevel = logLevel;

    Debug.setDebug(true, this.logLevel);
    instOrg = new InstanceOrganizer(tin, tin.getNoClass(), tin.getNoAttr(), this.logLevel);
  }

  /**
   * Shannon entropy in bits; 0.693147180 is ln 2. Example: {2,2} over 4 gives 1.0, and {4,0} gives
   * 0. Zero counts are skipped. A total of 0 makes every p NaN, so the result is 0.
   */
  double entropy(final int[] classFreqs, final int total) {
    double sum = 0;
    double p = 0d;

    for (int i = 0; i < classFreqs.length; i++) {
      p = (double) classFreqs[i] / total;
      if (p > 0) {
        // base 2 logarithm
        sum += -p * Math.log(p) / 0.693147180;
      }
    }
    return sum;
  }

  /**
   * Information gain: entrpy minus each branch entropy weighted by branch size. Example: 1.0 with
   * {{2,0},{0,2}} gives 1.0 - 0.5*0 - 0.5*0 = 1.0. An empty branch contributes 0.
   */
  double gain(final double entrpy, final int[][] mat) {
    double sum = entrpy;
    /* go down with all branches */
    int[] noEx = new int[mat.length];
    int noTrInstances = 0;
    int i;

    for (i = 0; i < mat.length; i++) {
      for (int j = 0; j < mat[i].length; j++) {
        noTrInstances += mat[i][j];
        noEx[i] += mat[i][j]; // total no of instances for branch i
      }
    }
    for (i = 0; i < mat.length; i++) {
      sum -= (double) noEx[i] / noTrInstances * entropy(mat[i], noEx[i]);
    }
    return sum;
  }

  void showList(final int[] v) {
    for (int i = 0; i < v.length; i++) {
      System.out.print(" " + v[i]);
    }
    System.out.println();
  }

  /**
   * Expands one non-terminal parent. For each value i of attribute maxind it adds either a
   * terminal label "+ value(class)" taken from leafs, or the best remaining attribute by gain,
   * labelled "value attribute". The new children go to childList.
   */
  void learnBranch(final int[] leafs, int[] clist, final int maxind, final DNode parent) {
    String labels[] = new String[noValues];

    /* Calculate frequecies of classes together with each attribute */
    for (int i = 0; i < noValues; i++) {
      // -1 means instances with this value still have mixed classes. With no attribute left to
      // split them, the branch ends with the class found so far.
      if (leafs[i] == -1 && atl.isEmpty()) {
        leafs[i] = instOrg.getClassForAValue(maxind, i, al);
      }
      if (leafs[i] == -1) {   //not represented by a leaf node
        labels[i] = null;
        clist = null;
        clist = instOrg.getClassFreqsForAValue(maxind, i, al);
        if (logLevel > 2) {
          showList(clist);
        }
        int tot = 0;
        int j;

        for (j = 0; j < clist.length; j++) {
          tot += clist[j];
        }
        /*
         get entropy 
         */
        double entrpy = entropy(clist, tot);

        Debug.println("Entropy=" + entrpy, 3);
        /*
         for each variable go down and calculate their gains 
         */
        for (j = 0; j < atl.size(); j++) {
          AttributeBase attr;
          // ind is the position in al, the primary list; j indexes the shrinking candidate list
          // atl.
          int ind = al.indexOf(attr = atl.get(j));

          // matrix[i][j]: no of instances with class j for a value (leaf node) i
          matrix = instOrg.getClassFreqs(attr, ind, maxind, i, al);
          // classFreqList is indexed like atl, which is why it is cleared for every value.
          classFreqList.add(matrix);
          gains[j] = gain(entrpy, matrix);
          Debug.println(j + ". variable gain=" + gains[j], 3);
        }
        /*
         * get max gain and store the index to newMaxInds
         */
        double max = gains[0];
        int k;

        // Ties keep the lower atl index because the comparison is strict.
        newMaxInds[newMaxIndCount++] = 0;
        for (k = 1; k < atl.size(); k++) {
          if (gains[k] > max) {
            max = gains[k];
            newMaxInds[newMaxIndCount - 1] = k;
          }
        }
        int tempInd = al.indexOf(atl.get(newMaxInds[newMaxIndCount - 1]));
        AttributeBase ab = al.get(tempInd);

        if (ab.type == AttributeBase.CONTINUOUS) {
          ((NumericAttribute) ab).freezeValues();
        }
        ab = al.get(maxind);
        if (ab.type == AttributeBase.DISCRETE) {
          // treeToRules splits labels on spaces and parentheses, so attribute names and values
          // must contain neither.
          labels[i] = ab.values[i] + " " + al.get(tempInd).name;
        } else {
          labels[i] = ((NumericAttribute) ab).values2[i] + " " + al.get(tempInd).name;
        }

        /* Different methods for Java Vector to Java List method pairs !!!
         *
         * list.add(x) == vector.addElement(x)
         * list.remove(x) == vector.removeElement(x)
         * list.remove(int i) == vector.remove(int i)
         */
        Debug.println(labels[i] + " maxind=" + newMaxInds[newMaxIndCount - 1]
                + " classFreqList count=" + classFreqList.size(), 3);
        matrix = classFreqList.get(newMaxInds[newMaxIndCount - 1]);
        int[] leafs1;
        // leafList gains an entry only when stripClassifieds returns one. learnDecTree later reads
        // leafList in step with the non-terminal children.
        if ((leafs1 = instOrg.stripClassifieds(matrix, tempInd, maxind, i, al)) != null) {
          instOrg.updateNumericAttributes();
          leafList.add(leafs1);
          AttributeBase atr = al.get(tempInd);

          if (logLevel > 2) {
            for (k = 0; k < leafs1.length; k++) {
              if (leafs1[k] != -1) {
                System.out.println("Leaf node:" + atr.values[k] + "(" + leafs1[k] + ")");
              }
            }
          }
        }
        // The chosen attribute leaves atl, so later values and levels cannot pick it. Its
        // newMaxInds slot then switches from the atl index to the al index, which stays valid
        // after removals.
        atl.remove(newMaxInds[newMaxIndCount - 1]);  /* temporarily */
        matrix = null;
        // use this index now
        newMaxInds[newMaxIndCount - 1] = tempInd;
        classFreqList.clear();
      } else {
        /* terminal node */
        AttributeBase attr = al.get(maxind);
        if (attr.type == AttributeBase.DISCRETE) {
          // The "+ " prefix marks a terminal node; learnDecTree and treeToRules both test for it.
          labels[i] = "+ " + attr.values[i] + "(" + leafs[i] + ")";
        } else {
          labels[i] = "+ " + ((NumericAttribute) attr).values2[i] + "(" + leafs[i] + ")";
        }
        Debug.println("--->(terminal node)  + " + attr.name + " " + attr.values[i] + "(" + leafs[i] + ")", 3);
      }
    }
    /*  add the list as children of the parent */
    DNode[] chList = decT.addChildren(parent, labels); // question labels!!!
    for (int i = 0; i < chList.length; i++) {
      childList.add(chList[i]);
    }
  }

  /**
   * Main decision tree learning method.
   */
  public void learnDecTree() {
    // Must run before treeToRules. Builds the tree level by level: the root is chosen by gain,
    // then each non-terminal node of a level is expanded. It stops when no instances or candidate
    // attributes remain, or after 1000 levels.
    int maxind = 0;
    int noAttr = tin.noAttr;
    int COUNT = 0;

    gains = new double[noAttr];
    List<TrainingInstance> tri = tin.getTrInstances();
    al = tin.getAttrList();   // primary list for index reference
    oldMaxInds = new int[noAttr];
    newMaxInds = new int[noAttr];
    newMaxIndCount = 0;
    leafList = new Vector<>();
    classFreqList = new Vector<>(al.size());
    atl = new Vector<>(al.size());
    for (int i = 0; i < al.size(); i++) {
      atl.add(al.get(i));
    }
    parentList = new Vector<>();
    childList = new Vector<>();
    /*
     * get# of instances per class 
     */
    int[] clist = tin.getInstancesPerClass();

    /*
     * Compute initial entropy 
     */
    double entrpy = entropy(clist, tri.size());

    Debug.println("Initial entropy=" + entrpy, 1);

    for (int i = 0; i < noAttr; i++) {
      matrix = instOrg.getClassFreqs(al.get(i), i, al);
      classFreqList.add(matrix);
      gains[i] = gain(entrpy, matrix);
      Debug.println(i + ". variable gain=" + gains[i], 3);
    }
    /*
     * Create decisition tree
     */
    double max = gains[0];

    // Strict comparison, so on equal gains the first attribute becomes the root.
    for (int i = 1; i < tin.noAttr; i++) {
      if (gains[i] > max) {
        max = gains[i];
        maxind = i;
      }
    }
    decT = new DTree(al.get(maxind).name);
    /*
     * store the parent
     */
    parentList.add(decT.getRoot());

    /*
     * for continuous attributes, freeze the values
     */
    AttributeBase ab = al.get(maxind);

    if (ab.type == AttributeBase.CONTINUOUS) {
      ((NumericAttribute) ab).freezeValues();
    }
    matrix = classFreqList.get(maxind);

    int[] leafs;
    AttributeBase atr;

    // The root has no parent attribute or value, so both are passed as -1.
    if ((leafs = instOrg.stripClassifieds(matrix, maxind, -1, -1, al)) != null) {
      instOrg.updateNumericAttributes();
      atr = al.get(maxind);
      leafList.add(leafs);
      if (logLevel > 2) {
        for (int i = 0; i < leafs.length; i++) {
          if (leafs[i] != -1) {
            Debug.println("Leaf node:" + atr.values[i] + "(" + leafs[i] + ")", 3);
          }
        }
      }
    }
    // maxind is a valid atl index here only because atl is still a full copy of al.
    atl.remove(maxind);

    /*
     * Keep no of values in the array
     */
    this.noValues = matrix.length;

    matrix = null;
    oldMaxInds[0] = maxind;
    classFreqList.clear();
    do {
      int j = 0;

      // learn a branch per non-terminal parent
      for (int i = 0; i < parentList.size(); i++) {
        // j counts only non-terminal parents, matching the order of the oldMaxInds and leafList
        // entries.
        DNode parent = parentList.get(i);

        // The root has no parent and is never skipped; nodes labelled "+ " are leaves.
        if (parent.parent != null && ((String) parent.info).startsWith("+ ")) {
          continue;
        }
        this.noValues = al.get(oldMaxInds[j]).values.length;
        learnBranch(leafList.get(j), clist, oldMaxInds[j], parent);
        j++;
      }

      /* Update leafList */
      for (int i = 0; i < j; i++) {
        // Consumed leaf arrays are dropped from the front, so the next level indexes from 0.
        if (leafList.size() > 0) {
          leafList.remove(0);
        }
      }

      // On exit, every open child gets terminal children labelled with the class known so far.
      if (!instOrg.anyInstancesLeft() || atl.isEmpty()) {
        Debug.println("Exiting loop!\n", 3);

        /*
         * Close every non-terminal child with terminal nodes
         */
        j = 0;
        int leafListInd = 0;
        int lastLeafs[] = null;

        for (int i = 0; i < childList.size(); i++) {

          DNode anode = childList.get(i);

          if (!((String) anode.info).startsWith("+")) {
            int noValues = al.get(newMaxInds[j]).values.length;
            lastLeafs = leafList.get(leafListInd++);
            String[] labels = new String[noValues];
            System.out.println();
            int[] dumArr = new int[noValues];
            int k;
            for (k = 0; k < noValues; k++) {
              /*
               * fill in the class until now(for tree speed up !!!)
               */
              if (lastLeafs[k] == -1) // not represented by a leaf node
              {
                dumArr[k] = instOrg.getClassForAValue(newMaxInds[j], k, al);
              } else {
                dumArr[k] = lastLeafs[k];
              }
            }
            ab = al.get(newMaxInds[j]);
            for (k = 0; k < noValues; k++) {
              if (ab.type == AttributeBase.DISCRETE) {
                labels[k] = "+ " + ab.values[k] + "(" + dumArr[k] + ")";
              } else {
                labels[k] = "+ " + ((NumericAttribute) ab).values2[k] + "(" + dumArr[k] + ")";
              }
            }
            decT.addChildren(anode, labels);
            j++;
          }
        }
        break;
      }

      /*
       Shift pointers for next loop
       */
      parentList.clear();
      j = childList.size();
      for (int i = 0; i < childList.size(); i++) {
        parentList.add(childList.get(i));
      }
      childList.clear();
      // newMaxInds becomes oldMaxInds, so the next level's parents find their attribute.
      for (int i = 0; i < newMaxIndCount; i++) {
        oldMaxInds[i] = newMaxInds[i];
      }
      newMaxIndCount = 0;
    } while (++COUNT != 1000);  // loop max count is 1000!!!

    /*
     * display paths
     */
    if (logLevel > 1) {
      System.out.println("Paths\n=====");
      decT.showPaths();
    }
  }

  /**
   * Returns -1 when no attribute has that name.
   */
  private int getAttrPos(final List<? extends AttributeBase> attrs, final String s) {
    int size = attrs.size();
    for (int i = 0; i < size; i++) {
      if (attrs.get(i).name.equals(s)) {
        return i;
      }
    }
    return -1;
  }

  private int getValPos(final String sList[], final String s) {
    for (int i = 0; i < sList.length; i++) {
      if (sList[i].equals(s)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Converts decision tree to rule list, one rule for a leaf node
   */
  public void treeToRules() {
    // Needs decT from learnDecTree. Each path's labels are joined and tokenized on spaces and
    // parentheses. Example: ["A", "v1 B", "+ v2(0)"] gives the tokens A v1 B + v2 0, so dList =
    // {pos A, pos v1, pos B, pos v2}, count is 4 and action is 0.
    List<Object> nodes = null;
    List<List<Object>> paths = decT.getPaths();
    int size = paths.size();
    int action = 0;

    ruleList = new Vector<>(size);
    for (int i = 0; i < size; i++) {
      nodes = paths.get(i);
      // pairs of attribute position and value position
      int[] dList = new int[2 * nodes.size()];
      StringBuffer stbuf = new StringBuffer();
      for (int j = 0; j < nodes.size(); j++) {
        stbuf.append((String) nodes.get(j) + " ");
      }
      StringTokenizer stok = new StringTokenizer(stbuf.toString(), " ()");
      int count = 0;

      while (stok.hasMoreTokens()) {
        String token = stok.nextToken();
        short flag = 0;   //+/-/*  
        /*
         * find its position in 'al' list
         */
        dList[count++] = getAttrPos(al, token);
        token = stok.nextToken();
        /*
         * (att_val + +(1))=>(terminal node) -> no value because it is descendant,hierarch
         */
        if (token.equals("+")) {
          // "+" starts a terminal node: the value follows, then the class number.
          token = stok.nextToken();
          flag = 1;
        } else if (token.equals("*")) {
          // "*" carries no value position; the class number follows directly.
          flag = 2;
        }
        if (flag != 2) {
          AttributeBase ab = al.get(dList[count - 1]);
          String[] values = ab.type == AttributeBase.DISCRETE ? ab.values : ((NumericAttribute) ab).values2;
          dList[count] = getValPos(values, token);
          count++;
        }
        if (flag != 0) {
          token = stok.nextToken();
          // A class token that is not an integer throws NumberFormatException.
          action = Integer.parseInt(token);
          if (action != -1) // '-1'=>'+/-'
          {
            ruleList.add(new Rule(dList, count, action, al, classNames));
          }
        }
      }
    }
  }

  /**
   * ruleList is null until treeToRules has run.
   */
  public void showRules() {
    int size = ruleList.size();

    System.out.println("\nLearned Rules\n-------------\n");
    for (int i = 0; i < size; i++) {
      (ruleList.get(i)).show();
    }
  }

  public List<Rule> getRuleList() {
    return ruleList;
  }

  /*
   * Main entry method for the decision tree learning application.
   */
  public static void main(final String args[]) {
    // The exit status is 0 even on a usage error.
    if (args.length != 3) {
      System.err.println("Usage: java decTree <attribute-info-filename> <training-info-filename> <log-level [0-3]");
      System.exit(0);
    }
    DecisionTree dt = new DecisionTree(args[0], args[1], Short.parseShort(args[2]));
    /*
     * Learn the decision tree
     */
    dt.learnDecTree();

    /*
     * Change the tree to flat rules
     */
    dt.treeToRules();
    dt.showRules();
  }
}
