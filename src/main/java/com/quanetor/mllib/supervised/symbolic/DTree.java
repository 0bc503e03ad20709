/*
 * Builds a tree of DNode objects labelled with strings and walks it depth first without recursion.
 * walkDown and walkDownPath descend to the first child not yet finished, mark a node finished when
 * none remain, and return its parent so the caller's loop resumes there. findNode and findAllPaths
 * reset the shared fList flags first; findAllPaths then records each descent as a label list and
 * removes the shorter lists left behind by backing up.
 */
package com.quanetor.mllib.supervised.symbolic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTree {

  private DNode root = null;
  /*
   * Following two members are used for tree search 
   */
  private boolean found;
  private Map<DNode, Boolean> fList; // True if it is finished, false otherwise	
  private short logLevel = 0;

  public DTree(final Object info) {
    root = new DNode(info, null);
  }

  /**
   * Replaces any existing children of parent with new nodes, one per label; a null label array
   * returns null and leaves the children unset, so parent stays a leaf with a child count of -1.
   */
  public DNode[] addChildren(final DNode parent, final String[] chInfos) {
    if (chInfos == null) {
      return null;
    }
    DNode[] chList = new DNode[chInfos.length];
    for (int i = 0; i < chInfos.length; i++) {
      chList[i] = new DNode(chInfos[i], parent);
    }
    parent.setChildren(chList);
    return chList;
  }

  DNode getRoot() {
    return root;
  }

  DNode findNode(final String key) {
    DNode nd = root;

    // Resets the search state so flags left by an earlier search or path listing don't mark nodes
    // as already finished.
    found = false;
    fList = null;
    fList = new HashMap<>();
    if (nd == null) {
      return nd;
    }
    fList.put(nd, new Boolean(false));
    if (((String) nd.info).equals(key)) {
      return nd;
    }
    nd = nd.getChild(0);
    // walkDown compares only the children of the node it gets, so this first child is compared
    // here.
    if (nd != null && ((String) nd.info).equals(key)) {
      return nd;
    }
    // Each walkDown call either returns the match with found set, or backs up to the parent of a
    // node it finished; once the root is finished, its null parent ends the loop and the search
    // returns null.
    while (nd != null) {
      nd = walkDown(key, nd);
      if (found) {
        return nd;
      }
    }
    return null;
  }

  private boolean isFinished(final DNode nd) {
    Boolean b = fList.get(nd);
    if (b == null) {
      fList.put(nd, new Boolean(false));
      return false;
    }
    return b.booleanValue(); // b cant be null
  }

  private void setFinished(final DNode nd, final boolean value) {
    Boolean b = fList.get(nd);
    if (b != null) {
      fList.remove(nd);
      fList.put(nd, new Boolean(value));
    } else {
      fList.put(nd, new Boolean(value));
    }
  }

  /**
   * Descends from bn by always taking the first unfinished child and compares each node it enters
   * with key, so nodes are tested in preorder. In main, searching for node-12 enters node-1 and
   * then node-4, finishes node-4 and returns node-1 for the next call.
   */
  private DNode walkDown(final String key, final DNode bn) {
    DNode nd = bn;
    DNode nd1;
    int nc;

    while (true) {
      nc = nd.getNoOfChildren();
      nd1 = null;
      // A null child, or a count of -1, leaves nd1 null, so a node without children is finished at
      // once.
      for (int i = 0; i < nc; i++) {
        if ((nd1 = nd.getChild(i)) != null) {
          if (isFinished(nd1)) {
            if (logLevel > 0) {
              System.out.println("Node(finished):" + (String) nd1.info);
            }
            nd1 = null;
          } else {
            break;
          }
        } else {
          break;
        }
      }
      if (nd1 == null) {
        setFinished(nd, true);
        return nd.parent;
      } else {
        setFinished(nd1, false);
        if (logLevel > 0) {
          System.out.println("Node:" + (String) nd1.info);
        }
        if (((String) nd1.info).equals(key)) {
          found = true;
          return nd1;
        }
        nd = nd1;
      }
    }
  }

  protected List<List<Object>> findAllPaths() {
    DNode nd = root;
    fList = new HashMap<>();  // false, if it is not finished; true if it is finished.
    List<List<Object>> pathList = new ArrayList<>();

    if (nd == null) {
      return null;
    }
    fList.put(nd, new Boolean(false));
    List<Object> path = new ArrayList<>();
    pathList.add(path);
    path.add(nd.info);
    // walkDownPath appends only the children it enters, so the first child is put on the first
    // list here.
    nd = nd.getChild(0);
    if (nd != null) {
      path.add(nd.info);
    }
    while (nd != null) {
      nd = walkDownPath(nd, pathList);
      /*
       * Create new path list and copy the previous path up to and including the returned node
       */
      if (nd != null) {
        // After backing up to nd, the new list starts with the previous list copied through the
        // first entry equal to nd.info, so an equal label earlier on the path ends the copy there.
        path = new ArrayList<>(5);
        pathList.add(path);
        List<Object> sibling = pathList.get(pathList.size() - 2); // previous path
        for (Object o : sibling) {
          path.add(o);
          if (nd.info.equals(o)) {
            break;
          }
        }
      }
    }
    // Backing up through a finished node leaves a list that is a shorter copy of its neighbour. In
    // main, [root-node, node-1, node-5] is followed by [root-node, node-1], which is removed
    // because node-1 sits at index 1 in both.
    int i = 0;
    do {
      path = pathList.get(i);
      if (pathList.size() > i + 1) {
        List<Object> sibling = pathList.get(i + 1);  // next one
        while (path.size() > sibling.size() && sibling.get(sibling.size() - 1).equals(path.get(sibling.size() - 1))) {
          /*
           * same last term
           */
          pathList.remove(i + 1);
          if (pathList.size() > i + 1) {
            sibling = pathList.get(i + 1);
          } else {
            break;
          }
        }
      } else {
        break;
      }
      i++;
    } while (i < pathList.size());
    return pathList;
  }

  private DNode walkDownPath(final DNode bn, final List<List<Object>> pathList) {
    DNode nd = bn;
    DNode nd1;
    int nc;
    List<Object> path = pathList.get(pathList.size() - 1);

    while (true) {
      nc = nd.getNoOfChildren();
      nd1 = null;
      for (int i = 0; i < nc; i++) {
        if ((nd1 = nd.getChild(i)) != null) {
          if (isFinished(nd1)) {
            if (logLevel > 0) {
              System.out.println("Node(finished):" + (String) nd1.info);
            }
            nd1 = null;
          } else {
            break;
          }
        } else {
          break;
        }
      }
      if (nd1 == null) {
        setFinished(nd, true);
        return nd.parent;
      } else {
        setFinished(nd1, false);
        path.add(nd1.info);
        if (logLevel > 0) {
          System.out.println("Node:" + (String) nd1.info);
        }
        nd = nd1;
      }
    }
  }

  public List<List<Object>> getPaths() {
    return findAllPaths();
  }

  public void showPaths() {
    List<List<Object>> paths = findAllPaths();
    for (List<Object> path : paths) {
      for (int i = 0; i < path.size(); i++) {
        System.out.print(" " + path.get(i));
      }
      System.out.println();
    }
  }

  public static void main(final String[] args) {
    DTree bt = new DTree("root-node");
    DNode[] cp;
    String[] chd = {"node-1", "node-2", "node-3"};
    String[] chd1 = {"node-4", "node-5"};
    String[] chd3 = {"node-6", "node-7", "node-8"};
    String[] chd4 = {"node-9", "node-10"};
    String[] chd5 = {"node-11", "node-12"};

    cp = bt.addChildren(bt.getRoot(), chd);
    bt.addChildren(cp[0], chd1);
    bt.addChildren(cp[1], null);    // null children
    DNode[] cp1 = bt.addChildren(cp[2], chd3);
    bt.addChildren(cp1[0], chd4);
    bt.addChildren(cp1[2], chd5);

    DNode bn = bt.findNode("node-12");
    if (bn != null) {
      System.out.println("Node found is " + (String) bn.info);
    }
    bn = bt.findNode("node-7");
    if (bn != null) {
      System.out.println("Node found is " + (String) bn.info);
    }
    bt.showPaths();
  }
}
