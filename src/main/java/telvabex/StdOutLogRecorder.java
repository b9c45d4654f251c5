/*
 * Prints log messages to standard output unchanged; the leveled form prints only when
 * RCodes.logLevel is at least the message's level.
 */
package telvabex;

import lib.GenericLogRecorder;
import lib.RCodes;

public class StdOutLogRecorder extends GenericLogRecorder
{
	public void updateLog(String message)
	{
		System.out.print(message);
	}
	
	public void updateLog(String message, int levelOfMessage)
	{
		if(!(RCodes.logLevel >= levelOfMessage)) return;
		System.out.print(message);
	}
}
