package evtavia;

import lib.ArrayResult;

import jzlib.Deflate;
import jzlib.ZStream;

public class TDeflator implements Contractor
{
	/**
	 * These static fields are shared by every instance, so all deflators use the same contractors
	 * and the same Deflate and ZStream objects.
	 */
	static HTTPContractor dcontr;
	static PostContractor scontr;

        /**
         * This is stored as a byte, although setPreferedMethod takes an int.
         */
        private byte preferedMethod;

	static Deflate JZDeflator;
	static ZStream zStream;

	int err;
	byte[] output;

        public static byte actualZLIBVersion;
	static boolean deflateInit;

	public TDeflator()
	{
		throw new Error("Unresolved compilation problems: \n\tThe import ToonEng cannot be resolved\n\tToonEng cannot be resolved\n");
	}

	public static boolean isBinary(byte[] stream, int length)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void dispose()
	{	
		throw new Error("Unresolved compilation problem: \n");
	}

	protected void finalize() throws Throwable
	{
		throw new Error("Unresolved compilation problem: \n");
	}  

	private synchronized long doJZlib(byte[] inIn, int inLen, byte[] outOut)
	{				
		throw new Error("Unresolved compilation problem: \n\tToonEng cannot be resolved\n");
	}

	private ArrayResult doProcess(PoolableArray data, int offset, int length)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayResult process(PoolableArray data, int originalLongInputLength)
	{  
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void setPreferedMethod(int preferedMethod)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
};
