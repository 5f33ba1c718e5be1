/*
 * In-memory FIFO queue on an ArrayList: put appends, get removes the head or returns null when
 * empty, and remove deletes the first equal element.
 */
package org.ne81.commons.thread;

import java.util.ArrayList;
import java.util.List;

public class SimpleMessageQueue<E> implements MessageQueue<E> {
	private List<E> list=new ArrayList<E>();
	public synchronized void put(E message) {
		list.add(message);
	}
	public synchronized E get() {
		if(!list.isEmpty()) try{
			return list.remove(0);
		}catch(Exception e){}
		return null;
	}

	public synchronized void remove(E message) {
		list.remove(message);
	}
	public int size() {
		return list.size();
	}
}
