/*
 * Prints, for five named data sets, the training-set size, the lowest and highest feature index
 * used by any training instance, and the test-set size. Paths come from SVMUtils.getDataSetMap,
 * looked up under the set's name and under the name plus "_test".
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MiscUtils {

    public static void showDatasetStats() throws IOException {
        Map<String, String> datasetMap = SVMUtils.getDataSetMap();

        String[] dsArr = new String[]{"bc", "diabetes", "a1a", "rcv1", "anaphora"};

        for (int i = 0; i < dsArr.length; i++) {

            System.out.println(dsArr[i]);

            String dsFile = datasetMap.get(dsArr[i]);
            DataReader reader = new DataReader(dsFile);
            List<FeatureVector> fvList = reader.loadInstances(true);
            System.out.println("training size:" + fvList.size());

            // Starting at the opposite extremes lets the first instance set both bounds; an empty
            // training set would print the two int extremes in reverse order.
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;

            for (FeatureVector fv : fvList) {
                int maxIdx = fv.getSparseVector().getMaxIndex();
                int minIdx = fv.getSparseVector().getMinIndex();

                if (max < maxIdx)
                    max = maxIdx;

                if (min > minIdx)
                    min = minIdx;
            }

            System.out.println("[" + min + "," + max + "]");

            // Only the size of the test set is reported; its feature indices are not scanned.
            dsFile = datasetMap.get(dsArr[i] + "_test");
            reader = new DataReader(dsFile);
            fvList = reader.loadInstances(true);

            System.out.println("testing size:" + fvList.size());

            System.out.println("----------------------");
        }


    }

    public static void main(String[] args) throws IOException {

        showDatasetStats();

    }
}
