/*
 * Contract for a restartable worker that reports its current message and busy time.
 */
package org.ne81.commons.thread;

public interface SenderThread<E> extends Runnable {
	void start();
	void stop();
	boolean isRunning(); 
	E getCurrentMessage();
	long getRuntime();
}
