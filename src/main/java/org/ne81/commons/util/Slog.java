/*
 * Appends lines to log files. An instance keeps one FileWriter open and rotates the file by
 * renaming it once the file exceeds maxLength bytes. The static slog methods instead open the
 * file, append one line and close it on each call, creating parent directories first.
 */
package org.ne81.commons.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Slog {
	String fileName;
	File file;
	FileWriter fw;
	/**
	 * Defaults to 100 MB; the two-argument constructor replaces this after the file is opened.
	 */
	long maxLength = 100*1024*1024;
	Object lock;
	int seq;
	public Slog(String fileName,long maxLength) throws IOException{
		this(fileName);
		this.maxLength = maxLength;
	}
	
	public Slog(String fileName) throws IOException{
		this.fileName = fileName;
		this.file = new File(fileName);
		this.fw = new FileWriter(fileName,true);
		this.lock = new Object();
	}
	
	public synchronized void println(String log) throws IOException{
			// Size is checked before writing, so the file can exceed maxLength by one line. With a
			// limit of 1, every write after the first rotates the file.
			if(file.length()>maxLength){
				fw.close();
				// The name is the base name, the current second and the incrementing seq, so
				// rotations within the same second still get distinct names.
				File rotatedFile = new File(fileName+new SimpleDateFormat("_yyyyMMddHHmmss").format(new Date())+seq++);
				boolean renamed = file.renameTo(rotatedFile);
				if(!renamed){
					throw new IOException("文件："+fileName+" 改名为 "+rotatedFile.getName()+" 时失败！");
				}
				// Reopens the original path, which now starts as a new, empty file.
				fw = new FileWriter(file, true);
			}
			fw.write(log+"\r\n");
			// Flushing each line lets file.length() see the data at the next size check.
			fw.flush();
	}
	
	public void close() throws IOException{
		fw.close();
	}
	
	
	public static void slog(String dir,String filename,String log){
		try {
			File file = new File(dir);
			if(!file.exists()){
				file.mkdirs();
			}
			
			FileWriter fw = new FileWriter(dir+"/"+filename,true);
			try {
				fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+"\t"+log+"\r\n");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	public static void slog(String filename,String log){
		try {
			int i = filename.lastIndexOf('/');
			// Only a slash after position 0 leaves a parent directory to create; names like
			// "/x.log" or "x.log" skip mkdirs.
			if(i>0){
				File file = new File(filename.substring(0, filename.lastIndexOf('/')));
				if(!file.exists()){
					file.mkdirs();
				}
			}
			
			FileWriter fw = new FileWriter(filename,true);
			try {
				fw.write(log+"\r\n");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public static void slogWithDateTime(String filename,String log){
		try {
			int i = filename.lastIndexOf('/');
			if(i>0){
				File file = new File(filename.substring(0, filename.lastIndexOf('/')));
				if(!file.exists()){
					file.mkdirs();
				}
			}	
			FileWriter fw = new FileWriter(filename,true);
			try {
				fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+"\t"+log+"\r\n");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Ten threads share one instance with a 1-byte limit, which exercises rotation inside the
	 * synchronized println.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		final Slog s = new Slog("temp.log",1);
		Thread[] threads = new Thread[10];
		for(int i=0;i<10;i++){
		(threads[i] = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					s.println("1111111111111");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
		})).start();
		}
		for(Thread t : threads)
			t.join();
		s.close();

	}
	
	
	
}
