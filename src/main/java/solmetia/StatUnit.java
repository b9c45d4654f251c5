/*
 * Shows one pair of counts, a share and a total, with the compression ratio between them as labels
 * in two aligned columns. setValues only stores the values. refresh() then rewrites the value
 * labels and the ratio, and skips that work when neither count changed.
 */
package solmetia;

import telvabex.Localiser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lib.RCodes;

/**
 * <p>
 * StatUnit
 * </p>
 * <p>
 * Description: Little statistics unit for compressed/uncompressed values and
 * their compression ratio
 * </p>
 * 
 */

public class StatUnit extends JPanel {
	private static final Font font = Localiser.getFont(Localiser.COM);

	/**
	 * The old values start at 1 and the current ones at 0, so the refresh() in the constructor
	 * sees a change and shows 0 and 0% at once.
	 */
	private long share = 0, total = 0, shareOld = 1, totalOld = 1;

	private JLabel lblFirstV, lblFirstL, lblSecondV, lblSecondL, lblThirdV,
			lblThirdL;
	private static final Insets insets = new Insets(2, 3, 2, 3);

	public Insets getInsets() {
		return insets;
	}

	/**
	 * @param firstLabel
	 *            String
	 */

	public StatUnit(String firstLabel, String secondLabel) {
		lblFirstV = new JLabel(" ", SwingConstants.RIGHT);
		lblFirstL = new JLabel(" ", SwingConstants.LEFT);
		lblSecondV = new JLabel(" ", SwingConstants.RIGHT);
		lblSecondL = new JLabel(" ", SwingConstants.LEFT);
		lblThirdV = new JLabel(" ", SwingConstants.RIGHT);
		lblThirdL = new JLabel("Compression Ratio", SwingConstants.LEFT);

		JPanel panel = null, panel2 = null;

		this.setBorder(BorderFactory.createTitledBorder(""));

		lblFirstL.setFont(font);
		lblFirstV.setFont(font);
		lblSecondL.setFont(font);
		lblSecondV.setFont(font);
		lblThirdL.setFont(font);
		lblThirdV.setFont(font);

		this.lblFirstL.setText(firstLabel);
		this.lblSecondL.setText(secondLabel);

		this.setLayout(new BorderLayout(0, 0));
		panel = new JPanel(new GridLayout(3, 0, 0, 0));
		panel.add(lblFirstL);
		panel.add(lblSecondL);
		panel.add(lblThirdL);
		add(panel, BorderLayout.WEST);
		panel = null;

		panel2 = new JPanel(new GridLayout(3, 0, 0, 0));
		panel2.add(lblFirstV);
		panel2.add(lblSecondV);
		panel2.add(lblThirdV);
		add(panel2, BorderLayout.EAST);
		panel2 = null;
		refresh();
	}

	public void refresh() {
		boolean recalc = false;
		// This compares with the value that the latest setValues call replaced, not with the text
		// on the label.
		if (shareOld != share) {
			this.lblFirstV.setText(RCodes.format2(share));
			recalc = true;
		}
		if (totalOld != total) {
			this.lblSecondV.setText(RCodes.format2(total));
			recalc = true;
		}
		if (recalc == true) {
			double ratio;
			NumberFormat intFormat;
			String pctStr;
			if (total != 0) {
				// Example: share 150 and total 600 give 1 - 0.25 = 0.75, which the locale percent
				// format shows as 75%. A share above the total would give a negative ratio, which
				// is held at 0.
				ratio = 1 - (double) share / (double) total;
				if (ratio < 0)
					ratio = 0;
				intFormat = NumberFormat.getPercentInstance();
				pctStr = intFormat.format(ratio);
				lblThirdV.setText(pctStr);
			} else
				lblThirdV.setText("0%");
		}
	}

	/**
	 * It keeps the previous pair so that refresh() can tell whether either count moved.
	 */
	public synchronized void setValues(long fShare, long fTotal) {
		shareOld = share;
		totalOld = total;
		share = fShare;
		total = fTotal;
	}

	public void setPrefixFirst(String prefix) {
		lblFirstL.setText(prefix);
	}

	public void setPrefixSecond(String prefix) {
		lblSecondL.setText(prefix);
	}
}
