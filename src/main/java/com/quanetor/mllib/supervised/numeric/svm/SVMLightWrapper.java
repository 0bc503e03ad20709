/*
 * Runs the SVMlight command-line tools as external processes through Executor and turns what they
 * print or write into Java objects. learn and classify each build a program path from binDir and
 * an argument string from the configured fields. They run it with the PATH from env() and parse
 * its stdout with Perl5 regexes into TrainingStats or TestStats. Prediction files the tools write
 * (.tpf for transduction, .out for classification) are read back into float lists and paired with
 * document ids as Predictions. File names are derived from the training or test file by swapping
 * its last extension, so setters that derive names must run after trainingFile is set.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.Executor;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

/**
 * SVMLight wrapper to train new models, perform classification with existing
 * models, get prediction distances for input data.
 */
public class SVMLightWrapper {

	protected String trainingFile;
	protected String modelFile;
	protected String outputFile;
	/**
	 * Set only by setUseTransduction and passed to svm_learn with -l; getPredictions() later reads
	 * the same file.
	 */
	protected String transductionPredFile;	
	/**
	 * Derived in setUseRanking, but getPredictions(String, TIntArrayList) replaces it with the
	 * .out path that classify writes.
	 */
	protected String rankingPredFile;
	
	/**
	 * Keeps URL IDs and real index pairs.
	 */
	protected TIntObjectHashMap urlID2IdxMap;
	
	protected String registeredTestFile;	
	protected float[] testOutputs;
	
	/**
	 * folder for binary files.
	 */
	protected String binDir;
	/**
	 * the PATH variable for running executables.
	 */
	protected String envPATH;
	
	/**
	 * A value of 0 leaves out -c, so svm_learn falls back to its own default; costFactor and -j
	 * work the same way.
	 */
	protected double C = 0.0;
	protected double costFactor = 0.0d;
	protected boolean useTransduction = false;
	protected boolean useRanking = false;
	protected boolean usePolynomialKernel = false;
	protected boolean useRBFKernel = false;
	/**
	 * Sent as -d only when usePolynomialKernel is set; gamma is sent as -g only when useRBFKernel
	 * is set.
	 */
	protected int d = 2; // default value
	protected double gamma = 1.0d; // default value
	protected boolean showOutput = true;
	protected ExecutorService pool;
	/**
	 * Any value of 0 or below leaves out -#.
	 */
	protected int maxNumIter = -1;
	protected String readFromAlphaFile;
	protected String writeToAlphaFile;
	
	/**
	 * Switched between svm_learn and svm_learn_ext by setUseForActiveQuery.
	 */
	protected String svmLearnExec = "svm_learn";
	
	protected boolean useForActiveQuery = false;//set to true to run the extended learner executable
	
	static final Logger _log = Logger.getLogger(SVMLightWrapper.class);
	
	public SVMLightWrapper(String trainingFile, String modelFile,
			Properties props, ExecutorService pool) {
		
		this.trainingFile = trainingFile;
		this.modelFile = modelFile;
		this.pool = pool;
		
		if (_log.isDebugEnabled())
			_log.debug("A new SVMLightWrapper with training file:" +
					trainingFile + " modelFile:" + modelFile);
		
		initFromProps(props);
	}

	/**
	 * With null props, binDir and envPATH stay null, so the tool is looked up by bare name and
	 * env() returns an empty array. For svmlight.dir=/opt/svm, envPATH becomes "/opt/svm:.".
	 */
	protected void initFromProps(Properties props) {
		if (props != null) {
			System.out.println("SVMLightWrapper:: setting properties...");
			String svmLightDir = props.getProperty("svmlight.dir");
			binDir = svmLightDir;
			envPATH = svmLightDir + ":" + ".";
		}
	}
	
	
	public SVMLightWrapper(String trainingFile, Properties props, ExecutorService pool) {
		this.trainingFile = trainingFile;
		// Swaps the last extension for .mdl, so train.dat gives train.mdl; a name with no
		// extension is left unchanged.
		this.modelFile = trainingFile.replaceAll("\\.\\w+$", ".mdl");
		
		if (_log.isDebugEnabled())
			_log.debug("A new SVMLightWrapper with training file:" +
					trainingFile + " modelFile:" + modelFile);
		
		this.pool = pool;
		
		initFromProps(props);
	}

	public SVMLightWrapper(String trainingFile, ExecutorService pool) {
		// The cast selects the Properties constructor, because a bare null would match the
		// (String, String, ExecutorService) one as well.
		this(trainingFile, (Properties)null, pool);
	}
	
	public SVMLightWrapper(String trainingFile, String modelFile, ExecutorService pool) {
		this(trainingFile, modelFile, null, pool);
	}
	
	public TrainingStats learn() throws Exception {
		StringBuffer buffer = new StringBuffer();
		
		// When binDir is null, only the executable name is given, so it must be found on the PATH.
		buffer.append(binDir == null ? "" : binDir + File.separator).append(svmLearnExec).append(" ");
		String cmdLine = buffer.toString();
		
		Executor exec = new Executor(cmdLine, pool);
		exec.showOutput(showOutput);
		
		buffer = new StringBuffer(80);
		
		if (C != 0.0d)
			buffer.append(" -c ").append(C);

		if (costFactor != 0.0d)
			buffer.append(" -j ").append(costFactor);
		
		// The polynomial kernel is checked first, so it wins when both kernel flags are set; with
		// neither set, no -t is passed.
		if (usePolynomialKernel) {
			buffer.append(" -t 1");
			buffer.append(" -d ").append(d);
		} else if (useRBFKernel) {
			buffer.append(" -t 2");
			buffer.append(" -g ").append(gamma);
		}
		
		if (useTransduction) {
			buffer.append(" -l ").append(transductionPredFile);
		}
		
		if (useRanking)
			buffer.append(" -z p ");

		if (maxNumIter > 0)
			buffer.append(" -# ").append(maxNumIter);
		// write alphas to file
		if (writeToAlphaFile != null) {
			buffer.append(" -a ").append(writeToAlphaFile);
		}
		// read alphas from file
		if (readFromAlphaFile != null) {
			buffer.append(" -y ").append(readFromAlphaFile);
		}		
		
		// The last two arguments are positional, training file and then model file, after all
		// options.
		buffer.append(' ');
		buffer.append(trainingFile).append(' ');
		buffer.append(modelFile);

		if (showOutput) {
			_log.info("running: svm_learn " + buffer.toString());
			
			System.out.println("running: svm_learn " + buffer.toString());
		}
		
		String args = buffer.toString();
		
		// output is parsed only on a zero exit code
		int rc = exec.execute(args, env());
		
		// A nonzero exit code or a null output makes learn return null rather than throw.
		if (rc == 0) {
			String output = exec.getOutput();
			if (output != null) {
				return parseSVMLearnOutput(output);
			}
		}
				
		return null;
	}
	
	/** PATH for the tools: the SVMlight folder and the current one, before the inherited PATH. */
	protected String[] env() {
		return envPATH == null ? new String[] {}
				: new String[] { "PATH=" + envPATH + File.pathSeparator + System.getenv("PATH") };
	}

	public TestStats classify(String testDataFile) throws Exception {
		File f = new File(testDataFile);
		String s = f.getName();
		// For /data/test.dat the output path is /data/test.out; for a bare file name the parent is
		// null and the file resolves against the working directory.
		s = s.replaceAll("\\.\\w+$", ".out");
		outputFile = new File(f.getParent(), s).getAbsolutePath();

		if (showOutput)
			System.out.println("outputFile=" + outputFile);
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(binDir == null ? "" : binDir + File.separator).append("svm_classify ");
		
		String cmdLine = buffer.toString();
		
		Executor exec = new Executor(cmdLine, pool);
		exec.showOutput(showOutput);
		
		buffer = new StringBuffer(80);
		buffer.append(' ');

		buffer.append(testDataFile).append(' ');
		buffer.append(modelFile).append(' ');
		// svm_classify takes its arguments in this order: test file, model file, output file.
		buffer.append(outputFile);
		
		String args = buffer.toString();

		if (showOutput)
			_log.info("running: svm_classify " + buffer.toString());
		
		// output is parsed only on a zero exit code
		int rc = exec.execute(args, env());
		
		if (rc == 0) {
			String output = exec.getOutput();
			if (output != null) {
				return parseSVMClassifyOutput(output);
			}
		}
				
		return null;
	}
	
	/**
	 * Needs useTransduction and a finished learn(), so that the .tpf file exists. Distances and
	 * ids are paired by line order: prediction line i goes with the i-th non-comment line of the
	 * training file.
	 */
	public Predictions getPredictions() throws IOException {
		if (useTransduction) {
			TFloatArrayList distList = loadTransductionPredictions(transductionPredFile);
			TIntArrayList docIds = loadDocIdsFromComments(trainingFile);

			return new Predictions(distList, docIds);
		}

		throw new RuntimeException("Only transductive learning is supported!");
	}
	
	/**
	 * Reads the same test.out name that classify(testDataFile) writes, so classify must run first;
	 * docIds must already be in the test file's line order.
	 */
	public Predictions getPredictions(String testDataFile, TIntArrayList docIds) 
		throws IOException {
		if (useRanking) {
			File f = new File(testDataFile);
			String s = f.getName();
			s = s.replaceAll("\\.\\w+$", ".out");
			rankingPredFile = new File(f.getParent(), s).getAbsolutePath();
			
			TFloatArrayList distList = loadRankingPredictions(rankingPredFile);
			return new Predictions(distList, docIds);
		}
		
		throw new RuntimeException("Only ranking function learning is supported!");
	}
	
	protected TestStats parseSVMClassifyOutput(String output) {
		Perl5Util perl = new Perl5Util();
		TestStats ts = new TestStats();
		
		// Given "Accuracy on test set: 85.00% (17 correct, 3 incorrect", this sets accuracy 85.0,
		// correct 17 and incorrect 3. When nothing matches, those TestStats fields stay at their
		// defaults.
		if (perl.match("/Accuracy on test set:\\s+(\\d+\\.\\d+)%\\s+\\((\\d+) correct,\\s+(\\d+)/", output)) {
			String numStr = perl.group(1);
			ts.setAccuracy(getDouble(numStr));
			
			numStr = perl.group(2);
			ts.setNumCorrect(getInt(numStr));
			
			numStr = perl.group(3);
			ts.setNumIncorrect(getInt(numStr));
		}
		
		// The percentages must contain a decimal point; "90.00%/75.00" gives precision 90.0 and
		// recall 75.0.
		if (perl.match("/Precision\\/recall on test set:\\s+(\\d+\\.\\d+)%\\/(\\d+\\.\\d+)/", output)) {
			String numStr = perl.group(1);
			ts.setPrecision(getDouble(numStr));
			
			numStr = perl.group(2);
			ts.setRecall(getDouble(numStr));
		}
		
		return ts;
	}
	
	/**
	 * Performs output parsing and returns evaluation data.
	 *
	 */
	protected TrainingStats parseSVMLearnOutput(String output) {
		Perl5Util perl = new Perl5Util();
		TrainingStats trStats = new TrainingStats();
		
		// Each pattern is optional and independent; "error<=5.20" sets estErr to 5.2, and a number
		// without a decimal point does not match.
		if (perl.match("/error<=(\\d+\\.\\d+)/", output)) {
			String numStr = perl.group(1);
			trStats.setEstErr(getDouble(numStr));
		}
		
		if(perl.match("/recall=>(\\d+\\.\\d+)/", output)){
			String numStr = perl.group(1);
			trStats.setRecall(getDouble(numStr));
		}
		if(perl.match("/precision=>(\\d+\\.\\d+)/", output)){
			String numStr = perl.group(1);
			trStats.setPrecision(getDouble(numStr));
		}
		// get the value of C
		if(perl.match("/regularization parameter C=(\\d+\\.\\d+)/", output)){
			String numStr = perl.group(1);
			trStats.setC(getDouble(numStr));
		}
		
		if (showOutput)
			System.out.println("*** Parsed Estimated Error <= " + trStats.getEstErr());

		return trStats;
	}

	/**
	 * Throws NumberFormatException on malformed text, and callers let it propagate.
	 */
	public static double getDouble(String numStr) {
		return Double.parseDouble(numStr);
	}
	
	public static int getInt(String numStr) {
		return Integer.parseInt(numStr);
	}
	
	/**
	 * Skips lines that start with '#'. Every other line must carry '#' followed by an integer id:
	 * "+1 3:0.5 #42" gives 42, and anything else fails in getInt.
	 */
	public static TIntArrayList loadDocIdsFromComments(String trFile) throws IOException {
		TIntArrayList list = new TIntArrayList();
		BufferedReader in = null;
		
		try {
			in = new BufferedReader(new FileReader(trFile));
			
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#"))
					continue;
				
				int idx = line.indexOf('#');
				assert idx != -1;
				String s = line.substring(idx+1).trim();
				
				int docID = getInt(s);//gets Integer value from a string
				list.add(docID);
			}
				
			return list;
			
		} finally {
			closeStream(in);
		}
	}
	
	/**
	 * Each line's first space-separated token is read as "distance:label". "0.731:-1 rest" gives
	 * -0.731, and any label other than exactly "-1" keeps the distance positive.
	 */
	public static TFloatArrayList loadTransductionPredictions(String trPredFile) throws IOException {
		TFloatArrayList list = new TFloatArrayList();
		BufferedReader in = null;
				
		try {
			in = new BufferedReader(new FileReader(trPredFile));
			
			String line;
			while ((line = in.readLine()) != null) {
				int idx = line.indexOf(' ');
				assert idx != -1;
				
				String token = line.substring(0, idx);
				idx = token.indexOf(':');
				assert idx != -1;
					
				double dist = getDouble(token.substring(0, idx));
				int sign = 1;
				String signStr = token.substring(idx+1);
				if (signStr.equals("-1"))
					sign = -1;
				
				list.add((float)(sign * dist));
			}
						
		} finally {
			closeStream(in);
		}

		return list;
	}
	
	/**
	 * Blank lines are skipped, and each other line must hold a single number, stored as a float in
	 * file order.
	 */
	public static TFloatArrayList loadRankingPredictions(String testPredFile) throws IOException {
		TFloatArrayList list = new TFloatArrayList();
		BufferedReader in = null;
				
		try {
			in = new BufferedReader(new FileReader(testPredFile));
			String line;
			
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				
				double value = getDouble(line);
				list.add((float)value);
			}
			
		} finally {
			closeStream(in);
		}

		return list;
	}
	
	/**
	 * Close errors are swallowed so that they never replace the result or the exception of the try
	 * block.
	 */
	private static void closeStream(BufferedReader in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception x) {}
		}
	}


	public String getModelFile() {
		return modelFile;
	}

	public void setModelFile(String modelFile) {
		this.modelFile = modelFile;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getTrainingFile() {
		return trainingFile;
	}

	public void setTrainingFile(String trainingFile) {
		this.trainingFile = trainingFile;
	}

	public double getC() {
		return C;
	}

	public void setC(double c) {
		C = c;
	}

	public double getCostFactor() {
		return costFactor;
	}

	public void setCostFactor(double costFactor) {
		this.costFactor = costFactor;
	}

	public boolean isUseRanking() {
		return useRanking;
	}

	/**
	 * Derives train.rpf from train.dat, so trainingFile must be set first; setting the flag to
	 * false clears the name.
	 */
	public void setUseRanking(boolean useRanking) {
		this.useRanking = useRanking;
		
		rankingPredFile = null;
		if (useRanking) {
			rankingPredFile = trainingFile.replaceAll("\\.\\w+$", ".rpf");
		}
	}

	public boolean isUseTransduction() {
		return useTransduction;
	}

	/**
	 * Same derivation as for ranking, with .tpf; a later setTrainingFile does not update this
	 * name.
	 */
	public void setUseTransduction(boolean useTransduction) {
		this.useTransduction = useTransduction;
		transductionPredFile = null;
		if (useTransduction)
			transductionPredFile = trainingFile.replaceAll("\\.\\w+$", ".tpf");
	}

	public boolean isUsePolynomialKernel() {
		return usePolynomialKernel;
	}

	public void setD(int d) {
		this.d = d;
	}

	public void setUsePolynomialKernel(boolean usePolynomialKernel) {
		this.usePolynomialKernel = usePolynomialKernel;
	}

	public boolean isUseRBFKernel() {
		return useRBFKernel;
	}

	public double getGamma() {
		return gamma;
	}

	public void setUseRBFKernel(boolean useRBFKernel) {
		this.useRBFKernel = useRBFKernel;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	public boolean isShowOutput() {
		return showOutput;
	}

	public void setShowOutput(boolean showOutput) {
		this.showOutput = showOutput;
	}
	
	public int getMaxNumIter() {
		return maxNumIter;
	}

	public void setMaxNumIter(int maxNumIter) {
		this.maxNumIter = maxNumIter;
	}		
	
	public String getReadFromAlphaFile() {
		return readFromAlphaFile;
	}

	public String getWriteToAlphaFile() {
		return writeToAlphaFile;
	}

	public void setReadFromAlphaFile(String readFromAlphaFile) {
		this.readFromAlphaFile = readFromAlphaFile;
	}

	public void setWriteToAlphaFile(String writeToAlphaFile) {
		this.writeToAlphaFile = writeToAlphaFile;
	}

	public boolean isUseForActiveQuery() {
		return useForActiveQuery;
	}

	public void setUseForActiveQuery(boolean useForActiveQuery) {
		this.useForActiveQuery = useForActiveQuery;
		// Chooses which learner executable learn() runs.
		if (useForActiveQuery) {
			svmLearnExec = "svm_learn_ext";
		} else 
			svmLearnExec = "svm_learn";
	}

}
