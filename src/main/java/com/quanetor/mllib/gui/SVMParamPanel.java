/*
 * Builds a Swing panel where the user picks a kernel in a combo box and edits that kernel's
 * parameters in formatted text fields. A parameter card for the chosen kernel sits in the center
 * slot. Picking a kernel fires actionPerformed, which swaps that card and lays the panel out
 * again. getKernelType returns the lowercased choice, such as "poly", and getParamMap reads the
 * card now shown into a map from parameter names to strings. Both rely on the selector row being
 * child 0 and the card being child 1.
 */
package com.quanetor.mllib.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel permitting the user to enter the parameters for the kernel
 */
public class SVMParamPanel extends JPanel implements ActionListener{

    private static final long serialVersionUID = 1L;

    /** The list of the kernels available */
    protected JComboBox kernelSelector;

    /** The gamma parameter */
    protected JFormattedTextField gammaField;

    /** The order parameter of polynomial kernel */
    protected JFormattedTextField orderField;

    /** The linear coeff of polynomial kernel */
    protected JFormattedTextField linearCoeffField;

    /** The constant coeff of the polynomial kernel */
    protected JFormattedTextField constCoeffField;

    /** Card panel for RBF kernel */
    protected JPanel rbfCP;

    /** Card panel for poly kernel */
    protected JPanel polyCP;

    /** Card panel for linear kernel */
    protected JPanel linCP;

    /** Constructs a new SVMParamPanel */
    public SVMParamPanel() {
        super();
        setLayout(new BorderLayout(5, 5));

        // These three strings are matched literally in actionPerformed and lowercased by
        // getKernelType, so renaming one changes both the card that is shown and the kernel type
        // that is returned.
        kernelSelector = new JComboBox(new String[] { "RBF", "Poly", "Linear" });
        kernelSelector.addActionListener(this);

        gammaField = new JFormattedTextField();
        // The class of each initial value sets the field's formatter, so gamma and the
        // coefficients read back as Float and the order as Integer; getParamMap turns these into
        // strings such as "1.0" and "2".
        gammaField.setValue(new Float(1.0));

        orderField = new JFormattedTextField();
        orderField.setValue(new Integer(2));
        linearCoeffField = new JFormattedTextField();
        constCoeffField = new JFormattedTextField();
        linearCoeffField.setValue(new Float(1.0));
        constCoeffField.setValue(new Float(1.0));

        JPanel p1 = new JPanel();
        p1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        p1.add(kernelSelector);
        add(p1, BorderLayout.NORTH);

        rbfCP = new JPanel();
        BoxLayout bl = new BoxLayout(rbfCP, BoxLayout.X_AXIS);
        rbfCP.setLayout(bl);

        // The linear card is built here but is only added to the panel when actionPerformed sees
        // "Linear".
        linCP = new JPanel();

        rbfCP.add(Box.createHorizontalStrut(5));
        rbfCP.add(new JLabel("Gamma:"));
        rbfCP.add(Box.createHorizontalStrut(5));
        rbfCP.add(gammaField);
        rbfCP.add(Box.createHorizontalGlue());
        rbfCP.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder("Parameters"), BorderFactory.createEmptyBorder(
                5, 5, 5, 5)));

        polyCP = new JPanel();
        bl = new BoxLayout(polyCP, BoxLayout.X_AXIS);
        polyCP.setLayout(bl);
        polyCP.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder("Parameters"), BorderFactory.createEmptyBorder(
                5, 5, 5, 5)));
        polyCP.add(Box.createHorizontalStrut(5));
        polyCP.add(new JLabel("Order:"));
        polyCP.add(Box.createHorizontalStrut(5));
        polyCP.add(orderField);
        polyCP.add(Box.createHorizontalStrut(5));
        polyCP.add(new JLabel("Linear Coeff:"));
        polyCP.add(Box.createHorizontalStrut(5));
        polyCP.add(linearCoeffField);
        polyCP.add(Box.createHorizontalStrut(5));
        polyCP.add(new JLabel("Const Coeff:"));
        polyCP.add(Box.createHorizontalStrut(5));
        polyCP.add(constCoeffField);
        polyCP.add(Box.createHorizontalGlue());

        // RBF is the first item in the combo box and is selected at start, so its card is shown
        // first; as the second child it sits at index 1.
        add(rbfCP, BorderLayout.CENTER);

        linCP.add(new JLabel("No parameters"));
        linCP.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder("Parameters"), BorderFactory.createEmptyBorder(
                5, 5, 5, 5)));
    }

    /** Returns the type of the kernel */
    public String getKernelType() {
        return kernelSelector.getSelectedItem().toString().toLowerCase();
    }

    /** Returns the set of the parameters */
    public Map<String, String> getParamMap() {
        Map<String, String> map = new HashMap<>(5);
        // Child 0 is the selector row, so index 1 is the current card; the linear card matches
        // neither branch, so it gives an empty map.
        Component c = getComponent(1);
        if (c == rbfCP) {
            map.put("gamma", gammaField.getValue().toString());
        } else if (c == polyCP) { // polynomial
            map.put("polyDegree", orderField.getValue().toString());
            map.put("linearCoeff", linearCoeffField.getValue().toString());
            map.put("constCoeff", constCoeffField.getValue().toString());
        }
        return map;
    }

    /** The action listener interface */
    public void actionPerformed(ActionEvent e) {
        String selected = (String) kernelSelector.getSelectedItem();
        // Removing the old card first leaves one child, so the new card takes index 1 again; add
        // with no constraint puts it in the BorderLayout center.
        remove(1);
        if (selected.equals("RBF")) {
            add(rbfCP);
        } else if (selected.equals("Poly")) {
            add(polyCP);
        } else {
            add(linCP);
        }
        // Revalidate lays the panel out again after the child changes, and repaint clears the old
        // card from the screen.
        revalidate();
        repaint();
    }
}
