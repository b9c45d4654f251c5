/*
 * Fixed table of three font roles, indexed by COM, LOG and TAB, with Font objects built once at
 * class load. Each getter falls back to the COM entry for an index out of range, so getFont(5)
 * gives 11-point plain Dialog. Also holds the shared log recorder.
 */
package telvabex;

import java.awt.Font;

import lib.GenericLogRecorder;

public class Localiser
{
	private static final String[] fontName = {"Dialog", "Dialog", "Dialog"};
	private static final int[] fontSize = {11, 9, 11};
	
	public static final int COM = 0;
	public static final int LOG = 1;
	public static final int TAB = 2;
	
	public static final int[] style = {Font.PLAIN, Font.PLAIN, Font.BOLD};
	private static final Font[] fnt = new Font[]
       	{
        new Font(fontName[COM], style[COM], fontSize[COM]), 
        new Font(fontName[LOG], style[LOG], fontSize[LOG]), 
        new Font(fontName[TAB], style[TAB], fontSize[TAB])
	};

	public static String getFontName(int key) {return (key<fontName.length && key>=0) ? fontName[key] : fontName[COM];}
	public static int getFontSize(int key) {return (key<fontSize.length && key>=0) ? fontSize[key] : fontSize[COM];}
	public static Font getFont(int key) {return (key<fnt.length && key>=0) ? fnt[key] : fnt[COM];}
	
	public static final GenericLogRecorder logR = new StdOutLogRecorder();
}
