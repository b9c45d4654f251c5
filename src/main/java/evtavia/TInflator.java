package evtavia;

import lib.ArrayResult;
import lib.RCodes;

import com.jcraft.jzlib.JZlib;

import jzlib.Inflate;
import jzlib.ZStream;

/**
 * Receiver data decoder on one zlib stream for the whole process (the EPOC native engine's way),
 * reading the same frames as AsyncInflator.
 */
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
		synchronized (TInflator.class)
		{
			if (!inflateInit)
			{
				httpContractor = new HTTPContractor();
				smtppop3Contr = new PostContractor();
				JZInflator = new Inflate();
				zStream = new ZStream();
				zStream.inflateInit(JZInflator);
				inflateInit = true;
			}
		}
	}

	/**
	 * Inflates len bytes of data after its tag into result; total_out is then its length.
	 */
	synchronized int doJZlib(PoolableArray data, int len)
	{			    
		synchronized (TInflator.class)
		{
			int err = JZInflator.inflateReset(zStream);
			if (err != JZlib.Z_OK)
				return err;
			zStream.next_in = data.data;
			zStream.next_in_index = 1;
			zStream.avail_in = len - 1;
			zStream.next_out = result;
			zStream.next_out_index = 0;
			zStream.avail_out = result.length;
			err = zStream.inflate(JZlib.Z_NO_FLUSH);
			total_out = (int) zStream.total_out;
			return err;
		}
	}

	/**
	 * The first byte tells how the rest is coded; null when it can't be decoded.
	 */
	public ArrayResult process(PoolableArray data, int originalLongInputLength)
	{
		if ((data == null) || (data.length == 0))
			return null;
		switch (data.data[0])
		{
			case RCodes.useHTTPContractor:
				return process(httpContractor.extractBytes(data.data, 1, data.length, originalLongInputLength), originalLongInputLength);
			case RCodes.useSMTPPOP3Contractor:
				return process(smtppop3Contr.extractBytes(data.data, 1, data.length, originalLongInputLength), originalLongInputLength);
			case RCodes.useJZLIB:
				if (result == null)
					result = new byte[originalLongInputLength];
				if (doJZlib(data, data.length) != JZlib.Z_STREAM_END)
					return null;
				return process(new PoolableArray(result, total_out), originalLongInputLength);
			case RCodes.redirect:
			case RCodes.uncompressed:
				return new ArrayResult(data.data, 1, data.length - 1);
			default:
				return null;
		}
	}

	/**
	 * The shared stream stays open for the other inflators.
	 */
	public void dispose()
	{	
		result = null;
	}

	protected void finalize() throws Throwable
	{
		dispose();
	}  

	/**
	 * Ignored; the decoder follows the tags carried in the data.
	 */
	public void setPreferedMethod(int preferedMethod)
	{
	}
};
