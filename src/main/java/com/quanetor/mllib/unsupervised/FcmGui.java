/*
 * Runs fuzzy c-means on the data named in a properties file and plots each item's membership in
 * clusters 0 and 1 as two data series in a Swing panel. The constructor does all the clustering
 * before the panel is shown, and main wraps that panel in a frame.
 */
package com.quanetor.mllib.unsupervised;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class FcmGui extends JPanel {

    private static final long serialVersionUID = 8250631370778679191L;

    public FcmGui(final String propFileName) {
        // Clustering runs here on the calling thread. The FCM constructor ends the process if the
        // properties file cannot be loaded.
        FCM fcm = new FCM(propFileName);
        fcm.fuzzyCMeansClustering();
        int[] pltStyles = { 0, 0 };
        DataSeries[] dasl = { new DataSeries(), new DataSeries() };
        fcm.insertMembershipValues(dasl[0], 1, 0);
        fcm.insertMembershipValues(dasl[1], 1, 1);
        GraphDisplay gd = new GraphDisplay();
        gd.initializeGraph("Butterfly Example", pltStyles, dasl);
        setLayout(new BorderLayout(15, 15));
        add(gd, BorderLayout.CENTER);
    }

    /**
     * @param args
     */
    public static void main(final String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java FcmGui <filename>");
            System.exit(1);
        }
        FcmGui fcmgui = new FcmGui(args[0]);
        JFrame f = new JFrame("FcmGui");
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                System.exit(0);
            }
        });
        f.getContentPane().add(fcmgui, BorderLayout.CENTER);
        f.setSize(new Dimension(350, 250));
        f.setVisible(true);

    }

}
