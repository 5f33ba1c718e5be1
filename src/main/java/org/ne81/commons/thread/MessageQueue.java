/*
 * Contract for queues polled by sender threads, where get returns null when empty.
 */
package org.ne81.commons.thread;

public interface MessageQueue<E> {
	void put(E message);
	/**
	 * 获得头
	 * @return 头,如果为空，队列为空,否则队列不为空
	 */
	E get();
	void remove(E message);
	int size();
}
