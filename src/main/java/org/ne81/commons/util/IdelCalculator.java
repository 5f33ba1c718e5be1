/*
 * Times start/end pairs and keeps running statistics of the elapsed milliseconds. start records a
 * timestamp, and end turns it into a duration and folds it into the count, sum, max, min, last and
 * average. An end without a preceding start is ignored, so calls must pair in order. toString
 * formats the statistics, and toFile writes that text with a timestamp to a file.
 */
package org.ne81.commons.util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于抓取不同线程的任务所消耗的时间
 * 
 */
public class IdelCalculator {

	public long maxIdel;
	public long lastIdel;
	public long avgIdel;
	/**
	 * Starts at Long.MAX_VALUE so the first measured duration becomes the minimum.
	 */
	public long minIdel=Long.MAX_VALUE;
	public long requestTimes;
	public long sumIdel;
	
	private long time;
	private boolean isStart=false;
	
	private long toFileTimeTemp=0;
	
	public synchronized void start(){
		isStart=true;
		time = System.currentTimeMillis();
	}
	public synchronized void end(){
		
		if(isStart){
			isStart=false;
		}else{
			return;
		}
		// time holds the start timestamp until here and the elapsed duration afterwards; for
		// example, a start at 1000 and an end at 1250 give 250.
		time = System.currentTimeMillis()-time;
		requestTimes+=1;
		sumIdel+=time;
		maxIdel = time>maxIdel?time:maxIdel;
		minIdel = time<minIdel?time:minIdel;
		lastIdel = time;
		// Integer division truncates: a sum of 10 over 3 runs gives 3.
		avgIdel = sumIdel/requestTimes;
	}
	
	public String toString(){
		return " 最大用时："+maxIdel+" 最后一次用时："+lastIdel+" 平均用时："+ avgIdel+" 最小用时："+ minIdel
				+" 运行次数"+requestTimes+" 总用时："+sumIdel;
	}
	public void toFile(String fileName,long interval){
		try {
			// Writes at most once per interval ms, replacing the file contents rather than appending.
			if(System.currentTimeMillis()-toFileTimeTemp>interval){
				FileWriter fw = new FileWriter(fileName);
				try {
					fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+"\t"+this.toString()+"\r\n");
				} finally {
					fw.close();
				}
				toFileTimeTemp = System.currentTimeMillis();
			}
		} catch (IOException e) {
			System.out.println(getClass().getName()+":"+e.getMessage());
		}			
	}
}
