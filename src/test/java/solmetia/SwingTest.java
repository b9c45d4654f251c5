/*
 * Builds the Mapping, Misc and Stat panels directly, with no window, and drives them by calling
 * actionPerformed with the same command strings their buttons send. find() collects components of
 * one exact class by walking the component tree, and the tests pick fields by their place in that
 * order. Settings come from toonel.ini through IniReader into RCodes.settings, and mapped ports
 * are taken from freePort so the dispatchers can bind.
 */
package solmetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.MapSetting;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.ClientLogUpdater;
import lib.IniReader;
import lib.RCodes;
import telvabex.Localiser;

/**
 * The Swing client's tabs as ClientForm builds them, without a window.
 */
@Timeout(60)
class SwingTest {
	static final Path ini = Path.of("toonel.ini");

	/**
	 * Port 0 asks the system for a free port. The socket is closed on return, so the port is only
	 * likely, not certain, to be free when it is used.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The match uses getClass() ==, so subclasses are not collected. The walk is depth-first in
	 * component order, which fixes the indexes the tests use.
	 */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (child.getClass() == type) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	/**
	 * Selects a row, fills the three edit fields and fires "Apply", as the tab's button would.
	 */
	static void apply(Mapping m, int row, String host, String local, String remote) {
		m.targetList.setSelectedIndex(row);
		m.editUnit.txtSrv.setText(host);
		m.editUnit.txtLocalPort.setText(local);
		m.editUnit.txtRemotePort.setText(remote);
		m.actionPerformed(new ActionEvent(m, 0, "Apply"));
	}

	@Test
	void mappingTabAddsEditsAndDeletesButKeepsTheLoopbackLine() throws Exception {
		String stored = "" + freePort();
		// The loopback line comes first, then the mail mapping, so settings element 1 is the mail
		// entry.
		Files.writeString(ini, freePort() + ";127.0.0.1;" + freePort() + "\n" + stored + ";127.0.0.2;110\n");
		RCodes.settings = IniReader.loadValues();
		Mapping m = new Mapping(RCodes.settings);
		m.createGUIandStarTunnels();
		MapSetting mail = (MapSetting) RCodes.settings.elementAt(1);
		assertTrue(mail.dispatcher.isAlive());

		String added = "" + freePort();
		// Applying with row 0 selected adds a new mapping: the settings grow to 3, the new
		// dispatcher runs, and the file gets the line.
		apply(m, 0, "127.0.0.2", added, "25");
		assertEquals(3, RCodes.settings.size());
		assertTrue(((MapSetting) RCodes.settings.elementAt(2)).dispatcher.isAlive());
		assertTrue(Files.readString(ini).contains(added + ";127.0.0.2;25"));

		// An empty local port is not applied: the field is refilled with the stored port, and the
		// mail entry keeps remote port 110.
		apply(m, 2, "127.0.0.2", "", "995");
		assertEquals(stored, m.editUnit.txtLocalPort.getText(), "an empty field is restored from the stored entry");
		assertEquals("110", mail.remotePort);

		// As the assertions show, list row 1 is the loopback line and row 2 is the mail entry.
		m.targetList.setSelectedIndex(1);
		m.actionPerformed(new ActionEvent(m, 0, "Delete"));
		assertEquals(3, RCodes.settings.size(), "the loopback line can't be deleted");

		m.targetList.setSelectedIndex(2);
		m.actionPerformed(new ActionEvent(m, 0, "Delete"));
		assertEquals(2, RCodes.settings.size());
		// Deleting a mapping also drops its dispatcher reference.
		assertTrue(mail.dispatcher == null);
		assertFalse(Files.readString(ini).contains(stored + ";"));
	}

	@Test
	void webTabAppliesAndSavesItsSettings() throws Exception {
		Files.writeString(ini, "8080;127.0.0.1;7999\n");
		RCodes.settings = IniReader.loadValues();
		Misc misc = new Misc();
		// In tree order, the first two text fields are the proxy host and port, and the two combo
		// boxes are the GIF level and the JPEG quality; index 3 gives GIF compression 3.
		List<JTextField> fields = find(misc, JTextField.class, new ArrayList<>());
		List<JComboBox> boxes = find(misc, JComboBox.class, new ArrayList<>());
		fields.get(0).setText("127.0.0.1");
		fields.get(1).setText("3128");
		boxes.get(0).setSelectedIndex(3);
		boxes.get(1).setSelectedItem("30");
		misc.actionPerformed(new ActionEvent(misc, 0, "Apply"));
		assertEquals("CONNECT", RCodes.getProxyMode());
		assertEquals(3, RCodes.getGIFCompression());
		assertEquals(30, RCodes.getJpegQValue());
		assertTrue(Files.readString(ini).contains("ParentProxyPort=3128"));

		// A non-numeric port makes Apply clear the proxy: the mode becomes NONE and the host field
		// is emptied.
		fields.get(1).setText("port");
		misc.actionPerformed(new ActionEvent(misc, 0, "Apply"));
		assertEquals("NONE", RCodes.getProxyMode(), "a bad proxy setting is cleared");
		assertEquals("", fields.get(0).getText());
	}

	@Test
	void statsTabShowsTheCountersAndRatios() throws Exception {
		Stat stat = new Stat();
		new ClientLogUpdater(Localiser.logR, stat).start();
		Localiser.logR.updateBytesInUncomp(1000);
		Localiser.logR.updateBytesOutComp(250);
		Localiser.logR.updateBytesOutUncomp(1200);
		Localiser.logR.updateBytesInComp(600);
		Localiser.logR.updateLoad(2);
		List<String> texts = new ArrayList<>();
		// The updater thread fills the labels asynchronously, so the test polls up to 60 times at
		// 50 ms (3 s) until the last ratio appears.
		for (int i = 0; (i < 60) && !texts.contains("61%"); i++) {
			Thread.sleep(50);
			texts.clear();
			for (JLabel l : find(stat, JLabel.class, new ArrayList<>())) {
				texts.add(l.getText());
			}
		}
		// Traced from the counters: 1 − 250/1000 = 75%, 1 − 600/1200 = 50%, and 1 − 850/2200 ≈
		// 61%. The label 2,200 is 1000 + 1200, and 2 is the load.
		assertTrue(texts.containsAll(List.of("75%", "50%", "61%", "1,000 bytes", "2,200 bytes", "2")), texts.toString());
	}
}
