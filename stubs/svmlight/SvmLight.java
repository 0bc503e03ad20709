/*
 * Stand-in for the SVM-light programs svm_learn, svm_classify and svm_learn_ext, which no registry
 * serves: a small working replacement written from this project's calls (SVMLightWrapper and the
 * active-learning runners). Training hands on to libsvm; the model file, the printed estimates
 * and switched.list are this stand-in's own. stubs/bin holds the commands that start it.
 */
package svmlight;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class SvmLight {
	/** kernel type, degree and the -g, -s, -r parameters */
	int t = 0, d = 3;
	double g = 1, s = 1, r = 1;

	/** One data line: its label, its features as written and as nodes. */
	static class Line {
		int label;
		String features;
		svm_node[] x;
	}

	/** Usage: SvmLight learn|learn_ext|classify followed by the program's own arguments. */
	public static void main(String[] args) throws IOException {
		svm.svm_set_print_string_function(msg -> {});
		if (args[0].equals("classify"))
			new SvmLight().classify(args[1], args[2], args[3]);
		else
			new SvmLight().learn(Arrays.copyOfRange(args, 1, args.length), args[0].equals("learn_ext"));
	}

	static List<Line> read(String file) throws IOException {
		List<Line> lines = new ArrayList<Line>();
		for (String text : Files.readAllLines(Paths.get(file))) {
			Line line = parse(text);
			if (line != null)
				lines.add(line);
		}
		return lines;
	}

	/** @return the line's label and features, or null for a line without data */
	static Line parse(String text) {
		int hash = text.indexOf('#');
		String[] toks = (hash < 0 ? text : text.substring(0, hash)).trim().split("\\s+");
		if (toks[0].isEmpty())
			return null;
		Line line = new Line();
		line.label = (int) Double.parseDouble(toks[0].replace("+", ""));
		line.features = String.join(" ", Arrays.copyOfRange(toks, 1, toks.length));
		line.x = new svm_node[toks.length - 1];
		for (int i = 1; i < toks.length; i++) {
			String[] iv = toks[i].split(":");
			line.x[i - 1] = new svm_node();
			line.x[i - 1].index = Integer.parseInt(iv[0]);
			line.x[i - 1].value = Double.parseDouble(iv[1]);
		}
		Arrays.sort(line.x, (a, b) -> a.index - b.index);
		return line;
	}

	double kernel(svm_node[] a, svm_node[] b) {
		double dot = 0, aa = 0, bb = 0;
		for (int i = 0, j = 0; i < a.length && j < b.length;) {
			if (a[i].index == b[j].index)
				dot += a[i++].value * b[j++].value;
			else if (a[i].index < b[j].index)
				i++;
			else
				j++;
		}
		if (t == 1)
			return Math.pow(s * dot + r, d);
		if (t == 2) {
			for (svm_node n : a)
				aa += n.value * n.value;
			for (svm_node n : b)
				bb += n.value * n.value;
			return Math.exp(-g * (aa + bb - 2 * dot));
		}
		// Kernel types other than 1 and 2 give the plain dot product here, both in the estimates
		// and in classify. SVM-light's type 3 is instead the sigmoid tanh(s a*b + c).
		return dot;
	}

	/** the squared distance of x from the origin in the kernel's space */
	double radius2(svm_node[] x) {
		svm_node[] zero = new svm_node[0];
		return kernel(x, x) - 2 * kernel(x, zero) + kernel(zero, zero);
	}

	void learn(String[] args, boolean ext) throws IOException {
		Map<String, String> opts = new HashMap<String, String>();
		int i = 0;
		// Every option is taken to carry one value. Options this code does not read, such as
		// SVM-light's -x or -z, are accepted and ignored.
		for (; i < args.length && args[i].startsWith("-"); i += 2)
			opts.put(args[i], args[i + 1]);
		String trainFile = args[i], modelFile = args[i + 1];
		t = Integer.parseInt(opts.getOrDefault("-t", "0"));
		d = Integer.parseInt(opts.getOrDefault("-d", "3"));
		g = Double.parseDouble(opts.getOrDefault("-g", "1"));
		s = Double.parseDouble(opts.getOrDefault("-s", "1"));
		r = Double.parseDouble(opts.getOrDefault("-r", "1"));

		List<Line> all = read(trainFile);
		List<Line> labeled = new ArrayList<Line>();
		List<Integer> positions = new ArrayList<Integer>();
		double sumLen = 0;
		for (int k = 0; k < all.size(); k++) {
			// Only nonzero labels are trained on; label-0 lines serve only for the highest index,
			// the -a file and the ext ranking. SVM-light's svm_learn instead runs transductive
			// training when the file holds examples labeled 0.
			if (all.get(k).label != 0) {
				labeled.add(all.get(k));
				positions.add(k);
				sumLen += Math.sqrt(radius2(all.get(k).x));
			}
		}
		double C;
		if (opts.containsKey("-c")) {
			C = Double.parseDouble(opts.get("-c"));
		} else {
			double avgLen = sumLen / labeled.size();
			C = 1 / (avgLen * avgLen);
			System.out.println(String.format(Locale.US, "Setting default regularization parameter C=%.4f", C));
		}

		svm_problem prob = new svm_problem();
		prob.l = labeled.size();
		prob.x = new svm_node[prob.l][];
		prob.y = new double[prob.l];
		for (int k = 0; k < prob.l; k++) {
			prob.x[k] = labeled.get(k).x;
			prob.y[k] = labeled.get(k).label;
		}
		svm_parameter param = new svm_parameter();
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = t;
		param.degree = d;
		param.gamma = t == 1 ? s : g;
		param.coef0 = r;
		param.C = C;
		param.eps = 0.001;
		param.cache_size = 100;
		param.shrinking = 1;
		if (opts.containsKey("-j")) {
			param.nr_weight = 1;
			param.weight_label = new int[] { 1 };
			param.weight = new double[] { Double.parseDouble(opts.get("-j")) };
		}
		svm_model model = svm.svm_train(prob, param);
		// libsvm's decision value favours its first label: make it favour +1
		double sign = model.label[0] == 1 ? 1 : -1;
		double b = sign * model.rho[0];
		double[] alphaY = new double[prob.l];
		for (int k = 0; k < model.l; k++)
			alphaY[model.sv_indices[k] - 1] = sign * model.sv_coef[0][k];

		int maxIdx = 0;
		for (Line line : all)
			for (svm_node n : line.x)
				maxIdx = Math.max(maxIdx, n.index);
		try (PrintWriter out = new PrintWriter(modelFile)) {
			out.println("SVM-light Version V6.02 (stand-in)");
			out.println(t + " # kernel type");
			out.println(d + " # kernel parameter -d");
			out.println(g + " # kernel parameter -g");
			out.println(s + " # kernel parameter -s");
			out.println(r + " # kernel parameter -r");
			out.println("empty# kernel parameter -u");
			out.println(maxIdx + " # highest feature index");
			out.println(all.size() + " # number of training documents");
			out.println((model.l + 1) + " # number of support vectors plus 1");
			out.println(b + " # threshold b, each following line is a SV (starting with alpha*y)");
			for (int k = 0; k < prob.l; k++)
				if (alphaY[k] != 0)
					out.println(alphaY[k] + " " + labeled.get(k).features + " #");
		}
		if (opts.containsKey("-a")) {
			double[] alphas = new double[all.size()];
			for (int k = 0; k < prob.l; k++)
				alphas[positions.get(k)] = Math.abs(alphaY[k]);
			try (PrintWriter out = new PrintWriter(opts.get("-a"))) {
				for (double alpha : alphas)
					out.println(alpha);
			}
		}

		// leave-one-out estimates: an example may be misclassified when left out if
		// 2 * alpha * R^2 + xi >= 1, where R^2 bounds the examples' squared radius
		double R2 = 0;
		for (Line line : labeled)
			R2 = Math.max(R2, radius2(line.x));
		int pos = 0, posErr = 0, negErr = 0;
		for (int k = 0; k < prob.l; k++) {
			int y = labeled.get(k).label;
			double xi = Math.max(0, 1 - y * decision(alphaY, labeled, b, labeled.get(k).x));
			boolean err = 2 * Math.abs(alphaY[k]) * R2 + xi >= 1;
			pos += y > 0 ? 1 : 0;
			posErr += y > 0 && err ? 1 : 0;
			negErr += y < 0 && err ? 1 : 0;
		}
		System.out.println(String.format(Locale.US, "XiAlpha-estimate of the error: error<=%.2f%%",
				100.0 * (posErr + negErr) / prob.l));
		System.out.println(String.format(Locale.US, "XiAlpha-estimate of the recall: recall=>%.2f%%",
				pos == 0 ? 0 : 100.0 * (pos - posErr) / pos));
		System.out.println(String.format(Locale.US, "XiAlpha-estimate of the precision: precision=>%.2f%%",
				pos - posErr + negErr == 0 ? 0 : 100.0 * (pos - posErr) / (pos - posErr + negErr)));

		if (ext) {
			// the unlabeled lines nearest the boundary first
			List<Integer> pool = new ArrayList<Integer>();
			Map<Integer, Double> margin = new HashMap<Integer, Double>();
			for (int k = 0; k < all.size(); k++) {
				if (all.get(k).label == 0) {
					pool.add(k);
					margin.put(k, Math.abs(decision(alphaY, labeled, b, all.get(k).x)));
				}
			}
			pool.sort((p, q) -> Double.compare(margin.get(p), margin.get(q)));
			try (PrintWriter out = new PrintWriter("switched.list")) {
				for (int p : pool)
					out.println(p);
			}
		}
	}

	/** sum(alphaY * K(sv, x)) - b over the vectors with a coefficient */
	double decision(double[] alphaY, List<Line> labeled, double b, svm_node[] x) {
		double f = -b;
		for (int k = 0; k < alphaY.length; k++)
			if (alphaY[k] != 0)
				f += alphaY[k] * kernel(labeled.get(k).x, x);
		return f;
	}

	void classify(String testFile, String modelFile, String outFile) throws IOException {
		List<String> model = Files.readAllLines(Paths.get(modelFile));
		t = (int) first(model.get(1));
		d = (int) first(model.get(2));
		g = first(model.get(3));
		s = first(model.get(4));
		r = first(model.get(5));
		double b = first(model.get(10));
		List<Line> svs = new ArrayList<Line>();
		double[] coefs = new double[model.size() - 11];
		for (String text : model.subList(11, model.size())) {
			coefs[svs.size()] = first(text);
			svs.add(parse("0 " + text.trim().split("\\s+", 2)[1]));
		}
		int correct = 0, total = 0, tp = 0, predPos = 0, pos = 0;
		try (PrintWriter out = new PrintWriter(outFile)) {
			for (Line line : read(testFile)) {
				double f = decision(coefs, svs, b, line.x);
				out.println(f);
				if (line.label != 0) {
					total++;
					correct += line.label * f > 0 ? 1 : 0;
					pos += line.label > 0 ? 1 : 0;
					predPos += f > 0 ? 1 : 0;
					tp += line.label > 0 && f > 0 ? 1 : 0;
				}
			}
		}
		System.out.println(String.format(Locale.US, "Accuracy on test set: %.2f%% (%d correct, %d incorrect, %d total)",
				total == 0 ? 0 : 100.0 * correct / total, correct, total - correct, total));
		System.out.println(String.format(Locale.US, "Precision/recall on test set: %.2f%%/%.2f%%",
				predPos == 0 ? 0 : 100.0 * tp / predPos, pos == 0 ? 0 : 100.0 * tp / pos));
	}

	static double first(String line) {
		return Double.parseDouble(line.trim().split("\\s+")[0]);
	}
}
