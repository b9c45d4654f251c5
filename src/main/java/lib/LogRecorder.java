/*
 * The contract for the traffic log sink: logging with or without a level, four byte counters to
 * add to and read, the pool load to set and read, and a reset.
 */
package lib;

public interface LogRecorder{
    public void updateLog(String msg);
    public void updateLog(String msg,int level);

    public long getBytesInUncomp();
    public long getBytesOutUncomp();

    public void updateBytesInUncomp(int ammount);
    public void updateBytesOutUncomp(int ammount);

    public long getBytesInComp();
    public long getBytesOutComp();

    public void updateBytesInComp(int ammount);
    public void updateBytesOutComp(int ammount);

    public int getLoad();
    public void updateLoad(int load);

    public void reset();
}
