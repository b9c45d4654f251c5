package lib;

import client.ClientSideTunnel;

import evtavia.AsyncDeflator;
import evtavia.AsyncInflator;
import evtavia.Contractor;
import evtavia.PoolableArray;
import evtavia.TDeflator;
import evtavia.TInflator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import pool.Pool;
import pool.Poolable;

/**
 * Pooled worker thread that carries one connection at a time. After each connection it resets
 * itself, goes back to its pool and waits until it is handed out again.
 */
public abstract class SuperTunnel
	extends Thread
	implements Poolable {

	protected LogRecorder logRecorder;
	protected int id = -1;
	/**
	 * The pool this tunnel is registered with.
	 */
	protected Pool pool;
	protected SSLHandle sslHandle;
	protected Socket server, client;
	protected GenericTunnelDispatcher dispatcher;
	protected InputStream inS;
	protected OutputStream outS;
	protected Contractor actualContractor;
	protected String redirectTo;
	public byte[] dataFrame;
	public int dataFrameLenLimit = -1;
	protected byte[] cn;
	protected boolean halfClosedByClient;
	public byte jpegQ = 100, gifQ = 0;
	public boolean isRedirected;
	protected long lastRead;

	/**
	 * The server socket may be null. A tunnel without a log recorder, client socket or dispatcher
	 * is skipped by process().
	 */
	public boolean valid() {
		return !((logRecorder == null) || (client == null) || (dispatcher == null));
	}

	/**
	 * The no-argument constructor; a connection is attached later
	 * through init().
	 */
	public SuperTunnel() {
		logRecorder = null;
		client = server = null;
		inS = null;
		outS = null;
		actualContractor = null;
		id = -1;
		redirectTo = null;
		cn = null;
	}

	public void init(Socket client, Socket server, GenericTunnelDispatcher dispatcher, Contractor actualContractor,
		String redirectTo, SSLHandle sslHandle) {
		logRecorder = dispatcher.logRecorder;
		this.client = client;
		this.server = server;
		this.dispatcher = dispatcher;
		this.actualContractor = actualContractor;
		this.redirectTo = redirectTo;
		halfClosedByClient = false;
		this.sslHandle = sslHandle;
		// dataFrameLenLimit must be positive before the ducts read. resetSockets puts it back to
		// -1.
		dataFrameLenLimit = RCodes.dataFrameLenLimit;
		lastRead = 0;
	}

	public void resetSockets() {
		client = server = null;
		outS = null;
		inS = null;
		halfClosedByClient = false;
		sslHandle = null;
		jpegQ = 100;
		gifQ = 0;
		lastRead = 0;
		dataFrameLenLimit = -1;
	}

	public void reg4pool(int id, Pool pool) {
		this.id = id;
		this.pool = pool;
	}

	public int getPoolID() {
		return id;
	}

	/**
	 * Prefix forms: 1..126 becomes one negative byte (5 gives 0xFB); 127..32767 becomes two
	 * big-endian bytes with a clear top bit (300 gives 0x01 0x2C); anything larger becomes 0x00
	 * 0x00 plus four bytes. The 2-byte form never starts with two zeros, so getFrameSize can tell
	 * the forms apart.
	 */
	public static void sendFrameSize(int length, OutputStream out, LogRecorder logRecorder) throws IOException {
		/*
		 * send length of frame: a single negative byte for small
		 * frames, otherwise 2 bytes, or two zero bytes followed by a
		 * 4-byte length
		 */
		if (length < 127) {
			out.write((byte) ((-1) * (0xffff & length)));
			if (logRecorder != null) {
				logRecorder.updateBytesOutComp(1);
			}
		} else if (length < 32768) {
			out.write((byte) (0xff & (length >> 8)));
			out.write((byte) (0xff & length));
			if (logRecorder != null) {
				logRecorder.updateBytesOutComp(2);
			}
		} else {
			/*
			 * big endian
			 */
			out.write(0);
			out.write(0);
			out.write((byte) (0xff & (length >> 24)));
			out.write((byte) (0xff & (length >> 16)));
			out.write((byte) (0xff & (length >> 8)));
			out.write((byte) (0xff & length));
			if (logRecorder != null) {
				logRecorder.updateBytesOutComp(6);
			}
		}
	}

	/**
	 * This is the classical 'run' method for a threaded object.
	 */
	public synchronized void run() {
		while (true) {
			process(); //this is the tunnels job
			cleanUp(); //no leaks of any kind
			if (RCodes.MOBILE == true) {
				System.gc();
			}
			/*
			 * Wait until the tunnel is handed out again.
			 */
			try {
				wait();
			} catch (InterruptedException e) {
				if (RCodes.logLevel > 0) {
					logRecorder.updateLog(
						new StringBuffer().append(RCodes.messagePrefix).append(getName()).append(" : ").append("SuperTunnel run() ").append(e.getMessage()).append(
							"\n").toString());
				}
			}
			if (Pool.noMM) {
				break;
			}
		}
	}

	protected abstract void inletDuct() throws IOException, Exception;

	protected abstract void outletDuct() throws IOException, Exception;

	public abstract void updateStatMap(String clientInitialHeader, boolean success);

	public abstract String getInfo();

	public abstract void kick();

	protected abstract int processHTTPBody(byte[] data, int len, InputStream in, OutputStream out, LogRecorder logRecorder)
		throws IOException;

	/**
	 * The tunnel s job. Every tunnel has to implement it is own
	 * way to forward/decontract data.
	 */
	protected void process() {
		if (valid()) {
			try {
				if (RCodes.logLevel == 2) {
					logRecorder.updateLog(new StringBuffer(getName()).append(" processing connection from ").append(
						client.getInetAddress()).append("\n").toString());
				}
				inS = client.getInputStream();
				dispatcher.updateLog();
				if (server != null) {
					outS = server.getOutputStream();
					dispatcher.updateLog();
				}
				/*
				 * public key trading
				 */
				if ((sslHandle != null) && !(this instanceof ClientSideTunnel) && (sslHandle.modulusInt != null)) {
					// Key frame: the size prefix, then '@' (64), then the modulus bytes. Only the
					// 1- and 2-byte prefix forms are written here.
					byte exp[] = sslHandle.modulusInt.toByteArray();
					/*
					 * the length includes the header byte
					 */
					/*
					 * @ [1 byte] | n-1 bytes data
					 * ^ n bytes frame
					 */
					int length = exp.length + 1;
					if (length < 127) {
						outS.write((byte) ((-1 * (0xffff & length))));
					} else {
						/*
						 * big endian
						 */
						outS.write((byte) (0xff & (length >> 8)));
						outS.write((byte) (0xff & length));
					}
					outS.write(RCodes.aSymmetricKey);
					outS.write(exp, 0, exp.length);
				}
				/*
				 * Deflating tunnels run the inlet duct, inflating
				 * tunnels the outlet duct.
				 */
				if ((actualContractor instanceof TDeflator) || (actualContractor instanceof AsyncDeflator)) {
					inletDuct();
				} else if ((actualContractor instanceof TInflator) || (actualContractor instanceof AsyncInflator)) {
					outletDuct();
				}
			} catch (IOException ioe) {
				if (RCodes.logLevel > 0) {
					logRecorder.updateLog(new StringBuffer(RCodes.messagePrefix).append(getName()).append(" ").append(ioe.getMessage())
						.append("\n").toString());
				}
			} catch (OutOfMemoryError b) {
				b.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				try {
					Thread.yield();
					// A client-side tunnel whose client closed first waits 15 s before closing, so
					// data still coming from the server can arrive.
					if ((!RCodes.MOBILE) && RCodes.clientSide && halfClosedByClient) {
						Thread.sleep(15000);
					}
					inS.close();
					outS.close();
					dispatcher.updateLog();
				} catch (Throwable t) {
					if (RCodes.logLevel > 0) {
						logRecorder.updateLog(
							new StringBuffer().append(RCodes.messagePrefix).append(getName()).append(": ").append("process() ").append(
								t.getMessage()).append("\n").toString());
					}
				}
			}
		}
	}

	/**
	 * Reads data from the client, processes it frame by frame and
	 * sends each frame with its size prefix.
	 *
	 * @exception Exception
	 *                Whatever might happen during transmission.
	 */
	protected void ductFromClient() throws Exception {
		int len, bL;
		halfClosedByClient = false;
		// The frame buffer is kept across connections; it grows when the limit in force outgrows
		// it.
		if ((dataFrame == null) || (dataFrame.length < dataFrameLenLimit)) {
			dataFrame = new byte[dataFrameLenLimit];
		}
		bL = -1;
		for (;;) {
			dataFrame[0] = RCodes.uncompressed;
			// lastRead is stamped before every blocking read, so it tells when the tunnel last
			// waited on input.
			lastRead = System.currentTimeMillis();
			// Offset 1 leaves the '5' marker in place, so len++ below counts it and the byte
			// counter subtracts it again. On SSL the read leaves room for what enciphering adds.
			len = inS.read(dataFrame, 1, dataFrameLenLimit - 1 - (dispatcher.useSSL ? TunnelCipher.maxOverhead : 0));
			if (len <= -1) {
				break;
			}
			len++;
			// Once processHTTPBody returns -2 it is not called again, and every later read only
			// fills frames.
			if ((!isRedirected) && (bL != -2)) {
				/*
				 * potentially http/1.1
				 */
				bL = processHTTPBody(dataFrame, len, inS, outS, logRecorder);
			}
			if (bL != 0) {
				/*
				 * gotta read some bytes in to empty the stream
				 */
				if (bL > 0) {
					int rd = 0;
					for (; len < dataFrameLenLimit;) {
						/*
						 * going to put it into one packet rather than
						 * wrapping it
						 */
						lastRead = System.currentTimeMillis();
						rd = inS.read(dataFrame, len, (dataFrameLenLimit) - len);
						if (rd == -1) {
							if (RCodes.logLevel > 0) {
								logRecorder.updateLog(new StringBuffer(RCodes.messagePrefix).append(getName()).append(" abborted http body\n").toString());
							}
							break;
						}
						len += rd;
						bL -= rd;
						if (bL <= 0) {
							break;
						} else if (bL < 0) {
							logRecorder.updateLog(new StringBuffer(RCodes.messagePrefix).append(getName()).append(" inconsistent http body size\n").toString());
							break;
						}
					}
					// Resetting to -1 makes the next frame go through processHTTPBody again.
					bL = -1;
				} else if (bL == -2) {
					/*
					 * soak up what the stream already holds, without waiting for more
					 */
					int rd = 0;
					for (; (len < dataFrameLenLimit) && (inS.available() > 0);) {
						lastRead = System.currentTimeMillis();
						rd = inS.read(dataFrame, len, (dataFrameLenLimit) - len);
						if (rd == -1) {
							break;
						}
						len += rd;
					}
				}
				logRecorder.updateBytesInUncomp(len - 1);
				/*
				 * Process (and optionally encipher) the frame, then
				 * send it with its size prefix.
				 */
				if (actualContractor != null) {
					ArrayResult outArr =
						actualContractor.process(new PoolableArray(dataFrame, len), RCodes.defaultFrameSize);
					if (dispatcher.useSSL) {
						outArr = sslHandle.cipher.symmetricEncipher(outArr);
					}
					// Output larger than the limit cannot be framed for the peer, so the duct ends
					// without setting halfClosedByClient.
					if ((outArr == null) || (outArr.length > dataFrameLenLimit)) {
						if (RCodes.logLevel > 0) {
							logRecorder.updateLog(
								new StringBuffer().append(RCodes.messagePrefix).append(getName()).append(" ").append(RCodes.unknownOrUnexpectedConditionMsg).append(
									"\n").toString());
						}
						return;
					}
					sendFrameSize(outArr.length, outS, logRecorder);
					outS.write(outArr.data, outArr.offset, outArr.length);
					logRecorder.updateBytesOutComp(outArr.length);
					outArr.data = null;
					outArr = null;
				}
				outS.flush();
				Thread.yield();
			}
		}
		// Reached only on end of stream from the client. process() uses this flag to delay closing
		// the streams.
		halfClosedByClient = true;
	}

	/**
	 * Size reading methods for the fibre
	 *
	 * @exception Exception
	 *                Whatever might happen during transmission.
	 */
	protected int getFrameSize() throws Exception {
		int len = -1;
		lastRead = System.currentTimeMillis();
		int rawVal = inS.read();
		if (rawVal == -1) {
			//check EOQ
			return -1;
		}
		byte bVal = (byte) (rawVal & 0xff);
		if (bVal < 0) {
			return (-1) * bVal;
		}
		int realByte = -1;
		rawVal = inS.read();
		if ((rawVal == 0) && (bVal == 0)) {
			/* Expanding to 32 bit Value. */
			byte b = (byte) inS.read();
			byte b1 = (byte) inS.read();
			byte b2 = (byte) inS.read();
			rawVal = inS.read();
			//check EOQ
			if (rawVal == -1) {
				return -1;
			}
			realByte = (int) (0xff & (rawVal));
			len = ((b << 24) & 0xff000000) | ((b1 << 16) & 0xff0000) | ((b2 << 8) & 0xff00) | realByte;
		} else {
			//check EOQ
			if (rawVal == -1) {
				return -1;
			}
			len = ((bVal << 8) & 0xff00) | (rawVal & 0xff);
		}
		if ((len == 0) || (len < 0) || (len > dataFrame.length)) {
			if (RCodes.logLevel > 0) {
				logRecorder.updateLog(
					new StringBuffer().append(RCodes.messagePrefix).append(getName()).append(": ").append("getFrameSize() ").append(
						RCodes.invalidFrameSizeMsg).append("\n").toString());
			}
			return -1;
		}
		return len;
	}

	/**
	 * Reads exactly len bytes into the data frame.
	 *
	 * @param len
	 *            number of bytes to read
	 * @return the number of bytes read, or -1 if the stream ended
	 *         early
	 * @exception Exception
	 *                Whatever might happen during transmission.
	 */
	protected int readFrame(int len) throws Exception {
		int length = -1;
		int totalRead = 0, read = 0;
		for (; totalRead < len;) {
			lastRead = System.currentTimeMillis();
			read = inS.read(dataFrame, totalRead, len - totalRead);
			if (read == -1) {
				break;
			}
			totalRead += read;
		}
		if (totalRead < len) {
			if (RCodes.logLevel > 0) {
				logRecorder.updateLog(
					new StringBuffer().append(RCodes.messagePrefix).append(getName()).append(" ").append(RCodes.invalidFrameSizeMsg).append(
						"\n").toString());
			}
			return -1;
		}
		return totalRead;
	}

	/**
	 * Reads one whole frame from in, for the control frames that come before the ducts run.
	 *
	 * @return the frame, or null if the stream ended or the size was invalid
	 */
	public byte[] readControlFrame(InputStream in, LogRecorder logRecorder) throws Exception {
		inS = in;
		this.logRecorder = logRecorder;
		if (dataFrame == null) {
			dataFrame = new byte[RCodes.defaultFrameSize];
		}
		int len = getFrameSize();
		if ((len == -1) || (readFrame(len) == -1)) {
			return null;
		}
		byte[] frame = new byte[len];
		System.arraycopy(dataFrame, 0, frame, 0, len);
		return frame;
	}

	/**
	 * Deciphers the frame if needed, processes it and writes the
	 * result out.
	 *
	 * @param len
	 *            length of the frame in the data frame
	 * @return false if processing gave no result
	 * @throws IOException
	 */
	protected boolean processAndWriteFrame(int len) throws IOException {
		PoolableArray inArr = new PoolableArray(dataFrame, len);
		// A leading '>' marks an enciphered frame. It is deciphered only when a key and a cipher
		// are present.
		if ((dataFrame[0] == RCodes.useBlowfish) && (sslHandle != null) && (sslHandle.symmetricKey != null) &&
			(sslHandle.cipher != null)) {
			inArr = sslHandle.cipher.SymmetricDecipher(inArr);
		}
		ArrayResult outArr = actualContractor.process(inArr, RCodes.defaultFrameSize);
		if (outArr != null) {
			outS.write(outArr.data, outArr.offset, outArr.length);
			logRecorder.updateBytesOutUncomp(outArr.length);
			outArr.data = null;
			outArr = null;
		} else {
			if (RCodes.logLevel > 0) {
				logRecorder.updateLog(
					new StringBuffer().append(RCodes.messagePrefix).append(getName()).append(": ").append("processAndWriteFrame() ").append(
						RCodes.unknownOrUnexpectedConditionMsg).append("\n").toString());
			}
			return false;
		}
		return true;
	}

	/**
	 * Releases the per-connection state and returns the tunnel to
	 * its pool.
	 */
	private void cleanUp() {
		// Sockets and the contractor are released before the tunnel is reclaimed, so no reuse can
		// see the previous connection.
		resetSockets();
		if (actualContractor != null) {
			actualContractor.dispose();
			actualContractor = null;
		}
		if (pool != null) {
			pool.reclaim(id);
			if (RCodes.logLevel == 2) {
				logRecorder.updateLog(" " + getName() + " reclaimed\n");
			}
			logRecorder.updateLoad(pool.getLoad());
		}
	}

	/**
	 * Closing the sockets makes any read blocked in a duct fail with an exception, which ends
	 * process(). Close errors are ignored.
	 */
	public void kick2Close() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException ioe) {
		}
		try {
			if (client != null) {
				client.close();
			}
		} catch (IOException io) {
		}
	}
}
