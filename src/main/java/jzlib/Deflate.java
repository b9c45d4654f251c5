package jzlib;

/**
 * Keeps the settings of a deflating ZStream, so that it can start a new stream for each buffer.
 */
public class Deflate {
	int level;
	boolean nowrap;

	public int deflateReset(ZStream z, int unused) {
		z.deflateEnd();
		return z.deflateInit(level, nowrap);
	}
}
