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

	public HttpRequestHandler(Session connection) {
		this.connection = connection;
	}

	public void run() {
		HttpConnectionHandler request = (HttpConnectionHandler) connection.getReader();
		HttpHandler response = (HttpHandler) connection.getHandler();
		RequestParams params = request.httpMethod.equalsIgnoreCase("post") ? request.bodyParser : request.queryParams;
		if (params.getParam("protocol") != null) {
			new ProtocolRequestHandler(request).parseProtocol();
			return;
		}

		FileResolver resolver = new FileResolver(request.requestPath);
		if (resolver.getStatus() != 1) {
			response.sendError(404, "Not Found");
			return;
		}
		File file = resolver.getFile();
		try {
			byte[] body = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(body);
			in.close();
			String contentType = MimeTypes2.getMimeType(file.getName());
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
