/*
 * Encodes outgoing data. Text is first replaced by dictionary indexes through the HTTP or
 * SMTP/POP3 contractor when that makes it shorter, then zlib-compressed when that makes it shorter
 * again. Each encoded form carries its method tag in byte 0, which AsyncInflator reads to undo the
 * steps in reverse. process starts from preferedMethod, which the first mixed-contractor call can
 * fix. Each instance owns a zlib stream and an output buffer that is reused on every call.
 */
package evtavia;

import com.jcraft.jzlib.JZlib;

import jzlib.Deflate;
import jzlib.ZStream;

import lib.ArrayResult;
import lib.RCodes;

/**
 * Sender data encoder.
 */
public class AsyncDeflator implements Contractor
	{
	    /**
	     * Static, so every deflator shares these contractors.
	     */
	    static HTTPContractor dcontr=new HTTPContractor();
	    static PostContractor scontr=new PostContractor();
	    
	    private byte preferedMethod=RCodes.unknownContractor;
	    static boolean deflateInit=false;
	    
	    Deflate JZDeflator=null;
	    public ZStream zStream=null;
	    int err;
	    
	    /**
	     * Allocated at the first zlib call using that call's maxLength, then reused; a result that
	     * points into it is overwritten by the next compression.
	     */
	    byte[] output=null;
	    
	    public static byte actualZLIBVersion=RCodes.useJZLIB;
	    
	    /**
	     * Reports binary when at least 21 bytes are present and any of bytes 1 to 20 is below 6.
	     * Bytes are signed, so values 128 to 255 also count. Byte 0 is not checked.
	     */
	    public static boolean isBinary(byte[] source,int off)
	    {
	        if (off<21)
	            return false;
	        
	        for (int i=1;i<21;i++)
	            if (source[i]<6) return true;
	        
	        return false;
	    }
	    
	    public AsyncDeflator()
	    {
	        JZDeflator=new Deflate();
	        
	        zStream=new ZStream();
	        err=zStream.deflateInit(JZlib.Z_BEST_COMPRESSION,JZDeflator,0,false);
	    }

	    protected void finalize()throws Throwable
	    {
	        dispose();
	    }
	    
	    /**
	     * Ends the zlib stream once; later calls only clear fields. The instance must not compress
	     * after this.
	     */
	    public void dispose()
	    {
	        if (JZDeflator!=null)
	            err=zStream.deflateEnd();
	        JZDeflator=null;
	        output=null;
	        zStream=null;
	    }
	    
	    /**
	     * Compresses source_len bytes into target starting at index 1, leaving index 0 for the
	     * tag. Returns the compressed length without the tag, or 0 when deflate cannot finish in
	     * target's space or the result is not shorter. Example: 1000 bytes compressing to 300
	     * returns 300, and the caller reports 301 bytes.
	     */
	    protected long doJZlib(byte[] output,int source_len,byte[] target)
        {
	        if (!deflateInit)
	        {
	            err=zStream.deflateInit(JZlib.Z_BEST_COMPRESSION,JZDeflator,0,false);
	            deflateInit=true;
	        }
	        
	        // Resetting first makes each buffer a complete, independent stream ended by Z_FINISH.
	        JZDeflator.deflateReset(zStream,0);
	        
	        // The output size is measured as the growth of total_out during this call.
	        long ptr=zStream.total_out;
			
			zStream.next_in=output;
			zStream.next_in_index=0;
			
			zStream.next_out=target;
			zStream.next_out_index=1;
			
			zStream.avail_in=source_len;
			zStream.avail_out=target.length-1;

			err=zStream.deflate(JZlib.Z_FINISH);

			// Any other status, such as running out of output space, drops the compressed form.
			if (err!=JZlib.Z_STREAM_END) return 0;

			long cmemsize=zStream.total_out-ptr;

			if (cmemsize<source_len)
			{
				target[0]=actualZLIBVersion;
				return cmemsize;
			}
			
			return 0;
        }
	    
	    /**
	     * Methods useHTTPContractor and useSMTPPOP3Contractor try one dictionary contractor, and
	     * unknownContractor tries both and keeps the shorter result. Every path then ends in the
	     * useJZLIB zlib step. Binary input skips the dictionary step.
	     */
	    private ArrayResult doProcess(PoolableArray source,int method,int maxLength)
	    {
	        switch (method)
	        {
	            case RCodes.useHTTPContractor:
	                if (isBinary(source.data,source.length))
	                    return doProcess(source,actualZLIBVersion,maxLength);
	                
	                // Offset 1 reserves byte 0 for the tag. The contracted form is kept only when
	                // strictly shorter.
	                PoolableArray temp = dcontr.contract(source.data,source.length,1);
	                if (temp!=null && temp.length<source.length)
	                {
	                    temp.data[0]=RCodes.useHTTPContractor;
	                    source.data = null;
	                    source=null;
	                    return doProcess(temp,actualZLIBVersion,maxLength);
	                }
	                else
	                    return doProcess(source,actualZLIBVersion,maxLength);
	                
	            case RCodes.useSMTPPOP3Contractor:
	                if (isBinary(source.data,source.length))
	                    return doProcess(source,actualZLIBVersion,maxLength);
	                
	                PoolableArray ttemp = scontr.contract(source.data,source.length,1);
	                if (ttemp!=null && ttemp.length<source.length)
	                {
	                    ttemp.data[0]=RCodes.useSMTPPOP3Contractor;
	                    source.data = null;
	                    source=null;
	                    return doProcess(ttemp,actualZLIBVersion,maxLength);
	                }
	                else
	                    return doProcess(source,actualZLIBVersion,maxLength);
	                
	            case RCodes.unknownContractor:
	                if (isBinary(source.data,source.length))
	                    return doProcess(source,actualZLIBVersion,maxLength);

	                PoolableArray temp1 = dcontr.contract(source.data,source.length,1);
	                PoolableArray temp2 = scontr.contract(source.data,source.length,1);
	                
	                // A null result counts as Integer.MAX_VALUE and never wins. Example: source
	                // 200, HTTP 150, SMTP 170 keeps HTTP. Here a contracted form equal in length
	                // to the source is still accepted.
	                int cmpSize1 = (temp1!=null?temp1.length:Integer.MAX_VALUE);
	                int cmpSize2 = (temp2!=null?temp2.length:Integer.MAX_VALUE);
	                
	                if (cmpSize1<cmpSize2)
	                {
	                    if (cmpSize1<=source.length)
	                    {
	                        // The winner becomes preferedMethod, so later process calls try only
	                        // that contractor. A tie picks HTTP without fixing the preference.
	                        preferedMethod = RCodes.useHTTPContractor;
	                        temp1.data[0] = preferedMethod;
	                        source.data=null;
	                        source=null;
	                        return doProcess(temp1,actualZLIBVersion,maxLength);
	                    }
	                    return doProcess(source,actualZLIBVersion,maxLength);
	                }
	                else if (cmpSize1>cmpSize2)
	                {
	                    if (cmpSize2<=source.length)
	                    {
	                        preferedMethod = RCodes.useSMTPPOP3Contractor;
	                        temp2.data[0] = preferedMethod;
	                        source.data=null;
	                        source=null;
	                        return doProcess(temp2,actualZLIBVersion,maxLength);
	                    }
	                    return doProcess(source,actualZLIBVersion,maxLength);
	                }
	                else
	                {
	                    if (cmpSize1<=source.length)
	                    {
	                        temp1.data[0] = RCodes.useHTTPContractor;
	                        source.data=null;
	                        source=null;
	                        return doProcess(temp1,actualZLIBVersion,maxLength);
	                    }
	                    return doProcess(source,actualZLIBVersion,maxLength);
	                }
	                
	            case RCodes.useJZLIB:
	                ArrayResult res=null;

	                // Inputs under 100 bytes skip zlib and come back as given, from offset 0.
	                if (source.length<100)
	                {
	                    res=new ArrayResult(source.data,0,source.length);
	                    return res;
	                }

	                // On mobile builds, compression is skipped when RCodes reports too little
	                // memory.
	                if (RCodes.MOBILE && !RCodes.canContinueWithMemory())
	                {
	                    res=new ArrayResult(source.data,0,source.length);
	                    return res;
	                }
	                
	                if (output==null)
	                	output=new byte[maxLength];
	                
	                long len=doJZlib(source.data,source.length,output);
			
	                if (len!=0)
	                {
	                    source.data=null;
	                    source=null;
	                    
	                    // len+1 covers the tag byte plus the compressed bytes.
	                    res=new ArrayResult(output,0,(int)(len+1));
	                }
	                else
	                    res=new ArrayResult(source.data,0,source.length);
	                return res;
		            default:
	            	    // An unknown method value yields null.
	            	    return null;
	        }
	    }

	    /**
	     * preferedMethod starts at unknownContractor, so the first calls try both contractors.
	     */
	    public ArrayResult process(PoolableArray source,int maxLength)
	    {
	        return doProcess(source,preferedMethod,maxLength);
	    }

        public void setPreferedMethod(int method)
        {
            // The cast fits the one-byte tags; values outside the byte range wrap.
            this.preferedMethod=(byte)method;
        }
	}
