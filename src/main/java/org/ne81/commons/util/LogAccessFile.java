/*
 * Keeps an append-only file of UTF-8 JSON lines with a read position that survives restarts.
 * writeAsJson appends one line per object, and readLineFromJson takes lines from the in-memory
 * readPos. mark() copies readPos into the companion .mark file. Every public method synchronizes
 * on the instance, since appends and reads move the one shared file pointer.
 */
package org.ne81.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.google.gson.Gson;

/**
 * 以文件保存的日志队列，每行一个JSON对象<br>
 * 读位置由mark()保存在logName.mark里，重新打开同一个logName时从上次mark的位置继续读
 */
public class LogAccessFile {
	private RandomAccessFile file;
	private RandomAccessFile markFile;
	private long readPos;
	private Gson gson=new Gson();

	public LogAccessFile(String logName) throws IOException {
		file=new RandomAccessFile(logName,"rw");
		markFile=new RandomAccessFile(logName+".mark","rw");
		// A mark file shorter than the 8 bytes of one long, such as a new empty one, leaves
		// readPos at 0.
		if(markFile.length()>=8) readPos=markFile.readLong();
	}
	/**
	 * 把对象写成一行JSON追加到文件末尾
	 */
	public synchronized void writeAsJson(Object o) throws IOException {
		// Reading moves the shared file pointer, so each append first seeks back to the end.
		file.seek(file.length());
		file.write((gson.toJson(o)+"\n").getBytes("UTF-8"));
	}
	/**
	 * @return 有写入但还未读的行时返回true
	 */
	public synchronized boolean ready() throws IOException {
		return readPos<file.length();
	}
	/**
	 * 读下一行并转换成clazz对象
	 */
	public synchronized <T> T readLineFromJson(Class<T> clazz) throws IOException {
		ByteArrayOutputStream line=new ByteArrayOutputStream();
		byte[] buf=new byte[8192];
		file.seek(readPos);
		int n;
		// Reads 8192-byte chunks from readPos, keeps the bytes before the first newline and moves
		// readPos past it. For the bytes "a"\n"b"\n at position 0, i is 3 and readPos ends at 4. A
		// line spanning chunks is collected over several reads, and one with no newline runs to
		// the end of the file.
		while((n=file.read(buf))>0) {
			int i=0;
			while(i<n && buf[i]!='\n') i++;
			line.write(buf,0,i);
			readPos+=i;
			if(i<n) {
				readPos++;
				break;
			}
		}
		return gson.fromJson(line.toString("UTF-8"),clazz);
	}
	/**
	 * 保存读位置
	 */
	public synchronized void mark() throws IOException {
		markFile.seek(0);
		markFile.writeLong(readPos);
	}
	/**
	 * 全部读完并且文件长度超过maxLength时，清空文件和保存的读位置
	 */
	public synchronized void clear(long maxLength) throws IOException {
		// Truncates only once everything is read, and saves readPos 0 so a reopen cannot start
		// past the new end.
		if(!ready() && file.length()>maxLength) {
			file.setLength(0);
			readPos=0;
			mark();
		}
	}
}
