package evtavia;

import lib.ArrayResult;

import jzlib.Inflate;
import jzlib.ZStream;

public class TInflator implements Contractor
{
	/**
	 * These static fields are shared by every instance, so all inflators use the same contractors
	 * and the same Inflate and ZStream objects.
	 */
	static HTTPContractor httpContractor;
	static PostContractor smtppop3Contr;

	static Inflate JZInflator;
	static ZStream zStream;

	int total_out;
	byte[] result;

	static boolean inflateInit;

	public TInflator()
	{
		throw new Error("Unresolved compilation problems: \n\tThe import ToonEng cannot be resolved\n\tToonEng cannot be resolved\n");
	}

	synchronized int doJZlib(PoolableArray data, int len)
	{			    
		throw new Error("Unresolved compilation problem: \n\tToonEng cannot be resolved\n");
	}

	public ArrayResult process(PoolableArray data, int originalLongInputLength)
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

	public void setPreferedMethod(int preferedMethod)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
};
