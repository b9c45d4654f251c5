/*
 * Callback receiving running counts of compressed and uncompressed bytes, plus load.
 */
package lib;

public interface UIRefresher {
	public void refresh(long bytesOutComp, long bytesInUncomp, long bytesInComp, long bytesOutUncomp, int load);
}
