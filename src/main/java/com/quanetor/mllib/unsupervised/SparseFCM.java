package com.quanetor.mllib.unsupervised;

import commonlib.PropertyUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * A Sparse Fuzzy-C-Means implementation.
 * 
 * 
 */
public class SparseFCM
{
    /**
     * U[k][j] is the membership of item k in cluster j. Rows are sized to maxClust, and only the
     * first C columns are used, so C must not exceed maxClust (20) or indexing runs past the row.
     */
    private float[][] U;
    private float[][] U_old;
    private SparseVector[] x = null;
    private float[][] v;
    private int C = 2;
    private int noData;
    private int noDim;
    private int maxClust = 20;         // Max no of clusters. change as
                                         // necessary.
    private float m = (float) 2.0;              // Fuzziness parameter m. change
                                         // as necessary.
    private float Jm;
    private Properties p = null;
    
    /**
     * Maps each raw feature index seen in the data to its compacted position. The TreeMap keeps
     * keys ascending, so compacted positions follow raw index order.
     */
    protected Map<Integer, MutableInteger> wordIdxs;
    /**
     * Inverse of wordIdxs: idxs[i] is the raw feature index that now sits at compacted position i.
     */
    protected int[] idxs;
    
    /**
     * Constructor which loads system specific options from the provided
     * options file.
     * 
     * @param propsFile properties file
     */
    public SparseFCM(String propsFile)
    {
        p = PropertyUtils.loadProperties(propsFile);
        // Without properties there is no data file name or C, so the process exits instead of
        // continuing with defaults.
        if (p == null)
        {
            System.err.println("Cannot load properties file " + propsFile + "!");
            System.exit(1);
        }
        String dataFilename = p.getProperty("datafilename", "test.dat");

        m = Float.parseFloat(p.getProperty("m", "2.0"));

        C = Integer.parseInt(p.getProperty("C", "2"));
        
        getData(dataFilename);
    }
    
    /**
     * Reads "test.dat" from the working directory and keeps C at 2.
     */
    public SparseFCM() {
        this.m = (float) 2.0;
        this.p = new Properties();
        getData("test.dat");
    }
    
    /**
     * Load sparse input data set from a file with the following format:
     * <br/>
     * <code>noDim noData<br/>
     * i1 di1 i2 di2, ... iz diz<br/>
     * where is and dis are the values of the i-th dimension.
     * @param fileName input filename 
     */
    @SuppressWarnings("resource")
    void getData(String fileName)
    {
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(fileName), 8192);
            String line = null;
            StringTokenizer stok = null;
            
            // Read the first line
            line = br.readLine();
            System.out.println(">> line =" + line);
            stok = new StringTokenizer(line);
            // Header line: noDim, then noData. Every array is sized from these two numbers before
            // any data line is read.
            noDim = Integer.parseInt(stok.nextToken());
            noData = Integer.parseInt(stok.nextToken());
            
            wordIdxs = new TreeMap<Integer, MutableInteger>();
            U = new float[noData][maxClust];
            U_old = new float[noData][maxClust];
            x = new SparseVector[noData];
            for(int i=0; i < noData; i++)
                x[i] = new SparseVector();
            // After adjustIndices, feature indices run from 0 to (distinct index count - 1), so
            // noDim must be at least the number of distinct raw indices.
            v = new float[maxClust][noDim];
            
            int j = 0; // current data idx
            while ((line = br.readLine()) != null)
            {
                stok = null;
                stok = new StringTokenizer(line);
                System.out.println(">> # of items " + stok.countTokens());
                int noTokens = stok.countTokens();
                // Tokens come in idx/value pairs. An odd token count makes the last nextToken
                // throw NoSuchElementException.
                for(int i=0; i < noTokens; i += 2)
                {
                    int idx = Integer.parseInt(stok.nextToken());
                    float value = Float.parseFloat(stok.nextToken());
                    x[j].add(new SparseItem(idx, value));
                    
                    Integer idxWrapper = new Integer(idx);
                    // Only the first sighting of an index registers it. The 0 is a placeholder
                    // until adjustIndices assigns the real position.
                    if(wordIdxs.get(idxWrapper) == null)
                        wordIdxs.put(idxWrapper, new MutableInteger(0));
                }
                // Each line, even a blank one, takes the next item slot.
                j++;
            }
            
            // Scaling is per vector. For example, values 2.0 and 4.0 become 0.5 and 1.0.
            normalizeData(); // normalize the tfidf values
            // Must run once per load. A second call would look up already-compacted indices as if
            // they were raw ones.
            adjustIndices();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        finally
        {
            try { 
                if(br != null)
                    br.close();
            } catch (IOException ignoreMe) { }
        }
    }
    
    /**
     * Noramlizes the input vector's values between 0 and 1 by dividing
     * each dimension's values by the maximum value presents in the vector.
     */
    private void normalizeData() {
        int i;
        for(i = 0; i < noData; i++) {
            Iterator<SparseItem> iter = x[i].iterator();
            float max = (float) 0.0;
            while(iter.hasNext()) {
                SparseItem si = iter.next();
                if(si.value > max)
                    max = si.value;
            }
            
            // normalize the value
            iter = x[i].iterator();
            while(iter.hasNext()) {
                SparseItem si = iter.next();
                si.value /= max;
            }
        }
    }
    
    /**
     * Renames the sparse elements to 0 ... dimension-size, and uses 
     * the mapped value when processing the data points.
     * 
     * Say,
     * x1 = (0, 2.0),(5, 3.0),(109, 1.0),(42, 4.0).
     * After adjustment, x1 will be
     * x1 = (0, 2.0),(1, 3.0),(3, 1.0),(2, 4.0)
     */
    public void adjustIndices()
    {
        int i;
        int size = wordIdxs.size();
        idxs = new int[size];
        Iterator<Map.Entry<Integer, MutableInteger>> iter = wordIdxs.entrySet().iterator();
        
        i = 0;
        while(iter.hasNext()) {
            Map.Entry<Integer, MutableInteger> entry = iter.next();
            idxs[i] = entry.getKey().intValue();

            // Because the TreeMap iterates in key order, position i goes to the i-th smallest raw
            // index.
            entry.getValue().setValue(i);
            i++;
        }
        
        // adjust data items:
        Iterator<SparseItem> siter = null; 
        
        for(i = 0; i < noData; i++)
        {
            siter = x[i].iterator();
            while(siter.hasNext())
            {
                SparseItem si = siter.next();
                // Every idx in x was registered by getData, so this lookup finds an entry as long
                // as the indices are still raw.
                MutableInteger newIdx = wordIdxs.get(new Integer(si.idx));
                si.idx = newIdx.value;
            }
        }
    }
    
    /**
     * Initialize membership matrix entries with random values between [0,1].
     * @param U membership matrix
     * @param no_data number of items
     * @param C number of cluster to group the data
     */
    private void initializeU(float[][] U, int no_data, int C) {
        int k, j;
        for (k = 0; k < no_data; k++) {
            for (j = 0; j < C; j++) {
                // Math.random gives values in [0,1). Rows are not scaled to sum to 1 before the
                // first center update.
                U[k][j] = (float) Math.random();
            }
        }
    }
    
    /**
     * Check whether two sparse vectors are identical
     * @param x vector one
     * @param v vector two
     * @param no_dim dimension of the vector
     * @return true if vectors are equal false otherwise
     */
    boolean equal(SparseVector x, SparseVector v, int no_dim) {
        // check the sparse elements in the array
        boolean identical = true;
        
        // Equal sizes also keep it2 from running out, since both iterators advance together.
        if(x.size() != v.size())
            return false;
        
        Iterator<SparseItem> it1 = x.iterator();
        Iterator<SparseItem> it2 = v.iterator();
        do
        {
            SparseItem si1 = it1.next();
            SparseItem si2 = it2.next();
            // Items are compared position by position, so both vectors must list their indices in
            // the same order.
            if(si1.idx == si2.idx)
            {
                if(Math.abs(si1.value - si2.value) > 0.00001)
                    identical = false;
            }
            else
                identical = false;
        } while(identical && it1.hasNext());
        
        return identical;	
    }
    
    /**
     * Every index is compared, an index absent from x counting as 0, so an empty x matches only a
     * zero center.
     */
    boolean equal(SparseVector x, float[] v, int no_dim) {
        boolean identical = true;
        boolean[] own = new boolean[no_dim];
        
        // check each element of x's value
        Iterator<SparseItem> iter = x.iterator();
        while(iter.hasNext())
        {
            SparseItem item = iter.next();
            own[item.idx] = true;
            if(Math.abs(v[item.idx] - item.value) > 0.00001)
                identical = false;
        }
        for (int i = 0; i < no_dim; i++)
            if (!own[i] && Math.abs(v[i]) > 0.00001)
                identical = false;

        return identical;	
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
        // Copies only the first C columns. Columns C..maxClust-1 are never read.
        for (i = 0; i < C; i++) {
            for (j = 0; j < no_data; j++) {
                U_old[j][i] = U[j][i];
            }
        }
    }
    
    /**
     * Calculate the Euclidean distance between a sparse vector 
     * and a vector.
     * @param sample sparse vector
     * @param center vector to compute distance
     * @param no_dim dimension of both vectors
     * 
     * @return distance which is a non-negative number.  
     */
    float Euclid(SparseVector sample, float[] center, int no_dim) {
        // An empty sample has only zero-fields, so its distance is the center's squared length.
        double sum = 0.0;
        boolean[] own = new boolean[no_dim];
        Iterator<SparseItem> iter =  sample.iterator();

        while(iter.hasNext()) {
            SparseItem item = iter.next();
            own[item.idx] = true;
            sum += (item.value - center[item.idx]) * (item.value - center[item.idx]);
            if(Double.isNaN(sum))
                System.out.println(">>>> value" + item.value + ", item.idx=" + item.idx + ", b = " + center[item.idx]);
        }
        // Consider zero-fields:
        for (int i = 0; i < no_dim; i++)
            if (!own[i])
                sum += center[i] * center[i];

        return (float) sum;
    }

    /**
     * Calculate the squared distance over the indices shared by two
     * sparse vectors.
     * @param sample vector one
     * @param other vector two
     * @param no_dim dimension of the vectors
     * @return distance which is a non-negative number.  
     */
    float Euclid(SparseVector sample, SparseVector other, int no_dim) {
        // The merge walk assumes both vectors list their items in ascending idx order.
        float sum = (float) 0.0;
        
        Iterator<SparseItem> it1 = sample.iterator();
        Iterator<SparseItem> it2 = other.iterator();
        boolean finished = false;
        
        if ( (sample.size() == 0) || (other.size() == 0) )
            return sum;

        SparseItem si1 = it1.next();
        SparseItem si2 = it2.next();
        
        while(! finished)
        {
            if(si1.idx > si2.idx)
            { // advance the item2:
                while(it2.hasNext() && (si1.idx > si2.idx))
                    si2 = it2.next();
                
                if(si1.idx > si2.idx)
                    break;
            }
            else if(si1.idx < si2.idx)
            { // advance the item1:
                while(it1.hasNext() && (si1.idx < si2.idx))
                    si1 = it1.next();
                
                if(si1.idx < si2.idx)
                    break;
            }
            else
            { // the same idx in both: count it, then advance both
                sum += (si1.value - si2.value) * (si1.value - si2.value);
                if(!it1.hasNext() || !it2.hasNext())
                    break;
                si1 = it1.next();
                si2 = it2.next();
            }
        }
 
        return sum;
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
                // Memberships below 1e-6 are treated as 0 instead of being raised to m.
                if (U[k][i] < 0.000001) {
                    mu = (float) 0.0;
                } else {
                    mu = (float) Math.pow(U[k][i], m);
                }
                
                // Jm uses v[i] as it was before this call's update. On the first iteration v is
                // all zeros.
                Jm += mu * Euclid(x[k], v[i], noDim);  // Calculate Jm
                // denominator: every item counts, an absent feature as 0
                muSum += mu;
                
                Iterator<SparseItem> iter = x[k].iterator();
                while(iter.hasNext())
                {
                    SparseItem si = iter.next();

                    // calculate for numerator
                    sum2[si.idx] += (si.value * mu);
                }
            }

            // the updated vector center value 
            for (j = 0; j < noDim; j++) {
                // A cluster with almost no weight keeps its previous center value.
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
        // Since Euclid returns a squared distance, the reciprocal is raised to 1/(m-1). With m = 2
        // the exponent is 1, and the branch below skips pow.
        float exponent = 1.0f / (m - 1.0f);
        float[] cl = new float[maxClust];

        for (k = 0; k < noData; k++) {
            boolean flag = true;

            // data k are equal to if any v[j], just let U[k][j] belong to
            // that data and the rest of row belong 0.0 membership value
            
            for (j = 0; j < C; j++) {
                // A row that matches a center becomes crisp, which avoids the 1/0 below. If
                // several centers match, the last matching j keeps the 1.
                if (equal(x[k], v[j], noDim)) {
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
                    ec = Euclid(x[k], v[j], noDim);
                    if (Math.abs(m - 2.0) < 0.001f) {
                        // Example with m = 2: squared distances 1 and 3 give cl = 1 and 1/3, sum
                        // 4/3, so U = 0.75 and 0.25.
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
     * The fundamental clustering checking criteria U-U[n-1] to the specified
     * epsilon
     * @param U membership matrix 
     * @param U_Old old membership matrix
     * @param no_data number of items
     * @param C cluster number
     * @return Frobenius norm
     */
    float fNorm(float[][] U, float[][] U_Old, int no_data, int C) {
        int k, j;
        double sum = 0.0;
        // Frobenius distance over the first C columns.
        for (k = 0; k < C; k++) {
            for (j = 0; j < no_data; j++) {
                sum += ( (U[j][k] - U_old[j][k]) * (U[j][k] - U_old[j][k]) );
            }
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * Sparse Fuzzy-C-Means Clustering algorithm.
     */
    public void fuzzyCMeansClustering() {
        int icount;
        int MAXITER = 30;
        float epsilon = (float) 0.00001;
        float delta;
        boolean converged = false;

        System.out.println("C=" + C);
        
        initializeU(U, noData, C);
        vAssign(U, U_old, noData, C);
        icount = 0;
        do {
            // field 1: iteration count
            // field 2: difference between two subsequent centers
            // field 3: the value of objective function
            icount++;
            // Centers come first, because v starts at zero and only the random U can drive the
            // first centers.
            calcCenters(U, noData, C);
            calculateMemberships(U, noData, C);
            delta = fNorm(U, U_old, noData, C);
            System.out.println(icount + " delta=" + delta + " Jm=" + Jm);
            // Stops when the memberships move by less than 1e-5. After 30 iterations it stops
            // unconverged.
            if (delta < epsilon) {
                converged = true;
            }
            // After convergence U_old keeps the previous memberships, so it still differs from U.
            if (!converged) {
                vAssign(U, U_old, noData, C);
            }

        } while ( (!converged) && (icount < MAXITER));
        
        // Document list name comes from "docListFilename", default "doc.lst".
        ClusterAnalyzer ca = new ClusterAnalyzer(
                p.getProperty("docListFilename", "doc.lst"), U, C);
        ca.analyze();
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java SparseFCM <filename>");
            System.exit(1);
        }
        SparseFCM fcm = new SparseFCM(args[0]);
        fcm.fuzzyCMeansClustering();
    }
    
    // A facade object for storing compressed sparse vector.
    // Assumes sparse indexed items are sorted ASC order by their indices.
    class SparseVector
    {
        List<SparseItem> v;
        
        public SparseVector()
        {
            // Items stay in the order they were added. Nothing here sorts them.
            this.v = new LinkedList<SparseItem>();
        }
        
        public void add(SparseItem item)
        {
            this.v.add(item);
        }
        
        public Iterator<SparseItem> iterator()
        {
            return v.iterator();
        }

        public int size()
        {
            return v.size();
        }

        public void clear()
        {
            v.clear();
        }
    }
    
    // Represents each sparse item.
    class SparseItem
    {
        public SparseItem(int idx, float value)
        {
            this.idx = idx;
            this.value = value;
        }

        /**
         * idx is rewritten by adjustIndices and value by normalizeData, so neither field is final.
         */
        int idx;
        float value;
    }
    
    class MutableInteger
    {
        /**
         * Mutable so adjustIndices can set a position in place without putting the map entry
         * again.
         */
        int value;
        public MutableInteger(int value)
        {
            this.value = value;
        }
        
        public void setValue(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return this.value;
        }
    }

}
