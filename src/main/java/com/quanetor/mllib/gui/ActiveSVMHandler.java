/*
 * Runs the same one-query-per-call active learning loop for the GUI, backed by IncrActiveSMO2,
 * which keeps a single incremental ActiveWVPSMO solver across steps. train() advances the learner,
 * reloads every master point from ~/.SVM2dGUI/train.dat and wraps the current model for boundary
 * tracing. Because suffix is never set here, every step overwrites the same svm_boundary.dat grid
 * dump. IncrActiveSMO is a file-based variant that writes new train and test files each step and
 * retrains from them. Both learners work on FVInfo entries that pair each vector with its master
 * index.
 */
package com.quanetor.mllib.gui;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;
import com.quanetor.mllib.supervised.numeric.svm.active.ActiveSMO;
import com.quanetor.mllib.supervised.numeric.svm.active.ActiveSVM;
import com.quanetor.mllib.supervised.numeric.svm.active.IterationState;
import com.quanetor.mllib.supervised.numeric.svm.smo.ActiveWVPSMO;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import commonlib.Assertion;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ActiveSVMHandler extends AbstractSVMHandler {

    IncrActiveSMO2 asmo;

    String masterTrainFile;

    /**
     * Only the seed and C are chosen here; the kernel and the query count are fixed inside
     * IncrActiveSMO2.
     */
    public ActiveSVMHandler(double C, int queryMethod) throws IOException {
        File dir = new File(System.getProperty("user.home"), ".SVM2dGUI");
        masterTrainFile = new File(dir, "train.dat").getAbsolutePath();
        String masterTestFile = masterTrainFile;
        CacheManager cm = new CacheManager(1000, false, false);
        asmo = new IncrActiveSMO2(masterTrainFile, masterTestFile, dir.getAbsolutePath(),
                new Random(76894563l), C, cm);
        asmo.setTheQueryMethod(queryMethod);
    }

    public List<FVInfo> getCurLabeledList() {
        return asmo.getCurLabeledList();
    }

    public FVInfo getSelectedInstance() {
        return asmo.getSelectedInstance();
    }

    @Override
    public void train() throws Exception {
        // assignIds is used only when the first step builds the solver, so later calls ignore it.
        asmo.step(true);
        DataReader reader = new DataReader(masterTrainFile);
        this.fvList = reader.loadInstances(true);
        classifier = new SVMClassifier(asmo.getCurModel(), fvList, null, null);
    }

    public static class IncrActiveSMO extends ActiveSMO {
        IterationState curIS;
        int theQueryMethod = SIMPLE;
        Model curModel;
        FVInfo selectedInstance;

        public IncrActiveSMO(String masterTrainFile, String masterTestFile, String workDir, Random rnd, double C,
                             CacheManager cm) throws IOException {
            super(masterTrainFile, masterTestFile, workDir, rnd, cm, DataReader.NONE);
            // Uses an RBF kernel with parameter 1.0 and allows 30 queries.
            setSVMParams(new RBFKernel(1.0f), C, 76894563l);
            this.setNumQueries(30);
        }

        public IncrActiveSMO(String masterTrainFile, String masterTestFile, String workDir, CacheManager cm) throws IOException {
            super(masterTrainFile, masterTestFile, workDir, cm, DataReader.NONE);
        }

        public List<FVInfo> getCurLabeledList() {
            return Collections.unmodifiableList(curLabeledList);
        }

        /**
         * The first call initializes and trains. Each later call picks one entry of remainingList
         * by the query method and moves it to curLabeledList. It then saves both lists as the next
         * index's train and test files and retrains against the master test file. Calls after the
         * query count is reached only print.
         */
        public void step() throws Exception {
            FVInfo nextLabeled = null;
            boolean assignIds = true;
            if (curIS == null) {
                curIS = initialize();
                TrainTestResult result = trainTest(curIS.getTrainFile(), curIS.getTestFile(), assignIds);
                curModel = result.getM();
                return;
            }
            if (curIS.getIdx() >= this.getNumQueries()) {
                System.out.println("finished querying");
                return;
            }

            System.out.println("********************** ITER: " + curIS.getIdx() + " ***********");

            String trainFile = curIS.getTrainFile();
            String testFile = curIS.getTestFile();

            TrainTestResult result = trainTest(trainFile, testFile, assignIds);

            int curIter = curIS.getIdx();

            int nextLabeledIdx = -1;
            if(theQueryMethod == SIMPLE) {
                nextLabeledIdx = findInstanceBySimple(testFile);
            } else if(theQueryMethod == MAXMIN_MARGIN) {
                nextLabeledIdx = findInstanceByMaxMinMargin(result.getM(), false);
            }
            System.out.println("nextLabeledIdx:" + nextLabeledIdx);
            // remove both returns the chosen entry and takes it out of the candidate pool, so it
            // cannot be picked again.
            nextLabeled = remainingList.remove(nextLabeledIdx);
            selectedInstance = nextLabeled;
            curLabeledList.add(nextLabeled);

            trainFile = workDir + "/train_" + (curIter + 1) + ".dat";
            DataWriter.saveFVI(curLabeledList, trainFile);

            testFile = workDir + "/test_" + (curIter + 1) + ".dat";
            DataWriter.saveFVI(remainingList, testFile);

            result = trainTest(trainFile, masterTestFile, assignIds);
            curModel = result.getM();
            curIS = new IterationState(trainFile, testFile, curIter + 1, curLabeledList.size());
        }

        public Model getCurModel() {
            return curModel;
        }

        public int getTheQueryMethod() {
            return theQueryMethod;
        }

        public void setTheQueryMethod(int theQueryMethod) {
            this.theQueryMethod = theQueryMethod;
        }

        public FVInfo getSelectedInstance() {
            return selectedInstance;
        }
    }

    /**
     * Incremental learner: the solver is created once on the first step and then receives one
     * newly labeled instance per step, so its state spans calls. Uses an RBF kernel with parameter
     * 0.5 and allows 35 queries.
     */
    public static class IncrActiveSMO2 extends ActiveSVM {
        IterationState curIS;
        int theQueryMethod = SIMPLE;
        Model curModel;
        FVInfo selectedInstance;
        ActiveWVPSMO smo;

        public IncrActiveSMO2(String masterTrainFile, String masterTestFile, String workDir, Random rnd, double C,
                              CacheManager cm) throws IOException {
            super(masterTrainFile, masterTestFile, workDir, rnd, cm, DataReader.NONE);
            setSVMParams(new RBFKernel(0.5f), C, 76894563l);
            this.setNumQueries(35);
        }

        /**
         * Only stores the settings; they are read when step builds the solver on its first call.
         */
        public void setSVMParams(IKernel kernel, double C, long seed) {
            this.kernel = kernel;
            this.C = C;
            this.rndSeed = seed;
        }

        public IncrActiveSMO2(String masterTrainFile, String masterTestFile, String workDir, CacheManager cm) throws IOException {
            super(masterTrainFile, masterTestFile, workDir, cm, DataReader.NONE);
        }

        public List<FVInfo> getCurLabeledList() {
            return Collections.unmodifiableList(curLabeledList);
        }

        /**
         * Draws the initial labeled set as alternating positive and negative samples; for example,
         * initialLabeledSize 4 gives +1, -1, +1, -1. The size must be even, and each draw must
         * return an instance or the assertion fails. Every master vector whose index is not in
         * seenFvIdxSet becomes a candidate in remainingList, carrying that index.
         */
        protected IterationState initialize() throws IOException{
            assert initialLabeledSize%2==0;
            int posCount = initialLabeledSize/2;
            curLabeledList.clear();

            for (int i = 0; i < posCount; i++) {
                FVInfo fvi = sampleWithoutReplacement(1);
                Assertion.assertIt(fvi!=null);

                curLabeledList.add(fvi);

                fvi = sampleWithoutReplacement(-1);
                Assertion.assertIt(fvi!=null);

                curLabeledList.add(fvi);
            }

            String trainFile = workDir+"/"+ "train_0.dat";
            DataWriter.saveFVI(curLabeledList, trainFile);

            remainingList.clear();
            int idx = 0;
            for(FeatureVector fv : masterTrainFVList) {
                if(!seenFvIdxSet.contains(idx)) {
                    remainingList.add(new FVInfo(fv, idx));
                }
                idx++;
            }

            String testFile = workDir+"/"+ "test_0.dat";
            DataWriter.saveFVI(remainingList, testFile);

            return new IterationState(trainFile, testFile, 0, initialLabeledSize);
        }

        /**
         * Trains from the solver's current state and scores the model on the whole master training
         * set. It needs smo, which the first step creates.
         */
        public ActiveSMO.TrainTestResult trainTest() throws Exception {
            Model m = smo.train(null);

            SVMClassifier sc = new SVMClassifier(m, masterTrainFVList, null, null);
            TestStats ts = sc.classify();

            System.out.println("Classification # of Kernel calculations: " + sc.getNumKernelCalcs());

            return new ActiveSMO.TrainTestResult(ts, m);
        }

        /**
         * The first call builds the solver on the initial labeled set and caches its model. Later
         * calls train, let the solver pick a candidate, add it together with the previous model,
         * and retrain. No files are written on this path, so the IterationState keeps the train_0
         * and test_0 names from initialize.
         */
        public void step(boolean assignIds) throws Exception {
            FVInfo nextLabeled = null;
            if (curIS == null) {
                curIS = initialize();

                List<FeatureVector> cll = ActiveSVM.toFeatureVectorList(curLabeledList);
                DataReader reader = new DataReader(cll);
                CacheManager cm = new CacheManager(1000, false, false);
                smo = new ActiveWVPSMO(reader, kernel, C, rndSeed, assignIds, cm);
                ActiveSMO.TrainTestResult result = trainTest();
                curModel = result.getM();
                smo.setCachedModel(curModel);
                return;
            }
            if (curIS.getIdx() >= this.getNumQueries()) {
                System.out.println("finished querying");
                return;
            }
            smo.setSkipInitialization(true);

            System.out.println("********************** ITER: " + curIS.getIdx() + " ***********");

            String trainFile = curIS.getTrainFile();
            String testFile = curIS.getTestFile();

            ActiveSMO.TrainTestResult result = trainTest();

            int curIter = curIS.getIdx();

            int nextLabeledIdx = -1;
            // The returned index is used as a position in remainingList, so the same list order is
            // passed in and removed from.
            nextLabeledIdx = smo.activeLearn(theQueryMethod, null, ActiveSVM.toFeatureVectorList(remainingList), false);
            System.out.println("nextLabeledIdx:" + nextLabeledIdx);
            System.out.println("*** Skipped margin calculations:"+smo.getSkippedMarginCalcCount());
            nextLabeled = remainingList.remove(nextLabeledIdx);
            selectedInstance = nextLabeled;
            curLabeledList.add(nextLabeled);

            // curModel still holds the model from before this pick; it is replaced only after the
            // retrain below.
            smo.addLabeledInstance(selectedInstance.getFv(), curModel);

            // From the step with index 11 onward, relaxC runs once per step.
            if(curIter>10) {
                smo.relaxC();
            }

            result = trainTest();
            curModel = result.getM();
            curIS = new IterationState(trainFile , testFile , curIter + 1, curLabeledList.size());
        }

        public Model getCurModel() {
            return curModel;
        }

        public int getTheQueryMethod() {
            return theQueryMethod;
        }

        public void setTheQueryMethod(int theQueryMethod) {
            this.theQueryMethod = theQueryMethod;
        }

        public FVInfo getSelectedInstance() {
            return selectedInstance;
        }
    }

    public Model getCurModel() {
        return asmo.getCurModel();
    }

    @Override
    public Model getModel() {
        return null;
    }
}
