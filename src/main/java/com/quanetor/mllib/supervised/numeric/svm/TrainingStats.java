/*
 * Mutable holder for one training run's estimated error, recall, precision, C value and cost
 * factor, with a readable toString.
 */
package com.quanetor.mllib.supervised.numeric.svm;

public class TrainingStats {
    double estErr;

    double recall;

    double precision;

    double c;

    /**
     * Starts at 1.0 whichever constructor is used. The three-argument constructor leaves c at 0
     * and this field at 1.0 until their setters run.
     */
    double costFactor = 1.0;

    public TrainingStats() {
    }

    public TrainingStats(double estErr, double recall, double precision) {
        this.estErr = estErr;
        this.recall = recall;
        this.precision = precision;
    }

    public double getC() {
        return c;
    }

    public void setC(double c) {
        this.c = c;
    }

    public double getCostFactor() {
        return costFactor;
    }

    public void setCostFactor(double costFactor) {
        this.costFactor = costFactor;
    }

    public double getEstErr() {
        return estErr;
    }

    public void setEstErr(double estErr) {
        this.estErr = estErr;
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
     * Prints c under the label "C" and costFactor under "J".
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(128);

        buf.append("TrainingStats::[");
        buf.append("estErr=").append(estErr);
        buf.append(",recall=").append(recall);
        buf.append(",precision=").append(precision);
        buf.append(",C=").append(c);
        buf.append(",J=").append(costFactor);
        buf.append(']');

        return buf.toString();
    }
}
