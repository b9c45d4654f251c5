package jzlib;

/**
 * The zlib stream of the coders: JCraft's com.jcraft.jzlib.ZStream, with the init calls that
 * take this package's Deflate and Inflate.
 */
public class ZStream extends com.jcraft.jzlib.ZStream {

	/**
	 * The third argument is not used; nowrap leaves out the zlib header and checksum.
	 */
	public int deflateInit(int level, Deflate deflate, int unused, boolean nowrap) {
		deflate.level = level;
		deflate.nowrap = nowrap;
		return deflateInit(level, nowrap);
	}

	public int inflateInit(Inflate inflate) {
		return inflateInit();
	}
}
