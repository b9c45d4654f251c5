/*
 * A background thread polls a LogRecorder's byte counters and load every RCodes.UIPause
 * milliseconds. When the uncompressed counts or the load have changed, it pushes the new figures
 * to a UIRefresher, and at log level 2 it logs a line built from the old and new values. It then
 * keeps the new figures as the next baseline.
 */
package lib;

public class ClientLogUpdater extends Thread{
    private LogRecorder recorder=null;
    private UIRefresher stat=null;
    private long bytesInUn=0;
    private long bytesOutUn=0;
    private long bytesInCom=0;
    private long bytesOutCom=0;
    private int load=0;

    public ClientLogUpdater(LogRecorder recorder,  UIRefresher stat){
       this.recorder=recorder;
       this.stat=stat;
       setName("Log Updater");
    }

    public void run(){
        while(true){
            try{
                // An interrupt only cuts the pause short; the loop has no exit.
                Thread.sleep(RCodes.UIPause);
            }catch(InterruptedException e){}
            long bytesInNewUn=recorder.getBytesInUncomp();
            long bytesOutNewUn=recorder.getBytesOutUncomp();
            long bytesInNewComp=recorder.getBytesInComp();
            long bytesOutNewComp=recorder.getBytesOutComp();

            // A change in the compressed counts alone triggers neither a refresh nor a log line.
            if(bytesInUn!=bytesInNewUn
               || bytesOutUn!=bytesOutNewUn
               || load!=recorder.getLoad()){

                 load=recorder.getLoad();

                if (RCodes.logLevel == 2) {
                   String str= RCodes.getLogString(bytesInUn, bytesInCom, bytesOutUn, bytesOutCom,
                                                   bytesInNewUn,bytesInNewComp,bytesOutNewComp,bytesOutNewUn,load);
                   recorder.updateLog( str );
                }
                stat.refresh(bytesOutNewComp, bytesInNewUn, bytesInNewComp, bytesOutNewUn,load);
                // The baseline is stored only after the refresh, so the next log line compares
                // against the figures last shown.
                bytesInUn=bytesInNewUn;
                bytesOutUn=bytesOutNewUn;
                bytesInCom=bytesInNewComp;
                bytesOutCom=bytesOutNewComp;
            }

        }
    }
}
