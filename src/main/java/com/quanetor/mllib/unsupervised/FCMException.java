/*
 * Checked exception raised when FCM setup lacks both training data and a data file.
 */
package com.quanetor.mllib.unsupervised;

public class FCMException extends Exception {

    private static final long serialVersionUID = 4443573760166465225L;

    public FCMException() {
        super();
    }

    public FCMException(String msg) {
        super(msg);
    }
}
