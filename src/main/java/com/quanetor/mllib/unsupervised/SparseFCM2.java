package com.quanetor.mllib.unsupervised;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.data.Range;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;

import commonlib.NumberUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A Sparse Fuzzy-C-Means implementation.
 * 
 * 
 */
public class SparseFCM2
{
    private float[][] U;
    private float[][] U_old;
    private float[][] v;
    private int C = 2;
    private int noData;
    private int noDim;
    /**
     * Only the first C columns of U and rows of v are used, so C must not exceed 200.
     */
    private int maxClust = 200;         // Max no of clusters. change as
                                         // necessary.
    private float m = (float) 2.0;               // Fuzziness parameter m. change
                                         // as necessary.
    private float Jm;

    List<FeatureVector> fvList;
    
    /**
     * Items already used as seeds. The set persists across runs, so the same object never reseeds
     * with an item it used before.
     */
    TIntHashSet seenSet = new TIntHashSet();
    Random rnd = new Random();
    
    /**
     * Constructor.
     * @param fvList List containing vectors to be clustered.
     * @param C Number of centers (clusters) to find.
     */
    public SparseFCM2(List<FeatureVector> fvList, int C)
    {
        this.fvList = fvList;
        this.noData = fvList.size();
        this.C = C;
        U = new float[noData][maxClust];
        U_old = new float[noData][maxClust];
        Range range = findFeatureIndexRange();
        System.out.println(range);
        // The highest feature index + 1, so any index can address a center directly. The low end
        // of the range is not used.
        noDim = (int)range.getHigh()+1;
        v = new float[maxClust][noDim];
    }
    
    /**
     * Sparse Fuzzy-C-Means Clustering algorithm.
     */
    public void fuzzyCMeansClustering() {
        int icount;
        int MAXITER = 10;
        float epsilon = (float) 0.0001;
        float delta;
        boolean converged = false;

        System.out.println("C=" + C);
        
        // Each cluster gets one seed item with membership 1. The first calcCenters therefore makes
        // each center equal to its seed's values, with zeros elsewhere.
        initializeU(U, noData, C);
        vAssign(U, U_old, noData, C);
        icount = 0;
        do {
            // field 1: iteration count
            // field 2: difference between two subsequent centers
            // field 3: the value of objective function
            icount++;
            calcCenters(U, noData, C);
            calculateMemberships(U, noData, C);
            delta = fNorm(U, U_old);
            System.out.println(icount + " delta=" + delta + " Jm=" + Jm);
            // Stops below 1e-4, or after 10 iterations whether or not it has converged.
            if (delta < epsilon) {
                converged = true;
            }
            if (!converged) {
                vAssign(U, U_old, noData, C);
            }
        } while ( (!converged) && (icount < MAXITER));
    }
    
    public Map<Integer, List<FeatureVector>> prepClusterMembers() {
        // Members are items with membership of at least 0.5 in the cluster.
        double th = 0.5;
        
        Map<Integer, List<FeatureVector>> map = new HashMap<>();
        
        // for each column (which represents each cluster center):
        for(int i = 0; i < C; i++) {
            double maxMu = 0;
            // If a cluster's column is all zeros, item 0 is reported and added.
            int maxMuDocIdx = 0;
            
            // For each line:
            for(int j = 0; j < U.length; j++) {
                if(maxMu < U[j][i]) {
                    maxMu = U[j][i];
                    maxMuDocIdx = j;
                }
                
                if(U[j][i] >= th) {
                    FeatureVector fv = fvList.get(j);
                    
                    List<FeatureVector> cfvList = map.get(i);
                    if(cfvList == null) {
                        cfvList = new ArrayList<>();
                        map.put(i, cfvList);
                    }
                    
                    cfvList.add(fv);
                }
            }
            
            FeatureVector fv = fvList.get(maxMuDocIdx);
            System.out.println("Clust :" + i + " -- " + fv.getId() + " (mu=" + U[maxMuDocIdx][i]+ ")");

            // Add at least the one with max membership value for this cluster:
            List<FeatureVector> cfvList = map.get(i);
            if(cfvList == null) {
                cfvList = new ArrayList<>();
                map.put(i, cfvList);
            }
            // The top item is appended even if the threshold loop already added it, so it can
            // appear twice.
            cfvList.add(fv);
        }
        
        return map;
    }
    
    /**
     * Generates cluster members with assuming that each document belongs to 
     * some cluster with some membership degree of U.
     * For a document belongs to a cluster with a maximum degree of membership
     * value.  
     * - For each document, find the maximum membership degree. 
     * - Put the document into the cluster it has maximum degree of membership.  
     * @return Map holding cluster idx to cluster members 
     */
    public Map<Integer, List<FeatureVector>> prepClusterMembers2() {
        Map<Integer, List<FeatureVector>> map = new HashMap<>();
        
        // for each row (which represents each UNIQUE fv from the original dataset):
        // membership degree for each cluster:
        for(int j = 0; j < U.length; j++) {
            FeatureVector fv = fvList.get(j);
            
            double maxMu = 0;
            // A row with no positive membership lands under key -1. The strict comparison sends
            // ties to the lowest cluster index.
            int maxMuClustIdx = -1;
        
            // For each cluster:
            for(int i = 0; i < C; i++) {
                if(maxMu < U[j][i]) {
                    maxMu = U[j][i];
                    maxMuClustIdx = i;
                }
            }
            
            List<FeatureVector> cfvList = map.get(maxMuClustIdx);
            if(cfvList == null) {
                cfvList = new ArrayList<>();
                map.put(maxMuClustIdx, cfvList);
            }
            
            cfvList.add(fv);
        }

        return map;
    }
    
    public void showResults(Map<Integer, List<FeatureVector>> map) {
        ArrayList<Integer> keys = new ArrayList<>(map.keySet());
        // HashMap order is unspecified, so keys are sorted to keep the output order stable.
        Collections.sort(keys);
        
        for(Integer key : keys) {
            StringBuilder sb = new StringBuilder();
            sb.append("Cluster: ").append(key).append(" [");
            
            List<FeatureVector> cfvList = map.get(key);
            for(Iterator<FeatureVector> it = cfvList.iterator(); it.hasNext();) {
                FeatureVector fv = it.next();
                sb.append(fv.getId());
                if(it.hasNext())
                    sb.append(',');
            }
            
            sb.append("]");
            
            System.out.println(sb);
        }
    }
    
    /**
     * From the group of documents belonging to each cluster, finds the 
     * most representative documents by looking at their euclidean distance to 
     * the corresponding center.  
     * @param map Map
     * @return List containing documents that are most similar to centers.
     */
    public List<FeatureVector> findClusterPrototypes(
            Map<Integer, List<FeatureVector>> map) {
        // Every list in the maps built above holds at least one item, so get(minDistIdx) has an
        // entry. Ties keep the first item.
        List<FeatureVector> prototypes = new ArrayList<>(C);

        for(Map.Entry<Integer, List<FeatureVector>> entry : map.entrySet()) {
            int clusterIdx = entry.getKey();
            List<FeatureVector> cfvList = entry.getValue();

            int i = 0;
            int minDistIdx = 0;
            double minDist = Double.POSITIVE_INFINITY;
            
            for(FeatureVector fv : cfvList) {
                // find distance between this fv and the corresponding center: 
                float dist = euclid(fv.getSparseVector(), v[clusterIdx]);
                if(dist < minDist) {
                    minDist = dist;
                    minDistIdx = i;
                }
                i++;
            }
            
            prototypes.add(cfvList.get(minDistIdx));
        }
        
        return prototypes;
    }
  
    /**
     * The fundamental clustering checking criteria U-U[n-1] to the specified
     * epsilon
     * @return Frobenius norm
     */
    protected float fNorm(float[][] U, float[][] U_Old) {
        int j;
        double sum = 0.0;

        for (int i = 0; i < C; i++) {
            for (j = 0; j < noData; j++) {
                sum += ( (U[j][i] - U_old[j][i]) * (U[j][i] - U_old[j][i]) );
            }
        }

        return (float) Math.sqrt(sum);
    }
    /**
     * Calculate the Euclidean distance between a sparse vector 
     * and a vector.
     * @param sample sparse vector
     * @param center vector to compute distance
     * 
     * @return distance which is a non-negative number.  
     */
    static float euclid(SparseVector sample, float[] center) {
        // An empty sample has only zero-fields, so its distance is the center's squared length.
        double sum = 0.0;
        
        TIntArrayList orderList = sample.getOrderList();

        for(int i = 0; i < orderList.size(); i++) {
            int idx = orderList.get(i);
            
            // a stored 0 is a zero-field, counted below
            if (sample.get(idx) != 0)
                sum += (sample.get(idx) - center[idx]) * (sample.get(idx) - center[idx]);
            
            if(Double.isNaN(sum)) {
                System.out.println(">>>> value" + sample.get(idx) + 
                        ", idx=" + idx + ", b = " + center[idx]);
            }
        }
        
        // Consider zero-fields:
        for(int i = 0; i < center.length; i++) {
            if( (center[i] != 0) && ! (sample.get(i) != 0) )
                sum += (center[i] * center[i]);
        }
        
        return (float) sum;
    }

    /**
     * Calculate centers for the current Membership matrix.
     * @param U membership matrix 
     * @param noData number of items
     * @param C cluster number
     */
    void calcCenters(float[][] U, int noData, int C) {
        int k, j;
        int i;
        float mu;
        
        float[] sum2 = new float[noDim];
        
        Jm = (float) 0.0;
        
        for (i = 0; i < C; i++) {
            float muSum = 0;
            for (k = 0; k < noDim; k++) {
                sum2[k] = (float) 0.0;
            }
            
            // loop through for each # of data 
            // to calculate each vector center value for the given U (membership)
            
            for (k = 0; k < noData; k++) {
                if (U[k][i] < 0.000001) {
                    mu = (float) 0.0;
                } else {
                    mu = (float) Math.pow(U[k][i], m);
                }
                
                // Jm uses v[i] as it was before this call's update.
                Jm += mu * euclid(fvList.get(k).getSparseVector(), v[i]);  // Calculate Jm
                // denominator: every item counts, an absent feature as 0
                muSum += mu;
                
                SparseVector xk = fvList.get(k).getSparseVector();
                TIntArrayList orderList = xk.getOrderList();
                for(int l = 0; l < orderList.size(); l++) {
                    int idx = orderList.get(l);

                    // calculate for numerator
                    sum2[idx] += (xk.get(idx)* mu);
                }
            }

            // the updated vector center value 
            for (j = 0; j < noDim; j++) {
                // A cluster with almost no weight keeps its previous value.
                if (muSum > 0.00001) {
                    v[i][j] = 1.0f/muSum * sum2[j];
                }
            }
        }
    }

    /**
     * Calculate U for each # of data   
     * @param U membership matrix 
     * @param noData number of items
     * @param C cluster number
     */
    void calculateMemberships(float[][] U, int noData, int C) {
        int k, i, j;
        float sum;
        float ec;
        // With m = 2 the exponent is 1, and the branch below avoids pow.
        float exponent = 1.0f / (m - 1.0f);
        float[] cl = new float[maxClust];

        for (k = 0; k < noData; k++) {
            boolean flag = true;

            // data k are equal to if any v[j], just let U[k][j] belong to
            // that data and the rest of row belong 0.0 membership value
            
            for (j = 0; j < C; j++) {
                SparseVector xk = fvList.get(k).getSparseVector();
                // A match gives a crisp row and avoids 1/0. The last matching center wins.
                if (equal(xk, v[j])) {
                    U[k][j] = (float) 1.0;
                    flag = false;
                    for (i = 0; i < C; i++) {
                        if (i != j) {
                            U[k][i] = (float) 0.0;
                        }
                    }
                }
            }

            // otherwise, calculate U

            if (flag) {
                sum = (float) 0.0;
                for (j = 0; j < C; j++) {
                    SparseVector xk = fvList.get(k).getSparseVector();
                    ec = euclid(xk, v[j]);
                    if (Math.abs(m - 2.0) < 0.001f) {
                        cl[j] = 1 / ec;
                    } else {
                        cl[j] = (float) Math.pow( (1 / ec), exponent);
                    }
                    sum += cl[j];
                }
                for (i = 0; i < C; i++) {
                    U[k][i] = cl[i] / sum;
                }
            }
        }
    }
    
    /**
     * Check whether a sparse vector matches a dense vector on every
     * index, an absent feature counting as 0.
     * @param x sparse vector
     * @param v dense vector
     * @return true if vectors are equal false otherwise
     */
    static boolean equal(SparseVector x, float[] v) {
        boolean identical = true;

        for(int idx = 0; idx < v.length; idx++) {
            if(Math.abs(v[idx] - x.getCheck(idx)) > 0.00001)
                identical = false;
        }
        
        return identical;  
    }

    /**
     * Initialize the membership matrix by giving each cluster one randomly
     * chosen item with full membership.
     * @param U membership matrix 
     * @param no_data number of items
     * @param C cluster number
     */
    private void initializeU(float[][] U, int no_data, int C) {
        int k, j;
        for (k = 0; k < no_data; k++) {
            for (j = 0; j < C; j++) {
                U[k][j] = 0.0f;
            }
        }
        
        for (j = 0; j < C; j++) {
            // Requires C to be at most the number of items not yet drawn. At -1 this line throws.
            int idx = sampleWithoutReplacement();
            U[idx][j] = 1.0f;
        }
    }
    
    /**
     * Rejection sampling over fvList indices. Returns -1 once every index has been drawn.
     */
    protected int sampleWithoutReplacement() {
        int i;
        
        if(seenSet.size() == fvList.size())
            return -1;
        
        do
            i = rnd.nextInt(fvList.size());
        while(seenSet.contains(i));
        
        seenSet.add(i);
        
        return i;
    }
    
    /**
     * Assign all values from U to U_old.
     * @param U membership matrix
     * @param U_old old membership matrix
     * @param no_data number of data items
     * @param C number of cluster to group the data
     */
    void vAssign(float[][] U, float[][] U_old, int no_data, int C) {
        int i, j;
        for (i = 0; i < C; i++) {
            for (j = 0; j < no_data; j++) {
                U_old[j][i] = U[j][i];
            }
        }
    }
    
    protected Range findFeatureIndexRange() {
        // Lowest and highest feature index over all vectors.
        int minIdx = Integer.MAX_VALUE; // large number
        int maxIdx = Integer.MIN_VALUE; // smallest number

        for (FeatureVector fv : fvList) {
            int low = fv.getSparseVector().getMinIndex();
            int high = fv.getSparseVector().getMaxIndex();
            if (minIdx > low)
                minIdx = low;
            if (maxIdx < high)
                maxIdx = high;
        }
        return new Range(minIdx, maxIdx);
    } 
    
    public static String getArgValue(String[] args, int idx)
    {
        // usage exits the process, so a flag with no value never reaches args[idx].
        if(idx >= args.length)
            usage();
        
        return args[idx];
    }
    
    public static void pre(String s) {
        System.err.println(s);
    }

    public static void usage() {
        pre("Usage: SparseFCM2 [-o <result-file>] -d <dataset> -c <#-of-clusters>");
        pre("Available datasets are: " + SVMUtils.getDataSetNames());
        System.exit(1);
    }
    
    /**
     * APPLICATION ENTRY POINT
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length == 0)
            usage();
        
        String homeDir = System.getProperty("user.home");
        String dataSet = "bc";
        String outFile = homeDir + "/fcm_prototypes.dat";
        int C = 150;
        
        // Each recognised flag consumes its value. Unrecognised tokens are skipped one at a time.
        for(int i = 0; i < args.length; ) {
            if(args[i].equals("-d")) {
                dataSet = getArgValue(args, i+1);
                i++;
            }
            else if(args[i].equals("-c")) {
                C = NumberUtils.getInt(getArgValue(args, i+1), 150);
                i++;
            }
            else if(args[i].equals("-o")) {
                outFile = getArgValue(args, i+1);
                i++;
            }
            
            i++;
        }

        Map<String, String> datasetMap = SVMUtils.getDataSetMap();
        String dataFile = datasetMap.get(dataSet);
        
        DataReader reader = new DataReader(dataFile);
        List<FeatureVector> fvList = reader.loadInstances(true);
        
        SparseFCM2 fcm = new SparseFCM2(fvList, C);
        fcm.fuzzyCMeansClustering();
        
        // Prototypes are picked from the hard assignment, one cluster per item.
        Map<Integer, List<FeatureVector>> map = fcm.prepClusterMembers2();
        fcm.showResults(map);
        
        List<FeatureVector> prototypes = fcm.findClusterPrototypes(map);
        DataWriter.save(prototypes, outFile);
        System.out.println("Wrote cluster prototypes to file:" + outFile);
    }
}
