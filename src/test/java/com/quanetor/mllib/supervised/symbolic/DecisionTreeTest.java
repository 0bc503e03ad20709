/*
 * Drives DecisionTree's main on attribute and instance files in a temporary folder and checks the
 * if-then rules it prints. It also exercises DTree, InstanceOrganizer, TrainingInfo and
 * NumericAttribute directly. rules captures standard output and keeps the lines starting with "if
 * ". attr and attrs build the attribute file as blocks of name, type, optional values and "end".
 * classOf evaluates rule text against a row, so tests with numeric thresholds or ties can check
 * outcomes without fixing the exact rules.
 */
package com.quanetor.mllib.supervised.symbolic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.TestData;

public class DecisionTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The rules that DecisionTree's main prints for the attribute and instance lines. */
	private List<String> rules(List<String> attrs, String... instances) throws Exception {
		String a = TestData.write(tmp.newFile(), attrs);
		String i = TestData.write(tmp.newFile(), instances);
		// The third argument to main is "0".
		String printed = TestData.printed(() -> DecisionTree.main(new String[] { a, i, "0" }));
		List<String> rules = new ArrayList<String>();
		for (String line : printed.split("\n"))
			if (line.startsWith("if "))
				rules.add(line.trim());
		return rules;
	}

	private static List<String> attr(String name, String values) {
		// A null value list declares a continuous attribute; otherwise the values are listed on
		// one line after "values: ".
		return values == null ? Arrays.asList(name, "type: continuous", "end")
				: Arrays.asList(name, "type: discrete", "values: " + values, "end");
	}

	private static List<String> attrs(List<String>... as) {
		List<String> all = new ArrayList<String>();
		for (List<String> a : as)
			all.addAll(a);
		return all;
	}

	/**
	 * Each row holds outlook, temperature, humidity, wind and the class, separated by spaces.
	 */
	private static final String[] TENNIS = { "sunny hot high weak no", "sunny hot high strong no",
			"overcast hot high weak yes", "rain mild high weak yes", "rain cool normal weak yes",
			"rain cool normal strong no", "overcast cool normal strong yes", "sunny mild high weak no",
			"sunny cool normal weak yes", "rain mild normal weak yes", "sunny mild normal strong yes",
			"overcast mild high strong yes", "overcast hot normal weak yes", "rain mild high strong no" };

	@Test
	public void playTennisRules() throws Exception {
		List<String> rules = rules(attrs(attr("outlook", "sunny overcast rain"), attr("temperature", "hot mild cool"),
				attr("humidity", "high normal"), attr("wind", "weak strong")), TENNIS);
		// The order of the list matters, so the rules must be printed in this order.
		assertEquals(Arrays.asList("if outlook is sunny and humidity is high then (no).",
				"if outlook is sunny and humidity is normal then (yes).", "if outlook is overcast then (yes).",
				"if outlook is rain and wind is weak then (yes).", "if outlook is rain and wind is strong then (no)."),
				rules);
	}

	@Test
	public void treeSearchFindsEveryNode() {
		DTree t = new DTree("root");
		DNode[] children = t.addChildren(t.getRoot(), new String[] { "a", "b" });
		t.addChildren(children[0], new String[] { "c" });
		for (String key : new String[] { "root", "a", "b", "c" })
			assertEquals(key, t.findNode(key).info);
	}

	@Test
	public void numericAttributes() throws Exception {
		String[] numeric = new String[TENNIS.length];
		// Temperature and humidity are replaced by numbers while outlook, wind and the class are
		// kept, so two attributes become continuous.
		String[] temp = { "85", "80", "83", "70", "68", "65", "64", "72", "69", "75", "75", "72", "81", "71" };
		String[] hum = { "85", "90", "86", "96", "80", "70", "65", "95", "70", "80", "70", "90", "75", "91" };
		for (int k = 0; k < TENNIS.length; k++) {
			String[] t = TENNIS[k].split(" ");
			numeric[k] = t[0] + " " + temp[k] + " " + hum[k] + " " + t[3] + " " + t[4];
		}
		List<String> rules = rules(attrs(attr("outlook", "sunny overcast rain"), attr("temperature", null),
				attr("humidity", null), attr("wind", "weak strong")), numeric);
		assertEquals(5, rules.size());
		// A numeric split is printed as "is >" or "is <=" followed by the threshold.
		assertTrue(rules.contains("if outlook is sunny and humidity is >82.5 then (no)."));
	}

	@Test
	public void rulesBelowANumericRootHoldForTheirRows() throws Exception {
		String[] rows = { "19 red 49 yes", "20 green 49 yes", "22 red 29 yes", "23 blue 28 yes", "24 green 38 yes",
				"32 blue 50 yes", "36 red 35 yes", "39 blue 22 no", "40 red 15 no", "43 red 27 yes", "44 green 34 no",
				"46 blue 42 no", "49 green 10 no", "50 green 18 no", "52 green 11 no", "53 green 47 no",
				"56 green 27 no", "59 green 26 no", "70 red 47 yes", "72 blue 44 no", "74 red 36 yes",
				"75 green 9 no", "76 blue 34 no", "77 blue 49 no" };
		List<String> names = Arrays.asList("age", "color", "size");
		List<String> rules = rules(attrs(attr("age", null), attr("color", "red green blue"), attr("size", null)),
				rows);
		// Every row must be given its own class by the rules. A row that no rule matches gets null
		// and fails.
		for (String row : rows)
			assertEquals(row, row.split(" ")[3], classOf(rules, names, row));
	}

	/** The class of the last printed rule that holds for the row, or null. */
	private static String classOf(List<String> rules, List<String> names, String row) {
		String[] v = row.split(" ");
		String cls = null;
		for (String rule : rules) {
			boolean holds = true;
			// The substring skips "if " and stops at " then ", leaving the "and"-joined terms.
			String[] terms = rule.substring(3, rule.indexOf(" then ")).split(" and ");
			for (String term : terms) {
				String[] t = term.split(" is ");
				String value = v[names.indexOf(t[0])];
				// Numeric terms compare the row value with the number after the operator. For
				// example, "age is <=30.5" holds for age 22; any other term needs the exact value.
				if (t[1].startsWith("<="))
					holds &= Double.parseDouble(value) <= Double.parseDouble(t[1].substring(2));
				else if (t[1].startsWith(">"))
					holds &= Double.parseDouble(value) > Double.parseDouble(t[1].substring(1));
				else
					holds &= value.equals(t[1]);
			}
			// The last matching rule wins, so a later rule overrides an earlier one for the same
			// row.
			if (holds)
				cls = rule.substring(rule.indexOf("(") + 1, rule.indexOf(")"));
		}
		return cls;
	}

	@Test
	public void numericAttributeWithoutACrossover() throws Exception {
		List<String> names = Arrays.asList("x", "colour");
		List<String> attrs = attrs(attr("x", null), attr("colour", "red blue"));
		// one class, then one value of x
		String[] oneClass = { "1 red yes", "2 blue yes", "3 red yes", "4 blue yes" };
		List<String> rules = rules(attrs, oneClass);
		for (String row : oneClass)
			assertEquals(row, "yes", classOf(rules, names, row));
		// Every x is 5, so x cannot split. Red has one yes and one no, so either class is accepted
		// for it, while blue must be yes.
		rules = rules(attrs, "5 red yes", "5 red no", "5 blue yes", "5 blue yes");
		assertEquals("yes", classOf(rules, names, "5 blue yes"));
		assertTrue(Arrays.asList("yes", "no").contains(classOf(rules, names, "5 red no")));
	}

	@Test
	public void moreMixedBranchesThanAttributesLeft() throws Exception {
		// Every branch on one attribute still mixes classes, and the printed rule count must be
		// four.
		List<String> rules = rules(attrs(attr("A", "a1 a2 a3"), attr("B", "b1 b2")), "a1 b1 yes", "a1 b2 no",
				"a2 b1 no", "a2 b2 yes", "a3 b1 yes", "a3 b2 no", "a1 b1 yes", "a2 b2 yes");
		assertEquals(4, rules.size());
	}

	@Test
	public void discreteCountsUnderANumericParent() throws Exception {
		String a = TestData.write(tmp.newFile(), attrs(attr("x", null), attr("color", "red blue")));
		String i = TestData.write(tmp.newFile(), "1 red yes", "2 blue no", "3 red yes", "4 blue no", "6 blue yes",
				"8 red yes");
		TrainingInfo tin = new TrainingInfo(a, i, (short) 0);
		// Both files are loaded before the organizer is built from the class and attribute counts.
		tin.getAttributes();
		tin.getInstances();
		InstanceOrganizer org = new InstanceOrganizer(tin, tin.getNoClass(), tin.getNoAttr(), (short) 0);
		List<AttributeBase> al = tin.getAttrList();
		// x <= 5 (interval 0): red yes twice, blue no twice
		int[][] freqs = org.getClassFreqs(al.get(1), 1, 0, 0, al);
		assertArrayEquals(new int[] { 2, 0 }, freqs[0]);
		assertArrayEquals(new int[] { 0, 2 }, freqs[1]);
	}

	@Test
	public void numericValuesKeepTheirLastGroupAndSplit() {
		Vector<TrainingInstance> tris = new Vector<TrainingInstance>();
		double[] values = { 1, 2, 3, 3 };
		short[] classes = { 0, 0, 1, 0 };
		for (int k = 0; k < values.length; k++) {
			// Each instance has one attribute, whose value and class are set directly.
			TrainingInstance tr = new TrainingInstance(1);
			tr.attributes[0] = values[k];
			tr.classNo = classes[k];
			tris.add(tr);
		}
		NumericAttribute na = new NumericAttribute("x");
		na.setNoClass(2);
		na.prepare(tris, 0);
		// With -1 for both arguments, the counts cover all four instances: three of class 0 and
		// one of class 1.
		assertArrayEquals(new int[] { 3, 1 }, na.getClassFreqsForAValue(-1, -1));
		// The first split value is kept to check that the later prepares leave it in place.
		String split = na.values[0];
		// one distinct value, then no class change: the split stays
		na.prepare(new Vector<TrainingInstance>(tris.subList(2, 3)), 0);
		na.prepare(new Vector<TrainingInstance>(tris.subList(0, 2)), 0);
		assertEquals(split, na.values[0]);
	}
}
