/*
 * Stand-in for the remote tunnel server, which can't be had here. It listens on loopback at the
 * port of the tunnel.server setting (-Dtunnel.server=host:port, 127.0.0.1:8084 by default), reads
 * the client's frames, decodes them, connects to the host that the client asks for (the HTTP
 * request's host, or a mapping's redirect URL) and relays both ways, coding what comes back into
 * frames of no more than the client's frame limit. A mapping over SSL gets an RSA key exchange
 * and Blowfish frames, and the host is reached over TLS, accepting any certificate. JPEG answers
 * are recompressed at the client's picture quality; GIFs are not reworked, the GIF level is only
 * printed.
 */
package server;

import client.ClientTunnelDispatcher;

import evtavia.AsyncDeflator;
import evtavia.AsyncInflator;
import evtavia.PoolableArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lib.ArrayResult;
import lib.ByteConverter;
import lib.GenericTunnelDispatcher;
import lib.LogRecorder;
import lib.RCodes;
import lib.SSLHandle;
import lib.SuperTunnel;

import telvabex.StdOutLogRecorder;

public class TunnelServer extends GenericTunnelDispatcher {
	private KeyPair keys;
	/** Shares the pool; its tunnels encipher their frames. */
	private TunnelServer sslSide;

	public TunnelServer(int port, LogRecorder logger) throws Exception {
		super("tunnel server", ServerSideTunnel.class, port, RCodes.serverPoolSize, true, logger);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		sslSide = new TunnelServer();
		sslSide.useSSL = true;
		sslSide.tunnelPool = tunnelPool;
		sslSide.logRecorder = logger;
	}

	private TunnelServer() {
	}

	public void serverSocketAcceptHandler(Socket client) {
		new Thread(() -> handshake(client), "handshake").start();
	}

	/**
	 * Reads the control frames up to the redirect frame or the first data frame, connects to the
	 * host and starts the two tunnels.
	 */
	private void handshake(Socket client) {
		Socket host = null;
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			ServerSideTunnel settings = new ServerSideTunnel();
			settings.dataFrameLenLimit = RCodes.dataFrameLenLimit;
			AsyncInflator inflator = new AsyncInflator();
			AsyncDeflator deflator = new AsyncDeflator();
			SSLHandle sslHandle = null;
			String target = null;
			byte[] forward = new byte[0];
			boolean isRedirected = true;
			while (target == null) {
				byte[] frame = settings.readControlFrame(in, logRecorder);
				if (frame == null) {
					throw new IOException(RCodes.invalidFrameSizeMsg);
				}
				if (frame[0] == RCodes.settingsFrame) {
					settings.jpegQ = frame[1];
					settings.gifQ = frame[2];
					settings.dataFrameLenLimit = ByteConverter.getInt(frame, 3);
					logRecorder.updateLog("GIF level " + settings.gifQ + " (GIFs are not reworked)\n");
				} else if ((frame[0] == RCodes.redirect) || (frame[0] == RCodes.redirectSSL)) {
					URI url = new URI(new String(frame, 1, frame.length - 1, StandardCharsets.ISO_8859_1));
					target = url.getHost() + ":" + url.getPort();
					if (frame[0] == RCodes.redirectSSL) {
						sslHandle = exchangeKeys(in, out, settings);
					}
				} else {
					ArrayResult data = inflator.process(new PoolableArray(frame, frame.length), RCodes.defaultFrameSize);
					if (data == null) {
						throw new IOException(RCodes.unknownOrUnexpectedConditionMsg);
					}
					String request = new String(data.data, data.offset, data.length, StandardCharsets.ISO_8859_1);
					String[] line = request.substring(0, request.indexOf("\r\n")).split(" ");
					String rest = request.substring(request.indexOf("\r\n"));
					isRedirected = false;
					if (line[0].equals("CONNECT")) {
						target = line[1];
						forward = rest.substring(rest.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
						byte[] answer = "5HTTP/1.0 200 Connection established\r\n\r\n".getBytes();
						ArrayResult coded = deflator.process(new PoolableArray(answer, answer.length), RCodes.defaultFrameSize);
						SuperTunnel.sendFrameSize(coded.length, out, null);
						out.write(coded.data, coded.offset, coded.length);
					} else {
						URI url = new URI(line[1]);
						target = url.getHost() + ":" + ((url.getPort() < 0) ? 80 : url.getPort());
						String path = (url.getRawPath().length() == 0) ? "/" : url.getRawPath();
						path += (url.getRawQuery() == null) ? "" : ("?" + url.getRawQuery());
						// Only this request is sent on to this host, so the host is asked to close after its answer,
						// and the browser sends its next request on a new connection.
						int headerEnd = rest.indexOf("\r\n\r\n") + 2;
						String headers = rest.substring(0, headerEnd).replaceAll("(?i)\r\n(proxy-)?connection:[^\r]*", "");
						forward = (line[0] + " " + path + " " + line[2] + headers + "Connection: close\r\n" + rest.substring(headerEnd))
							.getBytes(StandardCharsets.ISO_8859_1);
					}
				}
			}
			host = connect(target, sslHandle != null);
			host.getOutputStream().write(forward);
			GenericTunnelDispatcher side = (sslHandle != null) ? sslSide : this;
			if (side.setUpGenericTunnel(host, client, deflator, target, sslHandle, settings, isRedirected) &&
				side.setUpGenericTunnel(client, host, inflator, target, sslHandle, settings, isRedirected)) {
				return;
			}
			throw new IOException(RCodes.poolingErrorMsg);
		} catch (Exception e) {
			logRecorder.updateLog(RCodes.messagePrefix + getName() + ": " + e + "\n");
			try {
				client.close();
				if (host != null) {
					host.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Sends the public key ('@' and the modulus, as SuperTunnel.process writes it) and takes the
	 * client's Blowfish key from its '?' frame.
	 */
	private SSLHandle exchangeKeys(InputStream in, OutputStream out, SuperTunnel reader) throws Exception {
		SSLHandle sslHandle = new SSLHandle();
		sslHandle.modulusInt = ((RSAPublicKey) keys.getPublic()).getModulus();
		sslHandle.privExpInt = ((RSAPrivateKey) keys.getPrivate()).getPrivateExponent();
		ClientTunnelDispatcher.sendFrame(ClientTunnelDispatcher.frame(RCodes.aSymmetricKey, sslHandle.modulusInt.toByteArray()), out);
		byte[] frame = reader.readControlFrame(in, logRecorder);
		if ((frame == null) || (frame[0] != RCodes.symmetricKey)) {
			throw new IOException(RCodes.unknownOrUnexpectedConditionMsg);
		}
		byte[] enciphered = new byte[frame.length - 1];
		System.arraycopy(frame, 1, enciphered, 0, enciphered.length);
		sslHandle.symmetricKey = sslHandle.RSADecipher(enciphered);
		sslHandle.cipher.setKey(sslHandle.symmetricKey);
		// Without a modulus the tunnels don't send the public key again.
		sslHandle.modulusInt = null;
		return sslHandle;
	}

	private static Socket connect(String target, boolean tls) throws Exception {
		int colon = target.lastIndexOf(':');
		String host = target.substring(0, colon);
		int port = Integer.parseInt(target.substring(colon + 1));
		if (!tls) {
			return new Socket(host, port);
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context.getSocketFactory().createSocket(host, port);
	}

	public void updateLog() {
		logRecorder.updateLoad(tunnelPool.getLoad());
	}

	public static void main(String[] args) throws Exception {
		RCodes.clientSide = false;
		if (!RCodes.parsArgs(args, RCodes.usageString)) {
			return;
		}
		int port = Integer.parseInt(RCodes.tunnelServer.substring(RCodes.tunnelServer.lastIndexOf(':') + 1));
		new TunnelServer(port, new StdOutLogRecorder()).start();
	}
}
