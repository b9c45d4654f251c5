package client;

import evtavia.AsyncDeflator;
import evtavia.AsyncInflator;
import evtavia.Contractor;
import evtavia.TDeflator;
import evtavia.TInflator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import lib.ByteConverter;
import lib.GenericTunnelDispatcher;
import lib.LogRecorder;
import lib.RCodes;
import lib.SSLHandle;
import lib.SuperTunnel;

/**
 * Listens on a local port and carries each accepted connection through the tunnel server: the
 * HTTP proxy when it has no redirect URL, a port mapping to that URL's host and port otherwise.
 */
public class ClientTunnelDispatcher extends GenericTunnelDispatcher {
	private String redirectURL = null;

	public ClientTunnelDispatcher(String name, int port, int poolSize, LogRecorder logger)
		throws UnknownHostException, IOException {
		super(name, ClientSideTunnel.class, port, poolSize, true, logger);
	}

	/**
	 * "http://host:port" of a mapping, which the tunnel server connects to.
	 */
	public void setUpRedirectURL(String url) {
		redirectURL = url;
	}

	/**
	 * Connects to the tunnel server, sends the connection's settings, the redirect frame of a
	 * mapping and, over SSL, trades the keys; then hands the sockets to a deflating and an
	 * inflating tunnel. The local socket is closed when any of it fails.
	 */
	public void serverSocketAcceptHandler(Socket local) throws UnknownHostException, IOException {
		Socket remote = null;
		try {
			remote = connectToServer();
			OutputStream out = remote.getOutputStream();
			byte[] settings = new byte[7];
			settings[0] = RCodes.settingsFrame;
			settings[1] = (byte) RCodes.getJpegQValue();
			settings[2] = (byte) RCodes.getGIFCompression();
			sendFrame(ByteConverter.getBytes(RCodes.dataFrameLenLimit, settings, 3), out);
			SSLHandle sslHandle = null;
			if (redirectURL != null) {
				sendFrame(frame(useSSL ? RCodes.redirectSSL : RCodes.redirect, redirectURL.getBytes()), out);
				if (useSSL) {
					sslHandle = exchangeKeys(remote);
				}
			}
			Contractor deflator = RCodes.useNativeZIP ? new TDeflator() : new AsyncDeflator();
			Contractor inflator = RCodes.useNativeZIP ? new TInflator() : new AsyncInflator();
			deflator.setPreferedMethod((redirectURL == null) ? RCodes.useHTTPContractor : RCodes.useSMTPPOP3Contractor);
			boolean isRedirected = redirectURL != null;
			if (setUpGenericTunnel(local, remote, deflator, redirectURL, sslHandle, null, isRedirected) &&
				setUpGenericTunnel(remote, local, inflator, redirectURL, sslHandle, null, isRedirected)) {
				return;
			}
			logRecorder.updateLog(RCodes.messagePrefix + getName() + ": " + RCodes.poolingErrorMsg + "\n");
		} catch (Exception e) {
			logRecorder.updateLog(RCodes.messagePrefix + getName() + ": " + e.getMessage() + "\n");
		}
		local.close();
		if (remote != null) {
			remote.close();
		}
	}

	/**
	 * Reaches the tunnel server directly, or through the parent proxy by CONNECT.
	 */
	private Socket connectToServer() throws IOException {
		int colon = RCodes.tunnelServer.lastIndexOf(':');
		String host = RCodes.tunnelServer.substring(0, colon);
		int port = Integer.parseInt(RCodes.tunnelServer.substring(colon + 1));
		if (!RCodes.getProxyMode().equals("CONNECT")) {
			return new Socket(host, port);
		}
		Socket proxy = new Socket(RCodes.getParentProxyAddress(), RCodes.getParentProxyPort());
		StringBuffer request = new StringBuffer("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
		if (RCodes.parentProxyAuth != null) {
			request.append("Proxy-Authorization: ").append(RCodes.parentProxyAuth).append("\r\n");
		}
		proxy.getOutputStream().write(request.append("\r\n").toString().getBytes());
		InputStream in = proxy.getInputStream();
		StringBuffer answer = new StringBuffer();
		for (int c; (answer.indexOf("\r\n\r\n") < 0) && ((c = in.read()) != -1);) {
			answer.append((char) c);
		}
		if (!answer.toString().matches("(?s)HTTP/\\d\\.\\d 2\\d\\d.*\r\n\r\n")) {
			proxy.close();
			throw new IOException("parent proxy refused: " + answer);
		}
		return proxy;
	}

	/**
	 * Takes the server's public key from its '@' frame and sends it a new Blowfish key, enciphered
	 * with that key, in a '?' frame.
	 */
	private SSLHandle exchangeKeys(Socket remote) throws Exception {
		byte[] keyFrame = new ClientSideTunnel().readControlFrame(remote.getInputStream(), logRecorder);
		if ((keyFrame == null) || (keyFrame[0] != RCodes.aSymmetricKey)) {
			throw new IOException(RCodes.unknownServerDetectedMsg);
		}
		SSLHandle sslHandle = new SSLHandle();
		sslHandle.modulusInt = new BigInteger(1, keyFrame, 1, keyFrame.length - 1);
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		// A positive first byte comes back whole from RSA deciphering.
		key[0] = (byte) (1 + (key[0] & 0x3f));
		sendFrame(frame(RCodes.symmetricKey, sslHandle.RSAEncipher(key)), remote.getOutputStream());
		sslHandle.symmetricKey = key;
		sslHandle.cipher.setKey(key);
		return sslHandle;
	}

	public static byte[] frame(byte code, byte[] body) {
		byte[] frame = new byte[body.length + 1];
		frame[0] = code;
		System.arraycopy(body, 0, frame, 1, body.length);
		return frame;
	}

	public static void sendFrame(byte[] frame, OutputStream out) throws IOException {
		SuperTunnel.sendFrameSize(frame.length, out, null);
		out.write(frame);
		out.flush();
	}

	public void updateLog() {
		logRecorder.updateLoad(tunnelPool.getLoad());
	}
}
