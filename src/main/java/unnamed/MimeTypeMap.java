package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * extension type mimes<br>
 * super extension for other extension handler.
 */
public final class MimeTypeMap {

	/**
	 * Keys are lower-case extensions without the dot.
	 */
	private static Map mimeTypes = new HashMap();
	
	static {
		mimeTypes.put("html", "text/html");
		mimeTypes.put("htm", "text/html");
		mimeTypes.put("js", "application/x-javascript");
		mimeTypes.put("css", "text/css");
		mimeTypes.put("swf", "application/x-shockwave-flash");
		mimeTypes.put("xml", "text/xml");
		mimeTypes.put("txt", "text/plain");
		mimeTypes.put("gif", "image/gif");
		mimeTypes.put("jpg", "image/jpeg");
		mimeTypes.put("png", "image/png");
	}
	

	/**
	 * Look up the mime type for the key that MimeTypes derives from the requested file
	 */
	public static String getMimeType(String fileReq) {
		// No extension gives "", and an unknown extension gives null; the caller then falls back
		// to a default type.
		fileReq = MimeTypes.getExtension(fileReq);
		return (String)mimeTypes.get(fileReq.toLowerCase());
	}
	
	
}
