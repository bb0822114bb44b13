package unnamed;

/**
 * extension of a requested file
 */
public final class MimeTypes {

	/**
	 * The lower-case extension of the file name, or "" when it has none
	 */
	public static String getExtension(String fileReq) {
		// Only the last dot counts: "a.tar.GZ" gives "gz", and "readme" gives "".
		int dot = fileReq.lastIndexOf('.');
		return dot < 0 ? "" : fileReq.substring(dot + 1).toLowerCase();
	}
}
