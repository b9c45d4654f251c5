/*
 * Sets up loopback servers for the client tests: a TunnelServer on a free port that
 * RCodes.tunnelServer is pointed at, an HttpServer with three fixed documents and an echoing
 * /post, and line, echo and relay servers. The servers accept on daemon threads and handle each
 * connection on a thread of its own. Tests call start once and then fetch through a proxy port of
 * their own. The content arrays are public so that tests can compare what arrives byte for byte.
 * The TLS servers use a key pair that keytool makes in a temporary PKCS12 store.
 */
package client;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Random;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lib.RCodes;
import server.TunnelServer;
import telvabex.StdOutLogRecorder;

/**
 * Starts what the tunnel tests need on loopback: the tunnel server stand-in, a web server with a
 * text page, a binary file, a JPEG and an echoing POST, and line servers.
 */
public class Fixture {
	/**
	 * 300 copies of one 37-byte HTML line give 11 100 bytes of repetitive text, which shrinks when
	 * deflated.
	 */
	public static final byte[] page = new String(new char[300]).replace("\0", "<p class=\"x\">Some text of a page</p>\n").getBytes();
	public static final byte[] binary = new byte[200 * 1024];
	public static byte[] jpeg;
	public static int httpPort, serverPort;

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return, leaving the number
		// for the caller to bind.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** Starts the tunnel server stand-in and the web server, and points the client at them. */
	public static void start() throws Exception {
		// Without keep-alive, HttpURLConnection opens a fresh proxy connection for every fetch.
		System.setProperty("http.keepAlive", "false");
		// Seeded random bytes are the same on every run and barely compress, so /big.bin carries
		// frames that don't shrink.
		new Random(1).nextBytes(binary);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(2);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				// Red rises with x and green with y, plus blue noise from 0 to 95; at x = 200, y =
				// 150 the pixel has red 51000/400 = 127 and green 38250/300 = 127.
				image.setRGB(x, y, (x * 255 / 400 << 16) | (y * 255 / 300 << 8) | random.nextInt(96));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		jpeg = out.toByteArray();
		serverPort = freePort();
		new TunnelServer(serverPort, new StdOutLogRecorder()).start();
		// Client dispatchers connect to this address, so the tunnels the tests open end at this
		// server.
		RCodes.tunnelServer = "127.0.0.1:" + serverPort;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		serve(http, "/page.html", "text/html", page);
		serve(http, "/big.bin", "application/octet-stream", binary);
		serve(http, "/pic.jpg", "image/jpeg", jpeg);
		http.createContext("/post", e -> {
			byte[] body = e.getRequestBody().readAllBytes();
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		http.start();
		httpPort = http.getAddress().getPort();
	}

	private static void serve(HttpServer http, String path, String type, byte[] content) {
		http.createContext(path, e -> {
			e.getResponseHeaders().set("Content-Type", type);
			// A known length gives the response a Content-Length header rather than chunked
			// encoding.
			e.sendResponseHeaders(200, content.length);
			e.getResponseBody().write(content);
			e.close();
		});
	}

	/** GET, or POST when body is given, through the HTTP proxy on proxyPort. */
	public static byte[] fetch(int proxyPort, String path, byte[] body) throws IOException {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection(proxy);
		c.setReadTimeout(15000);
		if (body != null) {
			c.setDoOutput(true);
			// Fixed-length mode sends a Content-Length header, which
			// ClientSideTunnel.processHTTPBody reads to count the body bytes still to come.
			c.setFixedLengthStreamingMode(body.length);
			c.getOutputStream().write(body);
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** A server on 127.0.0.2 that answers each line with "echo: " and the line, over TLS if asked. */
	public static int lineServer(boolean tls) throws Exception {
		ServerSocket listening = listen(tls);
		accept(listening, s -> {
			try {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
				for (String line; (line = in.readLine()) != null;) {
					s.getOutputStream().write(("echo: " + line + "\n").getBytes());
				}
			} catch (IOException e) {
			}
		});
		return listening.getLocalPort();
	}

	/** A TLS server on 127.0.0.2 that sends back every byte it gets. */
	public static int echoServer() throws Exception {
		ServerSocket listening = listen(true);
		accept(listening, s -> copy(s, s, null));
		return listening.getLocalPort();
	}

	private static ServerSocket listen(boolean tls) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));
		if (tls) {
			Path dir = Files.createTempDirectory("tls");
			String store = dir.resolve("ks.p12").toString();
			// waitFor makes sure the store file exists before it is loaded below.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "line",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", store, "-storetype", "PKCS12",
				"-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream(store), "secret".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keys, "secret".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			// The plain socket is closed and the TLS socket binds a new free port on the same
			// address.
			server.close();
			server = context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));
		}
		return server;
	}

	/** Relays connections on the returned port to 127.0.0.1:target, copying what clients send to log. */
	public static int relay(int target, OutputStream log) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Only the client-to-target direction is copied into log; the reply direction runs on its
		// own thread and is joined, so the upstream socket stays open until both directions
		// finish.
		accept(server, s -> {
			try (Socket up = new Socket("127.0.0.1", target)) {
				Thread back = new Thread(() -> copy(up, s, null));
				back.start();
				copy(s, up, log);
				back.join();
			} catch (Exception e) {
			}
		});
		return server.getLocalPort();
	}

	public static void copy(Socket from, Socket to, OutputStream log) {
		try {
			byte[] buffer = new byte[8192];
			// read gives -1 at end of stream, which ends the loop.
			for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
				if (log != null) {
					// Several relayed connections can share one log, so their writes are
					// serialised on it.
					synchronized (log) {
						log.write(buffer, 0, n);
					}
				}
				to.getOutputStream().write(buffer, 0, n);
			}
			// Half-closing passes end of stream on to the receiver while the other direction keeps
			// flowing.
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}

	public static void accept(ServerSocket server, Consumer<Socket> handler) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> handler.accept(s)).start();
				} catch (IOException e) {
					// accept fails once the server socket is closed, which ends this thread.
					return;
				}
			}
		});
		// A daemon thread doesn't keep the test JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
	}
}
