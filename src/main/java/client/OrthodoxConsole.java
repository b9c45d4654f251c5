/*
 * Runs the client from the command line: it prints the terms, loads the tunnel lines and starts
 * one dispatcher per line, then prints traffic statistics on a background thread until the user
 * quits. Pressing Enter pauses output and shows a prompt; q or end of input leaves, and anything
 * else resumes. LogUpdater reads counters from the shared recorder and obeys the mute flag that
 * the console loop sets. RCodes.logLevel is lowered to 0 during the prompt and restored
 * afterwards.
 */
package client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import lib.GenericLogRecorder;
import lib.IniReader;
import lib.RCodes;

/**
 * Client machine portable command line configuration and monitoring
 * utility.
 */
public class OrthodoxConsole
	{
        private static final String prompt="<Enter> - continue, <q> - exit...:";

        /**
         * The level overload prints only when RCodes.logLevel is at least the message level, so a
         * logLevel of 0 silences every message above level 0.
         */
        class LogRecorder extends GenericLogRecorder
        {
            public void updateLog(String log,int level)
            {
                if (RCodes.logLevel>=level)
                    System.out.print(log);
            }

            public void updateLog(String log)
            {
                System.out.print(log);
            }
        }
        
	    /**
	     * Polls the recorder every RCodes.UIPause milliseconds and prints only when the
	     * uncompressed byte counts or the load changed since the last poll. It passes previous and
	     * current counters to RCodes.getLogString. The saved counters advance even while muted, so
	     * after unmuting only traffic from then on is reported.
	     */
	    public static class LogUpdater extends Thread
	    {   
	        /**
	         * Written by the console loop while the prompt is shown.
	         */
	        public boolean mute;
	        private LogRecorder recorder=null;
	        
	        private long bytesInUn=0;
	        private long bytesOutUn=0;
	        private long bytesInCom=0;
	        private long bytesOutCom=0;
	        
	        private int load=0;
	        
			final OrthodoxConsole owner;
			
	        public LogUpdater(OrthodoxConsole owner,LogRecorder recorder)
	        {
	        	this.owner=owner;
	            mute=false;
	            this.recorder=recorder;
	        }
	        
	        public void run()
	        {
	            while(true)
	            {
	                try
	                {
	                    // An interruption only shortens the wait. The loop has no exit, which is
	                    // why main ends with System.exit.
	                    Thread.sleep(RCodes.UIPause);
	                }
	                catch(InterruptedException ex)
	                {}
	                
	                long lbytesInCom=recorder.getBytesInComp();
	                long lbytesInUn=recorder.getBytesInUncomp();
	                
	                long lbytesOutCom=recorder.getBytesOutComp();
	                long lbytesOutUn=recorder.getBytesOutUncomp();
	                
	                // Compressed counters are not compared, so a change only in them is not
	                // printed until an uncompressed count or the load changes.
	                if (bytesInUn==lbytesInUn
	                        && bytesOutUn==lbytesOutUn
	                        && load==recorder.getLoad())
	                    continue;

	                load=recorder.getLoad();

	                if (!mute)
	                    recorder.updateLog(
	                    		RCodes.getLogString(
	                    				bytesInUn,
	                    				bytesInCom,
	                    				bytesOutUn,
	                    				bytesOutCom,
	                    				lbytesInUn,
	                    				lbytesInCom,
	                    				lbytesOutCom,
	                    				lbytesOutUn,
	                    				load));
	                bytesInUn=lbytesInUn;
	                bytesOutUn=lbytesOutUn;
	                bytesInCom=lbytesInCom;
	                bytesOutCom=lbytesOutCom;
	            }
	        }
	    }
        
	    /**
	     * Holds MapSetting objects from IniReader and may be null, in which case no dispatcher is
	     * started or stopped.
	     */
	    Vector settings;
	    
 	    public void run() throws Exception
	    {
 	        LogRecorder recorder=new LogRecorder();
	        
	        recorder.updateLog("1. THIS SOFTWARE AND RELAY.EXAMPLE SERVICE IS PROVIDED\n" +
                "   \"AS IS\". NO WARRANTY OF ANY KIND IS EXPRESSED OR\n" +
                "   IMPLIED. IN NO EVENT SHALL ANY CONTRIBUTORS TO\n" +
                "   THIS SOFTWARE BE LIABLE FOR DATA LOSS, DAMAGES,\n" +
                "   LOSS OF PROFITS OR ANY OTHER KIND OF LOSS WHILE\n" +
                "   USING OR MISUSING THIS SOFTWARE AND SERVICE.\n" +
                "\n" +
                "2. Installing and using relay.example software signifies\n" +
                "   acceptance of these terms and conditions.\n" +
                "\n" +
                "3. Relay.example may terminate your use of its services\n" +
                "   at any time for any reason and without notice.\n" +
                "\n" +
                "4. If you do not agree with these terms and conditions you\n" +
                "   must remove relay.example files from your storage devices\n" +
                "   and cease to use the product.\n" +
                "\n" +
                "\n" +
                "This software contains re-implementation of zlib in pure Java\n" +
                "done by JCraft,Inc.\n" +
                "\n");
	       
 	        settings=IniReader.loadValues();
	       
 	        if (settings!=null)
 	        {
 	            Enumeration en=settings.elements();
 	            while(en.hasMoreElements())
 	            {
 	                MapSetting ms=(MapSetting)en.nextElement();
	                // The boolean result is ignored, so an invalid line is skipped without
	                // affecting the others. Thrown exceptions leave run and end the program
	                // through main.
	                ms.restartDispatcher(recorder);
 	            }
 	        }

	        LogUpdater luptr=new LogUpdater(this,recorder);
	        luptr.start();
	        Thread.yield();
	        
 	        // Saved so each pass of the loop can restore the level it lowers while prompting.
 	        int tmpLogLevel=RCodes.logLevel;
	        
            BufferedReader console = new BufferedReader(
                    new InputStreamReader(System.in));
 	        
            recorder.updateLog("\nTo get prompt press the enter key...\n");
 	        try
 	        {
 	            while (true)
 	            {
	                luptr.mute=false;
	                RCodes.logLevel=tmpLogLevel;
	                
	                // Blocks until Enter while log output keeps flowing.
	                console.readLine();

	                luptr.mute=true;
	                RCodes.logLevel=0;

	                System.out.print(prompt);
	                // The end of standard input ends the console as q does.
	                String key=console.readLine();
	                if (key==null || key.equals("q"))
	                    break;
	                System.out.println("");
 	            }
 	        }
 	        catch(IOException ex){ex.printStackTrace();}
 	        
 	        if (settings!=null)
 	        {
 	            for (Enumeration en=settings.elements();en.hasMoreElements();)
	 	        {
 	                MapSetting setting = (MapSetting)en.nextElement();
	 	            if (setting.dispatcher!=null)
	 	                setting.dispatcher.shutdown();
	 	        }
 	        }
	    }

	    /**
	     * Exits with code 1 and the exception message when run fails, and 0 otherwise. The
	     * explicit exit is needed because LogUpdater is a non-daemon thread that never returns.
	     */
	    public static void main(String[] args)
		{
	    	if (!RCodes.parsArgs(args,RCodes.usageString))
	    		return;
	    	
	    	OrthodoxConsole m=new OrthodoxConsole();
	    	
	    	try
	    	{
	    	    m.run();
	    	}
	    	catch(Exception ex)
	    	{
	    		System.out.println(ex.getMessage());
	    		System.exit(1);
	    	}
	    	
	    	Thread.yield();
	    	System.out.println("\n...bye...\n");

	    	System.exit(0);
		}
	}
