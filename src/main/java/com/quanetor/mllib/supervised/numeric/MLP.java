package com.quanetor.mllib.supervised.numeric;

import com.quanetor.mllib.IDataPoint;
import com.quanetor.mllib.supervised.common.DataSeries;
import com.quanetor.mllib.supervised.common.FunType;
import com.quanetor.mllib.supervised.common.GenUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class implements the traditional back-propagation neural network with adaptive learning rate. It can dynamically change learning rate during the learning cycle of the neural network.
 *
 */
public class MLP {
	/**
	 * Weights from input to hidden layer. These also include the threshold weights.
	 *
	 */
    private double[][] Wh; // noInp+1 -> hidden weights including threshold

    /**
     * Weights from hidden to output layer. This include the threshold weights.
     */
    private double[][] Wout; // noHid+1 -> output

    /**
     * Number of nodes in input layer.
     */
    int noInp;

    /**
     * Number of nodes in hidden layer.
     */
    int noHid;

    /**
     * Number of nodes in the output layer.
     */
    int noOut;

    /**
     * Number of training data pattern instances.
     */
    int noData;
    /**
     * Total row count. noData may be lowered to a fraction of it for training, while
     * simulate(boolean) still runs over all rows.
     */
    private int totNoData;

    /**
     * Training input data vector.
     */
    double[][] dinp;

    /**
     * Training output data vector.
     */
    double[][] targ;

    
    private double[] outh;

    /**
     * Output buffer shared by forwardPass and predict; the arrays they return are this same
     * buffer.
     */
    private double[] bout;
    private double[] deltaOut;
    private double[] deltaHid;

    /**
     * The learning rate
     */
    private double etha = 0.5;

    
    /**
     * Squared error of the last forwardPass with calcSE, summed over output nodes.
     */
    private double SE;

    /**
     * Epochs finished in earlier learn calls; they count toward MaxEpoch.
     */
    private int EpochCount = 0;

    private int[] noNodes = {
        0, 0, 0};

    private boolean SHOW_RES = true;

    /**
     * Maximum number of epochs for learning to take place.
     */
    private int MaxEpoch = 20000;

    /**
     * Stopping MSE error. Learning or training will stop if the MSE drops below this value.
     */
    private double errg = 0.01; // stopping mean square error
    /**
     * Lets learn change etha each epoch; set_lr turns it off.
     */
    boolean Adaptive = true;

    /**
     * This flag indicates that learning is finished or not.
     */
    public boolean learningFinished = false;

    /**
     * Current MSE error.
     */
    private double msError = 0.;

    /**
     * Target range found by scaleData, used to map outputs from [.1, .9] back.
     */
    private double[] doutmax = null;

    private double[] doutmin = null;

    /**
     * Per-column input range found by the latest scaleData or scaleInputs.
     */
    private double[] dinmax = null;

    private double[] dinmin = null;

    /**
     * Input scaling range stored by scaleData; scaleInputs does not update it.
     */
    private double a = 0.1, b = 0.9;

    private double[] last = null; /* for NARMAX prediction */

    /**
     * Steps back per component in NARMAX inputs; 0 means NARMAX data was not prepared.
     */
    private int lag = 0;

	private boolean debugEnabled = false;

    /**
     * Instantiates an MLP with specified parameters.
     * 
     * @param noInp number of input nodes
     * @param noHid number of hidden nodes
     * @param noOut number of output nodes
     * @param etha learning rate
     */
    public MLP(int noInp, int noHid, int noOut, double etha) {
        this.noInp = noInp;
        this.noHid = noHid;
        this.noOut = noOut;
        this.etha = etha;
        initialize();
    }

    /**
     * Instantiates an MLP with a filename and parameters.
     * 
     * @param filename file name
     * @param config MLP configuration parameters
     * @throws MLPException MLP exception
     */
    public MLP(String filename, MLPConfig config) throws MLPException {
        // Config is applied before reading the file, so the file header's layer sizes and data
        // count take precedence. initialize comes last because it sizes the arrays from them.
        if (config != null) {
            setMLPparams(config);
        }
        getData(filename);
        initialize();
    }

    /**
     * Instantiates an MLP with specified parameters.
     * 
     * @param config MLP configuration parameters
     * @throws MLPException MLP exception
     */
    public MLP(MLPConfig config) throws MLPException {
        if (config != null) {
            setMLPparams(config);
        }
        initialize();
    }

    /**
     * Instantiates an MLP with input and target output vectors and other parameters.
     * 
     * @param dinp input vector
     * @param targ target output
     * @param config MLP configuration parameters
     * @throws MLPException MLP exception
     */
    public MLP(double[][] dinp, double[][] targ, MLPConfig config) throws MLPException {
        // The arrays are kept by reference, so scaleData rescales the caller's arrays in place.
        this.dinp = dinp;
        this.targ = targ;
        if (config != null) {
            setMLPparams(config);
        }
        // the sizes are the arrays'
        noData = totNoData = dinp.length;
        noInp = dinp[0].length;
        noOut = targ[0].length;
        initialize();
    }
    
    /**
     * A non-null config overrides the NARMAX sizes, etha, Adaptive and noData set before it.
     */
    public MLP( List<IDataPoint> v, int lag, MLPConfig config){
    	prepareForNARMAX( v, lag);
    	etha=0.05;
    	Adaptive=true;
    	if (config != null) {
            setMLPparams(config);
        }
    	initialize();
    }

    /**
     * Config must come first, since getData(fun) sizes its arrays from noInp and noOut.
     */
    public MLP(FunType fun, MLPConfig config) {
    	if (config != null) {
            setMLPparams(config);
        }
        getData(fun); // construct training data
        initialize(); // allocate memory
    }
    
	public void setDebugEnabled(boolean newDebugEnabled) {
		debugEnabled = newDebugEnabled;
	}
	
	public boolean getDebugEnabled() {
		return debugEnabled;
	}


    /**
     * Allocates every buffer from the current sizes, so it must run after noInp, noHid and noOut
     * are set. The extra row in Wh and Wout holds the threshold weights. Calling it again discards
     * the weights and scaling ranges.
     */
    protected void initialize() {
        Wh = new double[noInp + 1][noHid];
        Wout = new double[noHid + 1][noOut];
        outh = new double[noHid]; // hidden ouputs
        bout = new double[noOut]; // output of mlp
        deltaOut = new double[noOut];
        deltaHid = new double[noHid];
        doutmax = new double[noOut];
        doutmin = new double[noOut];
        dinmax = new double[noInp];
        dinmin = new double[noInp];
    }

    /**
     * rel_time is a running sum of the last input column mapped from [a, b] back to [dinmin,
     * dinmax]. With a -1, b 1, dinmin 0 and dinmax 10, a scaled 0 adds 5. bout[0] is the raw
     * sigmoid output, and forwardPass(i) also reads targ for SE.
     */
    public void insertLearnedNARMAX(DataSeries ds, int mode, long pivotTime) {
        double rel_time = 0.0;
        for (int i = 0; i < this.noData; i++) {
            forwardPass(i);
            rel_time += (dinmax[noInp - 1] - dinmin[noInp - 1]) / (b - a) * (dinp[i][noInp - 1] - a) + dinmin[noInp - 1];
            ds.addtoList(rel_time + pivotTime, bout[0], i, mode);
        }
    }

    /**
     * x is the first input column as held in dinp; y is the raw sigmoid output.
     */
    public void insertLearned(DataSeries ds, int mode) {
        for (int i = 0; i < this.noData; i++) {
            forwardPass(i);
            ds.addtoList(dinp[i][0], bout[0], i, mode);
        }
    }

    /**
     * Uses the same time mapping as insertLearnedNARMAX, paired with the target instead of the
     * output.
     */
    public void insertActualNARMAX(DataSeries ds, int mode, long pivotTime) {
        double rel_time = 0.0;
        for (int i = 0; i < this.noData; i++) {
            {
                rel_time += (dinmax[noInp - 1] - dinmin[noInp - 1]) / (b - a) * (dinp[i][noInp - 1] - a) + dinmin[noInp - 1];
                ds.addtoList(rel_time + pivotTime, targ[i][0], i, mode);
            }
        }
    }

    public void insertActual(DataSeries ds, int mode) {
        for (int i = 0; i < this.noData; i++) {
            ds.addtoList(dinp[i][0], targ[i][0], i, mode);
        }
    }

    protected double[][] getWh() {
        return Wh;
    }

    protected double[][] getWout() {
        return Wout;
    }

    int[] getnoNodes() {
        noNodes[0] = noInp;
        noNodes[1] = noHid;
        noNodes[2] = noOut;
        return noNodes;
    }

    // works for a single input pattern
    /**
     * Returns the computation of the MLP for a given input vector based on current set of weights.
     * 
     * @param anInpPattern input instance vector
     * @return the MLP's output vector
     */
    protected double[] forwardPass(double[] anInpPattern) {
        // Returns null when the pattern length differs from noInp. The pattern is used as given,
        // with no input scaling.
        if (anInpPattern.length != noInp) {
            return null;
        }
        // forward pass

        // hidden nodes
        for (int i = 0; i < noHid; i++) {
            outh[i] = 0.;
            // Wh is indexed [input][hidden]; row noInp holds the thresholds, which see a constant
            // input of 1.
            for (int j = 0; j < noInp; j++) {
                outh[i] += Wh[j][i] * anInpPattern[j];
            }
            outh[i] += Wh[noInp][i]; // w/ threshold
            outh[i] = 1. / (1. + Math.exp(-outh[i])); // sigmoid

        }

        // output nodes
        for (int i = 0; i < noOut; i++) {
            bout[i] = 0.;
            for (int j = 0; j < noHid; j++) {
                bout[i] += Wout[j][i] * outh[j];
            }
            bout[i] += Wout[noHid][i]; // w/ threshold
            bout[i] = 1. / (1. + Math.exp(-bout[i])); // sigmoid
        }

        // Unlike forwardPass(int), this maps outputs in place from [.1, .9] back to the target
        // range, so the shared bout buffer then holds unscaled values. With doutmin 0, doutmax 100
        // and a sigmoid output of .5: 0 + .4 * 100 / .8 = 50.
        // Without a target range (scaleData did not run) the outputs stay as they are.
        for (int i = 0; i < noOut; i++) {
            if (doutmax[i] != doutmin[i])
                bout[i] = doutmin[i] + (bout[i] - .1) * (doutmax[i] - doutmin[i]) / (.9 - .1);
        }
        return bout;
    }

    protected void forwardPass(int no) {
        forwardPass(no, true);
    }

    /**
     * Leaves bout as raw sigmoid values, in the same scaled space as targ. SE is overwritten, not
     * summed. With calcSE false, targ is not read, so rows without targets can be passed.
     */
    protected void forwardPass(int no, boolean calcSE) {
        // hidden nodes
        for (int i = 0; i < noHid; i++) {
            outh[i] = 0.;
            for (int j = 0; j < noInp; j++) {
                outh[i] += Wh[j][i] * dinp[no][j];
            }
            outh[i] += Wh[noInp][i]; // w/ threshold
            outh[i] = 1. / (1. + Math.exp(-outh[i])); // sigmoid
        }

        // output nodes
        for (int i = 0; i < noOut; i++) {
            bout[i] = 0.;
            for (int j = 0; j < noHid; j++) {
                bout[i] += Wout[j][i] * outh[j];
            }
            bout[i] += Wout[noHid][i]; // w/ threshold
            bout[i] = 1. / (1. + Math.exp(-bout[i])); // sigmoid
        }

        if (calcSE) {
            // calculate square error
            SE = 0.;
            for (int i = 0; i < noOut; i++) {
                SE += calcSE(bout[i], targ[no][i]);
            }
        }
    }

    /**
     * Must follow forwardPass(no) for the same row, since the deltas use the outh and bout it
     * left. bout is the raw sigmoid here, so bout * (1 - bout) is its derivative. Both deltas are
     * computed before any weight changes, so the hidden deltas see the old Wout.
     */
    protected void backProp(int no) {
        // output -> hidden -> input

        // output layer
        for (int i = 0; i < noOut; i++) {
            deltaOut[i] = bout[i] * (1. - bout[i]) * (targ[no][i] - bout[i]);
        }

        // hidden layer
        for (int i = 0; i < noHid; i++) {
            double sum = 0.0;
            for (int j = 0; j < noOut; j++) {
                sum += Wout[i][j] * deltaOut[j];
            }

            deltaHid[i] = (outh[i] * (1. - outh[i])) * sum;
        }

        // adjust weights
        // from hidden to output layer
        for (int i = 0; i < noHid; i++) {
            for (int j = 0; j < noOut; j++) {
                Wout[i][j] = Wout[i][j] + etha * deltaOut[j] * outh[i];
            }
        }

        // Threshold rows see a constant input of 1, so their step is just etha times the delta.
        for (int j = 0; j < noOut; j++) {
            Wout[noHid][j] = Wout[noHid][j] + etha * deltaOut[j];
        }

        // from input to hidden layer
        for (int i = 0; i < noInp; i++) {
            for (int j = 0; j < noHid; j++) {
                Wh[i][j] = Wh[i][j] + etha * deltaHid[j] * dinp[no][i];
            }
        }

        for (int j = 0; j < noHid; j++) {
            Wh[noInp][j] = Wh[noInp][j] + etha * deltaHid[j];
        }
    }

    void prtd(double x) {
        System.out.print(x + " ");
    }

    void prts(String s) {
        System.out.print(s);
    }

    /**
     * Simple Stats object used for MLP stats
     *   
     */
    public static class Stats {
        int noCorrect;

        int noIncorrect;

        double threshold;

        int results[];

        int count = 0;

        public Stats(double threshold, int size) {
            this.threshold = threshold;
            results = new int[size];
        }

        /**
         * Only single-output vectors are recorded, as 1 at or above .5 and 0 below, one slot a
         * call.
         */
        public void collectResults(double[] outVec) {
            if (outVec.length == 1) {
                if (outVec[0] >= .5) {
                    results[count] = 1;
                } else {
                    results[count] = 0;
                }
            }
            count++;
        }

        /**
         * Collects statistics from output and target vectors.
         * 
         * @param outVec output vector
         * @param targetVec target vector
         */
        public void collectStatistics(double[] outVec, double targetVec[]) {
            // An instance counts as correct only if every component is within threshold of the
            // target. results needs one slot per call.
            double diff;
            boolean correct = true;
            for (int i = 0; i < outVec.length; i++) {
                diff = Math.abs(outVec[i] - targetVec[i]);
                if (diff > threshold) {
                    correct = false;
                    break;
                }
            }
            if (outVec.length == 1) {
                if (outVec[0] >= .5) {
                    results[count] = 1;
                } else {
                    results[count] = 0;
                }
            }
            if (correct) {
                noCorrect++;
            } else {
                noIncorrect++;
            }
            count++;
        }

        /**
         * Displays stats.
         */
        public void showStats() {
            // With no collected instances the ratio is 0/0, which prints NaN.
            System.out.println("noCorrect=" + noCorrect + " noIncorrect=" + noIncorrect + " % correct=" + ((double) noCorrect / (noCorrect + noIncorrect)) * 100.);
        }

        public int[] getResults() {
            return results;
        }
    }

    /**
     * Performs simulation on the whole training data instances.
     * 
     * @param scaleBack if <code>true</code> then output vector is scaled to the original data range
     */
    public void simulate(boolean scaleBack) {
        simulate(scaleBack, null);
    }

    /**
     * Performs simulation on the whole training data instances.
     * 
     * @param scaleBack if <code>true</code> then output vector is scaled to the original data range
     * @param stats collects statistics if this parameter is not <code>null</code>
     */
    public void simulate(boolean scaleBack, Stats stats) {
        // Runs over all totNoData rows, including those past a split_data or setFraction cut.
        // Writes MLP.csv in the working directory, replacing it. Rows are written only when
        // scaleBack is true, as outputs then targets, comma separated. An IOException is only
        // printed.
        double x;
        System.out.println("Simulation Results:");
        PrintWriter pw = null;
        int ndat = this.totNoData;
        try {
            pw = new PrintWriter(new FileWriter("MLP.csv"));
            for (int i = 0; i < ndat; i++) { // iterate through all data pattern instances
                forwardPass(i);
                System.out.print(i + 1 + ") ");
                if (scaleBack) {
                    double scaledOut[] = null;
                    double scaledTarget[] = null;
                    if (stats != null) {
                        scaledOut = new double[noOut];
                        scaledTarget = new double[noOut];
                    }
                    for (int j = 0; j < noOut; j++) {
                        // Inverse of the target scaling in scaleData: bout .1 gives doutmin, and
                        // .9 gives doutmax.
                        x = (bout[j] - .1) / .8 * (doutmax[j] - doutmin[j]) + doutmin[j];
                        pw.print(x + ",");
                        prtd(x);
                        prts("\n");
                        if (stats != null) {
                            scaledOut[j] = x;
                        }
                    }
                    prts("target: ");
                    for (int j = 0; j < noOut; j++) {
                        x = (targ[i][j] - .1) / .8 * (doutmax[j] - doutmin[j]) + doutmin[j];
                        prtd(x);
                        prts("\n");
                        pw.print(x);
                        if (j != noOut - 1) {
                            pw.print(',');
                        }
                        if (stats != null) {
                            scaledTarget[j] = x;
                        }
                    }
                    pw.println();
                    if (stats != null) {
                        // collect statistics by comparing scaledOut and scaledTarget arrays
                        stats.collectStatistics(scaledOut, scaledTarget);
                    }

                } else {
                    for (int j = 0; j < noOut; j++) {
                        prtd(bout[j]);
                    }
                    prts("\n");
                    prts("target: ");
                    for (int j = 0; j < noOut; j++) {
                        prtd(targ[i][j]);
                    }
                    prts("\n");
                    if (stats != null) {
                        // Without scaling back, stats compares values in the scaled target space,
                        // so its threshold is in those units.
                        stats.collectStatistics(bout, targ[i]);
                    }
                }
            }
        } catch (IOException iox) {
            iox.printStackTrace();
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Replaces dinp and totNoData with testData, so the training inputs are no longer held
     * afterwards. Test rows are not scaled here, and no error is computed.
     */
    public void simulate(Stats stats, double[][] testData) {
        int i, ndat = this.totNoData = testData.length;

        dinp = testData;

        for (i = 0; i < ndat; i++) { // iterate through all data pattern instances
            forwardPass(i, false);

            if (stats != null) {
                stats.collectResults(bout);
            }

        }
    }

    /**
     * Simulates MLP on a single instance of test data. 
     * 
     * @param testInstance single instance of test data
     * @param scaleInputs if <code>true</code> then scaling is done on the input instance vector
     * @return output vector of the network
     */
    public double[] predict(double[] testInstance, boolean scaleInputs) {
        // Replaces dinp with a single-row copy of the instance. Returns the shared bout buffer as
        // raw sigmoid outputs, not mapped back to the target range; the next forward pass
        // overwrites it.
        totNoData = 1;
        dinp = new double[1][testInstance.length];
        System.arraycopy(testInstance, 0, dinp[0], 0, testInstance.length);
        if (scaleInputs) {
            // mapped with the input ranges that scaleData stored, as the training rows were
            for (int i = 0; i < noInp; i++) {
                double denum = dinmax[i] - dinmin[i];
                dinp[0][i] = (denum != 0) ? (b - a) * (dinp[0][i] - dinmin[i]) / denum + a : a;
            }
        }

        forwardPass(0, false);
        return bout;
    }

    /**
     * Inputs go to [-1, 1]; targets always go to [.1, .9].
     */
    public void scaleData() {
        scaleData(-1, 1);
    }

    // use this for scaling test data
    public void scaleInputs(double a, double b) {

        // Unlike scaleData, this does not store a and b in the fields. It replaces dinmin/dinmax
        // with the range of the current rows.
        for (int i = 0; i < noInp; i++) { // initialize
            dinmax[i] = dinp[0][i];
            dinmin[i] = dinp[0][i];
        }
        // find min max values
        for (int i = 0; i < noInp; i++) { // for all input variables
            // find min max values
            for (int j = 0; j < noData; j++) {
                if (dinp[j][i] < dinmin[i]) {
                    dinmin[i] = dinp[j][i];
                }
                if (dinp[j][i] > dinmax[i]) {
                    dinmax[i] = dinp[j][i];
                }
            }
        }
        // scale input data into [a b]
        for (int i = 0; i < noInp; i++) { // for all input variables
            for (int j = 0; j < noData; j++) {
                double denum = dinmax[i] - dinmin[i];
                if (denum != 0) {
                    dinp[j][i] = (b - a) * (dinp[j][i] - dinmin[i]) / denum + a;
                } else {
                    dinp[j][i] = a;
                }
            }
        }
    }

    /**
     * Targets are mapped to [.1, .9] and inputs to [a, b], using the min and max of the first
     * noData rows (the training rows); all totNoData rows are mapped with them. Running it again
     * resets doutmin/doutmax to .1/.9 and dinmin/dinmax to a/b, so the original ranges used to
     * scale outputs back are lost: run it once.
     */
    public void scaleData(double a, double b) {
        this.a = a;
        this.b = b;

        for (int i = 0; i < noOut; i++) { // initialize
            doutmax[i] = targ[0][i];
            doutmin[i] = targ[0][i];
        }

        for (int i = 0; i < noOut; i++) {
            // find min max values
            for (int j = 0; j < noData; j++) {
                if (targ[j][i] < doutmin[i]) {
                    doutmin[i] = targ[j][i];
                }
                if (targ[j][i] > doutmax[i]) {
                    doutmax[i] = targ[j][i];
                }
            }
        }
        // scale target data into range [.1 .9]
        for (int i = 0; i < noOut; i++) {
            for (int j = 0; j < totNoData; j++) {
                // With a target column ranging from 0 to 10, the value 5 becomes .8 * 5 / 10 + .1
                // = .5.
                targ[j][i] = (.9 - .1) * (targ[j][i] - doutmin[i]) /
                    (doutmax[i] - doutmin[i]) + .1;
            }
        }

        for (int i = 0; i < noInp; i++) { // initialize
            dinmax[i] = dinp[0][i];
            dinmin[i] = dinp[0][i];
        }
        // find min max values
        for (int i = 0; i < noInp; i++) { // for all input variables
            // find min max values
            for (int j = 0; j < noData; j++) {
                if (dinp[j][i] < dinmin[i]) {
                    dinmin[i] = dinp[j][i];
                }
                if (dinp[j][i] > dinmax[i]) {
                    dinmax[i] = dinp[j][i];
                }
            }
        }
        // scale input data into [a b]
        for (int i = 0; i < noInp; i++) { // for all input variables
            for (int j = 0; j < totNoData; j++) {
                double denum = dinmax[i] - dinmin[i];
                if (denum != 0) {
                    // With a = -1, b = 1 and a column ranging from 2 to 6, the value 3 becomes 2 *
                    // 1 / 4 - 1 = -0.5. A constant column is set to a.
                    dinp[j][i] = (b - a) * (dinp[j][i] - dinmin[i]) / denum + a;
                } else {
                    dinp[j][i] = a;
                }
            }
        }
    }

    double randInterval(double low, double upp) {
        return (upp - low) * Math.random() + low;
    }

    /**
     * Connection weights start uniform in [-1, 1), threshold weights in [0, 1).
     */
    public void initWeights() {
        // initialize weights
        // w0 -> hidden (theta)

        for (int i = 0; i < noInp; i++) {
            for (int j = 0; j < noHid; j++) {
                Wh[i][j] = randInterval(-1, 1);
            }
        }

        for (int j = 0; j < noHid; j++) {
            Wh[noInp][j] = Math.random();
        }

        // hidden -> output (theta)

        for (int i = 0; i < noHid; i++) {
            for (int j = 0; j < noOut; j++) {
                Wout[i][j] = randInterval(-1, 1);
            }
        }

        for (int j = 0; j < noOut; j++) {
            Wout[noHid][j] = Math.random();
        }
    }

    public void showWeights() {
        
        if (debugEnabled) {
            System.out.println("noInp=" + noInp + " noHid=" + noHid + "  noOut=" + noOut);
        }
        for (int i = 0; i < noHid; i++) {
            for (int j = 0; j < noInp; j++) {
                prtd(Wh[j][i]);
            }
            prts("\n");
        }
        for (int i = 0; i < noHid; i++) {
            prtd(Wh[noInp][i]);
        }
        prts("\n");
        for (int i = 0; i < noOut; i++) {
            for (int j = 0; j < noHid; j++) {
                prtd(Wout[j][i]);
            }
            prts("\n");
        }
        for (int i = 0; i < noOut; i++) {
            prtd(Wout[noHid][i]);
        }
        prts("\n");
    }

    /**
     * Layout, one line each: 'noInp noHid noOut'; then per hidden node its noInp weights; then the
     * hidden thresholds; then per output node its noHid weights; then the output thresholds.
     * readWeights expects exactly this. An IOException is only printed.
     */
    public void saveWeights(String filename) {
        PrintWriter out = null;
        try {
            // Create the output stream
            out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));

            out.println(noInp + " " + noHid + " " + noOut);
            for (int i = 0; i < noHid; i++) {
                for (int j = 0; j < noInp; j++) {
                    out.print(Wh[j][i] + " ");
                }
                out.print("\n");
            }
            for (int i = 0; i < noHid; i++) {
                out.print(Wh[noInp][i] + " ");
            }
            out.print("\n");
            for (int i = 0; i < noOut; i++) {
                for (int j = 0; j < noHid; j++) {
                    out.print(Wout[j][i] + " ");
                }
                out.print("\n");
            }

            for (int i = 0; i < noOut; i++) {
                out.print(Wout[noHid][i] + " ");
            }
            out.print("\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    // this value is passed to the learn() and the Excecutive can regulate it using learn()
    // method
    public void setEpochCount(int val) {
        EpochCount = val;
    }

    public int getEpochCount() {
        return EpochCount;
    }

    public double getMSError() {
        return msError;
    }

    // a high value of noEpoch will help no of division after multiplication to
    // be more
    // this will surely affect the learning process
    public void learn(int noEpoch, DataSeries ds) {
        // Weights change after every instance. The error compared with errg is the sum of SE over
        // all noData rows and outputs, not divided by noData. The method returns early, without
        // adding to EpochCount, once that sum drops below errg or MaxEpoch total epochs are
        // reached.
        int i, iter;
        // The rate shrinks by dm when the error exceeds er times the reference TSE, unless the new
        // rate would fall below xlb. Otherwise it grows by dim while the new rate stays at most
        // ub. With etha .5, an error above 1.08 * TSE gives .35.
        double DMSE, ub = 1.2, xlb = 0.01, er = 1.08, dm = 0.7, dim = 1.2, TSE = 0.;
        boolean reduced = false;

        // Once the flag is set, later calls return at once unless the public flag is cleared.
        if (learningFinished) {
            return;
        }
        if (debugEnabled) {
            System.out.println("noInp=" + noInp + " noHid=" + noHid + " noOut=" + noOut + " noData=" + noData);
        }

        for (iter = 0; iter < noEpoch; iter++) { // Outer Cycle - Epoch
                                                    // Cycle
            for (i = 0; i < noData; i++) { // Inner Cycle - Iterate over
                                            // Training Data
                forwardPass(i);
                backProp(i);
            }
            // This second pass re-evaluates every row with the weights as they stand after the
            // epoch.
            DMSE = 0.0;
            SE = 0.;
            for (i = 0; i < noData; i++) { // Iterate over Training Data for
                                            // checking the MSE
                forwardPass(i);
                if (debugEnabled) {
                    System.out.println("for training instance " + (i + 1) + " SE=" + SE);
                }
                DMSE += SE;
            }
            if (DMSE < errg) { // learning completed
                if (debugEnabled) {
                    System.out.println("Learning completed");
                    System.out.println("no of epochs=" + (EpochCount + iter + 1) + " MSE=" + DMSE + " learning rate=" + etha);
                }
                learningFinished = true;
            }
            if (Adaptive) {
                // The reference error TSE starts at the first epoch's error.
                if (iter == 0) {
                    TSE = DMSE;
                }
                double x = dm * etha, y = TSE * er, z = dim * etha;
                // if next etha is too small we dont want changes in it
                if ((x >= xlb) && (DMSE > y)) {
                    etha = etha * dm;
                } else // put a limit to biggest value of etha
                if ((z <= ub) && (DMSE < (TSE))) {
                    etha = etha * dim;
                }
                // refresh the reference error every 10 iterations
                if ((iter % 10) == 0) {
                    // TSE is refreshed on iterations 0, 10, 20 and so on, after the comparison
                    // above.
                    TSE = DMSE;
                }
            }
            // Halves etha once per call when past 60% of noEpoch; with noEpoch 1000 that happens
            // at iter 601.
            if (!reduced && (((double) iter / noEpoch) > 0.6)) {
                etha = etha / 2.0;
                reduced = true;
            }

            msError = DMSE;
            
            if (SHOW_RES && (iter % 20) == 0) {
                System.out.println("no of epochs=" + (EpochCount + iter) + " MSE=" + DMSE + " learning rate=" + etha);
            }

            // Records the very first epoch at x = 0, then every fifth epoch at x = EpochCount +
            // iter + 1.
            if ((iter + EpochCount) == 0) {
                ds.addtoList(EpochCount + iter, DMSE, EpochCount + iter, 1);
            }
            if (((iter + 1) % 5) == 0) {
                ds.addtoList(EpochCount + iter + 1, DMSE, EpochCount + iter, 1);
            }
            if (learningFinished) {
                return;
            }
            // No of epochs exceeds the MaxEpoch limit, we must break out of it
            if ((iter + EpochCount + 1) >= MaxEpoch) {
                // MaxEpoch bounds the epochs of all calls together, counted through EpochCount.
                learningFinished = true;
                return;
            }
        }
        // Reached only when all noEpoch epochs ran.
        EpochCount += noEpoch;
    }

    private double calcSE(double x, double y) {
        return (x - y) * (x - y);
    }

    /**
     * Samples 41 points from -PI to PI in steps of PI/20. Every input column gets x, and every
     * output column gets fun.generator(x).
     */
    void getData(FunType fun) {
        int i, j, noInterval;
        double x = -Math.PI;
        noInterval = 40;
        totNoData = noData = noInterval + 1;
        dinp = new double[noData][noInp];
        targ = new double[noData][noOut];
        double delta = 2. * Math.PI / noInterval;

        for (i = 0; i < noData; i++) {
            for (j = 0; j < noInp; j++) {
                dinp[i][j] = x;
            }
            for (j = 0; j < noOut; j++) {
                targ[i][j] = fun.generator(x);
            }
            x += delta;
        }
    }

    /**
     * Expects a header of noinp, nohid and noout lines, each as 'name value' or 'name=value' in
     * any case, then pairs of lines holding input values and output values. Any other header name
     * throws MLPException. Resets noData and totNoData to the number of pairs read.
     */
    protected void getData( String filename ) throws MLPException {
        BufferedReader in = null;
        try {
            in = new BufferedReader( new FileReader( filename ) );
            String line = null;

            List<double[]> inputDataList = new LinkedList<double[]>();
            List<double[]> outputDataList = new LinkedList<double[]>();
            /*
             * prepare a N x (noInp) vector of input data
             */
            // [0] first read the number of input, hidden and output nodes
            boolean first = true;
            StringTokenizer st = null;
            int checkCount = 0;
            while ( (line = in.readLine()) != null ) {
                line = line.trim();
                if ( line.length() == 0 ) continue;
                if ( !first ) { // the first lines of the file are conditioned to contain the problem parameters
                    break;
                }
                st = new StringTokenizer( line, " \t=" );
                String name = st.nextToken();
                if ( name.equalsIgnoreCase( "noinp" ) ) {
                    noInp = Integer.parseInt( st.nextToken() );
                    checkCount++;
                } else if ( name.equalsIgnoreCase( "nohid" ) ) {
                    noHid = Integer.parseInt( st.nextToken() );
                    checkCount++;
                } else if ( name.equalsIgnoreCase( "noout" ) ) {
                    noOut = Integer.parseInt( st.nextToken() );
                    checkCount++;
                } else {
                    throw new MLPException( "Encountered an unexpected token : '" + name + "'" );
                }
                // The header ends once three names were read and all sizes are positive. If the
                // file ends first, no data is read and noData becomes 0.
                if ( checkCount == 3 && noInp > 0 && noOut > 0 && noHid > 0 ) {
                    first = false;
                    // Read training data instances
                    System.out.println("noData=" + noData + " noInp=" + noInp + " noOut=" + noOut + " noHid=" + noHid);
                    break;
                }
            }
        

            while ( (line = in.readLine()) != null ) {
                line = line.trim();
                if ( line.length() == 0 ) continue;
                // [2] Read input instance data
                double trainInput[] = parseDataInstance( line, " \t\n", noInp );
                // The output line must directly follow its input line; a blank line there fails
                // the field count.
                line = in.readLine(); // read training output data instance from next line
                double trainOutput[] = parseDataInstance( line, " \t\n", noOut );
                inputDataList.add( trainInput );
                outputDataList.add( trainOutput );

            }

            // Transfer all data from List to double[][]

            this.noData = inputDataList.size();
            this.totNoData = noData;
            dinp = new double[noData][noInp]; // No. of Data Instances x No. of dimensions
            targ = new double[noData][noOut];
            //  training input and output data
            int i = 0;
            Iterator<double[]> iter = inputDataList.iterator();
            while ( iter.hasNext() ) {
                double vector[] = iter.next();
                for ( int j = 0; j < vector.length; j++ ) {
                    dinp[i][j] = vector[j];
                }
                i++;
            }
            inputDataList = null; // no longer needed
            i = 0;
            Iterator<double[]> iter1 = outputDataList.iterator();
            while ( iter1.hasNext() ) {
                double vector[] = iter1.next();
                for ( int j = 0; j < vector.length; j++ ) {
                    targ[i][j] = vector[j];
                }
                i++;
            }

        } catch ( IOException e ) {
            e.printStackTrace();
            throw new MLPException( e.getMessage() );
        } finally {
            if ( in != null ) {
                try {
                    in.close();
                } catch ( Exception ex ) {
                }
            }
        }
    }

    /**
     * Throws MLPException unless the line has exactly noFields tokens. An unparsable number gives
     * NumberFormatException, which getData does not catch.
     */
    protected double[] parseDataInstance( String line, String delim, int noFields ) throws MLPException {
        System.out.println(">> line:"+line);
    	StringTokenizer stok = new StringTokenizer( line, delim );
        if ( stok.countTokens() != noFields )
            throw new MLPException( noFields + " fields expected found " + stok.countTokens() );
        double vector[] = new double[noFields];
        int i = 0;
        while ( stok.hasMoreTokens() ) {
            vector[i++] = Double.parseDouble( stok.nextToken() );
        }
        return vector;
    }

    /**
     * 
     * @param in input stream reader
     * @param errMsg error message to be reported if expected input is not present
     * @return string tokenizer wrapper on the line read from the input stream.
     * @throws Exception
     */
    private StringTokenizer getLineTokens( BufferedReader in, String errMsg ) throws Exception {
        // End of input gives MLPException with errMsg; the line is split on whitespace.
        String line = in.readLine();
        if ( line == null ) {
            throw new MLPException( errMsg );
        }
        return new StringTokenizer( line );
    }

    /**
     * Sets the layer sizes from the file header but writes into the arrays allocated by
     * initialize, so the sizes must fit them. Other exceptions are wrapped in MLPException with
     * the original as cause.
     */
    public void readWeights( String filename ) throws MLPException {

        // 	read the weight matrices from weights file
        BufferedReader in = null;
        try {
            in = new BufferedReader( new FileReader( filename ) );
            String errMsg = "Not a proper weights file!:" + filename;
            StringTokenizer st = null;

            // read number of nodes for each layer
            st = getLineTokens( in, errMsg );

            noInp = Integer.parseInt( st.nextToken() );
            noHid = Integer.parseInt( st.nextToken() );
            noOut = Integer.parseInt( st.nextToken() );

            // read input->hid weights
            for ( int i = 0; i < noHid; i++ ) {
                st = getLineTokens( in, errMsg );
                for ( int j = 0; j < noInp; j++ ) {
                    Wh[j][i] = Double.parseDouble( st.nextToken() );
                }
            }
            // read input -> hid theta weights
            st = getLineTokens( in, errMsg );
            for ( int i = 0; i < noHid; i++ ) {
                Wh[noInp][i] = Double.parseDouble( st.nextToken() );
            }
            // read hid -> out weights
            for ( int i = 0; i < noOut; i++ ) {
                st = getLineTokens( in, errMsg );
                for ( int j = 0; j < noHid; j++ ) {
                    Wout[j][i] = Double.parseDouble( st.nextToken() );
                }
            }
            // read hid -> out theta weights
            st = getLineTokens( in, errMsg );
            for ( int i = 0; i < noOut; i++ ) {
                Wout[noHid][i] = Double.parseDouble( st.nextToken() );
            }
        } catch ( Exception x ) {
            if ( x instanceof MLPException ) throw (MLPException) x;
            MLPException mx = new MLPException( x.getMessage() );
            mx.initCause( x ); // keep the original exception as cause
            throw mx;
        } finally {
            if ( in != null )
                try {
                    in.close();
                } catch ( Exception ex ) {
                }
        }
    }

    // Note we use dinp[..][length-1] as the input for NARMAX time series prediction,
    // it has to be scaled correctly or else prediction will go bully
    // note that each element at the dimension noInp-1 has it's time at noInp
    // everywhere else is a lag

    public void prepareForNARMAX( List<IDataPoint> dtv, int lag) {
        // Does nothing when lag is 0. Each point's toArray() must give at least two values: [0] is
        // the series value used as target, [1] its time. More than lag points are needed; exactly
        // lag gives no rows.
        if ( lag == 0 )
            return;
        this.noInp = 2;
        this.noOut = 1;
        this.noHid = 6;
        this.lag = lag;
        // The final point of the series, from which predict() builds the next input.
        this.last = dtv.get( dtv.size() - 1 ).toArray();
        int size = dtv.size();
        this.totNoData = this.noData = size - lag;
        // Column k + m * lag holds component m of the point k + 1 steps back, and column 2 * lag
        // holds the current point's time. With lag 3, columns 0-2 are the values at i-1..i-3, 3-5
        // their times, and 6 the time at i.
        this.dinp = new double[size - lag][noInp * lag + 1];
        this.targ = new double[size - lag][noOut];
        for ( int i = lag; i < size; i++ ) {
            IDataPoint dp1 = dtv.get( i );
            this.targ[i - lag][0] = dp1.toArray()[0];

            double[] inps = null;
            for ( int k = 0; k < lag; k++ ) {
                IDataPoint dp = dtv.get( i - k - 1 );
                inps = dp.toArray();
                for ( int m = 0; m < this.noInp; m++ ) {
                    this.dinp[i - lag][k + m * lag] = inps[m];
                }
            }
            this.dinp[i - lag][this.noInp * lag] = dtv.get( i ).toArray()[1];
        }
        // Set only after the loop, which relies on noInp being the 2 components per point. The
        // forward pass then reads only columns below 2 * lag.
        this.noInp = lag * this.noInp;
    }

    /**
     * Requires lag > 0, since noInp / lag is integer division and throws ArithmeticException on
     * zero. The next input puts last's components in each block's first slot and shifts the last
     * training row's lagged values one slot on. Returns the forecast in the series' units, or 0 if
     * the forward pass rejects the input.
     */
    public float predict() {
        int j;
        double o[] = null;
        double[] dp = new double[this.noInp];
        int noDim = this.noInp / this.lag;
        for ( j = 0; j < noDim; j++ ) {
            // scaled as the training rows were, when scaleData ran
            int c = j * this.lag;
            double denum = dinmax[c] - dinmin[c];
            dp[c] = ( denum != 0 ) ? ( b - a ) * ( this.last[j] - dinmin[c] ) / denum + a : this.last[j];
        }
        for ( j = 0; j < noDim; j++ ) {
            for ( int i = 1; i < lag; i++ ) {
                dp[j * lag + i] = dinp[noData - 1][j * lag + i - 1];
            }
        }
        o = forwardPass( dp );
        return (o != null) ? (float) o[0] : 0f;
    }

    /**
     * Overwrites the layer sizes, so it must run before initialize. totNoData mirrors the
     * configured noData.
     */
    void setMLPparams(MLPConfig config) {
        this.MaxEpoch = config.getMaxEpochs();
        this.etha = config.getLearningRate();
        this.errg = config.getStoppingMSE();
        this.noHid = config.getNoHidden();
        this.noInp = config.getNoInp();
        this.noOut = config.getNoOut();
        this.Adaptive = config.getAdaptive();
        this.noData = config.getNoData(); // this may be tentative
        totNoData = noData;
    }

    private String helpMessage() {
        StringBuffer buf = new StringBuffer( 255 );
        buf.append( "Commands: \n\tread_weights - read weights from MLP.wgt\n" );
        buf.append( "\tsave_weights - save weights to MLP.wgt\n" );
        buf.append( "\tlearn [<no-epochs>]- start MLP training.\n" );
        buf.append( "\tsimulate - \n" );
        buf.append( "\tset_lr <etha> - \n" );
        buf.append( "\tsplit_data <training-fraction> - \n" );
        buf.append( "\tquit - exits application.\n" );

        return buf.toString();
    }

    /**
     * Trains on the first fraction of totNoData rows, truncated: 0.75 of 41 gives 30. Values at or
     * below 0 are ignored.
     */
    public void setFraction(double fraction) {
        if (fraction > 0) {
            this.noData = (int) (fraction * totNoData);
        }

    }

    static final String QUIT = "quit";

    static final String READ_WEIGHTS = "read_weights";

    static final String SAVE_WEIGHTS = "save_weights";

    static final String LEARN = "learn";

    static final String SIMULATE = "simulate";

    static final String SET_LR = "set_lr";

    static final String ADAPTIVE = "adaptive";

    static final String SPLIT_DATA = "split_data";

    static final String HELP = "help";

    /**
     * Reads commands from standard input until quit or end of input. Only IOException is caught,
     * and it exits with status 1. A blank line has no first token, so nextToken throws and ends
     * the loop.
     */
    public void executive( DataSeries ds) throws Exception {

        BufferedReader in = null;
        try {
            in = new BufferedReader( new InputStreamReader( System.in ) );
            String line = null;
            boolean loadWeights = false;
            for ( ;; ) {
                // Command parsing goes here
                System.out.print( "MLP>" );
                line = in.readLine();
                if ( line == null || QUIT.equals( line ) )
                    break;
                StringTokenizer stok = new StringTokenizer( line );
                if ( !stok.hasMoreTokens() )
                    continue;
                String tok = stok.nextToken();
                if ( tok.equals( LEARN ) ) {
                    // The first learn without loaded weights initialises the weights and scales the
                    // data; later ones go on from there.
                    if ( !loadWeights ){
                        initWeights();
                        scaleData();
                        loadWeights = true;
                    }
                    // The epoch count is read only when exactly one argument follows; otherwise
                    // 1000 is used.
                    int maxEpochs = ( stok.countTokens() == 1 )? GenUtils.getInt( stok.nextToken(), 1000 ) : 1000;
                    this.learn( maxEpochs, ds );
                } else if ( tok.equals( SIMULATE ) ) {
                    this.simulate( true );
                } else if ( tok.equals( SAVE_WEIGHTS ) ) {
                    this.saveWeights( "MLP.wgt" );
                    System.out.println( "\nWeights saved to MLP.wgt!" );
                } else if ( tok.equals( READ_WEIGHTS ) ) {
                    this.readWeights( "MLP.wgt" );
                    if ( !loadWeights )
                        this.scaleData();
                    loadWeights = true;
                    System.out.println( "Weights loaded from MLP.wgt!" );
                } else if ( tok.equals( SET_LR ) ) {
                    // A fixed rate disables adaptation until the adaptive command.
                    this.Adaptive = false;
                    double lrate = ( stok.countTokens() == 1 ) ? GenUtils.getDouble( stok.nextToken(), .01 ) : .01;
                    this.etha = lrate;
                    System.out.println( "Current learning rate is now :" + this.etha );
                } else if (tok.equals( ADAPTIVE ) ){
                	this.Adaptive = true;
                    System.out.println( "Adaptive learning activated!" );
                }else if (tok.equals( HELP ) ) {
                	System.out.println( helpMessage() );                	
                } else if ( tok.equals( SPLIT_DATA ) ) {
                    // set fraction of data used for training/learning
                    double fraction = GenUtils.getDouble( stok.hasMoreTokens() ? stok.nextToken() : null, -1 );
                    if ( fraction > 0 ) {
                        this.noData = (int) ( fraction * this.totNoData );
                    }
                }
            }
        } catch ( IOException iox ) {
            iox.printStackTrace();
            System.exit( 1 );
        }
    }

    /**
     * A null config leaves the layer sizes to the file header.
     */
    public static void main( String[] args ) throws Exception  {
        if ( args.length != 1 ) {
            System.out.println( "Usage:MLP <training-data-filename>" );
            System.exit( 0 );
        }
        MLP mlp = new MLP( args[0], null );

        DataSeries ds = new DataSeries();
        mlp.setEpochCount( 0 );

        mlp.executive( ds );
    }
}
