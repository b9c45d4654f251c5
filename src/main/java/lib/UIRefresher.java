package lib;

/**
 * Receives byte counters before and after compression, plus current load.
 */
public interface UIRefresher {
	public void refresh(long bytesInUncomp, long bytesOutUncomp, long bytesInComp, long bytesOutComp, int load);
}
