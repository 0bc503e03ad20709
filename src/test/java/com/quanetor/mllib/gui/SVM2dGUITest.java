/*
 * Drives the SVM 2-D window as a user would, with every construction, click and paint done on the
 * Swing event thread through invokeAndWait, so the asserts see the finished result. setUp points
 * user.home at a temporary folder, so .SVM2dGUI/train.dat there is both the file a test seeds
 * before start and the file Save writes. File dialogs are replaced by JFileChooser subclasses that
 * answer at once, and mouse clicks go straight to the display panel's listener.
 */
package com.quanetor.mllib.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.TestData;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.gui.SVMInputSpaceDisplayPanel.AbstractPoint;

/** The SVM 2-D window driven through its menus and buttons (under Xvfb in CI). */
public class SVM2dGUITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	private SVM2dGUI gui;

	@Before
	public void setUp() {
		dir = new File(TestData.home(tmp.getRoot()), ".SVM2dGUI");
	}

	@After
	public void tearDown() throws Exception {
		if (gui != null)
			SwingUtilities.invokeAndWait(gui::dispose);
	}

	/** Two groups of points, at (0.3, 0.7) negative and (0.7, 0.3) positive. */
	private List<String> groups(int n) {
		// A fixed seed keeps the points the same on every run; labels alternate, starting with +1.
		Random rnd = new Random(3);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			int y = i % 2 == 0 ? 1 : -1;
			lines.add(y + " 1:" + (float) (0.5 + 0.2 * y + 0.05 * rnd.nextGaussian()) + " 2:"
					+ (float) (0.5 - 0.2 * y + 0.05 * rnd.nextGaussian()) + " #");
		}
		return lines;
	}

	private void start(List<String> train) throws Exception {
		// The file is written before startup so that startup can load it; null leaves the folder
		// as it is.
		if (train != null)
			TestData.write(new File(dir, "train.dat"), train);
		SwingUtilities.invokeAndWait(() -> {
			gui = new SVM2dGUI(600, 750, null);
			gui.startup();
		});
	}

	private void click(AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(b::doClick);
	}

	private void menu(String menu, String item) throws Exception {
		// Items are matched by their visible text; a missing one fails with its menu path, so a
		// renamed item shows up as an AssertionError.
		for (int i = 0; i < gui.getJMenuBar().getMenuCount(); i++) {
			JMenu m = gui.getJMenuBar().getMenu(i);
			if (m != null && m.getText().equals(menu))
				for (Component c : m.getMenuComponents())
					if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(item)) {
						click((AbstractButton) c);
						return;
					}
		}
		throw new AssertionError(menu + " > " + item);
	}

	private void clickAt(int x, int y) throws Exception {
		SVMInputSpaceDisplayPanel p = gui.displayPanel;
		// The listener is called directly, skipping the event queue, with a one-click event at
		// panel coordinates (x, y).
		SwingUtilities.invokeAndWait(() -> p.mouseClicked(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
	}

	private int count(int state) {
		int n = 0;
		for (AbstractPoint ap : gui.displayPanel.getPoints())
			n += ap.getState() == state ? 1 : 0;
		return n;
	}

	@Test
	public void startsAndLoads() throws Exception {
		start(null);
		assertTrue(gui.isVisible());
		assertTrue(gui.displayPanel.getPoints().isEmpty());
		// The second start replaces gui, so the first window is disposed here; tearDown only sees
		// the latest one.
		gui.dispose();

		start(groups(10));
		assertEquals(10, gui.displayPanel.getPoints().size());
		AbstractPoint p = gui.nisView.getPoints().get(0);
		// the first point, (0.7, 0.3) before scaling to unit length
		assertTrue(p.getScaledX() > p.getScaledY());

		File other = new File(TestData.write(new File(tmp.getRoot(), "other.dat"), groups(4)));
		// showOpenDialog returns APPROVE_OPTION with the file already selected, so no dialog
		// appears.
		gui.chooser = new JFileChooser() {
			private static final long serialVersionUID = 1L;

			public int showOpenDialog(Component parent) {
				setSelectedFile(other);
				return APPROVE_OPTION;
			}
		};
		menu("File", "Load");
		assertEquals(4, gui.displayPanel.getPoints().size());
	}

	@Test
	public void addDeleteAndSavePoints() throws Exception {
		start(null);
		menu("Tools", "Add Positive Class Members");
		clickAt(400, 200);
		clickAt(420, 180);
		menu("Tools", "Add Negative Class Members");
		clickAt(150, 400);
		clickAt(100, 300);
		menu("Tools", "Delete Class Members");
		// (101, 301) is one pixel off the negative point at (100, 300); the saved lines show that
		// point gone and the one at (150, 400) kept.
		clickAt(101, 301);
		menu("File", "Save");
		List<String> saved = Files.readAllLines(new File(dir, "train.dat").toPath());
		assertEquals(3, saved.size());
		// Saved x values are pixel positions divided by 590, so x = 400 is saved as 400.0 / 590.
		assertTrue(saved.get(0).startsWith("1 1:" + 400.0 / 590));
		assertTrue(saved.get(2).startsWith("-1 1:" + 150.0 / 590));

		// Save As writes the same lines to the chosen file, and nothing when cancelled
		File as = new File(tmp.getRoot(), "as.dat"), cancelled = new File(tmp.getRoot(), "no.dat");
		// A one-element array lets the test change the answer that the anonymous chooser reads.
		int[] answer = { JFileChooser.APPROVE_OPTION };
		gui.chooser = new JFileChooser() {
			private static final long serialVersionUID = 1L;

			public int showSaveDialog(Component parent) {
				setSelectedFile(answer[0] == APPROVE_OPTION ? as : cancelled);
				return answer[0];
			}
		};
		menu("File", "Save As");
		assertEquals(saved, Files.readAllLines(as.toPath()));
		answer[0] = JFileChooser.CANCEL_OPTION;
		menu("File", "Save As");
		assertFalse(cancelled.exists());
	}

	@Test
	public void runWithEachKernel() throws Exception {
		start(groups(20));
		SVM2dGUI.SVMPanel cp = gui.controlPanel;
		// The list ends on Linear again, to show that a linear run after non-linear ones brings
		// back the linear state.
		for (String kernel : new String[] { "Linear", "RBF", "Poly", "Linear" }) {
			SwingUtilities.invokeAndWait(() -> gui.paramPanel.kernelSelector.setSelectedItem(kernel));
			click(cp.runButton);
			assertTrue(cp.modelPanel.getText().contains("bias:"));
			assertFalse(gui.nisView.getDpList().isEmpty());
			// the panel holds the last model's boundary only
			boolean linear = kernel.equals("Linear");
			assertEquals(linear, gui.displayPanel.alphas != null);
			assertEquals(linear, gui.displayPanel.getDpList() == null);
		}
		// Neither 0 nor a non-number changes C: it reads 1.0 before and after both runs.
		assertEquals(1.0, cp.rsa.getC(), 0);
		cp.cField.setText("0");
		click(cp.runButton);
		cp.cField.setText("x");
		click(cp.runButton);
		assertEquals(1.0, cp.rsa.getC(), 0);

		// the linear boundary, near x = y, crosses the panel's middle
		BufferedImage img = new BufferedImage(590, 590, BufferedImage.TYPE_INT_RGB);
		// The panel is painted into an image of its own size; any non-white pixel in x 280 to 309,
		// y 270 to 319 counts as the boundary.
		SwingUtilities.invokeAndWait(() -> {
			gui.displayPanel.setSize(590, 590);
			gui.displayPanel.paint(img.getGraphics());
		});
		boolean drawn = false;
		for (int x = 280; x < 310; x++)
			for (int y = 270; y < 320; y++)
				drawn |= (img.getRGB(x, y) & 0xffffff) != 0xffffff;
		assertTrue(drawn);
	}

	/** Runs Active Init and three Active Steps in the mode and checks the highlighted points. */
	private AbstractSVMHandler activeSteps(String mode) throws Exception {
		SVM2dGUI.SVMPanel cp = gui.controlPanel;
		cp.queryMethodCB.setSelectedItem(mode);
		cp.cField.setText("100");
		click(cp.initButton);
		// Transductive mode keeps its handler in atsHandler; the other modes use handler.
		AbstractSVMHandler h = mode.equals("Transductive") ? cp.atsHandler : cp.handler;
		assertNotNull(h);
		assertEquals(2, count(SVMInputSpaceDisplayPanel.NEW_LABELED));
		// Each step leaves exactly one point newly labeled, and the labeled total grows by one, so
		// after step i there are 2 + i labeled points.
		for (int i = 1; i <= 3; i++) {
			click(cp.stepButton);
			assertEquals(1, count(SVMInputSpaceDisplayPanel.NEW_LABELED));
			assertEquals(2 + i, count(SVMInputSpaceDisplayPanel.NEW_LABELED) + count(SVMInputSpaceDisplayPanel.LABELED));
			assertFalse(gui.displayPanel.getDpList().isEmpty());
		}
		return h;
	}

	@Test
	public void activeLearningSteps() throws Exception {
		start(null);
		// points added on screen and not saved are what Active Init trains on
		List<String> lines = groups(30);
		for (String line : lines) {
			// Splitting "1 1:0.7 2:0.3 #" on spaces and colons puts the label at t[0], x at t[2]
			// and y at t[4]; both become pixels with the same 590 scale.
			String[] t = line.split("[ :]");
			int x = (int) Math.round(Float.parseFloat(t[2]) * 590), y = (int) Math.round(Float.parseFloat(t[4]) * 590);
			menu("Tools", t[0].equals("1") ? "Add Positive Class Members" : "Add Negative Class Members");
			clickAt(x, y);
		}
		ActiveSMOWSO2Handler simple = (ActiveSMOWSO2Handler) activeSteps("Simple");
		Set<Integer> ids = new HashSet<Integer>();
		for (FeatureVector fv : simple.getCurLabeledList())
			assertTrue(ids.add(fv.getId()));
		assertEquals(30, Files.readAllLines(new File(dir, "train.dat").toPath()).size());
		activeSteps("Margin");
		activeSteps("Transductive");
		assertNull(gui.controlPanel.handler);
	}

	@Test(timeout = 30000)
	public void boundaryOfPointsOnOneVerticalLine() throws Exception {
		// Both points share x = 0.5; the 30 s timeout fails the test if the boundary search
		// doesn't return, and the file lies under the user.home that setUp set.
		TestData.write(new File(dir, "train.dat"), "1 1:0.5 2:0.2 # 0", "-1 1:0.5 2:0.8 # 1");
		SVMHandler h = new SVMHandler(1, null, null);
		h.train();
		assertFalse(h.findDecisionBoundary().isEmpty());
	}
}
