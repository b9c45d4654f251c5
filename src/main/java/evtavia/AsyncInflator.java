/*
 * Decodes what AsyncDeflator produced: byte 0 selects the step, and process undoes one step and
 * calls itself on the result until it reaches an uncompressed or redirect tag. Inflated zlib data
 * starts with a tag again, so zlib over a contracted form decodes in two rounds.
 */
package evtavia;

import com.jcraft.jzlib.JZlib;

import jzlib.Inflate;
import jzlib.ZStream;

import lib.ArrayResult;
import lib.RCodes;

/**
 * Receiver data decoder.
 */
public class AsyncInflator implements Contractor
	{
	    static HTTPContractor httpContractor=new HTTPContractor();
	    static PostContractor smtppop3Contr=new PostContractor();

	    Inflate JZInflator=null;
	    ZStream zStream=null;
	    int err;
	    
	    /**
	     * Allocated at first use with that call's maxLength and reused, so a result pointing into
	     * it is valid only until the next call.
	     */
	    byte[] result=null;
	    
	    static boolean inflateInit=false;
	    
	    public AsyncInflator()
	    {
	        JZInflator=new Inflate();
	        zStream=new ZStream();
	        err=zStream.inflateInit(JZInflator);
	        if(err!=JZlib.Z_OK)
	        {
	            // A failed init ends the whole process.
	            System.out.println("TInflator init failed...");
	            System.exit(1);
	        }
	    }

	    /**
	     * Inflates bytes 1 to length-1 into result in a single inflate call; Z_STREAM_END comes
	     * back only when the whole stream fits in the buffer.
	     */
	    int doJZlib(PoolableArray obj)
	    {
	        if (!inflateInit)
	        {
	            err=zStream.inflateInit(JZInflator);
	            if(err!=JZlib.Z_OK)
	            {
	                System.out.println("TInflator init failed...");
	                System.exit(1);
	            }
	            inflateInit=true;
	        }

	        zStream.next_in=obj.data;
	        zStream.next_in_index=1;
	        zStream.next_out=result;
	        zStream.next_out_index=0;
	        zStream.avail_in=obj.length-1;
	        zStream.avail_out=result.length;
	        err=JZInflator.inflateReset(zStream);
	        if(err!=JZlib.Z_OK)
                return err;

	        return zStream.inflate(JZlib.Z_NO_FLUSH);
	    }
	        
	    /**
	     * Process input.
	     * @param src input array, first byte selects the decoding method
	     * @return result (array, offset and length)
	     */
	    public ArrayResult process(PoolableArray src,int maxLength)
	    {   
	        // Null or empty input, an unknown tag, a failed word expansion and incomplete
	        // inflation all give null. A null from extractBytes comes back through the recursive
	        // call's first check.
	        if (src==null)
	            return null;

	        if (src.length==0)
		        return null;

	        ArrayResult ret=null;
	        switch(src.data[0])
	        {
	            case RCodes.useHTTPContractor:
	            	PoolableArray newDataObj=
	            		httpContractor.extractBytes(src.data,1,src.length,maxLength);
	            	src.data = null;
	            	src=null;
	            	ret=process(newDataObj,maxLength);
	                break;
	            case RCodes.useSMTPPOP3Contractor:
	            	PoolableArray newDataObj2=
	            		smtppop3Contr.extractBytes(src.data,1,src.length,maxLength);
	            	src.data = null;
	            	src=null;
	            	ret=process(newDataObj2,maxLength);
	                break;
	            case RCodes.useJZLIB:
	                if (this.result==null)
	                	this.result=new byte[maxLength];
	                
	                err=doJZlib(src);
	                if (err==JZlib.Z_STREAM_END)
	                {
                		src.data = null;
                		src=null;
	                	ret=process(new PoolableArray(this.result,(int)zStream.total_out),maxLength);
	                }
	                else
	                {
	                    return null;
	                }
	                break;
	            case RCodes.redirect:    
	            case RCodes.uncompressed:
	                // Drops the tag byte; for example, a 5-byte array gives offset 1 and length 4.
	                ret=new ArrayResult(src.data,1,src.length-1);
	                break;
	            default:
	            	return null;
	        }
	        return ret;
	    }
	    
	    public void dispose()
	    {
	        if (zStream!=null)
	            err=zStream.inflateEnd();

	        JZInflator=null;
	        zStream=null;
	        result=null;
	    }
	    
        protected void finalize()throws Throwable
	    {
            dispose();
	    }
        public void setPreferedMethod(int method){}
	}
