/*
 * Stand-in for the Mac OS X host's com.apple.eawt.Application, which exists only on a Mac. It
 * keeps the listeners and the menu flags that it is given; off a Mac no application menu calls
 * them.
 */
package com.apple.eawt;

import java.util.Vector;

public class Application {
	public final Vector listeners = new Vector();
	public boolean preferencesMenuEnabled;
	public boolean aboutMenuEnabled;

	public void addApplicationListener(ApplicationAdapter listener) {
		listeners.addElement(listener);
	}

	public void setEnabledPreferencesMenu(boolean enabled) {
		preferencesMenuEnabled = enabled;
	}

	public void setEnabledAboutMenu(boolean enabled) {
		aboutMenuEnabled = enabled;
	}
}
