/*
 * Writes one chat user's messages to per-chat HTML log files through log4j, and only while the
 * user's group has logging enabled. The constructor prepares the user's folder under the group's
 * message directory and an html subfolder, each with an index.html. configureLogger must be called
 * with a key before logMessage uses that key, because both build the same logger name and only
 * configureLogger attaches a file appender. removeLogger later detaches the appenders from that
 * name.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import com.alsara.jchat.ServerConfig;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class HtmlLogWriter {
	private ChatGroup context;
	private ChatUser user;
	private String basePath;
	private String htmlPath;	
	/**
	 * Subfolder of basePath that holds the per-chat .html files.
	 */
	private static String htmlDirName = "html";
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");// each writer's own, used under its lock
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Written as the sixth and last field of every log record.
	 */
	private static String defaultValue = "0";
	
	private static Logger log = Logger.getLogger(HtmlLogWriter.class);
	
	public HtmlLogWriter(ChatUser user) 
    {
		this.user = user;
		this.context = user.getServer();
		if (this.context.isLoggingEnabled()) {
			//create user's folder
			this.basePath = new StringBuffer(String.valueOf(this.context.logConfigurator.messageDir)).append(this.user.getLookupKey()).toString();
			ensureDirectory(this.basePath);
			
			String indexPath = new StringBuffer(String.valueOf(this.basePath)).append(ServerConfig.fileSeparator).append("index.html").toString();
			File file = new File(indexPath);
	        try {
	            // createNewFile only creates an empty file when none exists and leaves an existing
	            // index.html unchanged.
	            file.createNewFile();
	        }
	        catch (IOException e) {
	        }
		}
		if (this.context.isLoggingEnabled()) {
			//create user's log folder
			this.htmlPath = new StringBuffer(String.valueOf(this.basePath)).append(ServerConfig.fileSeparator).append(htmlDirName).toString();
			ensureDirectory(this.htmlPath);
			
			String indexPath = new StringBuffer(String.valueOf(this.htmlPath)).append(ServerConfig.fileSeparator).append("index.html").toString();
			File file = new File(indexPath);
	        try
	        {
	            file.createNewFile();
	        }
	        catch (IOException e)
	        {
	        }
		}
    }
	
	/**
     * Write message to log file
     * 
     * @param key
     * @param type
     * @param from
     * @param message
     */
    public final synchronized void logMessage(String key, String type, String from, String message)
    {
        if (this.context.isLoggingEnabled()) {
        	try {
        		//get time with timezone
				String timezoneid = this.context.getDefaultTimeZoneId();
		        int offset = this.context.getTimeZoneOffset();
		        if (offset < 0) {
		        	// Appends the group offset to the default zone id: with id GMT and offset -5
		        	// the id becomes GMT-5, with 3 it becomes GMT+3, and with 0 it is unchanged.
		        	timezoneid += offset;
		        }
		        else if (offset > 0){
		        	timezoneid += "+" + offset;
		        }
		        //get corret time
		        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneid));
		        int curSecond = calendar.get(Calendar.SECOND);
		        int curMinute = calendar.get(Calendar.MINUTE);
		        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		        
		        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		        int curMonth = calendar.get(Calendar.MONTH) + 1;
		        int curYear = calendar.get(Calendar.YEAR);
		        
		        String yyyyMMdddate = new StringBuffer(String.valueOf(curYear)).append("-").append(String.valueOf(curMonth)).append("-").append(String.valueOf(curDay)).toString();
	            String hhmmssTime = new StringBuffer(String.valueOf(curHour)).append(":").append(String.valueOf(curMinute)).append(":").append(String.valueOf(curSecond)).toString();
                // Parts above are joined without zero padding, so 9 hours, 5 minutes and 7 seconds
                // first read 9:5:7; parsing and formatting turns this into 09:05:07, and gives the
                // date two-digit month and day.
                yyyyMMdddate =  dateFormat.format(dateFormat.parse(yyyyMMdddate));
                hhmmssTime = timeFormat.format(timeFormat.parse(hhmmssTime));
                String option = HtmlLogWriter.defaultValue;
                //(yyyy-MM-dd, HH:mm:ss, message type, the sender, message, option)
                StringBuffer logs = new StringBuffer();
                // Fields are separated by ServerConfig.encodedMarker, with no marker after the
                // last one.
                logs.append(yyyyMMdddate).append(ServerConfig.encodedMarker)
                    .append(hhmmssTime).append(ServerConfig.encodedMarker)
                    .append(type).append(ServerConfig.encodedMarker)
                    .append(from).append(ServerConfig.encodedMarker)
                    .append(message).append(ServerConfig.encodedMarker)
                    .append(option);
        		if (this.context.isLoggingEnabled()) {
        			// Logger name is prefix plus lower-cased user name plus key, the same formula
        			// configureLogger and removeLogger use; without a configured appender the
        			// record only reaches appenders inherited from parent loggers.
        			final Logger logger = Logger.getLogger(new StringBuffer(String.valueOf(this.context.getLoggerPrefix())).append(this.user.getUserName().toLowerCase()).append(key).toString());
        			logger.info(logs.toString());
        		}
        	}
        	catch(ParseException e) {
        	}
        }
    }
	//close and remove logger: every end of chat
	public final boolean removeLogger(String loggerName) {
		if (this.context.isLoggingEnabled()) {
			Logger logger = Logger.getLogger(new StringBuffer(String.valueOf(this.context.getLoggerPrefix())).append(this.user.getUserName().toLowerCase()).append(loggerName).toString());
			// Detaches every appender from this chat's logger; the method returns true whether or
			// not logging is enabled.
			logger.removeAllAppenders();
		}
		return true;
	}
	
	//create a new user log writer: every start of chat
	public final boolean configureLogger(String loggerName) {
		if (this.context.isLoggingEnabled()) {
			final Properties con = new Properties();
	        final String logName = new StringBuffer(String.valueOf(this.context.getLoggerPrefix())).append(this.user.getUserName().toLowerCase()).append(loggerName).toString();
	        // The word Appends between user name and key keeps the appender tag distinct from the
	        // logger name.
	        final String tag = new StringBuffer(String.valueOf(this.context.getLoggerPrefix())).append(this.user.getUserName().toLowerCase()).append("Appends").append(loggerName).toString();
	        con.put(new StringBuffer("log4j.logger.").append(logName).toString(), new StringBuffer("All,").append(tag).toString());
	        con.put(new StringBuffer("log4j.appender.").append(tag).toString(), "org.apache.log4j.FileAppender");
	        con.put(new StringBuffer("log4j.appender.").append(tag).append(".layout").toString(), "com.alsara.core.util.AlsaraHtmlLayout");
	        // Each key gets its own file, htmlPath/<loggerName>.html, written by a FileAppender
	        // through the HTML layout class set above.
	        con.put(new StringBuffer("log4j.appender.").append(tag).append(".File").toString(), new StringBuffer(String.valueOf(this.htmlPath)).append(ServerConfig.fileSeparator).append(loggerName).append(".html").toString());
	        con.put(new StringBuffer("log4j.appender.").append(tag).append(".Threshold").toString(), "DEBUG");
	        // PropertyConfigurator.configure adds these entries to the running log4j setup without
	        // resetting other loggers.
	        PropertyConfigurator.configure(con);
		}
		return true;
	}
	
	/**
     * Will create data directories as needed
     */
    private static boolean ensureDirectory(final String dir) {
        // An existing path must be both readable and writable; a missing one is made with mkdir,
        // which creates only the last level, so its parent must already exist.
        final File file = new File(dir);
        if (file.exists()) {
            final boolean readable = file.canRead();
            final boolean writable = file.canWrite();
            if (!readable && !writable) {
                HtmlLogWriter.log.error(
                		new StringBuffer("Data path: ").append(dir).append(" can't read and write").toString());
                return false;
            }
            if (!readable) {
                HtmlLogWriter.log.error(
                		new StringBuffer("Data path: ").append(dir).append(" can't read").toString());
                return false;
            }
            if (!writable) {
                HtmlLogWriter.log.error(
                		new StringBuffer("Data path: ").append(dir).append(" can't write").toString());
                return false;
            }
        }
        else {
            final boolean ok = file.mkdir();
            if (!ok) {
                HtmlLogWriter.log.error(
                		new StringBuffer("Data path: ").append(dir).append(" can't create").toString());
                return false;
            }
        }
        return true;
    }
	
}
