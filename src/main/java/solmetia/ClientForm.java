/*
 * Main window of the Swing client: a fixed-size frame with four tabs for statistics, tunnel
 * mappings, miscellaneous settings and about. main parses the arguments and either hands off to
 * the web UI when no UI is wanted, or loads the settings and builds the frame on the event
 * dispatch thread. It then calls restart, which starts a low-priority log updater feeding the
 * statistics tab. pause stops that thread and clears it so restart can start another. Closing the
 * window stops the mapping tab's dispatchers and exits the process.
 */
package solmetia;

import client.WebUI;

import telvabex.Localiser;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lib.ClientLogUpdater;
import lib.IniReader;
import lib.RCodes;

public class ClientForm extends JFrame
{
	public WebUIWrapper webUI = null;

	public JTabbedPane tab = new JTabbedPane();
	public Mapping mapping = null;
	private Stat stat = null;

	/**
	 * Tab titles, used in this order when the tabs are added.
	 */
	private String[] tabs = { "Stats", "Mapping", "Web", "About"};  

	static String rbFormHeader = "relay.example";
	static String rbInvalidPort = "Invalid port number...";

        /**
         * The frame is wider on Mac OS X.
         */
        public int frameWidth = RCodes.MAC_OS_X ? 228 : 208;
        public int frameHeight = 320;

	/**
	 * Does nothing while an updater exists or while the frame is hidden, so repeated calls start
	 * at most one thread.
	 */
	public void restart()
	{
		if(clientLogUpdater != null) return;
                if(RCodes.hideMainFrame) return;

		clientLogUpdater = new ClientLogUpdater(Localiser.logR, stat);
		clientLogUpdater.setPriority(Thread.MIN_PRIORITY);
		clientLogUpdater.start();
	}

	public ClientForm(String header)
	{
		super(header);

		setResizable(false);

		if(RCodes.MAC_OS_X) tab.setFont(Localiser.getFont(Localiser.COM));
		getContentPane().add(tab);

		stat = new Stat();
		tab.add(tabs[0], stat);

		// Built from RCodes.settings, which main loads before this constructor runs; tunnels are
		// started here, before the tab is shown.
		mapping = new Mapping(RCodes.settings);
		mapping.createGUIandStarTunnels();
		tab.add(tabs[1], mapping);

		Misc misc = new Misc();
		tab.add(tabs[2], misc);

		About about = new About();
		tab.add(tabs[3], about);

		// pack lays out the tabs, then setSize forces the fixed frame size.
		this.pack();
		this.setSize(frameWidth, frameHeight);
		this.setVisible(!RCodes.hideMainFrame);
		addWindowListener(new FrameClose(this, mapping)); 

		if(RCodes.useWebUI) {webUI = new WebUIWrapper(RCodes.settings, false);  webUI.start();}

		// hook into the Mac OS X application menu
		macOSXRegistration();

	}

	public static final String versionString = "swing ui 0.3";

	public static void main(String[] args)
	{		
		if(!RCodes.parsArgs(args, RCodes.usageString)) return;

		if(RCodes.noUI) {WebUI.main(args); return;}

		// Settings must load before any GUI is built; on failure the message is printed and the
		// process exits with status 1.
		try{ RCodes.settings = IniReader.loadValues(); }
		catch(Exception ex){ System.out.println(ex.getMessage()); System.exit(1); }

		//Now we obey the EDT rules of SwingLand and bring our GUI up
		// correctly on the EventDispatchingThread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{               
				try 
				{
					// The system look and feel is applied only on Windows and Mac OS X; any
					// failure is ignored and the default is kept.
					if(RCodes.WIN_OS || RCodes.MAC_OS_X)
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {}
				new ClientForm(rbFormHeader).restart();
			}
		});
	}

	/**
	 * Reaches the adapter class only through reflection, so the code runs where it is absent. It
	 * first registers this frame, then passes TRUE to enable the preferences and about menu items.
	 * A missing class is reported on standard error.
	 */
	public void macOSXRegistration()
	{
		if(! RCodes.MAC_OS_X) return;

		try 
		{   
			Class osxAdapter = Class.forName("osxadapter.OSXAdapter");

			Method registerMethod = null;
			Class[] defArgs0 = {null};

			Class[] args= {ClientForm.class};

			registerMethod = osxAdapter.getDeclaredMethod("registerMacOSXApplication", args);
			if (registerMethod != null) registerMethod.invoke(osxAdapter, this);

			defArgs0[0] = boolean.class;
			Method prefsMethod = osxAdapter.getDeclaredMethod("enablePrefsAndAbout", defArgs0);
			if (prefsMethod != null) prefsMethod.invoke(osxAdapter, Boolean.TRUE);
		} 
		catch (NoClassDefFoundError nErr)
		{
			// This is thrown when it's running on a non-Apple VM
			System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + nErr + ")");                                        
		} catch (ClassNotFoundException cnf) 
		{
			System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + cnf + ")");                                        
		} catch (Exception ex) 
		{ // Throws a catchall Exception
			// Exception was caught reflecting Apple EAWT methods
			System.err.println("Exception while loading the OSXAdapter:");                    
			ex.printStackTrace();
		}
	}

	/**
	 * Expects a running updater, since the field is used without a null check; clearing it lets
	 * restart create a new one.
	 */
	public void pause()
	{
		clientLogUpdater.stop();  
		clientLogUpdater = null;
	}

	private ClientLogUpdater clientLogUpdater = null;

	static class FrameClose extends WindowAdapter
	{
		private Mapping m = null;

		public FrameClose(ClientForm f, Mapping m)
		{
			this.m = m;
		}

		/**
		 * Dispatchers are stopped and given a yield before the window is hidden and disposed, and
		 * the process exits with status 0.
		 */
		public synchronized void windowClosing(WindowEvent e)
		{				
			if(m != null)
			{
				m.stopAllDispatchers();
				Thread.yield();
			}

			Window w = e.getWindow();
			w.setVisible(false);
			w.dispose();
			System.out.println("\n...bye...\n");
			System.exit(0);
		}
	}
}
