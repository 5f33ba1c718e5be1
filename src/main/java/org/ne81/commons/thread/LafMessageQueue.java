/*
 * MessageQueue kept in a LogAccessFile. put appends the message as JSON, and get reads the next
 * JSON line as clazz only when the file is ready, then marks the position. remove does nothing and
 * size reports 0.
 */
package org.ne81.commons.thread;

import java.io.IOException;

import org.ne81.commons.util.LogAccessFile;

public class LafMessageQueue<E> implements MessageQueue<E> {
	LogAccessFile laf;
	Class<E> clazz;
	public LafMessageQueue(String logName,Class<E> clazz) throws IOException {
		laf=new LogAccessFile(logName);
		this.clazz=clazz;
	}
	public void put(E message) {
		try{
			laf.writeAsJson(message);
		}catch(IOException e){e.printStackTrace();}
	}

	public synchronized E get() {
		try{
			// null here means nothing is readable yet; an IOException also ends in null.
			if(!laf.ready()) return null;
			E e=laf.readLineFromJson(clazz);
			laf.mark();
			return e;
		}catch(IOException e){e.printStackTrace();}
		return null;
	}

	public void remove(E message) {
	}

	public int size() {
		return 0;
	}

}
