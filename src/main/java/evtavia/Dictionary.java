/*
 * Word table: index to word bytes, plus longest match at an offset.
 */
package evtavia;

public interface Dictionary
{
    public void   add(String ch,int index);
    public byte[] lookup(int index);
    
    //extension
    public int lookupLongest(byte[] source,int off);
    public int getIndexScale();
}
