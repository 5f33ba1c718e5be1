/*
 * Loads .properties files on first use, caches them by the path string given, and writes them back
 * after a change. getProperty and setProperty look in the cache and call newProperties on a miss;
 * newProperties opens the file through getResourceAsStream and stores the parsed result under the
 * same key. getResourceAsStream tries the classpath through getResource first, then a plain file
 * path, then the name appended to several classpath root directories. If none of these opens, it
 * throws an IOException listing the searched directories.
 */
package org.ne81.commons.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

/**
 * Property文件管理类
 * 
 * 
 */
public class PropertyManager {

	private static PropertyManager instance = null;
	/**
	 * Keyed by the exact string callers pass, so two spellings of the same file are loaded and
	 * cached separately.
	 */
	private HashMap<String, Properties> propertiesMap;

	private PropertyManager() {
		propertiesMap = new HashMap<String, Properties>();
	}

	private Properties newProperties(String propFile) throws IOException {
		Properties properties = new Properties();
		BufferedReader in = null;

		in = new BufferedReader(new InputStreamReader(
				getResourceAsStream(propFile)));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		propertiesMap.put(propFile, properties);

		return properties;
	}

	/**
	 *  Get a resource on the classpath
	 * @param resourceName name of the resource
	 * @return  The resource
	 */
	public static URL getResource(String resourceName, Class<?> callingClass) {
		// Tries the context class loader, then this class's loader, then the caller's loader.
		URL url = null;
		url = Thread.currentThread().getContextClassLoader().getResource(
				resourceName);
		if (url == null)
			url = PropertyManager.class.getClassLoader().getResource(
					resourceName);
		if (url == null) {
			ClassLoader cl = callingClass.getClassLoader();
			if (cl != null) {
				url = cl.getResource(resourceName);
			}
		}
		// If all loaders miss and the name lacks a leading slash, the lookup is retried once with
		// '/' prepended, so "a.properties" is retried as "/a.properties". The retry cannot recurse
		// again because the name then starts with '/'.
		if ((url == null) && (resourceName != null)
				&& ((resourceName.length() == 0) || (resourceName.charAt(0) != '/'))) {
			return getResource('/' + resourceName, callingClass);
		}

		return url;
	}

	private InputStream getResourceAsStream(String name) throws IOException {
		InputStream in = null;

		// A null URL makes openStream throw, and that exception is swallowed here so the file-path
		// fallbacks below get a turn.
		try {
			in = getResource(name, getClass()).openStream();
		} catch (Exception e) {
		} catch (StackOverflowError e) {
			e.printStackTrace();
		}
		// Treats the name as an absolute path or as a path relative to the working directory.
		if (in == null && new File(name).exists()) {
			try {
				in = new FileInputStream(name);
			} catch (FileNotFoundException e) {
			}
		}
		// Each fallback appends the name to a classpath root's path. Any failure, including a null
		// root, is swallowed and the next fallback is tried.
		if (in == null) {
			try {
				in = new FileInputStream(getClass().getClassLoader()
						.getResource(".").getPath()
						+ name);
			} catch (Exception e) {
			}
		}
		if (in == null) {
			try {
				in = new FileInputStream(ClassLoader.getSystemResource(".")
						.getPath()
						+ name);
			} catch (Exception e) {
			}
		}
		if (in == null) {
			try {
				in = new FileInputStream(PropertyManager.class.getResource("/")
						.getPath()
						+ name);
			} catch (Exception e) {
			}
		}
		// Gathers the searched directories only for the error message; a null root leaves its slot
		// empty.
		if (in == null) {
			String dir1=new File(".").getAbsolutePath();
			String dir2="";
			if(getClass().getClassLoader().getResource(".")!=null){
				dir2=getClass().getClassLoader().getResource(".").getPath();
			}
			String dir3="";
			if(ClassLoader.getSystemResource(".")!=null){
				dir3=ClassLoader.getSystemResource(".")
				.getPath();
			}
			String dir4="";
			if(PropertyManager.class.getResource("/")!=null){
				dir4=PropertyManager.class.getResource("/").getPath();
			}

			throw new IOException("Could not find resource " + name+" in "+dir1+"\r\n"+dir2+"\r\n"+dir3+"\r\n"+dir4);
		}
		return in;
	}
	
	private void saveProperties(Properties properties , String propFile){
		PrintStream out = null;
		try {
			
			File file = new File(propFile);
			if(!file.exists()){
				file.createNewFile();
			}
			// The file is rewritten from the in-memory Properties rather than patched.
			out = new PrintStream(file);
			properties.store(out, null);
		} catch (IOException e) {
			// Failures are only printed, so setProperty still returns normally and the cache keeps
			// the new value.
			System.out.println("PropertyManager保存配置失败："+e.getMessage());
		}finally{
			if(out!=null){
				out.close();
			}
		}
	}
	
	public static PropertyManager getInstance() {
		if (instance == null) {
			instance = new PropertyManager();
		}
		return instance;
	}

	public String getProperty(String propFile, String name) throws IOException {
		Properties properties = propertiesMap.get(propFile);

		if (properties == null) {
			properties = newProperties(propFile);
		}

		String props = properties.getProperty(name);
		// A missing key yields an empty string instead of null, so callers cannot tell an absent
		// key from an empty one.
		if (props == null) {
			return new String();
		} else {
			return props;
		}
	}
	
	public void setProperty(String propFile, String name , String value) throws IOException{
		Properties properties = propertiesMap.get(propFile);

		if (properties == null) {
			properties = newProperties(propFile);
		}

		properties.setProperty(name, value);
		
		// The cache key doubles as the save path, so it is written as a file path even when it was
		// read from the classpath.
		saveProperties(properties, propFile);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(PropertyManager.getInstance().getProperty("/temp/telcom.properties", "gwcode"));
	}
}
