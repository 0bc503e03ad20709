/*
 * Holds a trained kernel classifier's parameters: a kernel, a bias and support vectors, each
 * pairing a non-negative alpha with an index and a feature vector. A model is built in one of
 * three ways. It can come from a training run's alpha map and vector list, or from the sectioned
 * text that saveModel writes. It can also come from a line-positioned model file whose support
 * vectors are matched back to a training data file to recover their row indices. saveModel and
 * fromModelFile share a layout of @kernel, @bias, @alphas and @sv sections, in that order. The
 * accessors return the model's own support vector list, not a copy.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;

import commonlib.Assertion;
import commonlib.NumberUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntDoubleIterator;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model {
    protected IKernel kernel;
    protected double bias;
    /**
     * The alpha-map constructor fills this in ascending index order. showAlphas re-sorts it in
     * place by feature vector id, and saveModel writes whatever order it then holds.
     */
    protected List<SupportVectorInfo> supportVectors;

    public Model() {
        supportVectors = new ArrayList<SupportVectorInfo>();
    }

    /**
     * Copies the bias and each support vector, but shares the same kernel object with the source
     * model.
     */
    public Model(Model other) {
        this.kernel = other.kernel;
        this.bias = other.bias;
        this.supportVectors = new ArrayList<SupportVectorInfo>(other.supportVectors.size());
        for (SupportVectorInfo svi : other.supportVectors) {
            supportVectors.add(new SupportVectorInfo(svi));
        }
    }

    /**
     * Keeps only ids whose alpha is strictly positive, so zero alphas drop out; e.g. alphas
     * {4:0.0, 9:0.7, 2:1.2} yield support vectors for ids 2 and 9, in that order. Each feature
     * vector is found by matching its getId() against the alpha key, and an id absent from fvList
     * leaves that entry's fv null.
     */
    public Model(IKernel kernel, TIntDoubleHashMap alphas, List<? extends FeatureVector> fvList, double bias) {
        this.kernel = kernel;
        this.bias = bias;

        // The capacity is only a sizing hint of at least 10; the list grows past it as needed.
        TIntArrayList idxList = new TIntArrayList(Math.max(alphas.size() / 4, 10));
        TIntDoubleIterator it = alphas.iterator();
        while (it.hasNext()) {
            it.advance();
            double alpha = it.value();
            if (alpha > 0.0d) {
                idxList.add(it.key());
            }
        }

        // wasteful but easy
        TIntObjectHashMap fvMap = new TIntObjectHashMap();
        // Indexing every vector by id turns each support vector lookup below into a hash lookup
        // instead of a scan of fvList; a repeated id keeps the last vector.
        for (FeatureVector fv : fvList) {
            fvMap.put(fv.getId(), fv);
        }

        // Sorting the ids makes the support vector order independent of the hash map's iteration
        // order.
        idxList.sort();
        supportVectors = new ArrayList<SupportVectorInfo>(idxList.size());
        for (int i = 0; i < idxList.size(); i++) {
            int id = idxList.get(i);
            double alpha = alphas.get(id);
            FeatureVector fv = (FeatureVector) fvMap.get(id);
            SupportVectorInfo svi = new SupportVectorInfo(alpha, id, fv);
            supportVectors.add(svi);
        }
    }

    /**
     * Prints id:alpha pairs on one line, ordered by feature vector id; the sort reorders the
     * model's own list, not a copy.
     */
    public void showAlphas() {
        StringBuilder sb = new StringBuilder();
        Collections.sort(supportVectors, new Comparator<SupportVectorInfo>() {
            public int compare(SupportVectorInfo o1, SupportVectorInfo o2) {
                return o1.fv.getId() - o2.fv.getId();
            }
        });
        for (SupportVectorInfo svi : supportVectors) {
            sb.append(svi.getFv().getId()).append(':').append(svi.getAlpha()).append(" ");
        }
        System.out.println(sb.toString());
    }

    public void saveModel(String modelFile) throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(modelFile));
            out.write("@kernel\n");
            out.write(kernel.toModel());
            out.write("\n");

            out.write("@bias\n");
            out.write(String.valueOf(bias));
            out.write("\n");

            out.write("@alphas\n");
            for (SupportVectorInfo svi : supportVectors) {
                out.write(svi.idx + ":" + svi.alpha + "\n");
            }
            out.write("@sv\n");
            for (SupportVectorInfo svi : supportVectors) {
                out.write(svi.idx + " " + svi.fv.toModel() + "\n");
            }

            System.out.println("# of support vectors:" + supportVectors.size());
        } finally {
            Utils.close(out);
        }
    }

    public static Model fromModelFile(String modelFile) throws Exception {
        Model m = new Model();
        BufferedReader in = null;
        TIntObjectHashMap svMap = new TIntObjectHashMap();
        m.supportVectors = new ArrayList<SupportVectorInfo>();
        try {
            in = new BufferedReader(new FileReader(modelFile));

            String line = null;
            boolean inKernelSection = false;
            boolean inAlphaSection = false;
            boolean inSVSection = false;
            boolean inBiasSection = false;
            Map<String, String> paramMap = new HashMap<String, String>(7);
            String kernelType = null;
            // Counts every physical line from 1 and is passed to the feature vector parser with
            // each @sv line.
            int lineCount = 1;
            TIntHashSet uniqueFeatureIDset = new TIntHashSet();
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    lineCount++;
                    continue;
                }
                if (line.startsWith("#")) {
                    lineCount++;
                    continue;
                }

                if (line.equalsIgnoreCase("@kernel")) {
                    inKernelSection = true;
                    lineCount++;
                    continue;
                }
                if (line.equalsIgnoreCase("@bias")) {
                    inBiasSection = true;
                    inKernelSection = false;
                    lineCount++;
                    continue;
                }
                if (line.equalsIgnoreCase("@alphas")) {
                    inAlphaSection = true;
                    inBiasSection = false;
                    // The kernel is built from the type and parameters gathered so far, so every
                    // kernel line must appear before @alphas.
                    m.kernel = KernelFactory.createKernel(kernelType, paramMap);
                    lineCount++;
                    continue;
                }
                if (line.equalsIgnoreCase("@sv")) {
                    inSVSection = true;
                    inAlphaSection = false;
                    lineCount++;
                    continue;
                }

                if (inKernelSection) {
                    // Splits key=value with optional spaces around the equals sign; the key kernel
                    // names the type and any other key becomes a parameter, e.g. polyDegree = 2
                    // maps polyDegree to 2.
                    String[] toks = line.split("\\s*=\\s*");
                    if (toks[0].equals("kernel")) {
                        kernelType = toks[1];
                    } else {
                        paramMap.put(toks[0], toks[1]);
                    }
                } else if (inAlphaSection) {
                    String[] toks = line.split(":");
                    // A non-numeric index or alpha falls back to -1 and then fails the assertion,
                    // so both must be non-negative numbers.
                    int idx = NumberUtils.getInt(toks[0], -1);
                    Assertion.assertIt(idx >= 0);
                    double alpha = NumberUtils.getDouble(toks[1], -1.0d);
                    Assertion.assertIt(alpha >= 0.0d);

                    SupportVectorInfo svi = new SupportVectorInfo(alpha, idx);
                    m.supportVectors.add(svi);
                    // Indexed by idx so the later @sv line with the same idx can attach its
                    // feature vector to this entry.
                    svMap.put(idx, svi);
                } else if (inSVSection) {
                    // The index is the text before the first space and the feature vector is
                    // everything after it; an idx with no earlier alpha line fails the assertion.
                    int spaceIdx = line.indexOf(' ');
                    int idx = NumberUtils.getInt(line.substring(0, spaceIdx), -1);
                    Assertion.assertIt(idx >= 0);

                    line = line.substring(spaceIdx + 1).trim();
                    SupportVectorInfo svi = (SupportVectorInfo) svMap.get(idx);
                    Assertion.assertIt(svi != null);
                    svi.fv = DataReader.parseFeatureVector(line, lineCount, uniqueFeatureIDset, true, idx, 0);
                } else if (inBiasSection) {
                    // Each bias line overwrites the previous one, so the last line in the section
                    // wins.
                    m.bias = Double.parseDouble(line);
                }
                lineCount++;
            }
        } finally {
            Utils.close(in);
        }
        return m;
    }

    public static Model fromSvmLightModelFile(String modelFile, String trainingData) throws Exception {
        return fromSvmLightModelFile(modelFile, trainingData, false, false);
    }

    public static Model fromSvmLightModelFile(String modelFile, String trainingData, boolean verbose, boolean useFVIds) throws Exception {
        Model m = new Model();
        // The map is filled before parsing because each support vector line needs the row of its
        // matching training instance.
        Map<String, LabelLoc> labelInstMap = null;
        // first build up a map of label/instances so we can quickly lookup
        // the missing label info for support vectors

        if (!useFVIds) labelInstMap = getInstanceMap(trainingData);

        // now parse the model file
        BufferedReader in = null;
        TIntHashSet uniqueFeatureIDset = new TIntHashSet();
        try {
            in = new BufferedReader(new FileReader(modelFile));
            int lc = 0;
            String line;
            int slKernelType = 0;
            int d = 3;
            double g = 1.0;
            double s = 1.0;
            double c = 1.0;
            int highestFeatureIdx = 0;
            int numTrInstances = 0;
            int numSV = 0;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (lc == 1) {
                    slKernelType = getFirstFieldAsInt(line);
                    // Only kernel types 0, 1 and 2 are accepted; createKernel maps them to linear,
                    // poly and rbf.
                    if (!(slKernelType == 0 || slKernelType == 1 || slKernelType == 2))
                        throw new Exception("Unrecognized kernel type:" + slKernelType);
                }
                if (lc > 1 && lc < 6) {
                    double val = getFirstFieldAsDouble(line);
                    switch (lc) {
                        case 2: {
                            d = (int) val;
                            break;
                        }
                        case 3: {
                            g = val;
                            break;
                        }
                        case 4: {
                            s = val;
                            break;
                        }
                        case 5: {
                            c = val;
                            break;
                        }
                    }
                }
                if (lc == 7) {
                    if (c != 1.0)
                        throw new Exception("Unsupported bias in polynomial Kernel:" + c);
                    m.kernel = createKernel(slKernelType, d, g, s, c);
                    highestFeatureIdx = getFirstFieldAsInt(line);
                }
                if (lc == 8) {
                    numTrInstances = getFirstFieldAsInt(line);
                }
                if (lc == 9) {
                    // The stored count is one more than the number of support vectors, so
                    // subtracting 1 gives the count printed at the end.
                    numSV = getFirstFieldAsInt(line) - 1;
                }
                if (lc == 10) {
                    m.bias = getFirstFieldAsDouble(line);
                }
                if (lc > 10) {
                    int spaceIdx = line.indexOf(' ');
                    Assertion.assertIt(spaceIdx > 0);
                    // Each support vector line starts with alpha times label. The sign gives the
                    // label and the magnitude gives the alpha; e.g. -0.25 yields label -1 and
                    // alpha 0.25.
                    double alphaY = Double.parseDouble(line.substring(0, spaceIdx));
                    line = line.substring(spaceIdx + 1).trim();
                    FeatureVector fv = DataReader.parseFeatureVector(line, lc, uniqueFeatureIDset, false, -1, 0);
                    if (useFVIds && fv.getId() < 0) throw new
                            Exception("Has no valid feature Id :" + line);
                    // example line is:
                    // " 0.00311697199999635 2:0.02540918 3:0.019380409 5:0.136643385"
                    String prefix = alphaY < 0.0d ? "-1" : "1";
                    LabelLoc labelLoc = null;
                    if (useFVIds) {
                        labelLoc = new LabelLoc(0, fv.getId());
                    } else {
                        // The key combines the sign-derived label with the vector's content, the
                        // same way getInstanceMap keys each training row, so a vector with no
                        // matching training row fails the assertion.
                        String key = fv.prepareKey(3, prefix);
                        labelLoc = labelInstMap.get(key);
                        if (labelLoc == null) {
                            System.out.println("labelLoc is null: key:" + key);
                        }
                        Assertion.assertIt(labelLoc != null);
                    }
                    double alpha = Math.abs(alphaY);
                    fv.setLabel(alphaY < 0.0d ? -1 : 1);
                    // The stored index is the training row from the lookup, or the vector's own id
                    // when useFVIds is set.
                    SupportVectorInfo svi = new SupportVectorInfo(alpha, labelLoc.locIdx);
                    Assertion.assertIt(svi != null);
                    svi.fv = fv;
                    if (verbose) System.out.println(svi);
                    m.supportVectors.add(svi);
                }
                lc++;
            }
            System.out.println("read " + numSV + " support vectors");
            System.out.println("Highest feature index was " + highestFeatureIdx);
            System.out.println("Number of training instances used for this model :" + numTrInstances);

        } finally {
            Utils.close(in);
        }
        return m;
    }

    /**
     * Maps type 1 to a polynomial kernel with degree d, constant c and linear coefficient s, and
     * type 2 to an RBF kernel with gamma g. Any other type becomes a linear kernel with no
     * parameters, so g is unused for type 1 and d, s and c for type 2.
     */
    protected static IKernel createKernel(int slKernelType, int d, double g, double s, double c) throws Exception {
        Map<String, String> paramMap = new HashMap<String, String>(3);
        String kernelType = "linear";
        if (slKernelType == 1) {
            kernelType = "poly";
            paramMap.put("polyDegree", String.valueOf(d));
            paramMap.put("constCoeff", String.valueOf(c));
            paramMap.put("linearCoeff", String.valueOf(s));
        } else if (slKernelType == 2) {
            kernelType = "rbf";
            paramMap.put("gamma", String.valueOf(g));
        }
        return KernelFactory.createKernel(kernelType, paramMap);
    }

    /**
     * Splits on whitespace at most once, so any text after the first field is ignored; callers
     * trim the line first, since a leading space would make the first token empty.
     */
    protected static int getFirstFieldAsInt(String line) {
        String[] toks = line.split("\\s+", 2);
        return Integer.parseInt(toks[0]);
    }

    protected static double getFirstFieldAsDouble(String line) {
        String[] toks = line.split("\\s+", 2);
        return Double.parseDouble(toks[0]);
    }

    /**
     * Maps each training row's label-plus-content key to its label and zero-based row number. When
     * two rows give the same key, the first row is kept and the repeat is reported on standard
     * error.
     */
    protected static Map<String, LabelLoc> getInstanceMap(String trainingData) throws IOException {
        Map<String, LabelLoc> map = new HashMap<String, LabelLoc>();
        TIntHashSet uniqueFeatureIDset = new TIntHashSet();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(trainingData));
            int locIdx = 0;
            String line;

            while ((line = in.readLine()) != null) {
                line = line.trim();
                int idx = line.indexOf(' ');
                int label = Integer.parseInt(line.substring(0, idx));
                String instance = line.substring(idx + 1).trim();
                FeatureVector fv = DataReader.parseFeatureVector(instance, locIdx, uniqueFeatureIDset, false, -1, 0);
                String key = fv.prepareKey(3, String.valueOf(label));
                if (map.containsKey(key)) {
                    System.err.println("A record with key '" + key + "' already exists! (error at line:" + locIdx + ")");
                } else {
                    map.put(key, new LabelLoc(label, locIdx));
                }
                locIdx++;
            }
            return map;
        } finally {
            Utils.close(in);
        }
    }

    /**
     * The label and zero-based training row of one instance, as recorded by getInstanceMap.
     */
    public static class LabelLoc {
        int label;
        int locIdx;

        public LabelLoc(int label, int locIdx) {
            this.label = label;
            this.locIdx = locIdx;
        }
    }

    public double getBias() {
        return bias;
    }

    public static class SupportVectorInfo {
        double alpha;
        int idx;
        FeatureVector fv;

        public SupportVectorInfo(double alpha, int idx) {
            this.alpha = alpha;
            this.idx = idx;
        }

        public SupportVectorInfo(double alpha, int idx, FeatureVector fv) {
            this.alpha = alpha;
            this.idx = idx;
            this.fv = fv;
        }

        /**
         * Builds the feature vector through FeatureVector's copy constructor, so the copy holds a
         * different FeatureVector instance from the source.
         */
        public SupportVectorInfo(SupportVectorInfo other) {
            this.alpha = other.alpha;
            this.idx = other.idx;
            this.fv = new FeatureVector(other.fv);
        }

        public double getAlpha() {
            return alpha;
        }

        public int getIdx() {
            return idx;
        }

        public FeatureVector getFv() {
            return fv;
        }

        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("SupportVectorInfo::[");
            buf.append("alpha=").append(alpha);
            buf.append(",idx=").append(idx);
            buf.append(",fv=").append(this.fv.toString());
            buf.append(']');
            return buf.toString();
        }
    }

    public IKernel getKernel() {
        return kernel;
    }

    public List<SupportVectorInfo> getSupportVectors() {
        return supportVectors;
    }
}
