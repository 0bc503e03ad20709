/*
 * Builds an SMO trainer over the shared train.dat, with a kernel from the given type and
 * parameters. train() writes the model to train.mdl, then classifies the loaded vectors into
 * train.pred; fvList and classifier come from AbstractSVMHandler.
 */
package com.quanetor.mllib.gui;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.KernelFactory;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import java.io.File;
import java.util.Map;

/**
 * Handles the steps in the SVM algorithm.
 */
public class SVMHandler extends AbstractSVMHandler {
	
	protected SMOWSO2Trainer trainer;
	
	protected String trainFile;
	
	protected String modelFile;
	
	protected Model model;
	
	public SVMHandler(double C, String kernelType, Map<String, String> paramMap) throws Exception {
		File dir = new File(System.getProperty("user.home"), ".SVM2dGUI");
		trainFile = new File(dir, "train.dat").getAbsolutePath();
		// "/home/u/.SVM2dGUI/train.dat" becomes "/home/u/.SVM2dGUI/train.mdl".
		modelFile = trainFile.replaceFirst("\\.dat$", ".mdl");
		
		DataReader reader = new DataReader(trainFile);		
		
		IKernel kernel = null;
		// If either argument is null, an RBF kernel with parameter 1.0 is used.
		if (kernelType != null && paramMap != null) {
			kernel = KernelFactory.createKernel(kernelType, paramMap);
		} else {
			kernel = new RBFKernel(1.0f);
		}
		
		CacheManager cm = new CacheManager(1000, false, false);
		// C <= 0, such as the adapter's -1, trains with C = 1.0.
		if (C <= 0) {
			trainer = new SMOWSO2Trainer(reader, kernel, 1.0, cm, 1.0);
		} else {
			trainer = new SMOWSO2Trainer(reader, kernel, C, cm, 1.0);
		}
		trainer.setUseFirstOrderWSS(true);
		fvList = reader.loadInstances(true);
	}
	
	@Override
	public void train() throws Exception {
		model = trainer.train(modelFile);
		String predFile = modelFile.replaceFirst("\\.mdl", ".pred");
		classifier = new SVMClassifier(model, fvList, predFile, null);
		classifier.classify();
	}

	@Override
	public Model getModel() {
		return model;
	}
}
