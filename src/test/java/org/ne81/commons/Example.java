/*
 * Shows two background mechanisms. SqlPool.put queues inserts that run later, so main polls the
 * row count. A two-thread SenderThreadGroup hands messages to a listener while a latch counts the
 * three messages processed.
 */
package org.ne81.commons;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.ne81.commons.db.SqlPool;
import org.ne81.commons.thread.SenderThreadGroup;
import org.ne81.commons.thread.SenderThreadProcessListener;

/**
 * 例子：SqlPool在后台执行插入语句，SenderThreadGroup的线程处理消息
 */
public class Example {
	public static void main(String[] args) throws Exception {
		SqlPool pool=new SqlPool("example.properties","target/example-sql.log");
		pool.sqlUpdate("create table person(id int, name varchar(20))");
		for(int i=1;i<=3;i++)
			pool.put("insert into person values("+i+",'张三"+i+"')");
		// Polls up to 100 times at 100 ms, about 10 seconds, until all three queued inserts have
		// run.
		for(int i=0;i<100 && pool.sqlQuery("select count(*) from person")<3;i++)
			Thread.sleep(100);
		System.out.println("person rows: "+pool.sqlQuery("select count(*) from person"));

		final CountDownLatch done=new CountDownLatch(3);
		SenderThreadGroup<String> group=new SenderThreadGroup<String>(2,new SenderThreadProcessListener<String>() {
			public void process(String message) {
				System.out.println("processed: "+message);
				done.countDown();
			}
		});
		for(int i=1;i<=3;i++)
			group.put("消息"+i);
		// Waits at most 10 seconds, so the example ends even if a message is never processed.
		done.await(10,TimeUnit.SECONDS);
	}
}
