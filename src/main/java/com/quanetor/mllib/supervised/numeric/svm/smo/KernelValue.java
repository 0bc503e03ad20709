/*
 * Pairs a kernel value with an integer age, computed as now minus startTime, and orders instances
 * by age so smaller ages sort first.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

public class KernelValue implements Comparable<KernelValue> {
	double value;
	int age;

	public KernelValue(double value, int age) {
		this.value = value;
		this.age = age;
	}

	public static KernelValue create(double value, long now, long startTime) {
		int age = (int) (now - startTime);
		return new KernelValue(value, age);
	}

	@Override
	public int compareTo(KernelValue kv) {
		return age - kv.age;
	}
}
