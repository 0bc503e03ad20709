package com.quanetor.mllib.unsupervised;

import commonlib.PropertyUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The three parameters normally given to the FCM algorithm are obtained from a
 * properties file. This file must contain the following information in the
 * format [property]=[value]:
 * <ol>
 * <li><i>datafilename</i>=[ASCII data file]
 * <li><i>m</i>=[m parameter of FCM, typically 2]
 * <li><i>C</i>=[No. of cluster]
 * </ol>
 * <p>
 * The format of the data file should be as follows:
 * <ol>
 * <li>Line 1: [No. of dimensions] [No. of data items]
 * <li>Line 2..: [Item 1 for 1.data] [Item 2 for 1.data] ......... [Item n for
 * 1. data
 * <li>[Item 1 for 2.data] [Item 2 for 2.data] ......... [Item n for 2. data ]
 * <li> . . .
 * </ol>
 * <p>
 * Number of clusters (C), m (fuzzifier), datafilename can be set through the
 * standard constructor. When an FCMConfig is used instead, these values are
 * taken from it, and the training data can be passed directly as an array if
 * the config names no data file.
 * <p>
 * The algorithm can either be started with the fuzzyCMeansClustering method, or
 * the algorithm determines the best number of clusters automatically using the
 * findOptimumCluster method.
 * <p>
 * Code Example:
 * 
 * <code>
 * <pre>
 * FCM fcm = new FCM(args[0]);
 * fcm.fuzzyCMeansClustering();
 * fcm.findOptimumCluster();
 * </pre>
 * </code>
 * 
 * 
 */
public class FCM {

    /**
     * Membership matrix, one row per data item and one column per cluster. It has maxClust columns
     * so C can change without reallocating; only the first C columns are used by a run.
     */
    protected float[][] U;

    /**
     * Memberships from the previous iteration, compared with U to test convergence.
     */
    protected float[][] U_old;

    /**
     * Cluster centers, one row per cluster (maxClust rows) with noDim coordinates each.
     */
    protected float[][] v;

    /**
     * Data items. Data read from a file is scaled by normalizeData; an array passed to the
     * constructor is copied unscaled.
     */
    protected float[][] x;

    protected int C = 2;

    protected int noData;

    protected int noDim;

    protected int noVar;

    /**
     * Upper bound for C. Every per-cluster array, including those in Statistics, is sized with it.
     */
    protected int maxClust = 10;

    /**
     * Fuzzifier. Memberships use the exponent 1/(m-1), so values above 1 are expected.
     */
    protected float m = 2;

    /**
     * Objective value from the last calcCenters call. findOptimumCluster reads it after each run.
     */
    protected float Jm;

    /**
     * Exits the process if the properties cannot be loaded. Defaults are test.dat, m=2.0 and C=2.
     * Unparsable numbers throw NumberFormatException.
     */
    public FCM(final String propsFile) {
        Properties p = PropertyUtils.loadProperties(propsFile);
        if (null==p) {
            System.err.println("Cannot load properties file "+propsFile+"!");
            System.exit(1);
        }
        String dataFilename = p.getProperty("datafilename", "test.dat");
        m = Float.parseFloat(p.getProperty("m", "2.0"));
        C = Integer.parseInt(p.getProperty("C", "2"));
        getData(dataFilename);
    }

    public FCM(final FCMConfig config) throws FCMException {
        this(config, null);
    }

    /**
     * Constructor for the input parameters of the FCM algorithm. If the config
     * names no data file, the data is taken from the given 2D Float-Array
     * instead of being read from a file.
     * 
     * @param trainingData
     *            2D FLoat Array containing the input data for the algorithm
     */
    public FCM(final FCMConfig config, final float[][] trainingData)
            throws FCMException {
        // When a data file is named, getData overwrites noDim and noData with the file header.
        m = config.getM();
        C = config.getNoClusters();
        this.noDim = config.getNoDimensions();
        this.noData = config.getNoData();
        String dataFilename = config.getDataFile();
        // A named data file takes precedence, and trainingData is then ignored.
        if (dataFilename != null) {
            getData(dataFilename);
        } else {
            if (trainingData == null) {
                throw new FCMException(
                        "Training data or training data filename needs to be specified!");
            }

            U = new float[noData][this.maxClust];
            U_old = new float[noData][this.maxClust];
            x = new float[noData][this.noDim];
            v = new float[this.maxClust][this.noDim];
            // Only the first noDim values of the first noData rows are copied. Fewer rows or
            // shorter rows throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < noData; i++) {
                System.arraycopy(trainingData[i], 0, x[i], 0, noDim);
            }
        }
    }

    /**
     * First, the data input according to the data file format described above
     * is read and the arrays instantiated accordingly, then the data is
     * normalized for further processing.
     * 
     * @param fileName
     */
    protected void getData(final String fileName) {
        // Every line after the header counts as one item. The file must therefore hold at most
        // noData item lines, each with at least noDim tokens; a blank or short line throws
        // NoSuchElementException.
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fileName), 8192);
            String line = null;
            StringTokenizer stok = null;
            line = br.readLine();
            System.out.println(">> line =" + line);
            stok = new StringTokenizer(line);
            noDim = Integer.parseInt(stok.nextToken());
            noData = Integer.parseInt(stok.nextToken());

            U = new float[noData][this.maxClust];
            U_old = new float[noData][this.maxClust];
            x = new float[noData][this.noDim];
            v = new float[this.maxClust][this.noDim];

            int j = 0;
            while ((line = br.readLine()) != null) {
                stok = null;
                stok = new StringTokenizer(line);
                System.out.println(">> # of items " + stok.countTokens());
                // Tokens beyond noDim are ignored.
                for (int i = 0; i < noDim; i++) {
                    x[j][i] = Float.parseFloat(stok.nextToken());
                }
                j += 1;
            }
            // Runs only after all rows are read, because the column maxima span every item.
            normalizeData();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                // A failure while closing is ignored.
                if (null != br)
                    br.close();
            } catch (IOException ex) {

            }
        }
    }

    /**
     * Normalizes the data. The largest magnitude in each data column is searched
     * throughout the entire amount of data, and then each vector element is
     * divided by the one of the appropriate column to scale the data into
     * the interval [0,1] ([-1,1] with negative values).
     * 
     */
    private void normalizeData() {
        // A column of zeros stays as it is. Example: a column holding 2, 5 and 10 becomes 0.2,
        // 0.5 and 1.0, and one holding -4 and 2 becomes -1.0 and 0.5.
        float[] maxs = new float[noDim];
        // Clear max array
        for (int i = 0; i < maxs.length; i++) {
            maxs[i] = 0;
        }
        for (int i = 0; i < noData; i++) {
            for (int j = 0; j < noDim; j++) {
                if (maxs[j] < Math.abs(x[i][j]))
                    maxs[j] = Math.abs(x[i][j]);
            }
        }
        for (int i = 0; i < noData; i++) {
            for (int j = 0; j < noDim; j++) {
                if (maxs[j] > 0)
                    x[i][j] = x[i][j] / maxs[j];
            }
        }
    }

    public float[][] getU() {
        return U;
    }

    public int getClusterNumber() {
        return C;
    }

    /**
     * Initializes the membership matrix U.<br>
     * Functional description of the algorithm used:
     * 
     * <pre>
     *  for( i=0; i&lt;no_data; i++) 
     *     for( cluster=0; cluster&lt;C; cluster++ )
     *         U[i,cluster] = random(0,1)   
     * </pre>
     * 
     * @param U
     *            Matrix containing memberships per data item and certain
     *            cluster.
     * @param no_data
     *            Number of available data items.
     * @param C
     *            Number of clusters.
     */
    private void initializeU(float[][] U, int no_data, int C) {
        // Values lie in [0,1) and rows are not scaled to sum to 1. The first calcCenters still
        // uses them as weights.
        for (int k = 0; k < no_data; k++) {
            for (int j = 0; j < C; j++) {
                U[k][j] = (float) Math.random();
            }
        }

    }

    /**
     * Check whether vectors x and v coincide or not.
     * 
     * @param x
     * @param v
     * @param no_dim
     * @return
     */
    private boolean equal(float[] x, float[] v, int no_dim) {

        // Tolerance of 1e-5 per coordinate, stopping at the first mismatch. no_dim must be at
        // least 1, since x[0] is always read.
        boolean identical = true;
        int i = 0;
        do {
            if (Math.abs(x[i] - v[i]) > 0.00001) {
                identical = false;
            }
            i += 1;
        } while (identical && (i < no_dim));
        return identical;
    }

    /**
     * Assigns values of matrix U (membership matrix) into U_old (U old).
     * 
     */
    void vAssign(float[][] U, float[][] U_old, int no_data, int C) {
        // Copies only the first C columns.
        for (int i = 0; i < C; i++)
            for (int j = 0; j < no_data; j++)
                U_old[j][i] = U[j][i];
    }

    /**
     * Calculation of the squared Euclidean distance between two vectors.
     * 
     * @param a
     * @param b
     * @param no_dim
     * @return
     */
    float Euclid(float[] a, float[] b, int no_dim) {
        // Returns the squared distance without a root. Callers use it directly as d².
        float sum = 0;
        for (int i = 0; i < no_dim; i++)
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        return sum;
    }

    /**
     * Calculates cluster centers v[cl,]. Also computes the value of the
     * optimization function Jm.
     * 
     */
    void calcCenters(float[][] U, int no_data, int C) {

        // Every element of sum1 receives the same total of weights; it is kept per dimension only
        // for the division below.
        float[] sum1 = new float[noDim];
        float[] sum2 = new float[noDim];

        Jm = 0;
        for (int i = 0; i < C; i++) {
            int k;
            for (k = 0; k < noDim; k++) {
                sum2[k] = 0;
                sum1[k] = 0;
            }
            for (k = 0; k < no_data; k++) {
                float mu;
                // Memberships below 1e-6 count as zero weight, which skips Math.pow.
                if (U[k][i] < 0.000001) {
                    mu = 0;
                } else {
                    mu = (float) Math.pow(U[k][i], this.m);
                }
                // Uses v[i] before it is overwritten at the end of this cluster's loop, so Jm is
                // measured against the centers of the previous step.
                Jm += mu * Euclid(x[k], v[i], noDim); // Jm = SUM(i,k)
                                                        // u_ik^m * d_ik^2
                for (int j = 0; j < noDim; j++) {
                    sum1[j] += mu;
                    sum2[j] += mu * x[k][j];
                }
            }
            for (int j = 0; j < noDim; j++) {
                // Weighted mean. Example with m=2: memberships 0.5 and 1 on points 0 and 0.5 give
                // weights 0.25 and 1, so the center is 0.5/1.25 = 0.4.
                v[i][j] = (1 / sum1[j]) * sum2[j];
            }
        }
    }

    /**
     * Calculates fuzzy memberships U[][] for the current cluster centers.
     * 
     */
    void calculateMemberships(float[][] U, int noData, int C) {

        float[] cl = new float[this.maxClust];
        // Example: m=2 gives exponent 1.
        float exponent = 1 / (this.m - 1);
        for (int k = 0; k < noData; k++) {
            boolean flag = true;
            int j;
            for (j = 0; j < C; j++) {
                // An item lying on a center gets membership 1 there and 0 elsewhere, avoiding a
                // zero distance in the division below. If it lies on several centers, the last
                // match wins.
                if (equal(x[k], v[j], noDim)) {
                    U[k][j] = 1f;
                    flag = false;
                    // Necessary for defuzzifying U
                    for (int i = 0; i < C; i++) {
                        if (i != j) {
                            U[k][i] = 0;
                        }
                    }

                }
            }

            if (flag) {
                float sum = 0;

                // Calculate membership decrementor
                for (j = 0; j < C; j++) {
                    float ec = Euclid(x[k], v[j], noDim);
                    // When m is about 2 the exponent is 1, so pow is skipped.
                    if (Math.abs(this.m - 2.0) < 0.001f) {
                        cl[j] = 1.0f / ec;
                    } else {
                        // Example for m=2: squared distances 1 and 4 give 1 and 0.25, summing to
                        // 1.25, so the memberships are 0.8 and 0.2.
                        cl[j] = (float) Math.pow((1.0f / ec), exponent);
                    }
                    sum += cl[j];
                }

                // Normalise membership
                for (int i = 0; i < C; i++) {
                    // Each row's first C memberships sum to 1.
                    U[k][i] = cl[i] / sum;
                }
            }
        }

    }

    /**
     * Calculates the 'fuzzy norm' of U-U_old.<br>
     * Corresponding function in 'R':
     * 
     * <pre>
     * rmse_fuzzy &lt;- function( x )
     * {
     * diff &lt;- as.vector(x) - as.vector(x.old)
     * sqrt( sum( diff^2 ) )
     * }
     * </pre>
     * 
     * @return
     */
    float fNorm(float[][] U, float[][] U_Old, int no_data, int C) {
        // Squared differences over the first C columns, accumulated in double.
        double sum = 0;

        for (int i = 0; i < C; i++)
            for (int j = 0; j < no_data; j++) {
                sum += (U[j][i] - U_old[j][i]) * (U[j][i] - U_old[j][i]);
            }
        return (float) Math.sqrt(sum);
    }

    /**
     * Calculates the Frobenius Norm of the two given
     * vectors(x,y).<br>Frobenius Norm = square root of the sum of the squares
     * of the differences of the respective elements of the vectors.
     * 
     * @param x
     * @param y
     * @return
     */
    float fNormVec(float[] x, float[] y, int vector_len) {
        // Unlike Euclid, this takes the square root.
        double sum = 0;

        for (int i = 0; i < vector_len; i++) {
            sum += (x[i] - y[i]) * (x[i] - y[i]);
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * This is the main routine for the implementation of the fuzzy c-means
     * clustering algorithm. Fuzzy C-Means Clustering is based on the
     * determination of one membership level for a given data item and a certain
     * cluster. Descriptively, one cluster can be seen as fuzzy set, with the
     * membership of a given data item to the cluster center being represented
     * by a value between zero and one. Optimization of the membership
     * coefficients is achieved by minimizing by an iterative procedure an
     * objective function, which includes those membership values and the
     * Euclidean distances from each data item to each cluster center weighted
     * by this item's membership level. It is however important to note that the
     * sum of all membership levels of a data item to all cluster centers always
     * sums up to one.
     * 
     */

    public void fuzzyCMeansClustering() {

        // At most 30 iterations; the loop ends earlier once the change in U falls below 1e-5.
        int MAXITER = 30;
        int icount;
        float delta;
        float epsilon = 0.00001f;
        boolean converged = false;
        System.out.println("C=" + C);

        // Memberships are re-randomised on every call, so repeated runs can end in different
        // results.
        initializeU(U, noData, C);
        // Makes the first delta measure the change from the random start.
        vAssign(U, U_old, noData, C);

        icount = 0;
        do {
            icount++;
            // Centers come from the current U, then memberships from the new centers.
            calcCenters(U, noData, C);
            calculateMemberships(U, noData, C);
            delta = fNorm(U, U_old, noData, C);
            System.out.println(icount + " delta=" + delta + " Jm=" + Jm);
            if (delta < epsilon) {
                converged = true;
            }
            if (!converged) {
                vAssign(U, U_old, noData, C);
            }
        } while (converged == false && icount < MAXITER);
    }

    /**
     * Calculates Schwarz's criterion for the current number of clusters.
     * 
     * @param noData
     * @param C
     * @param noDim
     * @return
     */
    protected float calculateSC(int noData, int C, int noDim) {
        // Per cluster: ni is the sum of memberships (unraised), si is the sum of distances from
        // this center to all centers (its own counting 0), and num is the membership-weighted
        // distance of the items.
        float SC = 0;

        for (int i = 0; i < C; i++) {
            float ni = 0;
            for (int k = 0; k < noData; k++) {
                ni += U[k][i];
            }
            float si = 0;
            for (int j = 0; j < C; j++) {
                si += fNormVec(v[i], v[j], noDim);
            }
            float denum = si * ni;
            float num = 0;
            for (int k = 0; k < noData; k++) {
                num += U[k][i] * fNormVec(x[k], v[i], noDim);
            }
            SC += num / denum;
        }

        return SC;
    }

    /**
     * Per-run results of findOptimumCluster. Index 0 holds C=2, index 1 C=3, and so on; no_calc
     * counts the filled entries.
     */
    class Statistics {
        float[] Jms = new float[maxClust];

        float[] ratio = new float[maxClust];

        float[] SC = new float[maxClust];

        float[] SCRatio = new float[maxClust];

        float[] mdist = new float[maxClust];

        int no_calc;

    }

    /**
     * If the optimum number of clusters to configure the fuzzy c-means
     * algorithm is to be estimated automatically, this method should be used.
     * <p>
     * The optimum cluster number is reached when the ratio between
     * fuzzy-product-sum for iteration (i) and for iteration (i+1) is smaller
     * than a certain value.
     * </p>
     * <p>
     * Schwartz criterion gives best choice of c when it has most negative
     * value.
     * </p>
     * 
     */

    public void findOptimumCluster() {

        // If Jm(2)/Jm(3) is below 1.2, C=2 is kept and the loop is skipped.
        float threshold = 1.2f; // ratio threshold for Jm(c=2) / Jm(c=3)
        float safety_th = 0.05f; // safety threshold

        Statistics stat = new Statistics();

        // With c = 2
        C = 2;
        fuzzyCMeansClustering();
        float jm1 = Jm;
        stat.SC[0] = calculateSC(noData, C, noDim);

        // With c = 3
        C = 3;
        fuzzyCMeansClustering();
        float jm2 = Jm;
        stat.SC[1] = calculateSC(noData, C, noDim);

        // Set the number of cluster to be used initially
        C = 4;

        // Float.MIN_VALUE is the smallest positive float, so max starts just above zero.
        float max = Float.MIN_VALUE;

        boolean found = false;
        stat.no_calc = 2;
        stat.Jms[0] = jm1;
        stat.Jms[1] = jm2;
        stat.ratio[0] = 0;
        stat.ratio[1] = 0;
        stat.SCRatio[0] = 0;
        stat.SCRatio[1] = 0;
        if (jm1 / jm2 < threshold) {
            C = 2;
            found = true;
        }
        // Runs C=4 up to maxClust-1, so no_calc stays within the arrays.
        while (!found && C < maxClust) {

            fuzzyCMeansClustering();
            float jm3 = Jm;

            stat.Jms[stat.no_calc] = jm3;

            stat.SC[stat.no_calc] = calculateSC(noData, C, noDim);
            // Ratio of successive Jm decreases. Example: Jm values 10, 6 and 5 give (6-10)/(5-6) =
            // 4.
            float value = (jm2 - jm1) / (jm3 - jm2);
            stat.ratio[stat.no_calc] = value;
            // Needs two earlier SC values, which is why indexes 0 and 1 are filled before the
            // loop. It is only printed.
            stat.SCRatio[stat.no_calc] = Math.abs((stat.SC[stat.no_calc - 1] - stat.SC[stat.no_calc - 2])
                    / (stat.SC[stat.no_calc] - stat.SC[stat.no_calc - 1]));
            // max moves only when value beats it by more than 5%. Example: with max 4, a value of
            // 4.1 leaves max at 4 and the search continues.
            if (max * (1 + safety_th) < value) {
                max = value;
            }
            if (max > value) {
                found = true;
                // The reported count is two below the C whose ratio fell under max.
                C = C - 2;

            } else {
                // case of minima, go further and test next cluster
                C = C + 1;
                // Shifts the three-run window of Jm values.
                jm1 = jm2;
                jm2 = jm3;
            }

            stat.no_calc++;
        }// end of while
        for (int i = 0; i < stat.no_calc; i++) {
            System.out.println(">>Jm[" + (i + 1) + "]=" + stat.Jms[i] + " ratio=" + stat.ratio[i]);
            System.out.println("  SC=" + stat.SC[i] + " SCRatio=" + stat.SCRatio[i]);
        }
        // U, v and Jm still hold the last run, which need not match the reported C.
        System.out.println("Optimum cluster number is " + C);
    }

    /**
     * Method to insert the calculated membership values into the DataSeries
     * object, which is required for the graphical dataset representation.
     * 
     * @param ds
     *            dataset for display
     * @param mode
     *            number of the data dimension to be plotted on the x-axis
     * @param cluster
     *            number of cluster
     */
    public void insertMembershipValues(DataSeries ds, int mode, int cluster) {
        for (int i = 0; i < noData; i++) {
            // Columns at or beyond the last run's C hold values from earlier runs or 0.
            ds.addtoList(i, U[i][cluster], i, mode);
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java FCM <filename>");
            System.exit(1);
        }
        // Plain clustering runs first with C from the properties. The search then overwrites C and
        // all results.
        FCM fcm = new FCM(args[0]);
        fcm.fuzzyCMeansClustering();
        fcm.findOptimumCluster();

    }

}
