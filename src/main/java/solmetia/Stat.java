/*
 * Shows compression statistics in a four-row Swing grid: incoming, outgoing and combined StatUnit
 * panels, then a panel with a bar chart and the open tunnel count. Callers push counts through the
 * five-argument refresh, which stores them, sums the in and out counts into totals, updates every
 * label and passes the raw counts to the bar chart. The setters only store values; nothing is
 * shown until refresh() runs.
 */
package solmetia;

import telvabex.Localiser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lib.UIRefresher;

public class Stat extends JPanel implements ActionListener, UIRefresher {

	private long totalUnComp, totalComp, inUnComp, inComp, outUnComp,
			outComp, tunnel;
	private StatUnit statIn, statOut, statTotal;

	private static final Font font = Localiser.getFont(Localiser.COM);
	private JLabel
			lblTunnelL = new JLabel("Open Tunnels", SwingConstants.CENTER),
			lblTunnelV = new JLabel("0", SwingConstants.LEFT);
	private static final Insets insets = new Insets(2, 1, 0, 1);

	public Insets getInsets() {
		return insets;
	}

	private BarChart barChart;

	public Stat() {
		lblTunnelL.setFont(font);
		lblTunnelV.setFont(font);

		// Four rows and zero columns stack the three stat units and the chart panel vertically,
		// with 4 pixels between rows.
		this.setLayout(new GridLayout(4, 0, 0, 4));
		statIn = new StatUnit("Out Compressed", "Out Uncompressed");
		statOut = new StatUnit("In Compressed", "In Uncompressed");
		statTotal = new StatUnit("Total Compressed", "Total Uncompressed");
		add(statIn);
		add(statOut);
		add(statTotal);
		barChart = new BarChart(188, 31);
		barChart.setToolTipText("Represents current compression ratio");

		final JPanel p1 = new JPanel(new GridLayout(2, 0, 0, 0)) {
			private final Insets insets = new Insets(0, 3, 0, 4);

			public Insets getInsets() {
				return insets;
			}

		};
		final JPanel statusPanelT = new JPanel(new BorderLayout(0, 0));
		statusPanelT.add(lblTunnelL, BorderLayout.WEST);
		statusPanelT.add(lblTunnelV, BorderLayout.EAST);
		p1.add(barChart, BorderLayout.CENTER);
		p1.add(statusPanelT);
		statusPanelT.setToolTipText("Current number of opened connections");
		add(p1);
		this.invalidate();
	}

	public void setInValue(long iC, long iU) {
		inComp = iC;
		inUnComp = iU;
		statIn.setValues(inComp, inUnComp);
	}

	public void setOutValue(long oC, long oU) {
		outComp = oC;
		outUnComp = oU;
		statOut.setValues(outComp, outUnComp);
	}

	/**
	 * This only stores the count; the label shows it on the next refresh().
	 */
	public void setMiscValue(long tunn) {
		tunnel = tunn;
	}

	/**
	 * Example: in 100 compressed of 400 and out 50 of 200 give a total of 150 of 600, which
	 * StatUnit shows as a 75% ratio.
	 */
	private void totalCalc() {
		totalComp = inComp + outComp;
		totalUnComp = inUnComp + outUnComp;
		statTotal.setValues(totalComp, totalUnComp);
	}

	public void refresh(long iC, long iU, long oC, long oU, int tunn) {
		setInValue(iC, iU);
		setOutValue(oC, oU);
		setMiscValue(tunn);
		// This recomputes the totals and redraws the labels from the values just stored; the bar
		// chart gets the raw counts instead.
		refresh();
		barChart.refresh(iC, iU, oC, oU, tunn);
	}

	/**
	 * Refreshes the three stat units and the open tunnel count
	 */
	public void refresh() {
		totalCalc();
		statIn.refresh();
		statOut.refresh();
		statTotal.refresh();
		lblTunnelV.setText(Long.toString(tunnel));
	}

	private void refreshCredit() {
		this.refresh();
	}

	/**
	 * Any action event only shows the stored values again and changes no counts.
	 */
	public void actionPerformed(ActionEvent e) {
		refreshCredit();
		this.invalidate();
	}
}
