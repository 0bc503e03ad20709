package com.quanetor.mllib.gui;

import java.util.List;

public interface ISVMHandler
{

    /**
     * Each call updates the model that findDecisionBoundary later traces.
     */
    public void train() throws Exception;

    /**
     * 
     * @return set of points describing decision boundary
     */
    public List<DataPoint> findDecisionBoundary();

}
