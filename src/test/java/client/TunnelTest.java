/*
 * Drives the client tunnels end to end through MapSetting dispatchers: an HTTP proxy on proxyPort
 * that is set up once for all tests, and mappings to line, echo and TLS servers on 127.0.0.2.
 * Tests check that pages, request bodies, CONNECT streams and mapped lines arrive intact, and they
 * read the byte counters of the shared StdOutLogRecorder. framesOf puts a logging relay between
 * client and tunnel server to inspect the frames that are sent. Tests that change static RCodes
 * settings restore them in finally, because the other tests share them.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.RCodes;
import telvabex.StdOutLogRecorder;

/**
 * The tunnels as the front ends start them (MapSetting.restartDispatcher), against the tunnel
 * server stand-in.
 */
@Timeout(120)
class TunnelTest {
	static StdOutLogRecorder recorder = new StdOutLogRecorder();
	static int proxyPort;

	@BeforeAll
	static void start() throws Exception {
		// Tunnels go back to the pool as soon as a connection ends, so later connections reuse them.
		RCodes.clientSide = false;
		Fixture.start();
		proxyPort = Fixture.freePort();
		assertTrue(new MapSetting("" + proxyPort, "127.0.0.1", "" + Fixture.freePort(), false).restartDispatcher(recorder));
	}

	static byte[] fetch(String path) throws IOException {
		return Fixture.fetch(proxyPort, path, null);
	}

	static String exchange(Socket s, String line) throws IOException {
		s.getOutputStream().write((line + "\n").getBytes());
		return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
	}

	static Socket mapping(String remotePort, boolean ssl) throws Exception {
		String local = "" + Fixture.freePort();
		assertTrue(new MapSetting(local, "127.0.0.2", remotePort, ssl).restartDispatcher(recorder));
		Socket s = new Socket("127.0.0.1", Integer.parseInt(local));
		// The 10 s read timeout makes a stuck tunnel fail the read instead of hanging until the
		// class timeout.
		s.setSoTimeout(10000);
		return s;
	}

	@Test
	void proxyCarriesPagesAndRequestBodiesAndCountsBothSides() throws Exception {
		assertArrayEquals(Fixture.page, fetch("/page.html"));
		// A kept-alive proxy connection: each request reaches its own host.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		other.createContext("/two.html", e -> {
			e.sendResponseHeaders(200, 3);
			e.getResponseBody().write("two".getBytes());
			e.close();
		});
		other.start();
		HttpClient browser = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).build();
		for (String url : new String[] { "http://127.0.0.1:" + Fixture.httpPort + "/page.html",
			"http://127.0.0.1:" + other.getAddress().getPort() + "/two.html" }) {
			HttpResponse<byte[]> answer = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofByteArray());
			assertArrayEquals(url.endsWith("two.html") ? "two".getBytes() : Fixture.page, answer.body());
		}
		other.stop(0);
		// Tunnel threads update the counters, possibly after the body has reached the client, so
		// this waits up to 50 × 20 ms for the uncompressed outgoing count to reach one page.
		for (int i = 0; (i < 50) && (recorder.getBytesOutUncomp() < Fixture.page.length); i++) {
			Thread.sleep(20);
		}
		assertTrue(recorder.getBytesInComp() > 0);
		// outletDuct counts the frames it reads as compressed input, so the deflated page gives
		// fewer compressed bytes in than uncompressed bytes written out.
		assertTrue(recorder.getBytesInComp() < recorder.getBytesOutUncomp(), "a text page arrives compressed");
		assertTrue((recorder.getBytesOutComp() > 0) && (recorder.getBytesInUncomp() > 0));
		// 4000 copies of an 11-byte pair make a 44 000-byte body, posted with Content-Length and
		// expected back whole.
		byte[] body = new String(new char[4000]).replace("\0", "name=value&").getBytes();
		assertArrayEquals(body, Fixture.fetch(proxyPort, "/post", body));
		assertArrayEquals(Fixture.binary, fetch("/big.bin"));
	}

	@Test
	void connectCarriesAStreamBothWaysWhileItsTunnelsAreOpen() throws Exception {
		try (Socket s = new Socket("127.0.0.1", proxyPort)) {
			s.setSoTimeout(10000);
			// The proxy answers a CONNECT, which processHTTPBody marks with -2, with a 200 status
			// line and a blank line, and after that the socket carries the raw stream.
			s.getOutputStream().write(("CONNECT 127.0.0.2:" + Fixture.lineServer(false) + " HTTP/1.1\r\n\r\n").getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertTrue(in.readLine().startsWith("HTTP/1.0 200"));
			assertEquals("", in.readLine());
			s.getOutputStream().write("hello\n".getBytes());
			assertEquals("echo: hello", in.readLine());
			// serverSocketAcceptHandler sets up a deflating and an inflating tunnel for each
			// connection, so the load reads at least two while this socket is open.
			assertTrue(recorder.getLoad() >= 2);
		}
	}

	@Test
	void mappingCarriesLinesBothWays() throws Exception {
		try (Socket s = mapping("" + Fixture.lineServer(false), false)) {
			assertEquals("echo: first", exchange(s, "first"));
			assertEquals("echo: second", exchange(s, "second"));
		}
	}

	/** The frames that a mapping's connection sends to the tunnel server. */
	static List<byte[]> framesOf(String remotePort, boolean ssl, String line) throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		String server = RCodes.tunnelServer;
		// The logging relay takes the place of the tunnel server address only for the mapping made
		// here; the finally puts the old address back.
		RCodes.tunnelServer = "127.0.0.1:" + Fixture.relay(Fixture.serverPort, wire);
		try (Socket s = mapping(remotePort, ssl)) {
			assertEquals("echo: " + line, exchange(s, line));
		} finally {
			RCodes.tunnelServer = server;
		}
		// Gives the relay threads time to copy the last bytes into wire before it is read.
		Thread.sleep(200);
		List<byte[]> frames = new ArrayList<>();
		InputStream in = new ByteArrayInputStream(wire.toByteArray());
		// Splits the logged bytes with the tunnels' own frame reader until it returns null at the
		// end of the data.
		for (byte[] f; (f = new ClientSideTunnel().readControlFrame(in, recorder)) != null;) {
			frames.add(f);
		}
		return frames;
	}

	@Test
	void sslMappingEnciphersEveryDataFrameAndPlainOneDoesNot() throws Exception {
		String line = "my secret words";
		List<byte[]> frames = framesOf("" + Fixture.lineServer(true), true, line);
		// The order follows serverSocketAcceptHandler: the settings frame, the redirect over SSL,
		// then the enciphered key from exchangeKeys, with data frames after them.
		assertEquals(RCodes.settingsFrame, frames.get(0)[0]);
		assertEquals(RCodes.redirectSSL, frames.get(1)[0]);
		assertEquals(RCodes.symmetricKey, frames.get(2)[0]);
		assertTrue(frames.size() > 3);
		for (byte[] f : frames.subList(3, frames.size())) {
			// Every later frame starts with the Blowfish marker and doesn't show the line's word
			// in clear.
			assertEquals(RCodes.useBlowfish, f[0]);
			assertFalse(new String(f).contains("secret"));
		}
		frames = framesOf("" + Fixture.lineServer(false), false, line);
		// Without SSL there is no key frame, so the third frame is the first data frame and the
		// line can be read in it.
		assertEquals(RCodes.redirect, frames.get(1)[0]);
		assertTrue(new String(frames.get(2)).contains(line));
		// Full frames that don't compress still fit in a frame once enciphered, both ways.
		byte[] random = new byte[5 * RCodes.dataFrameLenLimit];
		new java.util.Random(3).nextBytes(random);
		try (Socket s = mapping("" + Fixture.echoServer(), true)) {
			// Writing on another thread lets the echo be read while sending goes on, so neither
			// side stalls on full socket buffers.
			CompletableFuture.runAsync(() -> {
				try {
					s.getOutputStream().write(random);
				} catch (IOException e) {
				}
			});
			assertArrayEquals(random, s.getInputStream().readNBytes(random.length));
		}
	}

	/** A parent proxy that relays a CONNECT, or refuses it; it records the request lines. */
	static int parentProxy(List<String> requests, boolean refuse) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Fixture.accept(server, s -> {
			try {
				StringBuilder head = new StringBuilder();
				InputStream in = s.getInputStream();
				// The header is read one byte at a time up to the blank line, so no tunnel bytes
				// after it are taken from the stream.
				while (head.indexOf("\r\n\r\n") < 0) {
					head.append((char) in.read());
				}
				String request = head.substring(0, head.indexOf("\r\n"));
				requests.add(request);
				OutputStream out = s.getOutputStream();
				if (refuse) {
					out.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes());
					s.close();
					return;
				}
				String[] target = request.split(" ")[1].split(":");
				Socket up = new Socket(target[0], Integer.parseInt(target[1]));
				out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
				new Thread(() -> Fixture.copy(up, s, null)).start();
				Fixture.copy(s, up, null);
			} catch (IOException e) {
			}
		});
		return server.getLocalPort();
	}

	@Test
	void parentProxyCarriesTheTunnelAndAFailingOneClosesTheConnection() throws Exception {
		List<String> requests = new ArrayList<>();
		try {
			RCodes.setParentProxy("127.0.0.1", "" + parentProxy(requests, false));
			assertArrayEquals(Fixture.page, fetch("/page.html"));
			// connectToServer writes exactly this request line, naming the tunnel server's host
			// and port.
			assertEquals("CONNECT " + RCodes.tunnelServer + " HTTP/1.0", requests.get(0));
			RCodes.setParentProxy("127.0.0.1", "" + parentProxy(requests, true));
			// A refused CONNECT makes connectToServer throw; serverSocketAcceptHandler then closes
			// the local socket, and the fetch fails.
			assertThrows(IOException.class, () -> fetch("/page.html"));
			// Nothing listens on a fresh free port, so the connection to the parent proxy itself
			// fails.
			RCodes.setParentProxy("127.0.0.1", "" + Fixture.freePort());
			assertThrows(IOException.class, () -> fetch("/page.html"));
		} finally {
			RCodes.setParentProxy("", "");
		}
		// Once the parent proxy is cleared, a fetch adds no request line to either parent proxy.
		int seen = requests.size();
		assertArrayEquals(Fixture.page, fetch("/page.html"));
		assertEquals(seen, requests.size());
	}

	@Test
	void pictureQualityRecompressesJpegAnswers() throws Exception {
		try {
			// At quality 30 the picture comes back smaller and still decodes as an image; at 100
			// its bytes arrive unchanged.
			RCodes.setJpegQValue("30");
			byte[] smaller = fetch("/pic.jpg");
			assertTrue(smaller.length < Fixture.jpeg.length);
			assertNotNull(ImageIO.read(new ByteArrayInputStream(smaller)));
		} finally {
			RCodes.setJpegQValue("100");
		}
		assertArrayEquals(Fixture.jpeg, fetch("/pic.jpg"));
	}

	@Test
	void memoryUsageChangesTheFrameSizeOfTunnelsAlreadyUsed() throws Exception {
		try {
			// The size goes down, up and down again, so tunnels reused from the pool meet a size
			// other than the one they last carried; a compressible page and random bytes must both
			// arrive intact at each size.
			for (String size : new String[] { "1", "64", "1", "8" }) {
				RCodes.setFrameSize(size);
				assertArrayEquals(Fixture.page, fetch("/page.html"));
				assertArrayEquals(Fixture.binary, fetch("/big.bin"));
			}
		} finally {
			RCodes.setFrameSize("64");
		}
	}

	@Test
	void nativeZlibOptionCodesWithTheSharedStream() throws Exception {
		// useNativeZIP makes serverSocketAcceptHandler build TDeflator and TInflator instead of
		// the async coders.
		RCodes.useNativeZIP = true;
		try {
			// The large download runs alongside the post, the page and the mapping, so several
			// connections are coding at the same time.
			CompletableFuture<byte[]> big = CompletableFuture.supplyAsync(() -> {
				try {
					return fetch("/big.bin");
				} catch (IOException e) {
					return null;
				}
			});
			// 3000 lines of 19 bytes give a 57 000-byte body.
			byte[] body = new String(new char[3000]).replace("\0", "HELO mail.example\r\n").getBytes();
			assertArrayEquals(body, Fixture.fetch(proxyPort, "/post", body));
			assertArrayEquals(Fixture.page, fetch("/page.html"));
			assertArrayEquals(Fixture.binary, big.get());
			try (Socket s = mapping("" + Fixture.lineServer(false), false)) {
				assertEquals("echo: native", exchange(s, "native"));
			}
		} finally {
			// RCodes is static, so the flag is reset for the tests that follow.
			RCodes.useNativeZIP = false;
		}
	}
}
