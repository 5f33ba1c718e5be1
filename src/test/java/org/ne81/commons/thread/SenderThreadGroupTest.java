/*
 * Tests SenderThreadGroup with concurrent listeners. One test counts how often each of 500
 * messages reaches four workers. The other blocks the only worker and expects later messages to be
 * handled anyway.
 */
package org.ne81.commons.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SenderThreadGroupTest {

	@Test
	public void everyMessageIsProcessedExactlyOnce() throws Exception {
		final Map<Integer, AtomicInteger> counts = new ConcurrentHashMap<Integer, AtomicInteger>();
		final CountDownLatch done = new CountDownLatch(500);
		SenderThreadGroup<Integer> group = new SenderThreadGroup<Integer>(4, new SenderThreadProcessListener<Integer>() {
			public void process(Integer e) {
				// putIfAbsent keeps one counter per message even when workers race.
				counts.putIfAbsent(e, new AtomicInteger());
				counts.get(e).incrementAndGet();
				done.countDown();
			}
		});
		for (int i = 0; i < 500; i++)
			group.put(i);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Waits a little after the latch, so a duplicate delivery arriving late would still show
		// in the counts.
		Thread.sleep(200);
		assertEquals(500, counts.size());
		for (AtomicInteger count : counts.values())
			assertEquals(1, count.get());
	}

	@Test
	public void stuckWorkerIsReplaced() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch others = new CountDownLatch(2);
		SenderThreadGroup<String> group = new SenderThreadGroup<String>(1, new SenderThreadProcessListener<String>() {
			public void process(String e) {
				try {
					if (e.equals("stuck"))
						release.await(60, TimeUnit.SECONDS);
					else
						others.countDown();
				} catch (InterruptedException ex) {
				}
			}
		});
		group.put("stuck");
		// Gives the single worker time to take the stuck message before the others are queued.
		Thread.sleep(500);
		group.put("a");
		group.put("b");
		// Allowing 40 seconds, less than the 60-second block, means a and b must be handled by a
		// thread other than the blocked one.
		assertTrue(others.await(40, TimeUnit.SECONDS));
		assertEquals(1, release.getCount());
		// Frees the blocked listener so its thread does not linger after the test.
		release.countDown();
	}
}
