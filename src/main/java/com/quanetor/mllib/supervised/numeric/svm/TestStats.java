/*
 * Mutable holder for one evaluation result: accuracy, precision, recall and F1 as doubles, plus
 * three integer counts. Values are filled through setters and read by SVMUtils.prepCSVLine to form
 * a CSV row. The fields are package-visible and start at zero until set.
 */
package com.quanetor.mllib.supervised.numeric.svm;

public class TestStats {
    double accuracy;

    double precision;

    double recall;

    int numCorrect;

    int totCorrect;

    int numIncorrect;

    double F1;

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public int getNumCorrect() {
        return numCorrect;
    }

    public void setNumCorrect(int numCorrect) {
        this.numCorrect = numCorrect;
    }

    public int getNumIncorrect() {
        return numIncorrect;
    }

    public void setNumIncorrect(int numIncorrect) {
        this.numIncorrect = numIncorrect;
    }

    public double getPrecision() {
        return precision;
    }

    public void setPrecision(double precision) {
        this.precision = precision;
    }

    public double getRecall() {
        return recall;
    }

    public void setRecall(double recall) {
        this.recall = recall;
    }

    /**
     * Lists every field except totCorrect, while prepCSVLine omits F1, so the two outputs do not
     * carry the same values.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(128);

        buf.append("TestStats::[");
        buf.append("accuracy=").append(accuracy);
        buf.append(",numCorrect=").append(numCorrect);
        buf.append(",numIncorrect=").append(numIncorrect);
        buf.append(",precision=").append(precision);
        buf.append(",recall=").append(recall);
        buf.append(",F1=").append(F1);
        buf.append(']');

        return buf.toString();
    }

    public double getF1() {
        return F1;
    }

    public void setF1(double f1) {
        F1 = f1;
    }

    public int getTotCorrect() {
        return totCorrect;
    }

    public void setTotCorrect(int totCorrect) {
        this.totCorrect = totCorrect;
    }
}
