package client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.LogRecorder;
import lib.SuperTunnel;

/**
 * Client end of a connection: the inlet duct codes what the local program sends into frames for
 * the tunnel server, the outlet duct decodes the server's frames back.
 */
public class ClientSideTunnel extends SuperTunnel {
	protected static final Pattern contentLength = Pattern.compile("(?im)^content-length:\\s*(\\d+)");

	public ClientSideTunnel() {
		super();
	}

	protected void inletDuct() throws Exception {
		ductFromClient();
	}

	/**
	 * Writes each frame from the tunnel server out decoded, until the stream ends or a frame
	 * can't be decoded.
	 */
	protected void outletDuct() throws Exception {
		if ((dataFrame == null) || (dataFrame.length < dataFrameLenLimit)) {
			dataFrame = new byte[dataFrameLenLimit];
		}
		int len;
		while (((len = getFrameSize()) != -1) && (readFrame(len) != -1)) {
			logRecorder.updateBytesInComp(len);
			if (!processAndWriteFrame(len)) {
				break;
			}
			outS.flush();
		}
	}

	/**
	 * CONNECT makes the rest an opaque stream (-2). A request whose body is not all in this read
	 * gives the body bytes still to read; anything else is ordinary (-1).
	 */
	protected int processHTTPBody(byte[] data, int len, InputStream in, OutputStream out, LogRecorder logRecorder)
		throws IOException {
		String read = new String(data, 1, len - 1, StandardCharsets.ISO_8859_1);
		if (read.startsWith("CONNECT ")) {
			return -2;
		}
		int headerEnd = read.indexOf("\r\n\r\n");
		if (headerEnd < 0) {
			return -1;
		}
		Matcher m = contentLength.matcher(read.substring(0, headerEnd));
		if (!m.find()) {
			return -1;
		}
		long rest = Long.parseLong(m.group(1)) - (read.length() - headerEnd - 4);
		return (rest > 0) ? (int) Math.min(rest, Integer.MAX_VALUE) : -1;
	}

	public void updateStatMap(String clientInitialHeader, boolean success) {
	}

	public String getInfo() {
		return getName() + ((client == null) ? " idle" : (" " + client)) + "\n";
	}

	/**
	 * A busy client tunnel waits only on its sockets, so there is nothing to resume.
	 */
	public void kick() {
	}
}
