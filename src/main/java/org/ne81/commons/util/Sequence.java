/*
 * Builds identifiers from the current second (yyyyMMddHHmmss) followed by a counter in one lazily
 * created shared instance. The third call, for example, yields the timestamp followed by 3.
 */
package org.ne81.commons.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Sequence {
	private static Sequence timestampSequence;
	private int seq=0;
	private Sequence(){
		
	}
	
	public static Sequence getInstance(){
		if(timestampSequence==null){
			timestampSequence = new Sequence();
		}
		return timestampSequence;
	}
	public synchronized String getSequence(){
		SimpleDateFormat formatter  = new SimpleDateFormat ("yyyyMMddHHmmss");	
		String time = formatter.format(new Date());
		seq++;
		if(seq>=Integer.MAX_VALUE){
			seq = 1;
		}
		return time+seq;		
	}
}
