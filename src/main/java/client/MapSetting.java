package client;

import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;

import lib.GenericLogRecorder;
import lib.RCodes;

/**
 * Single line from config file line=service config params
 */
public class MapSetting
   	{
	    //parsed representation
	    public String localPort="";
	    public String ip="";
	    public String remotePort="";
	
	    /**
	     * Null whenever no dispatcher is running; stopDispatcher and restartDispatcher keep it
	     * that way.
	     */
	    public ClientTunnelDispatcher dispatcher=null;
	    public boolean SSL=false;
	    
		public static final String useSSLtag = "ssl";
	    
 	    public MapSetting(
 	    		String localPort,
 	    		String ip,
 	    		String remotePort,
 	    		boolean SSL)
 	    {
 	        this.localPort=localPort;
 	    	this.ip=ip;
 	    	this.remotePort=remotePort;
 	    	this.SSL = SSL;
 	    }
 	    
 	    public String toString(){return ip;}
 	
 	    public synchronized void stopDispatcher()
 	    {
 	        if (dispatcher!=null)
 	        {
 	            dispatcher.shutdown();
 	            dispatcher=null;
 	        }
 	    }
 	    
 	    /**
 	     * Stops any running dispatcher and returns false when the host or either port fails
 	     * validation. A dispatcher already bound to the same local port is kept, and only the UI
 	     * port, or the redirect URL and SSL flag, are updated. Otherwise the old dispatcher is
 	     * shut down before the new one is created and started.
 	     */
 	    public synchronized boolean restartDispatcher(
 	    		GenericLogRecorder recorder) throws
 	    	UnknownHostException,IOException,BindException
 	    {
 	        boolean restartDispatcher=true;
            if (!RCodes.isSrvValid(ip)
                    || !RCodes.isPortValid(localPort)
                    || !RCodes.isPortValid(remotePort))
            {
                System.out.println(
                		"Input format error in line \""+ip+"\" line skipped.");
                stopDispatcher();
                return false;
            }
            else
            {
                int port=Integer.parseInt(localPort);
                if (dispatcher!=null)
                    if (dispatcher.localPort==port)
                        restartDispatcher=false;
                
                if (restartDispatcher)
                {
                    stopDispatcher();

                    if (ip.equals("127.0.0.1")||ip.equals("localhost"))
                    {
                        dispatcher=new ClientTunnelDispatcher(
                        		"main dispatcher",
                        		port,
                        		RCodes.clientPoolSize, recorder);
                        RCodes.uiPort=Integer.parseInt(remotePort);
                        // Publishes the main dispatcher's pool through RCodes.
                        RCodes.mainPool = dispatcher.tunnelPool;
                    }
                    else
                    {
                        dispatcher=new ClientTunnelDispatcher(
                        		ip+" dispatcher",
                        		port,
                        		RCodes.extraClientPoolSize,
                        		recorder);
                        dispatcher.setUpRedirectURL("http://"+ip+":"+remotePort);
                        dispatcher.useSSL = SSL;
                    }
                    dispatcher.start();
                    Thread.yield();
                }
                else
                {
                    if (ip.equals("127.0.0.1")||ip.equals("localhost"))
                        RCodes.uiPort=Integer.parseInt(remotePort);
                    else
                    {
                        dispatcher.setUpRedirectURL("http://"+ip+":"+remotePort);
                        dispatcher.useSSL = SSL;
                    }
                }
                return true;
            }
    }

 	    public String getString()
 	    {
 	    	// Example: localPort 8080, host h, remotePort 80 with SSL gives 8080;h;80;ssl, which
 	    	// processLine reads back.
 	    	return localPort+";"+ip+";"+remotePort+(SSL?(";"+useSSLtag):"");
 	    }
 	    
 	    /**
 	     * Splits on the first three semicolons. For 8080;localhost;80, d1 is 4, d2 is 14 and d3 is
 	     * -1, giving localPort 8080, host localhost and remotePort 80, which runs to the end of
 	     * the line. The first field must be non-empty and a second semicolon must exist, else this
 	     * throws. Text after a third semicolon turns SSL on only if it is exactly ssl after
 	     * trimming. A main line also writes RCodes.mainPort and uiPort and throws on a port
 	     * outside 1..65535.
 	     */
 	    public static MapSetting processLine(String line) throws Exception
 	    {
 	        String localPort="";
 	        String ip="";
 	        String remotePort="";
        	int d1=line.indexOf(";");
        	int d2=line.indexOf(";",d1+1);
        	int d3=line.indexOf(";",d2+1);
        	
	        
			if (d1>0 && d2>=0)
			{
				ip=line.substring(d1+1,d2).trim();
				localPort=line.substring(0,d1).trim();
				remotePort=line.substring(
						d2+1,
						(d3>0)?d3:line.length()).trim();
				
				boolean SSL=false;
				if (d3>0)
					SSL=(line.substring(
							d3+1,line.length()).trim().
							equals(useSSLtag))?true:false;
				
				if( ip.equals("localhost")||ip.equals("127.0.0.1"))
				{
				    RCodes.mainPort=Integer.parseInt(localPort);
				    RCodes.uiPort=Integer.parseInt(remotePort);
				    if ( RCodes.mainPort<=0 
				    		|| RCodes.mainPort>65535 )
				        throw new Exception(
				        		"Input format error in line :\n"+
				        		line+"\ninvalid port number\n");
				}
				return new MapSetting(localPort,ip,remotePort,SSL);
			}
			else
				throw new Exception(
						"Input format error in line:\n"+
						line+"\nMissing delimiter.\n");
 	    }
  	}
