/*
 * Tests Executor with a listener that records each batch. received() polls up to 100 times at 50
 * ms and rebuilds the flat list of all strings seen so far.
 */
package org.ne81.commons.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ne81.commons.util.LogAccessFile;

public class ExecutorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Synchronized because the worker thread adds while the test thread reads; iteration still
	 * needs the explicit lock in received().
	 */
	private final List<List<String>> batches = Collections.synchronizedList(new ArrayList<List<String>>());
	private final ExecutorListener listener = new ExecutorListener() {
		public void call(List<String> params) {
			batches.add(params);
		}
	};

	private List<String> received(int count) throws InterruptedException {
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < 100 && all.size() < count; i++) {
			Thread.sleep(50);
			all.clear();
			synchronized (batches) {
				for (List<String> batch : batches)
					all.addAll(batch);
			}
		}
		return all;
	}

	@Test
	public void callsGetAtMostBatchSizeStrings() throws Exception {
		String logName = new File(folder.getRoot(), "exec.log").getPath();
		LogAccessFile log = new LogAccessFile(logName);
		for (int i = 0; i < 10; i++)
			log.writeAsJson("s" + i);
		// The constructor finds ten unread lines and starts the worker itself, so with batch size
		// 3 they arrive as batches of 3, 3, 3 and 1.
		new Executor(listener, logName, 1000000L, true, 3);
		assertEquals(10, received(10).size());
		for (List<String> batch : batches)
			assertTrue(batch.size() <= 3);
	}

	@Test
	public void submittedStringComesBackUnchangedAndLongLogIsEmptied() throws Exception {
		File log = new File(folder.getRoot(), "exec.log");
		// A limit of 10 bytes is below the length of the submitted line, so once the line is
		// processed the idle worker empties the log.
		Executor executor = new Executor(listener, log.getPath(), 10L, true, 1000);
		// The embedded newline survives because JSON escapes it, which keeps the entry on one
		// line.
		executor.submit("insert into t values('第一行\n第二行')");
		assertEquals(Collections.singletonList("insert into t values('第一行\n第二行')"), received(1));
		for (int i = 0; i < 100 && log.length() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, log.length());
		// The worker exited after emptying the log, so this submit must start a new one.
		executor.submit("after emptying");
		assertEquals("after emptying", received(2).get(1));
	}
}
