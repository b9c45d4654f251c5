/*
 * Common shape of the encoder and decoder: process, method choice, release.
 */
package evtavia;

import lib.ArrayResult;

public interface Contractor
{
    public ArrayResult process(PoolableArray source,int maxLength);
    public void setPreferedMethod(int method);
    public void dispose();
}
