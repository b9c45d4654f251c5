package evtavia;

/** Dictionary that keeps the lexicon as a plain array of byte arrays.<br>
 * No path compression is done, so it is handy for small mappings.<br>
 * Note that <code>net</code> byte array list is publicly accessible.
 * @see FSADictionary
*/
public class SimpleArrayDictionary implements Dictionary 
{
        /** just lexicon in a form of vector of byte arrays; accessing so thru <code>lookup(int index)</code> interface.
         */
	public byte[][] net;
	
	public int version = -1;
	
	/** name of the lexicon, not used otherwise*/
	public String name = null;
	
        /**Searches the lexicon for the first entry matching the supplied byte array at the given position
         * @param value byte array 
         * @param start start position in byte array
         * @return int index of the match found in lexicon vector, -1 if no match exist*/
        public int lookupLongest(byte[] value, int start)
        {
            // Despite its name, this returns the first entry in array order that matches at start,
            // not the longest one, so the order of the lexicon decides the result.
            for(int i=0; i<net.length; i++)
            {
                for(int j=0, k = start; ; j++, k++)
                {
                    // All bytes of the entry matched, so this entry wins.
                    if(j == net[i].length) return i;
                    // Running past the end of value rejects this entry, so no byte past
                    // value.length is read.
                    if(k >= value.length) break;
                    if(net[i][j] != value[k]) break;
                }
            }
            return -1;
        }
        
	/**
	 * <code>net</code> object will be build on fly from the supplied array
	 * @param passedName name of the lexicon
	 * @param lexAsInStrArray lexicon as a String[] (not in compressed FSA form)
	 */
	public SimpleArrayDictionary(String passedName, String[] lexAsInStrArray)
	{
		name = passedName;
		net = new byte[lexAsInStrArray.length][];
		// getBytes() uses the platform default charset.
		for(int i=0; i<lexAsInStrArray.length; i++) net[i] = lexAsInStrArray[i].getBytes();; 
	}

	/**
	 * This method is interface override, but is not meaningful in this context so is just ignored.
	 * @param lexword lexicon string 
	 * @param num number index assigned to lexicon string
	 */
	public void add(String lexword, int num)
	{	
		// The lexicon is fixed once the constructor has run.
		return;
	}

	public byte[] lookup(int index)
	{
		// An index out of range gives null rather than an exception.
		if(index < 0) return null;
		if(index >= net.length) return null;
		return net[index];
	}

	/**
	 * Returns the index scale of the dictionary
	 * @return int number of entries in the lexicon
	 */
	public int getIndexScale()
	{	
		return net.length;
	}
}
