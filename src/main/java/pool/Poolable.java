package pool;

/*
 * Interface for objects managed by a Pool
 */
 
public interface Poolable {
	/**
	 * The id is the slot index that Pool.reclaim expects back.
	 */
	public void reg4pool(int id, Pool pool);   // inserted by the supervisor Pool after its creation
	public int getPoolID();							// ID assigned by the owner pool
	public String getInfo();						// statistics, etc. info
	public void kick();								// to resume from busy working line
	public void kick2Close();						// to shutdown
		
}// Poolable
