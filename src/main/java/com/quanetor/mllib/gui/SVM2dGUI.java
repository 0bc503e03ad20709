/*
 * Lets the user place labeled 2D points in a Swing frame, train an SVM on them and draw the
 * resulting decision boundary. The constructor builds every component through initFrame, and
 * startup must then be called: it adds the Help menu, restores state.ser and train.dat from the
 * per-user ".SVM2dGUI" directory, and shows the frame. Batch runs and active-learning Init both
 * first write the on-screen points to train.dat, because the handlers train from that file. Each
 * handler's model text and boundary points are pushed to the data-entry panel and the normalized
 * view, and repaints are queued on the event thread.
 */
package com.quanetor.mllib.gui;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.active.ExtActiveSMOWSO2;

import commonlib.FileUtils;
import commonlib.NumberUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * A support vector machine 2d GUI.
 */
public class SVM2dGUI extends JFrame {
	/**
	 * Frame size applied in startup; initFrame also sizes both views to width - 10.
	 */
	protected int width;
	protected int height;

	protected JComponent view;

	protected JLabel statusBar;

	protected JMenuBar menuBar;

	protected JMenu fileMenu;
	protected JMenu helpMenu;
	protected JCheckBoxMenuItem addPosItem;
	protected JCheckBoxMenuItem addNegItem;
	protected JCheckBoxMenuItem deleteItem;

	protected JFileChooser chooser = new JFileChooser();
	protected SVMPanel controlPanel;
	protected SVMParamPanel paramPanel;
	protected SVMInputSpaceDisplayPanel displayPanel;
	protected NormalizedInputSpaceView nisView;

	/**
	 * Restored from state.ser in startup and written back in onClose only when non-null.
	 */
	protected State state = null;
	
	private static final long serialVersionUID = 1L;

	public SVM2dGUI(int width, int height, FontUIResource fur) {
		super("");
		this.width = width;
		this.height = height;

		// Closing the window goes through onClose, so state is written before the JVM exits.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onClose();
				System.exit(0);
			}
		});
		// UIManager defaults are replaced before initFrame creates any component, so the new
		// components pick up the font.
		if (fur != null)
			setUIFont(fur);
		initFrame();
	}

	/**
	 * Call once, after construction; the frame stays hidden until the end of this method.
	 */
	public void startup() {
		// The glue takes up the free width, so the Help menu added next sits at the right edge of
		// the bar.
		menuBar.add(Box.createHorizontalGlue());
		menuBar.add(createHelpMenu());

		File dir = new File(System.getProperty("user.home"), ".SVM2dGUI");
		if (!dir.exists())
			dir.mkdir();
		// The chooser opens in the settings directory, which also holds train.dat.
		chooser.setCurrentDirectory(dir);
		
		File serFile = new File(dir, "state.ser");
		if (serFile.exists()) {
			// The cast expects the object that onClose serialized.
			state = (State)Utils.loadObject(serFile.getAbsolutePath());
		}
		
		File trainFile = new File(dir, "train.dat");
		if (trainFile.exists()) {
			DataReader reader = new DataReader(trainFile.getAbsolutePath());
			try {
				// Restored points go to both views, unlike onOpen, which fills only the data-entry
				// panel.
				List<FeatureVector> fvList = reader.loadInstances(true);
				displayPanel.setTrainingPoints(fvList);
				nisView.setTrainingPoints(fvList);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pack();
		// The explicit size overrides the packed preferred size.
		setSize(width, height);
		setVisible(true);
	}

	protected void initFrame() {
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		statusBar = new JLabel("");
		statusBar.setMinimumSize(new Dimension(0, 15));
		statusBar.setMaximumSize(new Dimension(0, 15));
		statusBar.setPreferredSize(new Dimension(0, 15));
		statusPanel.add(statusBar);
		getContentPane().add(statusPanel, BorderLayout.SOUTH);

		// With the 600-pixel frame from main, both views are 590 wide and the scale is 1/590.
		displayPanel = new SVMInputSpaceDisplayPanel(width - 10);
		double scale = 1.0/ (width - 10);
		displayPanel.setScale(scale);
		nisView = new NormalizedInputSpaceView(width - 10);

		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab("Data Entry", null, displayPanel,
		"Training Data Entry and Input Space");
		tabPane.addTab("Normalized", null, nisView, "");
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(tabPane);
		// Only two panels are added, so they fill the first row of the 2x2 grid.
		JPanel p = new JPanel(new GridLayout(2, 2));
		controlPanel = new SVMPanel();
		p.add(controlPanel);
		paramPanel = new SVMParamPanel();
		p.add(paramPanel);
		mainPanel.add(p, BorderLayout.SOUTH);
		getContentPane().add(mainPanel);

		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(createFileMenu());
		menuBar.add(createToolsMenu());

	}

	protected void saveData(boolean normalize) throws IOException {
		// SVMHandler reads this same train.dat path, so this save is what lets training see the
		// current points.
		saveData(normalize, new File(new File(System.getProperty("user.home"), ".SVM2dGUI"), "train.dat"));
	}

	/**
	 * Writes the points to the file, in train.dat's layout.
	 */
	protected void saveData(boolean normalize, File file) throws IOException {
		List<SVMInputSpaceDisplayPanel.AbstractPoint> points = displayPanel.getPoints();
		// With no points nothing is written, and an existing file keeps its old contents.
		if (!points.isEmpty()) {
			File dir = file.getAbsoluteFile().getParentFile();
			if (!dir.exists())
				dir.mkdir();
			List<String> instanceList = new ArrayList<String>(points.size());
			for (SVMInputSpaceDisplayPanel.AbstractPoint ap: points) {
				StringBuilder sb = new StringBuilder();
				// Each line is the label, two indexed features and a trailing '#'; an unnormalized
				// positive point at scaled (0.25, 0.5) gives "1 1:0.25 2:0.5 #".
				sb.append(ap.isPositive() ? "1" : "-1").append(' ');
				if (normalize) {
					// The normalized branch casts to float first, so its values are written at
					// float precision.
					float[] vec = new float[2];
					vec[0] = (float) ap.getScaledX();
					vec[1] = (float) ap.getScaledY();
					vec = Utils.normalize(vec);
					sb.append("1:").append(vec[0]).append(' ');
					sb.append("2:").append(vec[1]).append(" #");
				} else {
					sb.append("1:").append(ap.getScaledX()).append(' ');
					sb.append("2:").append(ap.getScaledY()).append(" #");
				}
				instanceList.add(sb.toString());
			}
			FileUtils.saveList(file.getAbsolutePath(), instanceList);	
		}
	}
	
	/**
	 * Each item's adapter forwards to the matching on* method.
	 */
	protected JMenu createFileMenu() {
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		JMenuItem item = new JMenuItem("Load", KeyEvent.VK_L);
		fileMenu.add(item);
		item.addActionListener(new OpenAdapter());

		item = new JMenuItem("Save", KeyEvent.VK_S);
		fileMenu.add(item);
		item.addActionListener(new SaveAdapter());

		item = new JMenuItem("Save As", KeyEvent.VK_A);
		fileMenu.add(item);
		item.addActionListener(new SaveAsAdapter());

		fileMenu.addSeparator();

		item = new JMenuItem("Quit", KeyEvent.VK_Q);
		fileMenu.add(item);
		item.addActionListener(new CloseAdapter());
		return fileMenu;
	}

	/**
	 * The check items switch the data-entry panel's editing mode; their adapters uncheck the add
	 * items that no longer apply.
	 */
	protected JMenu createToolsMenu() {
		JMenu menu = new JMenu("Tools");
		menu.setMnemonic(KeyEvent.VK_T);

		addPosItem = new JCheckBoxMenuItem("Add Positive Class Members");
		menu.add(addPosItem);
		addPosItem.addActionListener(new AddMembersAdapter());
		
		addNegItem = new JCheckBoxMenuItem("Add Negative Class Members");
		menu.add(addNegItem);
		addNegItem.addActionListener(new AddMembersAdapter());

		deleteItem = new JCheckBoxMenuItem("Delete Class Members");
		menu.add(deleteItem);
		deleteItem.addActionListener(new DeleteMembersAdapter());
		
		JMenuItem runItem = new JMenuItem("Run SVM", KeyEvent.VK_R);
		menu.add(runItem);
		runItem.addActionListener(new RunSVMAdapter());
		
		return menu;
	}

	protected JMenu createHelpMenu() {
		helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		JMenuItem item = new JMenuItem("About", KeyEvent.VK_A);
		helpMenu.add(item);
		item.addActionListener(new AboutAdapter());
		return helpMenu;
	}

	protected String getKernelType() {
		return paramPanel.getKernelType();
	}
	
	protected Map<String, String> getParamMap() {
		return paramPanel.getParamMap();
	}
	
	public void addView(JComponent view) {
		this.view = view;
		// No constraint is given, so the component goes to the content pane's center region, where
		// initFrame placed mainPanel.
		getContentPane().add(this.view);
	}

	
	/**
	 * A failed state write is only printed, and the frame is still disposed and the JVM ended.
	 */
	public void onClose() {
		if (state != null) {
			File dir = new File(System.getProperty("user.home"), ".SVM2dGUI");
			File serFile = new File(dir, "state.ser");
			try {
				Utils.saveObject(state, serFile.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		dispose();
		System.exit(0);
	}

	/**
	 * Loaded points are not written to train.dat until a save, Run or Active Init, and the
	 * normalized view keeps its previous points.
	 */
	public void onOpen() {
		int rv = chooser.showOpenDialog(this);
		if (rv == JFileChooser.APPROVE_OPTION) {
			String trainFile = chooser.getSelectedFile().getAbsolutePath();
			DataReader reader = new DataReader(trainFile);
			try {
				List<FeatureVector> fvList = reader.loadInstances(true);
				displayPanel.setTrainingPoints(fvList);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						displayPanel.repaint();
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onSave() {
		try {
			// Always targets train.dat, never the file last picked in the chooser.
			saveData(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onSaveAs() {
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				// Writes to the chosen file only; runs still train on train.dat, which they
				// refresh first.
				saveData(false, chooser.getSelectedFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onPrint() {
	}

	public void onAbout() {
		// The constructor passes an empty title, so unless setTitle is called, the dialog shows an
		// empty string.
		String message = getTitle() != null ? getTitle()
				: "Your application name here";
		JOptionPane.showMessageDialog(this, message, "About",
				JOptionPane.PLAIN_MESSAGE);
	}

	class OpenAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			onOpen();
		}
	}

	class CloseAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			onClose();
		}
	}

	class SaveAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			onSave();
		}
	}

	class SaveAsAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			onSaveAs();
		}
	}

	class AboutAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			onAbout();
		}
	}

	class AddMembersAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// One class serves both add items; the event source picks the mode and unchecks the
			// other add item.
			if (e.getSource() == addPosItem) {
				displayPanel.setMode(SVMInputSpaceDisplayPanel.ADD_POSITIVE_MODE);
				addNegItem.setSelected(false);
			} else if (e.getSource() == addNegItem) {
				displayPanel.setMode(SVMInputSpaceDisplayPanel.ADD_NEGATIVE_MODE);
				addPosItem.setSelected(false);
			}
		}
	}

	class DeleteMembersAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Clears both add items; the delete item itself stays checked.
			displayPanel.setMode(SVMInputSpaceDisplayPanel.DELETE_MODE);
			addNegItem.setSelected(false);
			addPosItem.setSelected(false);
		}
	}

	class RunSVMAdapter implements ActionListener {
		/**
		 * -1 stays until setC is called; SVMHandler turns any C <= 0 into 1.0, so the Tools menu's
		 * own instance always trains with C = 1.0.
		 */
		double C = -1;
		public void actionPerformed(ActionEvent e) {
			try {
				// Writes the current points to train.dat before the handler reads it.
				saveData(false);	
				SVMHandler handler = new SVMHandler(C, getKernelType(), getParamMap());
				handler.train();
				Model m = handler.getModel();
				if (m != null)
					controlPanel.modelPanel.setText(controlPanel.stringify(m));
				boolean linear = getKernelType().equals("linear");
				// Computed for every kernel, because the normalized view always takes boundary
				// points.
				List<DataPoint> dpList = handler.findDecisionBoundary();
				
				// A linear model is handed its alphas, support vectors and bias in matching order;
				// otherwise the panel gets the sampled boundary points.
				if (m != null && linear) {
					List<Model.SupportVectorInfo> sviList = m.getSupportVectors();
					double[] alphas = new double[sviList.size()];
					int i = 0;
					List<FeatureVector> supportVectors = new ArrayList<FeatureVector>(sviList.size());
					for (Model.SupportVectorInfo svi: sviList) {
						alphas[i] = svi.getAlpha();
						supportVectors.add(svi.getFv());
						i ++;
					}
					displayPanel.setLinearDecisionBoundaryInfo(alphas, supportVectors,
									m.getBias());
				} else {
					displayPanel.setDpList(dpList);
				}
				nisView.setDpList(dpList);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						displayPanel.repaint();
						nisView.repaint();
					}
				});
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		public double getC() {
			return C;
		}
		public void setC(double c) {
			C = c;
		}
	}
	
	/**
	 * Holds the batch Run button and the active-learning controls; after Init, only the handler
	 * matching the chosen query method is non-null, and Step uses that one.
	 */
	class SVMPanel extends JPanel implements ActionListener {
		private static final long serialVersionUID = 1L;

		protected JButton runButton = new JButton("Run");

		protected JButton initButton = new JButton("Active Init");

		protected JButton stepButton = new JButton("Active Step");
		
		protected JCheckBox filterCheck = new JCheckBox("Filter");
		
		protected JTextField cField = new JTextField(5);

		protected JComboBox queryMethodCB = new JComboBox(new String[] {"Simple", "Margin", "Transductive"});

		protected JTextArea modelPanel = new JTextArea(2, 50);

		/**
		 * Separate from the Tools menu's adapter, so the C typed here affects only the Run button.
		 */
		protected RunSVMAdapter rsa = new RunSVMAdapter();
		
		ActiveSMOWSO2Handler handler;

		ActiveTSVMLightHandler atsHandler;
		
		public SVMPanel() {
			setLayout(new BorderLayout(3, 3));
			setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			JPanel buttonPanel = new JPanel();
			BoxLayout bl = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
			buttonPanel.setLayout(bl);
			buttonPanel.add(Box.createHorizontalStrut(10));

			buttonPanel.add(new JLabel("C: "));
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(cField);
			cField.setText("1");
			
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(runButton);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(queryMethodCB);
			// Index 1 is "Margin".
			queryMethodCB.setSelectedIndex(1);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(initButton);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(stepButton);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(filterCheck);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(Box.createHorizontalGlue());

			runButton.addActionListener(this);
			stepButton.addActionListener(this);
			initButton.addActionListener(this);

			add(buttonPanel, BorderLayout.NORTH);
			JPanel p = new JPanel(new BorderLayout());
			add(p);
			p.add(new JScrollPane(modelPanel));
			modelPanel.setEditable(false);
		}

		public void actionPerformed(ActionEvent e) {
			if ( e.getSource() == runButton ) {
				String cStr = cField.getText().trim();
				double C = NumberUtils.getDouble(cStr, -1.0);
				// A C that is not positive leaves rsa's previous C unchanged.
				if (C > 0) {
					rsa.setC(C);
				}
				rsa.actionPerformed(e);
			} else if (e.getSource() == initButton ) {
				String cStr = cField.getText().trim();
				// Unlike Run, Init passes C to the handlers as parsed, with no positivity check.
				double C = NumberUtils.getDouble(cStr, -1.0);
				try {
					// the handlers train on train.dat: save the points on screen first
					saveData(false);
					String qmStr = (String) queryMethodCB.getSelectedItem();
					if (qmStr.equals("Transductive")) {
						// Nulling the other handler makes Step route to the one created here.
						handler = null;
						atsHandler = new ActiveTSVMLightHandler(C);
						trainATS(true);
					} else {
						atsHandler = null;
						// "Margin" maps to MAXMIN_MARGIN; "Simple" maps to SIMPLE.
						int qm = qmStr.equals("Margin") ? ExtActiveSMOWSO2.MAXMIN_MARGIN
								: ExtActiveSMOWSO2.SIMPLE;
						handler = new ActiveSMOWSO2Handler(C, qm);
						handler.setUseFiltering(filterCheck.isSelected());
						train(true);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else if (e.getSource() == stepButton ) {
				
				// Step does nothing until Init has created a handler.
				if (handler != null) {
					try {
						train(false);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else if(atsHandler != null) {
					try {
						trainATS(false);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		/**
		 * On init the panel state is reset and every labeled instance is marked NEW_LABELED. On a
		 * step all are marked LABELED and then the selected instance is marked NEW_LABELED; it is
		 * set last, so its mark is the one kept.
		 */
		protected void train(boolean init) throws Exception {
			handler.train();
			List<FeatureVector> fviList = handler.getCurLabeledList();
			Model m = handler.getCurModel();
			modelPanel.setText(stringify(m));
			if (init) {
				displayPanel.resetState();
				System.out.println("INIT: " + fviList.size());
				for (FeatureVector fvi : fviList)
					displayPanel.setInstanceState(fvi, SVMInputSpaceDisplayPanel.NEW_LABELED);
			} else {
				System.out.println("STEP: " + fviList.size());
				for (FeatureVector fvi : fviList)
					displayPanel.setInstanceState(fvi, SVMInputSpaceDisplayPanel.LABELED);
				displayPanel.setInstanceState(handler.getSelectedInstance(),
						SVMInputSpaceDisplayPanel.NEW_LABELED);
			}
			List<DataPoint> dpList = handler
					.findDecisionBoundary();
			displayPanel.setDpList(dpList);
			nisView.setDpList(dpList);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					displayPanel.repaint();
					nisView.repaint();
				}
			});
		}

		/**
		 * Same sequence as train, but the transductive handler returns FVInfo wrappers, which are
		 * unwrapped with getFv.
		 */
		protected void trainATS(boolean init) throws Exception {
			atsHandler.train();
			List<FVInfo> fviList = atsHandler.getCurLabeledList();
			Model m = atsHandler.getCurModel();
			modelPanel.setText(stringify(m));
			if (init) {
				displayPanel.resetState();
				System.out.println("INIT: " + fviList.size());
				for (FVInfo fvi : fviList)
					displayPanel.setInstanceState(fvi.getFv(), SVMInputSpaceDisplayPanel.NEW_LABELED);
			} else {
				System.out.println("STEP: " + fviList.size());
				for (FVInfo fvi : fviList)
					displayPanel.setInstanceState(fvi.getFv(), SVMInputSpaceDisplayPanel.LABELED);
				displayPanel.setInstanceState(atsHandler.getSelectedInstance().getFv(),
						SVMInputSpaceDisplayPanel.NEW_LABELED);
			}
			List<DataPoint> dpList = atsHandler.findDecisionBoundary();
			displayPanel.setDpList(dpList);
			nisView.setDpList(dpList);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					displayPanel.repaint();
					nisView.repaint();
				}
			});
			
		}

		/**
		 * Support vectors with ids 3 and 7, alphas 0.5 and 1.0 and bias -0.2 give "3:0.5 7:1.0 "
		 * followed by a new line and "bias:-0.2".
		 */
		protected String stringify(Model m) {
			StringBuilder sb = new StringBuilder();
			for (Model.SupportVectorInfo svi: m.getSupportVectors()) {
				sb.append(svi.getFv().getId()).append(':').append(svi.getAlpha()).append(' ');
			}
			sb.append("\nbias:").append(m.getBias());
			return sb.toString();
		}
	}
	
	
	/**
	 * Serialized whole to state.ser; its fields are package-private.
	 */
	public static class State implements Serializable {
		private static final long serialVersionUID = 1L;
		
		float C;
		Map<String, String> paramMap;
		String kernelType;
	}
	
	/**
	 * Replaces only defaults whose value is a FontUIResource, leaving all other entries alone.
	 */
	public static void setUIFont(FontUIResource f) {
		Enumeration<?> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource)
				UIManager.put(key, f);

		}
	}

	/**
	 * Starts a 600x750 frame with an 11-point plain Dialog font.
	 */
	public static void main(String[] args) {
		SVM2dGUI gui = new SVM2dGUI(600, 750, new FontUIResource("Dialog",
				Font.PLAIN, 11));
		gui.startup();
	}


}
