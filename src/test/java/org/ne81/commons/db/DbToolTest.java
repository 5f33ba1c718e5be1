/*
 * Tests DbTool against H2 set up three ways: a properties file written by config(), a flag that
 * skips the connection check, and a DataSource bound in an in-memory JNDI context. The assertions
 * show sqlQuery returning the first column of the result, or 0 when no row matches. They also show
 * a failed update appended to SqlPool_err.sql in the working directory.
 */
package org.ne81.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.SQLException;

import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbToolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String config(String url) throws Exception {
		File file = folder.newFile();
		FileWriter fw = new FileWriter(file);
		// Empty password and a validation query of select 1. DB_CLOSE_DELAY=-1 in the URL keeps
		// the in-memory database alive between connections.
		fw.write("driver=org.h2.Driver\nurl=" + url + "\nuser=sa\npassword=\nvalidationQuery=select 1\n");
		fw.close();
		return file.getAbsolutePath();
	}

	@Test
	public void queriesAndUpdatesThroughPropertiesConfig() throws Exception {
		DbTool db = new DbTool(config("jdbc:h2:mem:dbtool;DB_CLOSE_DELAY=-1"));
		db.sqlUpdate("create table t(id int)");
		db.sqlUpdate("insert into t values(42)");
		assertEquals(42, db.sqlQuery("select id from t"));
		assertEquals(0, db.sqlQuery("select id from t where id=1"));
		try {
			db.sqlUpdate("insert into missing_table values(1)");
			fail();
		} catch (SQLException e) {
			String saved = new String(Files.readAllBytes(new File("SqlPool_err.sql").toPath()), "UTF-8");
			assertTrue(saved.contains("insert into missing_table values(1);"));
		}
	}

	@Test
	public void unreachableUrlFailsOnlyWhenConnectionIsTested() throws Exception {
		// Port 1 on localhost gives a URL that no server answers.
		String unreachable = config("jdbc:h2:tcp://localhost:1/nothing");
		// With false no connection is tried, so construction succeeds, while the one-argument
		// constructor tests the connection and throws SQLException.
		new DbTool(unreachable, false);
		try {
			new DbTool(unreachable);
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void usesJndiDataSourceUnderJavaCompEnv() throws Exception {
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
		// Shared mode makes contexts created later, including DbTool's, see the binding made here.
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		new InitialContext().bind("java:comp/env/jdbc/test",
				DbTool.setupDataSource("org.h2.Driver", "jdbc:h2:mem:jndi", "sa", "", null));
		assertEquals(7, new DbTool("java:comp/env/jdbc/test").sqlQuery("select 7"));
		try {
			// A name with nothing bound must fail as SQLException for the catch to accept it.
			new DbTool("java:comp/env/jdbc/unbound");
			fail();
		} catch (SQLException expected) {
		}
	}
}
