/*
 * Builds an informational panel: a logo image above an HTML label with the client version and the
 * local proxy address and port to set, both kept at the bottom of the panel.
 */
package solmetia;

import telvabex.Localiser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.GenericTunnelDispatcher;
import lib.RCodes;

public class About extends JPanel
{
	/**
	 * Resolves the image as a class resource; when it is absent, the path is printed to standard
	 * error and null is returned, so the label shows text with no icon.
	 */
	protected static ImageIcon createImageIcon(String path)
	{
		URL imgURL = null;

		// The path is resolved relative to the solmetia package.
		imgURL = About.class.getResource(path);
		if(imgURL != null) return new ImageIcon(imgURL);
		else
		{
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	public About()
	{
		ImageIcon icon = createImageIcon("logoicon.gif");

		Font fnt = Localiser.getFont(Localiser.COM);

		// HTML text lets the label break and center its lines; the port shown follows
		// RCodes.mainPort.
		JLabel label = 
			new JLabel("<html><center>" +
					"client version " + GenericTunnelDispatcher.versionString + "<br>Nov. 2006<br>"+
					"<br><a href=\"http:\\www.relay.example/termsofuse.html\" title=\"\">www.relay.example/termsofuse.html</a>"+
					"<br><br>Please set the following proxy settings for the connection you wish to use: "+ 
					"127.0.0.1 port " + RCodes.mainPort + 
					".<br>"+
					" Please refer to your system help or to relay.example support page on how to change proxy settings." +
					"<br>" +
					"<a href=\"http:\\www.relay.example/support.html\" title=\"\">www.relay.example/support.html</a>" +  
					"<br><br><br>", 
					icon, JLabel.CENTER);

		label.setVerticalTextPosition(JLabel.BOTTOM);
		label.setHorizontalTextPosition(JLabel.CENTER);		

		label.setFont(fnt);

		// The label goes to the south of an inner panel, which itself goes to the south of this
		// one, so the content stays at the bottom edge.
		setLayout(new BorderLayout(5, 30));
		Container bottomPane = new JPanel(new BorderLayout(0, 0));

		bottomPane.add(label,BorderLayout.SOUTH);
		add(bottomPane, BorderLayout.SOUTH);
	}
}
