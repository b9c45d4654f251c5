package pool;

/*
 * This class manages a fixed set of Poolable objects
 * Threads requesting Poolable objects are wait()ed if there are no available objects
 */
 
public class Pool {
	protected int poolSize;
	public Poolable pool[];
	Class elementClass = null;		// Class Object implementing the "Poolable" interface
	/**
	 * Invariant: numAvailable equals the number of true entries; valid() checks it.
	 */
	private boolean PAT[];									// true if available, false otherwise
	protected int numAvailable = 0;
	private int nextProbable = 0;
	private long timeOut = 10000;							// in ms
	/**
	 * In this mode no arrays are built and evoke returns a fresh instance on every call.
	 */
	public static boolean noMM = false; 					// No-Memory-Mode
	private int minAvail;									// for statistics
	private long minAvailTime = 0;
	
	public Pool(Class cls, int size) {
		init(cls, size);
	}
	
	public synchronized boolean valid() {
		int tally = 0;
		for(int i=0; i<poolSize; i++)
			if(PAT[i])	tally++;
		if(tally == numAvailable)	return true;
		else	return false;
	}
	
	public synchronized Poolable evoke() throws InterruptedException {	// evoke a resource
		if(noMM) {
				try { 
					return (Poolable) elementClass.newInstance();
				} catch(InstantiationException e) { 
					e.printStackTrace();
					System.exit(1); 
				} catch(IllegalAccessException e) {
					e.printStackTrace();
					System.exit(1); 
				} catch(Exception e) { 
					e.printStackTrace(); 
					System.out.println(e.getMessage());	
					System.exit(1);
				}
		}
		// Checks the last reclaimed slot first, then scans; after two waits of timeOut (about 20 s
		// in all) and a last scan returns null, which callers must handle.
		for(int attempt=0; attempt<=2; attempt++) {
			if(PAT[nextProbable]) {
				PAT[nextProbable] = false;
				numAvailable--;
				logMaxLoad();
				return pool[nextProbable];
			}
			for(int i=0; i<poolSize; i++) {
				if(PAT[i]) {
					PAT[i] = false;
					numAvailable--;
					logMaxLoad(); 
					return pool[i];
				}
			}
			// wait releases the monitor so reclaim can run; its notify wakes one waiter.
			if(attempt<2) wait(timeOut);
		}// end-for-attempt
		return null;
	}// evoke
	
	public synchronized void reclaim(int localID) {// reclaim back a resource
		if (localID == -1) return;
		PAT[localID] = true;
		numAvailable++;
		// The next evoke then takes this slot without scanning.
		nextProbable = localID;
		notify();
		// Busy neighbours of the freed slot are kicked so they resume.
		int consequent = localID - 1;	// the two neighbouring busy entries are kicked as well
		if (consequent >= 0) {
			if (!PAT[consequent]) pool[consequent].kick();
		}
		consequent = localID + 1;
		if (consequent < pool.length) {
			if (!PAT[consequent]) pool[consequent].kick();
		}
	}
	
	public synchronized boolean init(Class cls, int size) { // Indeed, create the pool
		poolSize = size;
		minAvail = size;
		elementClass = cls;
		if(noMM) {
			numAvailable = poolSize;
			return true;
		}
		pool = new Poolable[size];
		PAT = new boolean[size];
		for(int i=0; i<poolSize; i++) {
			try { 
				pool[i] = ((Poolable) elementClass.newInstance());
			} catch(InstantiationException e) { 
				e.printStackTrace();
				System.exit(1); 
			} catch(IllegalAccessException e) {
				e.printStackTrace();
				System.exit(1); 
			} catch(Exception e) { 
				e.printStackTrace(); 
				System.out.println(e.getMessage());	
				System.exit(1);
			}
			pool[i].reg4pool(i, this);
			PAT[i] = true;
		}
		numAvailable = poolSize;
		nextProbable = 0;
		return valid();
	}// init
	
	
	public int getNumAvail() { return numAvailable; }
	public int getNumTotal() { return poolSize; }
	public long getMaxLoadTime() { return minAvailTime; }
	/**
	 * With size 10 and minAvail 3 this gives a peak load of 7.
	 */
	public int getMaxLoad() { return poolSize - minAvail; }
	public int getLoad() { return poolSize - numAvailable; }
	private void logMaxLoad() {
		// Using <= keeps the latest time the minimum was reached.
		if(numAvailable <= minAvail) {
			minAvail =  numAvailable;
			minAvailTime =  System.currentTimeMillis();
		}
	}
	
	public String getInfo() {
		String str = "";
		for(int i=0; i<poolSize; i++) 
			str += ("[" + i + "]\t" + pool[i].getInfo()); 
		return str;
	}
	
	public synchronized boolean kick2Close() {
		for(int i=0; i<poolSize; i++) {
			if(!PAT[i]) {
				pool[i].kick2Close();		// sent signals to down resources with work
				Thread.yield();
			}
		}// end-for-i
		return valid();
	}// kick2Close
	
}// Pool
