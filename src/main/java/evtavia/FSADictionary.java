/*
 * A trie of byte edges that finds the longest stored word at an offset. add walks from the root,
 * creating and sorting edges as needed, and marks the last node with the word's index.
 * lookupLongest follows the same edges over the input bytes and keeps the deepest index it meets.
 */
package evtavia;

public class FSADictionary implements Dictionary
	{
	    /**
	     * Trie node holding parallel edge-byte and child arrays, and the index of the word ending
	     * here or -1.
	     */
	    class Transition
	    {
	        public byte[] chars=new byte[0];
	        public Transition[] transitions=new Transition[0];
	        int index=-1;
	        
	        private byte bSwap;
	        private Transition tSwap=null;
	        
	        /**
	         * Relies on chars being sorted ascending as signed bytes, so it stops at the first
	         * larger byte.
	         */
	        public Transition getNext(byte ch)
	        {
	            for (int i=0;i<chars.length;i++)
	            {
	                if (chars[i]>ch)
	                    return null;
	                if (chars[i]==ch)
	                    return transitions[i];
	            }
	            return null;
	        }
	        
	        /**
	         * Bubble sort that keeps chars and transitions paired.
	         */
	        public void sort()
	        {
	            boolean change=true;
	            int passes=0;
	            while(change)
	            {
	                change=false;
	                for(int i=0;i<chars.length-1;i++)
	                {
	                    if (chars[i]>chars[i+1])
	                    {
	                        change = true;
	                        
	                        bSwap = chars[i];
	                        tSwap = transitions[i];
	                        
	                        chars[i] = chars[i+1];
	                        transitions[i] = transitions[i+1];
	                        
	                        chars[i+1] = bSwap;
	                        transitions[i+1] = tSwap;
	                    }
	                }
	                passes++;
	            }
	        }
	    }
	    
	    private Transition firstTransition=null;

    public FSADictionary(String header,String[] data)
    {
        // Indexes must fit a non-negative byte in contracted data, so more than 126 words ends the
        // process.
        if (data.length>(Byte.MAX_VALUE-1))
        {
            System.out.println("indexing error");
            System.exit(1);
        }
        
        firstTransition=new Transition();
        
	    for (int i=0;i<data.length;i++)
	        add(data[i],i);
    }
    
    public FSADictionary()
    {
        firstTransition=new Transition();
    }
    
    public void add(String word,int index)
    {
        Transition current=firstTransition;
        for (int i=0;i<word.length();i++)
        {
            // Keeps only the low 8 bits of each char.
            byte ch=(byte)word.charAt(i);
            Transition next=null;
            
            for(int j=0;j<current.chars.length;j++)
                if (current.chars[j]==ch)
                {
                    next = current.transitions[j];
                    break;
                }
            // A new edge is appended to both arrays and then sorted into place.
            if (next==null)
            {
                {   //chars rebuild
	                byte[] nchars=new byte[current.chars.length+1];
	                System.arraycopy(current.chars,0,nchars,0,current.chars.length);
	                current.chars=nchars;
	                
	                current.chars[current.chars.length-1]=ch;
                }
                {   //transitions rebuild
	                Transition[] ntransitions=new Transition[current.transitions.length+1];
	                System.arraycopy(current.transitions,0,ntransitions,0,current.transitions.length);
	                current.transitions=ntransitions;
	                
	                current.transitions[current.transitions.length-1]=new Transition();
	                next=current.transitions[current.transitions.length-1];
                }
                current.sort();
            }
            current=next;
        }
        // A second word ending at the same node ends the process.
        if (current.index!=-1)
        {
            System.out.println(getClass().getName()+" "+word+" collision....");
            System.exit(1);
        }
        current.index=index;
    }
    
    public byte[] lookup(int index)
    {
        return null;
    }
    
	//on search termination return last found index or -1
	public int lookupLongest(byte[]source,int off)
	{
	    // Example with GET as 0 and GET / as 3: on GET /x the walk records 0 after T and 3 after
	    // /, stops at x, and returns 3. The walk is bounded only by the array length.
	    Transition current=firstTransition;
	    int index=-1;
	    for(int i=off;i<source.length;i++)
	    {
	        Transition transition=current.getNext(source[i]);
	        if (transition==null)
	            break;
	        
	        current=transition;
	        if (current.index!=-1)
	            index=current.index;
	    }
	    
	    return index;
	}
	
	public int getIndexScale()
	{
	    return 0;
	}
	}
