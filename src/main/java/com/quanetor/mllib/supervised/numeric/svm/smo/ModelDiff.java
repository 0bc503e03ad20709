/*
 * Records how a re-evaluated SVM model differs from a reference model: the change in bias, plus
 * the support vectors that are new, dropped or have a changed alpha, matched by feature vector id.
 * calcSVMOut uses these differences to update a reference output, computing kernels only for
 * vectors that differ.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelDiff {
	/** TODO: Do we really need this here? */
	protected long startTime;

	protected CacheManager cm;

	protected List<Model.SupportVectorInfo> newSVList = new ArrayList<>(2);

	protected List<Model.SupportVectorInfo> removedSVList = new ArrayList<>(1);

	protected Map<Model.SupportVectorInfo, Double> deltaMap = null;

	protected int kernelCalcCount = 0;

	/** bias of the re-evaluated model less that of the reference model */
	protected double biasDelta;

	/**
	 * 
	 * @param refModel
	 * @param reevaledModel
	 * @param startTime
	 * @param cm
	 */
	public ModelDiff(Model refModel, Model reevaledModel, long startTime, CacheManager cm) {
		this.cm = cm;
		this.startTime = startTime;
		this.biasDelta = reevaledModel.getBias() - refModel.getBias();

		TIntObjectHashMap refIdAlphaSet = new TIntObjectHashMap();
		for (Model.SupportVectorInfo svi : refModel.getSupportVectors()) {
			refIdAlphaSet.put(svi.getFv().getId(), new Double(svi.getAlpha()));
		}

		TIntIntHashMap newSVIdSet = new TIntIntHashMap();
		for (Model.SupportVectorInfo svi : reevaledModel.getSupportVectors()) {
			FeatureVector fv = svi.getFv();
			newSVIdSet.put(fv.getId(), 1);

			// A null here means the id was not a support vector in the reference model, so the
			// vector counts as new.
			Double oldAlpha = (Double) refIdAlphaSet.get(fv.getId());
			if (oldAlpha == null) {
				newSVList.add(svi);
			} else if (Math.abs(oldAlpha - svi.getAlpha()) > 0) {
				double delta = svi.getAlpha() - oldAlpha;
				// Created lazily, so it stays null when no alpha changed; calcSVMOut checks for
				// that.
				if (deltaMap == null) {
					deltaMap = new HashMap<>(17);
				}
				deltaMap.put(svi, delta);
			}
		}
		for (Model.SupportVectorInfo svi : refModel.getSupportVectors()) {
			FeatureVector fv = svi.getFv();
			// Trove returns 0 for an absent key, so any reference id missing from the re-evaluated
			// model is treated as removed.
			if (newSVIdSet.get(fv.getId()) != 1) {
				removedSVList.add(svi);
			}
		}

	}

	/**
	 * Adds y*delta*K for changed vectors and y*alpha*K for new ones, and subtracts y*alpha*K for
	 * removed ones, and takes off the change of the bias. For example, refOut 0.3 with one new vector of label -1, alpha 0.5 and K 0.4
	 * gives 0.1.
	 */
	public double calcSVMOut(double refOut, FeatureVector fv, IKernel kernel) {
		// The output is taken as the sum minus the bias, so a bias that grew by 0.1 lowers the
		// output by 0.1.
		refOut -= biasDelta;
		if (deltaMap != null) {
			for (Model.SupportVectorInfo svi : deltaMap.keySet()) {
				double K = kernel.calcKernel(svi.getFv(), fv);
				double delta = deltaMap.get(svi).doubleValue();
				refOut += svi.getFv().getLabel() * delta * K;
			}
		}
		if (!newSVList.isEmpty()) {
			for (Model.SupportVectorInfo svi : newSVList) {
				double K = kernel.calcKernel(svi.getFv(), fv);
				refOut += svi.getFv().getLabel() * svi.getAlpha() * K;
			}
		}
		for (Model.SupportVectorInfo svi : removedSVList) {
			// These entries come from the reference model, so their old alpha is the one
			// withdrawn.
			refOut -= svi.getFv().getLabel() * svi.getAlpha() * kernel.calcKernel(svi.getFv(), fv);
		}
		return refOut;
	}

	public final double calcKernel(FeatureVector fva, FeatureVector fvb, IKernel kernel) {
		if (cm != null && cm.isUseKernelCache()) {
			double value = 0;
			KernelValue kv = cm.getQ(fva.getId(), fvb.getId());
			if (kv == null) {
				value = kernel.calcKernel(fva, fvb);
				// The cache stores Q, the label product times K, rather than K itself.
				double Q = fva.getLabel() * fvb.getLabel() * value;
				cm.putQ(fva.getId(), fvb.getId(), Q, startTime);
				kernelCalcCount++;
			} else {
				// A hit multiplies Q by the same label product again, which gives back K when
				// labels are +1 or -1.
				value = fva.getLabel() * fvb.getLabel() * kv.value;
			}
			return value;
		}
		kernelCalcCount++;
		return kernel.calcKernel(fva, fvb);
	}

	public int getKernelCalcCount() {
		return kernelCalcCount;
	}
}
