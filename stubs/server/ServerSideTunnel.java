/*
 * Tunnel of the tunnel server stand-in (see TunnelServer): the client's ducts serve as they are;
 * a JPEG answer is recompressed at the connection's picture quality when that makes it smaller.
 */
package server;

import client.ClientSideTunnel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lib.LogRecorder;
import lib.RCodes;

public class ServerSideTunnel extends ClientSideTunnel {
	private static final Pattern jpeg = Pattern.compile("(?im)^content-type:\\s*image/jpe?g");
	private boolean reworked;

	/**
	 * Reads a whole JPEG answer, puts it back in front of the stream recompressed and skips this
	 * read (0); anything else is ordinary (-1).
	 */
	protected int processHTTPBody(byte[] data, int len, InputStream in, OutputStream out, LogRecorder logRecorder)
		throws IOException {
		String read = new String(data, 1, len - 1, StandardCharsets.ISO_8859_1);
		int headerEnd = read.indexOf("\r\n\r\n") + 4;
		if (reworked || (jpegQ >= 100) || !read.startsWith("HTTP/1.") || (headerEnd < 4)) {
			reworked = false;
			return -1;
		}
		String header = read.substring(0, headerEnd);
		Matcher length = contentLength.matcher(header);
		if (!jpeg.matcher(header).find() || !length.find() || (Long.parseLong(length.group(1)) > RCodes.JPEQ_SIZE_LIMIT)) {
			return -1;
		}
		byte[] body = new byte[Integer.parseInt(length.group(1))];
		int have = Math.min(body.length, read.length() - headerEnd);
		System.arraycopy(data, 1 + headerEnd, body, 0, have);
		new DataInputStream(in).readFully(body, have, body.length - have);
		byte[] smaller = recompress(body);
		if (smaller.length < body.length) {
			header = length.replaceFirst("Content-Length: " + smaller.length);
			body = smaller;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(header.getBytes(StandardCharsets.ISO_8859_1));
		answer.write(body);
		answer.write(data, 1 + headerEnd + have, len - 1 - headerEnd - have);
		inS = new SequenceInputStream(new ByteArrayInputStream(answer.toByteArray()), in);
		reworked = true;
		return 0;
	}

	private byte[] recompress(byte[] picture) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
		if (image == null) {
			return picture;
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(jpegQ / 100f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		writer.dispose();
		return out.toByteArray();
	}
}
