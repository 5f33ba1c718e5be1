/*
 * Callback that a sender thread invokes once per message taken from the queue.
 */
package org.ne81.commons.thread;

public interface SenderThreadProcessListener<E> {
	void process(E e);
}
