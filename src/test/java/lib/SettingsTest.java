/*
 * Drives RCodes.parsArgs and IniReader against toonel.ini in the working directory, the way the
 * front ends' main methods do. Before each test the file is deleted and the static
 * ArgsParser.state is reset to 0, so no test sees what another one left. The tests check that the
 * values written by saveValues come back through loadValues, that the file's loopback line
 * overrides the -p and -u options, and that each bad option prints the usage and stops the parse.
 * They also check where the file goes on Mac OS X.
 */
package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.MapSetting;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The settings file and the command line, as the front ends' main methods use them.
 */
class SettingsTest {
	/**
	 * A relative path, so it is resolved against the working directory, which is the same place
	 * IniReader writes when MAC_OS_X is off.
	 */
	static final Path ini = Path.of("toonel.ini");

	@BeforeEach
	void noFile() throws Exception {
		Files.deleteIfExists(ini);
		ArgsParser.state = 0;
	}

	@Test
	void defaultFileTakesTheCommandLinePortsAndApplySavesEverythingBack() throws Exception {
		// With no file present, loadValues writes one whose loopback line holds the -p and -u
		// ports, and that line becomes element 0.
		assertTrue(RCodes.parsArgs(new String[] { "-p", "9090", "-u", "7998" }, RCodes.usageString));
		Vector settings = IniReader.loadValues();
		assertTrue(Files.readString(ini).contains("9090;127.0.0.1;7998"));
		assertEquals("9090", ((MapSetting) settings.elementAt(0)).localPort);

		// enough mappings for a file of a few kilobytes
		for (int port = 3000; port < 3040; port++) {
			settings.addElement(new MapSetting("" + port, "127.0.0.2", "25", false));
		}
		settings.addElement(new MapSetting("2525", "127.0.0.2", "25", true));
		int count = settings.size();
		RCodes.setJpegQValue("40");
		RCodes.setGIFCompression("2");
		RCodes.setParentProxy("proxy.local", "3128");
		RCodes.setFrameSize("8");
		IniReader.saveValues(settings);
		// After saving, the values are overwritten, so the assertions after the reload can pass
		// only if loadValues reads them back from the file.
		RCodes.setJpegQValue("100");
		RCodes.setGIFCompression("0");
		RCodes.setParentProxy("", "");
		RCodes.setFrameSize("64");

		settings = IniReader.loadValues();
		assertEquals(count, settings.size());
		MapSetting added = (MapSetting) settings.lastElement();
		// An SSL mapping is written with a trailing ";ssl" field.
		assertEquals("2525;127.0.0.2;25;ssl", added.getString());
		assertTrue(added.SSL);
		assertEquals(40, RCodes.getJpegQValue());
		assertEquals(2, RCodes.getGIFCompression());
		assertEquals("proxy.local", RCodes.getParentProxyAddress());
		assertEquals(3128, RCodes.getParentProxyPort());
		// Setting a parent proxy host and port switches the proxy mode to CONNECT.
		assertEquals("CONNECT", RCodes.getProxyMode());
		// The frame size is given in kilobytes: "8" becomes 8192.
		assertEquals(8 * 1024, RCodes.dataFrameLenLimit);
	}

	@Test
	void loopbackLineInTheFileDecidesThePorts() throws Exception {
		// The file's loopback line, 8181 and 7070, wins over the -p 9090 on the command line.
		Files.writeString(ini, "8181;localhost;7070\n");
		assertTrue(RCodes.parsArgs(new String[] { "-p", "9090" }, RCodes.usageString));
		IniReader.loadValues();
		assertEquals(8181, RCodes.mainPort);
		assertEquals(7070, RCodes.uiPort);
	}

	@Test
	void commandLineSetsItsOptionsAndABadValuePrintsTheUsageAndStops() throws Exception {
		// Both -f and -i take kilobytes: -f 8 gives defaultFrameSize 8192, and -i 4 gives
		// dataFrameLenLimit 4096.
		assertTrue(RCodes.parsArgs(new String[] { "-nzlib", "-l", "2", "-s", "20", "-f", "8", "-i", "4", "-t" }, RCodes.usageString));
		assertTrue(RCodes.useNativeZIP && RCodes.noUI);
		assertEquals(2, RCodes.logLevel);
		assertEquals(20, RCodes.clientPoolSize);
		assertEquals(8 * 1024, RCodes.defaultFrameSize);
		assertEquals(4 * 1024, RCodes.dataFrameLenLimit);

		// System.out is swapped so that the usage text can be counted, and it is restored in
		// finally even if an assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// Each of the eight options is rejected (a non-numeric port, port 70000, pool 51,
			// level 4, frame "x", -i 200, an unknown -q, and -h), and each must print the usage
			// once.
			for (String[] bad : new String[][] { { "-p", "x" }, { "-u", "70000" }, { "-s", "51" }, { "-l", "4" }, { "-f", "x" }, { "-i", "200" }, { "-q" }, { "-h" } }) {
				ArgsParser.state = 0;
				assertFalse(RCodes.parsArgs(bad, RCodes.usageString), bad[0]);
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Invalid port number\n" + RCodes.usageString));
		// Splitting with a limit of -1 keeps trailing empty pieces, so the number of pieces minus
		// one is the number of times "Usage:" occurs.
		assertEquals(8, printed.toString().split("Usage:", -1).length - 1);

		// -h on a system whose name is shorter than four letters
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dos.name=AIX", "-cp",
			System.getProperty("java.class.path"), "client.OrthodoxConsole", "-h").redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child is not left blocked on a full
		// pipe; stderr is merged into it.
		String usage = new String(java.getInputStream().readAllBytes());
		// The output is passed as the failure message, so a failing run shows what the child
		// printed.
		assertEquals(0, java.waitFor(), usage);
		assertTrue(usage.contains("Usage:"), usage);
	}

	@Test
	void macOSXKeepsTheFileInThePreferencesFolder() throws Exception {
		Path home = Files.createTempDirectory("home");
		// user.home is pointed at a fresh temporary folder, so the preferences folder is made
		// there; MAC_OS_X is reset in finally.
		System.setProperty("user.home", home.toString());
		RCodes.MAC_OS_X = true;
		try {
			IniReader.loadValues();
		} finally {
			RCodes.MAC_OS_X = false;
		}
		assertTrue(Files.exists(home.resolve("Library/Preferences/toonel.ini")));
		assertFalse(Files.exists(ini));
	}
}
