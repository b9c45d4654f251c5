/*
 * Draws a scrolling chart of compression savings into an off-screen image, which paint copies onto
 * the panel. Each refresh takes cumulative byte counters, works on the change since the last call,
 * and draws one orange bar pair at the next x position. The outgoing bar grows down from just
 * below the middle and the incoming bar grows up from just above it. The previous pair is redrawn
 * grey, so only the newest bar is orange. Positions advance by step and wrap back to start near
 * the right edge.
 */
package solmetia;

import telvabex.Localiser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class BarChart extends JPanel
{
	/**
	 * start is the x of the first bar, leaving room for the labels; step is the spacing between
	 * bars.
	 */
	static final int start = 32;
	static final int step = 4;
	static final int strokeWidth = 3; 

	BufferedImage bi = null;
	Graphics2D big = null;
	BasicStroke stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/**
	 * x position where the next bar is drawn.
	 */
	int state = start;
	int width = 0, height = 0, middle = 0;
	
	private long bytesInUn = 0;
	private long bytesOutUn = 0;
	private long bytesInCom = 0;
	private long bytesOutCom = 0;
  
	public BarChart(int width, int height)
	{
		this.width = width;
		this.height = height;
		middle = height / 2;

		bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		big = (Graphics2D)bi.getGraphics();
		big.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		big.setColor(SystemColor.control);
		big.fillRect(0, 0, this.width, this.height);

		big.setColor(SystemColor.windowText);
		big.setFont(Localiser.getFont(Localiser.COM));
		big.drawString("out%", 0, 11);
		big.drawString("in %", 0, height - 2);

		big.setStroke(stroke);
	}

	/**
	 * The last bar's x and heights, kept so the next call can grey it out; prevState -1 means no
	 * bar has been drawn yet.
	 */
	long prevIr = -1, prevOr = -1;
	int prevState = -1;
	long ir, or;
	
	public void refresh(long bytesInCom, long bytesInUn, long bytesOutCom, long bytesOutUn, int show)
	{		
		// nothing new to show: just grey out the last bar
		if((this.bytesInUn == bytesInUn && this.bytesOutUn == bytesOutUn || show == 0) && prevState != -1)
		{
			big.setColor(SystemColor.controlShadow);
			big.drawLine(prevState, middle + 2, prevState, middle + 2 + (int)prevOr);
			big.drawLine(prevState, middle - 2, prevState, middle - 2 - (int)prevIr);
			repaint();			
			return;
		}
		
		if(state >= width - 6) state = start;
		
		if(prevState != -1)
		{
			big.setColor(SystemColor.control);
			big.drawLine(prevState, 0, prevState, height);

			big.setColor(SystemColor.controlShadow);
			big.drawLine(prevState, middle + 2, prevState, middle + 2 + (int)prevOr);
			big.drawLine(prevState, middle - 2, prevState, middle - 2 - (int)prevIr);			
		}
		
		// Bar height is middle times the saved share. With middle 40, 1000 raw bytes sent as 250
		// compressed give 40 - 40*250/1000 = 30. A zero raw change gives 0, which avoids dividing
		// by zero.
		if((bytesInUn - this.bytesInUn) == 0) ir = 0;
		else
		{			
			ir = middle - middle * (bytesInCom - this.bytesInCom) / (bytesInUn - this.bytesInUn); 			
		}

		if((bytesOutUn - this.bytesOutUn) == 0) or = 0;
		else
		{
			or = middle - middle * (bytesOutCom - this.bytesOutCom) / (bytesOutUn - this.bytesOutUn); 					
			}
				                																																								
		// Compressed data larger than raw data gives a negative height, which is clamped to 0.
		or = or < 0 ? 0 : or;
		ir = ir < 0 ? 0 : ir;
		
		int x0 = state; 

		// Clears this column and the next one, so after a wrap the old bars are erased one step
		// ahead.
		big.setColor(SystemColor.control);
		big.drawLine(x0, 0, x0, height);
		big.drawLine(x0 + step, 0, x0 + step, height);

		big.setColor(Color.orange);
		big.drawLine(x0, middle + 2, x0, middle + 2 + (int)or);
		big.drawLine(x0, middle - 2, x0, middle - 2 - (int)ir);
		
		// Stores the counters so the next call works on differences.
		this.bytesInUn = bytesInUn;
		this.bytesOutUn = bytesOutUn;
		this.bytesInCom = bytesInCom;
		this.bytesOutCom = bytesOutCom;				
		
		prevIr = ir;
		prevOr = or;
		prevState = state;
		state += step;
		repaint();
	}

	public void paint(Graphics g)
	{
		if(bi != null && isShowing())
		{
			g.drawImage(bi, 0, 0, this); 	
		}
	}
}
