package unnamed;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Given a dirty string and then find the matching file 
 */
public class FileResolver {
	/**
	 * 1 means a file was found, 0 means a directory listing is allowed, -1 means not found.
	 */
	private int status = -1;
	private File file = null;

	private static Logger logger = Logger.getLogger(FileResolver.class);

	FileResolver(String path) {

		File file = new File(new StringBuffer(String.valueOf(ServerConfig.getSetting("documentroot"))).append(path).toString());
		boolean dirDig = false;
		status = -1;
		
		this.file = null;
		// Any ".." anywhere in the path rejects it, including inside a name such as "a..b".
		for( int i = 0; i < path.length()-1; i++ ) {
			if( path.charAt(i) == '.' && path.charAt(i+1) == '.')
				dirDig = true;
		}
		
		if( file.exists() && !dirDig ) {
			// If it's a directory
			if( file.isDirectory() ) {
				
				// Index names are tried in the configured order and the first one that exists
				// wins. If none exists, file keeps the last name tried.
				for( StringTokenizer st = new StringTokenizer(ServerConfig.getSetting("directoryindex")); st.hasMoreTokens() && status != 1; ) {
					String token = st.nextToken();
					this.file = new File(file, token);
					
					if( this.file.exists() )
						status = 1;
				}

				// If no index file was found and returnDirListings is true then status gets set to 0,
				// otherwise the requested url will not be found
				if( status != 1 && ServerConfig.getSetting("returndirlisting").equals("true") )
					status = 0;
			}
			// If true it marks that a specific file is wanted
			else {
				status = 1;
				this.file = file;
			}
		}
		else {
			status = -1;
		}
	}

	public final int getStatus() {
		return status;
	}

	public final File getFile() {
		return file;
	}
	
	

}
