package pool;

import static org.junit.jupiter.api.Assertions.assertSame;

import client.ClientSideTunnel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The pool that hands out the tunnels, as GenericTunnelDispatcher makes it.
 */
@Timeout(60)
class PoolTest {
	static void waitUntilWaiting(Thread t) throws InterruptedException {
		while (t.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
	}

	@Test
	void aSlotFreedDuringTheSecondWaitIsHandedOut() throws Exception {
		Pool pool = new Pool(ClientSideTunnel.class, 1);
		Poolable busy = pool.evoke();
		Poolable[] got = new Poolable[1];
		Thread waiter = new Thread(() -> {
			try {
				got[0] = pool.evoke();
			} catch (InterruptedException e) {
			}
		});
		waiter.start();
		waitUntilWaiting(waiter);
		// the first wait ends with the slot still taken, as when another thread took it first
		synchronized (pool) {
			pool.notifyAll();
		}
		Thread.sleep(50);
		waitUntilWaiting(waiter);
		pool.reclaim(busy.getPoolID());
		waiter.join();
		assertSame(busy, got[0]);
	}
}
