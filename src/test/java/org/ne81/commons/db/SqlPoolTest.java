/*
 * Tests SqlPool, which runs statements queued with put on a background worker. Each test uses its
 * own named in-memory H2 database, kept open with DB_CLOSE_DELAY=-1 so separate connections see
 * the same tables, and a log file in a temporary folder. Failed statements land in the log name
 * plus .error, ending with a semicolon.
 */
package org.ne81.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ne81.commons.util.LogAccessFile;

public class SqlPoolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SqlPool pool(String db, String logName) throws Exception {
		return new SqlPool("org.h2.Driver", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "", logName);
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, then asserts the exact count, so a wait
	 * that times out fails rather than passing early.
	 */
	private static void waitForRows(DbTool db, long rows) throws Exception {
		for (int i = 0; i < 100 && db.sqlQuery("select count(*) from t") < rows; i++)
			Thread.sleep(50);
		assertEquals(rows, db.sqlQuery("select count(*) from t"));
	}

	private static String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(fileName).toPath()), "UTF-8");
	}

	@Test
	public void putRunsStatementsInBackground() throws Exception {
		SqlPool pool = pool("put", new File(folder.getRoot(), "sql.log").getPath());
		pool.sqlUpdate("create table t(name varchar(20))");
		pool.put("insert into t values('一')");
		pool.put("insert into t values('二')");
		waitForRows(pool, 2);
		assertEquals(1, pool.sqlQuery("select count(*) from t where name='二'"));
	}

	@Test
	public void unreadStatementsRunOnReopenAndFailureIsLoggedWithoutStoppingBatch() throws Exception {
		String logName = new File(folder.getRoot(), "sql.log").getPath();
		// The table is created through a separate DbTool before the pool exists, because the pool
		// runs leftover statements as soon as it opens.
		new DbTool("org.h2.Driver", "jdbc:h2:mem:reopen;DB_CLOSE_DELAY=-1", "sa", "").sqlUpdate("create table t(id int)");
		// Writes three statements straight into the log, as if an earlier process had queued them
		// and stopped.
		LogAccessFile left = new LogAccessFile(logName);
		left.writeAsJson("insert into t values(1)");
		left.writeAsJson("insert into missing values(2)");
		left.writeAsJson("insert into t values(3)");
		SqlPool pool = pool("reopen", logName);
		// Two rows, ids 1 and 3, show that the failing middle statement did not stop the one after
		// it.
		waitForRows(pool, 2);
		assertTrue(read(logName + ".error").contains("insert into missing values(2);"));
	}

	@Test
	public void sqlTaskReturnsUpdatedRowsOrZeroOnFailure() throws Exception {
		String logName = new File(folder.getRoot(), "sql.log").getPath();
		SqlPool pool = pool("task", logName);
		pool.sqlUpdate("create table t(id int)");
		pool.sqlUpdate("insert into t values(1),(2)");
		// Both rows are updated, so the count is 2; the statement on a missing table gives 0 and
		// is written to the error file.
		assertEquals(2, new SqlTask(pool, "update t set id=id+1").call().intValue());
		assertEquals(0, new SqlTask(pool, "update missing set id=1").call().intValue());
		assertTrue(read(logName + ".error").contains("update missing set id=1;"));
	}
}
