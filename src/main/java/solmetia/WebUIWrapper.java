/*
 * Runs a WebUI console, built from the given items and the Localiser log, on its own thread, and
 * passes shutdown straight to that console.
 */
package solmetia;

import client.WebUI;

import telvabex.Localiser;

import java.util.Vector;

public class WebUIWrapper extends Thread {
	WebUI console;

	public WebUIWrapper(Vector items, boolean standAlone) {
		console = new WebUI(items, Localiser.logR);
		console.standAlone = standAlone;
	}

	@Override
	public void run() {
		try {
			console.run();
		} catch (Exception e) {
		}
	}

	public void shutdown() {
		console.shutdown();
	}
}
