/*
 * Holds process-wide settings, protocol codes and formatting helpers as static members shared by
 * the rest of the program. At start-up parsArgs writes command-line choices into the static
 * fields. Later the setter methods replace single values from user settings after checking them
 * with the validation helpers, and other code reads the same fields directly. Static fields are
 * initialised in textual order when the class loads, so derived values such as serverConsolePort,
 * dataFrameLenLimit, MOBILE and UNIX_OS take the defaults of that moment and are not recomputed
 * when their sources change. The format and log helpers turn byte and frame counters into
 * fixed-width strings for status displays.
 */
package lib;

import java.text.NumberFormat;
import java.util.Vector;

import pool.Pool;

/*
** Resources, constants and other common data related to
** the applications in general.
*/
public class RCodes {

/**
 * Printed by parsArgs for -h, for any bad option value and for any unrecognised option.
 */
static public String usageString = 
       "Usage: "     +
	   "\t[-v]             - print product version\n"     +
	   "\t[-p port number] - Set port number for main\\http dispatcher "     +
	   "\t                   (8080 by default)\n"     +
	   "\t[-u port number] - Set port number for web interface "     +
	   "\t                   (7999 by default)\n"     +
	   "\t[-s size]        - Set maximum" +  
	   "size size for pool of connections "  + 
	   "\t                   [1 - 50 (30 by default)]\n"     +	   
	   "\t[-l level]       - Set log level [0-2]\n"     +
	   "\t[-t]             - Disable GUI\n"     +
	   "\t[-nzlib]         - use native zlib (EPOC)\n"     +
	   "\t[-h]             - print this message\n"       ;

/*
** Control frame signature codes
*/
static final public byte halfClosed            = '0';
static final public byte redirect              = '1';
static final public byte redirectSSL          = '/';
/**
 * Negative, so it lies outside the positive character range used by the other codes and cannot
 * collide with any of them.
 */
static final public byte unknownContractor     = -1;
static final public byte uncompressed			= '5';
/**
 * Same character as uncompressed, held as a String.
 */
static final public String uncopressedString		= new String("5");

static final public byte useHTTPContractor     = '6';
static final public byte useJZLIB     		   = '7';
static final public byte useEnContractor 	   = '8';
static final public byte useHTMLlContractor    = '9';
static final public byte useAtribContractor 	= ':';
static final public byte useJSContractor        = ';';
static final public byte useSMTPPOP3Contractor  = '<';
static final public byte useBlowfish            = '>';

static final public byte symmetricKey           = '?';
static final public byte aSymmetricKey          = '@';
static final public byte settingsFrame         = 'A';
static final public byte compressedRatioAdjust = 'B';
static final public byte pingFrame				= 'C';

/*
** Operating system type detector. Below detection is done using
** the os.name property. 
*/
static public String osName = System.getProperty("os.name").toLowerCase();

static public  boolean MAC_OS_X = osName.startsWith("mac os x");
static public  boolean EPOC_OS  = osName.startsWith("epoc");
static public  boolean WIN_OS   = osName.startsWith("win");
static public  boolean POCKET_PC= osName.endsWith("ce");
static public  boolean ZAURUS   = false;
/**
 * Identifying bytes for the platform: "WiCE" when the name ends in "ce", otherwise the first four
 * or fewer characters of the lower-cased name, e.g. "windows xp" gives "wind". Math.min keeps
 * substring in range for names shorter than four characters.
 */
static public  byte[] osBytes	= POCKET_PC ? "WiCE".getBytes() : osName.substring(0,Math.min(4,osName.length())).getBytes();


/**
 * Computed once at class load from the flags above; ZAURUS is false at that point, so setting it
 * later changes neither MOBILE nor UNIX_OS.
 */
static public boolean  MOBILE 	= EPOC_OS || POCKET_PC || ZAURUS;
static public boolean  UNIX_OS  = !WIN_OS && !MOBILE;



/*
** Extra error codes
*/
public static final String unknownOrUnexpectedConditionMsg =
"Unknown or unexpected condition";

public static final String invalidFrameSizeMsg =
"Invalid frame size";

public static final String doubleRedirectionMsg =
"Double redirection";

public static final String cannotFindServerMsg =
"Cannot find server or DNS Error";

public static final String unknownServerDetectedMsg = 
"Unknown Server Detected";

public static final String poolingErrorMsg =
"Pooling Error";

public static final String messagePrefix = "msg: ";

/*
** Indicates log level (0-3)
*/
public static int logLevel = 0;

/*
** Number of ms we would pause before a thread is asleep 
**  to update UI information 
**  
*/
public final static int UIPause = 1500;

/*
** Number of elements in stream pool
** For Servers
*/
public static int serverPoolSize = 300;

/*
** Number formatter for UI strings
*/
public final static NumberFormat form = NumberFormat.getNumberInstance();


/*
**  Client or server
*/
public static boolean clientSide = true;

/*
**  Public settings
*/
public static Vector settings = null;

/*
** Port of auxiliary dispatcher waiting for sockets
** from servers
*/
public static int proxyPort = 8083;

/*
** Tunnel server the client connects to, host:port
** (-Dtunnel.server=host:port)
*/
public static String tunnelServer = System.getProperty("tunnel.server", "127.0.0.1:8084");

/*
** Default frame size
**
*/
public static int defaultFrameSize = 64 * 1024;
public static int defaultFrameSize5045 = 10 *1024;
/**
 * Starts equal to the 64 KB default; -i changes only this limit, while setFrameSize resets it to
 * match the new frame size.
 */
public static int dataFrameLenLimit = defaultFrameSize;

/*
** Compress JPEG pictures?
*/
public static boolean doJPEG = false;
public static boolean doGIF  = false;
public final static String CRLF = System.getProperty("line.separator");

/*
** CLI option settings
*/
public static int mainPort       = 8080;
public static int uiPort 	     = 7999;
/**
 * Evaluated once when the class loads, so it stays 8081 even if -p later changes mainPort.
 */
public static int serverConsolePort = mainPort + 1;
public static boolean noUI 		 = false;

public final static String fileName    = "toonel.ini";
public final static int    fileSize    = 1024;
public final static String delimiter   = ";"; 

/*
** Pool size for clients
*/
public static int clientPoolSize = 30;

/*
** Number of additional CCs to be created for
** start up
*/
public static int extraClientPoolSize = 4;


/*
** Minimum free memory limit
*/
public static 	   long memLimit =   1048576;


/*
** Use Console?
*/
public static boolean       useWebUI = !RCodes.MAC_OS_X;

public static boolean hideMainFrame = false;

/*
** License text
*/

public static final String licenseText = 
"1. THIS SOFTWARE AND TOONEL.NET SERVICE IS PROVIDED\n" +
"   \"AS IS\". NO WARRANTY OF ANY KIND IS EXPRESSED OR\n" + 
"   IMPLIED. IN NO EVENT SHALL ANY CONTRIBUTORS TO\n" +
"   THIS SOFTWARE BE LIABLE FOR DATA LOSS, DAMAGES,\n" + 
"   LOSS OF PROFITS OR ANY OTHER KIND OF LOSS WHILE\n" +
"   USING OR MISUSING THIS SOFTWARE AND SERVICE.\n\n" +

"2. Installing and using toonel.net software signifies\n" +
"   acceptance of these terms and conditions.\n\n" +

"3. Toonel.net may terminate your use of its services\n" +
"   at any time for any reason and without notice.\n\n" +

"4. If you do not agree with these terms and conditions you\n" +
"   must remove toonel.net files from your storage devices\n" +
"   and cease to use the product.\n\n\n" +

"This software contains re-implementation of zlib in pure Java\n" +
"done by JCraft,Inc.\n\n";



/*
** Cipher suite for SSL connections
*/
public static final String[] cipherSuite = {"SSL_DH_anon_WITH_RC4_128_MD5"};

/*
** Radix used for connection IDs
*/
public static final int radix = 10;
/*
** Formatted output file size.
*/

public static final long JPEQ_SIZE_LIMIT = 1024*1024;
public static final long GIF_SIZE_LIMIT = 512*1024;

/**
 * Quality percentage from 0 to 100; setJpegQValue falls back to 100 on unparsable or out-of-range
 * input.
 */
private static int jpegQValue = 100;

/**
 * Level from 0 to 3; setGIFCompression forces anything else to 0.
 */
private static int GIFCompression = 0;

/*
** Statistics counters
*/
public static int numberFrames = 0;

public static long totalBytes  = 0;


/*
** Wrappers
*/

public static   boolean libraryLoadedEPOC = false;
public static   boolean useNativeZIP  = false;


/**
 * The thresholds are decimal but the divisor is binary: 999 prints as is, 5000 gives 5000/1024,
 * about 4.883, and 2,000,000 gives about 1.907. The result carries no unit; formatPostfix supplies
 * it using the same thresholds.
 */
public static   String formatNumber(long number)
{
	if (number<1000) {
		return ""+number;
	}

	if ( number < (1000*1000) ) {
		return form.format(number/(float)(1024));
	}

	return form.format(number/(float)(1024*1024));

}

/**
 * Uses the same 1000 and 1,000,000 cut-offs as formatNumber, so the unit always matches the scaled
 * value.
 */
public static  String formatPostfix(long number)
{

	if (number<1000) {
		return " bytes";
	}
	if ( number < (1000000) ) {
		return " Kb";
	}

	return " Mb";
}

/**
 * Builds a "current/max" cell of at least 20 columns, with the current part right-aligned in 8
 * columns and its unit dropped when it equals the max's unit. For example, (500, 2048) gives "500
 * bytes/2 Kb" padded to 20, and (2000, 4000) gives "   1.953/3.906 Kb". Padding only lengthens, so
 * longer text is not cut.
 */
public static   String getStringValue(long current,long max)
{

	StringBuffer cb = new StringBuffer("");
	
	String maxS = 		RCodes.formatNumber(max);
	String curS = 		RCodes.formatNumber(current);
	String curPost = 	RCodes.formatPostfix(current);
	String maxPost = 	RCodes.formatPostfix(max);

		
	cb.append(curS);
	
	// Reference comparison works because formatPostfix returns only string literals, which are
	// interned, so equal units are the same object.
	if  (curPost != maxPost)
		cb.append(curPost);
	
	while (cb.length() < 8) 
		cb.insert(0," ");

	cb.append("/");
	cb.append(maxS);
	cb.append(maxPost);
		
	while (cb.length() < 20) 
		cb.append(" ");
		
	return cb.toString();
}

public static   String getLogString(	long currentOutCount,
							long currentInBytes,
							long currentInCount,
							long currentOutBytes,
							long outCount,
							long inBytes,
							long outBytes,
							long inCount,
							int load)
{		
	StringBuffer buf = new StringBuffer("In: ");
		
	long outK = 0;
	long inK  = 0;
	
	// Ratio for the interval since the previous snapshot: the percentage by which the byte figure
	// falls below the count figure. For example, a count of 1000 against 400 bytes gives 100 -
	// 100*400/1000 = 60 with integer division. A zero count difference skips the division.
	if (outCount - currentOutCount == 0) {
		outK = 0;
	} else {
		outK = 100 - 100*(outBytes - currentOutBytes)/(outCount - currentOutCount);
	}	
	if (inCount - currentInCount == 0) {
		inK = 0;
	} else {
		inK = 100 - 100*(inBytes - currentInBytes)/(inCount - currentInCount);
	}	
	
	// A byte figure above the count would give a negative percentage, so the interval ratios are
	// clamped at 0; the cumulative ratios below are not clamped.
	if (outK < 0)
		outK = 0;
	if (inK < 0)
		inK = 0;
	
	// The count difference is shown before the slash and the byte difference after it.
	buf.append(RCodes.getStringValue( inCount  - currentInCount  ,
									  inBytes  - currentInBytes ));
									 
	buf.append("(" + inK + ")\tOut: ");
		
	buf.append(RCodes.getStringValue(outCount - currentOutCount,
										 outBytes - currentOutBytes ));
	
	buf.append("(" + outK + ")");
	buf.append("\t load: " + load + CRLF);

	// Cumulative ratios over the whole session use the same formula without subtracting the
	// snapshot.
	if (outCount == 0)
		outK = 0;
	else 
		outK = 100 - 100*outBytes/outCount;
	
	if (inCount == 0)
		inK = 0;
	else
		inK = 100 - 100*inBytes/inCount;
	
	// The parameter currentOutCount is reused to hold the combined in-plus-out ratio, dividing by
	// outCount + inCount; it is set to 0 only when outCount is 0.
	if (outCount == 0)
		currentOutCount = 0;
	else 
		currentOutCount = 100 - 100*(outBytes + inBytes)/ (outCount + inCount);
	

	buf.append("    ");
	
	buf.append(RCodes.getStringValue(inCount,inBytes));
	buf.append("(" + inK +"%)" + "\t     ");
	buf.append(RCodes.getStringValue(outCount,outBytes));
	buf.append("(" + outK +"%)");

	buf.append("\tTotal: " + 
			RCodes.getStringValue(outCount + inCount,inBytes + outBytes ));

	buf.append("(" + currentOutCount +"%)" + CRLF);
	return buf.toString();
}

	

/*
** This method parses CLI options
*/
public static   boolean parsArgs(String args[],String usage)
{
	
	// Loops until ArgsParser.getOption returns null. Each branch either consumes the option and
	// its value and continues, or prints a message and returns false. True is reached only by the
	// break, so it means every option was recognised and valid.
	do {
		
		String arg = ArgsParser.getOption(args);
		
		// No more arguments
        if ( arg == null )
           break;
		
		// Options are matched case-insensitively, so -P and -p are the same.
		arg = arg.toLowerCase();
		
		// Print usage
        if ( arg.equals("-h") ) {
			System.out.println(usage);
			return false;
		}

        // Get port number for proxy
        if ( arg.equals("-p") ) {
			arg = ArgsParser.getArg(args);
			
			try {
				mainPort = Integer.parseInt(arg);
			}
			catch( NumberFormatException e) {
	           System.out.println("Invalid port number");
			   System.out.println(usage);
	           return false;
			}

			// The value is assigned before the range check, so a rejected value stays in mainPort;
			// the false result, not the field, tells whether it is usable.
			if (mainPort < 1 || mainPort > 65535) {
					System.out.println("Invalid port number");
					System.out.println(usage);
	                return false;	
			}
			continue;	
        }

		// Get port number for UI/
        if ( arg.equals("-u") ) {
			arg = ArgsParser.getArg(args);
			
			try {
				uiPort = Integer.parseInt(arg);
			}
			catch( NumberFormatException e) {
	           System.out.println("Invalid port number");
			   System.out.println(usage);
	           return false;
			}

			if (uiPort < 1 || uiPort > 65535) {
					System.out.println("Invalid port number");
					System.out.println(usage);
	                return false;	
			}
			continue;	
        }

		// Unlike -h, printing the version does not stop parsing.
		if ( arg.equals("-v") ) {
			System.out.println("\ntoonel.net client: " + 
			GenericTunnelDispatcher.versionString + "\n");
			continue;
		}

		
		
		if ( arg.equals("-t") ) {
			noUI = true;	
			continue;
		}

		/*
		** Get log level
		*/
		if ( arg.equals("-l") ) {
			try {
				logLevel = Integer.parseInt(ArgsParser.getArg(args));
			}
			catch( NumberFormatException e) {
	           System.out.println("Invalid -l option");
				System.out.println(usage);
	           return false;
			}

			// Levels 0 to 3 are accepted, one more than the usage text lists.
			if( logLevel > 3 || logLevel < 0 ) {
	           System.out.println("Invalid -l option");
				System.out.println(usage);
	           return false;
			}
			continue;	
	    }

		/*
		** Get pool size
		*/
		if ( arg.equals("-s") ) {
			try {
				clientPoolSize = Integer.parseInt(ArgsParser.getArg(args));
			}
			catch( NumberFormatException e) {
	           System.out.println("Invalid pool size");
			   System.out.println(usage);
	           return false;
			}

			// Accepts 1 to 50 connections.
			if( clientPoolSize > 50 || clientPoolSize <= 0) {
	           System.out.println("Invalid pool size");
			   System.out.println(usage);
	           return false;
			}
			continue;	
		}

		/*
		** Get frame size
		*/
		if ( arg.equals("-f") ) {
			try {
				// The value is given in kilobytes, e.g. -f 64 stores 65536. Unlike setFrameSize,
				// this leaves dataFrameLenLimit unchanged.
				defaultFrameSize = Integer.parseInt(ArgsParser.getArg(args)) * 1024;
			}
			catch( NumberFormatException e) {
	           System.out.println("Invalid -f option");
			   System.out.println(usage);
	           return false;
			}

			// 130048 is 127 * 1024, so 0 to 127 KB are accepted.
			if( defaultFrameSize > 130048 || defaultFrameSize < 0) {
	           System.out.println("Invalid -f option");
			   System.out.println(usage);
	           return false;
			}
			continue;	
		}

		/*
		** Get size for limit
		*/
		if ( arg.equals("-i") ) {
			try {
				// Also in kilobytes with the same 0 to 127 KB range; only the data frame limit
				// changes.
				dataFrameLenLimit = Integer.parseInt(ArgsParser.getArg(args)) * 1024;
			}
			catch( NumberFormatException e) {
	           System.out.println("Invalid -i option");
			   System.out.println(usage);
	           return false;
			}

			if( dataFrameLenLimit > 130048  || dataFrameLenLimit < 0) {
	           System.out.println("Invalid -i option");
			   System.out.println(usage);
	           return false;
			}
			continue;	
		}

		
		if ( arg.equals("-nzlib") ) {
			useNativeZIP = true;
			continue;
		}
		
		
        // Any unrecognised option prints the usage text and ends parsing with false.
        System.out.println(usage);
		return false;
		
	} while(true);
	return true;	
}

public static   boolean canContinueWithMemory()
{
	// Runtime.freeMemory counts only the unused part of the heap allocated so far, so this can
	// return false while the heap could still grow; the threshold is memLimit, 1 MiB by default.
	if (memLimit > Runtime.getRuntime().freeMemory())
		return false;
	else 
		return true;
}

/*
** User settings range verification
*/

public static   boolean isPortValid(String num) {

	num = num.trim();

	if  (num == null)
		return false;
	
	// Leading and trailing spaces are already removed; an empty string or exactly "0" is rejected
	// before parsing.
	if (num.length() == 0 || num.equals("0") )
		return false;
	
	long n = 0;
	
	// Integer.parseInt rejects text too large for an int, so such values fail here before the
	// range check.
	try {
		n =		
		Integer.parseInt(num);
	}
	catch (NumberFormatException e){

	
		return false;
		
	}
	
	if ( (n < 0) || (n > 65535) )
		return false;
		
	return true;
}

/**
 * Returns the cleaned number as text instead of a boolean. For example, " 75% " gives "75", while
 * a bare "%", empty input, non-numeric text or values outside 0 to 100 give null.
 */
public static   String isPercValid(String num) {

	num = num.trim();

	if  (num == null)
		return null;
	
	if (num.endsWith("%") && num.length() == 1 )
		return null;

	if  (num.length() == 0)
		return null;

	// Only one trailing percent sign is removed, so "50%%" then fails to parse.
	if (num.endsWith("%") ) {
		num = num.substring(0,num.length()-1)	;
	}

	int n = 0;
	
	try {
		n =		
		Integer.parseInt(num);
	}
	catch (NumberFormatException e){
	
		return null;	
	}
	
	if ( (n < 0) || (n > 100) )
		return null;	
	
	return num;
}

public static   boolean isSrvValid(String srv) {

	srv = srv.trim();

	if  (srv == null)
		return false;
	
	if (srv.length() == 0)
		return false;

	// After trimming, no space can sit at index 0, so any space found is interior and rejects the
	// value, e.g. "my host". Other whitespace such as tabs is not checked.
	if (srv.indexOf(" ") > 0)
		return false;		

	return true;
}

/**
 * Reports the frame size in whole kilobytes, e.g. 65536 gives 64.
 */
public static	int getFrameSize() {
	return RCodes.defaultFrameSize/1024;
}

/**
 * Takes kilobytes and updates both the frame size and the data frame limit. Non-numeric input
 * leaves both unchanged, and no range check is applied here.
 */
public static	void setFrameSize(String kb) {
	try { 
		defaultFrameSize = Integer.parseInt(kb);
		defaultFrameSize *= 1024;
	
		dataFrameLenLimit = defaultFrameSize;
	}
	catch (NumberFormatException e) {	
	}
	
}

public static int getJpegQValue()
{
	return jpegQValue;
	
}

public static void setJpegQValue(String value)
{
	// isPercValid returns the trimmed number without the '%' sign
	String perc = isPercValid(value);
	// Invalid or out-of-range text resets the quality to 100 rather than keeping the previous
	// value.
	if (perc != null)
		jpegQValue = Integer.parseInt(perc);
	else 
		jpegQValue = 100;
}

public static int getParentProxyPort()
{
	return parentProxyPort;	
}

public static String getParentProxyAddress()
{
	return parentProxyAddress;
}

public static int getGIFCompression()
{
	return GIFCompression;
}

public static void setGIFCompression(String value)
{
	// Any unparsable value, or a level outside 0 to 3, resets compression to 0.
	try {
		GIFCompression = Integer.parseInt(value);
	}
	catch (NumberFormatException e){
		GIFCompression = 0;
	}
	
	if (GIFCompression<0 || GIFCompression>3) 
		GIFCompression=0;
	
}

/**
 * Address and port are accepted only together: if either fails validation, both are cleared, and
 * getProxyMode then reports "NONE".
 */
public static void setParentProxy(String address,String port)
{
	if (isSrvValid(address) && isPortValid(port)) {
		parentProxyAddress = address;
		parentProxyPort    = Integer.parseInt(port);
	} else {
		parentProxyAddress = "";
		parentProxyPort    = 0;
	}		
} 

public static String getProxyMode()
{
	// A proxy counts as configured only when both an address and a non-zero port are set;
	// otherwise "NONE" is returned whatever parentProxyMode holds.
	if (parentProxyAddress.equalsIgnoreCase("") || parentProxyPort == 0)
		return "NONE";
	else 
		return parentProxyMode;
		
}

/**
 * No method here changes this value, so a configured proxy always reports "CONNECT".
 */
private static String parentProxyMode    = "CONNECT";
private static String parentProxyAddress = "";
private static int    parentProxyPort    = 0;
public static String parentProxyAuth    = null;

public static Pool   mainPool           = null;


/**
 * Uses coarser cut-offs than formatNumber: below 100000 the raw byte count is shown, below 10^10
 * whole kilobytes, otherwise whole megabytes, all by integer division. For example, 250000 gives
 * "244 K" and 5,000,000,000 gives 4882812 K, with locale-dependent grouping.
 */
public static String format2(long v)
{
	long valToUse = v;
	
	String ps = " bytes";
	
	if (v<100000) {
		valToUse = v;
		ps = " bytes";
	} else {
		if (v < 10000000000L) {
			valToUse = v/1024;
			ps = " K";
		} else {
			valToUse = v/(1024*1024);
			ps = " M";		
		}				
	}
	
	StringBuffer sb = new StringBuffer("");
	sb.append( form.format(valToUse) );
	sb.append(ps);
	return sb.toString();
}

} /* End of RCodes class */
