/*
 * Drives pool-based active learning for the 2-D SVM GUI, one query per call, using
 * ~/.SVM2dGUI/train.dat as both the master training set and the master test set. Each train()
 * advances the nested learner by one step and names the grid dump after the new iteration index.
 * It then reloads all master points into fvList and wraps the learner's current model in a
 * classifier. The nested learner keeps the iteration state, the chosen instance and a label streak
 * between calls, and writes per-iteration train and test files into the same directory.
 */
package com.quanetor.mllib.gui;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.active.ExtActiveSMOWSO2;
import com.quanetor.mllib.supervised.numeric.svm.active.IterationState;
import com.quanetor.mllib.supervised.numeric.svm.active.TrainTestResult;
import com.quanetor.mllib.supervised.numeric.svm.smo.ActiveSMOWSO2;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import gnu.trove.TIntDoubleHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ActiveSMOWSO2Handler extends AbstractSVMHandler {

    IncrExtActiveSMOWSO2 asmo;

    String masterTrainFile;

    /**
     * The fixed seed feeds both the learner's Random and the SVM, so the query sequence repeats
     * for the same data and C. The learner is built with sample size 200, an RBF kernel with
     * parameter 1.0 and a limit of 20 queries.
     */
    public ActiveSMOWSO2Handler(double C, int queryMethod) throws IOException {
        File dir = new File(System.getProperty("user.home"), ".SVM2dGUI");
        masterTrainFile = new File(dir, "train.dat").getAbsolutePath();
        String masterTestFile = masterTrainFile;
        CacheManager cm = new CacheManager(1000, false, false);
        long seed = 76894563l;
        asmo = new IncrExtActiveSMOWSO2(masterTrainFile, masterTestFile, dir.getAbsolutePath(),
                new Random(seed), cm, DataReader.NONE, 200);
        asmo.setSVMParams(new RBFKernel(1.0f), C, seed);
        asmo.theQueryMethod = queryMethod;
        asmo.setNumQueries(20);
    }

    public void setUseFiltering(boolean useFiltering) {
        asmo.setUseFiltering(useFiltering);
    }

    @Override
    public void train() throws Exception {
        asmo.step();
        // The suffix gives each step its own grid file. For example, the step that reaches index 3
        // writes svm_boundary_3.dat.
        this.suffix = "_" + asmo.curIS.getIdx();
        DataReader reader = new DataReader(masterTrainFile);
        this.fvList = reader.loadInstances(true);
        classifier = new SVMClassifier(asmo.getCurModel(), fvList, null, null);
    }

    public FeatureVector getSelectedInstance() {
        return asmo.getSelectedInstance();
    }

    public List<FeatureVector> getCurLabeledList() {
        return asmo.getCurLabeledList();
    }

    public Model getCurModel() {
        return asmo.getCurModel();
    }

    @Override
    public Model getModel() {
        return null;
    }

    public static class IncrExtActiveSMOWSO2 extends ExtActiveSMOWSO2 {
        IterationState curIS;
        int theQueryMethod = SIMPLE;
        Model curModel;
        FeatureVector selectedInstance;
        List<Integer> streakList = new ArrayList<>();


        public IncrExtActiveSMOWSO2(String masterTrainFile, String masterTestFile, String workDir, Random rnd, CacheManager cm, int readerOptions, int sampleSize) throws IOException {
            super(masterTrainFile, masterTestFile, workDir, rnd, cm, readerOptions, sampleSize, 1.0);
        }

        /**
         * The first call only initializes and trains the initial model. Later calls each add one
         * labeled instance until the iteration index reaches the query count, after which calls
         * only print. Each query step trains twice: first on the current files to rank candidates,
         * then on the enlarged labeled set against the master test file.
         */
        public void step() throws Exception {
            FeatureVector nextLabeled = null;
            if (curIS == null) {
                curIS = initialize();
                TrainTestResult result = trainTest(curIS.getTrainFile(), curIS.getTestFile());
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

            TrainTestResult result = trainTest(trainFile, testFile);

            int curIter = curIS.getIdx();

            ActiveSMOWSO2.MarginInfo mmmi = null;

            Model prevModel = null;
            TIntDoubleHashMap prevModelPredMap = new TIntDoubleHashMap();


            // after a streak of same-labeled picks, pick a random sample instead
            if (streakList.size() >= 4) {
                // Four or more consecutive picks with one label force a random candidate. If that
                // candidate carries the other label, the streak restarts; otherwise the streak
                // below grows to five and the next step is random again.
                System.out.println("************** Doing random selection *************");
                int rndIdx = rnd.nextInt(sampleList.size());
                FeatureVector afv = sampleList.get(rndIdx);
                mmmi = new ActiveSMOWSO2.MarginInfo(afv.getId());
                if (afv.getLabel() != streakList.get(streakList.size() - 1)) {
                    streakList.clear();
                }
            } else if(theQueryMethod == SIMPLE) {
                List<FeatureVector> list = new ArrayList<>(sampleList);
                mmmi = findInstanceBySimple(list, result.getM(), prevModel, prevModelPredMap);
            } else if(theQueryMethod == MAXMIN_MARGIN) {
                mmmi = findInstanceByMaxMinMargin(result.getM(), theQueryMethod, false, result.getGradientMap());
            }
            System.out.println("nextLabeledId:" + mmmi.getFvId());
            // The chosen id is mapped back to its FeatureVector before the id is marked as seen
            // and the pool is resampled.
            for (FeatureVector afv : sampleList) {
                if (afv.getId() == mmmi.getFvId()) {
                    nextLabeled = afv;
                    break;
                }
            }

            seenFvIdxSet.add(mmmi.getFvId());
            resample();
            curLabeledList.add(nextLabeled);

            selectedInstance = nextLabeled;

            int numPos = 0;
            for (FeatureVector fvi : curLabeledList) {
                if (fvi.getLabel() > 0) {
                    numPos++;
                }
            }
            int numNeg = curLabeledList.size() - numPos;
            // Ratio of negatives to positives among the labeled instances; for example, 5 negative
            // and 3 positive give 1.667. With no positives the double division yields Infinity
            // rather than throwing.
            costFactor = (double) numNeg / (double) numPos;
            System.out.println("@@@@@@@@@@  new costFactor:" + costFactor);

            // streakList holds one entry per consecutive pick sharing the latest label, so its
            // size is the current streak length.
            if (streakList.isEmpty()) {
                streakList.add(nextLabeled.getLabel());
            } else {
                Integer lastLabel = streakList.get(streakList.size() - 1);
                if (lastLabel == nextLabeled.getLabel()) {
                    streakList.add(lastLabel);
                } else {
                    streakList.clear();
                    streakList.add(nextLabeled.getLabel());
                }
            }

            // The labeled set becomes the next training file and the current sample the next test
            // file, and the new IterationState points the following step at both.
            trainFile = workDir + "/train_" + (curIter + 1) + ".dat";
            DataWriter.save(curLabeledList, trainFile);

            testFile = workDir + "/test_" + (curIter + 1) + ".dat";
            DataWriter.save(sampleList, testFile);

            result = trainTest(trainFile, masterTestFile);
            curModel = result.getM();
            curIS = new IterationState(trainFile, testFile, curIter + 1, curLabeledList.size());
        }

        public void setUseFiltering(boolean useFiltering) {
            this.useFilter = useFiltering;
        }

        public IterationState getCurIS() {
            return curIS;
        }

        public Model getCurModel() {
            return curModel;
        }

        public FeatureVector getSelectedInstance() {
            return selectedInstance;
        }

        public int getTheQueryMethod() {
            return theQueryMethod;
        }

        public List<FeatureVector> getCurLabeledList() {
            // Read-only view, because the learner keeps adding to the underlying list.
            return Collections.unmodifiableList(curLabeledList);
        }
    }
}
