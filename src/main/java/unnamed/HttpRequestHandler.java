package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Answers one parsed HTTP request: a protocol message, or a file under the document root
 * 
 */
public final class HttpRequestHandler implements Runnable {
	private static Logger logger = Logger.getLogger(HttpRequestHandler.class);
	private Session connection;
	private String requestPath;

	/**
	 * Runs where the request is parsed, before the next request on the connection replaces it:
	 * a protocol message is handed on to the message pool here, a file request keeps its path
	 */
	public HttpRequestHandler(Session connection) {
		this.connection = connection;
		HttpConnectionHandler request = (HttpConnectionHandler) connection.getReader();
		RequestParams params = request.httpMethod.equalsIgnoreCase("post") ? request.bodyParser : request.queryParams;
		if (params.getParam("protocol") != null) {
			try {
				new ProtocolRequestHandler(request).parseProtocol();
			} catch (RuntimeException e) {// reported as the pool did, and the next request on the connection is still parsed
				logger.error("Bad protocol message -- " + e);
			}
		} else {
			requestPath = request.requestPath;
		}
	}

	public void run() {
		// A null path means the constructor already passed the request on as a protocol message.
		if (requestPath == null) {
			return;
		}
		HttpHandler response = (HttpHandler) connection.getHandler();
		FileResolver resolver = new FileResolver(requestPath);
		// Only status 1 serves the file; every other status answers 404.
		if (resolver.getStatus() != 1) {
			response.sendError(404, "Not Found");
			return;
		}
		File file = resolver.getFile();
		try {
			byte[] body = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(body);
			} finally {
				in.close();
			}
			String contentType = MimeTypeMap.getMimeType(file.getName());
			// File types that are not in the map fall back to the "defaulttype" setting.
			if (contentType == null) {
				contentType = ServerConfig.getSetting("defaulttype");
			}
			response.sendResponse(contentType, body, true, false);
		} catch (IOException e) {
			logger.error("Error reading file " + file + " -- " + e.getMessage());
			response.sendError(404, "Not Found");
		}
	}
}
