/*
 * Queues SQL strings for later execution instead of running them at once. put hands each string to
 * an Executor built with SqlPoolExecutorListener and logName. The Executor calls the listener with
 * lists of strings. For each statement the listener borrows its own connection from the inherited
 * DataSource and runs executeUpdate. A failure is recorded and the loop moves on to the next
 * statement. saveSql is overridden, so failures from the listener and from inherited
 * sqlQuery/sqlUpdate are all appended to logName + ".error" rather than SqlPool_err.sql.
 */
package org.ne81.commons.db;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ne81.commons.util.concurrent.Executor;
import org.ne81.commons.util.concurrent.ExecutorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能: 数据库sql语句池，sql语句提交后由Executor异步执行，执行失败的语句写入错误日志文件
 */
public class SqlPool extends DbTool {
	private final static Logger logger = LoggerFactory
			.getLogger(SqlPool.class);
	private Executor executor;
	private String logName,errorLogName;
	/**
	 * 构造函数
	 * @param driver 数据库驱动名称
	 * @param url 数据库的URL
	 * @param usr 数据库的用户名
	 * @param psw 数据库的密码
	 * @param logName 日志文件名
	 * @throws SQLException 当错误时抛出该异常
	 * @throws IOException 当日志文件不可读写时抛出该异常
	 */
	public SqlPool(String driver,String url,String usr,String psw,String logName) throws SQLException ,IOException{
		super(driver,url,usr,psw);
		this.logName=logName;
		// For example, logName "sql.log" gives failure records in "sql.log.error".
		this.errorLogName=logName+".error";
		init();
	}
	/**
	 * 构造函数
	 * 
	 * @param dbconfig 数据库配置名称
	 * @param logName 日志文件名
	 * @throws SQLException 当错误时抛出该异常
	 */
	public SqlPool(String dbconfig,String logName) throws SQLException ,IOException{
		super(dbconfig);
		this.logName=logName;
		this.errorLogName=logName+".error";
		init();		
	}
	private void init() throws IOException {
		executor=new Executor(new SqlPoolExecutorListener(),logName,100000000L,false,1000);
	}
	/**
	 * 取一个sql语句加入SQL连接池
	 * @param sqlString SQL语句
	 */
	public void put(String sqlString) throws IOException {
		// Returns once the Executor has taken the string; the statement runs later on the
		// listener's call.
		executor.submit(sqlString);
	}

	
	/**
	 * 保存原始sql信息
	 * @param error 错误描述信息
	 * @param sqlString SQL语句
	 */
	public synchronized void saveSql(String error, String sqlString) {
		try{
			String time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			// Same record format as DbTool.saveSql, but written to the per-pool error file, and
			// write failures go to standard output instead of the logger.
			FileWriter fw=new FileWriter(this.errorLogName,true);  
			try {
				fw.write("-- "+time+":"+error.replaceAll("[\r\n]","")+"\r\n"+sqlString+";\r\n");
			} finally {
				fw.close();
			}
		}catch(IOException e1){
			System.out.println("保存SQL失败:"+e1.getMessage());
		}
	}
	/**
	 * 停止，目前不做任何操作
	 */
	public void stop() {
	}

	/**
	 * Inner, not static, so getConnection and saveSql here resolve to the enclosing SqlPool.
	 */
	public class SqlPoolExecutorListener implements ExecutorListener {
		public void call(List<String> list) {
			for (String sql:list) {
				Connection conn=null;
				try {
					long start=System.currentTimeMillis();
					logger.debug("开始 getConnection");					
					conn=getConnection();
					logger.debug("结束 getConnection，用时："+(System.currentTimeMillis()-start));
					PreparedStatement pstmt=conn.prepareStatement(sql);
					pstmt.executeUpdate();
					pstmt.close();
				} catch(SQLException e) {
					// One failed statement does not stop the rest of the list; it is recorded and
					// the loop continues.
					saveSql(e.getMessage(),sql);
					logger.error("数据库报错:"+e.getMessage());
				} finally { 
					if(conn!=null) try{conn.close();}catch(SQLException e) {logger.error("数据库报错:"+e.getMessage());} 
				}
			}
		}
	}
}
