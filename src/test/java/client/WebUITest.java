/*
 * Starts the web UI on a thread over settings loaded from a fresh toonel.ini and drives it with
 * raw HTTP/1.0 requests. It checks the statistics and about pages, then adds, renames and deletes
 * a mapping while watching the settings vector and the ini file. It also sets the web options and
 * ends with the shutdown page. Requests that would change something are refused or ignored when
 * their headers point to another site.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.IniReader;
import lib.RCodes;
import telvabex.Localiser;

/**
 * The web interface on its socket, as WebUI.main and ClientForm start it.
 */
@Timeout(60)
class WebUITest {
	/**
	 * Each call opens its own connection and reads until the server closes it, so every request
	 * gets one whole response.
	 */
	static String get(String path, String... headers) throws IOException {
		try (Socket s = new Socket("127.0.0.1", RCodes.uiPort)) {
			s.setSoTimeout(10000);
			String request = "GET " + path + " HTTP/1.0\r\n";
			for (String header : headers) {
				request += header + "\r\n";
			}
			s.getOutputStream().write((request + "\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	@Test
	void pagesShowTheCountersAndApplyMappingsAndWebSettings() throws Exception {
		Path ini = Path.of("toonel.ini");
		int proxy = Fixture.freePort(), ui = Fixture.freePort(), local = Fixture.freePort();
		Files.writeString(ini, proxy + ";127.0.0.1;" + ui + "\n");
		Vector settings = IniReader.loadValues();
		WebUI web = new WebUI(settings, Localiser.logR);
		((MapSetting) settings.elementAt(0)).restartDispatcher(Localiser.logR);
		Thread server = new Thread(() -> {
			try {
				web.run();
			} catch (Exception e) {
			}
		});
		server.start();
		// 2500 bytes in against 10000 out give 2500/1024 = 2.441 Kb, 10000/1024 = 9.766 Kb and 1 −
		// 2500/10000 = 75%, the figures checked below.
		Localiser.logR.updateBytesOutUncomp(10000);
		Localiser.logR.updateBytesInComp(2500);
		Localiser.logR.updateLoad(3);
		// Waits up to a second for the thread to start, then a little longer for its socket to
		// accept.
		for (int i = 0; (i < 50) && !server.isAlive(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);

		String stat = get("/stat.html");
		assertTrue(stat.contains("2.441 Kb") && stat.contains("9.766 Kb") && stat.contains("75%"), stat);
		assertTrue(stat.contains("open tunnels: 3"));
		assertTrue(get("/about.html").contains(lib.GenericTunnelDispatcher.versionString));

		String mapping = get("/mapping.html?a;0;127.0.0.2;" + local + ";2525|1");
		assertEquals(2, settings.size());
		MapSetting added = (MapSetting) settings.elementAt(1);
		assertTrue(added.SSL && added.dispatcher.isAlive());
		assertTrue(mapping.contains("127.0.0.2;" + local + ";2525|1"));
		// The added mapping is written back to the ini file with the ssl flag.
		assertTrue(Files.readString(ini).contains(local + ";127.0.0.2;2525;ssl"));

		mapping = get("/mapping.html?a;2;mail<1>;" + local + ";2525|1");
		// The angle brackets come back as entities and never raw.
		assertTrue(mapping.contains("mail&lt;1&gt;") && !mapping.contains("mail<"), mapping);

		get("/mapping.html?d;1");
		assertEquals(2, settings.size(), "the loopback line can't be deleted");
		// A cross-site Sec-Fetch-Site gets 403, and a Referer from another host deletes nothing
		// even with the right Host.
		assertTrue(get("/mapping.html?d;2", "Sec-Fetch-Site: cross-site").startsWith("HTTP/1.0 403"));
		get("/mapping.html?d;2", "Host: 127.0.0.1:" + ui, "Referer: http://www.example.com/");
		assertTrue(get("/shutdown.html", "Sec-Fetch-Site: same-site").startsWith("HTTP/1.0 403"));
		assertEquals(2, settings.size(), "a page of another site changes nothing");
		get("/mapping.html?d;2", "Host: 127.0.0.1:" + ui, "Referer: http://127.0.0.1:" + ui + "/mapping.html");
		// The delete whose Referer is the UI's own origin goes through.
		assertEquals(1, settings.size());
		assertFalse(Files.readString(ini).contains("mail<1>"));
		// a delete reloaded after its entry went, and a connection that sends nothing
		get("/mapping.html?d;2");
		// Neither of these may stop the server, as the shutdown check at the end shows.
		new Socket("127.0.0.1", ui).close();

		String page = get("/web.html?a;127.0.0.1;3128;50;2;2");
		assertEquals("127.0.0.1", RCodes.getParentProxyAddress());
		assertEquals(50, RCodes.getJpegQValue());
		assertEquals(2, RCodes.getGIFCompression());
		assertEquals(1, RCodes.getFrameSize());
		assertTrue(page.contains("value=2 SELECTED"));
		assertTrue(Files.readString(ini).contains("PictureQuality=50"));

		// The shutdown page answers, and then run returns, which ends the thread.
		assertTrue(get("/shutdown.html").contains("bye"));
		server.join(5000);
		assertFalse(server.isAlive());
	}
}
