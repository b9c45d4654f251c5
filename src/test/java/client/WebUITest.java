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
	static String get(String path) throws IOException {
		try (Socket s = new Socket("127.0.0.1", RCodes.uiPort)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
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
		Localiser.logR.updateBytesOutUncomp(10000);
		Localiser.logR.updateBytesInComp(2500);
		Localiser.logR.updateLoad(3);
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
		assertTrue(Files.readString(ini).contains(local + ";127.0.0.2;2525;ssl"));

		get("/mapping.html?d;1");
		assertEquals(2, settings.size(), "the loopback line can't be deleted");
		get("/mapping.html?d;2");
		assertEquals(1, settings.size());
		assertFalse(Files.readString(ini).contains("127.0.0.2"));

		String page = get("/web.html?a;127.0.0.1;3128;50;2;2");
		assertEquals("127.0.0.1", RCodes.getParentProxyAddress());
		assertEquals(50, RCodes.getJpegQValue());
		assertEquals(2, RCodes.getGIFCompression());
		assertEquals(1, RCodes.getFrameSize());
		assertTrue(page.contains("value=2 SELECTED"));
		assertTrue(Files.readString(ini).contains("PictureQuality=50"));

		assertTrue(get("/shutdown.html").contains("bye"));
		server.join(5000);
		assertFalse(server.isAlive());
	}
}
