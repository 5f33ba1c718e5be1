/*
 * Callable that runs one update statement on a connection from a SqlPool and returns the affected
 * row count. On SQLException it records the statement through sqlPool.saveSql and returns 0
 * instead of throwing.
 */
package org.ne81.commons.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class SqlTask implements Callable<Integer> {
	String sql;
	SqlPool sqlPool;
	public SqlTask(SqlPool sqlPool,String sql) {
		this.sqlPool=sqlPool;
		this.sql=sql;
	}
	public Integer call() throws Exception {
		int count=0;
		Connection conn = null;
		try {
			conn=sqlPool.getConnection();
			PreparedStatement pstmt=conn.prepareStatement(sql);
			// From here on, the recorded SQL is whatever the driver's PreparedStatement.toString
			// returns.
			sql=pstmt.toString();
			count=pstmt.executeUpdate();
			pstmt.close();
		} catch(SQLException e) {
			sqlPool.saveSql(e.getMessage(),sql);
			e.printStackTrace();
		} finally { 
			if(conn!=null) try{
				conn.close();
			}catch(SQLException e) {
				e.printStackTrace();
			} 
		}
		return count;
	}

}
