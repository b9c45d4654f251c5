/*
 * Pairs a trie and a plain table built from one HTTP word list, so indexes agree.
 */
package evtavia;

public class HTTPContractor extends DictionaryBasedContractor
{
    public static SimpleArrayDictionary plain=new SimpleArrayDictionary("http",HTTPLexicon.data);
    public static FSADictionary fsa=new FSADictionary("http",HTTPLexicon.data);
    
    public HTTPContractor()
    {
        lexiconFSA=fsa;
        lexiconPlain=plain;
    }
}
