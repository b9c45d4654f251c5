/*
 * A thread listens on a local ServerSocket and passes each accepted connection, after setting its
 * socket options, to the subclass's serverSocketAcceptHandler. setUpGenericTunnel takes a
 * SuperTunnel from the pool, initialises it for the connection, reports pool load and wakes or
 * starts the tunnel's thread. shutdown sets shuttingDown and closes the server socket, which makes
 * a blocked accept throw and lets run leave its loop.
 */
package lib;

import evtavia.Contractor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import pool.Pool;

import traffic.TrafficMeter;

public abstract class GenericTunnelDispatcher extends Thread{
  public static String versionString = "0.0.50.51 (Universal)";

  private ServerSocket localServerSocket=null;
  public boolean useSSL=false;
  public boolean bindToLocalHost=true;
  public Pool tunnelPool=null;
  /**
   * down is true until run starts and again after it ends; shuttingDown is set by shutdown and
   * cleared when run finishes.
   */
  protected boolean shuttingDown=false;
  private boolean down=true;
  public LogRecorder logRecorder=null;
  public long startTime=-1;
  public TrafficMeter trafficMeter=null;
  public int soTimeout=0;   // Default Timeout expiration. 0 means never
  public int localPort=-1;  // Local port.

  /**
   * The three-argument constructor leaves tunnelPool null, so valid stays false until the pool
   * field is assigned.
   */
  public boolean valid(){
     return !shuttingDown && tunnelPool!=null && logRecorder!=null;
  }

  /**
   * The no-argument constructor leaves both fields null, so run then returns at once without doing
   * anything.
   */
  public boolean runnable(){
    if(logRecorder==null) return false;
    if(localServerSocket==null) return false;
    return true;
  }


  /**
   * Creates no pool, binds to the loopback address because bindToLocalHost defaults to true, and
   * leaves the localPort field at -1.
   */
  public GenericTunnelDispatcher(String name,int localPort,LogRecorder logger)
                                           throws UnknownHostException,IOException{
    super(name);
    logRecorder=logger;
    initServerSocket(localPort);
  }

  public GenericTunnelDispatcher(String name,Class clazz,int localport, int poolSize,
                          boolean bindToLocalHost, LogRecorder logger)
                                  throws UnknownHostException,IOException{
    super(name);
    logRecorder=logger;
    // The logger is used immediately, so a null logger fails here.
    logRecorder.updateLog(getName()+" Initializing pools...\n");

    tunnelPool=new Pool(clazz,poolSize);
    this.bindToLocalHost=bindToLocalHost;
    this.localPort=localport;
    initServerSocket(localport);
  }

  private void initServerSocket(int localport) throws UnknownHostException,IOException{
    startTime=System.currentTimeMillis();

    logRecorder.updateLog(getName()+" Obtaining socket connection (port "+localport+")...\n");
    localServerSocket=bindToLocalHost?
                      new ServerSocket(localport, 50, InetAddress.getByName("127.0.0.1")):
                      new ServerSocket(localport);
  }

  public GenericTunnelDispatcher(){}

  /**
   * contains handling logic for ServerSocket
   * accept()'d events for this dispatcher.
   */
  public void run(){
      if(!runnable()) return;
      down=false;
      shuttingDown=false;

      logRecorder.updateLog(getName()+": Waiting for connections...\n");
      // The loop ends when shutdown sets the flag and closes the socket, or when an unexpected
      // exception breaks out.
      while(!shuttingDown){
        try{
            Socket socket=localServerSocket.accept();
            // Nagle buffering stays on. soTimeout bounds reads on the accepted socket, and 0 lets
            // reads block indefinitely.
            socket.setTcpNoDelay(false);
            socket.setSoTimeout(soTimeout);
            if(RCodes.logLevel==2) {
               logRecorder.updateLog(getName()+
                                     ": ServerSocket accepted connection from "+
                                     socket.getInetAddress()+"\n");
            }
            serverSocketAcceptHandler(socket);
        }catch(InterruptedIOException ioe) {
            logRecorder.updateLog(RCodes.messagePrefix+getName()+": "+ioe.getMessage()+"\n");
        }catch(IOException ioe){
            if(RCodes.logLevel > 0)
                logRecorder.updateLog(RCodes.messagePrefix+ getName()+": "+ioe.getMessage()+"\n");
        }catch(Exception e){
            if(RCodes.logLevel > 0) {
                logRecorder.updateLog(RCodes.messagePrefix+
                                             getName()+
                                             ": Error! Shutting down...\n"+
                                             e.getMessage());
            }
            e.printStackTrace();
            break;
        }
      }

      // After a normal stop, shutdown returns at once because shuttingDown is already set. After
      // the break, it closes the socket.
      if(localServerSocket!=null) shutdown();
      down=true;
      shuttingDown=false;

    }

    /**
     * closes the <code>ServerSocket</code> of this
     * process so that no more connections are accept()'d.
     */

    public synchronized void shutdown(){
        // Repeated calls are ignored until run resets the flag. Closing the socket makes a blocked
        // accept in run throw.
        if(shuttingDown) return;
        shuttingDown=true;
        logRecorder.updateLog(getName()+": Shutting down...\n");
        if(localServerSocket!=null){
        try{
            localServerSocket.close();
          }catch(IOException e) {
              if(RCodes.logLevel > 0)
                  logRecorder.updateLog( RCodes.messagePrefix+
                                                getName()+
                                                ": "+
                                                e.getMessage()+
                                                ": Failed to close server socket...\n");
          }
          Thread.yield();
        }
    }

    public boolean isDown(){
        return down;
    }

    /**
     * defines how incoming socket connections
     * are to be processed by the dispatcher
     */
    public abstract void serverSocketAcceptHandler(Socket accept)
                                 throws UnknownHostException,IOException;



    /**
     * Returns false when the pool yields no tunnel, including when evoke is interrupted. Otherwise
     * it initialises the tunnel, copies the image quality and frame limit from
     * redirectedHttpTunnel when one is given, and reports the pool load. It then either notifies
     * the tunnel's live thread, which needs the tunnel's monitor, or names and starts a new
     * thread.
     */
    public boolean setUpGenericTunnel(Socket newSocket, Socket newRemoteSocket,
             Contractor parentContractor, String parentHttpsHost, SSLHandle sslHandle,
             SuperTunnel redirectedHttpTunnel, boolean isRedirected){

       SuperTunnel tunnel=null;

       try{
            tunnel=(SuperTunnel)tunnelPool.evoke();
       }catch(InterruptedException e){
           if(RCodes.logLevel > 0)
               logRecorder.updateLog(RCodes.messagePrefix+
                                             getName()+
                                             ": tunnelPool.evoke() "+
                                             e.getMessage());
       }

       if(tunnel==null) return false; // out of resources

       tunnel.init(newSocket, newRemoteSocket, this,
                 parentContractor,parentHttpsHost, sslHandle);
 

       tunnel.isRedirected=isRedirected;

       if(redirectedHttpTunnel!=null){ 
         tunnel.jpegQ=redirectedHttpTunnel.jpegQ;
         tunnel.gifQ=redirectedHttpTunnel.gifQ;
         tunnel.dataFrameLenLimit=redirectedHttpTunnel.dataFrameLenLimit;
        }

       logRecorder.updateLoad(tunnelPool.getLoad());

       if(tunnel.isAlive()){
           synchronized(tunnel){
            tunnel.notify();
           }
       }else{
           tunnel.setName("tunnel "+tunnel.getName());
           tunnel.start();
        }

       return true;
    }

    /**
      * constructs and forwards the system data not processed by this class
      */
    public abstract void updateLog();

    public void setTrafficMeter(TrafficMeter trafficMeter){
        this.trafficMeter=trafficMeter;
    }
}
