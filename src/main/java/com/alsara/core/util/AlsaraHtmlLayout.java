/*
 * Renders each log event as one HTML table row, unpacking the rendered message into date, time,
 * From, To and message cells. getHeader writes the document head and opens the table and its
 * header row, format appends one row per event, and getFooter closes the table and document, so a
 * log file is valid HTML only when the three are emitted in that order. Row shading, the shared
 * output buffer and the row counter are instance state carried from one format call to the next. A
 * stack trace or NDC on the event adds an extra full-width row below the data row.
 */
package com.alsara.core.util;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.Transform;
import org.apache.log4j.spi.LoggingEvent;

/**
 * HTML格式化并且FROM，TO等自动转换
 */
public class AlsaraHtmlLayout extends Layout {

	private static final int BUF_SIZE = 256;

	/**
	 * When the reused buffer has grown beyond this many characters, format replaces it with a
	 * fresh BUF_SIZE buffer instead of clearing it, so one very long message does not keep a large
	 * buffer alive.
	 */
	private static final int MAX_CAPACITY = 1024;
	/**
     * 第六个字段等于此值时，对消息内容进行解码
     */
    private static String decodeFlag = "1";

    /**
     * The <code>LoggingEvent</code> row counter. 
     *  
     * <p>The counter treats the first row number as zero.
     *  
     */
    private int rowCount = 0;

    /**
     * Written before every stack-trace line after the first, so continuation lines start on a new
     * visual line and are indented under the first.
     */
    private static String indent = "<br>&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * Shared by every format call and emptied at the start of each; format returns a String built
     * from it, so the caller never holds the buffer itself.
     */
    private StringBuffer buffer = new StringBuffer(BUF_SIZE);

    private boolean locationInfo = false;
    private String title = "Log Messages -- Powered by www.logsuite.example";

    /**
     *  当此项为true的时候，表头中增加File:Line列
     */
    public void setLocationInfo(boolean flag) {
        locationInfo = flag;
    }

    public boolean getLocationInfo() {
        return locationInfo;
    }

    /**
     * The <b>Title</b> option takes a String value. This option sets the
     * document title of the generated HTML document.
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**  
     * Returns the value of the <b>Title</b> option.  
     * @return the title of the generated HTML document.  
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * HTML文件的ContentType为text/html
     */
    public String getContentType() {
        return "text/html";
    }

    /**  
    Nothing to activate, so this method is empty.  
    */
    public void activateOptions() {
    }

    /**
     * Works out the cell values first, then builds the row; any failure while unpacking the
     * message blanks every cell rather than dropping the event.
     */
    public String format(LoggingEvent event) {
    	String tmpFrom="",tmpTo="",tmpMessage="",tmpDate="",tmpTime="";
		// String.split reads this as a regular expression, so changing it must keep it a valid
		// pattern.
		String split="u00D8:u00D4";
    	
    	try{
    		String temp=event.getRenderedMessage();
    		tmpMessage=MessageCodec.normalize(temp);
    	
    	// The limit of 6 keeps any extra separators inside the last part: for
    	// "a<sep>b<sep>c<sep>d<sep>e<sep>1<sep>x" the sixth part is "1<sep>x", which does not
    	// match decodeFlag, so the message is left as is.
    	String[] dataTable=tmpMessage.split(split,6);
    	tmpDate=dataTable[0];
		tmpTime=dataTable[1];
    	tmpFrom=dataTable[2];
    	tmpTo=dataTable[3];
    	tmpMessage=dataTable[4];
    	String isDecode=dataTable[5];
    	// Only an exact "1" in the sixth field, in any case, triggers decoding; any other value
    	// keeps the message as split.
    	if( isDecode.equalsIgnoreCase(decodeFlag)){
    		tmpMessage=MessageCodec.decode(tmpMessage);
    	};
    	
    	}
    	catch(Exception e){
    		// Earlier fields may already be set when a later step throws; with only five parts,
    		// date through message are assigned before dataTable[5] fails, and these resets keep
    		// that row fully blank.
    		tmpDate="";
    		tmpTime="";
    		tmpFrom="";
    		tmpTo="";
    		tmpMessage="";
    	}

    	    	
		//每次都清空原来的数据
		if (buffer.capacity() > MAX_CAPACITY)
			buffer = new StringBuffer(BUF_SIZE);
		else
			buffer.setLength(0);

        //输出背景色
        if (rowCount % 2 == 0) {
            // rowCount starts at 0, so the first, third and every other odd-numbered row are
            // shaded.
            buffer.append(Layout.LINE_SEP + "<tr bgcolor=\"#e0edff\">" +
                    Layout.LINE_SEP);
        } else {
            buffer.append(Layout.LINE_SEP + "<tr>" + Layout.LINE_SEP);
        }

        // 输出日期
		buffer.append("<td>");
		try {
			buffer.append (Transform.escapeTags(tmpDate));
		}
		catch(Exception e) {}
		buffer.append("</td>" + Layout.LINE_SEP);
		
		// 输出时间
		buffer.append("<td>");
		try {
			buffer.append(Transform.escapeTags(tmpTime));
		}
		catch(Exception e) {}
		buffer.append("</td>" + Layout.LINE_SEP);
		
        //输出FROM
        buffer.append("<td title=\"From\">");
		// Every cell value passes through Transform.escapeTags so markup in the message shows as
		// text instead of altering the table.
		buffer.append(Transform.escapeTags(tmpFrom));
        buffer.append("</td>" + Layout.LINE_SEP);

        //输出TO
        buffer.append("<td title=\"To\">");
		buffer.append(Transform.escapeTags(tmpTo));
        buffer.append("</td>" + Layout.LINE_SEP);

        // 输出消息内容
        buffer.append("<td title=\"Message\" style=\"word-break:break-all\">");
		buffer.append(Transform.escapeTags(tmpMessage));
        buffer.append("</td>" + Layout.LINE_SEP);
		

        buffer.append("</tr>" + Layout.LINE_SEP);

        // Output the NDC
        String n = event.getNDC();

        if (n != null) {
            // colspan 6 stretches this row across the data columns.
            buffer.append("<tr><td bgcolor=\"#993300\" style=\"font-size : xx-small;\" colspan=\"6\" " +
                          "title=\"Nested Diagnostic Context\">");
            buffer.append("NDC: " + Transform.escapeTags(n));
            buffer.append("</td></tr>" + Layout.LINE_SEP);
        }


        // Each array entry is one line of the throwable's printed stack trace; null means the
        // event carries no throwable.
        String[] s = event.getThrowableStrRep();

        if (s != null) {
            buffer.append("<tr><td bgcolor=\"#993300\" style=\"color:White; font-size : xx-small;\" colspan=\"6\">");
            appendThrowableAsHTML(s, buffer);
            buffer.append("</td></tr>" + Layout.LINE_SEP);
        }

        // Incremented only after the row is built, so the shading alternates across successive
        // format calls.
        rowCount++;

        return buffer.toString();
    }

    /**
     * Escapes each line; the first is written plain and each later one gets indent first; an empty
     * array appends nothing. For ["X: boom", "at A.b"], the output is "X: boom", a line separator,
     * then indent followed by "at A.b".
     */
    void appendThrowableAsHTML(String[] s, StringBuffer sbuf) {
        if (s != null) {
            int len = s.length;

            if (len == 0) {
                return;
            }

            sbuf.append(Transform.escapeTags(s[0]));
            sbuf.append(Layout.LINE_SEP);

            for (int i = 1; i < len; i++) {
                sbuf.append(indent);
                sbuf.append(Transform.escapeTags(s[i]));
                sbuf.append(Layout.LINE_SEP);
            }
        }
    }

    /**
    HTML文件的抬头
    */
    public String getHeader() {
        StringBuffer header = new StringBuffer();

        // Write HTML 4.01 Transitional头文件
        header.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"
                + Layout.LINE_SEP);

        //输出HTML文件头
        header.append("<html>" + Layout.LINE_SEP);
        header.append("<head>" + Layout.LINE_SEP);

        // 显示指定中文文本文件编码
        header.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");

        // 输出HTML文件标头
        header.append("<title>" + title + "</title>" + Layout.LINE_SEP);

        // 输出指定HTML文本输出格式
        header.append("<style type=\"text/css\">" + Layout.LINE_SEP);
        header.append("<!--" + Layout.LINE_SEP);
        header.append("body, table {font-family: arial,sans-serif; font-size: x-small;}" +
                      Layout.LINE_SEP);
        header.append("th {background: #336699; color: #FFFFFF; text-align: left;}" +
                      Layout.LINE_SEP);
        header.append("-->" + Layout.LINE_SEP);
        header.append("</style>" + Layout.LINE_SEP);

        header.append("</head>" + Layout.LINE_SEP);

        header.append("<body bgcolor=\"#FFFFFF\" topmargin=\"6\" leftmargin=\"6\">" +
                      Layout.LINE_SEP);
        header.append("<!-- profile html code -->" + Layout.LINE_SEP);
        header.append("<br>" + Layout.LINE_SEP);
        // The table opened here stays open for the rows from format and is closed by getFooter.
        header.append( "<table cellspacing=\"0\" cellpadding=\"4\" border=\"0\" bordercolor=\"#224466\" width=\"100%\">" +
                      Layout.LINE_SEP);
        header.append("<tr>" + Layout.LINE_SEP);

        //输出时间
        header.append("<th>Date</th>" + Layout.LINE_SEP);
        header.append("<th>Time</th>" + Layout.LINE_SEP);        
        header.append("<th>From</th>" + Layout.LINE_SEP);
        header.append("<th>To</th>" + Layout.LINE_SEP);

        // Only the header row gains this column; the rows from format still have five cells.
        if (locationInfo) {
            header.append("<th>File:Line</th>" + Layout.LINE_SEP);
        }

        header.append("<th>Message</th>" + Layout.LINE_SEP);


        header.append("</tr>" + Layout.LINE_SEP);

        return header.toString();
    }

    /**
    HTML文件页脚
    */
    public String getFooter() {
        StringBuffer footer = new StringBuffer();

        // Closes the table opened by getHeader.
        footer.append("</table>" + Layout.LINE_SEP);

        footer.append("<br>" + Layout.LINE_SEP);

        footer.append("</body></html>");

        return footer.toString();
    }

    /**
    Returns false as this layout does not want to ignore the throwable
    logged with a LoggingEvent.
    */
    public boolean ignoresThrowable() {
        // Returning false tells log4j that format already writes the throwable itself.
        return false;
    }
}
