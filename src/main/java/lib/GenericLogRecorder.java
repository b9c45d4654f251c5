/*
 * Keeps traffic totals behind the LogRecorder contract: compressed and uncompressed byte counts in
 * each direction, which the update methods add to and reset zeroes. It also keeps the latest pool
 * load. Subclasses supply the log output.
 */
package lib;

public abstract class GenericLogRecorder implements LogRecorder{
    private long uncompBytesIn=0;
    private long uncompBytesOut=0;

    private long compBytesIn=0;
    private long compBytesOut=0;
    private int load=0;
    public abstract void updateLog(String msg);

    public long getBytesInUncomp(){
        return uncompBytesIn;
    }
    public long getBytesOutUncomp(){
        return uncompBytesOut;
    }
    public long getBytesInComp(){
        return compBytesIn;
    }
    public long getBytesOutComp(){
        return compBytesOut;
    }
    public void updateBytesInUncomp(int ammount){
        uncompBytesIn+=ammount;
    }
    public void updateBytesOutUncomp(int ammount){
        uncompBytesOut+=ammount;
    }
    public void updateBytesOutComp(int ammount){
        compBytesOut+=ammount;
    }
    public void updateBytesInComp(int ammount){
        compBytesIn+=ammount;
    }

    public int getLoad(){
        return load;
    }

    /**
     * Load is replaced, not accumulated, and reset leaves it unchanged.
     */
    public synchronized void updateLoad(int load){
        this.load=load;
    }

    public synchronized void reset(){
        uncompBytesIn=0;
        uncompBytesOut=0;
        compBytesIn=0;
        compBytesOut=0;
    }

    public abstract void updateLog(String msg, int level);
}
