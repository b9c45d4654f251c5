/*
 * Encodes text as one byte per dictionary word and decodes it back, using lexiconFSA to match
 * words and lexiconPlain to get their bytes.
 */
package evtavia;

public abstract class DictionaryBasedContractor
	{
    public static final int uknownMaxLength=125;
    
    public Dictionary lexiconPlain;
    public Dictionary lexiconFSA;
    
	/**
	 * Known words become their non-negative index, and other bytes form runs written as a negative
	 * length byte followed by the raw bytes. Example: two unknown bytes then word 5 give -2, b, b,
	 * 5. A non-zero off adds a placeholder byte for the tag. Returns null when any add fails.
	 */
	public PoolableArray contract(byte[] source,int length,int off)
	{
	    PoolableArray array=new PoolableArray(length);
	    if (off!=0)
	        array.add((byte)0);
	    
        int k=0;
	    
	    int unknownstart=-1;
	    int unknownbuffsize=0;
	    
	    while(k<length)
        {
	        int index=lexiconFSA.lookupLongest(source,k);
	        // A word running past length would take in bytes that are not part of the message.
	        if (index!=-1 && k+lexiconPlain.lookup(index).length>length)
	            index=-1;
	        if (index!=-1)
	        {
		        if (unknownbuffsize!=0)
		        {
		            if (!array.add((byte)(-1 * unknownbuffsize)))
		                return null;
		            if (!array.add(source,unknownstart,unknownbuffsize))
		                return null;
		            unknownbuffsize=0;
		        }
		        if (!array.add((byte)index))
		            return null;
		        k+=lexiconPlain.lookup(index).length;
	        }
	        else
	        {
		        if (unknownbuffsize==0)
		            unknownstart=k;
		        // A run longer than 125 bytes is written without advancing k, so a run holds at
		        // most 126 bytes and -126 still fits in a byte.
		        if (unknownbuffsize>uknownMaxLength)
		        {
	                if (!array.add((byte)(-1 * unknownbuffsize)))
	                    return null;
	                if (!array.add(source,unknownstart,unknownbuffsize))
	                    return null;
	                unknownbuffsize=0;
		        }
		        else
		        {
			        unknownbuffsize++;
				    k++;
		        }
	        }
        }
	    if (unknownbuffsize!=0)
	    {
            if (!array.add((byte)(-1 * unknownbuffsize)))
                return null;
            if (!array.add(source,unknownstart,unknownbuffsize))
                return null;
	    }
        return array;
	}
	
	/**
	 * Reverses contract over source[off..maxindex) and returns null on an unknown index, a run
	 * longer than the remaining bytes, or a failed add.
	 */
	public PoolableArray extractBytes(byte[]source,int off,int maxindex,int maxarraylen)
	{
	    PoolableArray array=new PoolableArray(maxarraylen);
	    for (int i=off;i<maxindex;i++)
	    {
	        if (source[i]>=0)
	        {
	            byte[] word=lexiconPlain.lookup(source[i]);
	            if (word==null)
	                return null;
	            if (!array.add(word,0,word.length))
	                return null;
	        }
            else
            {
                int len=-1 * source[i];
                if (len>maxindex-(i+1))
                    return null;
                if ( !array.add(source,i+1,len) )
                    return null;
                i+=len;
            }
	    }
        return array;
	}
	
	}
