/*
 * Stand-in for the Mac OS X host's com.apple.eawt.ApplicationAdapter, which exists only on a
 * Mac: the application menu's handlers, doing nothing until overridden.
 */
package com.apple.eawt;

public class ApplicationAdapter {
	public void handleAbout(ApplicationEvent e) {
	}

	public void handlePreferences(ApplicationEvent e) {
	}

	public void handleQuit(ApplicationEvent e) {
	}
}
