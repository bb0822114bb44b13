package com.alsara.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 格式化显示时间，当前时间自动按照GMT来显示
 * 
 */
public class AlsaraPatternLayout extends Layout {

	private static final int BUF_SIZE = 256;

	private static final int MAX_CAPACITY = 1024;
	
	/**
	 * SimpleDateFormat keeps state, so calls to format() on one instance must not overlap.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");// each layout's own, as its buffer
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");


	private StringBuffer buffer;

	/**
	 * Conversion pattern. 转换格式，系统默认的为 "%m%n"
	 */
	private String conversionPattern;

	/**
	 * Constructs a layout with the default conversion pattern "%m%n".
	 */

	public AlsaraPatternLayout() {
		this("%m%n");
	}

	/**
	 * Constructs a layout using the supplied conversion pattern.
	 */
	public AlsaraPatternLayout(String pattern) {
		buffer = new StringBuffer(BUF_SIZE);
		conversionPattern = pattern;
	}

	/**
	 * Set the <b>ConversionPattern</b> option.
	 */
	public void setConversionPattern(String pattern) {
		conversionPattern= pattern;
	}

	/** Returns the value of the <b>ConversionPattern</b> option.   */
	public String getConversionPattern() {
		return conversionPattern;
	}

	/**
	  Nothing to activate, so this method is empty.
	*/
	public void activateOptions()  {
	}

	/**  
	 This layout does not handle a throwable contained within
	 a {@link LoggingEvent}. Thus, it returns
	 <code>true</code>. 
	 
	 */
	public boolean ignoresThrowable() {
		// Returning true tells the appender to write any throwable itself, since format() never
		// outputs it.
		return true;
	}

	protected
	PatternParser createPatternParser(String pattern) {
		return new PatternParser(pattern);
	}
	
    /**
     * Formats the message with the current date, time and GMT offset.
     */
    public String format(LoggingEvent event) {

    	String tmpMessage="";
    	String timeZone="GMT";
    	
    	try{
    		String temp=event.getRenderedMessage();
    	
			String split="u00D8:u00D4";
			// With a limit of 2, any further separators stay in the offset part, so parseInt
			// throws.
			String[] dataTable=temp.split(split,2);
    	
			tmpMessage=dataTable[0];
			String tmpTimeZone=dataTable[1];
		
			int timeZoneOffset=Integer.parseInt(tmpTimeZone);

			if (timeZoneOffset<0)
			{
				timeZone+= timeZoneOffset;
			}
			else if (timeZoneOffset>0)
			{
				timeZone+= "+" + timeZoneOffset;
			}
		    }
    	
    	catch(Exception e){
    		tmpMessage="";
    		timeZone="GMT";
	    }
	    
		// TimeZone.getTimeZone falls back to GMT for an ID it cannot read.
		TimeZone localTimeZone = TimeZone.getTimeZone(timeZone);
		Calendar gc = Calendar.getInstance(localTimeZone);

		int second = gc.get(Calendar.SECOND); 
		int minute = gc.get(Calendar.MINUTE); 
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		
		int day = gc.get(Calendar.DAY_OF_MONTH); 
		int month = gc.get(Calendar.MONTH) + 1;
		int year = gc.get(Calendar.YEAR);

		// The fields are appended without padding, so a time such as 9:5:7 comes out unpadded
		// here.
		StringBuffer dateTime=new StringBuffer();

		dateTime.append(year);
		dateTime.append("-");
		dateTime.append(month);
		dateTime.append("-");
		dateTime.append(day);

		StringBuffer timeBuffer=new StringBuffer();
		timeBuffer.append(hour);
		timeBuffer.append(":");
		timeBuffer.append(minute);
		timeBuffer.append(":");
		timeBuffer.append(second);
		
		 //缓冲区域过大，重新分配，否则就只情况，继续利用
		if (buffer.capacity() > MAX_CAPACITY)
			buffer = new StringBuffer(BUF_SIZE);
		else
			buffer.setLength(0);

		try {
			// The parse and format round trip only adds the zero padding, for example turning
			// 9:5:7 into 09:05:07. When parsing fails, that part of the line is left out.
			String dateStart=dateFormat.format(dateFormat.parse(dateTime.toString()));
			buffer.append(dateStart);
			buffer.append(" ");
		} catch (ParseException e) {
		}
		
		try {
			String timeStart=timeFormat.format(timeFormat.parse(timeBuffer.toString()));
			buffer.append(timeStart);
			buffer.append(" ");
		} catch (ParseException e) {
		}

		buffer.append(timeZone);
		buffer.append(" ");
		buffer.append("-");
		buffer.append(" ");
		buffer.append(tmpMessage);
		// The line always ends in CRLF, whatever the platform.
		buffer.append("\r\n");
		
		return buffer.toString();
    }
}
