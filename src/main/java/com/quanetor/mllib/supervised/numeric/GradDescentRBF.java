/*
 * Trains a radial basis function network by gradient descent and then classifies with it. Inputs
 * and targets hold one column per sample, so M is the sample count, ni the input size and no the
 * output size. train must run first: it places C centroids on sample columns and builds a basis
 * matrix whose row 0 is all ones (bias) and whose other rows are (squared distance +
 * gamma²)^(1/(1-m)). It then keeps adjusting output weights w and centroids v from the residual.
 * Both classify methods read the w and v that train leaves behind.
 */
package com.quanetor.mllib.supervised.numeric;

import java.util.Iterator;
import java.util.List;

//Gradient descent based RBF Classifier
public class GradDescentRBF {
	private float x[] [], y[] [];
	private int M, C;
	private float  gamma;
	private int m;
	float etha;
	float epsilon;

	int ni, no;
	
	int iter = 0;

	float [] [] w;
	float [] [] v;

	public GradDescentRBF(
			float [] [] x, // input 
			float [] [] y, // desired output
			int C, // # of centroids
			float gamma, // shape parameter
			int m, // m for centroid calculation (has to be > 1)
			float etha,
			float epsilon // convergence parameter
		) {
		this.x = x;
		this.y = y;
		this.C = C;
		this.gamma = gamma;
		this.m = m;
		this.etha = etha;
		this.epsilon = epsilon;
		
		// Samples are columns, so x and y must have the same number of columns.
		M = x[0].length;
		if (M != y[0].length) throw new RuntimeException("inconsistent matrix sizes for x and y!");

		ni = x.length;
		no = y.length;

	}

	protected float [] [] initializeWeights(int w,int h) {
		
		return new float[w][h];
	}
	
	protected float [] [] initializeCentroids() {
		float [] [] v = new float[ni][C];
		
		for (int i=0; i<C; i++) {
			// M*i/C is integer division before rounding; with M=10 and C=3 the centroids start at
			// columns 0, 3 and 6.
			int idx = Math.round(M*i/C);
			for (int j=0; j<ni; j++) {
				v[j][i] = x[j][idx];
			}
		}
		return v;
	}
	
	public static float[] [] ones(int i, int j) {
		float [] [] mat = new float[i][j];
		
		for (i=0; i<mat.length; i++) {
			for (j=0; j<mat[i].length; j++ ) {
				mat[i][j] = 1.0f;
			}
		}
		return mat;
	}
	
	
	public static float [] [] multiply(float[] [] A, float [] [] B) {
		if (A[0].length != B.length) throw new RuntimeException("A # cols does not match B # rows");

		float [] [] C = new float[A.length][B[0].length];
		int m = A[0].length;
		int p = B[0].length;
		for (int i=0; i<A.length; i++) {
			for (int j=0; j<p; j++ ) {
				C[i][j] = 0.0f;
				for (int k=0; k<m; k++) {
					C[i][j] += A[i][k]*B[k][j];
				}
			}
		}
		return C;		
	}
	
	/**
	 * Writes into C instead of allocating; train uses this to refresh yhat in place, so C must
	 * already be A.length by B[0].length.
	 */
	public void multiply(float[] [] A, float [] [] B, float [] [] C) {
		if (A[0].length != B.length) throw new RuntimeException("A # cols does not match B # rows");

		int m = A[0].length;
		int p = B[0].length;
		for (int i=0; i<A.length; i++) {
			for (int j=0; j<p; j++ ) {
				C[i][j] = 0.0f;
				for (int k=0; k<m; k++) {
					C[i][j] += A[i][k]*B[k][j];
				}
			}
		}
	}
	
	public static float [] [] subtract(float [] [] A, float [] [] B) {
		float [] [] C = new float[A.length][A[0].length];
		int m = A[0].length;
		for (int i=0; i<A.length; i++) {
				for (int j=0; j<m; j++ ) {
					C[i][j] = A[i][j] - B[i][j];
				}
		}
		return C;		
	}
	
	protected double calcError(float[][] yhat) {
		double err = 0.0;
		for (int i=0; i<M; i++ ) {
			for (int j=0; j<no; j++) {
				err += (y[j][i] - yhat[j][i])*(y[j][i] - yhat[j][i]); 
			}
		}
		// Half the sum of squared residuals over all outputs and samples.
		err /= 2.0;
		return err;
	}
	
	public static float [] [] createCopy(float [] [] A) {
		float [] [] copy = new float[A.length][A[0].length];
		int m = A[0].length;
		for (int i=0; i<A.length; i++) {
			for (int j=0; j<m; j++) {
				copy[i][j] = A[i][j];
			}
		}
		return copy;
	}

	/** 
	 * copy content of A to dest
	 * @param A
	 * @param dest
	 */
	public static void copyMatrix(float [] [] A, float [] [] dest) {
		
		int m = A[0].length;
		for (int i=0; i<A.length; i++) {
			for (int j=0; j<m; j++) {
				dest[i][j] = A[i][j];
			}
		}
	}
	
	public void train() {
		double gamma2 = gamma*gamma;
				
		// With m=2 the exponent is -1, so each basis value is 1/(squared distance + gamma²).
		double pow = 1.0/(1.0-m);
				
		// New Java arrays are zero, so the first yhat is all zeros and the first err is half the
		// sum of squared targets.
		w = initializeWeights(no, C+1);
		v = initializeCentroids();
		float [] [] epsh = new float[C+1][M];
		float [] [] h = ones(C+1, M);		
		for (int j=0; j<C; j++) {
			for (int k=0; k<M; k++) {
				double diff = 0.0;
				for (int l=0; l<ni; l++) {
					diff += (x[l][k] - v[l][j])*(x[l][k] - v[l][j]);
				}
				
				// A sum near zero would blow up the negative power, so such entries are set to 0
				// instead.
				if (diff+gamma2 < 1.0e-6) {
					h[j+1][k] = 0.0f;
				} else {
					h[j+1][k] = (float) Math.pow(diff+gamma2, pow );
				}
			}
		}
		float [] [] yhat = multiply(w,h);
		double err = calcError(yhat);

		iter = 1;
		
		while (true) {
			double errOld = err;

			float [] [] epso = subtract(y,yhat);
			
			float [] tmp = new float[C+1];
			for (int i=0; i<no; i++) {
				for (int j=0; j<C+1; j++) tmp[j] = 0.0f;
				for (int k=0; k<M; k++) {
					for (int j=0; j<C+1; j++) {
						tmp[j] += epso[i][k]*h[j][k];
					}
				}
				for (int j=0; j<C+1; j++) {
					// Each output weight moves by etha times the residual times the basis value,
					// summed over all samples.
					w[i][j] += etha*tmp[j];
				}
			}
			
			// This step reads the weights just updated above, not the ones that produced epso.
			for (int k=0; k<M; k++) {
				for (int j=0; j<C; j++) {
					double sum = 0.0;
					for (int l=0; l<no; l++) {
						sum += epso[l][k]*w[l][j+1];
					}
					epsh[j][k] = (float) (2.0/(m-1)*Math.pow(h[j+1][k], m) * sum); 
				}
			}
			
			tmp = new float[ni];
			for (int j=0; j<C; j++) {
				for (int l=0; l<ni; l++) tmp[l] = 0.0f;
				for (int k=0; k<M; k++) {
					for (int l=0; l<ni; l++) {
						tmp[l] += epsh[j][k]*(x[l][k] - v[l][j]); 
					}
				}
				// Centroid j moves by etha times the samples' offsets from it, weighted by epsh.
				for (int l=0; l<ni; l++) v[l][j] += etha*tmp[l];
			}
			
			for (int j=0; j<C; j++ ) {
				for (int k=0; k<M; k++) {
					double diff = 0.0;
					for (int l=0; l<ni; l++) {
						diff += (x[l][k] - v[l][j])*(x[l][k] - v[l][j]);
					}
					if (diff+gamma2 < 1.0e-6) {
						h[j+1][k] = 0.0f;
					} else {
						h[j+1][k] = (float) Math.pow(diff+gamma2, pow );
					}
				}
			}

			multiply(w,h, yhat);
			err = calcError(yhat);
			
			// de is only printed and plays no part in stopping.
			double de = (errOld - err)/errOld;
			System.out.println ("Iteration # :"  + iter + " Err="+err+ " de = "+ de );
			
			// iter starts at 1, so at most 501 update passes run before the loop exits.
			if (iter > 500) {
				break;
			}
			
			if (err <= epsilon) {
				break;
			}
			
			iter ++;
		}
		
		System.out.println ("Finished training.");
	}

	/**
	 * Classify the given input 
	 * @param xi		input vector
	 * @return classified output
	 */
	public float [] classify(
			float [] xi
			) {
		double gamma2 = gamma*gamma;
		
		float [] h = new float[C+1];
		// Slot 0 is the bias term, matching the row of ones in train.
		h[0] = 1.0f;
		
		
		double pow = 1.0/(1-m);
		for (int j=0; j<C; j++) {
			double diff = 0.0;
			for (int l=0; l<ni; l++) {
				diff += (xi[l] - v[l][j])*(xi[l] - v[l][j]);
			}
			
			if (diff+gamma2 < 1.0e-5) {
				h[j+1] = 0.0f;
			} else {
				h[j+1] = (float) Math.pow(diff+gamma2, pow);
			}
		}
		
						
		float [] yhat = new float[no];
		
		for (int i=0; i<no; i++) {
			yhat[i] = 0.0f;
			for (int j=0; j<C+1; j++) {
				yhat[i] += w[i][j]*h[j];
			}
		}

		return yhat;
	}
	
	public ResultStats classify(List<float[]> instanceList, List<float[]> actualOutList) {
		
		double rms = 0.0;
		int noCorrect = 0;
		Iterator<float[]> cIter = actualOutList.iterator();
		
		// One counter per output. The size comes from the field y, because the local y declared in
		// the loop hides it only inside the loop.
		int [] noCorrects = new int[y.length]; 
		
		
		// The two lists are walked in step, with instanceList deciding when to stop.
		for (Iterator<float[]> iter = instanceList.iterator(); iter.hasNext(); ) {
			float [] y = cIter.next();
			float [] xi = iter.next();
			
		
			float [] yhat = classify(xi);
						
			float yhatMax = Float.NEGATIVE_INFINITY;
			float yMax = Float.NEGATIVE_INFINITY;
			int predictedClass = -1;
			int actualClass = -1;
			for (int i=0; i<yhat.length; i++) {
				rms += ( (y[i] - yhat[i]) * (y[i] - yhat[i]));
				
				// The strict comparison keeps the first index on ties. Classes are numbered from
				// 1.
				if (yhat[i] > yhatMax) { 
					yhatMax = yhat[i];
					predictedClass = i+1;
				}
				if (y[i] > yMax) {
					yMax = y[i];
					actualClass = i+1;
				}
			}
			
			if (actualClass == predictedClass ) {
				noCorrect++;
				noCorrects[actualClass-1]++;
			} // else wrongly classified			
		}

		// Squared error summed over all outputs is divided by the instance count only; for
		// example, 2 instances with a total of 0.5 give sqrt(0.25)=0.5.
		rms = Math.sqrt(rms / (double)(actualOutList.size()) );
		double percent = (double)(100)*noCorrect / (double)(actualOutList.size());

		return new ResultStats(noCorrect, instanceList.size(), percent, rms, noCorrects);
	}
}
