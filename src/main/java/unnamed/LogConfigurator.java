/*
 * Prepares a chat group's directories on disk and registers the group's access log with log4j. The
 * constructor creates the data folder and its logs subfolder; initMessageDir, cleanXmlFiles and
 * configureAccessLog act only when called. messageDir is public and read by HtmlLogWriter to place
 * user folders. Each directory check logs and returns false on failure instead of throwing.
 */
package unnamed;

import java.io.File;

import com.alsara.jchat.ServerConfig;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogConfigurator
{
	public String messageDir;
	private String logsDir; // log files
	private String dataDir; // data files
	private String xmlDir;

	private static Logger log = Logger.getLogger(LogConfigurator.class);
	private ChatGroup context;

	public LogConfigurator(ChatGroup ctx)
	{
		this.context = ctx;

		// init
		this.dataDir = this.context.getDataPath();
		// dataDir must exist before logsDir, since mkdir creates only the last path level.
		ensureDirectory(this.dataDir);

		this.logsDir = new StringBuffer(String.valueOf(this.dataDir)).append(
				ServerConfig.fileSeparator).append("logs").toString();
		ensureDirectory(this.logsDir);

	}

	public final void cleanXmlFiles()
	{
		this.xmlDir = this.context.getXmlDir();
		// Deletion runs only when the xml directory exists with read and write access or could be
		// created.
		if (ensureDirectory(this.xmlDir))
		{
			final File dir = new File(this.xmlDir);
			final File[] children = dir.listFiles();
			for (int i = 0; i < children.length; ++i)
			{
				final File file = children[i];
				if (file.isFile())
				{
					// Only regular files directly in the folder with the lower-case suffix .xml
					// are deleted; subfolders stay.
					if (file.getName().endsWith(".xml"))
					{
						file.delete();
					}
				}
			}
		}
	}

	public final void initMessageDir()
	{
		// Must run before HtmlLogWriter instances are built for this group, since they prefix user
		// folders with messageDir.
		this.messageDir = this.context.getMessagePath();
		ensureDirectory(this.messageDir);
	}

	public static boolean ensureDataDirs()
	{
		// Stops at the first failure, so adminLogsPath is not checked when dataPath fails.
		if (!ensureDirectory(ServerConfig.dataPath))
		{
			return false;
		}
		if (!ensureDirectory(ServerConfig.adminLogsPath))
		{
			return false;
		}
		return true;
	}

	/**
	 * Will create data directories as needed
	 */
	private static boolean ensureDirectory(final String dir)
	{
		final File file = new File(dir);
		if (file.exists())
		{
			final boolean readable = file.canRead();
			final boolean writable = file.canWrite();
			if (!readable && !writable)
			{
				LogConfigurator.log.error(new StringBuffer("Data path: ")
						.append(dir).append(" can't read and write").toString());
				return false;
			}
			if (!readable)
			{
				LogConfigurator.log.error(new StringBuffer("Data path: ")
						.append(dir).append(" can't read").toString());
				return false;
			}
			if (!writable)
			{
				LogConfigurator.log.error(new StringBuffer("Data path: ")
						.append(dir).append(" can't write").toString());
				return false;
			}
		}
		else
		{
			final boolean ok = file.mkdir();
			if (!ok)
			{
				LogConfigurator.log.error(new StringBuffer("Data path: ")
						.append(dir).append(" can't create").toString());
				return false;
			}
		}
		return true;
	}

	public final boolean configureAccessLog()
	{
		final String scope = this.context.getLoggerPrefix();
		final String logName = new StringBuffer(String.valueOf(scope)).append(
				"Group").toString();
		final String tag = new StringBuffer(String.valueOf(scope)).append(
				"GroupAppend").toString();
		// ServerConfig.logProperties is static and shared, so each group adds entries named from
		// its own prefix, such as prefix plus Group.
		ServerConfig.logProperties.put(new StringBuffer("log4j.logger.")
				.append(logName).toString(), new StringBuffer("All,").append(
				tag).toString());
		ServerConfig.logProperties.put(new StringBuffer("log4j.appender.")
				.append(tag).toString(),
				"org.apache.log4j.DailyRollingFileAppender");
		ServerConfig.logProperties.put(new StringBuffer("log4j.appender.")
				.append(tag).append(".layout").toString(),
				"org.apache.log4j.PatternLayout");
		ServerConfig.logProperties.put(new StringBuffer("log4j.appender.")
				.append(tag).append(".layout.ConversionPattern").toString(),
				"%d - %m%n");
		ServerConfig.logProperties.put(new StringBuffer("log4j.appender.")
				.append(tag).append(".File").toString(), new StringBuffer(
				String.valueOf(this.logsDir)).append(
				ServerConfig.fileSeparator).append("access.log").toString());
		ServerConfig.logProperties.put(new StringBuffer("log4j.appender.")
				.append(tag).append(".DatePattern").toString(),
				"'.'yyyy-MM-dd");
		ServerConfig.logProperties.put(new StringBuffer("log4j.appender.")
				.append(tag).append(".Threshold").toString(), "DEBUG");
		// Configures log4j with the whole shared set, so entries added earlier by other groups are
		// applied again.
		PropertyConfigurator.configure(ServerConfig.logProperties);
		return true;
	}
}
