package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * extension type mimes<br>
 * super extension for other extension handler.
 */
public final class MimeTypes2 {

	private static Map mimeTypes = new HashMap();
	

	/**
	 * Look up the mime type for the key that MimeTypes derives from the requested file
	 */
	public static String getMimeType(String fileReq) {
		fileReq = MimeTypes.getMimeType(fileReq);
		return (String)mimeTypes.get(fileReq.toLowerCase());
	}
	
	
}
