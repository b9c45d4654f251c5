/*
 * Stand-in for the Mac OS X host's com.apple.eawt.ApplicationEvent, which exists only on a Mac:
 * just what osxadapter.OSXAdapter uses.
 */
package com.apple.eawt;

public class ApplicationEvent {
	private boolean handled;

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public boolean isHandled() {
		return handled;
	}
}
