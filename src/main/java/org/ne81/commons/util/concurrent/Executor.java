/*
 * Passes submitted strings to a listener on one background thread, with a LogAccessFile as a
 * durable queue. submit appends, the worker takes batches of up to batchSize through next(), hands
 * each to the listener and only then marks. A batch cut off by process exit is therefore read
 * again when the same log is reopened. thisThread is guarded by the instance monitor: start() sets
 * it, and it is cleared when the queue is found empty or reading fails.
 */
package org.ne81.commons.util.concurrent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ne81.commons.util.LogAccessFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步执行器：submit的参数写入日志文件logName，由后台线程按批读出交给listener，处理完再mark<br>
 * 进程结束时未处理的参数在下次打开同一logName时执行
 */
public class Executor implements Runnable {
	private final static Logger logger = LoggerFactory
			.getLogger(Executor.class);
	private ExecutorListener listener;
	private LogAccessFile laf;
	private long maxLength;
	private boolean daemon;
	private int batchSize;
	private Thread thisThread;

	/**
	 * @param listener 处理每批参数
	 * @param logName 日志文件名
	 * @param maxLength 全部处理完后日志文件超过该字节数时清空
	 * @param daemon 后台线程是否为守护线程
	 * @param batchSize 每批最多参数个数
	 */
	public Executor(ExecutorListener listener,String logName,long maxLength,boolean daemon,int batchSize) throws IOException {
		this.listener=listener;
		this.maxLength=maxLength;
		this.daemon=daemon;
		this.batchSize=batchSize;
		laf=new LogAccessFile(logName);
		// Lines left unread by an earlier run are processed at once.
		if(laf.ready()) start();
	}
	/**
	 * 参数写入日志后立即返回，后台线程已退出时重新启动
	 */
	public void submit(String param) throws IOException {
		laf.writeAsJson(param);
		// Writing before start matters. next() and start() share the monitor, so either the
		// worker's next() still sees the new line, or it has already cleared thisThread and
		// start() launches a new worker.
		start();
	}
	private synchronized void start() {
		if(thisThread==null) {
			thisThread=new Thread(this);
			thisThread.setDaemon(daemon);
			thisThread.start();
		}
	}
	/**
	 * 取下一批，没有未读的参数时线程退出
	 */
	private synchronized List<String> next() throws IOException {
		List<String> list=new ArrayList<String>();
		while(list.size()<batchSize && laf.ready())
			list.add(laf.readLineFromJson(String.class));
		if(list.isEmpty()) {
			laf.clear(maxLength);
			// Clearing inside the same lock as the emptiness check is what lets a later start()
			// see that the worker has stopped.
			thisThread=null;
		}
		return list;
	}
	public void run() {
		try {
			List<String> list;
			while(!(list=next()).isEmpty()) {
				listener.call(list);
				laf.mark();
			}
		} catch(IOException e) {
			logger.error(e.toString());
			// Clearing the thread after a read failure lets the next submit start a fresh worker.
			synchronized(this) {
				thisThread=null;
			}
		}
	}
}
