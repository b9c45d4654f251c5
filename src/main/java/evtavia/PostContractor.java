package evtavia;

public class PostContractor extends DictionaryBasedContractor
{
    	public static int version = 0x100;
	    /**
	     * Both dictionaries are built once, when the class loads, and are shared by every
	     * instance.
	     */
	    public static SimpleArrayDictionary plain = new SimpleArrayDictionary("smtppop3", PostLexicon.data);
	    public static FSADictionary fsa = new FSADictionary("smtppop3", PostLexicon.data);	    

	    /**
	     * Creates a contractor instance that can contract SMTP POP3 stream.<br>
	     * Uses the shared dictionaries built from PostLexicon.data.
	     */
	    public PostContractor()
	    {
	    	lexiconFSA = fsa;
	    	lexiconPlain = plain;
	    }
};
