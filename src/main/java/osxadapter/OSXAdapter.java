/*
 * Wires a client frame into the Mac application menu. The registered adapter answers the About,
 * Preferences and Quit events and builds a Window and Help menu bar on the frame.
 * registerMacOSXApplication creates one shared Application and one adapter, and the adapter's
 * constructor builds the menus at once, so they reflect the frame's web UI state at that moment.
 * Menu clicks come back through actionPerformed, which dispatches by action command to start or
 * stop the web interface, open it in a browser, hide the frame or show help. Flags in RCodes
 * record whether the frame is hidden and whether the web UI is in use.
 */
package osxadapter;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.apple.mrj.MRJFileUtils;

import solmetia.ClientForm;
import solmetia.WebUIWrapper;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import lib.IniReader;
import lib.RCodes;

/**
 * This class catches the about, preferences and quit-menu actions on Mac OS X
 * and adds the Window and Help menus to the main frame.
 */

public class OSXAdapter extends ApplicationAdapter implements ActionListener{

	 
	// Menus
	static final JMenuBar mainMenuBar     = new JMenuBar();
	/**
	 * viewMenu is the menu titled "Window".
	 */
	protected JMenu viewMenu, helpMenu;
	protected JCheckBoxMenuItem webMenu;
	protected JMenuItem hideMenu, openWebMenu, helpMenuItem;
	
    // Private Variables
    private static OSXAdapter theAdapter;	
    private static Application theApplication;
    private ClientForm mainApp;


    /**
     * Resolves path against the preferences folder located by MRJFileUtils; the returned File is
     * not checked for existence.
     */
    public static File getFile(String path) throws FileNotFoundException {
        String dirname = MRJFileUtils.findFolder(MRJFileUtils.kPreferencesFolderType).getPath();
    	return  new File( dirname, path );
    }
    
    // The private constructor for the actual handling logic that makes use of the JDK application handler
    private OSXAdapter(ClientForm app) {
        mainApp = app;
		addEditMenuItems();
    }

    // Implemented methods from the com.apple.eawt.ApplicationAdapter class
    public void handleAbout(ApplicationEvent e) {
        // About and Preferences run the same steps and differ only in the tab selected: 3 for
        // About, 1 for Preferences. Clearing hideMainFrame undoes what handleHideMenu set.
        if (mainApp != null) {
            e.setHandled(true);
			mainApp.tab.setSelectedIndex(3);
			RCodes.hideMainFrame = false;	
			mainApp.restart();
            mainApp.setVisible(true);
        } else throw new IllegalStateException("handleAbout: MyApp instance detached from listener");
    }
    
    public void handlePreferences(ApplicationEvent e) {
        if (mainApp != null) {
            e.setHandled(true);
			mainApp.tab.setSelectedIndex(1);
			RCodes.hideMainFrame = false;	
			mainApp.restart();
            mainApp.setVisible(true);
        } else throw new IllegalStateException("handlePreferences: MyApp instance detached from listener");
    }
    
    public void handleQuit(ApplicationEvent e) {
        if (mainApp != null) {
            // The event is marked unhandled and the process exits here itself. Settings are saved
            // first, and dispatchers are told to stop, with a yield to give them a moment to run.
            e.setHandled(false);
			IniReader.saveValues(RCodes.settings); 	
			if (mainApp.mapping != null) {
				mainApp.mapping.stopAllDispatchers();
				Thread.yield();
			}
			System.exit(0);
        } else throw new IllegalStateException("handleQuit: MyApp instance detached from listener");
    }

    public static void registerMacOSXApplication(ClientForm application) {
		// Both statics are created lazily. A later call keeps the first adapter and its frame, so
		// the argument passed then is not used for the adapter.
		if (theApplication == null)	theApplication = new Application();
        if (theAdapter == null)	theAdapter = new OSXAdapter(application);
        theApplication.addApplicationListener(theAdapter);
    }

    /**
     * The Preferences and About items are always switched together.
     */
    public static void enablePrefsAndAbout(boolean trueFalse) {
		if (theApplication == null)	theApplication = new Application();
        theApplication.setEnabledPreferencesMenu(trueFalse);
        theApplication.setEnabledAboutMenu(trueFalse);
    }
 	
	public void showHelp() {
		try {
			MRJFileUtils.openURL("http://www.clientapp.example/support.html");
		} catch (IOException|NoSuchMethodError|NoClassDefFoundError e) {} 		
    }	
		
	public void addEditMenuItems() {	
		// Common menu items
		viewMenu = new JMenu("Window");
		helpMenu = new JMenu("Help");	
		helpMenuItem = new JMenuItem("clientapp.example Help");
		// The shortcut is '/' with Shift plus the platform menu key, which is Command on the Mac
		// (Cmd-Shift-/).
		helpMenuItem.setAccelerator(KeyStroke.getKeyStroke('/', java.awt.Event.SHIFT_MASK|Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		helpMenu.add(helpMenuItem).setEnabled(true);
		helpMenuItem.addActionListener(this);

		
		// Enabled/disabled items
		webMenu = new JCheckBoxMenuItem("Enable Web Interface");
		viewMenu.add(webMenu).setEnabled(true);
		// The checkbox and the open item start in step with whether the frame already has a web
		// UI.
		webMenu.setSelected(mainApp.webUI != null);
		webMenu.addActionListener(this);

		hideMenu = new JMenuItem("Hide Main Window");
		viewMenu.add(hideMenu).setEnabled(true);
		hideMenu.addActionListener(this);
	
		viewMenu.addSeparator();
		
		openWebMenu = new JMenuItem("Open Web Interface...");
		viewMenu.add(openWebMenu).setEnabled(mainApp.webUI != null);
		openWebMenu.addActionListener(this);
	
		mainMenuBar.add(viewMenu);	
		mainMenuBar.add(helpMenu);	
		mainApp.setJMenuBar(mainMenuBar);
	}
	
	public void actionPerformed(ActionEvent e) {
	
		// Items are matched by action command, which defaults to the item's label. All four labels
		// differ, so each click reaches exactly one branch.
		if (e.getActionCommand().equals(webMenu.getActionCommand())) { handleWebUI(); 
		} else if (e.getActionCommand().equals(openWebMenu.getActionCommand())) { handleOpenWebMenu();
		} else if (e.getActionCommand().equals(hideMenu.getActionCommand())) {	handleHideMenu();
		} else if (e.getActionCommand().equals(helpMenuItem.getActionCommand())) { showHelp(); }
	}	
	
	private void handleWebUI() {
		// Acts on the checkbox's new state. The null checks make a toggle into the current state
		// do nothing, and openWebMenu and RCodes.useWebUI are kept in step with webUI.
		if (webMenu.isSelected()) {
			// Establish webUI
			if (mainApp.webUI == null) {
				mainApp.webUI = new WebUIWrapper(RCodes.settings, false);
				mainApp.webUI.start();
				openWebMenu.setEnabled(true);
				RCodes.useWebUI = true;
			}
		} else {
			// Shutdown Web Interface
			if (mainApp.webUI != null) {
				mainApp.webUI.shutdown();
				mainApp.webUI = null;
				openWebMenu.setEnabled(false);
				RCodes.useWebUI = false;
			}
		}
	}
	
	private void handleOpenWebMenu() {
		try {
			MRJFileUtils.openURL(new StringBuffer("http://localhost:").append(RCodes.uiPort).toString());
		} catch (IOException|NoSuchMethodError|NoClassDefFoundError e) {} 
	}
	
	private void handleHideMenu() {
		// The hidden state is recorded in RCodes.hideMainFrame, which About and Preferences reset
		// to false.
		mainApp.pause();
		mainApp.setVisible(false);
		RCodes.hideMainFrame = true;
	}
	
}
