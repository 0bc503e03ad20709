/*
 * Reads command-line flags, resolves a dataset key to a training file and a test file, trains an
 * RBF-kernel SMO model, writes it to a model file and then classifies the test file with it. When
 * -opt is given, ParamParser turns the grid spec into a map of value lists. optimize then walks
 * that map with Permutation and Loc, training and scoring one model per grid point on a seeded
 * split of the training data. The best point's values replace C, gamma and cf for the final
 * training. One optional CacheManager is shared by all these trainings and is cleared before each
 * one.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataSplitter;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;

import commonlib.Assertion;
import commonlib.NumberUtils;

import java.io.File;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// command-line driver for SMO training; using 1st or 2nd order working set selection.
public class SMO {
    /**
     * Exits the JVM with status 1, so callers such as getArgValue rely on it never returning.
     */
    public static void usage() {
        System.err.println("Usage: SMO -d <dataset> [-c <SVM penalty>] [-gamma <RBF-gamma>] [-wss1] [-cache] [-shrinkage] [-cf <pos-class-cost-factor>] [-opt <param-grid> -seed <random seed>]");
        System.err.println("Available datasets are: "+SVMUtils.getDataSetNames()+"\n");
        System.err.println("Parameters available for grid search based parameter optimization are;");
        System.err.println("gamma,C, cf (cost factor)");

        System.exit(1);
    }

    /**
     * If a flag is the last argument, usage exits before args[idx] is read, so no out-of-bounds
     * exception escapes.
     */
    public static String getArgValue(String[] args, int idx) {
        if (idx >= args.length) usage();
        return args[idx];
    }

    /**
     * Trains on the split's training list with each grid point and scores F1 on its test list.
     * Only a strictly higher F1 replaces the stored point, so on a tie the earlier point wins.
     * Because bestF1 starts at -1, the first point is always recorded. If any grid list is empty,
     * numPermutations is 0, the loop never runs, and an empty map is returned.
     */
    static Map<String, Double> optimize(Map<String, List<Double>> paramGridMap, DataReader trainReader, long seed,
                                        double C, float gamma, double cf, boolean useFirstOrderWSS, CacheManager cm) throws Exception {

        DataSplitter ds = new DataSplitter(trainReader, .25, seed);
        ds.split();
        DataReader htrReader = new DataReader(ds.getTrainingList());

        Map<String, Double> bestParamsMap = new HashMap<>(7);
        double bestF1 = -1;

        Permutation perm = new Permutation( paramGridMap );
        while ( perm.hasNext() ) {
            perm.advance();
            // A parameter missing from the grid keeps the value passed in, which is the
            // command-line or default value. Reading every grid parameter here after each advance
            // is also what keeps Permutation stepping correctly.
            gamma = (float) perm.getValue( "gamma", gamma );
            C = perm.getValue( "C", C );
            cf = perm.getValue( "cf", cf );

            System.out.println("Testing parameters C:" + C + " costFactor:" + cf + "  gamma:" + gamma);
            // The cache is cleared so entries built under the previous gamma or C are not reused
            // for the next model.
            if (cm != null) cm.clearCaches();
            SMOWSO2Trainer st = new SMOWSO2Trainer(htrReader, new RBFKernel(gamma), C, cm, cf);

            if ( useFirstOrderWSS) st.setUseFirstOrderWSS(true);

            // Trains with a null model path and uses the returned Model directly instead of
            // reading a model file.
            Model model = st.train(null);
            SVMClassifier sc = new SVMClassifier(model, ds.getTestList(), null, null);
            TestStats testStats = sc.classify();

            if (testStats.getF1() > bestF1) {
                bestParamsMap.put("C", C);
                bestParamsMap.put("gamma", new Double(gamma));
                bestParamsMap.put("cf", cf);
                bestF1 = testStats.getF1();
            }
        }
        return bestParamsMap;
    }

    // Enumerates the given "parameter grid" one by one ..
    public static class Permutation {
        /**
         * params fixes the odometer order, which is the map's iteration order. numPermutations is
         * the product of the list sizes, for example 2 C values times 3 gamma values gives 6.
         */
        List<String> params = new ArrayList<>();
        Map<String, Loc> locMap = new HashMap<>(7);
        int count = 0;
        int numPermutations = 1;

        public Permutation(Map<String, List<Double>> paramGridMap) {
            for (Map.Entry<String, List<Double>> entry : paramGridMap.entrySet()) {
                String param = entry.getKey();
                List<Double> values = entry.getValue();
                int len = values.size();
                numPermutations *= len;
                params.add(param);
                locMap.put(param, new Loc(param, len, values));
            }
        }

        public boolean hasNext() {
            return count < numPermutations;
        }

        /**
         * Works like an odometer: the first parameter's Loc is always incremented, and each
         * rollover carries into the next parameter. Trace with C={1,10} first and gamma={a,b}:
         * after advance 1 the reads give (1,a), after advance 2 (10,a), after advance 3 C rolls
         * over to (1,b), and after advance 4 (10,b). Then count reaches 4 and hasNext is false.
         */
        public void advance() {
            int i = 0;
            boolean rollover = locMap.get(params.get(i)).incr();
            for (i++; rollover && (i < params.size()); i++)
                rollover = locMap.get(params.get(i)).incr();
            count++;
        }

        /**
         * A name that is not in the grid gets defaultVal.
         */
        public double getValue(String param, double defaultVal) {
            Loc loc = locMap.get(param);
            if (loc == null)
                return defaultVal;

            return loc.getValue();
        }
    }

    public static class Loc {
        String param;
        /**
         * A locIdx of -1 means no value has been read yet or the Loc has just rolled over.
         * getValue turns -1 into 0.
         */
        int locIdx;
        int maxLen;
        List<Double> values;

        public Loc(String param, int maxLen, List<Double> values) {
            this.param = param;
            locIdx = -1;
            this.maxLen = maxLen;
            this.values = values;
        }

        /**
         * Returns true only when stepping past the last value. It then resets to -1, so the next
         * read yields the first value again.
         */
        public boolean incr() {
            locIdx++;
            if (locIdx >= maxLen) {
                locIdx = -1;
                return true;
            }
            return false;
        }

        public double getValue() {
            // Setting locIdx to 0 here, not just returning element 0, matters for the next step.
            // The following incr then moves to index 1 instead of landing on 0 a second time. This
            // holds only if getValue is called after every advance.
            if (locIdx == -1) locIdx = 0;
            return values.get(locIdx);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) usage();

        Set<String> validParamSet = new HashSet<>(7);
        validParamSet.add("gamma");
        validParamSet.add("C");
        validParamSet.add("cf");

        Map<String, List<Double>> paramGridMap = null;
        long seed = 634836382619816L;
        // -1 is what reaches the trainer when neither -c nor the grid supplies C.
        double C = -1;
        float gamma = 1;
        double costFactor = 1.0;
        boolean useFirstOrderWSS = false;
        boolean useCache = false;
        boolean useShrinkage = false;

        Map<String, String> datasetMap = SVMUtils.getDataSetMap();
        String trainFile = null;
        String testFile = null;
        boolean clustered = false;

        if (args.length > 0) {
            for (int i = 0; i < args.length; ) {
                if ( args[ i ].equals("-d") ) {
                    String datasetKey = getArgValue(args, i + 1);
                    trainFile = datasetMap.get(datasetKey);
                    testFile = datasetMap.get(datasetKey + "_test");
                    // For a "_clust" key, the test file is looked up with "_clust" replaced by
                    // "_test", and the reader later filters out non-prototype rows.
                    if (datasetKey.endsWith("_clust")) {
                        clustered = true;
                        String key = datasetKey.replace("_clust", "_test");
                        testFile = datasetMap.get(key);
                    }
                    Assertion.assertIt( (testFile != null));
                    Assertion.assertIt( (trainFile != null));

                    i += 2;
                }
                else if ( args[ i ].equals("-c")) {
                    C = NumberUtils.getDouble(getArgValue(args, i + 1), C);
                    i += 2;
                }
                else if ( args[ i ].equals("-seed")) {
                    // A non-numeric seed throws NumberFormatException and aborts the run.
                    seed = new Long(getArgValue(args, i + 1));
                    i += 2;
                }
                else if ( args[ i ].equals("-gamma")) {
                    gamma = (float) NumberUtils.getDouble(getArgValue(args, i + 1), gamma);
                    i += 2;
                }
                else if ( args[ i ].equals("-cf")) {
                    // Unlike -c and -gamma, the fallback here is the literal 1.0 rather than the
                    // current value.
                    costFactor = NumberUtils.getDouble(getArgValue(args, i + 1), 1.0);
                    i += 2;
                }
                else if ( args[ i ].equals("-wss1")) {
                    useFirstOrderWSS = true;
                    i++;
                }
                else if ( args[ i ].equals("-cache")) {
                    useCache = true;
                    i++;
                }
                else if ( args[ i ].equals("-shrinkage")) {
                    useShrinkage = true;
                    i++;
                }
                else if ( args[ i ].equals("-opt")) {
                    // For example, "-opt C={1,10}gamma={0.5}" yields the grid {C=[1.0,10.0],
                    // gamma=[0.5]}.
                    String paramSpec = getArgValue(args, i + 1);
                    ParamParser pp = new ParamParser(paramSpec, validParamSet);
                    pp.parse();
                    paramGridMap = pp.getParamGridMap();
                    System.out.println( paramGridMap );
                    i += 2;
                }
                else i++;
            }
        }

        // This also covers a run whose arguments contained no -d at all.
        if (trainFile == null) usage();

        File f = new File( trainFile );
        // The trailing extension is replaced, so /data/a9a.txt gives /data/a9a_smo.mdl and
        // /data/a9a_smo.pred.
        String modelFile = f.getAbsolutePath().replaceFirst("\\.\\w+$", "_smo.mdl");
        String predFile = f.getAbsolutePath().replaceFirst("\\.\\w+$", "_smo.pred");

        System.out.println("dataFile:" + trainFile);
        System.out.println("modelFile: " + modelFile);
        System.out.println("predFile: " + predFile);
        System.out.println("gamma:" + gamma + "  C:" + C);
        if (useCache) System.out.println("using cache");

        DataReader reader = new DataReader(trainFile);
        if ( clustered ) reader.setOptions(DataReader.FILTER_NONPROTOTYPES);

        CacheManager cm = null;
        if (useCache) cm = new CacheManager(25000, false, true);

        // Grid results override any -c, -gamma and -cf given on the command line; a parameter
        // with no recorded grid point keeps its value.
        if (paramGridMap != null) {
            // optimize splits this same reader internally, and the final model below is trained on
            // the whole training file.
            Map<String, Double> optParams = optimize(paramGridMap, reader, seed, C, gamma, costFactor, useFirstOrderWSS, cm);
            C = optParams.getOrDefault("C", C);
            costFactor = optParams.getOrDefault("cf", costFactor);
            // The grid stores gamma as a Double, so the float is widened for the default and
            // narrowed back afterwards.
            gamma = optParams.getOrDefault("gamma", (double) gamma).floatValue();
            System.out.println("Optimum parameters: C:" + C + " costFactor:" + costFactor + " gamma:" + gamma);
        }

        if (cm != null) cm.clearCaches();
        SMOWSO2Trainer st = new SMOWSO2Trainer(reader, new RBFKernel(gamma), C, cm, costFactor);

        if ( useFirstOrderWSS) st.setUseFirstOrderWSS(true);
        if (useShrinkage) {
            st.setUseShrinkage(useShrinkage);
            System.out.println("using shrinkage...");
        }

        st.train(modelFile);

        // Reads back the model file that train just wrote, so training must finish before this
        // line.
        SVMClassifier sc = new SVMClassifier(modelFile, testFile, predFile, true, null);
        sc.classify();
        System.out.println("SVMClassifier: # of kernel calcs:" + sc.getNumKernelCalcs());
    }


    // Parses a parameter grid spec of the form name={v1,v2,...}name2={...}
    public static class ParamParser {
        /**
         * Maps each parameter name to its candidate values in the order they were written.
         */
        protected Map<String, List<Double>> paramGridMap = new HashMap<>(7);
        StreamTokenizer stok;
        Set<String> validParamSet;

        public ParamParser(String toBeParsed, Set<String> validParamSet) {
            this.validParamSet = validParamSet;

            // '=', '{', '}' and ',' become single-character tokens, numerals become TT_NUMBER, and
            // spaces and tabs are skipped. So "C = {1, 10}" tokenizes the same as "C={1,10}".
            stok = new StreamTokenizer(new StringReader(toBeParsed));
            stok.ordinaryChar('=');
            stok.ordinaryChar('{');
            stok.ordinaryChar('}');
            stok.ordinaryChar(',');

            stok.parseNumbers();
            stok.whitespaceChars(32, 32);
            stok.whitespaceChars(9, 9);
        }

        /**
         * Runs as a small state machine. A name opens a new list and sets afterParam. "=" must be
         * followed directly by "{", which sets inList. Numbers are accepted only while inList, and
         * "}" clears both flags. Errors are raised for an unknown name, a repeated name, a number
         * outside braces, punctuation that does not follow a name, and "=" without "{".
         */
        public void parse() throws Exception {
            int tokCode = -1;

            boolean afterParam = false;
            boolean inList = false;
            String curParam = null;

            while ((tokCode = stok.nextToken()) != StreamTokenizer.TT_EOF) {
                if (tokCode == StreamTokenizer.TT_WORD) {
                    String tok = stok.sval;
                    if (!validParamSet.contains(tok)) throw new Exception("Unrecognized parameter:" + tok);

                    List<Double> posValues = paramGridMap.get(tok);
                    if (posValues != null) throw new Exception("Duplicate definition of parameter:" + tok);

                    posValues = new ArrayList<>(5);
                    paramGridMap.put(tok, posValues);
                    afterParam = true;
                    curParam = tok;
                }
                else if (tokCode == StreamTokenizer.TT_NUMBER) {
                    if (!inList || (curParam == null)) throw new Exception("Syntax error before " + stok.nval);
                    List<Double> posValues = paramGridMap.get(curParam);
                    posValues.add(stok.nval);
                }
                else {
                    if (!afterParam) throw new Exception("Syntax error before " + (char) stok.ttype);
                    if (stok.ttype == '=') {
                        // The next token is read here, so "{" never reaches the general
                        // punctuation branch.
                        tokCode = stok.nextToken();
                        if (tokCode != '{') throw new Exception("Syntax error before " + (char) stok.ttype);
                        inList = true;
                    }
                    else if (stok.ttype == '}') {
                        inList = false;
                        afterParam = false;
                    }
                    else if (stok.ttype != ',')
                        throw new Exception("Unrecognized token :" + (char) stok.ttype);
                    else if (!inList) throw new Exception("Unexpected token:" + (char) stok.ttype);
                }
            }
        }

        /**
         * Returns the parser's own map rather than a copy.
         */
        public Map<String, List<Double>> getParamGridMap() {
            return paramGridMap;
        }
    }
}
