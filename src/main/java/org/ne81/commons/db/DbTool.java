/*
 * Wraps a JDBC DataSource and runs single SQL statements on it. The DataSource comes from a JNDI
 * lookup when the config name starts with java:comp/env/, ignoring case. Otherwise it is a DBCP
 * BasicDataSource built from the driver, url, user, password and validationQuery properties that
 * PropertyManager reads under that name. sqlQuery and sqlUpdate each borrow a connection through
 * getConnection and give it back in finally. On SQLException they pass the message and SQL to
 * saveSql, then rethrow. Every public instance method is synchronized, so one DbTool runs one
 * statement at a time, and subclasses can override saveSql to redirect failure records.
 */
package org.ne81.commons.db;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.ne81.commons.util.PropertyManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接类<br>
 * 使用配置文件里指定的属性或者JNDI数据源进行连接
 */
public class DbTool  {
	private final static Logger logger = LoggerFactory
			.getLogger(DbTool.class);
	private String driver, url, usr, psw,dbconfig;
	private DataSource datasource;
	/**
	 * Builds a pooled DataSource without opening a connection. A null validationQuery becomes
	 * "select 1". testOnBorrow checks each connection with that query before handing it out. The
	 * evictor runs every 10 s and drops connections idle for at least 10 s, so a connection idle
	 * for 12 s is gone after the next run.
	 */
	public static DataSource setupDataSource(String driver,String url,String usr,String psw,String validationQuery) {
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName(driver);
		ds.setUsername(usr);
		ds.setPassword(psw);
		ds.setUrl(url);
		if(validationQuery==null)
			ds.setValidationQuery("select 1");
		else
			ds.setValidationQuery(validationQuery);
		ds.setTestOnBorrow(true);  
        ds.setTestWhileIdle (true);  
        ds.setTimeBetweenEvictionRunsMillis( 10000 );  
        ds.setMinEvictableIdleTimeMillis( 10000 );
		return ds;
	}
	/**
	 * 使用dbconfig配置连接数据库，并测试连接
	 * 
	 * @param dbconfig 数据库配置名称，以java:comp/env/开头时使用JNDI数据源
	 * @throws SQLException,IOException
	 */
	public DbTool(String dbconfig) throws SQLException,IOException  {
		this.dbconfig=dbconfig;
		// For a JNDI name only the lookup happens: there is no trial connection, and driver, url,
		// usr and psw stay null.
		if(isJndi(dbconfig)) 			
			datasource=getJNDIDataSource(this.dbconfig);
		else {
			driver=PropertyManager.getInstance().getProperty(dbconfig,"driver");
			url=PropertyManager.getInstance().getProperty(dbconfig,"url");
			usr=PropertyManager.getInstance().getProperty(dbconfig,"user");
			psw=PropertyManager.getInstance().getProperty(dbconfig,"password");
			String validationQuery=PropertyManager.getInstance().getProperty(dbconfig,"validationQuery");
			logger.debug("dbconfig:driver={}",driver);
			logger.debug("dbconfig:url={}",url);
			logger.debug("dbconfig:usr={}",usr);
			// The password is logged only as ****** or null, never in clear.
			logger.debug("dbconfig:psw={}",psw==null?null:"******");
			logger.debug("dbconfig:validationQuery={}",validationQuery);
			datasource=setupDataSource(driver,url,usr,psw,validationQuery);		
			// Opening and closing one connection here makes a wrong driver, url or credential fail
			// in the constructor with SQLException, not at first use.
			Connection conn=datasource.getConnection();
			conn.close();
		}
	}
	/**
	 * 使用dbconfig配置连接数据库
	 * 
	 * @param dbconfig 数据库配置名称，以java:comp/env/开头时使用JNDI数据源
	 * @param testConnect 是否测试连接
	 * @throws SQLException,IOException
	 */
	public DbTool(String dbconfig,boolean testConnect) throws IOException,SQLException  {
		this.dbconfig=dbconfig;
		if(isJndi(dbconfig)) 			
			datasource=getJNDIDataSource(this.dbconfig);
		else {
			driver=PropertyManager.getInstance().getProperty(dbconfig,"driver");
			url=PropertyManager.getInstance().getProperty(dbconfig,"url");
			usr=PropertyManager.getInstance().getProperty(dbconfig,"user");
			psw=PropertyManager.getInstance().getProperty(dbconfig,"password");
			String validationQuery=PropertyManager.getInstance().getProperty(dbconfig,"validationQuery");
			datasource=setupDataSource(driver,url,usr,psw,validationQuery);		
			// With testConnect false a bad configuration only shows up on the first getConnection.
			if(testConnect) {
				Connection conn=datasource.getConnection();
				conn.close();
			}
		}
	}
	/**
	 * 初始化Dbtool的其它属性
	 * @param driver JDBC驱动名称
	 * @param url 数据库驱动url
	 * @param usr 用户名
	 * @param psw 密码
	 * @throws SQLException 当错误时抛出该异常
	 */
	public DbTool(String driver,String url,String usr,String psw) throws SQLException {
		this.driver=driver;
		this.url=url;
		this.usr=usr;
		this.psw=psw;
		// No trial connection is made, and the validation query is always the default "select 1".
		datasource=setupDataSource(driver,url,usr,psw,null);
	}
	private boolean isJndi(String dbconfig) {
		// Prefix check ignoring case: "JAVA:COMP/ENV/jdbc/x" counts as JNDI, while null or "mydb"
		// reads properties.
		if (dbconfig != null && dbconfig.regionMatches(true, 0, "java:comp/env/", 0, "java:comp/env/".length())) return true;
		return false;
	}
	public static DataSource getJNDIDataSource(String DATASOURCE_CONTEXT) throws SQLException {
		try {
			Context initialContext = new InitialContext();
			if (initialContext == null) {
				System.out.println("JNDI problem. Cannot get InitialContext.");
				throw new SQLException("JNDI problem. Cannot get InitialContext.");
			}
			// A bound object that is not a DataSource makes this cast throw ClassCastException,
			// which is not converted.
			DataSource datasource = (DataSource)initialContext.lookup(DATASOURCE_CONTEXT);
			if (datasource == null) {
				System.out.println("Failed to lookup datasource.");
				throw new SQLException("Failed to lookup datasource.");
			}
			return datasource;
		} catch (NamingException e) {
			// Only the naming error's message is carried over; the NamingException is not attached
			// as the cause.
			throw new SQLException(e.getMessage());
		}
	}
	/**
	 * 获得JDBC数据库连接对象
	 * @return java.sql.Connection 数据库连接Connection对象
	 * @throws SQLException 当错误时抛出该异常
	 */
	public synchronized Connection getConnection() throws SQLException {
		// Each call borrows a separate connection, and the caller must close it to return it to
		// the pool.
		return datasource.getConnection();
	}
	/**
	 * 得到结果集中第一行的第一个字段<br>
	 * SQL语句中必须只有一个字段
	 * @param sqlString string 检索SQL语句
	 * @return long 查询得到的字段值，如果没有查询到结果,则返回0
	 * @throws SQLException 当错误时抛出该异常
	 */
	public synchronized long sqlQuery(String sqlString) throws SQLException {
		String error = "";
		Connection conn = null;
		try {
			conn = getConnection();
			Statement stmt=conn.createStatement();
			ResultSet rs=stmt.executeQuery(sqlString);
			long count=0;
			// Only the first column of the first row is read. An empty result gives 0, and an SQL
			// NULL also reads as 0 through getLong.
			if (rs.next()) count=rs.getLong(1);
			rs.close();
			stmt.close();			
			return count;
		} catch (SQLException e) {
			error = e.getMessage();
		} finally {
			// The connection goes back to the pool on success and on failure, before the failure
			// is recorded below.
			close(conn);
		}
		// Reached only after an SQLException. The rethrown exception keeps the message but not the
		// original stack trace or SQL state.
		saveSql(error,sqlString);
		throw new SQLException(error);
	}
	/**
	 * 更新sql
	 * @param sqlString SQL语句
	 */
	public synchronized void sqlUpdate(String sqlString) throws SQLException{
		String error = "";		
		Connection conn = null;
		try {
			conn = getConnection();
			if (conn == null) throw new SQLException("数据库连接不通");
			Statement stmt=conn.createStatement();
			// The affected-row count is discarded.
			stmt.executeUpdate(sqlString);
			stmt.close();
			return;
		}catch(SQLException e ) {
			error = e.getMessage();
		} finally {
			close(conn);
		}
		saveSql(error, sqlString);
		throw new SQLException(error);		
	} 
	private void close(Connection conn) {
		if (conn!=null) try { conn.close();} 
			catch (SQLException e) { logger.error(e.toString()); }
		conn = null;
	}
	/**
	 * 保存原始sql信息
	 * @param error 错误描述信息
	 * @param sqlString SQL语句
	 */
	public synchronized void saveSql(String error, String sqlString) {
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			// Appends to SqlPool_err.sql in the process's working directory, creating it if
			// needed.
			FileWriter fw = new FileWriter("SqlPool_err.sql", true);
			try {
				// A record is a comment line with the time and the message stripped of CR and LF,
				// then the statement ending in a semicolon. For example, "bad\nsyntax" is written
				// as "-- 2000-01-01 00:00:00:badsyntax".
				fw.write("-- "+ time + ":" + error.replaceAll("[\r\n]", "") + "\r\n" + sqlString + ";\r\n");
			} finally {
				fw.close();
			}
	}catch(IOException e) {
		logger.error(e.toString());
		}
	}
}
