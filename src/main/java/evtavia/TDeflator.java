package evtavia;

import lib.ArrayResult;
import lib.RCodes;

import com.jcraft.jzlib.JZlib;

import jzlib.Deflate;
import jzlib.ZStream;

/**
 * Sender data encoder on one zlib stream for the whole process (the EPOC native engine's way),
 * writing the same frames as AsyncDeflator.
 */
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

        public static byte actualZLIBVersion = RCodes.useJZLIB;
	static boolean deflateInit;

	public TDeflator()
	{
		preferedMethod = RCodes.unknownContractor;
		synchronized (TDeflator.class)
		{
			if (!deflateInit)
			{
				dcontr = new HTTPContractor();
				scontr = new PostContractor();
				JZDeflator = new Deflate();
				zStream = new ZStream();
				err = zStream.deflateInit(JZlib.Z_BEST_COMPRESSION, JZDeflator, 0, false);
				deflateInit = true;
			}
		}
	}

	public static boolean isBinary(byte[] stream, int length)
	{
		return AsyncDeflator.isBinary(stream, length);
	}

	/**
	 * The shared stream stays open for the other deflators.
	 */
	public void dispose()
	{	
		output = null;
	}

	protected void finalize() throws Throwable
	{
		dispose();
	}  

	/**
	 * Compresses inLen bytes into outOut from index 1 as one zlib stream; 0 when that is not
	 * smaller or does not fit.
	 */
	private synchronized long doJZlib(byte[] inIn, int inLen, byte[] outOut)
	{				
		synchronized (TDeflator.class)
		{
			JZDeflator.deflateReset(zStream, 0);
			zStream.next_in = inIn;
			zStream.next_in_index = 0;
			zStream.avail_in = inLen;
			zStream.next_out = outOut;
			zStream.next_out_index = 1;
			zStream.avail_out = outOut.length - 1;
			err = zStream.deflate(JZlib.Z_FINISH);
			if ((err != JZlib.Z_STREAM_END) || (zStream.total_out >= inLen))
				return 0;
			outOut[0] = actualZLIBVersion;
			return zStream.total_out;
		}
	}

	/**
	 * Text goes through the preferred dictionary, or the shorter result of both while there is
	 * no preference, then through zlib; output that is not shorter is left as it was.
	 */
	private ArrayResult doProcess(PoolableArray data, int offset, int length)
	{
		if (offset != actualZLIBVersion && !isBinary(data.data, data.length))
		{
			PoolableArray http = (offset == RCodes.useSMTPPOP3Contractor) ? null : dcontr.contract(data.data, data.length, 1);
			PoolableArray post = (offset == RCodes.useHTTPContractor) ? null : scontr.contract(data.data, data.length, 1);
			PoolableArray best = ((http != null) && ((post == null) || (http.length <= post.length))) ? http : post;
			if ((best != null) && (best.length <= data.length))
			{
				best.data[0] = (best == http) ? RCodes.useHTTPContractor : RCodes.useSMTPPOP3Contractor;
				if ((offset == RCodes.unknownContractor) && ((http == null) || (post == null) || (http.length != post.length)))
					preferedMethod = best.data[0];
				return doProcess(best, actualZLIBVersion, length);
			}
		}
		if ((data.length < 100) || (RCodes.MOBILE && !RCodes.canContinueWithMemory()))
			return new ArrayResult(data.data, 0, data.length);
		if (output == null)
			output = new byte[length];
		long len = doJZlib(data.data, data.length, output);
		return (len == 0) ? new ArrayResult(data.data, 0, data.length) : new ArrayResult(output, 0, (int) (len + 1));
	}

	public ArrayResult process(PoolableArray data, int originalLongInputLength)
	{  
		return doProcess(data, preferedMethod, originalLongInputLength);
	}
	
	public void setPreferedMethod(int preferedMethod)
	{
		this.preferedMethod = (byte) preferedMethod;
	}
};
