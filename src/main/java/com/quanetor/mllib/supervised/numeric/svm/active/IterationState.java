/*
 * Holds a training file path, a test file path, an index and an instance count as one mutable
 * record; the constructor and setters store each value as given, with no checks.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

public class IterationState {
    /**
     * These fields are package-private, so any class in this package can read or change them
     * directly without going through the setters.
     */
    String trainFile;
    String testFile;
    int idx;
    int trInstanceSize;

    public IterationState(String trainFile, String testFile, int idx, int trInstanceSize) {
        this.trainFile = trainFile;
        this.testFile = testFile;
        this.idx = idx;
        this.trInstanceSize = trInstanceSize;
    }

    public String getTrainFile() {
        return trainFile;
    }

    public String getTestFile() {
        return testFile;
    }

    public int getIdx() {
        return idx;
    }

    public int getTrInstanceSize() {
        return trInstanceSize;
    }

    public void setTrainFile(String trainFile) {
        this.trainFile = trainFile;
    }

    public void setTestFile(String testFile) {
        this.testFile = testFile;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public void setTrInstanceSize(int trInstanceSize) {
        this.trInstanceSize = trInstanceSize;
    }
}
