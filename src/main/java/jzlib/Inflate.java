package jzlib;

/**
 * Starts a new inflating stream for each buffer; total_out then counts that buffer alone.
 */
public class Inflate {
	public int inflateReset(ZStream z) {
		z.inflateEnd();
		return z.inflateInit();
	}
}
