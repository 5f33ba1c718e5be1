/*
 * Runs a fixed set of SenderThreadAdpater workers on one MessageQueue under a supervisor thread
 * that put starts lazily. Every 100 ms the supervisor stops any worker busy longer than 30 s and
 * starts any worker not running. Every 10 s it logs each worker's IdelCalculator. Once 3 s pass
 * with the queue empty and no worker mid-message, it clears thisThread, leaves its loop and stops
 * all workers. The next put then starts a fresh supervisor.
 */
package org.ne81.commons.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenderThreadGroup<E> implements Runnable {
	private final static Logger logger = LoggerFactory
			.getLogger(SenderThreadGroup.class);
	protected SenderThreadAdpater<?>[] senderThreads;
	protected MessageQueue<E> messageQueue;
	private long timeout;
	private Thread thisThread;
	private Object lock = new Object();
	private long runtime = System.currentTimeMillis();

	public SenderThreadGroup(int threadCount,
			SenderThreadProcessListener<E> listener) {
		this(threadCount, listener, new SimpleMessageQueue<E>());
	}

	public SenderThreadGroup(int threadCount,
			SenderThreadProcessListener<E> listener, MessageQueue<E> messageQueue) {
		this.messageQueue = messageQueue;
		senderThreads = new SenderThreadAdpater[threadCount];
		for (int i = 0; i < threadCount; i++) {
			senderThreads[i] = new SenderThreadAdpater<E>(messageQueue,
					listener);

		}
		timeout = 1000 * 30;
	}

	public void put(E e) {
		// Holding lock keeps this from interleaving with the supervisor's shutdown check. A put
		// either starts a new supervisor or refreshes runtime, which delays the next shutdown
		// check.
		synchronized (lock) {
			if (thisThread == null) {
				thisThread = new Thread(this);
				thisThread.start();
			}
			messageQueue.put(e);
			runtime = System.currentTimeMillis();
		}
	}

	public int size() {
		return messageQueue.size();
	}

	public void run() {
		try {
			for (int i = 0; senderThreads != null && i < senderThreads.length; i++)
				senderThreads[i].start();
			long start = System.currentTimeMillis();
			while (Thread.currentThread() == thisThread) {
				boolean running = false;
				for (int i = 0; i < senderThreads.length; i++) {
					// For example, a worker on one message for 31000 ms exceeds the 30000 ms
					// timeout. It is stopped, and the next check starts a new thread for it, while
					// the old thread finishes its listener call.
					if (senderThreads[i].getRuntime() > timeout) {
						logger.error(" 发送线程[" + i + "]" + timeout / 1000
								+ "超时重启");
						senderThreads[i].stop();
					}
					if (!senderThreads[i].isRunning())
						senderThreads[i].start();
					// running becomes true if any worker is currently processing a message.
					if (!running && senderThreads[i].getRuntime() > 0)
						running = true;
				}
				synchronized (lock) {
					// The 3 s idle window counts from the last put or the last check that found
					// work, so steady traffic keeps the supervisor alive.
					if ((System.currentTimeMillis() - runtime) > 3000) {
						if (messageQueue.size() == 0 && !running)
							thisThread = null;
						else
							runtime = System.currentTimeMillis();
					}
				}
				if (System.currentTimeMillis() - start > 10000) {
					for (int i = 0; i < senderThreads.length; i++)
						logger.debug(senderThreads[i].getIdelCalculator()
								.toString());
					start = System.currentTimeMillis();
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString());
			ex.printStackTrace();
		}
		logger.debug("退出");
		for (int i = 0; senderThreads != null && i < senderThreads.length; i++)
			senderThreads[i].stop();
	}
}
