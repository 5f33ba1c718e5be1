/*
 * Worker that polls a shared MessageQueue on its own thread and passes each message to a
 * SenderThreadProcessListener, timing each call with an IdelCalculator. The loop runs only while
 * thisThread still refers to the running thread. So stop() or a later start() makes the old loop
 * exit after its current iteration, but it does not interrupt a listener call in progress.
 * getRuntime gives how long the current message has been in process, or 0 when idle, which
 * SenderThreadGroup uses to spot hung workers.
 */
package org.ne81.commons.thread;

import org.ne81.commons.util.IdelCalculator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenderThreadAdpater<E> implements SenderThread<E> {
	private final Logger logger=LoggerFactory.getLogger(SenderThreadAdpater.class);
	/**
	 * volatile so the running loop sees stop() or a newer thread as soon as it is set.
	 */
	protected volatile Thread thisThread = null;
	private long runtime;
	public MessageQueue<E> messageQueue;
	private boolean processing = false;
	private E currentMessage;
	private SenderThreadProcessListener<E> listener;
	private IdelCalculator idel=new IdelCalculator();
	
	/**
	 * 初始化发送线程
	 */
	public SenderThreadAdpater(MessageQueue<E> messageQueue,SenderThreadProcessListener<E> listener) {
		this.messageQueue = messageQueue;
		this.listener=listener;
		runtime = System.currentTimeMillis();
	}


	/**
	 * 开始线程，每次调用都创建并启动一个新线程
	 */
	public void start() {
		thisThread = new Thread(this);
		thisThread.start();
	}

	/**
	 * 停止线程
	 */
	public void stop() {
		// Setting processing to false makes getRuntime return 0 at once, even if a listener call
		// is still running.
		thisThread = null;
		processing = false;
	}

	/**
	 * 循环从队列取消息交给listener处理，队列为空时休眠50毫秒
	 */
	public void run() {
		while (thisThread == Thread.currentThread()) {
			// Stamped before each fetch, so getRuntime measures from just before the current
			// message was taken.
			runtime = System.currentTimeMillis();
			E message = messageQueue.get();
			if (message != null) {
				processing = true;
				currentMessage = message;
				idel.start();
				listener.process(message);
				idel.end();
				currentMessage = null;
				processing = false;
			} else {
				try {
					// When the queue is empty, polling backs off 50 ms between gets.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					logger.error(e.toString());
				}
			}
		}
		logger.debug(getClass().getName()+"线程已退出");
	}

	/**
	 * 判断线程有没有在运行
	 * 
	 * @return 如果线程在运行，返回true,否则返回false
	 */
	public boolean isRunning() {
		if (thisThread != null)
			return true;
		return false;
	}

	public E getCurrentMessage() {		
		return currentMessage;
	}

	public long getRuntime() {
		if (processing)
			return System.currentTimeMillis() - runtime;
		else
			return 0;
	}


	public IdelCalculator getIdelCalculator() {
		return idel;
	}
}
