/*
 * Checks that a max-min margin query on ActiveWVPSMO keeps the shared cache consistent with the
 * model it leaves. A base model is trained on the first six loaded vectors and the rest form the
 * pool. After activeLearn, every labeled vector's cached F must equal the model's kernel sum minus
 * its label. A second learner built straight from data must also run a query and return a count
 * that is not negative.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.TestData;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;

public class ActiveWVPSMOTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void maxMinQueryLeavesTheOutputsOfTheBaseModel() throws Exception {
		String data = TestData.write(tmp.newFile(), TestData.twoClasses(30, 2, 0.4, 3));
		List<FeatureVector> all = new DataReader(data).loadInstances(true);
		List<FeatureVector> labeled = new ArrayList<FeatureVector>(all.subList(0, 6));
		List<FeatureVector> pool = new ArrayList<FeatureVector>(all.subList(6, all.size()));
		// The same cache manager goes to the base trainer and to ActiveWVPSMO, so the F values
		// read below come from the cache both were given.
		CacheManager cm = new CacheManager(100, true, true);
		Model base = new WVPSMOTrainer(new DataReader(new ArrayList<FeatureVector>(labeled)), new RBFKernel(1f), 4, 1,
				true, cm).train(null);
		ActiveWVPSMO smo = new ActiveWVPSMO(base, labeled, 4, 1, cm);
		smo.activeLearn(ActiveWVPSMO.MAXMIN_MARGIN, null, pool, false);
		Model m = smo.getCachedModel();
		// output subtracts the bias, so adding it back leaves the kernel sum alone, and F is that
		// sum less the label. For example, a sum of 0.7 on a label of 1 gives -0.3, which must
		// match within 0.01.
		for (FeatureVector fv : labeled)
			assertEquals(SMOJobsTest.output(m, fv) + m.getBias() - fv.getLabel(), cm.getF(fv.getId()), 0.01);
		// a candidate outside the margin with its own label leaves the model optimal
		assertTrue(smo.getSkippedMarginCalcCount() > 0);

		// a trainer read from data has no model before its first training
		CacheManager cm2 = new CacheManager(100, true, true);
		ActiveWVPSMO fromData = new ActiveWVPSMO(new DataReader(new ArrayList<FeatureVector>(labeled)), new RBFKernel(1f),
				4, 1, true, cm2);
		assertTrue(fromData.activeLearn(ActiveWVPSMO.MAXMIN_MARGIN, null, pool, false) >= 0);
	}
}
